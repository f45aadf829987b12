/*
 * Shows a scrolling dialog with one row per playable variant, each row showing the name and
 * thumbnail that come from the Storage singleton. Tapping a row reports the variant to the
 * listener set by setListener, if any, and then closes the dialog. Storage must already exist when
 * the view is built, since getInstance() is called without a context.
 */
package com.brarato.hnefatafl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class VariantSelectionDialog extends DialogFragment {

    OnFragmentInteractionListener listener;

    /**
     * Inflates one row for the given variant; the row is not attached to the container, and the
     * caller adds it.
     */
    private View createViewForVariant(ViewGroup container, LayoutInflater inflater, final Game.Variant variant) {
        View v = inflater.inflate(R.layout.variant_item, container, false);

        TextView textView = (TextView) v.findViewById(R.id.textViewVariant);
        textView.setText(Storage.getInstance().getVariantName(getContext(), variant));


        ImageView imageView = (ImageView) v.findViewById(R.id.imageViewVariant);
        imageView.setImageResource(Storage.getInstance().getVariantThumbnail(getContext(), variant));

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, the tap only closes the dialog.
                if(listener != null) {
                    listener.variantSelected(variant);
                }
                dismiss();
            }
        });
        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fixed title is set on the dialog before the list is built.
        getDialog().setTitle("Select Variant");
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The rows appear in this fixed order, and TABLUT_FIX is never offered.
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.TABLUT));
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.ARD_RI));
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.BRANDUBH));
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.TAWLBWRDD));
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.ALEA_EVANGELII));
        linearLayout.addView(createViewForVariant(linearLayout, inflater, Game.Variant.HNEFATAFL));
        scrollView.addView(linearLayout);

        return scrollView;
    }

    /**
     * Must be called before the user taps a row, or that selection is lost.
     */
    void setListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentInteractionListener {
        void variantSelected(Game.Variant variant);
    }
}
