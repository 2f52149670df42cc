/*
 * Plays a named sound from the classpath on its own Clip; the call returns at once while playback
 * goes on.
 */
package brinetro;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays the program's sounds (/brinetro/sounds/ on the classpath).
 */
public class Sound
{
	/** Start playing a sound; without a sound device, or when the file is missing, nothing happens. */
	public static void playSound(String name)
	{
		try (InputStream file = Sound.class.getResourceAsStream("/brinetro/sounds/" + name))
		{
			if (file == null)
				return;
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(file));
			Clip clip = AudioSystem.getClip();
			// The listener closes the clip when playback stops, releasing the audio line, since no
			// reference to the clip is kept.
			clip.addLineListener(e -> {
				if (e.getType() == LineEvent.Type.STOP)
					clip.close();
			});
			// Clip.open reads the audio data into the clip, so closing the resource stream at the
			// end of the try does not cut playback.
			clip.open(audio);
			clip.start();
		}
		catch (Exception | LinkageError ex)
		{
			// No sound device (e.g. a headless machine): the sound is only a notice.
		}
	}
}
