// Stand-in for the game API's Preferences: the player's sound volumes (0 to 127).
package net.runelite.api;

public class Preferences
{
	private int soundEffectVolume = 127;
	private int areaSoundEffectVolume = 127;

	public int getSoundEffectVolume()
	{
		return soundEffectVolume;
	}

	public void setSoundEffectVolume(int volume)
	{
		soundEffectVolume = volume;
	}

	public int getAreaSoundEffectVolume()
	{
		return areaSoundEffectVolume;
	}
}
