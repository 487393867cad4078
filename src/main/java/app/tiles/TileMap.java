package app.tiles;

import javax.microedition.lcdui.Graphics;

/**
 * Builds a tile grid from level data, scrolls it and finds the surface under
 * a position.
 */
public class TileMap {
	/** View (displayer). */
	TileScroller scroller;
	/** Current scroll position. */
	public int scrollX;
	/** Surface Y found under scrollX. */
	public int probeY;
	/** Currently hit tile. */
	public byte currentTile;
	/** Sprite type of currentTile. */
	public byte tileType;
	/** Min scroll position. */
	private int minScroll;
	/** Surface offset of each cell, per compacted tile type. */
	byte[][] cellOffsets;
	/**
	 * Sprite definitions. Entry 0 of each holds its width and height, the
	 * rest its rows of tiles.
	 */
	byte[][][] spriteFrames;
	/** Tile grid built from the level data. */
	byte[][] tileGrid;
	/** Width of a cell in pixels. */
	int cellSize;
	/** Number of compacted tiles stored in the metadata file. */
	int cellSetCount; 
	/** Size of a tile in pixels. */
	public int tileSize;
	/** Number of regular sprites stored in the metadata file. */
	int spriteTypeCount;
	/** Solid tile ids. */
	byte solidTiles[];
	/** Total number of solid tile types. */
	int solidCount;
	/** Height of the tile grid in pixels. */
	public int mapHeight;
	/** Number of columns in the current level. */
	int mapCols;
	/** Number of rows in the current level. */
	int mapRows;
	/** Number of columns in the tile grid. */
	int gridCols;
	/** Number of rows in the tile grid. */
	int gridRows;
	public static final byte HIT_FLAG = -128;
	public static final int EMPTY_TILE = 0;
	public static final int EMPTY_CELL = 0;
	/**
	 * Tile Map constructor.
	 * @param originX left coordinate of visual tile display.
	 * @param originY top coordinate of the visual tile display
	 * @param viewWidth width of visual display.
	 * @param viewHeight height of the visual tile display.
	 * @param sprites a sprite sheet containing all the tiles for a given level.
	 * @param newTileSize size of a tile in pixels.
	 * @param mapDat level data.
	 * @param loop Whether the tile map repeats indefinitely
	 * @param tileDat compacted tile data (cell offsets).
	 * @param spriteDat sprite definitions and solid tile ids.
	 * @param startX initial scroll position of the tile map. (specifies offset from the front of the map.)
	 * @param backgroundColor background color of the level. 
	 */
	public TileMap(int originX, int originY, int viewWidth, int viewHeight,
			SpriteSheet sprites, int newTileSize, byte mapDat[][], boolean loop, 
			byte tileDat[], byte spriteDat[], int startX, int backgroundColor) {
		tileSize = newTileSize;
		// tileSize must be set before readCells divides by it. readSprites must run before
		// buildGrid, which looks up sprite sizes.
		readCells(tileDat);
		readSprites(spriteDat);
		buildGrid(mapDat);
		scrollX = startX;
		minScroll = startX;
		currentTile = EMPTY_TILE;
		tileType = EMPTY_TILE;
		scroller = new TileScroller(
			originX,
			originY,
			viewWidth, 
			viewHeight, 
			sprites, 
			newTileSize, 
			tileGrid, 
			gridCols, 
			gridRows, 
			loop, 
			backgroundColor);
	}

	/**
	 * Loads compacted tile metadata.
	 * @param dat Compacted tile data (metadata).
	 */
	private void readCells(byte[] dat) {
		int offSet = 0;
		// Cell size is a fraction of the tile size
		byte subTileCount = dat[offSet++];
		// Example: tileSize 16 with 4 sub-tiles gives 4 px cells. A count of zero throws
		// ArithmeticException.
		cellSize = tileSize/subTileCount;
		cellSetCount = dat[offSet++];
		// This is indexed by tile value minus 1, then by the cell within the tile (see
		// cellOffsetFor).
		cellOffsets = new byte[cellSetCount][subTileCount];
		for(int i = 0; i < cellSetCount; i++) {
			for(int j = 0; j < subTileCount; j++) {
				cellOffsets[i][j] = dat[offSet++];
			}
		}
	}
	
