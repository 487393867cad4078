/*
 * Stand-in for the phone's Nokia UI API: pixel access to the surface a
 * Graphics draws on. Pixels are passed as 16 bit shorts or 32 bit ints in
 * the given format (such as 8888 for ARGB).
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int getNativePixelFormat();

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
