/*
 * Checks that ImageScaler halves an 8 × 4 image of four coloured quadrants to 4 × 2, with each
 * quadrant becoming 2 × 1 pixels of its own colour. It scales both a mutable image drawn with
 * Graphics and an immutable one from createRGBImage.
 */
package com.dordabex.mobile.nokia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.game.ui.Phone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ImageScalerTest
{
	@Test
	public void scalesDownKeepingTheColours()
	{
		// Starts the emulator, which the image calls need.
		Phone.atMainMenu();
		// Four quadrants of 4 x 2 pixels
		Image source = Image.createImage(8, 4);
		Graphics g = source.getGraphics();
		int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
		for (int i = 0; i < 4; i++)
		{
			g.setColor(colours[i]);
			// The quadrant's left edge is i % 2 × 4 and its top is i / 2 × 2; for example, i = 3
			// fills from (4, 2).
			g.fillRect(i % 2 * 4, i / 2 * 2, 4, 2);
		}
		// Both as drawn and as an immutable image, such as one loaded from a resource
		int[] rgb = new int[32];
		source.getRGB(rgb, 0, 8, 0, 0, 8, 4);
		Image[] sources = {source, Image.createRGBImage(rgb, 8, 4, false)};
		for (Image image : sources)
		{
			Image scaled = ImageScaler.scale(image, 4, 2);
			assertEquals(4, scaled.getWidth());
			assertEquals(2, scaled.getHeight());
			int[] pixels = new int[8];
			scaled.getRGB(pixels, 0, 4, 0, 0, 4, 2);
			for (int i = 0; i < pixels.length; i++)
			{
				// Only RGB is compared, so the alpha byte is masked off.
				pixels[i] &= 0xffffff;
			}
			// Row by row: red and green on top, blue and yellow below, two pixels each.
			assertArrayEquals(new int[] {0xff0000, 0xff0000, 0x00ff00, 0x00ff00, 0x0000ff, 0x0000ff, 0xffff00, 0xffff00}, pixels);
		}
	}
}
