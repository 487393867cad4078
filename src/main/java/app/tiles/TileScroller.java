package app.tiles;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws, scrolls, updates, and stores a grid of tiles. This is the view to a
 * map.
 */
public class TileScroller {
	/** Flag bit marking a tile for redrawing. */
	public final static int DRAWN_BIT = 128;
	/** Returned by tileAt() when there is no tile. */
	public static final byte NO_TILE = -1;

	/** Sprite sheet of all tiles. */
	private SpriteSheet sprites;
	/** View's physical position, left coordinate. */
	private int originX;
	/** View's physical position, top coordinate. */
	private int originY;
	/** View's width in pixels. */
	private int viewWidth;
	/** Length and width of a tile. */
	private int tileSize;
	/** Tile grid, indexed [row][column]. */
	public byte[][] tiles;
	/** Map width in tiles. */
	private int mapCols;
	/** Map height in tiles. */
	private int mapRows;
	/** Horizontal scroll position in the buffer, in pixels. */
	private int scrollPos;
	/** Scroll limit at which the next column is drawn. */
	private int wrapLimit;
	/** First column drawn in the visible portion of the tile grid. */
	private int firstCol;
	/** First row drawn in the visible portion of the tile grid. */
	private int firstRow;
	/** One past the last column drawn in the visible portion of the tile grid. */
	private int endCol;
	/** One past the last row drawn in the visible portion of the tile grid. */
	private int endRow;
	/** Current draw offset for scrolling, in pixels. */
	private int scrollOffset;
	/** Whether the view is scrolling. */
	private boolean playing;
	/** Position at which scrolling stopped, for restarting. */
	private int anchorX;
	/** Starting scroll offset. */
	private int startOffset;
	/** Whether the map wraps around to its beginning at its end. */
	private boolean wrapping;
	/** Buffer width in pixels. */
	private int totalWidth;
	/** Buffer height in pixels. */
	private int totalHeight;
	/** Image buffer the tiles are drawn into. */
	private Image buffer;
	/** Graphics for the buffer. */
	private Graphics bufferGraphics;
	/** Number of tile rows in the buffer. */
	private int visibleRows;
	/** Number of tile columns in the buffer, the view width plus spare columns. */
	private int visibleCols;
	/** Reset value of wrapLimit, the buffer width less one tile. */
	private int wrapStart;
	/** Background color for empty tiles. */
	private int backgroundColor;

	/**
	 * Constructor for a TileScroller.
	 * 
	 * @param newOriginX View's physical position, left coordinate.
	 * @param newOriginY View's physical position, top coordinate.
	 * @param newViewWidth View's width in pixels.
	 * @param newViewHeight View's height in pixels.
	 * @param newSprites Sprite sheet of all tiles.
	 * @param newTileSize Length and width of a square tile.
	 * @param newTiles Level data.
	 * @param mapCols Map width in tiles.
	 * @param mapRows Map height in tiles.
	 * @param newWrapping Whether the map wraps around to its beginning.
	 * @param bgColor Background color for empty tiles. 
	 */
	public TileScroller(
			int newOriginX,
			int newOriginY,
			int newViewWidth,
			int newViewHeight,
			SpriteSheet newSprites,
			int newTileSize,
			byte newTiles[][],
			int mapCols,
			int mapRows,
			boolean newWrapping,
			int bgColor) {
		originX = newOriginX;
		originY = newOriginY;
		viewWidth = newViewWidth;
		sprites = newSprites;
		tiles = newTiles;
		this.mapCols = mapCols;
		this.mapRows = mapRows;
		tileSize = newTileSize;
		wrapping = newWrapping;
		// Tile grid width is visible width plus spare columns.
		visibleCols = viewWidth / tileSize + 2;
		if(viewWidth % tileSize > 0)
			visibleCols++; 
		totalWidth = visibleCols * tileSize;
		// A partial bottom row is not buffered.
		visibleRows = newViewHeight / tileSize;
		totalHeight = visibleRows * tileSize;
		endCol = visibleCols;
		endRow = visibleRows;
		this.backgroundColor = bgColor;
		buffer = Image.createImage(totalWidth, totalHeight);
		bufferGraphics = buffer.getGraphics();
		reset(0, 0);
	}

