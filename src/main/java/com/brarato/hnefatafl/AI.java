/*
 * Chooses a move for one side with a fixed-depth alpha-beta minimax search. move() clones the live
 * Game, and maxZug and minZug call each other on that private copy. They apply each candidate with
 * performMove and revert it with undo, so the shared field game must end every step in the state
 * it started in. At the leaves bewerte scores the board from this AI's side. The root move that
 * last raised alpha is kept in besterZugBisher and is then played on the original game. An
 * optional AsyncTask lets the search stop early when that task is cancelled.
 */
package com.brarato.hnefatafl;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

public class AI extends Player {

    /**
     * Task of the move in progress; null, as in main, means the search can never be cancelled.
     */
    private AsyncTask<Integer, Integer, Boolean> mAsyncTask;

    /**
     * Self-play loop: move() does nothing and returns false when it is not that side's turn, so
     * each side only moves on its own turn until the state leaves PLAYING.
     */
    public static void main(String[] args) {
        Game game = new Game(Game.Variant.TABLUT);
        AI aiWhite = new AI(Game.Player.WHITE);
        AI aiBlack = new AI(Game.Player.BLACK);

        while (game.getState() == Game.State.PLAYING) {
            aiBlack.move(game, null);
            aiWhite.move(game, null);
        }
        System.out.println(game.getState());

    }

    @Override
    public boolean isAI() {
        return true;
    }

    public AI(Game.Player p) {
        super(p);
    }

