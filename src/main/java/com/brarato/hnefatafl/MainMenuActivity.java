/*
 * Runs the main menu: it builds four cards (offline against the computer, offline against a human,
 * online, rules) at runtime, sells a one-time ad removal through the in-app billing helper, and
 * runs turn-based online play through the Play Games services client it inherits from
 * BaseGoogleApiActivity. The offline cards either resume a game saved through the Storage
 * singleton or walk the user through variant and, against the computer, colour dialogs before
 * saving a new game and opening GameActivity. A new online match starts in initNewOnlineGame and
 * comes back through onActivityResult. It then waits for onResume to show the variant dialog and
 * ends in onResult, which seeds or loads the match. After each connection, fillList loads the
 * player's matches, mLoadMatchesCallback copies them into Storage, and updateOnlineGameList
 * redraws the online card from those lists. Storage is the state shared with GameActivity: each
 * game path loads or creates its game there before starting that activity.
 */
package com.brarato.hnefatafl;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarato.hnefatafl.util.IabHelper;
import com.brarato.hnefatafl.util.IabResult;
import com.brarato.hnefatafl.util.Inventory;
import com.brarato.hnefatafl.util.Purchase;
import com.brarato.hnefatafl.util.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;

/**
 * Also serves as the result callback for createMatch in onActivityResult, so its onResult receives
 * each newly created match.
 */