	/**
	 * Draws a full tile in the tile grid.
	 * @param col Column of the tile to draw. 
	 * @param row Row of the tile to draw.
	 * @param x Pixel offset in tile grid.
	 * @param y Pixel offset in tile grid.
	 */
	private void drawTile(int col, int row, int x, int y) {
		if(tiles != null) {
			// Draw the tile in the grid as part of buffer.
			switch(tiles[row][col]) {
			// 0 fills with the background color. Any other value v draws sheet frame v - 1.
			case 0:
				// Empty tile, fill with the background color.
				bufferGraphics.setColor(backgroundColor);
				bufferGraphics.fillRect(x, y, tileSize, tileSize);
				break;
			default:
				sprites.drawFrame(tiles[row][col] - 1, bufferGraphics, x, y);
				break;
			}
		}
	}

	/** Draws the whole visible portion of the tile grid. */
	private void drawVisible() {
		// Lays out the block straight, with map column firstCol + c at x = c * tileSize. The grid
		// must hold visibleCols columns from firstCol and visibleRows rows from firstRow.
		int colOff = firstCol;
		int rowOff = firstRow;
		for(int col = 0; col < visibleCols; col++) {
			for(int row = 0; row < visibleRows; row++) {
				drawTile(colOff + col, rowOff + row, 
						col * tileSize, row * tileSize);
			}
		}
	}
	
	/**
	 * Clears the redraw flag of the visible tiles and optionally draws the
	 * flagged ones.
	 * @param draw Whether to draw the flagged tiles. 
	 */
	private void drawDirtyTiles(boolean draw) {
		if(tiles == null) {
			return;}
		int colOff = firstCol;
		int rowOff = firstRow;
		for(int col = 0; col < visibleCols; col++) {
			// The buffer is a ring. Slots left of scrollOffset hold columns from firstCol on, and
			// slots from scrollOffset on hold columns from endCol - visibleCols.
			if(col * tileSize >= scrollOffset && colOff >= firstCol)
				// Columns past the scroll offset come from the other end.
				colOff = endCol - visibleCols;
			for(int row = 0; row < visibleRows; row++) {
				// A flagged byte tile is negative. Subtracting 128 clears the flag and restores
				// the value, e.g. -125 becomes 3.
				if((tiles[rowOff][colOff] & DRAWN_BIT) != 0) {
					// Only draw tiles that are marked for update.
					tiles[rowOff][colOff] -= DRAWN_BIT;
					if(draw)
						drawTile(colOff, rowOff, 
								col * tileSize, row * tileSize);
				}
				rowOff++;
			}
			rowOff = firstRow;
			colOff++;
		}
	}

	/**
	 * Shifts the view by a buffer's worth of rows, resets the horizontal
	 * offsets and redraws the tile grid.
	 * @param back Whether to move to the previous rows rather than the
	 * next ones.
	 */
	public void shiftRows(boolean back) {
		// Flags are cleared without drawing because drawVisible redraws everything below.
		drawDirtyTiles(false);
		if(back) {
			// Previous rows.
			firstRow -= visibleRows;
			endRow -= visibleRows;
		} else {
			// Next rows.
			firstRow += visibleRows;
			endRow += visibleRows;
		}
		// This is the test update uses to stop at the start: the leftmost map column in view is 0.
		if(!playing && firstCol - (visibleCols 
				- scrollOffset / tileSize) == 0) {
			// Stopped at the start of the map.
			firstCol = 0;
			scrollPos = 0;
			wrapLimit = viewWidth;
			anchorX = viewWidth/2;
		} else if(!playing) {
			// Stopped at the end of the map.
			firstCol = mapCols - visibleCols;
			scrollPos = totalWidth - viewWidth;
			wrapLimit = totalWidth;
			anchorX = totalWidth - viewWidth/2;
		} else {
			// Still scrolling, restore the start offsets.
			scrollPos = startOffset;
			wrapLimit = wrapStart;
		}
		endCol = firstCol + visibleCols;
		// An offset equal to the buffer width matches the straight layout that drawVisible
		// produces.
		scrollOffset = totalWidth;
		// Redraw the whole grid.
		drawVisible();
	}

