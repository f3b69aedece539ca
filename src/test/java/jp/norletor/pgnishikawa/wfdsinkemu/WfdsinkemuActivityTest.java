/*
 * Checks the main screen on its own, under Robolectric with the P2P stub: the startup values in
 * GlobalVar, the state and log lines driven by P2P broadcasts, and how the surface view sizes
 * itself to the media aspect ratio.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pServiceStub.class)
public class WfdsinkemuActivityTest {
	private final WfdsinkemuActivity activity = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
	private final GlobalVar g = (GlobalVar)activity.getApplication();

	@Test
	public void appStartsWithItsScreenAndStartValues() {
		assertTrue(activity.findViewById(R.id.surfaceView) instanceof WfdsinkemuSurfaceView);
		assertEquals(activity.findViewById(R.id.edtLog), activity.edtLog);
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_DOWN, g.wp2pState);
		assertEquals(GlobalVar.eGstState.GSTSTATE_DOWN, g.gstState);
		assertEquals(GlobalVar.eRtspState.RTSPSTATE_DOWN, g.rtspState);
		assertEquals(60001, g.rtpport);
		assertEquals("1.0", g.VersionStr);
		assertEquals(4, g.resolution);
		AudioManager am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), g.audio_volume_max);
	}

	@Test
	public void p2pBroadcastsMoveTheStateAndListTheDevices() {
		Context system = activity.getApplicationContext();
		// Enabling comes first, so discoverPeers runs before the device and peer broadcasts.
		WifiP2pServiceStub.setEnabled(system, true);
		WifiP2pServiceStub.setThisDevice(system, WifiP2pServiceStub.device("sink", "02:00:00:00:00:01"));
		WifiP2pServiceStub.setPeers(system, WifiP2pServiceStub.device("phone", "02:00:00:00:00:02"),
				WifiP2pServiceStub.device("tablet", "02:00:00:00:00:03"));
		// Broadcasts and the stub's posted callbacks run on the main looper, so nothing is logged
		// until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_UP, g.wp2pState);
		String log = activity.edtLog.getText().toString();
		assertTrue(log, log.contains("This device: sink (02:00:00:00:00:01)"));
		assertTrue(log, log.contains("discoverPeers started"));
		assertTrue(log, log.contains("Peer: phone (02:00:00:00:00:02)\n"));
		assertTrue(log, log.contains("Peer: tablet (02:00:00:00:00:03)\n"));

		// Disabling must move the state back to DOWN.
		WifiP2pServiceStub.setEnabled(system, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_DOWN, g.wp2pState);
	}

	@Test
	public void surfaceKeepsTheMediaAspectRatioWithinBothLimits() {
		// Built detached, so measure is called directly with no layout pass.
		WfdsinkemuSurfaceView view = new WfdsinkemuSurfaceView(activity);
		view.media_width = 1280;
		view.media_height = 720;
		// 1280x720 in 640x640: width limits, giving height 640*720/1280 = 360.
		view.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(640, MeasureSpec.AT_MOST));
		assertEquals(640, view.getMeasuredWidth());
		assertEquals(360, view.getMeasuredHeight());
		// 1000x360: height limits, giving width 360*1280/720 = 640.
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(360, MeasureSpec.AT_MOST));
		assertEquals(640, view.getMeasuredWidth());
		assertEquals(360, view.getMeasuredHeight());
	}
}
