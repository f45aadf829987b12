/*
 * Plays online turn-based matches through the menu and the game screen against the Games class
 * used in these tests, which holds every player, match and achievement in memory and is reset
 * before each test. Two identities take part: the player signed in on the device, who drives the
 * app's activities, and an opponent who acts through a separate client, so a test can move for
 * either side and then check both the app's screens and what the other side loads from the server.
 * Calls return PendingResults that are delivered by running the main looper, so every step is
 * followed by an idle before its result is read.
 */
package com.brarato.hnefatafl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.google.android.gms.games.Games.TurnBasedMultiplayer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online matches through the menu and the game screen, against the in-memory Play Games stand-in:
 * Alice plays on the device, Bob is the opponent acting through his own client.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private static final int ONLINE = 2;
    /**
     * The variant number sent with a match is the variant's ordinal, which also indexes its row in
     * the variant dialog.
     */
    private static final int BRANDUBH = Game.Variant.BRANDUBH.ordinal();

    private GoogleApiClient bob;

    @Before
    public void twoPlayers() {
        // Background tasks run inline, as in the local game tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The opponent's client is built while the opponent is the signed-in player, and only then
        // is the device player signed in, so every activity built later connects as the device
        // player while the opponent client keeps its own identity.
        Games.reset();
        bob = client("bob", "Bob");
        Games.setSignedInPlayer("alice", "Alice");
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static GoogleApiClient client(String id, String name) {
        // The client takes the identity of whoever is signed in when it is built, so the signed-in
        // player is set first.
        Games.setSignedInPlayer(id, name);
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        client.connect();
        idle();
        return client;
    }

    @SuppressWarnings("unchecked")
    private static <R extends Result> R await(PendingResult<R> pending) {
        final Object[] result = new Object[1];
        pending.setResultCallback((ResultCallback<R>) r -> result[0] = r);
        idle();
        return (R) result[0];
    }

    private static TurnBasedMatch match(GoogleApiClient client, String id) {
        return await(TurnBasedMultiplayer.loadMatch(client, id)).getMatch();
    }

    /** A Brandubh match of the client's player against the invitee, its first turn sent as the app does. */
    private static String create(GoogleApiClient client, String invitee) {
        // The invitee is given by player id, and the variant number tells the other side which
        // board to load.
        TurnBasedMatchConfig config = TurnBasedMatchConfig.builder()
                .addInvitedPlayers(new ArrayList<>(Arrays.asList(invitee))).setVariant(BRANDUBH).build();
        String id = await(TurnBasedMultiplayer.createMatch(client, config)).getMatch().getMatchId();
        // Sends the opening Brandubh position and gives the turn to participant p_1, the creator,
        // who then moves first as black.
        TurnBasedMultiplayer.takeTurn(client, id, new Game(Game.Variant.BRANDUBH).save(), "p_1");
        return id;
    }

    private static MainMenuActivity signedInMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // When the menu already connected by itself, the sign-in button signs out, so it is
        // clicked only when there is no connection.
        if (!menu.isConnected())
            menu.findViewById(R.id.signInButton).performClick();
        idle();
        return menu;
    }

    private static ViewGroup onlineList(MainMenuActivity menu) {
        return (ViewGroup) onlineCard(menu).findViewById(R.id.innerList);
    }

    private static View onlineCard(MainMenuActivity menu) {
        return ((LinearLayout) menu.findViewById(R.id.cardsLayout)).getChildAt(ONLINE);
    }

    /**
     * Collects the section headings of the online list, which are its direct children that are
     * plain text views; the match rows are other views and are skipped.
     */
    private static List<String> headers(MainMenuActivity menu) {
        List<String> headers = new ArrayList<>();
        ViewGroup list = onlineList(menu);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView)
                headers.add(((TextView) list.getChildAt(i)).getText().toString());
        return headers;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static GameActivity startedGame(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        idle();
        return game;
    }

    private static GameActivity openFromMenu(String matchId) {
        MainMenuActivity menu = signedInMenu();
        menu.matchSelected(matchId);
        idle();
        return startedGame(menu);
    }

    private static void tap(GameActivity activity, int x, int y) {
        GameView view = (GameView) activity.findViewById(R.id.view);
        // Unlike the local game tests, the view is drawn before every tap, so the touch point
        // always uses the current layout.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float px = view.xOffset + (x + 0.5f) * view.fieldSize, py = view.yOffset + (y + 0.5f) * view.fieldSize;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    }

    private static Game gameOf(byte[] data) throws Throwable {
        // The first byte of the saved data is read as the variant's ordinal to build a game of the
        // right board size before loading.
        Game game = new Game(Game.Variant.values()[data[0]]);
        game.load(data);
        return game;
    }

    private static Game.Piece boardAt(int x, int y) {
        return Storage.getInstance().getGame().getPieceAt(x, y);
    }

    @Test
    public void signsInAndOutFromTheMenuAndRemembersIt() {
        MainMenuActivity menu = signedInMenu();
        assertEquals("Alice", text(menu, R.id.textViewUserName));
        assertEquals(menu.getString(R.string.sign_out_btn), text(menu, R.id.signInButton));

        MainMenuActivity next = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        assertTrue("the next start connects by itself", next.isConnected());
        next.findViewById(R.id.signInButton).performClick();
        idle();
        assertEquals(menu.getString(R.string.sign_in_btn), text(next, R.id.signInButton));
        assertEquals(View.GONE, onlineCard(next).getVisibility());
        next.findViewById(R.id.signInButton).performClick();
        idle();
        assertEquals("signed in again, the online card is back", View.VISIBLE, onlineCard(next).getVisibility());
        next.findViewById(R.id.signInButton).performClick();
        idle();

        MainMenuActivity after = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        assertFalse(after.isConnected());
    }

    @Test
    public void withoutConnectionTheOnlineCardAsksToSignIn() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        idle();
        onlineCard(menu).performClick();
        assertEquals(menu.getString(R.string.no_connection_to_google_play), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void startsAMatchAgainstThePickedOpponent() throws Throwable {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        menu.findViewById(R.id.signInButton).performClick();
        idle();
        onlineCard(menu).performClick();
        Intent picker = shadowOf(menu).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList("bob"))));
        controller.resume();
        idle();
        ScrollView variants = (ScrollView) menu.getSupportFragmentManager().findFragmentByTag("variant_selection").getView();
        ((ViewGroup) variants.getChildAt(0)).getChildAt(BRANDUBH).performClick();
        idle();

        GameActivity game = startedGame(menu);
        // The opponent sees an invitation from the creator as p_1, holding the opening position,
        // and the game screen shows the creator as black and the opponent as white.
        String id = Storage.getInstance().match.getMatchId();
        TurnBasedMatch bobsView = match(bob, id);
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_INVITED, bobsView.getTurnStatus());
        assertEquals("Alice", bobsView.getParticipant("p_1").getDisplayName());
        assertArrayEquals("the first turn was sent", new Game(Game.Variant.BRANDUBH).save(), bobsView.getData());
        assertEquals("Alice", text(game, R.id.textViewBlack));
        assertEquals("Bob", text(game, R.id.textViewWhite));
    }

    @Test
    public void theMenuListsInvitationsAndMatchesBySection() {
        GoogleApiClient alice = client("alice", "Alice");
        create(bob, "alice");
        create(alice, "bob");
        TurnBasedMultiplayer.takeTurn(alice, create(alice, "bob"), new Game(Game.Variant.BRANDUBH).save(), "p_2");
        TurnBasedMultiplayer.finishMatch(alice, create(alice, "bob"));

        MainMenuActivity menu = signedInMenu();
        assertEquals(Arrays.asList(menu.getString(R.string.invitations_header), menu.getString(R.string.my_turn_header),
                menu.getString(R.string.their_turn_header), menu.getString(R.string.header_completed_games)), headers(menu));
        ViewGroup list = onlineList(menu);
        assertEquals("Bob", text(list.getChildAt(1), R.id.textViewInviteeName));
        assertEquals("a completed match shows the opponent", "Bob",
                text(list.getChildAt(list.getChildCount() - 1), R.id.textViewOpponentName));
    }

    @Test
    public void acceptsAndDeclinesInvitations() {
        String accepted = create(bob, "alice"), declined = create(bob, "alice");
        MainMenuActivity menu = signedInMenu();
        onlineList(menu).findViewById(R.id.buttonAccept).performClick();
        idle();
        assertEquals(Arrays.asList(menu.getString(R.string.invitations_header), menu.getString(R.string.their_turn_header)),
                headers(menu));
        onlineList(menu).findViewById(R.id.buttonDecline).performClick();
        idle();
        assertEquals(Arrays.asList(menu.getString(R.string.their_turn_header)), headers(menu));

        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, match(bob, accepted).getTurnStatus());
        assertEquals(GamesStatusCodes.STATUS_MATCH_NOT_FOUND,
                await(TurnBasedMultiplayer.loadMatch(bob, declined)).getStatus().getStatusCode());
    }

    @Test
    public void opensAMatchFromTheListAndSendsAMoveAfterAnUndo() throws Throwable {
        String id = create(client("alice", "Alice"), "bob");
        MainMenuActivity menu = signedInMenu();
        onlineList(menu).getChildAt(1).performClick();
        idle();
        GameActivity game = startedGame(menu);
        assertEquals(id, Storage.getInstance().match.getMatchId());

        tap(game, 1, 3);
        tap(game, 1, 1);
        assertEquals(Game.Piece.BLACK, boardAt(1, 1));
        shadowOf(game).clickMenuItem(R.id.action_reset);
        assertEquals("the unsent move is taken back", Game.Piece.BLACK, boardAt(1, 3));
        assertEquals(Game.Piece.NONE, boardAt(1, 1));

        tap(game, 1, 3);
        tap(game, 1, 2);
        idle();
        assertTrue(game.toolbar.getMenu().findItem(R.id.action_save).isEnabled());
        shadowOf(game).clickMenuItem(R.id.action_save);
        idle();
        TurnBasedMatch bobsView = match(bob, id);
        assertEquals("p_2", bobsView.getPendingParticipantId());
        assertEquals(Game.Piece.BLACK, gameOf(bobsView.getData()).getPieceAt(1, 2));
        assertEquals(Game.Piece.NONE, gameOf(bobsView.getData()).getPieceAt(1, 3));

        // The opponent declining while the match is open closes the game screen, so the screen
        // follows changes to its match.
        TurnBasedMultiplayer.declineInvitation(bob, id);
        idle();
        assertTrue("a declined match closes the screen", game.isFinishing());
    }

    @Test
    public void aMoveTheServerRefusesCanBeSavedAgainOrTakenBack() {
        String id = create(client("alice", "Alice"), "bob");
        MainMenuActivity menu = signedInMenu();
        menu.matchSelected(id);
        idle();
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        idle();
        GameActivity game = controller.get();
        // Bob declines while the screen is in the background, so the server no longer knows the match.
        controller.pause();
        TurnBasedMultiplayer.declineInvitation(bob, id);
        idle();
        controller.resume();

        tap(game, 1, 3);
        tap(game, 1, 2);
        shadowOf(game).clickMenuItem(R.id.action_save);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error updating game"));
        assertTrue(game.toolbar.getMenu().findItem(R.id.action_save).isEnabled());
        assertTrue(game.toolbar.getMenu().findItem(R.id.action_reset).isEnabled());
    }

    @Test
    public void theOpponentsMoveArrivesOnTheBoardOfTheMatchFromTheConnectionHint() throws Throwable {
        GoogleApiClient alice = client("alice", "Alice");
        String id = create(alice, "bob");
        TurnBasedMultiplayer.acceptInvitation(bob, id);
        Game opened = new Game(Game.Variant.BRANDUBH);
        opened.performMove(opened.new Move(1, 3, 1, 1));
        TurnBasedMultiplayer.takeTurn(alice, id, opened.save(), "p_2");
        MainMenuActivity menu = signedInMenu();
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH, match(alice, id));
        menu.onConnected(hint);
        GameActivity game = startedGame(menu);
        assertEquals(Game.Piece.WHITE, boardAt(4, 3));

        // The opponent answers 4:3 to 4:5 and gives the turn back to p_1; once the looper runs,
        // the open screen shows the new board and the stored match says it is the device player's
        // turn, without reopening anything.
        Game answered = gameOf(match(bob, id).getData());
        answered.performMove(answered.new Move(4, 3, 4, 5));
        TurnBasedMultiplayer.takeTurn(bob, id, answered.save(), "p_1");
        idle();
        assertEquals(Game.Piece.WHITE, boardAt(4, 5));
        assertEquals(Game.Piece.NONE, boardAt(4, 3));
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, Storage.getInstance().match.getTurnStatus());
    }

    @Test
    public void aWonMatchIsReportedWithAnAchievementAndRematched() {
        String id = create(client("alice", "Alice"), "bob");
        TurnBasedMultiplayer.acceptInvitation(bob, id);
        // Black to move, and moving down to 0:4 captures the King against the corner 0:6.
        Game position = new Game(Game.Variant.BRANDUBH);
        for (Game.Piece[] column : position.pieces)
            Arrays.fill(column, Game.Piece.NONE);
        position.pieces[0][2] = position.pieces[1][5] = Game.Piece.BLACK;
        position.pieces[0][5] = Game.Piece.KING;
        position.pieces[5][1] = Game.Piece.WHITE;
        // Records the hand-made board as the first stored state, so the data sent below carries it
        // rather than the opening.
        position.gameStates.set(0, position.saveOneState());
        // The opponent passes the turn to p_1, the device player as black, who opens the match
        // from the menu.
        TurnBasedMultiplayer.takeTurn(bob, id, position.save(), "p_1");
        GameActivity game = openFromMenu(id);

        tap(game, 0, 2);
        tap(game, 0, 4);
        assertEquals(Game.State.BLACK_WON, Storage.getInstance().getGame().getState());
        // Sending the winning move completes the match with a win for p_1 and a loss for p_2, and
        // unlocks an achievement for the winner.
        shadowOf(game).clickMenuItem(R.id.action_save);
        idle();
        TurnBasedMatch bobsView = match(bob, id);
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, bobsView.getStatus());
        assertEquals(ParticipantResult.MATCH_RESULT_WIN, bobsView.getParticipant("p_1").getResult().getResult());
        assertEquals(ParticipantResult.MATCH_RESULT_LOSS, bobsView.getParticipant("p_2").getResult().getResult());
        assertTrue(Games.Achievements.getUnlocked("alice").contains(game.getString(R.string.achievement_royal_ransom)));

        // The rematch button creates a new match with a new id, invites the same opponent and
        // sends the opening position again.
        View rematch = game.findViewById(R.id.button_rematch);
        assertEquals(View.VISIBLE, rematch.getVisibility());
        rematch.performClick();
        idle();
        String rematchId = Storage.getInstance().match.getMatchId();
        assertNotEquals(id, rematchId);
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_INVITED, match(bob, rematchId).getTurnStatus());
        assertArrayEquals(new Game(Game.Variant.BRANDUBH).save(), match(bob, rematchId).getData());
    }

    @Test
    public void aLocalGameAfterAnOnlineMatchKeepsItsBoardWhenTheMatchChanges() {
        String id = create(client("alice", "Alice"), "bob");
        TurnBasedMultiplayer.acceptInvitation(bob, id);
        MainMenuActivity menu = signedInMenu();
        menu.matchSelected(id);
        idle();
        Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup().pause().stop().destroy();
        idle();
        ((LinearLayout) menu.findViewById(R.id.cardsLayout)).getChildAt(1).performClick();
        idle();
        ScrollView variants = (ScrollView) menu.getSupportFragmentManager().findFragmentByTag("variant_selection").getView();
        ((ViewGroup) variants.getChildAt(0)).getChildAt(BRANDUBH).performClick();
        idle();
        ActivityController<GameActivity> local =
                Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        idle();
        assertTrue(local.get().isConnected());
        local.pause().resume();

        // The opponent sends a new board for the online match; the local game in Storage keeps its
        // own pieces, black at 1:3 and white at 4:3, so turns of another match do not replace it.
        Game answered = new Game(Game.Variant.BRANDUBH);
        answered.performMove(answered.new Move(1, 3, 1, 1));
        answered.performMove(answered.new Move(4, 3, 4, 5));
        TurnBasedMultiplayer.takeTurn(bob, id, answered.save(), "p_1");
        idle();
        assertEquals("the local game is not replaced by the match", Game.Piece.BLACK, boardAt(1, 3));
        assertEquals(Game.Piece.WHITE, boardAt(4, 3));
    }

    @Test
    public void beatingTheComputerUnlocksAnAchievement() {
        // An online match is opened first, so Storage holds a match when the computer game starts.
        // Choosing black makes the computer white and the device player move first.
        openFromMenu(create(client("alice", "Alice"), "bob"));
        MainMenuActivity menu = signedInMenu();
        ((LinearLayout) menu.findViewById(R.id.cardsLayout)).getChildAt(0).performClick();
        idle();
        ScrollView variants = (ScrollView) menu.getSupportFragmentManager().findFragmentByTag("variant_selection").getView();
        ((ViewGroup) variants.getChildAt(0)).getChildAt(BRANDUBH).performClick();
        idle();
        menu.getSupportFragmentManager().findFragmentByTag("color_selection").getView()
                .findViewById(R.id.color_black_layout).performClick();
        idle();
        GameActivity game = startedGame(menu);
        assertTrue("the game screen signed in as before", game.isConnected());

        // the white pieces beside the King on his throne turn black: 1:3 -> 2:3 takes him
        Game g = Storage.getInstance().getGame();
        // The white pieces beside the king on the throne 3:3 are made black except at 2:3, which
        // is emptied, so that black 1:3 to 2:3 closes the fourth side and wins, unlocking the
        // achievement for the signed-in player.
        g.pieces[2][3] = Game.Piece.NONE;
        g.pieces[4][3] = g.pieces[3][2] = g.pieces[3][4] = Game.Piece.BLACK;
        tap(game, 1, 3);
        tap(game, 2, 3);
        assertEquals(Game.State.BLACK_WON, g.getState());
        assertTrue(Games.Achievements.getUnlocked("alice").contains(game.getString(R.string.achievement_get_them_all)));
    }
}
