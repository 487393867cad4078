package app.tiles;

import app.game.ui.RacingMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws a 2D image sheet from a single image, either by splitting it
 * into an image array or by clipping the whole sheet.
 */
public class SpriteSheet {
	/** The whole image sheet, kept in single image mode. */
	public Image sheet;
	/** Total number of frames. */
	public int frameCount;
	/** Number of columns of frames in the image. */
	private int columns;
	/** Number of rows of frames in the image. */
	private int rows;
	/** Width of a frame. */
	public int frameWidth;
	/** Height of a frame. */
	public int frameHeight;
	/** image tile set */
	public Image[] frames;
	/** Width of the source image. */
	public int imageWidth; 
	/** Height of the source image. */
	public int imageHeight;
	/** Whether frames are drawn by clipping the whole sheet. */
	public boolean singleImageMode;

	/**
	 * Frame size is the image size divided by columns and rows, and leftover pixels are ignored.
	 * Frames are numbered column by column: index = column * rows + row.
	 */
	public SpriteSheet(Image image, int newColumns, int newRows, boolean newSingleImageMode) {
		// Determine the number of tiles in the image.
		singleImageMode = newSingleImageMode;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		columns = newColumns;
		rows = newRows;
		frameCount = rows * columns;
		frameHeight = imageHeight / rows;
		frameWidth = imageWidth / columns;
		if(!singleImageMode) {
			// Frame array constructor.
			frames = new Image[frameCount];
			int frameIndex = 0;
			for(int x = 0; x < columns; x++) {
				for(int y = 0; y < rows; y++) {
					// Copy the frame out of the sheet.
					frames[frameIndex] = Image.createImage(
							frameWidth, frameHeight);
					// Drawing at a negative offset copies only this frame's area into the new
					// image.
					frames[frameIndex].getGraphics().drawImage(
							image, -x * frameWidth, -y * frameHeight, Graphics.TOP | Graphics.LEFT);
					frameIndex++;
				}
			}
		} else {
			sheet = image;
		}
	}

	/**
	 * draws a frame from the sheet
	 * @param i id of frame to draw
	 * @param g graphics object to draw to
	 * @param x x position to draw at
	 * @param y y position (top coord) to draw at
	 */
	public void drawFrame(int i, Graphics g, int x, int y) {
		if(!singleImageMode) {
			// Draw the pre-cut frame.
			g.drawImage(frames[i], x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			int left = x;
			// Example: with rows 11 and i 3, the frame is column 0, row 3. The sheet is drawn 3
			// frame heights above y, and only the clip shows frame 3.
			int drawX = x - i / rows * frameWidth;
			int top = y;
			int drawY = y - frameHeight * (i % rows);
			// setClip replaces the current clip rather than intersecting it. The caller's clip is
			// saved here and restored after drawing.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int tileW = frameWidth;
			int tileH = frameHeight;
			// A frame partly off the left or top edge has its clip rectangle trimmed to start at
			// 0.
			if(left < 0) {
				tileW += left;
				left = 0;
			}
			if(top < 0) {
				tileH += top;
				top = 0;
			}
			if(RacingMidlet.platform == 1) {
				// Widen the clip by one pixel on this platform.
				tileW++;
				tileH++;
			}
			g.setClip(left, top, tileW, tileH);
			g.drawImage(sheet, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
