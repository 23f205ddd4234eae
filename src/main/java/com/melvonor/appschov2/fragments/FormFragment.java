/*
 * Builds the brochure request screen. onCreateView binds the views, fills the three pickers and
 * starts the interests download. Its answer comes back through onResponse and becomes one check
 * box per interest. A tap on submit runs sendForm, which validates the required fields, collects
 * the checked boxes' tags and posts the JSON body; the PostStatusTask callback then swaps the form
 * for the confirmation or shows a snackbar. The interests layout is the only state the download
 * and the submit share.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.BooleanCallback;
import com.melvonor.appschov2.mClass.FileCache;
import com.melvonor.appschov2.mClass.HttpRequestTask;
import com.melvonor.appschov2.mClass.NetworkUtil;
import com.melvonor.appschov2.mClass.PostStatusTask;
import com.melvonor.appschov2.mClass.ValueCallback;
import com.melvonor.appschov2.util.Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The brochure request form. The interests to choose from come from config.brochureInterestsUrl
 * ({"response": [{"id", "name"}, ...]}); civility, grade level and how the person heard of the
 * school are picked from Config.civilities, Config.gradeLevels and Config.howHeardOptions. The
 * request is posted as JSON to config.brochureSubscribeUrl through PostStatusTask. Empty required
 * fields are marked on their own field; the answer shows a confirmation or an error.
 */
public class FormFragment extends Fragment implements ValueCallback<HashMap<String, Object>> {

