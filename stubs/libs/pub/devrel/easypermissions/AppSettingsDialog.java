/*
 * Stand-in for EasyPermissions' pub.devrel.easypermissions.AppSettingsDialog: part of a small
 * working replacement written for this project, because only an AndroidX build of EasyPermissions
 * is served and these files use support-library fragments (see ../shared/PROJECT.md). Only the
 * members the app calls.
 *
 * A dialog that explains why a permission denied for good is needed; its positive button opens
 * the app's system settings page for a result under the given request code.
 */
package pub.devrel.easypermissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

public class AppSettingsDialog {

    private final Fragment fragment;
    private final String rationale;
    private final String title;
    private final String positiveButton;
    private final String negativeButton;
    private final DialogInterface.OnClickListener negativeListener;
    private final int requestCode;

    private AppSettingsDialog(Builder builder) {
        fragment = builder.fragment;
        rationale = builder.rationale;
        title = builder.title;
        positiveButton = builder.positiveButton;
        negativeButton = builder.negativeButton;
        negativeListener = builder.negativeListener;
        requestCode = builder.requestCode;
    }

    public void show() {
        // Texts left unset stay null here, so no title, message or button appears for them, while
        // the library falls back to its own title, rationale and OK and Cancel texts.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
                        fragment.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(negativeButton, negativeListener)
                .show();
    }

    public static class Builder {

        private final Fragment fragment;
        private final String rationale;
        private String title;
        private String positiveButton;
        private String negativeButton;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Stays 0 unless setRequestCode is called, where the library falls back to
         * DEFAULT_SETTINGS_REQ_CODE.
         */
        private int requestCode;

        /** fragment: the support Fragment that shows the dialog and gets the result. */
        public Builder(Fragment fragment, String rationale) {
            this.fragment = fragment;
            this.rationale = rationale;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButton = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
