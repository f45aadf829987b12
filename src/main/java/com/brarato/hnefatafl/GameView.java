/*
 * Custom Android view that draws a hnefatafl board from the shared Game held in Storage, turns
 * taps into moves and animates each new move. Touches are mapped through the offsets and field
 * size computed in onDraw. A first tap on one of the active side's pieces selects it, and a second
 * tap performs a matching generated move and runs animateMove. When that animation ends, checkAI
 * starts a background task asking Storage to move any AI players, and a successful AI move
 * triggers another animation, so consecutive AI moves chain through the animator's end callback.
 * Listener.moved is called after every human or AI move.
 */
package com.brarato.hnefatafl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;

public class GameView extends View {
    /**
     * Called on the UI thread after a human move has been performed or after the AI task reports a
     * move.
     */
    public interface Listener {
        void moved();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    Paint blackPiece;
    Paint whitePiece;
    Paint whitePieceBorder;
    Paint fieldPaint;
    Paint borderPaint;
    Paint selectedTilePaint;
    Paint imagePaint;
    Game game;
    float fieldSize;
    Bitmap board;
    ValueAnimator animator;
    ValueAnimator animatorNext;
    /**
     * Last move handed to the main animator, compared by reference with the game's last move so
     * the same move object is not animated again while this stays set; it is cleared when the
     * animation ends.
     */
    public Game.Move lastAnimatedMove;
    public Game.Move nextAnimatedMove;
    /**
     * Left and top edge of the grid in view pixels, set in onDraw and reused by onTouchEvent, so
     * taps map correctly only after a draw has happened.
     */
    float xOffset, yOffset;
    private Bitmap bitmapBlackPiece;
    private Bitmap bitmapWhitePiece;
    private Bitmap bitmapKingPiece;
    /**
     * Grid coordinates of the selected piece, or -1 for both when nothing is selected.
     */
    int selectedX, selectedY;
    Listener listener;
    /**
     * Pending background AI move search, set to null by its own onPostExecute.
     */
    private AsyncTask<Integer, Integer, Boolean> mAITask;

