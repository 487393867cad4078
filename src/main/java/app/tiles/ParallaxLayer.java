package app.tiles;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a set of parallax images forever, parallax images are repeating 
 * background images that advance. 
 */
public class ParallaxLayer {
	/** Number of background copies. */
	private int copyCount;
	/** Current draw offset for scrolling. */
	private int scrollOffset;
	/** The background image. */
	private SpriteSheet sprite;
	/** Width of one frame. */
	private int frameSpan;
	/** Order of layers to scroll in the correct order. */
	private int[] copyIndex;
	/** Scrolling direction, 1 forward or -1 backward. */
	private int direction;

	/**
	 * Constructor that sets the scrolling background with standard movement in
	 * the background.
	 * @param url A path to the image file to use.
	 * @param newCopyCount Number of background copies to cycle through.
	 * @param singleImageMode Whether to draw frames by clipping the whole image.
	 */
	public ParallaxLayer(String url, int newCopyCount,	boolean singleImageMode) {
		copyCount = newCopyCount;
		try {
			// The sheet is one column of copyCount frames, so each copy is a full-width band and
			// the bands are stacked vertically.
			sprite = new SpriteSheet(Image.createImage(url), 1, copyCount, singleImageMode);
		} catch (Exception e) {
			System.out.println("Image load failed "+e.toString());
		}
		copyIndex = new int[copyCount];
		for(int i = 0; i < copyCount; i++) {
			copyIndex[i] = i;
		}
		scrollOffset = 0;
		direction = 1;
		// This reads the sprite, so the image must have loaded.
		frameSpan = sprite.frameWidth;
	}

	/**
	 * Scrolls the background by the given amount.
	 * @param advance Forward direction in positions.
	 */
	public void scroll(int advance) {
		scrollOffset += advance;
		// Direction follows the sign of the accumulated offset. paint uses it to choose the side
		// the extra copies go on.
		if(scrollOffset < 0) {
			direction = -1;
		} else {
			direction = 1;
		}
		// Once the offset reaches a full frame either way, every copy index rotates by one and the
		// offset restarts at 0. The excess is dropped: with frameSpan 40, an offset of 35 plus 10
		// rotates once and leaves 0, not 5.
		if(scrollOffset <= -frameSpan	|| scrollOffset >= frameSpan) {
			for(int i = 0; i < copyCount; i++) {
				copyIndex[i] += direction;
				if(copyIndex[i] < 0) {
					copyIndex[i] = copyCount - 1;
				} else if(copyIndex[i] >= copyCount) {
					copyIndex[i] = 0;
				}
			}
			scrollOffset = 0;
		}
	}

	/**
	 * Draws the ParallaxLayer object (the background image layers) on the screen.
	 * @param g Graphics object to paint to.
	 * @param x Horizontal position to draw the layer
	 * @param y Top position to draw the layer.
	 */
	public void paint(Graphics g, int x, int y) {
		if(copyCount > 1) {
			// Copies are laid side by side from x, continuing in the scroll direction.
			for(int i = 0; i < copyCount; i++) {
				sprite.drawFrame(	copyIndex[i], g, x - scrollOffset + i 
						* direction * frameSpan, y);
			}
		} else {
			// With one copy, a second draw one frame over fills the gap left by the offset.
			sprite.drawFrame(copyIndex[0], g, x - scrollOffset, y);
			sprite.drawFrame(copyIndex[0], g, 
					x - scrollOffset + direction * frameSpan, y);
		}
	}
}
