/*
 * Tests the brochure request form of the public menu. openForm waits for the three interest
 * checkboxes before any test touches the form. A submit with empty fields shows an error on the
 * email field; once filled in, the form sends one JSON record that the server stores under
 * "brochure", then hides the form and shows a confirmation. An address the server refuses shows
 * form_error and an offline submit shows no_internet; neither stores a record and the form stays
 * on screen. Counts are taken before each submit, so records stored by other tests don't matter.
 */
package com.melvonor.appschov2.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvonor.appschov2.StubServerTest;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mActivity.ViewMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 14: the brochure request form of the public menu. */
public class FormFragmentTest extends StubServerTest {

    @Test
    public void brochureRequestIsSent() {
        ViewMenuActivity menu = openForm();
        // Counted first, so the later checks hold whatever other tests have stored.
        int before = server.stored("brochure").size();
        // This first submit has every field empty.
        menu.findViewById(R.id.form_submit).performClick();
        // String.valueOf turns a null error into "null", so a missing error fails this comparison
        // instead of throwing.
        assertEquals(config.getString(R.string.missing_field),
                String.valueOf(((TextInputLayout) menu.findViewById(R.id.form_email_layout)).getError()));

        fill(menu, "Jane", "Doe", "jane@mail.example");
        ((Spinner) menu.findViewById(R.id.form_civility)).setSelection(1);
        ((Spinner) menu.findViewById(R.id.form_grade_level)).setSelection(2);
        ((CheckBox) ((LinearLayout) menu.findViewById(R.id.form_interests)).getChildAt(1)).setChecked(true);
        menu.findViewById(R.id.form_submit).performClick();
        settleUntil(() -> menu.findViewById(R.id.form_confirmation).getVisibility() == View.VISIBLE);

        // The second submit stored exactly one record.
        assertEquals(before + 1, server.stored("brochure").size());
        // Spinner index 1 is sent as "mrs", index 2 as "terminale_s" and checkbox 1 as "master";
        // the untouched phone is sent as "" and how_heard as "email".
        assertEquals("{\"school\":\"exampleschool\",\"civility\":\"mrs\",\"firstname\":\"Jane\",\"lastname\":\"Doe\","
                        + "\"email\":\"jane@mail.example\",\"phone\":\"\",\"grade_level\":\"terminale_s\","
                        + "\"how_heard\":\"email\",\"interests\":[\"master\"]}",
                server.stored("brochure").get(before).toString());
        assertEquals(View.GONE, menu.findViewById(R.id.form_content).getVisibility());
    }

    @Test
    public void refusedOrOfflineRequestSaysSo() {
        ViewMenuActivity menu = openForm();
        int before = server.stored("brochure").size();
        // The server refuses this address, so form_error is shown and nothing is stored.
        fill(menu, "Jane", "Doe", "not-an-address");
        menu.findViewById(R.id.form_submit).performClick();
        settleUntil(() -> texts(menu.getWindow().getDecorView()).contains(config.getString(R.string.form_error)));

        // The same submit offline gives no_internet instead.
        goOffline();
        menu.findViewById(R.id.form_submit).performClick();
        settleUntil(() -> texts(menu.getWindow().getDecorView()).contains(config.getString(R.string.no_internet)));
        assertEquals(before, server.stored("brochure").size());
        // The form stays shown after a failed submit, so it can be sent again.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.form_content).getVisibility());
    }

    private ViewMenuActivity openForm() {
        ViewMenuActivity menu = openFromPublicMenu(R.id.home_form);
        // The checkboxes are added after the screen opens, so waiting for the container alone is
        // not enough.
        settleUntil(() -> menu.findViewById(R.id.form_interests) != null
                && ((LinearLayout) menu.findViewById(R.id.form_interests)).getChildCount() == 3);
        // Their order matters: child 1 is "Master programs", which the first test checks and sends
        // as "master".
        assertEquals("[Bachelor programs, Master programs, International exchange]",
                texts(menu.findViewById(R.id.form_interests)).toString());
        return menu;
    }

    /**
     * Sets only the three text fields; spinners and checkboxes keep their state.
     */
    private static void fill(ViewMenuActivity menu, String firstname, String lastname, String email) {
        ((TextView) menu.findViewById(R.id.form_firstname)).setText(firstname);
        ((TextView) menu.findViewById(R.id.form_lastname)).setText(lastname);
        ((TextView) menu.findViewById(R.id.form_email)).setText(email);
    }
}