    public GameView(Context context) {
        super(context);
        init();
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Converts the tap to board-relative pixels using the offsets from the last draw.
        float xClicked = event.getX() - xOffset;
        float yClicked = event.getY() - yOffset;

        // Only the release is acted on; every other action returns true so the view keeps
        // receiving the gesture up to ACTION_UP.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(mayMove()) {
                //check within board
                if (xClicked < 0 || yClicked < 0 || xClicked >= fieldSize * game.getWidth() || yClicked >= fieldSize * game.getHeight()) {
                    // A release outside the grid only clears the selection.
                    selectedX = -1;
                    selectedY = -1;
                    invalidate();
                    return false;
                }
                //get field
                int x = (int) (xClicked / fieldSize);
                // Truncating division gives the square index: with fieldSize 100, a tap 250 pixels
                // into the grid lands on index 2.
                int y = (int) (yClicked / fieldSize);
                //get piece at x,y
                Game.Piece piece = game.getPieceAt(x, y);
                // With a piece already selected, this tap is a target. Only a target found among
                // the generated moves is played, and any other tap just drops the selection.
                if (selectedX != -1) {
                    //if moving possible, move it and make AI move, if AI enabled
                    List<Game.Move> res = game.generateMoves();
                    for (Game.Move m : res) {
                        if (m.from_y == selectedY && m.from_x == selectedX
                                && m.to_x == x && m.to_y == y) {
                            Log.d("TAFL", "We have the correct game: " + (game == Storage.getInstance().getGame()));
                            game.performMove(m);
                            animateMove();
                            selectedX = -1;
                            selectedY = -1;
                            // Marks that the local side has moved; in an online game mayMove
                            // refuses further input while this stays set.
                            Storage.getInstance().moved = true;
                            if(listener != null) listener.moved();
                            invalidate();
                            break;
                        }
                    }
                    selectedX = -1;
                    selectedY = -1;
                    invalidate();
                    return false;
                } else {
                    // With nothing selected, a piece is selected only if it belongs to the active
                    // side: white pieces and the king for white, black pieces for black. Tapping
                    // any other piece clears the selection.
                    if (piece != Game.Piece.NONE) {
                        if ((piece == Game.Piece.WHITE || piece == Game.Piece.KING) && game.getActivePlayer() == Game.Player.WHITE) {
                            selectedY = y;
                            selectedX = x;
                            invalidate();
                        } else if(piece == Game.Piece.BLACK && game.getActivePlayer() == Game.Player.BLACK) {
                            selectedY = y;
                            selectedX = x;
                            invalidate();
                        } else {
                            selectedX = -1;
                            selectedY = -1;
                            invalidate();
                        }
                    } else {

                        // A tap on an empty square with nothing selected changes nothing.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts an AI search only when getOffset is 0 and the game is still PLAYING; any earlier task
     * is cancelled first.
     */
    private void checkAI() {
        if(game.getOffset() == 0 && game.getState() == Game.State.PLAYING) {
            if(mAITask != null) cancelAI();
            //game is playing, let the AIs move
            mAITask = new AsyncTask<Integer, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(Integer... params) {
                    // Runs off the UI thread; the task is passed on so the move search can see
                    // cancellation.
                    //move AI by asking our storage
                    return Storage.getInstance(null).moveAIs(this);
                }

                // Runs on the UI thread. A true result means an AI moved, so the listener is told
                // and the move is animated, and the end of that animation calls checkAI again for
                // the next AI turn.
                @Override
                protected void onPostExecute(Boolean result) {
                    mAITask = null;
                    //remove old AsyncTask pointer
                    //if it has moved, update views
                    if (result) {
                        if(listener != null) listener.moved();
                        animateMove();
                    }
                }
            }.execute(null, null);
        }
    }

    public void cancelAI()
    {
        if(mAITask != null) mAITask.cancel(true);
    }

    /**
     * Input is accepted only when the active player is a local human and, in an online game,
     * neither the moved nor the sent flag of Storage is set; a Storage state error also blocks
     * input.
     */
    private boolean mayMove() {
        //get current player
        boolean controlled = Storage.getInstance(null).isLocalHuman(game.activePlayer);
        try {
            if (Storage.getInstance().isOnlineGame())
            {
                if(Storage.getInstance().moved) controlled = false;
                else if(Storage.getInstance().sent) controlled = false;
            }
        } catch (Storage.InvalidStateException e) {
            e.printStackTrace();
            controlled = false;
        }
        //if current player is local human
        return controlled;
    }


    /**
     * Runs from every constructor and again from onDraw whenever the field size changes, so each
     * run rebuilds the paints and animators, resets the selection, fetches the game again and
     * reloads and rescales the piece bitmaps.
     */
    private void init() {
        // The layout editor gets a fresh Tablut game instead of reading from Storage.
        if(isInEditMode()) {
            game = new Game(Game.Variant.TABLUT);
        }  else {
            //Obtain Game from Storage.
            game = Storage.getInstance(null).getGame();
        }
        // Leaves one field of border on each side: for a 9 by 9 board in a 1100 by 1000 view,
        // min(1100/11, 1000/11) gives about 90.9 pixels. Inside a constructor the view has no size
        // yet, so this comes out as 0.
        fieldSize = Math.min(getWidth() / (game.getWidth() + 2f), getHeight() / (game.getHeight() + 2f));
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f);
        borderPaint.setColor(0xFF000000);
        fieldPaint = new Paint();
        fieldPaint.setStyle(Paint.Style.FILL);
        fieldPaint.setColor(0xFFFFFFFF);
        whitePieceBorder = new Paint();
        whitePieceBorder.setStyle(Paint.Style.STROKE);
        whitePieceBorder.setColor(0xFF000000);
        whitePieceBorder.setStrokeWidth(1f);
        blackPiece = new Paint();
        blackPiece.setStyle(Paint.Style.FILL);
        blackPiece.setColor(0xFF000000);
        whitePiece = new Paint();
        whitePiece.setStyle(Paint.Style.FILL);
        whitePiece.setColor(0xFFFFFFFF);
        selectedTilePaint = new Paint();
        selectedTilePaint.setStyle(Paint.Style.FILL);
        selectedTilePaint.setStrokeWidth(1f);
        selectedTilePaint.setColor(Color.argb(100, 255, 0, 0));
        selectedX = -1;
        selectedY = -1;
        board = Storage.getInstance(getContext()).board_tablut;
        // One-second linear animation from 0 to 1; each frame invalidates so that onDraw can slide
        // the last moved piece.
        animator = new ValueAnimator();
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setFloatValues(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end of the move animation is what lets AI players take their turn.
                checkAI();
                lastAnimatedMove = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Same timing for the next-move animation, which has no end listener and so never triggers
        // the AI.
        animatorNext = new ValueAnimator();
        animatorNext.setDuration(1000);
        animatorNext.setInterpolator(new LinearInterpolator());
        animatorNext.setFloatValues(0f, 1f);
        animatorNext.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });

        //Pre-load bitmaps
        bitmapBlackPiece = Storage.getInstance().getPiece(Game.Piece.BLACK);
        bitmapWhitePiece = Storage.getInstance().getPiece(Game.Piece.WHITE);
        bitmapKingPiece = Storage.getInstance().getPiece(Game.Piece.KING);
        // Scaling is skipped while fieldSize is still 0; the resize path through onDraw scales the
        // bitmaps later.
        rescalePieces();
        animateMove();
        checkAI();
    }

