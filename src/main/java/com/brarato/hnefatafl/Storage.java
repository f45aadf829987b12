/*
 * Holds app-wide state behind a lazily created singleton: the board and piece bitmaps, the current
 * Game, the two Player objects, the online match with its flags, and four MatchData lists built
 * from Play Games buffers. The constructor starts a background task that fills the bitmaps, so the
 * image getters return null until that task has run. Callers must set players with setPlayers
 * before the turn queries, because isOnlineGame throws and isAIsTurn and isAIGame dereference both
 * players. Offline games are kept as Base64 strings in shared preferences, with one slot for AI
 * games and one for two local humans, and byte 0 of the saved data is the variant ordinal.
 */
package com.brarato.hnefatafl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;

import java.util.LinkedList;

/**
 * Storage class to hold and manage data
 */
public class Storage {
    /**
     * Thrown by isOnlineGame, and passed on by myTurn, when either player is unset; since it
     * extends Throwable directly, callers must catch or declare it.
     */
    public class InvalidStateException extends Throwable {
        public InvalidStateException(String message) {
            super();
        }
    }

    /**
     * Created only by getInstance(Context), and stays null until that is called with a non-null
     * context.
     */
    private static Storage instance = null;

    //debug values:
    public static boolean debugEnabled=true;

    //IMAGES:
    private Bitmap background_image;
    /**
     * Piece images are decoded at their native size, while the background and board images are
     * scaled to the display by loadImage.
     */
    private Bitmap white_piece;
    private Bitmap black_piece;
    private Bitmap white_king;
    Bitmap board_tablut;
    Bitmap board_ard_ri;
    private Bitmap board_alea_evangelii;
    private Bitmap board_brandubh;
    private Bitmap board_tawlbwrdd;
    private Bitmap board_hnefatafl;

    //Games:
    Game game;

    //Cloud information:
    public String myID; //own player id
    public TurnBasedMatch match; //current match
    /**
     * newGame resets moved and sent to false for each fresh game.
     */
    public boolean moved = false; //did we already make a move?
    public boolean sent = false; //did we already send that move?
    /**
     * Set by loadOfflineGameFromFile to the raw decoded bytes of the loaded game.
     */
    public byte[] savegame; //current savegame

    //match lists:
    public LinkedList<MatchData> completedMatches = new LinkedList<>();
    /**
     * Each list is cleared and rebuilt by its own update method, and a null buffer leaves it
     * empty.
     */
    public LinkedList<MatchData> myTurnMatches = new LinkedList<>();
    public LinkedList<MatchData> theirTurnMatches = new LinkedList<>();
    public LinkedList<MatchData> invitations = new LinkedList<>();

    //keys
    private final String AI_GAME_HUMAN_IS_BLACK = "AGAINST_AI_HUMAN_IS_BLACK";

    //Players:
    Player whitePlayer;
    Player blackPlayer;

    /**
     * method to get instance of this class
     * @param  context: the context of the activity. Can be null after first call
     * @return      Storage-instance
     */
    public static  Storage getInstance(Context context) {
        // Creates the instance only once; later calls ignore the context and return the same
        // object.
        if(instance == null) {
            if(context != null) {
                instance = new Storage(context);
            }
        }

        // Returns null when no instance exists yet and context was null.
        return instance;
    }

    public static Storage getInstance() {
        return instance;
    } //returns instance if it exists

