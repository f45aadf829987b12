/*
 * Builds the rules dialog in code rather than from a layout: the dialog gets a fixed title, and
 * its content is a scroll view holding a single padded text view filled from the rules string
 * resource, so long rules text can scroll.
 */
package com.brarato.hnefatafl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Dialog that shows the rules as Game plays them.
 */
public class RulesDialogFragment extends DialogFragment {

    public static RulesDialogFragment newInstance() {
        return new RulesDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Rules");
        ScrollView scrollView = new ScrollView(getContext());
        TextView textView = new TextView(getContext());
        // Converts 16 density-independent pixels to device pixels and truncates to int; on a
        // screen with density 2.0 the text gets 32 pixels of padding on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.rules_text);
        scrollView.addView(textView);
        return scrollView;
    }
}