    @Override
    public boolean move(Game origGame, AsyncTask<Integer, Integer, Boolean> asyncTask) {
        mAsyncTask = asyncTask;
        Game.Move move;
        try {
       	    // The search mutates this copy with performMove and undo, so the displayed game
       	    // changes only through the single performMove below.
       	    game = (Game) origGame.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        // Returns false without searching when it is not this side's turn or the game is already
        // over.
        if (game.getActivePlayer() != player) {
            return false;
        }
        if (game.getState() != Game.State.PLAYING) {
            return false;
        }
        move = besterZug();
        // A cancelled search may leave a partial result, so nothing is applied.
        if (isCancelled()) {
            return false;
        }

        // The move is null when the root has no legal moves; the call still reports true.
        if (move != null) {
            System.out.println(move.toDebugString());
            origGame.performMove(move);
        }
        return true;
    }

    private boolean isCancelled() {
        return (mAsyncTask != null && mAsyncTask.isCancelled());
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    private Game game;
    /**
     * Search depth in plies; with 3 the tree is max, min, max, and then bewerte scores the leaves.
     */
    int maximaleTiefe = 3;
    /**
     * Root move that most recently raised alpha in maxZug.
     */
    Game.Move besterZugBisher;

    /**
     * Runs maxZug with the full window. Every score is finite, so the first root move always beats
     * Long.MIN_VALUE, and the result is non-null whenever the root has at least one move.
     */
    public Game.Move besterZug() {
        besterZugBisher = null;
        maxZug(maximaleTiefe, Long.MIN_VALUE, Long.MAX_VALUE);
        return besterZugBisher;
    }

    /**
     * Maximising level of a fail-hard alpha-beta search. It returns beta as soon as a reply
     * reaches it, and otherwise the best score found, never below the alpha passed in. Only at the
     * root depth does a rise in alpha record the move. Example: at the root, alpha starts at
     * Long.MIN_VALUE; child scores 40, 70 and 55 raise alpha to 40 and then 70, so 70 is returned
     * and the second move is kept.
     */
    public long maxZug(int tiefe, long alpha, long beta) {
        if (isCancelled()) {
            // The value is discarded, since move() rechecks cancellation before using any result.
            return -100000;
        }
        if (tiefe == 0 || game.getState() != Game.State.PLAYING) {
            return bewerte();
        }
        List<Game.Move> moves = game.generateMoves();
        // Alpha only changes on a strict increase, so shuffling varies which of several equally
        // scored moves is chosen.
        Collections.shuffle(moves);
        if (moves.size() == 0) {
            return bewerte();
        }
        for (Game.Move z: moves) {
            if (isCancelled()) {
                return -100000;
            }
            // Each performMove must be paired with undo before the next candidate, because every
            // level shares one Game.
            game.performMove(z);
            long wert = minZug(tiefe - 1, alpha, beta);
            game.undo();
            if (wert >= beta) {
                return beta;
            }
            if (wert > alpha) {
                alpha = wert;
                if (maximaleTiefe == tiefe) besterZugBisher = z;
            }
        }
        return alpha;
    }

    /**
     * Minimising mirror of maxZug. Scores stay from this AI's side, so this level keeps the lowest
     * and returns alpha once a reply drops to it.
     */
    public long minZug(int tiefe, long alpha, long beta) {
        if (isCancelled()) {
            return -100000;
        }
        if (tiefe == 0 || game.getState() != Game.State.PLAYING) {
            return bewerte();
        }
        List<Game.Move> moves = game.generateMoves();
        Collections.shuffle(moves);
        if (moves.size() == 0) {
            return bewerte();
        }
        for (Game.Move z: moves) {
            if (isCancelled()) {
                return -100000;
            }
            game.performMove(z);
            long wert = maxZug(tiefe - 1, alpha, beta);
            game.undo();
            if (wert <= alpha) return alpha;
            if (wert < beta) beta = wert;
        }
        return beta;
    }


    /**
     * Static score from this AI's side, positive when good for it. A finished game adds ±100000,
     * each ordinary piece ±100, and the king ±5000 (positive only when playing WHITE). Each enemy
     * piece touching an ordinary piece costs ±10 against that piece's side, and each black piece
     * beside the king ±50. Example as WHITE, with only the king and one black piece beside it:
     * 5000 - 100 - 50 = 4850; as BLACK the same board scores -4850.
     */
    public long bewerte() {
        long wertung = 0;
        if (game.getState() == Game.State.BLACK_WON) {
            wertung += (player == Game.Player.BLACK ? 100000 : -100000);
        }
        if (game.getState() == Game.State.WHITE_WON) {
            wertung += (player == Game.Player.WHITE ? 100000 : -100000);
        }
        for (int x = 0; x < game.getWidth(); x++) {
            for (int y = 0; y < game.getHeight(); y++) {
                Game.Piece p = game.getPieceAt(x, y);
                if (p == Game.Piece.BLACK) {
                    wertung += (player == Game.Player.BLACK ? 100 : -100);
                }
                if (p == Game.Piece.WHITE) {
                    wertung += (player == Game.Player.WHITE ? 100 : -100);
                }
                if (p == Game.Piece.KING) {
                    wertung += (player == Game.Player.WHITE ? 5000 : -5000);
                }
                // Belagere wertung verringern
                if (p == Game.Piece.WHITE) {
                    // Ordinary pieces only count a neighbour that lies off the outermost ring (x >
                    // 1, x < width - 2 and likewise for y), while the king below checks every
                    // neighbour on the board.
                    if (x > 1) {
                        if (game.getPieceAt(x - 1, y) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -10 : 10;
                        }
                    }
                    if (y > 1) {
                        if (game.getPieceAt(x, y - 1) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -10 : 10;
                        }
                    }
                    if (x < game.getWidth() - 2) {
                        if (game.getPieceAt(x + 1, y) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -10 : 10;
                        }
                    }

                    if (y < game.getHeight() - 2) {
                        if (game.getPieceAt(x, y + 1) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -10 : 10;
                        }
                    }
                }

                // Wenn ein Feind neben dem König ist, andere Wertung
                if (p == Game.Piece.KING) {
                    if (x > 0) {
                        if (game.getPieceAt(x - 1, y) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -50 : 50;
                        }
                    }
                    if (y > 0) {
                        if (game.getPieceAt(x, y - 1) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -50 : 50;
                        }
                    }
                    if (x < game.getWidth() - 1) {
                        if (game.getPieceAt(x + 1, y) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -50 : 50;
                        }
                    }

                    if (y < game.getHeight() - 1) {
                        if (game.getPieceAt(x, y + 1) == Game.Piece.BLACK) {
                            wertung += player == Game.Player.WHITE ? -50 : 50;
                        }
                    }

                }
                if (p == Game.Piece.BLACK) {
                    if (x > 1) {
                        if (game.getPieceAt(x - 1, y) == Game.Piece.WHITE) {
                            wertung += player == Game.Player.BLACK ? -10 : 10;
                        }
                    }
                    if (y > 1) {
                        if (game.getPieceAt(x, y - 1) == Game.Piece.WHITE) {
                            wertung += player == Game.Player.BLACK ? -10 : 10;
                        }
                    }
                    if (x < game.getWidth() - 2) {
                        if (game.getPieceAt(x + 1, y) == Game.Piece.WHITE) {
                            wertung += player == Game.Player.BLACK ? -10 : 10;
                        }
                    }
                    if (y < game.getHeight() - 2) {
                        if (game.getPieceAt(x, y + 1) == Game.Piece.WHITE) {
                            wertung += player == Game.Player.BLACK ? -10 : 10;
                        }
                    }
                }
            }
        }
        return wertung;
    }
}