    /**
     * constructor for loading images and initializing stuff
     * @param  context: the context of the activity
     */
    Storage(Context context) {
        // Images load on a background thread that writes the fields directly, and nothing waits
        // for it, so readers may see null fields right after construction.
        new AsyncTask<Context, Integer, Integer>() {
            // Decodes the resource, then scales it to a square whose side is the display width,
            // because both width and height take size.x.
            private Bitmap loadImage(Context context, int resource_id) {
                Bitmap board = BitmapFactory.decodeResource(context.getResources(), resource_id);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.x;

                return Bitmap.createScaledBitmap(board, width, height, true);
            }

            // Every board and the background go through loadImage, while the three piece images
            // are decoded unscaled.
            @Override
            protected Integer doInBackground(Context... context) {
                //LOAD IMAGES

                background_image = loadImage(context[0], R.drawable.background_img);

                //board:
                board_tablut = loadImage(context[0], R.drawable.board_1);
                board_ard_ri = loadImage(context[0], R.drawable.board_ard_ri);
                board_alea_evangelii = loadImage(context[0], R.drawable.board_alea_evangelii);
                board_brandubh = loadImage(context[0], R.drawable.board_brandubh);
                board_tawlbwrdd = loadImage(context[0], R.drawable.board_tawlbyund);
                board_hnefatafl = loadImage(context[0], R.drawable.board_hnefatafl);

                //white_shield:
                white_piece = BitmapFactory.decodeResource(context[0].getResources(),
                        R.drawable.white_shield);
                //black_shield:
                black_piece = BitmapFactory.decodeResource(context[0].getResources(),
                        R.drawable.black_piece);
                //white_king:
                white_king = BitmapFactory.decodeResource(context[0].getResources(),
                        R.drawable.white_king);

                return null;
            }
        }.execute(context);

    }

/*
Getters und Setters
 */

    /**
     * returns background image (bitmap)
     * @return  Background image
     */
    public Bitmap getBackgroundImage(){
        // Null until the background task has assigned it.
        return background_image;
    }//getBackgroundImage

    /**
     * Starts a new game
     * @param  variant: game variant identifier
     */
    public void newGame(int variant){
        // The value -1 selects TABLUT, and TABLUT_FIX is also replaced by TABLUT, so a game is
        // never started with TABLUT_FIX.
        if (variant == -1){
            variant = Game.Variant.TABLUT.ordinal();
        }
        if(variant == Game.Variant.TABLUT_FIX.ordinal()) {
            variant = Game.Variant.TABLUT.ordinal();
        }
        // Any other value outside the enum range makes values()[variant] throw
        // ArrayIndexOutOfBoundsException.
        game = new Game(Game.Variant.values()[variant]);
        // A new game starts with no pending move and nothing sent.
        moved = false;
        sent = false;
    }//newGame

    /**
     * Returns current game Object
     * @return Game object
     */
    public Game getGame() {
        return game;
    }


    /**
     * Gets new Invitation Data. MatchDatas may be dropped
     * @param data all invitations
     * @param c   current context to access String resources
     */
    public void updateInvitations(InvitationBuffer data, Context c) {
        // Clears first, so a call with null empties the invitation list.
        invitations.clear();
        if(data != null) {
            for (int i = 0; i < data.getCount(); i++) {
                MatchData md = new MatchData();
                md.icon = data.get(i).getInviter().getIconImageUri();
                md.displayName = data.get(i).getInviter().getDisplayName();
                // Every invitation shows the same state text taken from the string resources of c.
                md.displayedState = c.getString(R.string.invitation_state);
                md.variant = data.get(i).getVariant();
                // TABLUT_FIX is shown as TABLUT, just as in newGame and getVariantNameByInt.
                if(md.variant == Game.Variant.TABLUT_FIX.ordinal()) {
                    md.variant = Game.Variant.TABLUT.ordinal();
                }
                // For invitations, matchID holds the invitation id, not a match id.
                md.matchID = data.get(i).getInvitationId();
                invitations.add(md);
            }
        }
    }//updateInvitations

