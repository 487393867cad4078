package app.game.ui;

import app.resource.SoundResource;
import app.tiles.SpriteSheet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*!
 * Class for bike management
 */
public class Motorbike
{
	/**
	 * aState uses 0 coasting, 1 accelerating, 2 braking, 5 crashed.
	 */
	public int
		aX, aY,			// Position
		aFrameW,		// Frame width
		aFrameH,		// Frame height
		aSprite,
		aSpeed,			// Current speed
		aSpeedMin,		// Minimum speed
		aSpeedMax,		// Maximum speed
		aGroundFrame,		// First frame for the slope underneath
		aFrameOffset,
		aAirFrame,		// Frame while in the air
		aTilt,
		aVerticalSpeed,	// Upward speed while in the air
		aState,			// Current animation state
		aFrameCount;
	private int aStateTime;	// Current animation time
	public boolean aActive, aAirborne;
	public byte[][] aWheelHeights;

	// Bike sprite and frameset
	private SpriteSheet aImage;
	private SoundResource bikeData;

	// Constructor
	public Motorbike(int x, int y, SoundResource bikeData)
	{
		// Set values
		this.aX = x;
		this.aY = y;
		this.bikeData = bikeData;

		// Load sprites
		try
		{
			// Frame width and height come from bikeData bytes 16 and 17.
			this.aImage = new SpriteSheet(Image.createImage("/res/bikes.png"), this.bikeData.data[16], this.bikeData.data[17], true);
		}
		catch(Exception e)
		{
			System.out.println("Failed to load bikes.png in Motorbike() constructor.");
		}

		// Read speed limits from the bike data
		aSpeedMin = this.bikeData.data[12];
		aSpeedMax = this.bikeData.data[13];
		if (RacingMidlet.platform != RacingMidlet.MOBILE_6310i)
		{
			// On platforms other than the 6310i, both limits are one lower.
			aSpeedMin--;
			aSpeedMax--;
		}

		// Set frame size
		this.aFrameW = this.aImage.frameWidth;
		this.aFrameH = this.aImage.frameHeight;

		// Load frames
		loadFrames();

		// Reset values (call after loading image)
		reset();
	}

	// Update sprite
	public void paint(Graphics g)
	{
		// Set animation based on current state
		int aFrame;
		if (this.aState == 5)
		{
			aFrame = GameConstants.PHASE_END;
		}
		else
		{
			if (aAirborne)
			{
				aFrame = this.aAirFrame;
			}
			else
			{
				aFrame = this.aGroundFrame + 3;
			}
		}

		// Display
		this.aImage.drawFrame(aFrame, g, aX, aY - aFrameH);
	}

	// Accelerate
	public void accelerate()
	{
		// Only if not crashed
		if(aState != 5)
		{
			// Increase speed
			if(aSpeed < aSpeedMax)
			{
				// The limit is checked before the step of 10, so speed can exceed aSpeedMax by up
				// to 9. For example, max 95 and speed 90 gives 100.
				aSpeed += 10;
			}

			// Change animation
			aState = 1;
			aStateTime = 0;
		}
	}

	// No acceleration (key up)
	public void coast()
	{
		// Only if not crashed
		if(aState != 5)
		{
			// Change animation
			aState = 0;
			aStateTime = 0;
		}
	}

	// Brake
	public void brake()
	{
		// Only if not crashed
		if(aState != 5)
		{
			// Decrease speed (down to minimum)
			if(aSpeed > aSpeedMin)
			{
				aSpeed -= 10;
			}

			// Change animation
			aState = 2;
			aStateTime = 0;
		}
	}

	// Crash
	public void crash()
	{
		aState = 5;
		// Applies the crashed frame and zero speed immediately. The timer is reset afterwards
		// because updateState increments it.
		updateState();
		aStateTime = 0;
	}

	// Update animation state
	public void updateState()
	{
		aStateTime++;

		// Take appropriate action based on state
		switch(aState)
		{
			case 0:
				// Slowing down (coast)
				if(aStateTime > bikeData.data[68])
				{
					if(aSpeed > aSpeedMin)
					{
						aSpeed--;
					}

					// Reset time
					aStateTime = 0;
				}
				break;
			case 1:
				// Speeding up (accelerate)
				if(aStateTime > bikeData.data[67])
				{
					if(aSpeed < aSpeedMax)
					{
						aSpeed++;
					}

					// Reset time
					aStateTime = 0;
				}
				break;
			case 2:
				// Braking (decelerate)
				if(aStateTime > bikeData.data[70])
				{
					if(aSpeed > aSpeedMin)
					{
						aSpeed--;
					}

					// Reset time
					aStateTime = 0;
				}
				break;
			case 5:
				// Crashed
				aGroundFrame = GameConstants.PHASE_END;
				aFrameOffset = 0;
				aSpeed = 0;
				break;
		}
	}

	// Leave the ground, or lift the front while in the air
	public void lift(int verticalSpeed, boolean hop)
	{
		// On the ground this starts a jump. In the air, each call steps aAirFrame down toward 0.
		if(aAirborne == false)
		{
			aVerticalSpeed = verticalSpeed;
			aAirborne = true;

			// Select the starting frame
			if(hop == false)
			{
				aAirFrame = aFrameOffset + aGroundFrame;
			}
			else
			{
				aAirFrame = 0;
			}
		}
		else if(aAirFrame > 0)
		{
			aAirFrame--;
		}
	}

	// Reset bike values
	public void reset()
	{
		aSpeed = aSpeedMin;
		aTilt = 0;
		aState = 0;
		aActive = true;
		aStateTime = 0;

		// Frame
		aGroundFrame = 7;
		aFrameOffset = 3;

		// For toggle frames
		aVerticalSpeed = 0;
		aAirborne = false;
	}

	// Load frameset information
	private void loadFrames()
	{
		int frameSize = 21;

		// Allocate two rows of frame values, up to the crashed frame, which has none
		aWheelHeights = new byte[2][GameConstants.PHASE_END + 1];

		for(int i = 0; i < frameSize; i ++)
		{
			// Load both rows from the bike data
			aWheelHeights[0][i] = bikeData.data[19 + i];
			aWheelHeights[1][i] = bikeData.data[40 + i];
		}
	}

	// Return the height of a wheel (0 front, 1 rear) in the current frame
	public int getWheelHeight(int wheel)
	{
		// Return cycled frame value
		int pos = 0;
		if(aAirborne == true)
		{
			pos = aWheelHeights[wheel][aAirFrame];
		}
		else
		{
			// After reset this reads index 7 + 3 = 10. When crashed it reads 21, which holds 0.
			pos = aWheelHeights[wheel][aGroundFrame + aFrameOffset];
		}

		return pos;
	}
}
