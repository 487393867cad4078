package app.tiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.ui.Phone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap's grid and hit tests, TileScroller's columns and ends, and ParallaxLayer's wrapping. */
public class TilesTest
{
	// Cells: 4 per tile; tile 1 flat, tile 2 rising, tile 3 a post
	static final byte[] CELLS = {4, 3, 0, 0, 0, 0, 12, 8, 4, 0, 0, 0, 0, 0};
	// Sprite types: 1 ground, 2 uphill, 3 a post two tiles high; the post tile is solid
	static final byte[] SPRITES = {3, 4, 1, 1, 1, 1, 1, 2, 1, 2, 3, 1, 1, 3};
	static final byte HIT = TileMap.HIT_FLAG;

	@BeforeClass
	public static void device()
	{
		Phone.atMainMenu();
	}

	static TileMap map()
	{
		TileMap map = new TileMap(0, 0, 16, 48, new SpriteSheet(Image.createImage(16, 48), 1, 3, true), 16, null, false, CELLS, SPRITES, 8, 0);
		// Columns bottom-up: ground; uphill; ground under a post; nothing
		map.setGrid(new byte[][] {{0, 4, 0, 2}, {0, 0, 3, 0}, {1, 2, 1, 0}});
		return map;
	}

	@Test
	public void gridStacksEachColumnBottomUp()
	{
		TileMap map = map();
		assertEquals(3, map.gridCols);
		assertEquals(3, map.gridRows);
		// 3 rows of 16 px tiles make 48.
		assertEquals(48, map.mapHeight);
		assertArrayEquals(new byte[] {0, 0, 3}, map.tileGrid[0]);
		assertArrayEquals(new byte[] {0, 0, 1}, map.tileGrid[1]);
		assertArrayEquals(new byte[] {1, 2, 1}, map.tileGrid[2]);
	}

	@Test
	public void hitTestsFindTheSurfaceAndWhatIsBelowIt()
	{
		TileMap map = map();
		// Flat ground at y 32
		assertEquals(0, map.hitTestAt(4, 31, true, false));
		assertEquals(1, map.hitTestAt(4, 32, true, false));
		// Below the surface the type comes back with HIT_FLAG taken off; the last argument true
		// scans down from the top instead.
		assertEquals((byte)(1 - HIT), map.hitTestAt(4, 40, true, false));
		assertEquals(1, map.hitTestAt(4, 0, true, true));
		// The uphill's surface rises from 44 to 32
		assertEquals(0, map.hitTestAt(17, 40, true, false));
		// At x 17 the surface is still near 44, so y 40 is above it. At x 29 it is near 33, so y
		// 40 is below it.
		assertEquals((byte)(2 - HIT), map.hitTestAt(29, 40, true, false));
		// The post is seen unless solid tiles are skipped
		assertEquals((byte)(3 - HIT), map.hitTestAt(36, 4, false, false));
		assertEquals(0, map.hitTestAt(36, 4, true, false));
		// Deep below, the probe passes through the tiles above
		assertEquals((byte)(1 - HIT), map.hitTestAt(36, 40, true, false));
		// Left of the map nothing is hit.
		assertEquals(0, map.hitTestAt(-1, 40, true, false));
	}

	@Test
	public void scrollProbesTheSurfaceUnderThePosition()
	{
		TileMap map = map();
		map.scroll(20);
		// The map starts at scrollX 8. Adding 20 gives 28, and scrolling by -100 below stops at 8.
		assertEquals(28, map.scrollX);
		assertEquals(32, map.probeY);
		assertEquals(2, map.tileType);
		map.scroll(8);
		// The probe always passes through the solid post
		assertEquals(16, map.probeY);
		assertEquals(1, map.tileType);
		map.scroll(-100);
		assertEquals(8, map.scrollX);
		assertEquals(32, map.probeY);
	}

