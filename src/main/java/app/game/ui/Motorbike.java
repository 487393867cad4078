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
	public int
		aX, aY,			// Position
		aFrameW,		// Frame width
		aFrameH,		// Frame height
		aSprite,
		aSpeed,			// Current speed
		aSpeedMin,		// Minimum speed
		aSpeedMax,		// Maximum speed
		aBitOffset,
		aFrameOffset,
		aFrameToggle,
		aTilt,
		aDirection,
		aState,			// Current animation state
		aFrameCount;
	private int aStateTime;	// Current animation time
	public boolean aActive, aCycle;
	public byte[][] aFrames;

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
			if (aCycle)
			{
				aFrame = this.aFrameToggle;
			}
			else
			{
				aFrame = this.aBitOffset + 3;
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
				aBitOffset = GameConstants.PHASE_END;
				aFrameOffset = 0;
				aSpeed = 0;
				break;
		}
	}

	// Animate bike sprite while turning
	public void queueDirection(int dir, boolean cancel)
	{
		if(aCycle == false)
		{
			aDirection = dir;
			aCycle = true;

			// Select the starting frame
			if(cancel == false)
			{
				aFrameToggle = aFrameOffset + aBitOffset;
			}
			else
			{
				aFrameToggle = 0;
			}
		}
		else if(aFrameToggle > 0)
		{
			aFrameToggle--;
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
		aBitOffset = 7;
		aFrameOffset = 3;

		// For toggle frames
		aDirection = 0;
		aCycle = false;
	}

	// Load frameset information
	private void loadFrames()
	{
		int frameSize = 21;

		// Allocate two rows of frame values, up to the crashed frame, which has none
		aFrames = new byte[2][GameConstants.PHASE_END + 1];

		for(int i = 0; i < frameSize; i ++)
		{
			// Load both rows from the bike data
			aFrames[0][i] = bikeData.data[19 + i];
			aFrames[1][i] = bikeData.data[40 + i];
		}
	}

	// Return frame value
	public int getFrameValue(int player)
	{
		// Return cycled frame value
		int pos = 0;
		if(aCycle == true)
		{
			pos = aFrames[player][aFrameToggle];
		}
		else
		{
			pos = aFrames[player][aBitOffset + aFrameOffset];
		}

		return pos;
	}
}
