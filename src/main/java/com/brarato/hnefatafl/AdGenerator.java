/*
 * Static helpers for AdMob banners. init checks that Google Play services are available. createAd
 * builds a banner sized by the banner_type resource, adds it to a layout, starts loading it and
 * returns an integer ID under which it is kept in mAdViews. The caller passes that ID to pauseAd,
 * resumeAd and destroyAd to tie the banner to its own lifecycle.
 */
package com.brarato.hnefatafl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class AdGenerator {

	/**
	 * Shows Google's error dialog and returns false when Play services are unavailable.
	 */
	public static boolean init(Activity activity) {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (code != ConnectionResult.SUCCESS) {
			Dialog d = GooglePlayServicesUtil.getErrorDialog(code, activity, 0);
			d.show();
		} else {
			return true;
		}
		return false;
	}

	public static String AdMobKey_Game_AI = "YOUR_AD_UNIT_ID_GAME_AI";
	public static String AdMobKey_Game_Human = "YOUR_AD_UNIT_ID_GAME_HUMAN";
	public static String AdMobKey_Game_Online = "YOUR_AD_UNIT_ID_GAME_ONLINE";

	/**
	 * Live banners by ID; an entry stays until destroyAd removes it.
	 */
	static Map<Integer,AdView> mAdViews = new HashMap<>();

	/**
	 * IDs start at 1 and are never reused.
	 */
	static int mLastAdID = 0;

	/**
	 * Gives the height in dp of the banner that createAd picks for the same banner_type, so a
	 * layout can reserve space: 2 gives 90, 3 gives 60, anything else 50.
	 */
	public static int getAdHeight(Context context){
		int height;
		int bannerType = context.getResources().getInteger(R.integer.banner_type);
		switch (bannerType) {
			case 2: // leaderboard
				height = 90;
				break;
			case 3: // full banner
				height = 60;
				break;
			default:
				height = 50;
				break;
		}
		return  height;
	}

	public static int createAd(Context context, FrameLayout layout, String mAdMobKey) {
		AdView mAdView = new AdView(context);
		mAdView.setAdUnitId(mAdMobKey);
		AdSize size;
		int bannerType = context.getResources().getInteger(R.integer.banner_type);
		switch (bannerType) {
			case 2: // leaderboard
				size = AdSize.LEADERBOARD;
				break;
			case 3: // full banner
				size = AdSize.FULL_BANNER;
				break;
			default:
				size = AdSize.BANNER;
		}
		mAdView.setAdSize(size);
		layout.addView(mAdView);
		// The emulator and the listed devices receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("A7AE2E57947321382A26D590C64CD3DA")
				.addTestDevice("DD6901DD711385B8318D07C451297C58")
				.addTestDevice("701692B15B9506A005632456B5F363F2")
				.build();
		mAdView.loadAd(adRequest);
		mLastAdID++;
		mAdViews.put(mLastAdID, mAdView);
		return mLastAdID;
	}

	public static void resumeAd(int adID) {
		// Unknown or already destroyed IDs are ignored here and in the methods below.
		if (mAdViews.containsKey(adID)) {
			mAdViews.get(adID).resume();
		}
	}

	public static void destroyAd(int adID) {
		if (mAdViews.containsKey(adID)) {
			mAdViews.get(adID).removeAllViews();
			mAdViews.get(adID).destroy();
			// Removing the entry turns later calls with this ID into no-ops.
			mAdViews.remove(adID);
		}
	}

	public static void pauseAd(int adID) {
		if (mAdViews.containsKey(adID)) {
			mAdViews.get(adID).pause();
		}
	}
}