	/**
	 * Loads sprite metadata.
	 * @param dat Sprite grid and tile alignment data
	 */
	private void readSprites(byte dat[]) {
		int offS = 0;
		// Layout: sprite count and one ignored byte. Each sprite then has a width and a height,
		// followed by height rows of width tile values. After the sprites come the solid count and
		// the solid ids. Bytes are signed, so counts above 127 read as negative.
		spriteTypeCount = dat[offS++];
		// Read but not used.
		byte subTileCount = dat[offS++];
		spriteFrames = new byte[spriteTypeCount][][];
		for(int i = 0; i < spriteTypeCount; i++) {
			// Store sprite width and height.
			byte subTileRows = dat[offS++];
			byte subTileHeight = dat[offS++];
			// Row 0 is the header {width, height}. Rows 1 to height hold tile rows from top to
			// bottom.
			spriteFrames[i] = new byte[subTileHeight + 1][];
			spriteFrames[i][0] = new byte[2];
			spriteFrames[i][0][0] = subTileRows;
			spriteFrames[i][0][1] = subTileHeight;
			for(int j = 1; j <= subTileHeight; j++) {
				spriteFrames[i][j] = new byte[subTileRows];
				for(int k = 0; k < subTileRows; k++) {
					spriteFrames[i][j][k] = dat[offS++];
				}
			}
		}

		// Read the solid tile types in next.
		solidCount = dat[offS++];
		solidTiles = new byte[solidCount];
		for(int i = 0; i < solidCount; i++) {
			solidTiles[i] = dat[offS++];
		}
	}

	/**
	 * Generates the tile grid from the level data and sets the total grid
	 * width and height.
	 * @param newDat New level data.
	 */
	void buildGrid(byte[][] newDat) {
		int i, j;
		int subTiles;
		gridCols = 0;
		gridRows = 0;
		mapCols = 0;
		mapRows = 0;
		// The old grid is dropped before gc so it can be reclaimed before the new one is
		// allocated.
		tileGrid = null;
		System.gc();
		// Row 0 of the level data holds the size, and rows 1 to mapRows hold the map, indexed
		// [row][column]. Example: {1, 20, 0, 8} gives 120 columns and 8 rows. On null data the
		// grid stays null with zero size, and mapHeight keeps its old value.
		if(newDat != null) {
			// Dimensions are stored as two base-100 digits.
			mapCols = newDat[0][0] * 100;
			mapCols += newDat[0][1];
			mapRows = newDat[0][2] * 100;
			mapRows += newDat[0][3];
			// gridRows becomes the largest sum of sprite heights stacked in one map column.
			for (i = 0; i < mapCols; i++) {
				subTiles = 0;
				for (j = 1; j < mapRows + 1; j++) {
					if (newDat[j][i] != EMPTY_TILE) {
						subTiles += spriteFrames[newDat[j][i] - 1][0][1];
					}
				}
				if (subTiles > gridRows) {
					// Tallest peak.
					gridRows = subTiles;
				}
			}

			// gridCols becomes the largest sum of sprite widths along one map row.
			for (i = 1; i < mapRows + 1; i++) {
				subTiles = 0;
				for (j = 0; j < mapCols; j++) {
					if (newDat[i][j] != EMPTY_TILE) {
						subTiles += spriteFrames[newDat[i][j] - 1][0][0];
					}
				}
				if (subTiles > gridCols) {
					// The widest level, max # of full tiles across.
					gridCols = subTiles;
				}
			}

			// Build subtile grid (whole tile data).
			tileGrid = new byte[gridRows][gridCols];
			// Topmost point
			int subCol = 0;
			int subRow = gridRows - 1;
			int tilesAcross = 0;
			// Each map column is stacked bottom up from the last grid row, and a sprite's last row
			// lands lowest. The grid column then advances by the width of the topmost sprite
			// placed, or stays put for an empty column.
			for (i = 0; i < mapCols; i++) {
				// Read rows to push to top (assume bottom aligned)
				tilesAcross = 0;
				int j2 = gridRows - 1;
				for (j = mapRows - 1; j >= 0; j--) {
					byte tileType = newDat[j + 1][i];
					if (tileType != EMPTY_TILE) {
						byte subColCount = spriteFrames[tileType - 1][0][0];
						byte subRowCount = spriteFrames[tileType - 1][0][1];
						for (int i2 = 0; i2 < subRowCount; i2++) {
							for (int j3 = 0; j3 < subColCount; j3++) {
								tileGrid[j2 - i2][subCol + j3] = 
										spriteFrames[tileType - 1][subRowCount - i2][j3];
							}
						}
						// Move up past the tile just placed.
						j2 -= subRowCount;
						tilesAcross = subColCount;
					}
				}
				subCol += tilesAcross;
			}
			// mapHeight bounds the downward probes in scroll and hitTestAt.
			mapHeight = gridRows * tileSize;
		}
	}
	
	/**
	 * Interface tile finder.
	 * @param x Physical X of the tile to find.
	 * @param y Physical Y of the tile to find.
	 * @return The type of a tile by its physical X / Y position.
	 */
	public byte tileAt(int x, int y) {
		int row = 0;
		int col = 0;
		// Positions outside the grid give NO_TILE (-1), which is not EMPTY_TILE.
		col = scroller.colAt(x);
		row = scroller.rowAt(y);
		return scroller.tileAt(col, row);
	}

