package blue.music.com.mag.btmusic.batt.speak;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import blue.music.com.mag.btmusic.R;

/**
 * Speaks a battery level once with the system's text-to-speech engine, which is shut down when
 * it is done.
 */
public class SpeakTask {
	/**
	 * Closed by a caller while a reading it asked for is pending, and opened again by the next
	 * level or start.
	 */
	public static boolean enabled = true;

	private Context context;
	private String text;
	private TextToSpeech tts;

	public void prepare(Context context, int level) {
		this.context = context;
		text = context.getString(R.string.speak_level, level);
	}

	public void execute() {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// a failed engine reports from within the constructor, before tts is set
				if (status != TextToSpeech.SUCCESS) {
					if (tts != null)
						tts.shutdown();
					return;
				}
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(String id) {
					}

					@Override
					public void onDone(String id) {
						tts.shutdown();
					}

					@Override
					public void onError(String id) {
						tts.shutdown();
					}
				});
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "level");
			}
		});
	}
}
