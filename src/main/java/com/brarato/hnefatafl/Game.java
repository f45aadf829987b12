/*
 * Holds a tafl board game: builds the start position for a chosen variant, generates legal sliding
 * moves, works out captures when a Move is created, and applies them. Each applied move pushes a
 * byte snapshot of the whole position onto gameStates. Undo, stepping back with setOffset,
 * cloning, and save/load all read or write those snapshots rather than replaying moves. A Move
 * must be created while the board still shows the position before it, because its constructor
 * reads the moving piece and its neighbours from the live board. Black moves first; white moves
 * its pieces and the King.
 */
package com.brarato.hnefatafl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Game {
	/**
	 * Checked exception, since it extends Throwable. loadField throws it when a board slice does
	 * not hold exactly width*height bytes, and the callers shown either catch it or declare it.
	 */
	public class WrongDataSizeException extends Throwable {

        public WrongDataSizeException(int size, int widthHeight) {
        }
    }

    /**
     * Checked exception thrown by load when the first byte of saved data is not the ordinal of
     * this game's variant.
     */
    public class WrongVariantException extends Throwable{

        public WrongVariantException(int variant, int ordinal) {
        }
    }

    /**
     * Ordinals are written as the first byte of save() and compared in load, so reordering or
     * inserting constants makes earlier saved data fail to load.
     */
    enum Variant {
		TABLUT, ARD_RI, BRANDUBH, TAWLBWRDD, ALEA_EVANGELII, HNEFATAFL, TABLUT_FIX
	}

	enum FieldType {
		NORMAL, THRONE, CORNER
	}

	/**
	 * Ordinals are the stored byte values for board squares and captures in every snapshot, so
	 * this order must stay fixed. NONE being 0 also lets a zeroed capture byte mean no capture.
	 */
	enum Piece {
		NONE, BLACK, WHITE, KING
	}

	/**
	 * The ordinal is byte 0 of each snapshot.
	 */
	enum Player {
		WHITE, BLACK
	}

	/**
	 * The ordinal is byte 1 of each snapshot.
	 */
	enum State {
		PLAYING, WHITE_WON, BLACK_WON
	}

	/**
	 * A move from one square to another, plus the kind of piece it captures in each of the four
	 * directions around the destination. Captures are computed once, in the constructor, against
	 * the board as it is when the Move is made.
	 */
	public class Move {

		/**
		 * Each holds the kind of piece taken on that side of the destination, or NONE. performMove
		 * clears those squares and the query methods read these fields.
		 */
		Piece captures_right;
		Piece captures_left;
		Piece captures_up;
		Piece captures_down;
		int from_x;
		int from_y;
        int to_x;
        int to_y;
		Piece piece;

		public Move(int fx, int fy, int tx, int ty) {
			captures_right = Piece.NONE;
			captures_left = Piece.NONE;
			captures_up = Piece.NONE;
			captures_down = Piece.NONE;
			from_x = fx;
			from_y = fy;
			to_x = tx;
			to_y = ty;

			// Read from the live board, so the Move must be built before performMove empties the
			// origin square.
			piece = pieces[fx][fy];

			if (piece == Piece.KING) {
				// King hasn't to be checked

			} else {
				// check for capture below
				if (ty + 1 < height) {
					// Down is +y. The neighbour below the destination is the possible victim. It
					// must differ from the mover, and the next test stops a white piece from
					// taking the King, so only black can capture it.
					Piece other = pieces[tx][ty + 1];
					if (other != Piece.NONE && other != piece) {
						// to be captured, a King can only be captured my black
						// (generally)
						if (other != Piece.KING || piece == Piece.BLACK) {
							// Starts true and is narrowed with &= once the square beyond the
							// victim has passed the test below.
							boolean capture = true;
							// target has to be the edge, a CORNER, an empty throne or our own color
							if (ty + 2 == height || pieces[tx][ty + 2] == piece
									|| field[tx][ty + 2] == FieldType.CORNER
									|| (field[tx][ty + 2] == FieldType.THRONE && pieces[tx][ty + 2] == Piece.NONE)) {
								// a King can always be capture next to the edge
								// if other who captures
								// is within the boundaries, he can capture the
								// King
								if (other == Piece.KING) {
									// A King also needs both squares beside it on its own row
									// closed by the edge, a black piece, a corner, or a throne,
									// occupied or not. Example on 9x9: King at (4,8), black moving
									// to (4,7); the edge is the anvil, and (3,8) and (5,8) must
									// both be black.
									capture &= tx + 1 == width
										|| pieces[tx + 1][ty + 1] == piece
										|| field[tx + 1][ty + 1] == FieldType.CORNER
										|| field[tx + 1][ty + 1] == FieldType.THRONE;
									// tx - 1 == -1 is tested first, so the array is never indexed
									// at -1 when the King is on the left edge.
									capture &= (tx - 1 == -1)
											|| pieces[tx - 1][ty + 1] == piece
											|| field[tx - 1][ty + 1] == FieldType.CORNER
											|| field[tx - 1][ty + 1] == FieldType.THRONE;
								} else {
									// For ordinary pieces the edge is not an anvil, so the capture
									// is withdrawn when the square beyond is off the board. Only
									// an own piece, a corner, or an empty throne there counts.
									capture &= (ty + 2 != height);
								}

								// Only the kind of piece is stored; its square follows from the
								// direction.
								if (capture)
									captures_down = other;
							}
						}
					}
				}
				// check for capture above
				if (ty - 1 >= 0) {
					// Mirror of the downward check with y decreasing; the same rules apply.
					Piece other = pieces[tx][ty - 1];
					if (other != Piece.NONE && other != piece) {
						// to be captured, a King can only be captured my black
						// (generally)
						if (other != Piece.KING || piece == Piece.BLACK) {
							boolean capture = true;

							// ty - 2 < 0 plays the role of the edge here and also keeps the later
							// indices in range.
							if (ty - 2 < 0 || pieces[tx][ty - 2] == piece
									|| field[tx][ty - 2] == FieldType.CORNER
									|| ((field[tx][ty - 2] == FieldType.THRONE && pieces[tx][ty - 2] == Piece.NONE))) {
								if (other == Piece.KING) {
									capture &= tx + 1 == width
										|| pieces[tx + 1][ty - 1] == piece
										|| field[tx + 1][ty - 1] == FieldType.CORNER
										|| field[tx + 1][ty - 1] == FieldType.THRONE;
									capture &= (tx - 1 == -1)
											|| pieces[tx - 1][ty - 1] == piece
											|| field[tx - 1][ty - 1] == FieldType.CORNER
											|| field[tx - 1][ty - 1] == FieldType.THRONE;
								} else {
									// The same edge exclusion for ordinary pieces as in the
									// downward check.
									capture &= (ty - 2 >= 0);
								}
								if (capture)
									captures_up = other;
							}
						}
					}
				}
				// check for capture to the right
				if (tx + 1 < width) {
					// Horizontal checks use the same rules. The King's flanking squares come from
					// the victim's column, above and below, instead of its row.
					Piece other = pieces[tx + 1][ty];
					if (other != Piece.NONE && other != piece) {
						// to be captured, a King can only be captured my black
						// (generally)
						if (other != Piece.KING || piece == Piece.BLACK) {
							boolean capture = true;

							if (tx + 2 == width || pieces[tx + 2][ty] == piece
									|| field[tx + 2][ty] == FieldType.CORNER
									|| ((field[tx + 2][ty] == FieldType.THRONE && pieces[tx + 2][ty] == Piece.NONE))) {
								if (other == Piece.KING) {
									// ty + 1 == height short-circuits before pieces[tx + 1][ty +
									// 1] would read past the bottom row.
									capture &= ty + 1 == height
										|| pieces[tx + 1][ty + 1] == piece
										|| field[tx + 1][ty + 1] == FieldType.CORNER
										|| field[tx + 1][ty + 1] == FieldType.THRONE;
									capture &= (ty - 1 == -1)
											|| pieces[tx + 1][ty - 1] == piece
											|| field[tx + 1][ty - 1] == FieldType.CORNER
											|| field[tx + 1][ty - 1] == FieldType.THRONE;
								} else {
									capture &= (tx + 2 != width);
								}
								if (capture)
									captures_right = other;
							}
						}
					}
				}
				// check for capture to the left
				if (tx - 1 >= 0) {
					// Leftward check: the victim sits at tx - 1 and the anvil square at tx - 2.
					Piece other = pieces[tx - 1][ty];
					if (other != Piece.NONE && other != piece) {
						// to be captured, a King can only be captured my black
						// (generally)
						if (other != Piece.KING || piece == Piece.BLACK) {
							boolean capture = true;

							if (tx - 2 < 0 || pieces[tx - 2][ty] == piece
									|| field[tx - 2][ty] == FieldType.CORNER
									|| ((field[tx - 2][ty] == FieldType.THRONE) && (pieces[tx - 2][ty] == Piece.NONE))) {
								if (other == Piece.KING) {
									capture &= ty + 1 == height
										|| pieces[tx - 1][ty + 1] == piece
										|| field[tx - 1][ty + 1] == FieldType.CORNER
										|| field[tx - 1][ty + 1] == FieldType.THRONE;
									capture &= (ty - 1 == -1)
											|| pieces[tx - 1][ty - 1] == piece
											|| field[tx - 1][ty - 1] == FieldType.CORNER
											|| field[tx - 1][ty - 1] == FieldType.THRONE;
								} else {
									capture &= (tx - 2 >= 0);
								}
								if (capture)
									captures_left = other;
							}
						}
					}
				}

			}
		}

		/**
		 * Formats the move as, for example, 4:0 -> 4:3; captures are not shown.
		 */
		String toDebugString() {
			return from_x + ":" + from_y + " -> " + to_x + ":" + to_y;
		}

	}

	/**
	 * Board size in squares; every variant set up here is square with an odd side.
	 */
	int height;
	int width;
	private Variant variant;
	/**
	 * field is fixed after construction; pieces is rewritten by moves and by every snapshot load.
	 */
	FieldType[][] field;
	Piece[][] pieces;
	/**
	 * Side whose turn it is. performMove switches it before the game state is recomputed.
	 */
	Player activePlayer;
	/**
	 * Move that produced the shown snapshot, or null for the start position. The capture queries
	 * below read it.
	 */
	Move lastMove;
	State state;
	/**
	 * Move leading forward from the shown position. undo sets it, and setOffset sets it when
	 * stepping back by one; it is null otherwise.
	 */
	Move nextMove;
	/**
	 * How many snapshots back from the newest one the board is showing; 0 means the newest.
	 */
	private int offset;
	/**
	 * Position snapshots, oldest first. The constructor pushes the start position, and the
	 * snapshot size is taken from entry 0.
	 */
	List<byte[]> gameStates;

	/**
	 * Sets the board size for the variant, marks the four corners and the centre throne, places
	 * the starting pieces, and pushes the start position as the first snapshot.
	 */
	public Game(Variant v) {
		// TABLUT_FIX is played as TABLUT, the same folding Storage applies to variant numbers.
		variant = v == Variant.TABLUT_FIX ? Variant.TABLUT : v;
		switch (variant) {
		case TABLUT:
			height = 9;
			width = 9;
			break;
		case ARD_RI:
			height = 7;
			width = 7;
			break;
		case BRANDUBH:
			height = 7;
			width = 7;
			break;
		case TAWLBWRDD:
			height = 11;
			width = 11;
			break;
		case ALEA_EVANGELII:
			height = 19;
			width = 19;
			break;
		case HNEFATAFL:
			height = 11;
			width = 11;
			break;
		default:
			break;
		}
		// Arrays are indexed [x][y].
		field = new FieldType[width][height];
		pieces = new Piece[width][height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				field[x][y] = FieldType.NORMAL;
				pieces[x][y] = Piece.NONE;
			}
		field[0][0] = FieldType.CORNER;
		field[width - 1][0] = FieldType.CORNER;
		field[0][height - 1] = FieldType.CORNER;
		field[width - 1][height - 1] = FieldType.CORNER;
		// Integer halving finds the centre of these odd-sized boards, for example (4,4) on 9x9,
		// where each setup places the King.
		field[width / 2][height / 2] = FieldType.THRONE;
		switch (variant) {
		case TABLUT:
			// left
			pieces[0][3] = pieces[0][4] = pieces[0][5] = pieces[1][4] = Piece.BLACK;
			// right
			pieces[8][3] = pieces[8][4] = pieces[8][5] = pieces[7][4] = Piece.BLACK;
			// top
			pieces[3][0] = pieces[4][0] = pieces[5][0] = pieces[4][1] = Piece.BLACK;
			// bottom
			pieces[3][8] = pieces[4][8] = pieces[5][8] = pieces[4][7] = Piece.BLACK;
			// whites
			pieces[4][2] = pieces[4][3] = pieces[4][5] = pieces[4][6] = Piece.WHITE;
			pieces[2][4] = pieces[3][4] = pieces[5][4] = pieces[6][4] = Piece.WHITE;
			// King
			pieces[4][4] = Piece.KING;
			break;
		case ARD_RI:
			// left
			pieces[0][2] = pieces[0][3] = pieces[0][4] = pieces[1][3] = Piece.BLACK;
			// right
			pieces[6][2] = pieces[6][3] = pieces[6][4] = pieces[5][3] = Piece.BLACK;
			// top
			pieces[2][0] = pieces[3][0] = pieces[4][0] = pieces[3][1] = Piece.BLACK;
			// bottom
			pieces[2][6] = pieces[3][6] = pieces[4][6] = pieces[3][5] = Piece.BLACK;
			// whites
			pieces[2][2] = pieces[2][3] = pieces[2][4] = pieces[3][2] = Piece.WHITE;
			pieces[3][4] = pieces[4][2] = pieces[4][3] = pieces[4][4] = Piece.WHITE;
			// King
			pieces[3][3] = Piece.KING;
			break;
		case BRANDUBH:
			// left and right
			pieces[0][3] = pieces[1][3] = pieces[5][3] = pieces[6][3] = Piece.BLACK;
			// top and bottom
			pieces[3][0] = pieces[3][1] = pieces[3][5] = pieces[3][6] = Piece.BLACK;
			// whites
			pieces[3][2] = pieces[2][3] = pieces[4][3] = pieces[3][4] = Piece.WHITE;
			// King
			pieces[3][3] = Piece.KING;
			break;
		case TAWLBWRDD:
			// left
			pieces[0][4] = pieces[0][5] = pieces[0][6] = pieces[1][4] = pieces[1][6] = pieces[2][5] = Piece.BLACK;
			// right
			pieces[10][4] = pieces[10][5] = pieces[10][6] = pieces[9][4] = pieces[9][6] = pieces[8][5] = Piece.BLACK;
			// top
			pieces[4][0] = pieces[5][0] = pieces[6][0] = pieces[4][1] = pieces[6][1] = pieces[5][2] = Piece.BLACK;

			// bottom
			pieces[4][10] = pieces[5][10] = pieces[6][10] = pieces[4][9] = pieces[6][9] = pieces[5][8] = Piece.BLACK;

			// whites
			pieces[5][3] = pieces[4][4] = pieces[5][4] = pieces[6][4] = pieces[3][5] = pieces[4][5] = Piece.WHITE;
			pieces[6][5] = pieces[7][5] = pieces[4][6] = pieces[5][6] = pieces[6][6] = pieces[5][7] = Piece.WHITE;

			// King
			pieces[5][5] = Piece.KING;
			break;
		case ALEA_EVANGELII:
			// outer black
			pieces[2][0] = pieces[5][0] = pieces[13][0] = pieces[16][0] = Piece.BLACK;
			pieces[0][2] = pieces[5][2] = pieces[13][2] = pieces[18][2] = Piece.BLACK;
			pieces[0][5] = pieces[2][5] = pieces[5][5] = pieces[13][5] = pieces[16][5] = pieces[18][5] = Piece.BLACK;
			// other black
			pieces[11][3] = pieces[9][3] = pieces[7][3] = Piece.BLACK;
			pieces[6][4] = pieces[12][4] = Piece.BLACK;
			pieces[4][6] = pieces[14][6] = Piece.BLACK;
			pieces[3][7] = pieces[15][7] = Piece.BLACK;
			pieces[3][9] = pieces[15][9] = Piece.BLACK;
			// other white
			pieces[8][4] = pieces[10][4] = Piece.WHITE;
			pieces[9][6] = Piece.WHITE;
			pieces[8][7] = pieces[10][7] = Piece.WHITE;
			// white start fields
			pieces[4][8] = pieces[7][8] = pieces[9][8] = pieces[11][8] = pieces[14][8] = Piece.WHITE;
			pieces[6][9] = pieces[8][9] = pieces[10][9] = pieces[12][9] = Piece.WHITE;
			// King
			pieces[9][9] = Piece.KING;

			// mirror the field along the symmetry line
			for (int y = 18; y > 9; y--)
				for (int x = 0; x < 19; x++)
					pieces[x][y] = pieces[x][18 - y];

			// Rows 0 to 9 were set by hand; the loop copies row 18 - y into row y for y from 18
			// down to 10, e.g. row 0 into row 18 and row 8 into row 10, so row 9 is the unmirrored
			// middle.
			break;
		case HNEFATAFL:
			// left
			pieces[0][3] = pieces[0][4] = pieces[0][5] = pieces[0][6] = pieces[0][7] = pieces[1][5] = Piece.BLACK;
			// right
			pieces[10][3] = pieces[10][4] = pieces[10][5] = pieces[10][6]
					= pieces[10][7]  = pieces[9][5] = Piece.BLACK;
			// top
			pieces[3][0] = pieces[4][0] = pieces[5][0] = pieces[6][0] = pieces[7][0] = pieces[5][1] = Piece.BLACK;
			// bottom
			pieces[3][10] = pieces[4][10] = pieces[5][10] = pieces[6][10] = pieces[7][10] = pieces[5][9] = Piece.BLACK;
			// whites
			pieces[5][3] = pieces[4][4] = pieces[5][4] = pieces[6][4]  = Piece.WHITE;
			pieces[3][5] = pieces[4][5] = pieces[6][5] = pieces[7][5]  = Piece.WHITE;
			pieces[4][6] = pieces[5][6] = pieces[6][6] = pieces[5][7]  = Piece.WHITE;
			// King
			pieces[5][5] = Piece.KING;
			break;
		default:
			break;
		}

		activePlayer = Player.BLACK;
		gameStates = new ArrayList<byte[]>();
		state = State.PLAYING;

		// The start snapshot stays at index 0; undo never pops it.
		gameStates.add(saveOneState());
	}

	/**
	 * Builds a fresh game of the same variant, replaces its history with a copy of each snapshot
	 * array, and shows the newest one. The new game's offset stays 0.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		Game result = new Game(variant);
		result.gameStates.clear();
		for (byte[] b : gameStates)
			result.gameStates.add(Arrays.copyOf(b, b.length));
		result.loadTopStateFromStack();
		return result;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Indexed (x, y). Values outside the board throw ArrayIndexOutOfBoundsException.
	 */
	public Piece getPieceAt(int x, int y) {
		return pieces[x][y];
	}

	public Player getActivePlayer() {
		return activePlayer;
	}

	public State getState() {
		return state;
	}

	public Move getLastMove() {
		return lastMove;
	}

	public Move getNextMove() {
		return nextMove;
	}

	/**
	 * Shows the snapshot offset steps back from the newest without removing history; out-of-range
	 * values are ignored. Stepping exactly one further back keeps the current lastMove as
	 * nextMove, since it leads from the loaded position to the one just left. Example: with 5
	 * moves, going from 0 to 1 loads gameStates.get(4).
	 */
	public void setOffset(int offset) {

		if (offset < 0 || offset > numberOfMoves())
			return;
		if (offset == this.offset + 1)
			nextMove = lastMove;
		else
			nextMove = null;
		this.offset = offset;
		try {
			loadOneState(gameStates.get(gameStates.size() - 1 - offset));
		} catch (WrongDataSizeException e) {

			e.printStackTrace();
			// Falls back to offset 0 when the snapshot has the wrong size.
			this.offset = 0;
		}

	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Replaces the whole history with data written by save(): one variant byte, then equally sized
	 * snapshots.
	 */
	public void load(byte[] data) throws WrongDataSizeException, WrongVariantException {

		// Empty data is ignored and the current game kept.
		if (data.length == 0)
			return;

		// Checked before anything is cleared, so a mismatched variant leaves the game as it was.
		if (data[0] != (byte) variant.ordinal()) {
			throw new WrongVariantException(data[0], variant.ordinal());
		}

		// The current start snapshot gives the per-state size for this variant, e.g. 10 + 9*9 = 91
		// bytes for TABLUT.
		int gsSize = gameStates.get(0).length;

		gameStates.clear();

		// Integer division drops the leading variant byte. For example, three TABLUT states take 1
		// + 3*91 = 274 bytes, and 274 / 91 = 3.
		int states = data.length / gsSize;

		for (int i = 0; i < states; i++) {
			// The +1 skips the variant byte; state i spans from byte i*gsSize+1 up to, but not
			// including, byte (i+1)*gsSize+1.
			byte[] single = Arrays.copyOfRange(data, (i * gsSize + 1), ((i + 1) * gsSize + 1));
			gameStates.add(single);
		}

		loadTopStateFromStack();
	}

	/**
	 * Flattens pieces row by row at index width*y + x, one Piece ordinal per byte. For example,
	 * square (2,1) on a 7x7 board goes to byte 9.
	 */
	private byte[] saveField() {
		byte[] copy = new byte[width * height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				copy[width * y + x] = (byte) pieces[x][y].ordinal();
			}

		return copy;
	}

	private void loadField(byte[] data) throws WrongDataSizeException {
		// Rejects a snapshot taken from a board of another size.
		if (data.length != width * height) {
			throw new WrongDataSizeException(data.length, width * height);
		}

		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				// Inverse of saveField. A byte outside the Piece ordinals throws
				// ArrayIndexOutOfBoundsException.
				pieces[x][y] = Piece.values()[data[width * y + x]];
			}

	}

	/**
	 * Restores player, state, last move and board from one snapshot in the layout written by
	 * saveOneState.
	 */
	public void loadOneState(byte[] data) throws WrongDataSizeException {

		activePlayer = Player.values()[data[0]];
		state = State.values()[data[1]];

		lastMove = null;

		// All four coordinate bytes at zero mean there is no last move, which is what saveOneState
		// writes for the start position. A real move never has equal origin and destination.
		if (data[2] != 0 || data[3] != 0 || data[4] != 0 || data[5] != 0) {
			// The constructor computes captures from the board before it is replaced, so the
			// stored capture bytes overwrite them next.
			lastMove = new Move(data[2], data[3], data[4], data[5]);
			lastMove.captures_up = Piece.values()[data[6]];
			lastMove.captures_right = Piece.values()[data[7]];
			lastMove.captures_down = Piece.values()[data[8]];
			lastMove.captures_left = Piece.values()[data[9]];
		}

		// Bytes 10 onward are the board; loadField checks their count.
		byte[] board = Arrays.copyOfRange(data, 10, data.length);
		loadField(board);
	}

	/**
	 * Layout: byte 0 active player, byte 1 state, bytes 2-5 last move origin and destination,
	 * bytes 6-9 pieces captured up, right, down and left, then width*height board bytes.
	 */
	public byte[] saveOneState() {

		// Stays all zero when there is no last move, which loadOneState reads back as null.
		byte[] dataLastMove = new byte[8];

		// Dataformat:
		// 0,1,2,3 ->from_x, ...
		// 4,5,6,7 captures_up, ...

		Move lastMove = getLastMove();
		if (lastMove != null) {
			dataLastMove[0] = (byte) lastMove.from_x;
			dataLastMove[1] = (byte) lastMove.from_y;
			dataLastMove[2] = (byte) lastMove.to_x;
			dataLastMove[3] = (byte) lastMove.to_y;
			dataLastMove[4] = (byte) lastMove.captures_up.ordinal();
			dataLastMove[5] = (byte) lastMove.captures_right.ordinal();
			dataLastMove[6] = (byte) lastMove.captures_down.ordinal();
			dataLastMove[7] = (byte) lastMove.captures_left.ordinal();
		}

		byte[] dataCurrentPieces = saveField();

		byte[] dataGameState = new byte[] { (byte) activePlayer.ordinal(), (byte) state.ordinal() };

		byte[] data = new byte[dataGameState.length + dataLastMove.length + dataCurrentPieces.length];

		for (int i = 0; i < dataGameState.length; i++) {

			data[i] = dataGameState[i];
		}
		for (int i = 0; i < dataLastMove.length; i++) {

			data[dataGameState.length + i] = dataLastMove[i];
		}
		for (int i = 0; i < dataCurrentPieces.length; i++) {
			data[dataGameState.length + dataLastMove.length + i] = dataCurrentPieces[i];
		}

		return data;
	}

	/**
	 * Writes the variant ordinal, then every snapshot end to end. Snapshots of one game share one
	 * size, so the first one sets the stride.
	 */
	public byte[] save() {
		int dataSize = gameStates.get(0).length;
		byte[] data = new byte[gameStates.size() * dataSize + 1];
		data[0] = (byte) variant.ordinal();

		for (int i = 0; i < gameStates.size(); i++) {
			for (int n = 0; n < gameStates.get(i).length; n++)
				data[i * dataSize + n + 1] = gameStates.get(i)[n];
		}

		return data;
	}

	public int getSizeOfSingleState() {
		return gameStates.get(0).length;
	}

	/**
	 * The first snapshot is the start position, so the count is one less than the stack size.
	 */
	public int numberOfMoves() {
		return gameStates.size() - 1;
	}

	public Variant getVariant() {
		return variant;
	}

	/**
	 * True when the last move pinned a piece against a corner: the mover stands two squares from a
	 * corner along an edge, the victim sits between them, and the corner is the anvil. Example:
	 * captures_up with to_x 0 and to_y 2 means the victim was at (0,1), next to corner (0,0).
	 */
	public boolean lastMoveWasACaptureAtACorner() {
		boolean result = false;
		if (lastMove != null) {
			if ((lastMove.captures_up != Piece.NONE) && (lastMove.to_x == 0 || lastMove.to_x == width - 1)
					&& (lastMove.to_y == 2))
				result = true;
			else if ((lastMove.captures_down != Piece.NONE) && (lastMove.to_x == 0 || lastMove.to_x == width - 1)
					&& (lastMove.to_y == height - 3))
				result = true;
			else if ((lastMove.captures_left != Piece.NONE) && (lastMove.to_y == 0 || lastMove.to_y == height - 1)
					&& (lastMove.to_x == 2))
				result = true;
			else if ((lastMove.captures_right != Piece.NONE) && (lastMove.to_y == 0 || lastMove.to_y == height - 1)
					&& (lastMove.to_x == width - 3))
				result = true;
		}
		return result;
	}

	/**
	 * The same test as above, limited to the King being the captured piece.
	 */
	public boolean lastMoveWasKingCaptureAtACorner() {
		boolean result = false;
		if (lastMove != null) {
			if ((lastMove.captures_up == Piece.KING) && (lastMove.to_x == 0 || lastMove.to_x == width - 1)
					&& (lastMove.to_y == 2))
				result = true;
			else if ((lastMove.captures_down == Piece.KING) && (lastMove.to_x == 0 || lastMove.to_x == width - 1)
					&& (lastMove.to_y == height - 3))
				result = true;
			else if ((lastMove.captures_left == Piece.KING) && (lastMove.to_y == 0 || lastMove.to_y == height - 1)
					&& (lastMove.to_x == 2))
				result = true;
			else if ((lastMove.captures_right == Piece.KING) && (lastMove.to_y == 0 || lastMove.to_y == height - 1)
					&& (lastMove.to_x == width - 3))
				result = true;
		}
		return result;
	}

	/**
	 * Takes the first direction that recorded a King, in the order left, right, up, down, and
	 * reports whether the King's square there is the throne. Returns false with no last move or no
	 * King capture.
	 */
	public boolean kingWasKilledOnThrone() {
		boolean result = true;
		
		if(lastMove == null)
			result = false;
		else if(lastMove.captures_left == Piece.KING) {
			if(field[lastMove.to_x - 1][lastMove.to_y] != FieldType.THRONE)
				result = false;
		}
		else if(lastMove.captures_right == Piece.KING) {
			if(field[lastMove.to_x + 1][lastMove.to_y] != FieldType.THRONE)
				result = false;
		}
		else if(lastMove.captures_up == Piece.KING) {
			if(field[lastMove.to_x][lastMove.to_y - 1] != FieldType.THRONE)
				result = false;
		}
		else if(lastMove.captures_down == Piece.KING) {
			if(field[lastMove.to_x][lastMove.to_y + 1] != FieldType.THRONE)
				result = false;
		}
		else
			result = false;
		return result;
	}

	/**
	 * Counts only ordinary pieces; the King is never counted for white.
	 */
	public int numberOfPiecesOf(Player player) {
		int num = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				if (pieces[x][y] == (player == Player.WHITE ? Piece.WHITE : Piece.BLACK))
					num++;

		return num;
	}

	public boolean lastMoveKingWasCaptured() {
		return lastMove != null && (lastMove.captures_left == Piece.KING || lastMove.captures_up == Piece.KING
				|| lastMove.captures_right == Piece.KING || lastMove.captures_down == Piece.KING);
	}

	/**
	 * Starting count minus current count, which gives the pieces captured so far in the shown
	 * position.
	 */
	public int numberOfLostPiecesOf(Player player) {
		int lost = 0;
		// The starting counts must match the setups in the constructor: TABLUT 8 white and 16
		// black, BRANDUBH 4 and 8, TAWLBWRDD 12 and 24, ALEA_EVANGELII 24 and 48, HNEFATAFL 12 and
		// 24. The King is not counted as a white piece.
		int currentNum = numberOfPiecesOf(player);
		switch (variant) {
		case TABLUT:
			lost = (player == Player.WHITE ? 8 : 16) - currentNum;
			break;
		// ARD_RI uses TABLUT's counts, matching its setup of 8 white and 16 black.
		case ARD_RI:
			lost = (player == Player.WHITE ? 8 : 16) - currentNum;
			break;
		case BRANDUBH:
			lost = (player == Player.WHITE ? 4 : 8) - currentNum;
			break;
		case TAWLBWRDD:
			lost = (player == Player.WHITE ? 12 : 24) - currentNum;
			break;
		case ALEA_EVANGELII:
			lost = (player == Player.WHITE ? 24 : 48) - currentNum;
			break;
		case HNEFATAFL:
			lost = (player == Player.WHITE ? 12 : 24) - currentNum;
			break;
		default:
			break;
		}
		return lost;
	}

	/**
	 * Between 0 and 4, one per direction that recorded a capture.
	 */
	public int capturedPiecesWithLastMove() {
		int num = 0;
		if (lastMove == null)
			return num;

		if (lastMove.captures_up != Piece.NONE)
			num++;
		if (lastMove.captures_down != Piece.NONE)
			num++;
		if (lastMove.captures_left != Piece.NONE)
			num++;
		if (lastMove.captures_right != Piece.NONE)
			num++;
		return num;
	}

	/**
	 * Applies a Move built on the current board: moves the piece and clears the captured squares.
	 * It then flips the turn before updateGameState, so the no-moves test looks at the side now to
	 * move. Finally it pushes the snapshot, so the snapshot records the new player and outcome.
	 */
	void performMove(Move move) {
		// apply move
		pieces[move.from_x][move.from_y] = Piece.NONE;
		pieces[move.to_x][move.to_y] = move.piece;

		// capture
		if (move.captures_right != Piece.NONE)
			pieces[move.to_x + 1][move.to_y] = Piece.NONE;
		if (move.captures_left != Piece.NONE)
			pieces[move.to_x - 1][move.to_y] = Piece.NONE;
		if (move.captures_up != Piece.NONE)
			pieces[move.to_x][move.to_y - 1] = Piece.NONE;
		if (move.captures_down != Piece.NONE)
			pieces[move.to_x][move.to_y + 1] = Piece.NONE;

		lastMove = move;

		switchPlayer();
		updateGameState();

		gameStates.add(saveOneState());

	}

	/**
	 * Recomputes the outcome from scratch. The reset to PLAYING comes first because generateMoves
	 * returns nothing once the state is not PLAYING, which would make the test below find no
	 * moves.
	 */
	private void updateGameState() {
		// check if white wins
		state = State.PLAYING;
		boolean kingAlive = false;
		for (int x = 0; x < width && !kingAlive; x++)
			for (int y = 0; y < height && !kingAlive; y++)
				if (pieces[x][y] == Piece.KING) {
					// The King on a corner wins for white at once.
					if (field[x][y] == FieldType.CORNER) {
						state = State.WHITE_WON;
						return;
					}
					kingAlive = true;
				}

		if (kingAlive) {
			// game is running, check if any move is possible
			if (generateMoves().size() == 0) {
				state = (activePlayer == Player.BLACK) ? State.WHITE_WON : State.BLACK_WON;
			} else {
				state = State.PLAYING;
			}
		} else {
			// King killed, black wins
			state = State.BLACK_WON;
		}
	}

	/**
	 * Does nothing at the start position. Otherwise it keeps the move being taken back as
	 * nextMove, then pops the newest snapshot and loads the one beneath. Unlike setOffset, this
	 * drops the move from history.
	 */
	void undo() {
		if (gameStates.size() == 1)
			return;
		nextMove = lastMove;
		undoMove(lastMove);

	}

	void undoMove(Move move) {
		removeTopStateFromStack();
		loadTopStateFromStack();

	}

	/**
	 * Errors are printed, not passed to the caller.
	 */
	private void loadTopStateFromStack() {
		try {
			loadOneState(gameStates.get(gameStates.size() - 1));
		} catch (WrongDataSizeException e) {
			e.printStackTrace();
		}
	}

	private void removeTopStateFromStack() {
		gameStates.remove(gameStates.size() - 1);
	}

	private void switchPlayer() {
		activePlayer = (activePlayer == Player.WHITE) ? Player.BLACK : Player.WHITE;
	}

	/**
	 * Lists every slide for the side to move. Each piece slides in four directions until the next
	 * square is occupied, off the board, or a corner for a non-King piece. Each Move computes its
	 * captures as it is built. Returns an empty list when the game is over.
	 */
	List<Move> generateMoves() {
		List<Move> possibleMoves = new ArrayList<Move>();
		if (state != State.PLAYING)
			return possibleMoves;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < width; y++) {
				Piece piece = pieces[x][y];
				if (piece == Piece.NONE)
					continue;
				// The two tests together pick the mover's pieces: the first drops black pieces on
				// white's turn, and the second drops white pieces and the King on black's turn.
				if (piece != Piece.BLACK || activePlayer == Player.BLACK) // check
																			// correct
																			// player
					if (piece == Piece.BLACK || activePlayer != Player.BLACK) {

						int nx = x + 1;
						// find all moves to the right
						while (nx < width && !(field[nx][y] == FieldType.CORNER && piece != Piece.KING)
								&& pieces[nx][y] == Piece.NONE) {
							// Non-King pieces may cross the throne but not stop on it; the loop
							// still advances past it.
							if (field[nx][y] != FieldType.THRONE || piece == Piece.KING) {
								Move move = new Move(x, y, nx, y);
								possibleMoves.add(move);
							}
							nx++;
						}
						// find all moves to the left
						nx = x - 1;
						while (nx >= 0 && !(field[nx][y] == FieldType.CORNER && piece != Piece.KING)
								&& pieces[nx][y] == Piece.NONE) {
							if (field[nx][y] != FieldType.THRONE || piece == Piece.KING) {
								Move move = new Move(x, y, nx, y);
								possibleMoves.add(move);
							}
							nx--;
						}
						// find all moves to the bottom
						int ny = y + 1;
						while (ny < height) {
							if (field[x][ny] == FieldType.CORNER && piece != Piece.KING)
								break;
							if (pieces[x][ny] != Piece.NONE)
								break;
							if (field[x][ny] != FieldType.THRONE || piece == Piece.KING) {
								Move move = new Move(x, y, x, ny);
								possibleMoves.add(move);
							}
							ny++;
						}
						// find all moves to the top
						ny = y - 1;
						while (ny >= 0) {
							if (field[x][ny] == FieldType.CORNER && piece != Piece.KING)
								break;
							if (pieces[x][ny] != Piece.NONE)
								break;
							if (field[x][ny] != FieldType.THRONE || piece == Piece.KING) {
								Move move = new Move(x, y, x, ny);
								possibleMoves.add(move);
							}
							ny--;
						}
					}
			}
		return possibleMoves;
	}

}
