package com.dordabex.mobile.nokia.util;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Simple image scaling implementation using Nokia low level drawing APIs
 */

public class ImageScaler
{
	public static Image scale(Image src, int dstWidth, int dstHeight) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		Image dst = DirectUtils.createImage(dstWidth, dstHeight, 0x00000000);
		
		DirectGraphics dgScaled = DirectUtils.getDirectGraphics(dst.getGraphics());

		// An immutable image gives no graphics: read from a mutable copy of it
		if (!src.isMutable())
		{
			Image copy = DirectUtils.createImage(srcWidth, srcHeight, 0x00000000);
			copy.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
			src = copy;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(src.getGraphics());
		
		int pixelFormat = dg.getNativePixelFormat();

		// Use the alpha-carrying variants of the formats 888, 444 and 555
		switch (pixelFormat)
		{
		case 888: pixelFormat = 8888; break;
		case 444: pixelFormat = 4444; break;
		case 555: pixelFormat = 1555; break;
		}

		// Determine pixel width
		int tPixelWidth = 0;
		switch (pixelFormat)
		{
		case 4444:
		case 1555:	
		case 565:	// 16 bit colors per pixel
		case 555:
		case 444:
			// This is a type tag, not a byte count: 1 selects short lines, 2 selects int lines.
			tPixelWidth = 1;
			break;

		case 888:
		case 8888:	// 32 bit colors per pixel
			tPixelWidth = 2;
			break;
		default:	// Not a 16 or 32 value, we don't support that
			throw new RuntimeException();
		}
		
		int y_dest = 0;
		int y_err = 0;
		int y_inc =dstHeight;
		int srcWidthDiv2 = srcWidth >> 1; // / 2
		int srcHeightDiv2 = srcHeight >> 1; // / 2

		// Horizontal error term carries over from one drawn row to the next
		int x_err = -srcWidthDiv2;

		// Loop through image vertically
		y_err = -srcHeightDiv2;
		for (int y=0; y<srcHeight; y++)
		{
			short[] srcLine16 = null;	// to hold 16 bit color lines if applicable per pixel size
			int[] srcLine32 = null;		// to hold 32 bit color lines if applicable per pixel size
			
			switch (tPixelWidth)
			{
			case 1:	// 16 bit pixels
				srcLine16 = new short[srcWidth];
				// Grab pixel line from source image
				dg.getPixels(srcLine16, 0, srcWidth, 0, y, srcWidth, 1, pixelFormat);
				break;
			case 2:	// 32 bit pixels
				srcLine32 = new int[srcWidth];
				// Grab pixel line from source image
				dg.getPixels(srcLine32, 0, srcWidth, 0, y, srcWidth, 1, pixelFormat);
				break;
			}

			// Rows are sampled with a line-drawing error term: a source row is drawn when y_err
			// turns positive, so each source row gives at most one output row. For example, with 4
			// rows to 2, y_err starts at -2 and rows 1 and 3 are drawn.
			y_err += y_inc;

			if (y_err > 0)
			{
				int x_dest = 0;
				int x_recv = 0;
				int x_inc =dstWidth;

				for (int x=0; x<srcWidth; x++)
				{
					x_err += x_inc;

					// Move pixel horizontally
					if (x_err > 0)
					{
						switch (tPixelWidth)
						{
						case 1:
							// Kept pixels are packed to the front of the same line; x_dest never
							// passes x_recv, so no pixel is overwritten before it is read.
							srcLine16[x_dest] = srcLine16[x_recv];
							break;
						case 2:
							srcLine32[x_dest] = srcLine32[x_recv];
							break;
						}
						x_err -= srcWidth;
						x_dest++;
					}
					x_recv++;
				}	// x loop

				// Draw pixel line to output image
				switch (tPixelWidth)
				{
				case 1:
					// Only the first dstWidth entries are drawn.
					dgScaled.drawPixels(srcLine16, true, 0, dstWidth, 0, y_dest, dstWidth, 1, 0, pixelFormat);
					break;
				case 2:
					dgScaled.drawPixels(srcLine32, true, 0, dstWidth, 0, y_dest, dstWidth, 1, 0, pixelFormat);
					break;
				}

				y_err -= srcHeight;
				y_dest++;
			}
		}	// y loop
		return dst;
	}
}
