/*
 * Drives the main menu and the local game screen the way a user would: cards and dialog rows are
 * clicked, the intent the menu starts is followed into a GameActivity, and board squares are
 * tapped by turning them into touch points on GameView. The game itself is read back through the
 * Storage singleton, which both activities share, so its state carries from the menu into the game
 * screen and across a saved and reopened screen. Background tasks run at once on the calling
 * thread, main-looper time is advanced by hand to let delayed work such as the computer's reply or
 * the move animation finish, and the purchase state is reset after each test.
 */
package com.brarato.hnefatafl;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarato.hnefatafl.util.PaidStore;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu and the local games, through the activities as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {
    /**
     * Positions of the cards in the menu's card list and of the Brandubh row in the variant
     * dialog; the card tests check the card titles in this order.
     */
    private static final int AGAINST_COMPUTER = 0, AGAINST_HUMAN = 1, RULES = 3;
    private static final int BRANDUBH = 2;

    @Before
    public void runBackgroundTasksAtOnce() {
        // Any AsyncTask body runs inline on the thread that executes it, so the computer's search
        // completes without a real background thread and the tests stay repeatable.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void nothingBought() {
        // Clears any ad-removal purchase so a test that buys it does not change what later tests
        // see.
        PaidStore.reset();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything due by then; 0
        // runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MainMenuActivity menu() {
        // setup takes the activity through create, start and resume; the idle lets work it posted
        // during start-up run.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle(0);
        return menu;
    }

    private static View card(MainMenuActivity menu, int index) {
        return ((LinearLayout) menu.findViewById(R.id.cardsLayout)).getChildAt(index);
    }

    /**
     * Fails the test if no fragment with the tag is showing, otherwise returns its view for
     * clicking.
     */
    private static View dialogView(android.support.v4.app.FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    private static LinearLayout variantRows(android.support.v4.app.FragmentActivity activity) {
        // The variant dialog's view is a scroll view whose first child holds one row per variant.
        return (LinearLayout) ((ScrollView) dialogView(activity, "variant_selection")).getChildAt(0);
    }

    /** Opens the card's game from the menu: a new one through the dialogs, or the saved one. */
    private static ActivityController<GameActivity> open(MainMenuActivity menu, int card, int colour) {
        // A card with a saved game starts the game screen straight away; a card without one starts
        // nothing and shows the variant dialog instead, which peek detects without using up the
        // started intent.
        card(menu, card).performClick();
        idle(0);
        if (shadowOf(menu).peekNextStartedActivity() == null) {
            variantRows(menu).getChildAt(BRANDUBH).performClick();
            idle(0);
            // A colour of 0 skips the colour dialog, for games against a human or continued games;
            // otherwise it is the id of the layout to click in that dialog.
            if (colour != 0) {
                dialogView(menu, "color_selection").findViewById(colour).performClick();
                idle(0);
            }
        }
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // Building the game screen from the started intent passes on whatever the menu put into
        // it.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        idle(0);
        return game;
    }

    private static void tap(GameActivity activity, int x, int y) {
        GameView view = (GameView) activity.findViewById(R.id.view);
        // GameView works out fieldSize and the offsets while drawing, so a view that has not drawn
        // yet is drawn once into an off-screen bitmap. With xOffset 10 and fieldSize 50, square x
        // 2 maps to 10 + 2.5 * 50 = 135, the centre of the square.
        if (view.fieldSize == 0)
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float px = view.xOffset + (x + 0.5f) * view.fieldSize, py = view.yOffset + (y + 0.5f) * view.fieldSize;
        // Only a release is sent, and the view acts on it alone; a tap on an own piece selects it,
        // a second tap on a target moves it.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    }

    private static void tapLegalMove(GameActivity activity) {
        // The first legal move of the side to move, tapped as a selection and then a target.
        Game.Move m = game().generateMoves().get(0);
        tap(activity, m.from_x, m.from_y);
        tap(activity, m.to_x, m.to_y);
    }

    private static Game game() {
        // Uses the instance the activities created; no context is passed here.
        return Storage.getInstance().getGame();
    }

    private static String status(GameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The first three cards start or continue a game and show New Game when nothing is saved; the
     * rules card has no such subtitle.
     */
    @Test
    public void theMenuShowsItsFourCardsForANewGame() {
        MainMenuActivity menu = menu();
        String[] titles = {"Play Offline against the computer", "Play Offline against a human", "Play Online", "Rules"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) card(menu, i).findViewById(R.id.textViewTitle)).getText().toString());
        for (int i = 0; i < 3; i++)
            assertEquals("New Game", ((TextView) card(menu, i).findViewById(R.id.textViewSubTitle)).getText().toString());
        assertEquals("Sign in", ((TextView) menu.findViewById(R.id.signInButton)).getText().toString());
        assertEquals("Remove Ads (???)", ((TextView) menu.findViewById(R.id.buyButton)).getText().toString());
    }

    @Test
    public void theRulesCardShowsTheRules() {
        MainMenuActivity menu = menu();
        card(menu, RULES).performClick();
        idle(0);
        TextView text = (TextView) ((ScrollView) dialogView(menu, "rules")).getChildAt(0);
        assertEquals(menu.getString(R.string.rules_text), text.getText().toString());
    }

    @Test
    public void aGameAgainstTheComputer() {
        MainMenuActivity menu = menu();
        card(menu, AGAINST_COMPUTER).performClick();
        idle(0);
        LinearLayout rows = variantRows(menu);
        // Six variants are offered, one row each.
        assertEquals(6, rows.getChildCount());
        assertEquals("Brandubh", ((TextView) rows.getChildAt(BRANDUBH).findViewById(R.id.textViewVariant)).getText().toString());
        assertNotNull(((ImageView) rows.getChildAt(BRANDUBH).findViewById(R.id.imageViewVariant)).getDrawable());
        // Choosing white makes the computer black, and as black moves first it has already played
        // when the screen opens.
        ActivityController<GameActivity> controller = open(menu, AGAINST_COMPUTER, R.id.color_white_layout);
        GameActivity activity = controller.get();
        assertEquals(Game.Variant.BRANDUBH, game().getVariant());
        assertEquals("the computer opened as black", 1, game().numberOfMoves());
        assertEquals("Computer", status(activity, R.id.textViewBlack));
        assertEquals("Human", status(activity, R.id.textViewWhite));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewWhite)).getDrawable());

        // The human's move brings the count to 2 and the status shows the computer thinking; 1.5
        // seconds of looper time let its answer arrive, after which white is to move again and the
        // status offers the last move.
        tapLegalMove(activity);
        assertEquals(2, game().numberOfMoves());
        assertEquals(activity.getString(R.string.computer_is_thinking), status(activity, R.id.textViewLastMove));
        idle(1500);
        assertEquals("the computer answered", 3, game().numberOfMoves());
        assertEquals(Game.Player.WHITE, game().getActivePlayer());
        assertEquals(activity.getString(R.string.show_last_move), status(activity, R.id.textViewLastMove));

        // undo takes back the computer's move and the own one
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Against the computer undo takes back two moves, the computer's and the human's, so three
        // moves become one and the human is to move again.
        assertEquals(1, game().numberOfMoves());
        assertEquals(Game.Player.WHITE, game().getActivePlayer());

        // saved on pause, continued from the menu with the computer still black
        controller.pause().stop().destroy();
        // Pausing and destroying the game screen saved the game, so a fresh menu offers to
        // continue it, and opening the card starts the game screen without any dialog.
        menu = menu();
        assertEquals("Continue Game", ((TextView) card(menu, AGAINST_COMPUTER).findViewById(R.id.textViewSubTitle)).getText().toString());
        open(menu, AGAINST_COMPUTER, 0);
        assertTrue(Storage.getInstance().blackPlayer.isAI());
        assertEquals(1, game().numberOfMoves());
    }

    /**
     * Black 1:3 to 1:1 and white 2:3 to 2:1 are both tapped on the same screen, which shows no
     * computer takes a side.
     */
    @Test
    public void aGameBetweenTwoHumansIsSavedOnPauseAndContinued() {
        MainMenuActivity menu = menu();
        ActivityController<GameActivity> controller = open(menu, AGAINST_HUMAN, 0);
        GameActivity activity = controller.get();
        assertEquals("Human", status(activity, R.id.textViewBlack));
        tap(activity, 1, 3);
        tap(activity, 1, 1);
        tap(activity, 2, 3);
        tap(activity, 2, 1);
        assertEquals("both sides are played by hand", 2, game().numberOfMoves());
        controller.pause().stop().destroy();

        // Replacing the game held in Storage with a new Tablut game does not reach the saved human
        // game: the human card still continues the Brandubh game with two moves, and the computer
        // card still offers a new game.
        Storage.getInstance().newGame(Game.Variant.TABLUT.ordinal());
        menu = menu();
        assertEquals("Continue Game", ((TextView) card(menu, AGAINST_HUMAN).findViewById(R.id.textViewSubTitle)).getText().toString());
        assertEquals("New Game", ((TextView) card(menu, AGAINST_COMPUTER).findViewById(R.id.textViewSubTitle)).getText().toString());
        open(menu, AGAINST_HUMAN, 0);
        assertEquals(Game.Variant.BRANDUBH, game().getVariant());
        assertEquals(2, game().numberOfMoves());
    }

    /**
     * Black is to move, so tapping the white piece at 3:2 selects nothing. A tap on a square the
     * selected piece cannot reach, such as the diagonal 2:2, moves nothing and drops the
     * selection.
     */
    @Test
    public void tapsSelectOnlyOwnPiecesAndMoveOnlyToLegalTargets() {
        GameActivity activity = open(menu(), AGAINST_HUMAN, 0).get();
        GameView view = (GameView) activity.findViewById(R.id.view);
        tap(activity, 3, 2);
        assertEquals("a white piece is not black's", -1, view.selectedX);
        tap(activity, 1, 3);
        assertEquals(1, view.selectedX);
        tap(activity, 2, 2);
        assertEquals("no diagonal move", 0, game().numberOfMoves());
        assertEquals(-1, view.selectedX);
        tap(activity, 1, 3);
        tap(activity, 1, 1);
        assertEquals(Game.Piece.BLACK, game().getPieceAt(1, 1));
        assertEquals(Game.Player.WHITE, game().getActivePlayer());
    }

    /**
     * The menu item with the fixed id 345402 shows the turn being viewed. Two steps back reach the
     * opening, labelled Start, with the back button disabled; one step forward shows the board
     * after the first move, and the game keeps both moves throughout.
     */
    @Test
    public void theToolbarStepsThroughPastTurnsAndCountsThem() {
        GameActivity activity = open(menu(), AGAINST_HUMAN, 0).get();
        tap(activity, 1, 3);
        tap(activity, 1, 1);
        tap(activity, 2, 3);
        tap(activity, 2, 1);
        idle(0);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Turn 2", toolbar.getMenu().findItem(345402).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_prev_turn);
        shadowOf(activity).clickMenuItem(R.id.action_prev_turn);
        idle(0);
        assertEquals("Start", toolbar.getMenu().findItem(345402).getTitle().toString());
        assertEquals(Game.Piece.BLACK, game().getPieceAt(1, 3));
        assertFalse(toolbar.getMenu().findItem(R.id.action_prev_turn).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_next_turn);
        idle(0);
        assertEquals("Turn 1", toolbar.getMenu().findItem(345402).getTitle().toString());
        assertEquals(Game.Piece.BLACK, game().getPieceAt(1, 1));
        assertEquals(2, game().numberOfMoves());
    }

    /**
     * Starting a new game while one is running asks for confirmation first; then row 0, Tablut, is
     * picked, and choosing white makes the computer play black.
     */
    @Test
    public void aNewGameFromTheGameScreenAsksWhilePlaying() {
        GameActivity activity = open(menu(), AGAINST_COMPUTER, R.id.color_black_layout).get();
        tapLegalMove(activity);
        idle(1500);
        shadowOf(activity).clickMenuItem(R.id.action_new);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        variantRows(activity).getChildAt(0).performClick();
        idle(0);
        dialogView(activity, "color_selection").findViewById(R.id.color_white_layout).performClick();
        idle(0);
        assertEquals(Game.Variant.TABLUT, game().getVariant());
        assertTrue(Storage.getInstance().blackPlayer.isAI());
        assertEquals("Computer", status(activity, R.id.textViewBlack));
    }

    /**
     * The side to move is shown in bold italic, and the last-move line stays hidden until a move
     * exists. After a move the animation ends within 1.5 seconds, and clicking the last-move line
     * starts it again.
     */
    @Test
    public void theStatusShowsTheSideToMoveAndTheWinnerAndReplaysTheLastMove() {
        GameActivity activity = open(menu(), AGAINST_HUMAN, 0).get();
        TextView black = (TextView) activity.findViewById(R.id.textViewBlack);
        assertTrue(black.getTypeface() != null && black.getTypeface().getStyle() == Typeface.BOLD_ITALIC);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewLastMove).getVisibility());
        tap(activity, 1, 3);
        tap(activity, 1, 1);
        assertNotEquals(Typeface.BOLD_ITALIC, black.getTypeface().getStyle());
        GameView view = (GameView) activity.findViewById(R.id.view);
        idle(1500);
        assertFalse(view.animator.isRunning());
        activity.findViewById(R.id.textViewLastMove).performClick();
        assertTrue("the last move is shown again", view.animator.isRunning());

        // black closes in the king on the throne: the winner is shown
        Game g = game();
        // On the Brandubh board the king stands on the throne 3:3: the white piece at 2:3 is
        // removed, black is put on the other three sides, and a black piece is put back on 1:3,
        // which the earlier move emptied, so that 1:3 to 2:3 closes the fourth side.
        g.pieces[2][3] = Game.Piece.NONE;
        g.pieces[4][3] = Game.Piece.BLACK;
        g.pieces[3][2] = Game.Piece.BLACK;
        g.pieces[3][4] = Game.Piece.BLACK;
        g.activePlayer = Game.Player.BLACK;
        g.pieces[1][3] = Game.Piece.BLACK;
        tap(activity, 1, 3);
        tap(activity, 2, 3);
        assertEquals(Game.State.BLACK_WON, g.getState());
        assertEquals(activity.getString(R.string.state_black_won), status(activity, R.id.textViewLastMove));
        // The status line must end above the ad layout so the banner does not cover the result.
        assertTrue("the banner leaves the status line free",
                activity.findViewById(R.id.textViewLastMove).getBottom() <= activity.findViewById(R.id.adLayout).getTop());
    }

    /**
     * Without a purchase the ad layout holds one banner; after buying the ad-removal key the menu
     * hides the buy button and the game screen's ad layout stays empty.
     */
    @Test
    public void theGameScreenShowsABannerUnlessAdsWereBought() {
        FrameLayout ads = (FrameLayout) open(menu(), AGAINST_HUMAN, 0).get().findViewById(R.id.adLayout);
        assertEquals(1, ads.getChildCount());
        AdView banner = (AdView) ads.getChildAt(0);
        assertEquals(1, banner.getChildCount());

        PaidStore.buy(RuntimeEnvironment.getApplication().getString(R.string.adremovalkey));
        MainMenuActivity menu = menu();
        assertEquals(View.GONE, menu.findViewById(R.id.buyButton).getVisibility());
        ads = (FrameLayout) open(menu, AGAINST_HUMAN, 0).get().findViewById(R.id.adLayout);
        assertEquals(0, ads.getChildCount());
    }

    /**
     * Buying in this test environment fails: an error dialog names the failure and the buy button
     * stays visible.
     */
    @Test
    public void removingAdsFailsAtTheStoreAndTheAdsStay() {
        MainMenuActivity menu = menu();
        menu.findViewById(R.id.buyButton).performClick();
        idle(0);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Error purchasing") && message.contains("not available"));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.buyButton).getVisibility());
    }
}
