/*
 * Stand-in for the phone's Nokia UI API: the backlight belongs to the
 * device, so setting it does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
