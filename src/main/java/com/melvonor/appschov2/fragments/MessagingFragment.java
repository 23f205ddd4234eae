/*
 * Shows the messages cached as a JSON array in the "messaging" preferences in a RecyclerView. When
 * the app config requires registration and the device is not yet marked verified, it shows a
 * two-step email-then-token form instead. The form's calls to MessagingApiTask block on get()
 * until each request finishes. After verification the messages load and a tag button opens a
 * multi-choice dialog. That dialog writes the chosen and unchosen tag slugs back to the same
 * preferences. Answers from message dialogs come back through the ResponseListener callbacks and
 * are forwarded to the adapter built in loadMessages.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvonor.appschov2.adapters.MessagingAdapter;
import com.melvonor.appschov2.animation.AnimatedAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.mClass.MessagingApiTask;
import com.melvonor.appschov2.util.Config;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three listener callbacks use the adapter field, which is only set when loadMessages finds
 * non-empty stored messages.
 */
public class MessagingFragment extends android.support.v4.app.Fragment implements NotificationDialogFragment.ResponseListener {

    private String tag = this.getClass().getSimpleName();
    /**
     * These four fields are static, so their values are shared by every instance of this fragment.
     */
    private static Boolean tokenVerified;
    private static Boolean registrationDone;
    /**
     * Read from the "uuid" preference, or freshly generated and stored when shorter than two
     * characters.
     */
    private static String terminalId;
    private static String email;
    private Context context;
    private Config config;
    /**
     * tagChecked, tagNames and tagSlugs are parallel and indexed by position in the tag list after
     * "All students" is filtered out.
     */
    private boolean[] tagChecked;
    private CharSequence[] tagNames;
    private MessagingAdapter adapter;
    private ArrayList<String> tagSlugs;
    private SharedPreferences prefs;
    private ScrollView connectionView;
    private TextView noMessageView;
    private TextView instructionEmail;
    private TextView instructionToken;
    private EditText emailInput;
    private EditText tokenInput;
    private TextInputLayout emailLayout;
    private TextInputLayout tokenLayout;
    private RecyclerView recyclerView;
    /**
     * Holds one single-key object per checked tag, keyed by that tag's index as a string, e.g.
     * [{"0":true},{"3":true}].
     */
    private com.google.gson.JsonArray selectedTags;

    /**
     * Forwards the user's text answer to the adapter.
     */
    @Override
    public void onOpenQuestionAnswered(int id, String answer, String messageToken) {
        // Depends on adapter being non-null, so messages must have been loaded before a dialog can
        // answer.
        adapter.answerMessage(id, answer, messageToken);
    }

    /**
     * Forwards the user's selected choice to the adapter.
     */
    @Override
    public void onChoiceAnswered(int id, String answer, String messageToken) {
        adapter.markAsPending(id, answer, messageToken);
    }

    /**
     * Forwards the acknowledgement of a simple message to the adapter.
     */
    @Override
    public void onAcknowledged(int id, String messageToken, String ack) {
        adapter.markAsRead(id, messageToken, ack);
    }