	@Test
	public void scrollerStopsAtTheEndsAndGoesOnFromThere()
	{
		TileScroller scroller = new TileScroller(0, 0, 16, 16, new SpriteSheet(Image.createImage(16, 16), 1, 1, true), 16, null, 0, 0, false, 0);
		scroller.setMap(new byte[][] {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1}}, 10, 1);
		int x = 0;
		while (scroller.tryStart(x, 8) && scroller.update(x, 8))
		{
			x += 8;
		}
		// The last of ten columns is drawn with the view three columns wide
		assertEquals(128, x);
		// Past the last column the scroller refuses to start.
		assertFalse(scroller.tryStart(x + 8, 8));
		// Coming back from where it stopped scrolls again
		while (scroller.tryStart(x, -8) && scroller.update(x, -8))
		{
			x -= 8;
		}
		assertEquals(0, x);
		assertFalse(scroller.tryStart(-8, -8));
		assertTrue(scroller.tryStart(0, 8));
		// x 160 is past the ten 16 px columns, and y 16 is below the single row.
		assertEquals(-1, scroller.colAt(160));
		assertEquals(-1, scroller.rowAt(16));
	}

	static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};

	/** A scroller one tile wide over one row of tiles, each column its own colour. */
	static TileScroller colouredScroller(int columns, boolean wrapping)
	{
		Image sheet = Image.createImage(16, 16 * columns);
		Graphics g = sheet.getGraphics();
		byte[] row = new byte[columns];
		for (int i = 0; i < columns; i++)
		{
			g.setColor(COLOURS[i]);
			g.fillRect(0, 16 * i, 16, 16);
			// Tile numbers start at 1, so column i shows frame i of the sheet.
			row[i] = (byte)(i + 1);
		}
		return new TileScroller(0, 0, 16, 16, new SpriteSheet(sheet, 1, columns, true), 16, new byte[][] {row}, columns, 1, wrapping, 0);
	}

	static int colourAt(TileScroller scroller, int x)
	{
		Image screen = Image.createImage(16, 1);
		scroller.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, 0, 1, 1);
		// The alpha byte is dropped before comparing.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void scrollerShowsTheLevelItIsBuiltWithFromWhereItIsReset()
	{
		TileScroller scroller = colouredScroller(6, false);
		assertEquals(COLOURS[0], colourAt(scroller, 15));
		// Half way into the second column
		scroller.reset(24, 0);
		assertEquals(COLOURS[1], colourAt(scroller, 7));
		// 24 + 7 = 31 still lies in column index 1, and 24 + 8 = 32 starts index 2.
		assertEquals(COLOURS[2], colourAt(scroller, 8));
	}

	@Test
	public void aWrappingScrollerStartsOverAtItsFirstColumn()
	{
		// Four columns of the map in a buffer of three: each lap starts over at another place in it
		TileScroller scroller = colouredScroller(4, true);
		for (int x = 0; x <= 4 * 64; x += 8)
		{
			// A lap is 4 columns of 16 px. At x 8, pixel 0 is in column 0 and pixel 15 is at 23,
			// in column 1.
			assertEquals(COLOURS[x / 16 % 4], colourAt(scroller, 0));
			assertEquals(COLOURS[(x + 15) / 16 % 4], colourAt(scroller, 15));
			scroller.tryStart(0, 8);
			scroller.update(0, 8);
		}
	}

	static int colourAt(ParallaxLayer layer, int x)
	{
		Image screen = Image.createImage(24, 1);
		layer.paint(screen.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, 0, 1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void parallaxLayerWrapsItsCopies()
	{
		ParallaxLayer layer = new ParallaxLayer("/res/two_frames.png", 2, false);
		assertEquals(0xff0000, colourAt(layer, 0));
		assertEquals(0x0000ff, colourAt(layer, 8));
		layer.scroll(3);
		// Each frame is 8 px, and scrolling moves the image left: after 3 px the red-to-blue edge
		// sits at 5.
		assertEquals(0xff0000, colourAt(layer, 4));
		assertEquals(0x0000ff, colourAt(layer, 5));
		layer.scroll(5);
		// A whole frame on: the second copy comes first
		assertEquals(0x0000ff, colourAt(layer, 0));
		assertEquals(0xff0000, colourAt(layer, 8));
		layer.scroll(-8);
		assertEquals(0xff0000, colourAt(layer, 0));
	}
}
