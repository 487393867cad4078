/*
 * Stand-in for the phone's Nokia UI API: the speaker belongs to the device,
 * so a Sound only keeps its clip, type and gain, and playing it is silent.
 */
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private int type;
	private int gain;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void play(int loop)
	{
	}
}