    /**
     * Create a new {@link MessagingAdapter} and customise {@link RecyclerView}
     */
    private void loadMessages() {
        // The empty-string default sends an absent cache to the "no message" branch below.
        String tmpMessages = prefs.getString("messages", "");
        connectionView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Counters are cleared every time the list is shown, including the call after a successful
        // registration.
        AppUtils.clearMessageCounters(context);
        if (tmpMessages.length() > 0) {
            Log.i(tag, tmpMessages);
            JSONArray json = null;
            try {
                // On a parse error json stays null and no layout manager is chosen.
                json = new JSONArray(tmpMessages);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                // A stored "[]" has length 2, so it takes the list path with zero items, which on
                // a tablet falls to the else branch with 3 or 2 columns.
                if (AppUtils.isLargeScreen(context)) {
                    // On tablets, one or two messages get one column each, so two messages fill
                    // two columns; none or three or more use three columns in landscape and two in
                    // portrait. Phones always get a single vertical list.
                    if (json.length() < 3 && json.length() > 0) {
                        if (AppUtils.isLargeScreen(context)) {
                            recyclerView.setHasFixedSize(true);
                            StaggeredGridLayoutManager mLayoutManager;
                            if (AppUtils.isDisplayRotated(context)) {
                                // The span count equals the message count, e.g. two messages give
                                // a two-column grid.
                                mLayoutManager = new StaggeredGridLayoutManager(json.length(), StaggeredGridLayoutManager.VERTICAL);
                            } else {
                                mLayoutManager = new StaggeredGridLayoutManager(json.length(), StaggeredGridLayoutManager.VERTICAL);
                            }
                            recyclerView.setLayoutManager(mLayoutManager);
                        }
                    } else {
                        recyclerView.setHasFixedSize(true);
                        StaggeredGridLayoutManager mLayoutManager;
                        if (AppUtils.isDisplayRotated(context)) {
                            // isDisplayRotated chooses 3 spans, otherwise 2; five messages in
                            // portrait fill two columns of three and two cards.
                            mLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                        } else {
                            mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        }
                        recyclerView.setLayoutManager(mLayoutManager);
                    }
                } else {
                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                    recyclerView.setLayoutManager(mLayoutManager);
                }
            }
            Log.i(tag, json.toString());
            // Passing this as the listener routes dialog answers back through
            // onOpenQuestionAnswered, onChoiceAnswered and onAcknowledged.
            adapter = new MessagingAdapter(context, json, getActivity().getSupportFragmentManager(), this);
            // The real adapter is wrapped so items animate in for 195 ms with a fast-out linear-in
            // curve.
            AnimatedAdapter animatedAdapter = new AnimatedAdapter(adapter);
            animatedAdapter.setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator());
            animatedAdapter.setDuration(195);
            recyclerView.setAdapter(animatedAdapter);
        } else {
            // Reached only when the "messages" preference is empty or missing.
            noMessageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Show dialog with all tag available.
     * Listen to the user selection and store it in SharedPreference ==> selectedTags
     * Store the selected and unselected slugs
     */
    private void showTagDialog() {
        // Relies on tagNames, tagChecked, tagSlugs and selectedTags having been filled by the tag
        // button's click handler just before.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        dialogBuilder.setTitle("Tags");
        dialogBuilder.setMultiChoiceItems(tagNames, tagChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option, boolean isChecked) {
                // Each toggle builds {"<index>":true}; Gson's contains and remove compare by
                // value, so checking index 2 adds {"2":true} once and unchecking removes that
                // equal object.
                if (isChecked) {
                    com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
                    entry.addProperty(String.valueOf(option), true);
                    if (!selectedTags.contains(entry)) {
                        selectedTags.add(entry);
                    }
                } else {
                    com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
                    entry.addProperty(String.valueOf(option), true);
                    if (selectedTags.contains(entry)) {
                        selectedTags.remove(entry);
                    }
                }
            }
        });
        dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                // Slugs are joined with ";;" in the order the tags were checked, not list order,
                // e.g. checking "b2" then "a1" gives "b2;;a1". The first slug goes in without a
                // separator while the string is under two characters long.
                String selectedSlugs = "";
                for (int i = 0; i < selectedTags.size(); i++) {
                    for (int j = 0; j < tagSlugs.size(); j++) {
                        if (selectedTags.get(i).getAsJsonObject().has(String.valueOf(j))) {
                            if (selectedSlugs.length() < 2) {
                                selectedSlugs += tagSlugs.get(j);
                            } else {
                                selectedSlugs += ";;" + tagSlugs.get(j);
                            }
                        }
                    }
                }
                String tmpUnselect = "";
                // Every slug that is not one of the selected ones is collected the same way into
                // the unsubscribe list.
                for (int k = 0; k < tagSlugs.size(); k++) {
                    // Wrapping both sides in ";;" makes only a whole entry match, so slug "ab" is
                    // not found inside "abc".
                    if (!(";;" + selectedSlugs + ";;").contains(";;" + tagSlugs.get(k) + ";;")) {
                        if (tmpUnselect.length() < 2) {
                            tmpUnselect += tagSlugs.get(k);
                        } else {
                            tmpUnselect += ";;" + tagSlugs.get(k);
                        }
                    }
                }