    private void rescalePieces() {
        // createScaledBitmap needs positive sizes, so nothing is scaled before the view has been
        // measured.
        if(bitmapBlackPiece == null || bitmapWhitePiece == null || bitmapKingPiece == null) return;
        if(fieldSize <= 0) return;
        bitmapBlackPiece = Bitmap.createScaledBitmap(bitmapBlackPiece, (int) fieldSize, (int) fieldSize, true);
        bitmapWhitePiece = Bitmap.createScaledBitmap(bitmapWhitePiece, (int) fieldSize, (int) fieldSize, true);
        bitmapKingPiece = Bitmap.createScaledBitmap(bitmapKingPiece, (int) fieldSize, (int) fieldSize, true);
    }

    public void animateNextMove() {
        // Starts only for a new, non-null next move and never restarts an animation that is still
        // running.
        if(nextAnimatedMove != game.getNextMove() && game.getNextMove() != null && !animatorNext.isRunning()) {
            nextAnimatedMove = game.getNextMove();
            animatorNext.setCurrentPlayTime(0);
            animatorNext.start();
            invalidate();
        }
    }

    public void animateMove() {
        // Starts only for a last move not yet animated and only when no animation is running;
        // setCurrentPlayTime(0) rewinds the animator before the restart.
        if(lastAnimatedMove != game.getLastMove() && game.getLastMove() != null && !animator.isRunning()) {
            lastAnimatedMove = game.getLastMove();
            animator.setCurrentPlayTime(0);
            animator.start();
            invalidate();
        }
    }

