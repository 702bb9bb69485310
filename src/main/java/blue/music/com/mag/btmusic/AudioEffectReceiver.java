package blue.music.com.mag.btmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.preference.PreferenceManager;

import blue.music.com.mag.btmusic.booster.BoosterService;

/**
 * Keeps the audio session that a player opens for effects in prefs audioSession, where the
 * booster attaches its enhancer while the mixer switch is on; closing that session stores 0. A
 * running booster rebuilds its effects so that the gain follows the player.
 */
public class AudioEffectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int session = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
		if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())) {
			prefs.edit().putInt("audioSession", session).apply();
		} else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())
				&& prefs.getInt("audioSession", 0) == session) {
			prefs.edit().putInt("audioSession", 0).apply();
		} else {
			return;
		}
		if (BoosterService.hasInstance()) {
			BoosterService.stopBoost();
			BoosterService.initEffects(context);
			BoosterService.applyBoost(prefs.getInt("boost", 0));
		}
	}
}