	/**
	 * Draws the buffered tile grid, twice when it wraps around.
	 * @param g Graphics object to draw into.
	 */
	public void paint(Graphics g) {
		// Past wrapLimit the buffer's right edge is in view, so a second copy one buffer width to
		// the right fills it. Example: width 208 and scrollPos 50 give copies at originX - 50 and
		// originX + 158.
		if(scrollPos < wrapLimit) {
			g.drawImage(buffer, originX - scrollPos, originY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(buffer, originX - scrollPos, originY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(buffer, originX + totalWidth - scrollPos, originY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Interface tile finder.
	 * @param col Index returned by colAt().
	 * @param row Index returned by rowAt().
	 * @return The type of a tile by its grid position.
	 */
	public byte tileAt(int col, int row) {
		byte found = NO_TILE;
		// Returned values may still carry DRAWN_BIT.
		if(col != -1 && row != -1 && tiles != null)
			found = tiles[row][col];
		return found;
	}

	/**
	 * Interface tile finder.
	 * @param x Physical position of the tile to find.
	 * @return Tile X Position in World from its physical X position.
	 */
	public int colAt(int x) {
		int found;
		// Division truncates toward zero, so x from -(tileSize - 1) to -1 gives column 0, not -1.
		found = x / tileSize;
		// Return -1 if outside the map.
		if(found < 0 || found >= mapCols)
			found = -1;
		return found;
	}

	/**
	 * Interface tile finder.
	 * @param y Physical position of the tile to find.
	 * @return Tile Y Position in World from its physical Y position.
	 */
	public int rowAt(int y) {
		int found;
		// Small negative y truncates to row 0 in the same way.
		found = y / tileSize;
		// Return -1 if outside the map.
		if(found < 0 || found >= mapRows)
			found = -1;
		return found;
	}

	/**
	 * Changes the map.
	 * @param newTiles New tile grid.
	 * @param mapCols New grid width.
	 * @param mapRows New grid height.
	 */
	public void setMap(byte[][] newTiles, int mapCols, int mapRows) {
		// The old grid is dropped before gc. The buffer is whited out, then reset redraws the new
		// map from 0, 0.
		tiles = null;
		System.gc();
		// Erase the buffer to white.
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.fillRect(0, 0, totalWidth, totalHeight);
		tiles = newTiles;
		this.mapCols = mapCols;
		this.mapRows = mapRows;
		endCol = visibleCols;
		endRow = visibleRows;
		reset(0, 0);
	}

	/**
	 * Resets the view to the given position and redraws it.
	 * @param newLevelX Level's view left.
	 * @param newLevelY Level's view top.
	 */
	public void reset(int newLevelX, int newLevelY) {
		// Example: newLevelX 70 with tile 16 gives firstCol 4 and scrollPos 6.
		startOffset = newLevelX % tileSize;
		wrapStart = totalWidth - tileSize;
		playing = true;
		scrollOffset = totalWidth;
		wrapLimit = wrapStart;
		scrollPos = startOffset;
		firstCol = newLevelX / tileSize;
		firstRow = newLevelY / tileSize;
		drawVisible();
	}

	/**
	 * Scrolls the view, drawing newly revealed columns and wrapping around if
	 * the map is configured to do so. Scrolling stops at the ends of the map.
	 * @param userDistance Position stored as the anchor when scrolling stops.
	 * @param advance Pixels scrolled.
	 * @return Whether the view is scrolling.
	 */
	public boolean update(int userDistance, int advance) {
		// Keeps wrapLimit non-negative before the range tests.
		if(wrapLimit < 0)
			wrapLimit += totalWidth;
		// If the wrap limit is passed, set up new tiles.
		if(wrapLimit > scrollOffset && wrapLimit <= scrollOffset + tileSize) {
			// At the end of a wrapping map, start over.
			if(firstCol + scrollOffset / tileSize >= mapCols && wrapping) {
				// firstCol is made negative so that firstCol + scrollOffset / tileSize is 0, and
				// the next column drawn is map column 0.
				firstCol = -(scrollOffset / tileSize);
				endCol = 0;
			}
			// Try to add a column.
			if(firstCol + scrollOffset / tileSize < mapCols) {
				// Wrap the offset around the buffer.
				if(scrollOffset >= totalWidth) {
					// At the buffer's end the offset wraps to 0 and firstCol moves by a buffer's
					// worth. firstCol + scrollOffset / tileSize then still names the same map
					// column: 0 + 208 / 16 = 13 before, 13 + 0 after.
					scrollOffset = 0;
					firstCol += visibleCols;
				}
				if(wrapLimit >= totalWidth) {
					wrapLimit -= totalWidth;
				}
				// At most one column is drawn per call.
				int currentOffset = scrollOffset;
				scrollOffset += tileSize;
				endCol++;
				for(int i = 0; i < visibleRows; i++) {
					drawTile(firstCol + currentOffset / tileSize,
							firstRow + i, currentOffset, i * tileSize);
				}
			} else {
				// Reached the end, stop scrolling.
				if(playing) {
					playing = false;
					anchorX = userDistance;
				}
				// Undoes the advance that tryStart applied, so the view holds still at the end.
				scrollPos -= advance;
				wrapLimit -= advance;
				if(wrapLimit < 0)
					wrapLimit += totalWidth;
			}
		}
		// Keeps scrollPos within 0 to totalWidth - 1.
		if(scrollPos >= totalWidth)
			scrollPos -= totalWidth;
		if(scrollPos < 0)
			scrollPos += totalWidth;
		// If the wrap pixel is passed, set up new tiles.
		if(scrollPos < scrollOffset && scrollPos >= scrollOffset - tileSize) {
			// While the leftmost map column in view is above 0, the column one slot to the left
			// can still be drawn.
			if(firstCol - (visibleCols - scrollOffset / tileSize) > 0) {
				// Redraw the column at the current offset.
				scrollOffset -= tileSize;
				int currentOffset = scrollOffset;
				endCol--;
				if(scrollOffset <= 0) {
					scrollOffset = totalWidth;
					firstCol -= visibleCols;
				}
				for(int i = 0; i < visibleRows; i++) {
					drawTile(endCol - visibleCols, firstRow + i,
							currentOffset, i * tileSize);
				}
			} else {
				// Reached the beginning, stop scrolling.
				if(playing) {
					playing = false;
					anchorX = userDistance;
				}
				// Undoes the advance at the start of the map as well.
				scrollPos -= advance;
				wrapLimit -= advance;
				if(scrollPos >= totalWidth)
					scrollPos -= totalWidth;
			}
		}
		return playing;
	}
	/**
	 * Restarts scrolling when the given position is back near the anchor at
	 * the end where it stopped, then applies the advance while scrolling.
	 * @param userDistance Position compared with the anchor.
	 * @param advance Pixels scrolled.
	 * @return Whether the view is scrolling.
	 */
	public boolean tryStart(int userDistance, int advance) {
		if(!playing) {
			// Scrolling resumes only close to the anchor, on the map side. From the start,
			// userDistance must be in [anchorX, anchorX + 5). From the end, it must be in (anchorX
			// - 5, anchorX].
			if(firstCol - (visibleCols - scrollOffset / tileSize) <= 0
					&& userDistance >= anchorX && userDistance < anchorX + 5) {
				playing = true;
			}
			if (firstCol + scrollOffset / tileSize >= mapCols
					&& userDistance <= anchorX && userDistance > anchorX - 5) {
				playing = true;
			}
		}
		if(playing) {
			// scrollPos and wrapLimit move together, keeping the distance that update tests
			// against.
			scrollPos += advance;
			wrapLimit += advance;
		}
		return playing;
	}
}
