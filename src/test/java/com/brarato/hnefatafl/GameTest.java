/*
 * Exercises the rules engine directly, without any activity: positions are built by writing into
 * Game's pieces array and activePlayer field, and moves are played only after being found among
 * generateMoves, so every played move is also proven legal for the side to move. Coordinates are x
 * then y; on the Tablut board the throne is 4:4 and 0:0 is a corner. The later tests replay a
 * fixed sequence of moves to get comparable positions, then check undo, stepping back, save and
 * load, trimming of oversize save data by Storage, and a complete self-played game printed by
 * AI.main.
 */
package com.brarato.hnefatafl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.*;

/** The rules (Game), the save format and the computer (AI) on their own. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** A board of the variant with only the king on it, at the given square. */
    private static Game emptyBoard(Game.Variant v, int kingX, int kingY) {
        // Starts from the variant's opening setup, so width, height and the side to move come from
        // the constructor, then wipes every square; only the board contents change.
        Game g = new Game(v);
        for (int x = 0; x < g.getWidth(); x++)
            for (int y = 0; y < g.getHeight(); y++)
                g.pieces[x][y] = Game.Piece.NONE;
        g.pieces[kingX][kingY] = Game.Piece.KING;
        return g;
    }

    /**
     * Returns the generated move with exactly these from and to squares, or null when it is not a
     * legal move for the side to move; the tests use null as the proof that a move is forbidden.
     */
    private static Game.Move findMove(Game g, int fx, int fy, int tx, int ty) {
        for (Game.Move m : g.generateMoves())
            if (m.from_x == fx && m.from_y == fy && m.to_x == tx && m.to_y == ty)
                return m;
        return null;
    }

    private static void play(Game g, int fx, int fy, int tx, int ty) {
        Game.Move m = findMove(g, fx, fy, tx, ty);
        // Fails with the coordinates in the message instead of passing null to performMove when
        // the move is not legal.
        assertNotNull("legal move " + fx + ":" + fy + " -> " + tx + ":" + ty, m);
        g.performMove(m);
    }

    @Test
    public void everyVariantStartsWithBlackToMoveAndNoPieceLost() {
        for (Game.Variant v : Game.Variant.values()) {
            Game g = new Game(v);
            assertEquals(v.name(), Game.Player.BLACK, g.getActivePlayer());
            assertEquals(v.name(), Game.State.PLAYING, g.getState());
            assertEquals(v.name(), 0, g.numberOfLostPiecesOf(Game.Player.WHITE));
            assertEquals(v.name(), 0, g.numberOfLostPiecesOf(Game.Player.BLACK));
        }
    }

    /**
     * Black moves first in every variant, so the black pieces are the ones tested for movement
     * here. The black piece at 4:1 may stop at 4:3, may not stop on the throne 4:4 but may run
     * through it to 4:8, and cannot pass the white piece at 6:1 to reach 7:1.
     */
    @Test
    public void piecesMoveLikeRooksAndOnlyTheKingStopsOnThroneAndCorners() {
        Game g = emptyBoard(Game.Variant.TABLUT, 2, 0);
        g.pieces[4][1] = Game.Piece.BLACK;
        g.pieces[0][2] = Game.Piece.BLACK;
        g.pieces[6][1] = Game.Piece.WHITE;
        assertNotNull(findMove(g, 4, 1, 4, 3));
        assertNull("no stop on the throne", findMove(g, 4, 1, 4, 4));
        assertNotNull("passes the empty throne", findMove(g, 4, 1, 4, 8));
        assertNull("blocked by a piece", findMove(g, 4, 1, 7, 1));
        assertNull("no diagonal move", findMove(g, 4, 1, 5, 2));
        // The black piece at 0:2 has a clear line to the corner 0:0 but may not stop there, while
        // the king standing at 2:0 may.
        assertNull("no stop on a corner", findMove(g, 0, 2, 0, 0));
        assertNull("only the side to move", findMove(g, 6, 1, 6, 5));
        // Switching activePlayer by hand lets the same board be checked from white's side without
        // playing a black move first.
        g.activePlayer = Game.Player.WHITE;
        assertNotNull("the king may enter a corner", findMove(g, 2, 0, 0, 0));
        g.pieces[2][0] = Game.Piece.NONE;
        g.pieces[4][6] = Game.Piece.KING;
        assertNotNull("the king may stop on the throne", findMove(g, 4, 6, 4, 4));
    }

    /**
     * White 3:8 to 3:6 lands beside three black pieces at once: 2:6 is shut in against 1:6, 4:6
     * against 5:6 and 3:5 against 3:4, so all three go and the capture count is 3.
     */
    @Test
    public void piecesAreTakenBetweenTwoEnemiesACornerOrTheEmptyThroneButNotAgainstTheEdge() {
        Game g = emptyBoard(Game.Variant.TABLUT, 8, 4);
        g.activePlayer = Game.Player.WHITE;
        g.pieces[1][6] = Game.Piece.WHITE;
        g.pieces[2][6] = Game.Piece.BLACK;
        g.pieces[5][6] = Game.Piece.WHITE;
        g.pieces[4][6] = Game.Piece.BLACK;
        g.pieces[3][4] = Game.Piece.WHITE;
        g.pieces[3][5] = Game.Piece.BLACK;
        g.pieces[3][8] = Game.Piece.WHITE;
        play(g, 3, 8, 3, 6);
        assertEquals(Game.Piece.NONE, g.getPieceAt(2, 6));
        assertEquals(Game.Piece.NONE, g.getPieceAt(4, 6));
        assertEquals(Game.Piece.NONE, g.getPieceAt(3, 5));
        assertEquals("several at once", 3, g.capturedPiecesWithLastMove());

        // White 2:5 to 2:0 lands beside the black piece at 1:0, whose other neighbour along that
        // line is the corner 0:0, so the corner acts as the second enemy.
        g = emptyBoard(Game.Variant.TABLUT, 8, 4);
        g.activePlayer = Game.Player.WHITE;
        g.pieces[1][0] = Game.Piece.BLACK;
        g.pieces[4][3] = Game.Piece.BLACK;
        g.pieces[0][5] = Game.Piece.BLACK;
        g.pieces[2][5] = Game.Piece.WHITE;
        play(g, 2, 5, 2, 0);
        assertEquals("against a corner", Game.Piece.NONE, g.getPieceAt(1, 0));
        assertTrue(g.lastMoveWasACaptureAtACorner());
        // Each performed move hands the turn to black, so white is given the move again before
        // each further check on the same board.
        g.activePlayer = Game.Player.WHITE;
        g.pieces[7][2] = Game.Piece.WHITE;
        // 7:2 to 4:2 shuts the black piece at 4:3 in against the empty throne at 4:4.
        play(g, 7, 2, 4, 2);
        assertEquals("against the empty throne", Game.Piece.NONE, g.getPieceAt(4, 3));
        g.activePlayer = Game.Player.WHITE;
        g.pieces[1][8] = Game.Piece.WHITE;
        // 1:8 to 1:5 lands beside the black piece at 0:5, whose far side is off the board, so the
        // piece stays.
        play(g, 1, 8, 1, 5);
        assertEquals("never against the edge", Game.Piece.BLACK, g.getPieceAt(0, 5));
    }

    /**
     * First the king at 4:6 is the far piece and white 6:8 to 6:6 closes the other side of black
     * 5:6; then the king moves 8:2 to 6:2 beside black 5:2 with white at 4:2 behind it. In both
     * cases the black piece stays.
     */
    @Test
    public void theKingTakesNoPartInACapture() {
        Game g = emptyBoard(Game.Variant.TABLUT, 4, 6);
        g.activePlayer = Game.Player.WHITE;
        g.pieces[5][6] = Game.Piece.BLACK;
        g.pieces[6][8] = Game.Piece.WHITE;
        play(g, 6, 8, 6, 6);
        assertEquals("not as the anvil", Game.Piece.BLACK, g.getPieceAt(5, 6));
        g = emptyBoard(Game.Variant.TABLUT, 8, 2);
        g.activePlayer = Game.Player.WHITE;
        g.pieces[5][2] = Game.Piece.BLACK;
        g.pieces[4][2] = Game.Piece.WHITE;
        play(g, 8, 2, 6, 2);
        assertEquals("not as the hammer", Game.Piece.BLACK, g.getPieceAt(5, 2));
    }

    /**
     * White surrounding the king on all four sides leaves it on the board. Black then closes three
     * sides with 2:5 to 2:3, and after white's turn is skipped by setting activePlayer, 5:1 to 2:1
     * closes the fourth, which removes the king and ends the game for black.
     */
    @Test
    public void theKingIsTakenOnlyByBlackAndOnlyWhenClosedInOnFourSides() {
        Game g = emptyBoard(Game.Variant.TABLUT, 2, 2);
        g.activePlayer = Game.Player.WHITE;
        g.pieces[1][2] = g.pieces[3][2] = g.pieces[2][3] = g.pieces[5][1] = Game.Piece.WHITE;
        play(g, 5, 1, 2, 1);
        assertEquals("not by white", Game.Piece.KING, g.getPieceAt(2, 2));

        g = emptyBoard(Game.Variant.TABLUT, 2, 2);
        g.pieces[1][2] = Game.Piece.BLACK;
        g.pieces[3][2] = Game.Piece.BLACK;
        g.pieces[2][5] = Game.Piece.BLACK;
        g.pieces[5][1] = Game.Piece.BLACK;
        g.pieces[8][8] = Game.Piece.WHITE;
        play(g, 2, 5, 2, 3);
        assertEquals("three sides are not enough", Game.Piece.KING, g.getPieceAt(2, 2));
        g.activePlayer = Game.Player.BLACK;
        play(g, 5, 1, 2, 1);
        assertEquals(Game.Piece.NONE, g.getPieceAt(2, 2));
        assertTrue(g.lastMoveKingWasCaptured());
        assertEquals(Game.State.BLACK_WON, g.getState());

        // With the king at 0:4 on the edge, black at 0:3, 1:4 and the arriving 0:5 close the three
        // sides on the board, and the edge counts as the fourth.
        g = emptyBoard(Game.Variant.TABLUT, 0, 4);
        g.pieces[0][3] = Game.Piece.BLACK;
        g.pieces[1][4] = Game.Piece.BLACK;
        g.pieces[2][5] = Game.Piece.BLACK;
        play(g, 2, 5, 0, 5);
        assertEquals("the edge closes a side", Game.State.BLACK_WON, g.getState());
    }

    /**
     * The king reaching the corner 0:0 wins for white, and once the game is over no moves are
     * generated for anyone.
     */
    @Test
    public void whiteWinsInACornerAndASideWithoutAMoveLoses() {
        Game g = emptyBoard(Game.Variant.TABLUT, 0, 3);
        g.pieces[5][5] = Game.Piece.BLACK;
        g.activePlayer = Game.Player.WHITE;
        play(g, 0, 3, 0, 0);
        assertEquals(Game.State.WHITE_WON, g.getState());
        assertTrue(g.generateMoves().isEmpty());

        // White 1:5 to 1:1 lands beside black 0:1, whose far side is the edge, so it is not taken;
        // black's only piece then has the corner 0:0, which it may not enter, and white pieces at
        // 1:1 and 0:2 around it, so black has no move and white wins.
        g = emptyBoard(Game.Variant.TABLUT, 6, 6);
        g.pieces[0][1] = Game.Piece.BLACK;
        g.pieces[0][2] = Game.Piece.WHITE;
        g.pieces[1][5] = Game.Piece.WHITE;
        g.activePlayer = Game.Player.WHITE;
        play(g, 1, 5, 1, 1);
        assertEquals(Game.Piece.BLACK, g.getPieceAt(0, 1));
        assertEquals(Game.State.WHITE_WON, g.getState());
    }

    /**
     * Plays up to the given number of moves by taking the generated move at index 0, 1, 2, 0, ...
     * in turn, stopping early once the game ends; because the choice depends only on the move
     * count, two calls with the same count give positions that can be compared. Each position
     * played through must have at least three legal moves.
     */
    private static Game playedGame(int moves) {
        Game g = new Game(Game.Variant.TABLUT);
        for (int i = 0; i < moves && g.getState() == Game.State.PLAYING; i++)
            g.performMove(g.generateMoves().get(i % 3));
        return g;
    }

    /**
     * Compares every square, the side to move and the last move by its debug string; both games
     * must have a last move, as getLastMove is dereferenced on each.
     */
    private static void assertSamePosition(Game expected, Game actual) {
        for (int x = 0; x < expected.getWidth(); x++)
            for (int y = 0; y < expected.getHeight(); y++)
                assertEquals(expected.getPieceAt(x, y), actual.getPieceAt(x, y));
        assertEquals(expected.getActivePlayer(), actual.getActivePlayer());
        assertEquals(expected.getLastMove().toDebugString(), actual.getLastMove().toDebugString());
    }

    /**
     * setOffset(1) shows the position one move back while keeping the third move as the next one;
     * an offset of 4 with only three moves is not taken and the offset stays 1, and offset 0
     * returns to the latest position with all three moves still there.
     */
    @Test
    public void undoTakesBackOneMoveButNotTheStartAndSteppingBackKeepsEveryMove() {
        Game g = playedGame(3);
        Game.Move third = g.getLastMove();
        g.setOffset(1);
        assertSame("the move stepped over is shown next", third, g.getNextMove());
        assertSamePosition(playedGame(2), g);
        g.setOffset(4);
        assertEquals("not before the start", 1, g.getOffset());
        g.setOffset(0);
        assertSamePosition(playedGame(3), g);
        assertEquals(3, g.numberOfMoves());

        // Undo, unlike stepping back, drops the move: three moves become two. The fourth undo in a
        // row finds no move left, so the game stays at the opening with black to move and the king
        // on 4:4.
        g.undo();
        assertSamePosition(playedGame(2), g);
        assertEquals(2, g.numberOfMoves());
        g.undo();
        g.undo();
        g.undo();
        assertEquals(0, g.numberOfMoves());
        assertNull(g.getLastMove());
        assertEquals(Game.Player.BLACK, g.getActivePlayer());
        assertEquals(Game.Piece.KING, g.getPieceAt(4, 4));
    }

    @Test
    public void aSavedGameLoadsIntoTheSameVariantOnly() throws Throwable {
        Game g = playedGame(5);
        Game loaded = new Game(Game.Variant.TABLUT);
        loaded.load(g.save());
        assertSamePosition(g, loaded);
        assertEquals(5, loaded.numberOfMoves());
        try {
            new Game(Game.Variant.BRANDUBH).load(g.save());
            fail("a Tablut save was loaded into Brandubh");
        } catch (Game.WrongVariantException expected) {
        }
    }

    @Test
    public void oversizeMatchDataIsTrimmedToWholeStates() throws Throwable {
        Game g = playedGame(20);
        byte[] data = g.save();
        Storage storage = Storage.getInstance(RuntimeEnvironment.getApplication());
        byte[] trimmed = storage.checkSize(data, g.getSizeOfSingleState(), 1000);
        assertTrue(trimmed.length <= 1000);
        Game loaded = new Game(Game.Variant.TABLUT);
        loaded.load(trimmed);
        assertSamePosition(g, loaded);
        assertTrue(loaded.numberOfMoves() < g.numberOfMoves());
        assertSame(data, storage.checkSize(data, g.getSizeOfSingleState(), data.length + 1));
    }

    /**
     * AI.main plays a game against itself and prints to standard output, so the output is
     * redirected into a buffer for the run and the original stream is put back in the finally
     * block even if the game throws.
     */
    @Test
    public void theComputerPlaysAWholeGameAgainstItself() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            AI.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\n");
        // More than two printed lines, a move arrow on the first and a state name ending in _WON
        // on the last show that moves were played and the game reached a winner.
        assertTrue(lines.length > 2);
        assertTrue(lines[0].contains(" -> "));
        assertTrue(lines[lines.length - 1].endsWith("_WON"));
    }
}