    /**
     * Gets new completed matches
     * @param data  All Matches which are completed
     */
    public void updateMatchesCompleted(TurnBasedMatchBuffer data) {
        completedMatches.clear();
        if(data != null) {
            for (int i = 0; i < data.getCount(); i++) {
                MatchData md = new MatchData();
                TurnBasedMatch match = data.get(i);
                // Participants are looked up by the fixed ids p_1 and p_2; p_2 is fetched only if
                // it is already in the match or a participant is pending, otherwise it stays null.
                Participant p_1 = match.getParticipant("p_1");
                Participant p_2 = null;
                if(match.getParticipantIds().contains("p_2")){
                    p_2 = match.getParticipant("p_2");
                } else if(match.getPendingParticipantId() != null) {
                    p_2 = match.getParticipant("p_2");
                } else {
                    p_2 = null;
                }
                Participant me;
                // The local player is p_1 only when p_1 has a player whose id equals myID;
                // otherwise p_2, which may be null, is taken as the local player.
                if(p_1.getPlayer() != null && p_1.getPlayer().getPlayerId().equals(myID)) {
                    me = p_1;
                } else {
                    me = p_2;
                }
                // The opponent is whichever participant is not the local one. For example, if p_1
                // is not the local player, other is p_1 even when me is null.
                Participant other = me == p_1 ? p_2 : p_1;
                md.icon = other == null ? null : other.getIconImageUri();
                md.displayName = other == null ? null : other.getDisplayName();
                md.displayedState = data.get(i).getDescription();
                md.variant = data.get(i).getVariant();
                if(md.variant == Game.Variant.TABLUT_FIX.ordinal()) {
                    md.variant = Game.Variant.TABLUT.ordinal();
                }
                md.matchID = data.get(i).getMatchId();
                completedMatches.add(md);
            }
        }

    }//updateMatchesCompleted

    /**

     * Gets new Matches In which currently it's my turn
     * @param data all matches that are currently my turn
     */
    public void updateMatchesMyTurn(TurnBasedMatchBuffer data) {
        myTurnMatches.clear();
        if(data != null) {
            for (int i = 0; i < data.getCount(); i++) {
                MatchData md = new MatchData();
                // The icon and name come from the participant who last updated the match, which
                // here is the opponent who just moved.
                md.icon = data.get(i).getParticipant(data.get(i).getLastUpdaterId()).getIconImageUri();
                md.displayName = data.get(i).getParticipant(data.get(i).getLastUpdaterId()).getDisplayName();
                md.displayedState = data.get(i).getDescription();
                md.variant = data.get(i).getVariant();
                if(md.variant == Game.Variant.TABLUT_FIX.ordinal()) {
                    md.variant = Game.Variant.TABLUT.ordinal();
                }
                md.matchID = data.get(i).getMatchId();
                myTurnMatches.add(md);
            }
        }
    }//updateMatchesMyTurn

    /**
     * Gets new Matches that are currently their turn
     * @param data Matches that are in their turn
     */
    public void updateMatchesTheirTurn(TurnBasedMatchBuffer data) {
        theirTurnMatches.clear();
        if(data != null) {
            for (int i = 0; i < data.getCount(); i++) {
                MatchData md = new MatchData();
                // With no pending participant, the row gets no icon.
                String currentParticipant = data.get(i).getPendingParticipantId();
                if(currentParticipant == null){
                    md.icon = null;
                } else {
                    md.icon = data.get(i).getParticipant(currentParticipant).getIconImageUri();
                }
                // The name comes from the description participant, or null if the match has none.
                Participant p = data.get(i).getDescriptionParticipant();
                if(p == null) {
                    md.displayName = null;
                } else {
                    md.displayName = p.getDisplayName();
                }
                md.displayedState = data.get(i).getDescription();
                md.variant = data.get(i).getVariant();
                if(md.variant == Game.Variant.TABLUT_FIX.ordinal()) {
                    md.variant = Game.Variant.TABLUT.ordinal();
                }
                md.matchID = data.get(i).getMatchId();
                theirTurnMatches.add(md);
            }
        }
    }


    /**
     * Gets new Player Objects (differentiate between local human, remote human or AI
     * @param blackPlayer  Black Player
     * @param whitePlayer  White Player
     */
    public void setPlayers(Player blackPlayer, Player whitePlayer) {
        this.blackPlayer = blackPlayer;
        this.whitePlayer = whitePlayer;
    }