    /**
     * Picks up the game Storage currently holds, lets any AI that is due start moving, and
     * redraws.
     */
    public void updateGame() {
        game = Storage.getInstance().getGame();
        checkAI();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float oldFieldSize = fieldSize;
        // Recomputed on every draw. A change, such as the first real layout after 0, reruns init
        // so the bitmaps match the new size.
        fieldSize = Math.min(getWidth() / (game.getWidth() + 2f), getHeight() / (game.getHeight() + 2f));
        if(oldFieldSize != fieldSize) {
            init();
        }
        board = Storage.getInstance(getContext()).getBoard(game.getVariant());

        // Centres the grid horizontally and leaves one field of margin at the top. The board image
        // is drawn one field up and to the left so its border surrounds the grid, and then the
        // origin moves to the grid's top-left corner.
        xOffset = (getWidth() - fieldSize * game.getWidth()) / 2f;
        yOffset = fieldSize;
        canvas.translate(xOffset - fieldSize, yOffset - fieldSize);
        if(board != null && board.getWidth() > 0) canvas.drawBitmap(board, 0, 0, imagePaint);
        canvas.translate(fieldSize, fieldSize);

        Game.Move lastMove = game.getLastMove();
        Game.Move nextMove = game.getNextMove();
        for(int x = 0; x < game.getWidth(); x++) {
            for(int y = 0; y < game.getHeight(); y++) {
                canvas.save();
                canvas.translate(x * fieldSize, y * fieldSize);
                if(x == selectedX && y == selectedY) canvas.drawRect(0,0,fieldSize,fieldSize,selectedTilePaint);
                // While the animator runs, the piece already on the target square is drawn shifted
                // back toward its start by the remaining fraction. For a move from column 2 to 5
                // with fieldSize 100 at value 0.25, tx is -3*100*0.75 = -225, so the piece appears
                // at 2.75 columns.
                if(lastMove != null && animator.isRunning() && lastMove.to_x == x && lastMove.to_y == y) {
                    float tx = -(lastMove.to_x - lastMove.from_x);
                    tx *= fieldSize;
                    tx *= (1 - (Float) animator.getAnimatedValue());
                    float ty = -(lastMove.to_y - lastMove.from_y);
                    ty *= fieldSize;
                    canvas.translate(tx, ty * (1 - (Float) animator.getAnimatedValue()));
                }
                // The next move's piece, still on its from square, is drawn shifted toward its
                // target by the remaining fraction, so it starts at the target and slides back to
                // its own square as the value rises.
                if(nextMove != null && animatorNext.isRunning() && nextMove.from_x == x && nextMove.from_y == y) {
                    float tx = -(nextMove.from_x - nextMove.to_x);
                    tx *= fieldSize;
                    tx *= (1 - (Float) animatorNext.getAnimatedValue());
                    float ty = -(nextMove.from_y - nextMove.to_y);
                    ty *= fieldSize;
                    canvas.translate(tx, ty * (1 - (Float) animatorNext.getAnimatedValue()));
                }
                Game.Piece piece = game.getPieceAt(x, y);
                drawPiece(canvas, piece);
                canvas.restore();
            }
        }
        // Pieces captured by the move are redrawn on the four neighbours of the target until the
        // animation ends; a NONE entry draws nothing.
        if(animator.isRunning() && lastMove != null) {
            //draw pieces vanishing
            canvas.save();
            canvas.translate((lastMove.to_x + 1) * fieldSize, lastMove.to_y * fieldSize);
            drawPiece(canvas, lastMove.captures_right);
            canvas.restore();
            canvas.save();
            canvas.translate(lastMove.to_x * fieldSize, (lastMove.to_y + 1) * fieldSize);
            drawPiece(canvas, lastMove.captures_down);
            canvas.restore();
            canvas.save();
            canvas.translate((lastMove.to_x - 1) * fieldSize, lastMove.to_y * fieldSize);
            drawPiece(canvas, lastMove.captures_left);
            canvas.restore();
            canvas.save();
            canvas.translate(lastMove.to_x * fieldSize, (lastMove.to_y - 1) * fieldSize);
            drawPiece(canvas, lastMove.captures_up);
            canvas.restore();
        }
        // Highlights every target square the selected piece can reach, using the same tint as the
        // selection.
        if(selectedX != -1 && selectedY != -1) {
            List<Game.Move> res = game.generateMoves();
            for (Game.Move m : res)
                if (m.from_x == selectedX && m.from_y == selectedY) {
                    canvas.save();
                    canvas.translate(m.to_x * fieldSize, m.to_y * fieldSize);
                    canvas.drawRect(0, 0, fieldSize, fieldSize, selectedTilePaint);
                    canvas.restore();
                }
        }
    }

    private void drawPiece(Canvas canvas, Game.Piece piece) {
        // NONE and any other value draw nothing, and a piece whose bitmap is missing is skipped.
        switch(piece) {
            case BLACK:
                if(bitmapBlackPiece != null) canvas.drawBitmap(bitmapBlackPiece, 0, 0, imagePaint);
                break;
            case WHITE:
                if(bitmapWhitePiece != null) canvas.drawBitmap(bitmapWhitePiece, 0, 0, imagePaint);
                break;
            case KING:
                if(bitmapKingPiece != null) canvas.drawBitmap(bitmapKingPiece, 0, 0, imagePaint);

                break;
            default:

        }
    }
}
