/*
 * Builds a non-cancelable dialog that shows the authenticating message in black, as the title of
 * the box_authentification layout.
 */
package com.melvonor.appschov2.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AuthDialogFragment extends DialogFragment {

    private ViewGroup container;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        View mView = getActivity().getLayoutInflater().inflate(com.melvonor.appschov2.igefi.R.layout.box_authentification, container, false);

        TextView loginText = (TextView) mView.findViewById(com.melvonor.appschov2.igefi.R.id.title_box);
        loginText.setText(getString(com.melvonor.appschov2.igefi.R.string.authenticating));
        loginText.setTextColor(Color.BLACK);

        mBuilder.setView(mView);
        // With cancel disabled, neither the back key nor a tap outside closes the dialog; it stays
        // until code dismisses it.
        mBuilder.setCancelable(false);

        return mBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as the parent for inflating the dialog layout
        this.container = container;

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
