/*
 * Base activity for screens that sign in to Google Play Games. onCreate builds the client, and
 * onStart connects only when auto-login is on and no error resolution is pending; onStop always
 * disconnects. A successful connection copies the player's identity into static fields and
 * Storage, turns auto-login on and lets the subclass refresh its buttons. disconnect signs out and
 * turns auto-login off. Concrete subclasses must also supply onConnectionFailed, which this class
 * does not define.
 */
package com.brarato.hnefatafl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public abstract class BaseGoogleApiActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    // Request code used when resolving Google Play services connection errors
    protected static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Stored with getPreferences, which Android scopes to the activity class, so each subclass
     * remembers auto-login separately. The unlock flag instead lives in the shared HNEFATAFL file.
     */
    private static final String AUTO_LOGIN = "AUTO_LOGIN";

    /**
     * Bundle key that carries mResolvingError across recreation.
     */
    protected static final String STATE_RESOLVING_ERROR = "resolving_error";


	public GoogleApiClient mGoogleApiClient;

    protected boolean mAdFreeUnlocked = false;

    boolean autoConnect = false;
    boolean mResolvingError = false;
	/**
	 * True from disconnect() until the sign-out result or a new connection arrives.
	 */
	boolean mIsDisconnecting = false;

    /**
     * Static, so the signed-in identity stays readable after the activity that connected is gone.
     */
    public static String PlayerID;
    public static String PlayerName;
    public static Uri PlayerIconURI;
    public static Uri PlayerHiResURI;

	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}

    public void loadPremiumState() {
        final String pref_name = "HNEFATAFL";
        SharedPreferences prefs = getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        mAdFreeUnlocked = prefs.getBoolean("UNLOCKED", false);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPremiumState();

        // A true value already set is kept; otherwise the stored preference decides.
        if (!autoConnect)
            autoConnect = getPreferences(Context.MODE_PRIVATE).getBoolean(AUTO_LOGIN, false);

        // Restoring this flag stops onStart from connecting again while an error resolution
        // started before recreation is still open.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // Create the Google Api Client with access to the Play Games services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        // The popups from Google API will only be shown if the view exists.
        View stub = findViewById(R.id.viewStub);
        if (stub != null)
            Games.setViewForPopups(mGoogleApiClient, stub);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

	public void disconnect() {
		mIsDisconnecting = true;
		// The callback disconnects again if the client is still connected, then refreshes the
		// buttons.
		Games.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
			@Override
			public void onResult(@NonNull Status status) {
				if (mGoogleApiClient.isConnected()) {
					mGoogleApiClient.disconnect();
                }
				mIsDisconnecting = false;
                updateGooglePlayButtons();

            }
        });
		mGoogleApiClient.disconnect();
		// Clearing the flag and the preference stops onStart from reconnecting, now and on later
		// launches.
		autoConnect = false;
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean(AUTO_LOGIN, false);
		editor.apply();
	}

	@Override
	protected void onStart() {
    	super.onStart();
        if (!mGoogleApiClient.isConnected() && autoConnect && !mResolvingError) {
            mGoogleApiClient.connect();
        }
	}

	@Override
    protected void onStop() {
        // Disconnect Google API Client
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Toast.makeText(this, R.string.connection_suspended, Toast.LENGTH_LONG).show();
    }

	@Override
    public void onConnected(Bundle connectionHint) {
        mIsDisconnecting = false;
        // When this is null, the identity fields keep their previous values.
        com.google.android.gms.games.Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
	    if (p != null) {
            PlayerID = p.getPlayerId();
            PlayerName = p.getDisplayName();
            PlayerIconURI = p.getIconImageUri();
            PlayerHiResURI = p.getHiResImageUri();
            Storage.getInstance(getApplicationContext()).myID = PlayerID;

       }
        // Persisting true makes later launches connect in onStart without user action.
        autoConnect = true;
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(AUTO_LOGIN, true);
        editor.apply();
		updateGooglePlayButtons();
	}

    public abstract void abortActivityDueToFailedLogin();

	/** Switch buttons depending on whether or not the user
	 * is signed in to google play services.
	 */
	public abstract void updateGooglePlayButtons();

}
