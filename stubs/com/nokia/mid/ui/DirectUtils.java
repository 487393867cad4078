/*
 * Stand-in for the phone's Nokia UI API: mutable images and pixel access
 * through MIDP 2's Image.getRGB and Graphics.drawRGB. Only 32 bit ARGB
 * pixels (format 8888) are handled, the format it reports as native (888).
 * On MicroEmulator a mutable image's Graphics is a DisplayGraphics, which
 * gives the image to read from.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils
{
	public static Image createImage(int width, int height, int argb)
	{
		// MIDP mutable images are opaque: the alpha of the fill is dropped
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xffffff);
		g.fillRect(0, 0, width, height);
		return image;
	}

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public int getNativePixelFormat()
			{
				return 888;
			}

			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
			{
				throw new IllegalArgumentException("format " + format);
			}

			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
			{
				checkFormat(format);
				((DisplayGraphics)g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				throw new IllegalArgumentException("format " + format);
			}

			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				checkFormat(format);
				if (manipulation != 0)
				{
					throw new IllegalArgumentException("manipulation " + manipulation);
				}
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
			}
		};
	}

	private static void checkFormat(int format)
	{
		if (format != 8888 && format != 888)
		{
			throw new IllegalArgumentException("format " + format);
		}
	}
}