	/**
	 * Interface to tile solidness.
	 * @param tile Tile type to test.
	 * @return Whether this type of tile is solid.
	 */
	private boolean isSolid(byte tile) {
		if(tile != EMPTY_TILE) {
			for(int i = 0; i < solidCount; i++) {
				if(tile == solidTiles[i])
					return true;
			}
		}
		return false;
	}

	/** Interface to sprite tile detection.
	 * @param l Compared tile to the left.
	 * @param tile Tile to look up.
	 * @param r Compared tile to the right.
	 * @return Sprite type found from the three tiles.
	 */
	public byte findSpriteIndex(byte l, byte tile, byte r) {
		byte type = 0;
		if(tile != EMPTY_TILE) {
			// Returns the 1-based index of the first sprite containing tile with matching
			// neighbours. At a sprite's left or right edge, that neighbour is not compared.
			// Returns 0 if nothing matches.
			for(byte i = 0; i < spriteTypeCount; i++) {
				int w = spriteFrames[i][0][0];
				int h = spriteFrames[i][0][1];
				for(int j = 1; j <= h; j++) {
					for(int k = 0; k < w; k++) {
						boolean hit[] = new boolean[3];
						hit[0] = k == 0 || spriteFrames[i][j][k - 1] == l;
						hit[1] = spriteFrames[i][j][k] == tile;
						hit[2] = k == w - 1 || spriteFrames[i][j][k + 1] == r;
						if(hit[0] && hit[1] && hit[2]) {
							type = (byte)(i + 1);
							break;
						}
					}
					if(type != 0)
						break;
				}
				if(type != 0)
					break;
			}
		}
		return(type);
	}

	/**
	 * Finds sub-tile collision height for the compacted sprites.
	 * Uses cellOffsets[][] and cellSize.
	 * @param tile Tile to test.
	 * @param cellIndex X of the pixel to test.
	 * @return Height between the pixel column's top grid square and the tile's
	 * surface.
	 */
	public int cellOffsetFor(int cellIndex, byte tile) {
		byte offset = 0;
		if(tile != EMPTY_TILE) {
			// Example: with tileSize 16, cellSize 4 and x 37, 37 % 16 = 5 is cell 1, which reads
			// cellOffsets[tile - 1][1].
			offset = cellOffsets[tile - 1][
			                               (cellIndex % tileSize) / cellSize];
		}
		return(offset);
	}

	/**
	 * Use to shift the tile map forward a number of positions, calculating
	 * its surface top by sending a probe down from the top of the visible 
	 * display until a non-hollow colliding surface is found. This replaces
	 * any previous surface found by the tile map
	 * @param advance Number of positions to scroll.
	 */
	public void scroll(int advance) {
		int prevX = scrollX;
		int prevY = probeY;

		// New position.
		probeY = 0;
		currentTile = EMPTY_TILE;
		// The map never scrolls back past its start position, so advance is cut to what is left.
		if(scrollX + advance < minScroll) {
			advance = minScroll - scrollX; 
		}
		this.scrollX += advance;
		
		// Probe down from the top for the first tile under the X position.
		while(currentTile == EMPTY_TILE && probeY < mapHeight) {
			// Tiles listed as solid are passed through. The surface is therefore the first
			// non-empty, non-solid tile from the top.
			currentTile = tileAt(scrollX, probeY);
			if(isSolid(currentTile))
				currentTile = EMPTY_TILE;
			if(currentTile == EMPTY_TILE)
				probeY += tileSize;
		}
		// When nothing is found, probeY ends at or past mapHeight and tileType keeps its previous
		// value. Otherwise the surface is the row top plus the cell offset: row 3, tileSize 16 and
		// offset 5 give 53.
		if(currentTile != EMPTY_TILE) {
			// Determine tile type.
			byte l = tileAt(scrollX - tileSize, probeY);
			byte r = tileAt(scrollX + tileSize, probeY);
			tileType = findSpriteIndex(l, currentTile, r);
			// Account for how far the surface is from a full tile top.
			probeY = scroller.rowAt(probeY) * tileSize
					+ cellOffsetFor(scrollX, currentTile);
		}
			
		// tryStart runs first so that a resumed scroll takes this advance before update draws new
		// columns. Both calls get userDistance 0.
		scroller.tryStart(0, advance);
		scroller.update(0, advance);
	}

