/*
 * Runs the hnefatafl game screen. It shows the board through GameView, marks whose turn it is, and
 * offers toolbar actions to step through past turns, undo, start a new local game or send a move.
 * All game state lives in the Storage singleton: its game, match, savegame, moved and sent fields
 * are read and written here and by the match callbacks. A local game is loaded from file in
 * onResume and saved in onPause. An online move is sent by saveMove, and the server's answer
 * arrives in onResult or onTurnBasedMatchReceived, where setMatch reloads the board. After each
 * state change updateStatusText and enableButtons bring the labels and menu up to date.
 */
package com.brarato.hnefatafl;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

/**
 * Serves as GameView's listener for moves, as the listener for turn-based match updates, and as
 * the callback for every takeTurn or finishMatch result passed with setResultCallback(this).
 */
public class GameActivity extends BaseGoogleApiActivity
	implements OnTurnBasedMatchUpdateReceivedListener, ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>,
	GameView.Listener {
	
	/**
	 * Item id of the turn counter that onCreateOptionsMenu adds on every rebuild;
	 * onOptionsItemSelected has no case for it, so a tap falls through to the superclass.
	 */
	private static final int TURN_DISPLAY_ITEM_ID = 345402;
	
	GameView gameView;
	ImageManager imageManager;
	/**
	 * Handle passed to AdGenerator's pause, resume and destroy calls; -1 when ads are unlocked and
	 * none was created.
	 */
	int adID;
	/**
	 * Whether player names and avatars have been filled in; cleared after a local game is loaded
	 * or a new game is started, so the next updateStatusText fills them again.
	 */
	boolean namesSet;
	
	Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Storage is set up with the application context before anything else reads it through the
		// no-argument getInstance.
		Storage.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		
		boolean isOnline = false;
		try {
			// For an online game the base class is told to connect automatically. An
			// InvalidStateException means the stored state cannot be used, so the screen closes
			// before any view is built.
			if (Storage.getInstance().isOnlineGame()) {
				autoConnect = true;
				isOnline = true;
			}
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
			finish(); return;
		}
		
		imageManager = ImageManager.create(this);
		setContentView(R.layout.activity_game);
		
		gameView = (GameView) findViewById(R.id.view);
		gameView.setListener(this);
		
		// Set the layout to full width
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gameView.getLayoutParams();
		// The board gets a square layout whose side is the screen width in pixels.
		params.width  = this.getResources().getDisplayMetrics().widthPixels;
		params.height = this.getResources().getDisplayMetrics().widthPixels;
		gameView.setLayoutParams(params);
		
		gameView.updateGame();
		
		// The ad slot depends on the game kind (online, against the computer, or human against
		// human), and the returned id is kept for the lifecycle calls.
		if (mAdFreeUnlocked) {
			adID = -1; // no ads
		} else {
			if (isOnline) {
				adID = AdGenerator.createAd(this, (FrameLayout) findViewById(R.id.adLayout), AdGenerator.AdMobKey_Game_Online);
			} else {
				if (Storage.getInstance().isAIGame())
					adID = AdGenerator.createAd(this, (FrameLayout) findViewById(R.id.adLayout), AdGenerator.AdMobKey_Game_AI);
				else
					adID = AdGenerator.createAd(this, (FrameLayout) findViewById(R.id.adLayout), AdGenerator.AdMobKey_Game_Human);
			}
		}
		
		// find Toolbar:
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// set Toolbar as AppBar:
		setSupportActionBar(toolbar);
		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// hide title text in toolbar:
			ab.setDisplayShowTitleEnabled(false);
		}
		
		updateStatusText();
	}
	
	@Override
	protected void onDestroy() {
		// Stops any pending computer move before teardown; gameView is still null when onCreate
		// returned early.
		if (gameView != null)
			gameView.cancelAI();
		
		AdGenerator.destroyAd(adID);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		AdGenerator.resumeAd(adID);
		// Match updates are only listened for while the screen is in the foreground, and only in
		// online games, as in onConnected, which also registers when the connection comes up
		// after resume.
		try {
			if (mGoogleApiClient.isConnected() && Storage.getInstance().isOnlineGame()) {
				Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);
			}
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
		}
		try {
			// Local games are reloaded from file on every resume, so the board shows what onPause
			// saved, and namesSet is cleared so names and avatars are redrawn for the loaded
			// players.
			if (! Storage.getInstance().isOnlineGame()) {
				// load local game from file:
				Storage.getInstance().loadOfflineGameFromFile(this);
				namesSet = false;
				gameView.updateGame();
				updateStatusText();
			}
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
			finish(); return;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		AdGenerator.pauseAd(adID);
		if (mGoogleApiClient.isConnected()) {
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(mGoogleApiClient);
		}
		try {
			// Only local games are written to file; online games are rebuilt from match data
			// through setMatch instead.
			if (! Storage.getInstance().isOnlineGame()) {
				// save local game to file:
				Storage.getInstance().saveOfflineGameToFile(this);
			}
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	public void enableButtons()
	{
		// Rematch is enabled only while connected. For online games it is shown only once the game
		// is over and the match allows a rematch. invalidateOptionsMenu then makes
		// onCreateOptionsMenu recompute which toolbar actions are enabled.
		findViewById(R.id.button_rematch).setEnabled(mGoogleApiClient.isConnected());
		Storage storage = Storage.getInstance();
		try {
			if (storage.isOnlineGame()) {
				if (storage.isGameOver())
					findViewById(R.id.button_rematch).setVisibility(
							(Storage.getInstance().match != null && Storage.getInstance().match.canRematch()) ? View.VISIBLE : View.GONE);
				else
					findViewById(R.id.button_rematch).setVisibility(View.GONE);
			}
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
			findViewById(R.id.button_rematch).setVisibility(View.GONE);
		}
		invalidateOptionsMenu();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);
		enableButtons();
		
		try {
			// Local games need nothing from the server, so only the buttons are refreshed.
			if (! Storage.getInstance().isOnlineGame())
				return;
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
		}
		
		if (mGoogleApiClient.isConnected()) {
			if (Storage.getInstance().match != null) {
				if (Storage.getInstance().match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE &&
						Storage.getInstance().match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
					// The game is over, but we haven't told the server yet.
					// Let them know we're done and that we finished it.
					Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, Storage.getInstance().match.getMatchId()).setResultCallback(
							this);
				}
			}
		}
		
		// load most recent match info from server:
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleApiClient, this);
		
		// Without a match there is nothing to show for an online game, so the screen closes.
		if (Storage.getInstance().match == null) {
			finish();
		} else {
			// The server copy replaces the local one only when its last-updated timestamp differs,
			// so an unchanged match is not reloaded and moved and sent are not reset.
			Games.TurnBasedMultiplayer.loadMatch(mGoogleApiClient, Storage.getInstance().match.getMatchId()).setResultCallback(
				new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
					@Override
					public void onResult(TurnBasedMultiplayer.LoadMatchResult loadMatchResult) {
						if (loadMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							TurnBasedMatch m = loadMatchResult.getMatch();
							if (m.getLastUpdatedTimestamp() != Storage.getInstance().match.getLastUpdatedTimestamp()) {
								setMatch(m);
							}
						}
					}
				});
		}
	}
	
	@Override
	public void updateGooglePlayButtons() {}
	// We manually enable and disable buttons via enableButtons
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}
	
	/**
	 * A failed login leaves this screen open; nothing is done.
	 */
	@Override
	public void abortActivityDueToFailedLogin() {}
	
	/**
	 * Replays the animation of the last move; takes a View so it can serve as a click handler.
	 */
	public void showLastMove(View view) {
		gameView.animateMove();
	}
	
	/**
	 * Refreshes the turn highlight and the last-move line. After each reset of namesSet it also
	 * fills in the player names and avatars once.
	 */
	public void updateStatusText() {
		// Highlight the player whose turn it is
		TextView tv = (TextView) findViewById(R.id.textViewBlack);
		// The active side's label becomes bold italic; the other is set back to a normal face
		// built from its current typeface.
		boolean blackHasTurn = Storage.getInstance().getGame().getActivePlayer() == Game.Player.BLACK;
		if (blackHasTurn)
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD_ITALIC);
		else
			tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
		
		tv = (TextView) findViewById(R.id.textViewWhite);
		if (! blackHasTurn)
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD_ITALIC);
		else
			tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
		
		// The last matching check sets the text, so a finished game always shows the winner. For
		// example, in an AI game that black has won, the text ends as the black-won string even if
		// the computer's check matched first.
		String text = getString(R.string.show_last_move);
		tv = (TextView) findViewById(R.id.textViewLastMove);
		// The last-move line is hidden before the first move.
		tv.setVisibility(Storage.getInstance().getGame().getLastMove() == null? View.INVISIBLE : View.VISIBLE);
		
		if (Storage.getInstance().isAIGame() &&
			Storage.getInstance().isAIsTurn() &&
			Storage.getInstance().getGame().getOffset() == 0) {
			text = getString(R.string.computer_is_thinking);
		}
		if (Storage.getInstance().getGame().getState() == Game.State.WHITE_WON)
			text = getString(R.string.state_white_won);
		if (Storage.getInstance().getGame().getState() == Game.State.BLACK_WON)
			text = getString(R.string.state_black_won);
		
		tv.setText(text);
		
		if (! namesSet)
		{
			// Set before the lookups, so a failed state check is not retried on every refresh.
			namesSet = true;
			try {
				if (Storage.getInstance().isOnlineGame()) {
					((TextView) findViewById(R.id.textViewBlack)).setText(getDisplayNameOfParticipant("p_1"));
					((TextView) findViewById(R.id.textViewWhite)).setText(getDisplayNameOfParticipant("p_2"));
					
					setDisplayImageOfParticipant((ImageView) findViewById(R.id.imageViewBlack), "p_1");
					setDisplayImageOfParticipant((ImageView) findViewById(R.id.imageViewWhite), "p_2");
				} else {
					((TextView) findViewById(R.id.textViewBlack)).setText(
							Storage.getInstance().blackPlayer.isAI()? getString(R.string.name_computer) : getString(R.string.name_human));
					((TextView) findViewById(R.id.textViewWhite)).setText(
							Storage.getInstance().whitePlayer.isAI()? getString(R.string.name_computer) : getString(R.string.name_human));
					
					imageManager.loadImage((ImageView) findViewById(R.id.imageViewBlack), R.drawable.default_avatar_black);
					imageManager.loadImage((ImageView) findViewById(R.id.imageViewWhite), R.drawable.default_avatar);
				}
			} catch (Storage.InvalidStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Undoes the last move. If the computer is then to move, a second undo also removes the move
	 * before it. Example: human black moves, the AI as white replies; the first undo removes
	 * white's reply, so white (AI) is to move, and the second undo removes black's move, so black
	 * plays again.
	 */
	public void onResetClicked(View view)
	{
		Storage.getInstance().getGame().undo();
		
		if (Storage.getInstance().isAIsTurn())
			Storage.getInstance().getGame().undo();
		
		gameView.animateNextMove();
		gameView.invalidate();
		
		// Clearing moved turns off Save, and online also Reset, at the next menu rebuild.
		Storage.getInstance().moved = false;
		
		enableButtons();
		updateStatusText();
	}
	
	/**
	 * Asks the server for a rematch of the current match and handles the three outcomes in the
	 * callback.
	 */
	public void onRematchClicked(View view) {
		Games.TurnBasedMultiplayer.rematch(mGoogleApiClient, Storage.getInstance().match.getMatchId()).setResultCallback(
				new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
					@Override
					public void onResult(TurnBasedMultiplayer.InitiateMatchResult initiateMatchResult) {
						// An already-rematched match only produces a message; local state is left
						// alone.
						if (initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED) {
							Toast.makeText(GameActivity.this, R.string.already_rematched, Toast.LENGTH_LONG).show();
						} else if (initiateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
							// On success savegame is cleared and a fresh game of the match's
							// variant is created with two Human players, so nothing from the old
							// board carries over.
							Storage.getInstance().savegame = null;
							
							Storage.getInstance(GameActivity.this.getApplicationContext()).newGame(
									Storage.getInstance().match.getVariant());
							
							Storage.getInstance().setPlayers(
									new Human(Game.Player.BLACK, true),
									new Human(Game.Player.WHITE, false));
							Storage.getInstance().moved = false;
							Storage.getInstance().sent = false;
							
							TurnBasedMatch reMatch = initiateMatchResult.getMatch();
							// Since we're the first participant we have to move next. Save the game.
							Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, reMatch.getMatchId(),
									Storage.getInstance().getGame().save(), "p_1");
							gameView.updateGame();
							setMatch(reMatch);
						} else {
							Toast.makeText(GameActivity.this,
									"Error (" + initiateMatchResult.getStatus().getStatusCode() +
											"): " + initiateMatchResult.getStatus().getStatusMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}
	
	/**
	 * Sends the current game to the server and returns the pending result so the caller can attach
	 * a callback. sent is set first, so Save and Reset turn off at the next menu rebuild even
	 * before the server answers. The next participant follows the side to move: black gives p_1,
	 * white gives p_2.
	 */
	public PendingResult<TurnBasedMultiplayer.UpdateMatchResult> saveMove() {
		// calls takeTurn or finishMatch and returns PendingResult
		Storage.getInstance().sent = true;
		
		Storage storage = Storage.getInstance();
		Game g = storage.getGame();
		TurnBasedMatch match = storage.match;
		String nextParticipantId = g.getActivePlayer() == Game.Player.BLACK ?
										   "p_1"
										   : "p_2";
		
		// In this automatching case the win checks are skipped and takeTurn is always used, with
		// null as the next participant.
		if (match.getDescriptionParticipant() == null && nextParticipantId.equals("p_2")) {
			// the second player has not yet been selected: let automatching pick the next participant
			nextParticipantId=null;
		} else {
			// A won game ends the match instead of passing the turn: the winner is ranked 1 and
			// the loser 2.
			if (g.getState() == Game.State.WHITE_WON) {
				ParticipantResult part2Result = new ParticipantResult("p_2",
																	  ParticipantResult.MATCH_RESULT_WIN, 1);
				ParticipantResult part1Result = new ParticipantResult("p_1",
																	  ParticipantResult.MATCH_RESULT_LOSS, 2);
				// checkSize receives the save data, the size of one game state and the server's
				// maximum data size, and its return value is what gets sent.
				return Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, match.getMatchId(),
															  storage.checkSize(g.save(),
																	  g.getSizeOfSingleState(),
																	  storage.getMaximumSize(mGoogleApiClient)),
															  part1Result, part2Result);
			}
			if (g.getState() == Game.State.BLACK_WON) {
				ParticipantResult part2Result = new ParticipantResult("p_2",
																	  ParticipantResult.MATCH_RESULT_LOSS, 2);
				ParticipantResult part1Result = new ParticipantResult("p_1",
																	  ParticipantResult.MATCH_RESULT_WIN, 1);
				return Games.TurnBasedMultiplayer.finishMatch(mGoogleApiClient, match.getMatchId(),
															  storage.checkSize(g.save(),
																	  g.getSizeOfSingleState(),
																	  storage.getMaximumSize(mGoogleApiClient)),
															  part1Result, part2Result);
			}
		}
		
		// Game still running: the turn goes to nextParticipantId with the size-checked data.
		return Games.TurnBasedMultiplayer.takeTurn(mGoogleApiClient, match.getMatchId(),
												   storage.checkSize(g.save(),
														   g.getSizeOfSingleState(),
														   storage.getMaximumSize(mGoogleApiClient)),
												   nextParticipantId);
	}
	
	/**
	 * The result goes to onResult. Buttons are refreshed at once so the sent flag disables Save
	 * before the server replies.
	 */
	public void onSaveClicked(View view) {
		saveMove().setResultCallback(this);
		enableButtons();
		
	}
	
	/**
	 * Resolves a participant's display name. The generic opponent string is returned while p_2 is
	 * unknown (no description participant, or still automatching) and when the participant has no
	 * Player. The error string is returned when there is no match or no such participant.
	 */
	public String getDisplayNameOfParticipant(String participantID) {
		TurnBasedMatch m = Storage.getInstance().match;
		if (m == null)
			return getString(R.string.name_error);
		
		final String opponent = getString(R.string.opponent_name);
		
		if (participantID.equals("p_2") &&
		    m.getDescriptionParticipant() == null)
			return opponent;
		
		if (m.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING &&
				participantID.equals("p_2"))
			return opponent;
		
		if (m.getParticipant(participantID) == null)
			return getString(R.string.name_error);
		
		if (m.getParticipant(participantID).getPlayer() == null)
			return opponent;
		else
			return m.getParticipant(participantID).getPlayer().getDisplayName();
	}
	
	public void setDisplayImageOfParticipant(ImageView imageView, String participantID) {
		// Each side has its own default drawable: the black one for p_1, the other for everyone
		// else.
		int defaultImageID = R.drawable.default_avatar; // Player 2
		if (participantID.equals("p_1"))
			defaultImageID = R.drawable.default_avatar_black;
		
		// Same cases as getDisplayNameOfParticipant: any case without a known Player loads the
		// default, and only a participant with a Player gets their icon URI.
		TurnBasedMatch m = Storage.getInstance().match;
		if (m == null) {
			imageManager.loadImage(imageView, defaultImageID);
			return;
		}
		
		if (participantID.equals("p_2") &&
		    m.getDescriptionParticipant() == null) {
			imageManager.loadImage(imageView, defaultImageID);
			return;
		}
		
		if (m.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING &&
		    participantID.equals("p_2")) {
			imageManager.loadImage(imageView, defaultImageID);
			return;
		}
		
		if (m.getParticipant(participantID) == null)
			imageManager.loadImage(imageView, defaultImageID);
		else if (m.getParticipant(participantID).getPlayer() == null)
			imageManager.loadImage(imageView, defaultImageID);
		else {
			imageManager.loadImage(imageView, m.getParticipant(participantID).getPlayer().getIconImageUri());
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on every invalidateOptionsMenu, so the menu is inflated again and every enabled
        // state is recomputed from Storage's flags.
        getMenuInflater().inflate(R.menu.menu_game, menu);
		
		try {
			// Save needs a connection, our turn, a move that has been made but not sent, and the
			// newest position. Example: after moving, stepping back one turn (offset 1) keeps Save
			// off until offset returns to 0.
			menu.findItem(R.id.action_save).setEnabled(
					mGoogleApiClient.isConnected() &&
					Storage.getInstance().myTurn() &&
					Storage.getInstance().moved &&
					!Storage.getInstance().sent &&
					Storage.getInstance().getGame().getOffset() == 0);
			menu.findItem(R.id.action_save).setVisible(Storage.getInstance().isOnlineGame());
			
			
			// Online, Reset may only undo the unsent move. Offline it may undo any move as long as
			// at least one exists and the newest position is shown.
			if (Storage.getInstance().isOnlineGame()) {
				menu.findItem(R.id.action_reset).setEnabled(
						Storage.getInstance().myTurn() &&
						Storage.getInstance().moved &&
						!Storage.getInstance().sent &&
						Storage.getInstance().getGame().getOffset() == 0);
			} else {
				menu.findItem(R.id.action_reset).setEnabled(Storage.getInstance().myTurn() &&
															Storage.getInstance().getGame().numberOfMoves() > 0 &&
															Storage.getInstance().getGame().getOffset() == 0);
			}
			
			// Offset counts turns back from the newest. Next (toward newer) needs an offset above
			// 0, and Previous (toward older) needs an offset below the move count, which keeps the
			// offset within 0..moves.
			int total_turns = Storage.getInstance().getGame().numberOfMoves();
			menu.findItem(R.id.action_next_turn).setEnabled(Storage.getInstance().getGame().getOffset() != 0);
			menu.findItem(R.id.action_prev_turn).setEnabled(Storage.getInstance().getGame().getOffset() != total_turns);
			menu.findItem(R.id.action_new).setVisible(! Storage.getInstance().isOnlineGame());
			
			// Shown turn = moves minus offset. Example: 10 moves at offset 3 shows turn 7, while
			// no moves, or an offset equal to the move count, shows the start label.
			int turn = total_turns - Storage.getInstance().getGame().getOffset();
			String str = getString(R.string.turn_display) + turn;
			if (total_turns == 0 || turn == 0)
				str = getString(R.string.turn_start);
			
			// Added with order 15 and always shown as an action, so the counter stays visible in
			// the toolbar.
			menu.add(Menu.NONE, TURN_DISPLAY_ITEM_ID, 15, str).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} catch (Storage.InvalidStateException e) {
			e.printStackTrace();
		}
		
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
			case android.R.id.home:
				onBackPressed();
				break;
			
			case R.id.action_prev_turn:
				// Previous raises the offset by one and animates the move being stepped back over.
				Storage.getInstance().getGame().setOffset(Storage.getInstance().getGame().getOffset() + 1);
				updateStatusText();
				gameView.animateNextMove();
				gameView.invalidate();
				enableButtons();
				break;
			
			case R.id.action_next_turn:
				// Next lowers the offset by one and plays the move forward.
				Storage.getInstance().getGame().setOffset(Storage.getInstance().getGame().getOffset() - 1);
				updateStatusText();
				gameView.animateMove();
				gameView.invalidate();
				enableButtons();
				break;
			
			// Consumed without any action.
			case R.id.action_danger:
				break;
			
			case R.id.action_new:
				// A game still in progress asks for confirmation before the variant dialog
				// replaces it; a finished game goes straight to the dialog.
				if (Storage.getInstance().getGame().getState() == Game.State.PLAYING) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
					builder.setMessage(R.string.abort_message).setTitle(R.string.abort_title);
					builder.setPositiveButton(getString(R.string.abort_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startGameSelectionDialog();
						}
					});
					builder.setNegativeButton(getString(R.string.abort_no), null);
					builder.show();
				} else {
					startGameSelectionDialog();
				}
				break;
			
			case R.id.action_reset:
				// The click handlers do not read their View, so null is passed.
				onResetClicked(null);
				break;
			
			case R.id.action_save:
				onSaveClicked(null);
				break;
			
			default:
				return super.onOptionsItemSelected(item);
        }
		
		return true;
    }
	
	/**
	 * Chains a variant dialog and, in an AI game, a colour dialog. Only after the final choice is
	 * a new game created, saved to file and the screen refreshed.
	 */
	private void startGameSelectionDialog() {
		VariantSelectionDialog selection = new VariantSelectionDialog();
		selection.setListener(new VariantSelectionDialog.OnFragmentInteractionListener() {
			@Override
			public void variantSelected(final Game.Variant variant) {
				if (Storage.getInstance().isAIGame()) {
					ColorSelectionDialog color = new ColorSelectionDialog();
					color.setListener(new ColorSelectionDialog.OnFragmentInteractionListener() {
						@Override
						public void colorSelected(Game.Player letHumanStart) {
							// The chosen colour is the human's side and the other side gets the
							// AI. Example: choosing WHITE makes black the AI.
							Storage.getInstance().newGame(variant.ordinal());
							if (letHumanStart == Game.Player.BLACK)
								Storage.getInstance().setPlayers(new Human(Game.Player.BLACK, true), new AI(Game.Player.WHITE));
							else
								Storage.getInstance().setPlayers(new AI(Game.Player.BLACK), new Human(Game.Player.WHITE, true));
							
							// save local game to file:
							Storage.getInstance().saveOfflineGameToFile(GameActivity.this);
							
							// Cleared so the labels switch to the new Computer/Human pairing.
							namesSet = false;
							updateStatusText();
							enableButtons();
							gameView.updateGame();
						}
					});
					color.show(getSupportFragmentManager(), "color_selection");
				} else { // Not AI game
					// Two-player games keep the current players; only local ones are written to
					// file.
					Storage.getInstance().newGame(variant.ordinal());
					try {
						if (! Storage.getInstance().isOnlineGame()) {
							// save local game to file:
							Storage.getInstance().saveOfflineGameToFile(GameActivity.this);
						}
					} catch (Storage.InvalidStateException e) {
						e.printStackTrace();
					}
					
					namesSet = false;
					updateStatusText();
					enableButtons();
					gameView.updateGame();
				}
			}
		});
		selection.show(getSupportFragmentManager(), "variant_selection");
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	// begin OnTurnBasedMatchUpdateReceivedListener...
	public void onTurnBasedMatchReceived(TurnBasedMatch turnBasedMatch) {
		if (turnBasedMatch.getMatchId().equals(Storage.getInstance().match.getMatchId())) {
			try {
				// Same steps as setMatch: newest position, load the data, reset moved and sent.
				// When the match carries no data, savegame is taken from the current game instead.
				Storage.getInstance().match = turnBasedMatch;
				Storage.getInstance().getGame().setOffset(0);
				Storage.getInstance().getGame().load(turnBasedMatch.getData());
				Storage.getInstance().savegame = turnBasedMatch.getData();
				if (Storage.getInstance().savegame == null) {
					Storage.getInstance().savegame = Storage.getInstance().getGame().save();
				}
				Storage.getInstance().moved = false;
				Storage.getInstance().sent = false;
				gameView.updateGame();
			} catch (Game.WrongDataSizeException e) {
				e.printStackTrace();
			} catch (Game.WrongVariantException e) {
				e.printStackTrace();
			}
			gameView.invalidate();
			updateStatusText();
			enableButtons();

			// The game has ended but the match is not complete yet: report the result.
			if (turnBasedMatch.getStatus() != TurnBasedMatch.MATCH_STATUS_COMPLETE &&
				(Storage.getInstance().getGame().getState() == Game.State.BLACK_WON ||
						Storage.getInstance().getGame().getState() == Game.State.WHITE_WON)) {
					// A won game whose match is not yet complete is reported through saveMove, and
					// its result is handled by onResult like a normal send.
					saveMove().setResultCallback(this);
			}
		}
	}
	
	@Override
	public void onTurnBasedMatchRemoved(String match_id) {
		// Closes the screen when the match on screen was removed on the server.
		if (Storage.getInstance().match.getMatchId().equals(match_id)) {
			Toast.makeText(this, "Match was deleted!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	// end OnTurnBasedMatchUpdateReceivedListener.
	
	@Override
	public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateMatchResult) {
		// This is the ResultCallBack
		// It contains the TakeTurnResult in this application.
		
		if (updateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK ||
				updateMatchResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
			// A deferred network operation counts as success: the returned match is applied
			// locally and achievements are checked against it.
			TurnBasedMatch m = updateMatchResult.getMatch();
			setMatch(m);
			
			checkOnlineAchievements();
		} else {
			// Any other status code shows a message and clears sent, so the move can be saved
			// again or taken back.
			Storage.getInstance().sent = false;
			enableButtons();
			Toast.makeText(this, "Error updating game (Code " +
									 updateMatchResult.getStatus().getStatusCode() + " - " +
									 GamesStatusCodes.getStatusString(updateMatchResult.getStatus().getStatusCode()) +
									 ") :" + updateMatchResult.getStatus().getStatusMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void checkOnlineAchievements()
	{
		if (! isConnected())
			return;
		
		Storage storage = Storage.getInstance();
		Game g = storage.getGame();
		
		// True when the last move's piece belongs to a side played by the local human; false
		// before any move.
		boolean localPlayerMovedLast = false;
		if (g.getLastMove() != null)
			localPlayerMovedLast = (g.getLastMove().piece == Game.Piece.BLACK && storage.blackPlayer.isLocalHuman()) ||
					(g.getLastMove().piece == Game.Piece.WHITE && storage.whitePlayer.isLocalHuman());
		
		// These achievements need a win; the capture checks further down apply after any move.
		if (g.getState() == Game.State.WHITE_WON || g.getState() == Game.State.BLACK_WON) {
			if (g.getVariant() == Game.Variant.ALEA_EVANGELII) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_alea_iacta_est));
			}
			if (g.getState() == Game.State.WHITE_WON && storage.whitePlayer.isLocalHuman()){
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_flight));
			}
			if (g.lastMoveWasKingCaptureAtACorner() && localPlayerMovedLast) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_cornered));
			}
			if (g.kingWasKilledOnThrone() && storage.blackPlayer.isLocalHuman()) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_surprise_attack));
			}
			if (g.lastMoveKingWasCaptured() && storage.blackPlayer.isLocalHuman()) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_royal_ransom));
			}
			// Unlocked when white wins as the local human with no white pieces left, or black wins
			// as the local human with exactly two black pieces left.
			if ((g.getState() == Game.State.WHITE_WON && storage.whitePlayer.isLocalHuman()
					     && g.numberOfPiecesOf(Game.Player.WHITE) == 0) ||
					(g.getState() == Game.State.BLACK_WON && storage.blackPlayer.isLocalHuman()
							 && g.numberOfPiecesOf(Game.Player.BLACK) == 2)
					) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_pyrrhic_victory));
			}
			// Unlocked when the local human wins without losing a single piece.
			if ((g.getState() == Game.State.WHITE_WON && storage.whitePlayer.isLocalHuman()
					     && g.numberOfLostPiecesOf(Game.Player.WHITE) == 0) ||
					(g.getState() == Game.State.BLACK_WON && storage.blackPlayer.isLocalHuman()
							 && g.numberOfLostPiecesOf(Game.Player.BLACK) == 0)
					) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_tactical_genius));
			}
			if (g.getState() == Game.State.WHITE_WON && storage.whitePlayer.isLocalHuman()
					    && g.numberOfPiecesOf(Game.Player.BLACK) == 0) {
				Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_stand_and_fight));
			}
		}
		if (g.lastMoveWasACaptureAtACorner() && localPlayerMovedLast) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_trapped));
		}
		// A move capturing three pieces passes both checks, so it unlocks the two-piece and
		// three-piece achievements together.
		if (g.capturedPiecesWithLastMove() >= 2 && localPlayerMovedLast) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_two_at_one_blow));
		}
		if (g.capturedPiecesWithLastMove() >= 3 && localPlayerMovedLast) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_three_at_one_blow));
		}
	}
	
	/**
	 * Makes m the current match and reloads the board at the newest position. A match without data
	 * gets a new game of its variant, and that game's save becomes the data that is loaded and
	 * kept as savegame. A load that fails on size or variant is only logged, but match, savegame
	 * and the flags are still updated.
	 */
	private void setMatch(TurnBasedMatch m) {
		byte[] saveGame = m.getData();
		if (saveGame == null) {
			// no data yet: start a new game of the match's variant
			Storage.getInstance().newGame(m.getVariant());
			saveGame = Storage.getInstance().getGame().save();
		}
		
		Storage.getInstance().match = m;
		Storage.getInstance().getGame().setOffset(0);
		try {
			Storage.getInstance().getGame().load(saveGame);
		} catch (Game.WrongDataSizeException e) {
			e.printStackTrace();
		} catch (Game.WrongVariantException e) {
			e.printStackTrace();
		}
		Storage.getInstance().savegame = saveGame;
		Storage.getInstance().moved = false;
		Storage.getInstance().sent = false;
		gameView.updateGame();
		updateStatusText();
		enableButtons();
	}
	
	@Override
	public void moved() {
		enableButtons();
		updateStatusText();
		
		checkOfflineAchievements();
	}
	
	/**
	 * Unlocks the two achievements for beating the computer, one for a local human as white and
	 * one as black. They are checked only at the newest position and only while connected.
	 */
	private void checkOfflineAchievements() {
		Storage storage = Storage.getInstance();
		// Returns early without checking anything if Storage or its game is null.
		if (storage == null) {
			return;
		}

		Game g = storage.getGame();
		if (g == null) {
			return;
		}
		
		if (g.getOffset() != 0)
			return; // only when the latest position is shown
		
		if (! isConnected())
			return;
		
		if (g.getState() == Game.State.WHITE_WON && storage.whitePlayer.isLocalHuman() && storage.blackPlayer.isAI()) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_hold_the_line));
		}
		if (g.getState() == Game.State.BLACK_WON && storage.blackPlayer.isLocalHuman() && storage.whitePlayer.isAI()) {
			Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_get_them_all));
		}
	}
}