public class MainMenuActivity extends BaseGoogleApiActivity
        implements ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> {
    /**
     * Log tag used by the billing code and by the trace line in onActivityResult.
     */
    private static final String TAG = "IAP";

    /**
     * References to the cards are kept so updateCards, updateGooglePlayButtons and signInClicked
     * can change subtitles or visibility after createCards has built them.
     */
    private CardView cardOfflineAgainstAI;
    private CardView cardOfflineAgainstHuman;
    private CardView cardOnline;
    private CardView cardRules;

    /**
     * Variant dialog created in onActivityResult for a new online match, then shown and cleared in
     * onResume, so the fragment is shown once the activity is resumed rather than from inside the
     * result callback.
     */
    VariantSelectionDialog selectionToShowAfterResume;
    /**
     * Lazily created by updateOnlineGameList for opponent and invitee avatars; mImageManager is a
     * separate instance used for the signed-in user's picture.
     */
    ImageManager imageManager;

    /**
     * Sets each offline card subtitle to Continue Game or New Game depending on whether Storage
     * reports a saved game of that kind; it runs at the end of createCards and again in onResume,
     * so the text follows games saved while GameActivity was open.
     */
    private void updateCards() {
        // The null check makes the method do nothing if it is called before createCards has built
        // the cards.
        if(cardOfflineAgainstAI != null && cardOfflineAgainstHuman != null) {

            if (Storage.getInstance().hasSavedOfflineGameAgainstAI(this)) {
                ((TextView) cardOfflineAgainstAI.findViewById(R.id.textViewSubTitle)).setText("Continue Game");
            } else {
                ((TextView) cardOfflineAgainstAI.findViewById(R.id.textViewSubTitle)).setText("New Game");
            }

            if (Storage.getInstance().hasSavedOfflineGameAgainstHuman(this)) {
                ((TextView) cardOfflineAgainstHuman.findViewById(R.id.textViewSubTitle)).setText("Continue Game");
            } else {
                ((TextView) cardOfflineAgainstHuman.findViewById(R.id.textViewSubTitle)).setText("New Game");
            }
        }
    }

    // The SKUs of the product(s) we want to query.
    private ArrayList<String> moreSKUs;

    // The helper object
    private IabHelper mHelper;
    /**
     * Price text on the buy button; it reads ??? until the inventory query returns, and again when
     * the store gives no details for the SKU.
     */
    private String mAdFreePrice = "???";

    /**
     * Starts the billing helper asynchronously; only after setup succeeds is the inventory queried
     * for the single ad-removal SKU, with the answer going to mGotInventoryListener. onCreate
     * calls this only while ads are not unlocked, so otherwise mHelper stays null.
     */
    public void createIAP(){
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");

        // The verification key passed to the helper is joined from three of the key fields
        // declared near the end of the class, in the order 1, 2, 3.
        String base64EncodedPublicKey = key_part1 + key_part2 + key_part3;

        mHelper = new IabHelper(this, base64EncodedPublicKey);


        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup ends here, so no inventory query runs; response 3 gets a short
                // toast and every other failure a full alert through complain.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if(result.getResponse() == 3) {
                        Toast.makeText(MainMenuActivity.this, "IAP not supported...", Toast.LENGTH_SHORT).show();
                    } else {
                        complain("Problem setting up in-app billing: " + result);
                    }
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The SKU list is kept in a field so the Retry action of a failed inventory query
                // can resend exactly the same request.
                moreSKUs = new ArrayList<>();
                moreSKUs.add(getString(R.string.adremovalkey));
                mHelper.queryInventoryAsync(true, moreSKUs, mGotInventoryListener);
            }
        });
    }

    /**
     * Persists the flag synchronously with commit under the UNLOCKED key of the HNEFATAFL
     * preferences and mirrors it in mAdFreeUnlocked, which updateUi and onCreate read.
     */
    private void setAdsRemoved(boolean b) {
        SharedPreferences sp = getSharedPreferences("HNEFATAFL", 0);
        sp.edit().putBoolean("UNLOCKED", b).commit();
        mAdFreeUnlocked = b;
    }

    /**
     * Stores the price and redraws the buy button at once, so the price shows even before the
     * ownership check that follows it.
     */
    void updateAdFreePrice(String price) {
        mAdFreePrice = price;
        updateUi();
    }

    /**
     * Runs after each inventory query, whether initial or retried: it publishes the price first,
     * then derives the unlocked flag from ownership of the ad-removal SKU.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // On failure a snackbar offers Retry, which resends the same query with this same
            // listener, so retries can repeat as long as the user keeps pressing it.
            if (result.isFailure()) {
                Snackbar.make(getWindow().getDecorView(), "Failed to retrieve IAP prices.", Snackbar.LENGTH_SHORT)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mHelper.queryInventoryAsync(true, moreSKUs, mGotInventoryListener);
                            }
                        })
                        .show();
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // getSkuDetails can return null for a SKU the store did not describe; the ternary then
            // keeps ??? as the price.
            SkuDetails adRemovalSku = inventory.getSkuDetails(getString(R.string.adremovalkey));
            updateAdFreePrice(adRemovalSku == null ? "???" : adRemovalSku.getPrice());

            // Do we own the ad removal?
            Purchase premiumPurchase = inventory.getPurchase(getString(R.string.adremovalkey));
            // Ownership is recomputed on every successful query, so if the purchase is absent from
            // the inventory the flag is written back as false and the button shows again.
            setAdsRemoved(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

            updateUi();
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing and nulling the helper is what the mHelper == null checks in the billing
        // listeners rely on to ignore callbacks that arrive after destruction.
        if(mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        saveConfigs();
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failure with response -1005 is only logged; all other failures are shown to the
            // user in a dialog through complain.
            if (result.isFailure()) {
                if(result.getResponse() == -1005) {
                    Log.d(TAG, result.toString());
                } else {
                    complain("Error purchasing: " + result);
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only the ad-removal SKU changes any state; a purchase of another SKU still reaches
            // updateUi but leaves the flag as it was.
            if (purchase.getSku().equals(getString(R.string.adremovalkey))) {
                // bought the ad removal
                setAdsRemoved(true);
            }

            updateUi();

        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that was sent when initiating the purchase.
         */

        return true;
    }

    /**
     * Redraws the buy button from mAdFreePrice and mAdFreeUnlocked: the label carries the current
     * price and the button is removed from layout (GONE) once ads are unlocked. It looks up the
     * button in the content view, so it must not run before setContentView.
     */
    void updateUi() {
        Button purchaseButton = ((Button) findViewById(R.id.buyButton));
        purchaseButton.setText("Remove Ads (" + mAdFreePrice +")");
        purchaseButton.setVisibility(mAdFreeUnlocked ? View.GONE : View.VISIBLE);
    }

    // User clicked the "Remove Ads" button
    public void buyAdFree(View arg0) {
        // The SKU string doubles as the developer payload sent with the purchase.
        String payload = getString(R.string.adremovalkey);

        // The purchase runs asynchronously: its outcome arrives in onActivityResult under
        // RC_REQUEST, is handed to the helper there, and the helper then calls
        // mPurchaseFinishedListener.
        try {
            mHelper.launchPurchaseFlow(this, getString(R.string.adremovalkey), RC_REQUEST,
                    mPurchaseFinishedListener, payload);
        } catch (IllegalStateException e) {
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs the message as an error and shows it in a dialog prefixed with the alert_error string.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert(getString(R.string.alert_error) + message);
    }

    /**
     * Builds a plain message dialog whose single OK button has a null listener, so pressing it
     * just dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.alert_ok), null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    private ImageManager mImageManager;
    /**
     * URI of the avatar last loaded into the user image; updateGooglePlayButtons compares against
     * it to avoid reloading the same picture on every refresh.
     */
    private Uri currentlyLoadedImage;

    /**
     * Inflates one card_layout into the cardsLayout list, fills both text views and appends it, so
     * cards appear in the order this is called. Inflating with attachToRoot false takes layout
     * params from the parent without adding the view twice; the returned view is the inner
     * R.id.card, which callers give the click listener.
     */
    private CardView createCard(String title, String subtitle) {
        LinearLayout ll = (LinearLayout)findViewById(R.id.cardsLayout);
        View cardView = getLayoutInflater().inflate(R.layout.card_layout, ll, false);
        TextView tvSubTitle = (TextView)cardView.findViewById(R.id.textViewSubTitle);
        tvSubTitle.setText(subtitle);
        TextView tvtitle = (TextView)cardView.findViewById(R.id.textViewTitle);
        tvtitle.setText(title);
        ll.addView(cardView);

        return (CardView)cardView.findViewById(R.id.card);
    }

    /**
     * Builds the menu cards in display order and wires their clicks; the offline cards resume a
     * saved game when one exists and otherwise lead through selection dialogs to a fresh game.
     */
    private void createCards() {
        // Offline against computer
        cardOfflineAgainstAI = createCard("Play Offline against the computer", "New Game");
        cardOfflineAgainstAI.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(Storage.getInstance().hasSavedOfflineGameAgainstAI(MainMenuActivity.this)){
                    // The second argument selects which saved offline game to load: true here for
                    // the game against the computer, false in the human card below.
                    Storage.getInstance(getApplicationContext()).loadOfflineGameFromFile(MainMenuActivity.this, true);

                    Intent launchGame = new Intent(MainMenuActivity.this, GameActivity.class);
                    startActivity(launchGame);

                }else{
                    VariantSelectionDialog variantSelectionDialog = new VariantSelectionDialog();
                    variantSelectionDialog.setListener(new VariantSelectionDialog.OnFragmentInteractionListener() {
                        @Override
                        public void variantSelected(final Game.Variant variant) {
                            // The colour dialog opens only after a variant is chosen, so both
                            // choices are known when the game is created.
                            ColorSelectionDialog colorSelectionDialog = new ColorSelectionDialog();
                            colorSelectionDialog.setListener(new ColorSelectionDialog.OnFragmentInteractionListener() {

                                @Override
                                public void colorSelected(Game.Player color) {
                                    Storage.getInstance().savegame = null;
                                    // Games are created from the variant's ordinal, here and for
                                    // online matches, so the order of the Game.Variant constants
                                    // has to stay fixed for saved and server-stored games to keep
                                    // meaning the same variant.
                                    Storage.getInstance().newGame(variant.ordinal());
                                    // The chosen colour goes to the Human and the AI takes the
                                    // other side; choosing BLACK gives Human BLACK against AI
                                    // WHITE, anything else gives AI BLACK against Human WHITE.
                                    if(color == Game.Player.BLACK){
                                        Storage.getInstance().setPlayers(new Human(Game.Player.BLACK, true), new AI(Game.Player.WHITE));
                                    } else {
                                        Storage.getInstance().setPlayers(new AI(Game.Player.BLACK), new Human(Game.Player.WHITE, true));
                                    }
                                    // The new game is written to file before GameActivity opens,
                                    // so this card can offer to continue it on return.
                                    Storage.getInstance().saveOfflineGameToFile(MainMenuActivity.this);

                                    Intent launchGame = new Intent(MainMenuActivity.this, GameActivity.class);
                                    startActivity(launchGame);
                                }
                            });
                            colorSelectionDialog.show(getSupportFragmentManager(), "color_selection");
                        }
                    });
                    variantSelectionDialog.show(getSupportFragmentManager(), "variant_selection");

                }
            }
        });

        // Offline against human
        cardOfflineAgainstHuman = createCard("Play Offline against a human", "New Game");
        cardOfflineAgainstHuman.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(Storage.getInstance().hasSavedOfflineGameAgainstHuman(MainMenuActivity.this)){
                    Storage.getInstance(getApplicationContext()).loadOfflineGameFromFile(MainMenuActivity.this, false);
                    Intent launchGame = new Intent(MainMenuActivity.this, GameActivity.class);
                    startActivity(launchGame);

                }else{
                    VariantSelectionDialog variantSelectionDialog = new VariantSelectionDialog();
                    variantSelectionDialog.setListener(new VariantSelectionDialog.OnFragmentInteractionListener() {
                        @Override
                        public void variantSelected(final Game.Variant variant) {

                            // No colour dialog here: both sides are local Humans, each built with
                            // the same true flag.
                            Storage.getInstance(getApplicationContext()).savegame = null;
                            Storage.getInstance(getApplicationContext()).newGame(variant.ordinal());
                            Storage.getInstance(getApplicationContext()).setPlayers(new Human(Game.Player.BLACK, true), new Human(Game.Player.WHITE, true));
                            Storage.getInstance(getApplicationContext()).saveOfflineGameToFile(MainMenuActivity.this);

                            Intent launchGame = new Intent(MainMenuActivity.this, GameActivity.class);
                            startActivity(launchGame);
                        }
                    });
                    variantSelectionDialog.show(getSupportFragmentManager(), "variant_selection");

                }
            }
        });

        // Online
        cardOnline = createCard("Play Online", "New Game");
        cardOnline.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The online card only starts the opponent picker; the rows inside it are added
                // later by updateOnlineGameList.
                initNewOnlineGame(view);
            }
        });

        // Rules
        cardRules = createCard("Rules", "Learn how to play");
        cardRules.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                RulesDialogFragment rulesDialogFragment = RulesDialogFragment.newInstance();
                rulesDialogFragment.show(getSupportFragmentManager(), "rules");
            }
        });

        updateCards();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Storage is obtained with this activity's context before super.onCreate, ahead of the
        // background image and card code below that read it through getInstance().
        Storage.getInstance(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        ((ImageView)findViewById(R.id.imageViewBackground)).setImageBitmap(Storage.getInstance().getBackgroundImage());

        createCards();

        // The billing helper is created only while ads are not unlocked; when it is skipped,
        // mHelper stays null and onActivityResult also skips its billing hand-off.
        if(!mAdFreeUnlocked) {
            createIAP();
        }

        // Created before updateGooglePlayButtons, which uses it to load the user's avatar when
        // already connected.
        mImageManager = ImageManager.create(this);

        loadConfigs();

        // Buttons and the price label are drawn here from the current state and redrawn later as
        // connection and inventory results arrive.
        updateGooglePlayButtons();
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveConfigs();
    }

    public void loadConfigs() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the offline subtitles after returning from GameActivity.
        updateCards();
        // A variant dialog queued by onActivityResult is shown once and the field cleared, so a
        // later resume does not show it a second time.
        if(selectionToShowAfterResume != null){
            selectionToShowAfterResume.show(getSupportFragmentManager(), "variant_selection");
            selectionToShowAfterResume = null;
        }
    }

    public void saveConfigs() {

    }

    /**
     * Receives createMatch results. A match without data is new: the game is seeded from the match
     * variant and uploaded with takeTurn naming participant p_1 as next to move. A match with data
     * is loaded from it instead. On success Storage is set up and GameActivity opened.
     */
    @Override
    public void onResult(@NonNull TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
        if(initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK){
            TurnBasedMatch tm = initiateMatchResult.getMatch();
            byte[] data = tm.getData();
            Storage.getInstance(getApplicationContext()).match = tm;

            // Null data means no turn has been taken yet, so this device builds the starting
            // position.
            if(data == null){
                Storage.getInstance(getApplicationContext()).newGame(tm.getVariant());

                Storage.getInstance(getApplicationContext()).moved = false;
                Storage.getInstance(getApplicationContext()).sent = false;
                Storage.getInstance(getApplicationContext()).setPlayers(new Human(Game.Player.BLACK), new Human(Game.Player.WHITE, false));
                // No result callback is set on takeTurn, so GameActivity opens without waiting for
                // the upload to finish.
                Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient,
                        tm.getMatchId(),
                        Storage.getInstance(getApplicationContext()).getGame().save(),
                        "p_1");
                startActivity(new Intent(this, GameActivity.class));

            } else {
                try {
                    // The offset is reset to 0 before loading, in the same order switchToMatch
                    // uses.
                    Storage.getInstance(getApplicationContext()).getGame().setOffset(0);
                    Storage.getInstance(getApplicationContext()).getGame().load(data);
                    // savegame keeps the raw match bytes next to the loaded game, and moved and
                    // sent start false, as in every online path here.
                    Storage.getInstance(getApplicationContext()).savegame = data;
                    Storage.getInstance(getApplicationContext()).moved = false;
                    Storage.getInstance(getApplicationContext()).sent = false;

                    startActivity(new Intent(this, GameActivity.class));

                } catch (Game.WrongDataSizeException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.match_load_error, Toast.LENGTH_LONG).show();
                } catch (Game.WrongVariantException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.match_load_error, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Status codes 6001 and 6 get dedicated messages; any other code is shown raw with the
            // service's status message.
            switch (initiateMatchResult.getStatus().getStatusCode()){
                case 6001:
                    Toast.makeText(this, R.string.not_a_beta_tester_error, Toast.LENGTH_LONG).show();
                    break;
                case 6: // network operation failed
                    Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "Error creating game (" + initiateMatchResult.getStatus().getStatusCode() + "): " + initiateMatchResult.getStatus().getStatusMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Loads one match by ID and opens it through switchToMatch; a non-OK status is dropped without
     * any message.
     */
    public void matchSelected(String matchID){
        Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, matchID).setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>(){
            @Override
            public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
                if(loadMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                    switchToMatch(loadMatchResult.getMatch());
                }
            }
        });
    }

    /**
     * The reply goes to mLoadMatchesCallback, which may call this method again to retry.
     */
    private void fillList(){
        // invited, my turn, their turn, completed
        Games.TurnBasedMultiplayer.loadMatchesByStatus(mGoogleApiClient, 0, new int[] {TurnBasedMatch.MATCH_TURN_STATUS_INVITED,
                TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN,
                TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE}).setResultCallback(mLoadMatchesCallback);
    }

    /**
     * failures is shared by the stale-data and general-error branches and reset only on success.
     * Five consecutive failures end the retries: the count reaches 1 to 4 with a reload each time,
     * then 5 without one; after that, failures retry nothing until a load succeeds.
     */
    ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> mLoadMatchesCallback = new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
        int failures = 0;
        @Override
        public void onResult(@NonNull TurnBasedMultiplayer.LoadMatchesResult loadMatchesResult) {
            if(loadMatchesResult.getStatus().getStatusCode() == 3){ // stale data
                if(Storage.debugEnabled) Log.d("LoadMatches", "Stale data, reload");
                failures++;
                if(failures < 5){
                    fillList();
                }
                loadMatchesResult.release();
            } else if(loadMatchesResult.getStatus().getStatusCode() == 2) { // connection error
                if(Storage.debugEnabled) Log.e("LoadMatches", "Failed to load matches! Error Code: " + loadMatchesResult.getStatus().getStatusCode() + ": " + loadMatchesResult.getStatus().getStatusMessage());
                mGoogleApiClient.connect();
                loadMatchesResult.release();
            } else if(loadMatchesResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                if(Storage.debugEnabled) Log.e("LoadMatches", "Failed to load matches! Error Code: " + loadMatchesResult.getStatus().getStatusCode() + ": " + loadMatchesResult.getStatus().getStatusMessage());
                // The toast is shown on every counted failure, so up to five may appear in a row.
                Toast.makeText(MainMenuActivity.this, "Couldn't load games: " + loadMatchesResult.getStatus().getStatusMessage() + " (Code " + loadMatchesResult.getStatus().getStatusCode() + ")", Toast.LENGTH_LONG).show();
                failures++;
                if(failures < 5){
                    fillList();
                }
                loadMatchesResult.release();
            } else {
                failures = 0;

                LoadMatchesResponse res = loadMatchesResult.getMatches();
                InvitationBuffer invitations = res.getInvitations();
                TurnBasedMatchBuffer myMatches = res.getMyTurnMatches();
                TurnBasedMatchBuffer theirMatches = res.getTheirTurnMatches();
                TurnBasedMatchBuffer completedMatches = res.getCompletedMatches();

                // Storage receives the buffers that are released just below, so whatever it keeps
                // from them must be copied out during these calls.
                Storage.getInstance(getApplicationContext()).updateInvitations(invitations, MainMenuActivity.this);
                Storage.getInstance(getApplicationContext()).updateMatchesCompleted(completedMatches);
                Storage.getInstance(getApplicationContext()).updateMatchesMyTurn(myMatches);
                Storage.getInstance(getApplicationContext()).updateMatchesTheirTurn(theirMatches);

                invitations.release();
                myMatches.release();
                theirMatches.release();
                completedMatches.release();

                res.release();
                loadMatchesResult.release();

                // The online card is rebuilt only after Storage holds the new lists.
                updateOnlineGameList();
            }
        }
    };

    /**
     * Clears and rebuilds the list inside the online card from Storage's four lists in the order
     * invitations, my turn, their turn, completed, adding a section header only when its list is
     * non-empty. Each row captures its own MatchData in a final loop variable, so every click
     * handler uses that row's matchID.
     */
    public void updateOnlineGameList(){
        if(imageManager == null) {
            imageManager = ImageManager.create(this);
        }
        LinearLayout ll = (LinearLayout)cardOnline.findViewById(R.id.innerList);
        // removeAllViewsInLayout removes the old rows without requesting a layout; the addView
        // calls that follow request one.
        ll.removeAllViewsInLayout();

        Storage s = Storage.getInstance(getApplicationContext());

        if(s.invitations.size() > 0) {
            TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.online_header, ll, false);
            newLabel.setText(R.string.invitations_header);
            ll.addView(newLabel);
        }
        for(final MatchData invitation : s.invitations){
            RelativeLayout card = (RelativeLayout)getLayoutInflater().inflate(R.layout.invitation_layout, ll, false);


            Button acceptInvitation = (Button) card.findViewById(R.id.buttonAccept);
            acceptInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting only reloads the list; see acceptInvitation.
                    acceptInvitation(invitation.matchID);
                }
            });

            View declineInvitation = card.findViewById(R.id.buttonDecline);
            declineInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    declineInvitation(invitation.matchID);
                }
            });

            ((TextView) card.findViewById(R.id.textViewInviteeName)).setText(invitation.displayName);

            ((TextView)card.findViewById(R.id.textViewVariant)).setText(s.getVariantNameByInt(this, invitation.variant));
            // default_avatar fills the image while the invitee's icon is loading.
            imageManager.loadImage(((ImageView) card.findViewById(R.id.imageViewInvitee)), invitation.icon, R.drawable.default_avatar);

            ll.addView(card);
        }


        if(s.myTurnMatches.size() > 0){
            TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.online_header, ll, false);
            newLabel.setText(R.string.my_turn_header);
            ll.addView(newLabel);
        }

        // My-turn, their-turn and completed rows share match_layout and open the match through
        // matchSelected.
        for(final MatchData match : s.myTurnMatches){
            RelativeLayout card = (RelativeLayout)getLayoutInflater().inflate(R.layout.match_layout, ll, false);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    matchSelected(match.matchID);
                }
            });

            ((TextView) card.findViewById(R.id.textViewOpponentName)).setText((match.displayName == null ? "Unknown" : match.displayName));
            ((TextView)card.findViewById(R.id.textViewVariant)).setText(s.getVariantNameByInt(this, match.variant));
            ((TextView)card.findViewById(R.id.textViewState)).setText(match.displayedState);
            imageManager.loadImage(((ImageView) card.findViewById(R.id.imageViewOpponent)), match.icon, R.drawable.default_avatar);

            ll.addView(card);
        }

        if(s.theirTurnMatches.size() > 0) {
            TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.online_header, ll, false);
            newLabel.setText(R.string.their_turn_header);
            ll.addView(newLabel);
        }

        for(final MatchData match : s.theirTurnMatches){
            RelativeLayout card = (RelativeLayout)getLayoutInflater().inflate(R.layout.match_layout, ll, false);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    matchSelected(match.matchID);
                }
            });

            ((TextView) card.findViewById(R.id.textViewOpponentName)).setText((match.displayName == null ? "Unknown" : match.displayName));
            ((TextView)card.findViewById(R.id.textViewVariant)).setText(s.getVariantNameByInt(this, match.variant));
            ((TextView)card.findViewById(R.id.textViewState)).setText(match.displayedState);
            imageManager.loadImage((ImageView) card.findViewById(R.id.imageViewOpponent), match.icon, R.drawable.default_avatar);

            ll.addView(card);
        }

        if(s.completedMatches.size() > 0){
            TextView newLabel = (TextView)getLayoutInflater().inflate(R.layout.online_header, ll, false);
            newLabel.setText(R.string.header_completed_games);
            ll.addView(newLabel);
        }
        for(final MatchData match : s.completedMatches) {
            RelativeLayout card = (RelativeLayout)getLayoutInflater().inflate(R.layout.match_layout, ll, false);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    matchSelected(match.matchID);
                }
            });
            ((TextView) card.findViewById(R.id.textViewOpponentName)).setText((match.displayName == null ? "Unknown" : match.displayName));
            ((TextView)card.findViewById(R.id.textViewVariant)).setText(s.getVariantNameByInt(this, match.variant));
            ((TextView)card.findViewById(R.id.textViewState)).setText(match.displayedState);
            imageManager.loadImage(((ImageView) card.findViewById(R.id.imageViewOpponent)), match.icon, R.drawable.default_avatar);

            ll.addView(card);
        }
    }

    /**
     * Opens an existing match: it builds a fresh game of the match variant, assigns the local
     * side, then overlays the match data. Participant p_1 plays BLACK, so the local Human is BLACK
     * when p_1's player ID equals PlayerID and WHITE otherwise. A null match is ignored.
     */
    private void switchToMatch(TurnBasedMatch tm){

        if(tm != null){
            Storage s = Storage.getInstance(getApplicationContext());
            try {
                s.match = tm;
                s.newGame(tm.getVariant());

                if(tm.getParticipant("p_1").getPlayer().getPlayerId().equals(PlayerID)){
                    s.setPlayers(new Human(Game.Player.BLACK, true), new Human(Game.Player.WHITE, false));
                } else {
                    s.setPlayers(new Human(Game.Player.BLACK, false), new Human(Game.Player.WHITE, true));
                }

                s.getGame().setOffset(0);
                s.getGame().load(tm.getData());
                s.savegame = tm.getData();
                // With no stored match data, savegame falls back to the state of the freshly
                // created game, so it is not left null.
                if(s.savegame == null){
                    s.savegame = s.getGame().save();
                }
                s.moved = false;
                s.sent = false;

                startActivity(new Intent(this, GameActivity.class));

            } catch (Game.WrongDataSizeException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.match_load_error, Toast.LENGTH_LONG).show();
            } catch (Game.WrongVariantException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.match_load_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The list is reloaded when the server replies, whatever the status.
     */
    public void declineInvitation(String id){
        Games.TurnBasedMultiplayer.declineInvitation(mGoogleApiClient,id).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                fillList();
            }
        });
    }

    /**
     * After the reply the list is reloaded; the accepted match is not opened here and the returned
     * InitiateMatchResult is otherwise ignored.
     */
    public void acceptInvitation(String id){
        Games.TurnBasedMultiplayer.acceptInvitation(mGoogleApiClient, id).setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
            @Override
            public void onResult(@NonNull TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
                fillList();
            }
        });
    }

    /**
     * Opens the opponent picker for exactly one opponent (minimum and maximum both 1) with
     * auto-match allowed; the choice returns to onActivityResult under RC_SELECT_PLAYERS. Without
     * a connected client it only shows a toast.
     */
    public void initNewOnlineGame(View view){
        if(!mGoogleApiClient.isConnected()){
            Toast.makeText(this, getString(R.string.no_connection_to_google_play), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(this.mGoogleApiClient, 1, 1, true);
        startActivityForResult(intent, RC_SELECT_PLAYERS);
    }

    private static final int MATCH_SELECTION = 5000;
    private static final int RC_SELECT_PLAYERS = 100;
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + responseCode + "," + intent + ")");

        if (requestCode == MATCH_SELECTION) {
            if (responseCode == RESULT_OK) {
                // get the invitation ID
                if(intent.hasExtra(Multiplayer.EXTRA_INVITATION)){
                    Invitation invitation = intent.getParcelableExtra(Multiplayer.EXTRA_INVITATION);
                } else if(intent.hasExtra(Multiplayer.EXTRA_TURN_BASED_MATCH)){
                    TurnBasedMatch match = intent.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
                    switchToMatch(match);
                }
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Clearing the flag lets onConnectionFailed attempt a resolution again.
            mResolvingError = false;
            if (responseCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
            return;
        } else if(responseCode == 10001){ // reconnect required

            mGoogleApiClient.disconnect();

        } else if (requestCode == RC_SELECT_PLAYERS) {
            // we got the result from the "select players" UI -- ready to create the match
            if (responseCode != RESULT_OK) {
                // user canceled
                return;
            }

            // get the invitee list
            final ArrayList<String> invitees =
                    intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

            // get auto-match criteria
            Bundle autoMatchCriteria = null;
            // Missing extras default to 0. With min 1 and max 1, criteria for one auto-matched
            // player are built with an exclusive bitmask of 0; with min 0 the bundle stays null
            // and only the invitees are used.
            int minAutoMatchPlayers =
                    intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
            int maxAutoMatchPlayers =
                    intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                        maxAutoMatchPlayers, 0);
            } else {
                autoMatchCriteria = null;
            }

            // let the user pick a variant (shown in onResume), then create the match
            selectionToShowAfterResume = new VariantSelectionDialog();

            // Copied into a final local so the anonymous listener below can capture it.
            final Bundle bundle = autoMatchCriteria;
            selectionToShowAfterResume.setListener(new VariantSelectionDialog.OnFragmentInteractionListener() {
                @Override
                public void variantSelected(final Game.Variant variant) {
                    Game.Variant realVariant;
                    // TABLUT is replaced by TABLUT_FIX for online matches only; the replacement's
                    // ordinal is what the match stores as its variant and what onResult and
                    // switchToMatch later pass to newGame.
                    if(variant == Game.Variant.TABLUT){
                        realVariant = Game.Variant.TABLUT_FIX;
                    } else {
                        realVariant = variant;
                    }
                    TurnBasedMatchConfig tbmc = TurnBasedMatchConfig
                            .builder()
                            .addInvitedPlayers(invitees)
                            .setVariant(realVariant.ordinal())
                            .setAutoMatchCriteria(bundle)
                            .build();
                    // The result is delivered to this activity's onResult.
                    Games.TurnBasedMultiplayer.createMatch(mGoogleApiClient, tbmc)
                            .setResultCallback(MainMenuActivity.this);
                }
            });
        }

        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            // handleActivityResult returns true only for the helper's own purchase request; any
            // other result goes to the superclass.
            if (!mHelper.handleActivityResult(requestCode, responseCode, intent)) {
                // not handled by the helper, so pass it on
                super.onActivityResult(requestCode, responseCode, intent);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    public void updateGooglePlayButtons(){
        CardView cv = (CardView)findViewById(R.id.card_view_social);
        Button signInButton = (Button)findViewById(R.id.signInButton);
        if(isConnected()){
            ((TextView)findViewById(R.id.textViewUserName)).setText(PlayerName);
            if(PlayerHiResURI != null) {
                if (!PlayerHiResURI.equals(currentlyLoadedImage)) {
                    mImageManager.loadImage((ImageView) findViewById(R.id.userImage), PlayerHiResURI, R.drawable.default_avatar);
                    currentlyLoadedImage = PlayerHiResURI;
                }
            }
            cv.setVisibility(View.VISIBLE);
            cardOnline.setVisibility(View.VISIBLE);
            signInButton.setText(R.string.sign_out_btn);
        } else {
            cv.setVisibility(View.GONE);
            signInButton.setText(R.string.sign_in_btn);
        }
    }

    @Override
    public void abortActivityDueToFailedLogin() {

    }

    /**
     * Acts as a toggle: when connected it signs out and updates the buttons and online card at
     * once; otherwise it starts connecting, and the connection callbacks handle the outcome.
     */
    public void signInClicked(View view) {
        // start the sign-in flow
        if (mGoogleApiClient.isConnected()) {
            // sign-out
            disconnect();
            updateGooglePlayButtons();
            cardOnline.setVisibility(View.GONE);
        } else {
            // sign-in
            mGoogleApiClient.connect();
        }

    }

    // Request code used to invoke sign in user interactions for Google+ (and other services).
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    // Google Play licence key, split into parts
    String key_part1 = "YOUR_LICENSE_KEY_PART_1";
    String key_part4 = "KDFGvjdf30";
    String key_part2 = "YOUR_LICENSE_KEY_PART_2";
    String key_part3 = "YOUR_LICENSE_KEY_PART_3";

    // Request code for the purchase flow
    private static final int RC_REQUEST = 10;

    public void showGameRules(View v) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult){
        if(connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
            Toast.makeText(this, R.string.please_update_google_play, Toast.LENGTH_LONG).show();
        } else if (connectionResult.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED && connectionResult.getErrorCode() != ConnectionResult.RESOLUTION_REQUIRED) {
            Toast.makeText(this, getString(R.string.connection_error) + connectionResult.toString(), Toast.LENGTH_LONG).show();
        }

        if (!mResolvingError) {
            mResolvingError = true;

            // A resolution opens a system screen whose result returns under REQUEST_RESOLVE_ERROR;
            // if it cannot be started, a plain reconnect is tried instead.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    mGoogleApiClient.connect();
                }
            } else {
                // Without a resolution the flag stays set; only the REQUEST_RESOLVE_ERROR branch
                // in onActivityResult clears it.
                mResolvingError = true;
            }
        }
    }
    @Override
    public void onConnectionSuspended(int i) {
        super.onConnectionSuspended(i);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // After the base class handles the connection, a match passed in the connection hint is
        // opened directly, and the match list is then reloaded in every case.
        super.onConnected(connectionHint);

        // check if there is a match currently running
        if(connectionHint != null){
            TurnBasedMatch match = connectionHint.getParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH);
            if(match != null){
                switchToMatch(match);
            }
        }

        fillList();
    }
}
