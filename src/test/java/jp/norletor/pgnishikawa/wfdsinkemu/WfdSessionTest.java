/*
 * Drives whole sessions under Robolectric, from P2P broadcasts played by WifiP2pServiceStub to
 * RTSP with a WfdSourceStub on loopback port 7236. Each test builds a fresh activity, waits with
 * idleUntil on the main looper, and checks the sink's messages, screen state and log. The source
 * is closed after every test so that the next one can bind the same port.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.norletor.pgnishikawa.wfdsinkemu.WfdSinkExample.idleUntil;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pServiceStub.class)
public class WfdSessionTest {
	private final WfdsinkemuActivity activity = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
	private final GlobalVar g = (GlobalVar)activity.getApplication();
	private final WfdsinkemuSurfaceView view = activity.findViewById(R.id.surfaceView);
	private WfdSourceStub source;

	@After
	public void closeSource() throws Exception {
		// Stays null in the no-listener test. Closing releases port 7236 and the teardown latch,
		// so the source thread does not hang.
		if (source != null) {
			source.close();
		}
	}

	private String progressMsg() {
		return ((TextView)activity.findViewById(R.id.txtProgress)).getText().toString();
	}

	@Test
	public void sessionReachesPlayingWithTheAdvertisedFormatAndPort() throws Exception {
		source = WfdSinkExample.play(activity);
		assertEquals(GlobalVar.eRtspState.RTSPSTATE_PLAYING, g.rtspState);
		assertEquals("Playing...", progressMsg());
		// Index 2 is the sink's reply to M3: the source records the M1 reply first, then the
		// sink's M2 OPTIONS request, then the M3 reply.
		String m3 = source.received().get(2);
		// The default resolution (4) yields this formats line; the settings test expects a
		// different one for 1280x720.
		assertTrue(m3, m3.contains("wfd_video_formats: 22 00 01 01 00000000 00000000 00000010 "));
		// 60001 is g.rtpport, advertised as the client RTP port.
		assertTrue(m3, m3.contains("wfd_client_rtp_ports: RTP/AVP/UDP;unicast 60001 0 mode=play"));
		assertEquals(864, view.media_width);
		assertEquals(480, view.media_height);
	}

	@Test
	public void sessionPlaysWithoutUibcWhenTheSourceNamesNoPort() throws Exception {
		// M4 names "none" as the UIBC port, so the sink must still reach Playing but with UIBC
		// off.
		source = new WfdSourceStub(WfdSinkExample.RTSP_PORT, "none");
		WfdSinkExample.connectToSource(activity);
		// The view's task is set only in renderStart, so this marks Playing.
		idleUntil(() -> view.rtspTask != null);
		assertEquals("Playing...", progressMsg());
		assertFalse(view.rtspTask.uibc_enable);
	}

	@Test
	public void touchesReachTheSourceInMediaCoordinates() throws Exception {
		source = WfdSinkExample.play(activity);
		// The scale is the media size over the view size, and sent coordinates are truncated by
		// the int cast; for a 640-wide view, fx is 1.35 and x=10 is sent as 13.
		float fx = 864f / view.view_width;
		float fy = 480f / view.view_height;
		WfdSinkExample.touch(view, MotionEvent.ACTION_DOWN, 10, 20);
		WfdSinkExample.touch(view, MotionEvent.ACTION_MOVE, 100, 50);
		WfdSinkExample.touch(view, MotionEvent.ACTION_UP, 100, 50);
		// UIBC messages arrive on the source's own socket thread, so the test waits for all three.
		idleUntil(() -> WfdSinkExample.touchesReceived(source) == 3);
		List<String> touches = source.received().stream().filter(m -> m.startsWith("UIBC"))
				.collect(Collectors.toList());
		assertEquals(List.of(
				"UIBC touch down x=" + (int)(10 * fx) + " y=" + (int)(20 * fy),
				"UIBC touch move x=" + (int)(100 * fx) + " y=" + (int)(50 * fy),
				"UIBC touch up x=" + (int)(100 * fx) + " y=" + (int)(50 * fy)), touches);
	}

	@Test
	public void sourceTeardownTriggerEndsTheSession() throws Exception {
		source = WfdSinkExample.play(activity);
		// Releasing the latch makes the source send the TEARDOWN trigger, and the sink's TEARDOWN
		// request must be the last message received.
		source.teardown();
		idleUntil(() -> g.rtspState == GlobalVar.eRtspState.RTSPSTATE_DOWN);
		List<String> received = source.received();
		assertTrue(received.get(received.size() - 1).startsWith("TEARDOWN rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0"));
		assertTrue(activity.edtLog.getText().toString().contains("RTSP Result: RTSP loop success."));
	}

	@Test
	public void disconnectMidSessionCancelsIt() throws Exception {
		source = WfdSinkExample.play(activity);
		// Broadcasts DISCONNECTED with empty connection info and no group.
		WifiP2pServiceStub.disconnect(activity.getApplicationContext());
		idleUntil(() -> g.rtspState == GlobalVar.eRtspState.RTSPSTATE_DOWN);
		assertEquals(activity.m_strMsgDisconn, progressMsg());
		assertEquals(GlobalVar.eGstState.GSTSTATE_DOWN, g.gstState);
		// P2P is still enabled, so the state falls back to UP, not DOWN.
		assertEquals(GlobalVar.eWifiP2pState.WP2PSTATE_UP, g.wp2pState);
		assertNull(view.rtspTask);
		assertTrue(activity.edtLog.getText().toString().contains("RTSP: onCancelled"));
	}

	@Test
	public void connectRetriesEndWhenNoSourceListens() throws Exception {
		// No source is listening here, so every connect attempt fails until the task gives up;
		// idleUntil caps the wait at 20 seconds.
		WfdSinkExample.connectToSource(activity);
		idleUntil(() -> activity.edtLog.getText().toString().contains("RTSP Result: connect failed!!!"));
		assertEquals("RTSP connect failed!", progressMsg());
		assertTrue(activity.edtLog.getText().toString().contains("RTSPTask: connect failed! 4"));
	}
}
