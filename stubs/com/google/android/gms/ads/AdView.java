/*
 * Plain stand-in for the ad service's banner view: no ad server can be reached here, so a loaded
 * banner shows as a plain placeholder of the banner's size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(255, 224, 130));
        banner.setTextColor(Color.BLACK);
        removeAllViews();
        addView(banner, new LayoutParams((int) (mAdSize.getWidth() * density),
                (int) (mAdSize.getHeight() * density), Gravity.CENTER_HORIZONTAL));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