	public void paint(Graphics g) {
		scroller.paint(g);
	}
	/**
	 * Pretty much the same thing as scroll, except return any tile found.
	 * @param x X of the tile to test.
	 * @param y Y of the tile to test.
	 * @param ignoreSolid Whether to skip tiles listed as solid.
	 * @param ignoreHollow Whether to report the sprite type regardless of the
	 * surface height.
	 * @return Sprite type found, 0 if none, made negative for a hit below
	 * the surface.
	 */
	public byte hitTestAt(int x, int y, boolean ignoreSolid, boolean ignoreHollow) {
		int t = 0;
		byte result = EMPTY_TILE;
		boolean hit = false;
		// Negative coordinates return EMPTY_TILE.
		if(x >= 0 && y >= 0) {
			t = 0;
			byte foundTile = EMPTY_TILE;
			// Probe down from the top for the tile under the tested
			// coordinate.
			while(foundTile == EMPTY_TILE && t < mapHeight) {
				foundTile = tileAt(x, t);
				if(ignoreSolid && isSolid(foundTile)) {
					foundTile = EMPTY_TILE;
				}
				// The probe continues past tiles whose top is more than a tile above y. It settles
				// on the first tile starting within one tile above y, or below it.
				if(foundTile != EMPTY_TILE) {
					// Block under.
					if(y > t + tileSize) {
						// Passes through tiles.
						t += tileSize;
						foundTile = EMPTY_TILE;
					}
				} else {
					// Move down to the next tile.
					t += tileSize;
				}
			}
			if(foundTile != EMPTY_TILE) {
				// Determine collision.
				int offset = scroller.rowAt(t) * tileSize + 
						cellOffsetFor(x, foundTile);
				// With ignoreHollow, the sprite type is reported even above the surface, and a hit
				// is never flagged. A y exactly on the surface reports the type without the flag.
				if(y >= offset || ignoreHollow) { 
					// Near/far sides of the surface.
					byte l = tileAt(x - tileSize, offset);
					byte r = tileAt(x + tileSize, offset);
					result = findSpriteIndex(l, foundTile, r);
					if(y > offset && !ignoreHollow) {
						// Below the surface.
						hit = true;
					}
				}
			}
			// Subtracting -128 wraps the byte: type 3 becomes (byte)131 = -125, and adding 128
			// recovers the type.
			if(hit) {
				// Negative for a hit.
				result -= HIT_FLAG;
			}
		}
		return(result);
	}

	/**
	 * Builds the tile grid from new level data and passes it to the scroller.
	 * @param dat new level map
	 */
	public void setGrid(byte[][] dat) {
		buildGrid(dat);
		// The scroller redraws from the map's origin.
		scroller.setMap(tileGrid, gridCols, gridRows);
	}
	
	/**
	 * moves the current level to a specified x coordinate
	 * @param x the destination scroll position
	 */
	public void restartAt(int x) {
		// Set new position and update the scroller.
		scrollX = x;
		currentTile = EMPTY_TILE;
		tileType = EMPTY_TILE;
		// The scroller counts from minScroll: minScroll 32 and x 100 reset it at 68.
		int newX = x - minScroll;
		scroller.reset(newX, 0);
	}
	
	/**
	 * Finds a position, at or before x, where the given width rests fully on
	 * the given sprite type.
	 * @param x the position to search back from
	 * @param tileType the sprite type to rest on
	 * @param width the width that has to rest on it
	 * @return the x position found
	 */
	public int findSafeX(int x, byte tileType, int width) {
		// The probes sit at the left edge, middle and right edge of width ending at x. With both
		// ignore flags set, each returns the top non-solid sprite type there, or 0. x steps back
		// one pixel until all three find ground or x reaches 0.
		int i, j;
		// See if not entirely in the air. 
		byte left = hitTestAt(x - width, 0, true, true);
		byte middle = hitTestAt(x - width / 2, 0, true, true);
		byte right = hitTestAt(x, 0, true, true);
		while((left == EMPTY_TILE	|| middle == EMPTY_TILE	|| right == EMPTY_TILE) 
				&& x > 0) {
			x--;
			left = hitTestAt(x - width, 0, true, true);
			middle = hitTestAt(x - width / 2, 0, true, true);
			right = hitTestAt(x, 0, true, true);
		}
		// Moved to ground, now look for a good spot to start.
		if(left != EMPTY_TILE	&& middle != EMPTY_TILE && right != EMPTY_TILE) {
			// When not straddling a flat surface.
			i = x - spriteFrames[left - 1][0][0];
			// i starts back from x by the left sprite's width entry. It then steps back a tile at
			// a time until all three probes report tileType or i reaches 0.
			while((left != tileType	|| middle != tileType || right != tileType) 
					&& i > 0) {
				// Try sliding back until 100% on a good sprite
				i -= tileSize;
				left = hitTestAt(i - width, 0, true, true);
				middle = hitTestAt(i - width / 2, 0, true, true);
				right = hitTestAt(i, 0, true, true);
			}
			// The result is the left edge i - width, clamped at 0. When no ground is found, it is
			// x - width, also clamped.
			j = i - width;
			if(j < 0) {
				j = 0;
			}
		} else {
			// No ground found.
			if(x - width > 0) {
				j = x - width;
			} else {
				j = 0;
			}
		}
		return(j);
	}
}