    /**
     * AI will check if they need to move
     * @return true if they have moved, else false

     */
    public boolean moveAIs(AsyncTask<Integer,Integer,Boolean> task) {
        // This local variable hides the moved field, which this method never changes.
        boolean moved = false;
        if (blackPlayer != null) {
            // The |= operator does not short-circuit, so the white player is still asked to move
            // even after black reports a move.
            moved |= blackPlayer.move(game, task);

        }
        if (whitePlayer != null) {
            moved |= whitePlayer.move(game, task);
        }
        return moved;
    }

    /**
     * Gets if current active players are local and human
     * @param activePlayer current active player
     * @return true if active player is local, else false
     */
    public boolean isLocalHuman(Game.Player activePlayer) {
        boolean active = false;
       // Returns false unless both players are set and the active player is WHITE or BLACK.
       if(whitePlayer != null && blackPlayer != null) {
           if (activePlayer == Game.Player.WHITE) {
               active = whitePlayer.isLocalHuman();
           } else if (activePlayer == Game.Player.BLACK) {
               active = blackPlayer.isLocalHuman();
           }
       }
        return active;
    }


    /**
     * Asks the Play Games turn-based API for the largest match data size allowed for this client.
     */
    public int getMaximumSize(GoogleApiClient mClient) {
        return Games.TurnBasedMultiplayer.getMaxMatchDataSize(mClient);
    }

    /**
     * This function ensures, our byte Array is not larger than MAX_SIZE
     * by dropping the oldest blocks of state_size bytes (whole game states) after the first byte
     * @param old_game serialized game
     * @return the unchanged or shortened game data
     */
    public byte[] checkSize(byte[] old_game, int state_size, int MAX_SIZE) {
        // Trims only when the data is at or above MAX_SIZE. Byte 0, the variant, is always kept,
        // and whole blocks of state_size bytes are dropped from just after it. Example: length
        // 100, MAX_SIZE 90, state_size 5 gives blocks of 5; i goes 99, 94, 89, so counter is 2.
        // That drops 10 bytes, bytes 1..10, leaving 90.
        if(old_game.length >= MAX_SIZE) {
            byte[] my_game;
            int remainder = MAX_SIZE -1;
            int counter = 0;
            // state_size must be positive, because the loop only ends by lowering i. When the
            // length equals MAX_SIZE exactly, the loop does not run, counter stays 0, and the copy
            // below equals the input.
            for (int i = old_game.length -1; i > remainder; ) {
                i -= state_size;
                counter ++;
            }
            my_game = new byte[old_game.length - (counter * state_size)];
            my_game[0] = old_game[0];
            // Copies everything after the dropped blocks to index 1, so the newest states remain
            // and the variant byte stays first.
            System.arraycopy(old_game, counter*state_size+1, my_game, 1, old_game.length - (counter * state_size)-1);
            old_game = my_game;
        }

        return old_game;
    }
    /**
     * A game counts as online when at least one of the two players is remote.
     */
    public boolean isOnlineGame() throws InvalidStateException { //Sind ein oder beide Spieler Onlinespieler?
        if(blackPlayer== null || whitePlayer == null) {
            throw new InvalidStateException("Players Not Defined");
        }
        return (blackPlayer.isRemote() || whitePlayer.isRemote());
    }
    /**
     * Offline, it is my turn when the active player is a local human. Online, it depends on the
     * match turn status. It returns false when there is no game, or when the game is online and no
     * match is set.
     */
    public boolean myTurn() throws InvalidStateException {
        if(game != null) {
            if(!isOnlineGame()) {
                if(game.getActivePlayer() == Game.Player.BLACK) {
                    return blackPlayer.isLocalHuman();
                } else {
                    return whitePlayer.isLocalHuman();
                }
            } else {
                if(match != null) {
                    return match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
                }

            }
        }
        return false;
    }