                // "selected" keeps the index objects for re-checking the boxes next time, and
                // "slug" and "slug_unsub" keep the joined slug lists.
                SharedPreferences.Editor editor = context.getSharedPreferences("messaging", 0).edit();
                editor.putString("selected", selectedTags.toString());
                editor.putString("slug", selectedSlugs);
                editor.putString("slug_unsub", tmpUnselect);
                editor.apply();

            }
        });
        // Not cancelable, so the dialog closes only through OK, which persists the toggles made in
        // memory.
        dialogBuilder.setCancelable(false);
        android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_messaging, container, false);
        setHasOptionsMenu(true);
        context = rootView.getContext();
        // The cast requires the application object to be a Config.
        config = (Config) context.getApplicationContext();
        connectionView = (ScrollView) rootView.findViewById(R.id.messaging_connection);
        noMessageView = (TextView) rootView.findViewById(R.id.no_message);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        Button tagSelector = (Button) rootView.findViewById(R.id.tags_selector);
        prefs = context.getSharedPreferences("messaging", 0);

        // With registration disabled, messages load directly and the tag button stays hidden.
        if (config.messagingWithoutRegistration) {
            tagSelector.setVisibility(View.GONE);
            loadMessages();
        } else {
            // "verified" is written true only after registration/done succeeds in the form below.
            if (prefs.getBoolean("verified", false)) {
                loadMessages();
                String token = prefs.getString("token_checked", "");
                Boolean verifiedToken = false;
                try {
                    // Blocks the UI thread until the GET on "tags" completes; on interruption or
                    // failure verifiedToken remains false and the tag button stays in its layout
                    // default.
                    verifiedToken = (Boolean) new MessagingApiTask(context, token).execute("GET", "tags", true).get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                if (verifiedToken) {
                    tagSelector.setVisibility(View.VISIBLE);
                    tagSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tagStore = prefs.getString("tags", "");
                            String selectStore = prefs.getString("selected", "");
                            String allTag = "All students";
                            // If no "tags" preference is stored, the click does nothing.
                            if (tagStore.length() > 0) {
                                com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
                                com.google.gson.JsonArray storedTags = parser.parse(tagStore).getAsJsonArray();
                                ArrayList<String> names = new ArrayList<String>();
                                tagSlugs = new ArrayList<String>();
                                for (int i = 0; i < storedTags.size(); i++) {
                                    // "All students" is skipped, so saved indices refer to the
                                    // filtered list, not to positions in the stored JSON.
                                    if (!storedTags.get(i).getAsJsonObject().get("Name").getAsString().equals(allTag)) {
                                        names.add(storedTags.get(i).getAsJsonObject().get("Name").getAsString());
                                        tagSlugs.add(storedTags.get(i).getAsJsonObject().get("Slug").getAsString());
                                    }
                                }
                                tagNames = new CharSequence[names.size()];
                                tagChecked = new boolean[names.size()];
                                selectedTags = new com.google.gson.JsonArray();
                                for (int i = 0; i < names.size(); i++) {
                                    tagNames[i] = names.get(i);
                                    // "[]" is only two characters, so an empty saved selection
                                    // counts as none and every box starts unchecked.
                                    if (selectStore.length() >= 3) {
                                        // Re-parsed on every pass; selectedTags ends up as the
                                        // saved array, which the dialog then edits.
                                        selectedTags = parser.parse(selectStore).getAsJsonArray();
                                        for (int j = 0; j < selectedTags.size(); j++) {
                                            // The first object holding key i decides the box; if
                                            // none holds it, the box stays false.
                                            if (selectedTags.get(j).getAsJsonObject().has(String.valueOf(i))) {
                                                tagChecked[i] = selectedTags.get(j).getAsJsonObject().get(String.valueOf(i)).getAsBoolean();
                                                break;
                                            } else {
                                                tagChecked[i] = false;
                                            }
                                        }
                                    } else {
                                        tagChecked[i] = false;
                                        selectedTags = new com.google.gson.JsonArray();
                                    }
                                }
                                showTagDialog();
                            }
                        }
                    });
                }
            } else {
                // Unverified devices see only the registration form.
                tagSelector.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                Button button = (Button) rootView.findViewById(R.id.button);
                final ImageButton cancel = (ImageButton) rootView.findViewById(R.id.remove_email);
                emailInput = (EditText) rootView.findViewById(R.id.email_input);
                tokenInput = (EditText) rootView.findViewById(R.id.token_input);
                tokenLayout = (TextInputLayout) rootView.findViewById(R.id.token_in);
                emailLayout = (TextInputLayout) rootView.findViewById(R.id.email_in);
                instructionEmail = (TextView) rootView.findViewById(R.id.instruction_email);
                instructionToken = (TextView) rootView.findViewById(R.id.instruction_token);
                terminalId = prefs.getString("uuid", "");
                email = prefs.getString("email", "");
                instructionEmail.setVisibility(View.VISIBLE);
                instructionToken.setVisibility(View.GONE);

                // An empty stored id is replaced by a generated UUID and persisted, so later
                // registrations reuse it.
                if (terminalId.length() < 2) {
                    terminalId = AppUtils.generateUuid();
                    SharedPreferences.Editor editor = context.getSharedPreferences("messaging", 0).edit();
                    editor.putString("uuid", terminalId);
                    editor.apply();
                }

                // A saved email means the email step was already passed, so the form opens at the
                // token step with the email locked and faded to 40% opacity.
                if (email.length() > 2) {
                    instructionEmail.setVisibility(View.GONE);
                    instructionToken.setVisibility(View.VISIBLE);
                    emailInput.setText(email);
                    emailInput.setFocusable(false);
                    emailInput.setClickable(false);
                    tokenLayout.setFocusable(true);
                    tokenInput.setFocusable(true);
                    tokenInput.setClickable(true);
                    tokenLayout.setAlpha(1);
                    emailLayout.setFocusable(false);
                    emailLayout.setAlpha(0.4f);
                }

                // Clearing the saved email returns the form to the email step, both now and on the
                // next onCreateView.
                cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("messaging", 0).edit();
                            editor.putString("email", "");
                            editor.apply();
                            emailLayout.setFocusable(true);
                            emailLayout.setAlpha(1);
                            emailInput.setText("");
                            emailInput.setFocusable(true);
                            emailLayout.setClickable(true);
                            emailInput.setClickable(true);
                            instructionEmail.setVisibility(View.VISIBLE);
                            instructionToken.setVisibility(View.GONE);
                        }
                    });

                // The step is chosen by input lengths: email over 5 characters with a token over 5
                // verifies the token. Email over 5 with a token of 5 or fewer registers the email.
                // An email of 5 characters or fewer does nothing.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor editor = context.getSharedPreferences("messaging", 0).edit();
                        // SNACKBAR SUCCESS / WARNING
                        if (emailInput.getText().length() > 5) {
                            if (tokenInput.getText().length() > 5) {
                                // The token is stored before verification, whatever its outcome.
                                editor.putString("VerificationToken", tokenInput.getText().toString());
                                editor.apply();
                                // CHECK IF TOKEN IS VERIFIED
                                JSONObject verifToken = new JSONObject();
                                try {
                                    verifToken.put("TerminalID", terminalId);
                                    // config.appVersion is sent as the SchoolID.
                                    verifToken.put("SchoolID", config.appVersion);
                                    verifToken.put("Email", emailInput.getText().toString());
                                    verifToken.put("VerificationToken", tokenInput.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Blocks until the verify request returns; an interruption or
                                    // execution error counts as not verified.
                                    tokenVerified = (Boolean) new MessagingApiTask(context, verifToken).execute("POST", "registration/verify", false).get();
                                } catch (InterruptedException | ExecutionException e) {
                                    e.printStackTrace();
                                    tokenVerified = false;
                                }

                                if (tokenVerified) {
                                    // POST REGISTRATION DONE
                                    String token = prefs.getString("token_unchecked", "");
                                    try {
                                        registrationDone = (Boolean) new MessagingApiTask(context, token).execute("POST", "registration/done", true).get();
                                    } catch (InterruptedException | ExecutionException e) {
                                        e.printStackTrace();
                                        registrationDone = false;
                                    }
                                    if (registrationDone) {
                                        editor.putString("token_checked", token);
                                        editor.putBoolean("verified", true);
                                        editor.apply();
                                        Snackbar snackbar = Snackbar.make(rootView, "OK", Snackbar.LENGTH_LONG);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.WHITE);
                                        snackbar.show();
                                        // LOAD MESSAGES
                                        loadMessages();
                                    } else {
                                        Snackbar snackbar = Snackbar.make(rootView, "FAIL", Snackbar.LENGTH_LONG);
                                        View snackbarView = snackbar.getView();
                                        snackbarView.setBackgroundColor(Color.WHITE);
                                        snackbar.show();
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(rootView, "FAIL", Snackbar.LENGTH_LONG);
                                    View snackbarView = snackbar.getView();
                                    snackbarView.setBackgroundColor(Color.WHITE);
                                    snackbar.show();
                                }
                            } else {
                                boolean success = false;
                                // The email is saved before the request, so even if registration
                                // fails the next onCreateView opens at the token step.
                                editor.putString("email", emailInput.getText().toString());
                                editor.apply();

                                JSONObject terminal = new JSONObject();
                                try {
                                    terminal.put("SchoolID", config.appVersion);
                                    terminal.put("TerminalID", terminalId);
                                    terminal.put("Email", emailInput.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // PUT on "registration" with school, terminal and email; on an
                                    // exception success stays false.
                                    success = (Boolean) new MessagingApiTask(context, terminal).execute("PUT", "registration", false).get();
                                } catch (InterruptedException | ExecutionException e) {
                                    e.printStackTrace();
                                }

                                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);

                                // On success the form switches to the token step exactly as in the
                                // saved-email case above.
                                if (success) {
                                    dialogBuilder.setTitle("Information");
                                    dialogBuilder.setMessage("Message d'explication ...");
                                    instructionEmail.setVisibility(View.GONE);
                                    instructionToken.setVisibility(View.VISIBLE);
                                    email = emailInput.getText().toString();
                                    emailInput.setText(email);
                                    emailInput.setFocusable(false);
                                    emailInput.setClickable(false);
                                    tokenLayout.setFocusable(true);
                                    tokenLayout.setAlpha(1);
                                    tokenInput.setFocusable(true);
                                    tokenInput.setClickable(true);
                                    emailLayout.setFocusable(false);
                                    emailLayout.setAlpha(0.4f);
                                } else {
                                    dialogBuilder.setTitle("Information");
                                    dialogBuilder.setMessage("Fail ...");
                                }

                                // A null listener means Ok only dismisses the dialog.
                                dialogBuilder.setNeutralButton("Ok", null);
                                android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
                                alertDialog.show();

                            }
                        }
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Adds nothing beyond the superclass call; all setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
