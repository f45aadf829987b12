/*
 * Dialog asking which side to play: tapping the black or white area passes that Game.Player to the
 * listener given by setListener and then closes the dialog.
 */
package com.brarato.hnefatafl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ColorSelectionDialog extends DialogFragment  {

	OnFragmentInteractionListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		getDialog().setTitle("Select Side");

		final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.color_selection, container,false);
		ll.findViewById(R.id.color_black_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, a tap only closes the dialog.
				if (listener != null) {
					listener.colorSelected(Game.Player.BLACK);
				}
				dismiss();
			}
		});

		ll.findViewById(R.id.color_white_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
                if (listener != null) {
                    listener.colorSelected(Game.Player.WHITE);
                }
				dismiss();
			}
		});

		return ll;
	}

    void setListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per tap, before the dialog dismisses itself.
     */
    public interface OnFragmentInteractionListener {
        void colorSelected(Game.Player selected);

    }

}