    /**
     * Assumes that game and both players are set, since none of them is checked for null.
     */
    public boolean isAIsTurn() {
        if (game.getActivePlayer() == Game.Player.BLACK){
            return blackPlayer.isAI();
        }else {
            return whitePlayer.isAI();
        }

    }

    /**
     * True when either side is an AI, which is how the save and load methods choose the AI slot.
     */
    public boolean isAIGame() {
        return (blackPlayer.isAI() || whitePlayer.isAI());
    }

    /**
     * Saves current local Game to file.
     * @param context context used to access the shared preferences
     */
    public void saveOfflineGameToFile(Context context) {
        // Both slots live in the same OFFLINE_GAME preferences file, so saving an AI game does not
        // overwrite a saved two-human game.
        SharedPreferences preferences= context.getSharedPreferences("OFFLINE_GAME", 0);
        if(isAIGame()) {
            preferences.edit().putString("AGAINST_AI", Base64.encodeToString(game.save(), Base64.NO_WRAP)).apply();
            // Records which colour the human plays, which loadOfflineGameFromFile uses to rebuild
            // the players; each value is written in its own edit and apply.
            preferences.edit().putBoolean(AI_GAME_HUMAN_IS_BLACK, !blackPlayer.isAI()).apply();
        } else {
            preferences.edit().putString("AGAINST_HUMAN", Base64.encodeToString(game.save(), Base64.NO_WRAP)).apply();
        }
    }

