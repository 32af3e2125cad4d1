/*
 * Base activity whose one helper plays the system key-click sound effect through the audio
 * service.
 */
package kr.raltevia.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class DefaultActivity extends Activity
{
	public void playButtonSound()
	{
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
}