    /**
     * Application object, cast from the context; it supplies the request codes and URLs used
     * below.
     */
    private Config config;
    private Context context;
    private View rootView;
    private ProgressBar progressBar;
    /**
     * formView and confirmationView swap on a successful post: the confirmation starts hidden and
     * becomes the only part shown.
     */
    private View formView;
    private TextView confirmationView;
    /**
     * Holds the check boxes built in onResponse; each box's tag is its interest id, which sendForm
     * collects. It stays empty until the interests arrive, so a form sent before then carries an
     * empty interests array.
     */
    private LinearLayout interestsLayout;
    private Spinner civilitySpinner;
    private Spinner gradeLevelSpinner;
    private Spinner howHeardSpinner;
    /**
     * The three layouts and the three inputs of the required fields are paired by index in
     * sendForm; each layout displays its input's error text.
     */
    private TextInputLayout firstnameLayout;
    private TextInputLayout lastnameLayout;
    private TextInputLayout emailLayout;
    private EditText firstnameInput;
    private EditText lastnameInput;
    private EditText emailInput;
    /**
     * Optional: it is sent trimmed and may be an empty string.
     */
    private EditText phoneInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form, container, false);
        context = rootView.getContext();
        config = (Config) context.getApplicationContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
        formView = rootView.findViewById(R.id.form_content);
        confirmationView = (TextView) rootView.findViewById(R.id.form_confirmation);
        interestsLayout = (LinearLayout) rootView.findViewById(R.id.form_interests);
        civilitySpinner = (Spinner) rootView.findViewById(R.id.form_civility);
        gradeLevelSpinner = (Spinner) rootView.findViewById(R.id.form_grade_level);
        howHeardSpinner = (Spinner) rootView.findViewById(R.id.form_how_heard);
        firstnameLayout = (TextInputLayout) rootView.findViewById(R.id.form_firstname_layout);
        lastnameLayout = (TextInputLayout) rootView.findViewById(R.id.form_lastname_layout);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.form_email_layout);
        firstnameInput = (EditText) rootView.findViewById(R.id.form_firstname);
        lastnameInput = (EditText) rootView.findViewById(R.id.form_lastname);
        emailInput = (EditText) rootView.findViewById(R.id.form_email);
        phoneInput = (EditText) rootView.findViewById(R.id.form_phone);

        // The confirmation only appears after the post succeeds.
        confirmationView.setVisibility(View.GONE);

        // Each spinner lists its Config array, so getSelectedItem in sendForm returns the chosen
        // array element itself, and that element goes into the JSON unchanged.
        civilitySpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, Config.civilities));
        gradeLevelSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, Config.gradeLevels));
        howHeardSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, Config.howHeardOptions));

        ((Button) rootView.findViewById(R.id.form_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForm();
            }
        });

        // The interests are public: online they are requested (a recent cached copy is used),
        // offline a cached copy of any age is shown.
        HttpRequestTask interestsTask = new HttpRequestTask(this);
        if (NetworkUtil.isNetworkAvailable(context)) {
            progressBar.setVisibility(View.VISIBLE);
            // Sent as user "PUBLIC" with token "PUBLIC". This is the same pair YoutubeFeedFragment
            // falls back to when no user is cached.
            interestsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode17, config.brochureInterestsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_MAX_AGE);
        } else if (FileCache.isCached(context, config.brochureInterestsUrl, true)) {
            progressBar.setVisibility(View.VISIBLE);
            interestsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.requestCode17, config.brochureInterestsUrl, "PUBLIC", "PUBLIC", HttpRequestTask.CACHE_ANY_AGE);
        } else {
            // With neither network nor cache, nothing is requested. The interests area stays
            // empty, but the form can still be filled and sent.
            progressBar.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Lists the interests as check boxes, each tagged with its id.
     */
    @Override
    public void onResponse(HashMap<String, Object> result) {
        try {
            progressBar.setVisibility(View.GONE);
            // The bar is hidden for every answer. Answers of another request code, or ones
            // arriving after the fragment left its activity, change nothing else.
            if (result != null && (Integer) result.get("request_id") == config.requestCode17 && isAdded()) {
                if (result.containsKey("error")) {
                    // The error value is shown in front of the http_error text.
                    showMessage(result.get("error") + getString(R.string.http_error));
                } else {
                    // Any parsing failure (no body, no response array, a missing name or id) ends
                    // in the catch below. Boxes added before the failing entry stay.
                    JSONArray interests = new JSONObject(result.get("body").toString()).getJSONArray("response");
                    // Cleared first, so a repeated answer replaces the boxes instead of doubling
                    // them.
                    interestsLayout.removeAllViews();
                    for (int i = 0; i < interests.length(); i++) {
                        CheckBox checkBox = new CheckBox(context);
                        checkBox.setText(interests.getJSONObject(i).getString("name"));
                        // Read with getString, so sendForm sends each id as a string even when the
                        // JSON holds a number.
                        checkBox.setTag(interests.getJSONObject(i).getString("id"));
                        interestsLayout.addView(checkBox);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each empty required field; when none is empty, posts the request.
     */
    private void sendForm() {
        // Every field is checked instead of stopping at the first empty one, so one tap marks all
        // missing fields. A filled field has its earlier error cleared.
        boolean complete = true;
        TextInputLayout[] requiredLayouts = new TextInputLayout[]{firstnameLayout, lastnameLayout, emailLayout};
        EditText[] requiredInputs = new EditText[]{firstnameInput, lastnameInput, emailInput};
        for (int i = 0; i < requiredInputs.length; i++) {
            // Whitespace alone counts as empty; for example, "  " is marked missing.
            if (requiredInputs[i].getText().toString().trim().isEmpty()) {
                requiredLayouts[i].setError(getString(R.string.missing_field));
                complete = false;
            } else {
                requiredLayouts[i].setError(null);
            }
        }
        if (!complete) {
            return;
        }

        JSONObject request = new JSONObject();
        try {
            JSONArray interests = new JSONArray();
            // Only checked boxes contribute; with none checked, the request carries an empty
            // array.
            for (int i = 0; i < interestsLayout.getChildCount(); i++) {
                CheckBox checkBox = (CheckBox) interestsLayout.getChildAt(i);
                if (checkBox.isChecked()) {
                    interests.put(checkBox.getTag());
                }
            }
            request.put("school", Config.schoolCode);
            request.put("civility", civilitySpinner.getSelectedItem());
            request.put("firstname", firstnameInput.getText().toString().trim());
            request.put("lastname", lastnameInput.getText().toString().trim());
            request.put("email", emailInput.getText().toString().trim());
            request.put("phone", phoneInput.getText().toString().trim());
            request.put("grade_level", gradeLevelSpinner.getSelectedItem());
            request.put("how_heard", howHeardSpinner.getSelectedItem());
            request.put("interests", interests);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Validation and the body come before the network check, so field errors show even
        // offline. Offline, nothing is sent and the form stays as it is.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            showMessage(getString(R.string.no_internet));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // PostStatusTask reads its parameters as a String array: the body, then the URL.
        new PostStatusTask(context, new BooleanCallback<Boolean>() {
            @Override
            public void onResult(Boolean sent) {
                progressBar.setVisibility(View.GONE);
                // On success the form is hidden, so it cannot be sent again from this view. On
                // failure it stays filled for another try.
                if (sent) {
                    formView.setVisibility(View.GONE);
                    confirmationView.setVisibility(View.VISIBLE);
                } else {
                    showMessage(getString(R.string.form_error));
                }
            }
        }).execute((Object[]) new String[]{request.toString(), config.brochureSubscribeUrl});
    }

    /**
     * Long snackbar, black with white text, anchored on the root view; it carries the HTTP,
     * offline and send errors.
     */
    private void showMessage(String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