    /**
     * Loads offline game from file
     * @param context context used to access the shared preferences
     * @param aiGame true if AI Game, false if local human game
     */
    public void loadOfflineGameFromFile(Context context, boolean aiGame) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("OFFLINE_GAME", 0);
            if (aiGame) { //AI GAME
                byte[] ai_game = Base64.decode(preferences.getString("AGAINST_AI", ""), Base64.NO_WRAP);
                // Byte 0 of the saved data is the variant ordinal, and -1 is read as TABLUT.
                int variant = ai_game[0];
                if(variant == -1) {
                    variant = Game.Variant.TABLUT.ordinal();
                }
                // If load throws, game already holds this fresh Game for the variant, while the
                // players and savegame keep their old values.
                game = new Game(Game.Variant.values()[variant]);
                game.load(ai_game);
                // When the colour flag is missing, the human defaults to black and white is the
                // AI.
                if(preferences.getBoolean(AI_GAME_HUMAN_IS_BLACK, true)) {
                    Log.d("TAFL", "Load white player as AI");
                    blackPlayer = new Human(Game.Player.BLACK, true);
                    whitePlayer = new AI(Game.Player.WHITE);
                } else {
                    Log.d("TAFL", "Load black player as AI");
                    blackPlayer = new AI(Game.Player.BLACK);
                    whitePlayer = new Human(Game.Player.WHITE, true);
                }
                savegame = ai_game;
            } else {
                byte[] player_game = Base64.decode(preferences.getString("AGAINST_HUMAN", ""), Base64.NO_WRAP);
                int variant = player_game[0];
                if(variant == -1) {
                    variant = Game.Variant.TABLUT.ordinal();
                }
                game = new Game(Game.Variant.values()[variant]);
                game.load(player_game);
                whitePlayer = new Human(Game.Player.WHITE, true);
                blackPlayer = new Human(Game.Player.BLACK, true);
                savegame = player_game;
            }
        } catch (Game.WrongDataSizeException e) {
            // Load failures are only printed, so the caller gets no signal that loading failed.
            e.printStackTrace();
        } catch (Game.WrongVariantException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the slot from the players currently set, so both players must be set before calling.
     */
    public void loadOfflineGameFromFile(Context context) {
        if(isAIGame()) {
            loadOfflineGameFromFile(context, true);
        } else {
            loadOfflineGameFromFile(context, false);
    }}

    /**
     * Reports whether the AI slot decodes to any bytes at all.
     */
    public boolean hasSavedOfflineGameAgainstAI(Context context) {
        SharedPreferences preferences= context.getSharedPreferences("OFFLINE_GAME", 0);
        byte[] ai_game = Base64.decode(preferences.getString("AGAINST_AI", ""), Base64.NO_WRAP);
        if (ai_game.length == 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * The same check as the AI version, applied to the two-human slot.
     */
    public boolean hasSavedOfflineGameAgainstHuman(Context context) {
        SharedPreferences preferences= context.getSharedPreferences("OFFLINE_GAME", 0);
        byte[] player_game = Base64.decode(preferences.getString("AGAINST_HUMAN", ""), Base64.NO_WRAP);
        if (player_game.length == 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Pieces other than BLACK, WHITE and KING return null; the king always uses the white king
     * image.
     */
    public Bitmap getPiece(Game.Piece p) {
        Bitmap img = null;

        switch(p) {
            case BLACK:
                img = black_piece;
                break;
            case WHITE:
                img = white_piece;
                break;
            case KING:
                img = white_king;
                break;
        }
        return img;
    }

    /**
     * Variants without a case here, such as TABLUT_FIX, return null.
     */
    public Bitmap getBoard(Game.Variant active) {
        Bitmap img = null;
        switch(active) {
            case TABLUT:
                img = board_tablut;
                break;
            case ARD_RI:
                img = board_ard_ri;
                break;
            case BRANDUBH:
                img = board_brandubh;
                break;
            case TAWLBWRDD:
                img = board_tawlbwrdd;
                break;
            case ALEA_EVANGELII:
                img = board_alea_evangelii;
                break;
            case HNEFATAFL:
                img = board_hnefatafl;
                break;
        }
        return img;
    }

    public String getVariantName(Context c, Game.Variant v) {
        String s;
        switch (v) {
            case TABLUT:
                s = "Tablut";
                break;
            case ARD_RI:
                s = "Ard Ri";
                break;
            case BRANDUBH:
                s = "Brandubh";
                break;
            case TAWLBWRDD:
                s = "Tawlbwrdd";
                break;
            case ALEA_EVANGELII:
                s = "Alea Evangelii";
                break;
            case HNEFATAFL:
                s = "Hnefatafl";
                break;
            // Used for variants without a name above, such as TABLUT_FIX.
            default:
                s = "Unknown";
                break;
        }
        return s;
    }

    /**
     * Maps both -1 and the TABLUT_FIX ordinal to the Tablut name; other values are indexed into
     * the enum directly, and an out-of-range value throws.
     */
    public String getVariantNameByInt(Context c, int v) {
        if(v == -1) {
            return getVariantName(c, Game.Variant.TABLUT);
        } else if(v == Game.Variant.TABLUT_FIX.ordinal()) {
            return getVariantName(c, Game.Variant.TABLUT);
        }
        return getVariantName(c, Game.Variant.values()[v]);
    }

    /**
     * Returns 0 for variants without a thumbnail, which is not a valid resource id.
     */
    public int getVariantThumbnail(Context c, Game.Variant v) {
        int r = 0;
        switch (v) {
            case TABLUT:
                r = R.drawable.thumb_board_1;
                break;
            case ARD_RI:
                r = R.drawable.thumb_board_ard_ri;
                break;
            case BRANDUBH:
                r = R.drawable.thumb_board_brandubh;
                break;
            case TAWLBWRDD:
                r = R.drawable.thumb_board_tawlbyund;
                break;
            case ALEA_EVANGELII:
                r = R.drawable.thumb_board_alea_evangelii;
                break;
            case HNEFATAFL:
                r = R.drawable.thumb_board_hnefatafl;
                break;
        }
        return r;
    }

    /**
     * Having no game at all also counts as game over.
     */
    public boolean isGameOver() {
        if(game == null || game.getState() == Game.State.WHITE_WON || game.getState() == Game.State.BLACK_WON) {
            return true;
        } else {
            return false;
        }
    }
}//Storage
