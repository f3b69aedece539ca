/*
 * Checks the settings screen end to end under Robolectric. It is opened from the main menu, three
 * controls are changed, and on return the stored values must have reached the window brightness,
 * the music volume and the video formats the sink offers in M3. A second test checks that an
 * unknown stored resolution shows as 864x480.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pServiceStub.class)
public class WfdsinkemuPrefTest {
	/**
	 * Nudges a SeekBar one key step to the right, as a D-pad press would.
	 */
	private static void pressRight(SeekBar bar) {
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	@Test
	public void settingsFromTheMenuReachTheScreenTheStreamAndTheSession() throws Exception {
		ActivityController<WfdsinkemuActivity> main = Robolectric.buildActivity(WfdsinkemuActivity.class).setup();
		WfdsinkemuActivity activity = main.get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals(activity.getString(R.string.lbl_config), item.getTitle());
		shadowOf(activity).clickMenuItem(item.getItemId());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WfdsinkemuPref.class.getName(), started.getComponent().getClassName());

		// Pausing the main screen now makes the resume below run onResume again, which rereads the
		// stored brightness.
		main.pause();
		ActivityController<WfdsinkemuPref> pref = Robolectric.buildActivity(WfdsinkemuPref.class, started).setup();
		pref.get().findViewById(R.id.rb1280x720).performClick();
		SeekBar bright = pref.get().findViewById(R.id.SeekBarBright);
		SeekBar volume = pref.get().findViewById(R.id.SeekBarVolume);
		pressRight(bright);
		pressRight(volume);
		// The assertions below need the new settings stored and applied once the settings screen
		// is gone.
		pref.pause().stop().destroy();
		main.resume();

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		// The stored brightness is the bar's progress plus 5; for progress 55, 60 is stored and
		// the window gets 0.60.
		int brightness = bright.getProgress() + 5;
		// The 1280x720 button is stored as 3, the value renderStart maps to 1280x720.
		assertEquals(3, p.getInt("resolution", 0));
		assertEquals(brightness, p.getInt("brightness", 0));
		// The volume must have moved off 0, or the equalities below would hold trivially.
		assertTrue(volume.getProgress() > 0);
		assertEquals(volume.getProgress(), p.getInt("audiovolume", 0));
		assertEquals(brightness * 0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
		AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(volume.getProgress(), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		try (WfdSourceStub source = WfdSinkExample.play(activity)) {
			String m3 = source.received().get(2);
			// Resolution 3 must change M3's wfd_video_formats from the default line.
			assertTrue(m3, m3.contains("wfd_video_formats: 78 00 01 01 00008400 00000000 00000000 "));
		}
	}

	@Test
	public void unknownStoredResolutionFallsBackTo864x480() {
		// Created without setup only to reach the default preferences.
		Context context = Robolectric.buildActivity(WfdsinkemuActivity.class).get();
		// 7 is none of the known values; the screen must check 864x480, matching renderStart's
		// fallback.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("resolution", 7).commit();
		WfdsinkemuPref pref = Robolectric.buildActivity(WfdsinkemuPref.class).setup().get();
		assertEquals(R.id.rb864x480, ((RadioGroup)pref.findViewById(R.id.RadioGroup)).getCheckedRadioButtonId());
	}
}
