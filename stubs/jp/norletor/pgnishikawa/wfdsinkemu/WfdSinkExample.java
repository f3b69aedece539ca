package jp.norletor.pgnishikawa.wfdsinkemu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the host's part around the app under Robolectric, which stands in for Android.
 * It starts the stand-in source, launches WfdsinkemuActivity as Android does, plays the Wi-Fi P2P
 * system's broadcasts up to a connection with the source, touches the surface view, has the source
 * trigger teardown, and prints the app's log and what the source received.
 * Run: mvn -q test -Dtest=WfdSinkExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiP2pServiceStub.class)
public class WfdSinkExample {
	public static final int RTSP_PORT = 7236;

	/** Plays the P2P broadcasts that connect the running app to a source at 127.0.0.1. */
	public static WfdsinkemuActivity connectToSource(WfdsinkemuActivity activity) {
		Context system = activity.getApplicationContext();
		WifiP2pDevice sink = WifiP2pServiceStub.device("wfdsinkemu", "02:00:00:00:00:01");
		WifiP2pDevice source = WifiP2pServiceStub.device("WFD source", "02:00:00:00:00:02");
		WifiP2pServiceStub.setEnabled(system, true);
		WifiP2pServiceStub.setThisDevice(system, sink);
		WifiP2pServiceStub.setPeers(system, source);
		WifiP2pServiceStub.connect(system, source, sink);
		return activity;
	}

	/** Runs a session with a new source up to Playing, through the main screen. */
	public static WfdSourceStub play(WfdsinkemuActivity activity) throws Exception {
		WfdSourceStub source = new WfdSourceStub(RTSP_PORT);
		connectToSource(activity);
		WfdsinkemuSurfaceView view = activity.findViewById(R.id.surfaceView);
		idleUntil(() -> view.view_width > 0);
		return source;
	}

	/** Runs the main looper, as Android would, until done holds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Unlike Android's main looper, which runs messages as they arrive, this advances
		// Robolectric's paused looper only in 20 ms steps between polls and fails after 20
		// seconds.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public static long touchesReceived(WfdSourceStub source) {
		return source.received().stream().filter(m -> m.startsWith("UIBC")).count();
	}

	@Test
	public void run() throws Exception {
		WfdsinkemuActivity activity = Robolectric.buildActivity(WfdsinkemuActivity.class).setup().get();
		try (WfdSourceStub source = play(activity)) {
			WfdsinkemuSurfaceView view = activity.findViewById(R.id.surfaceView);
			touch(view, MotionEvent.ACTION_DOWN, 10, 10);
			touch(view, MotionEvent.ACTION_MOVE, 50, 40);
			touch(view, MotionEvent.ACTION_UP, 50, 40);
			idleUntil(() -> touchesReceived(source) == 3);
			source.teardown();
			idleUntil(() -> activity.edtLog.getText().toString().contains("RTSP Result"));
			System.out.println("==== the app's log (edtLog) ====\n" + activity.edtLog.getText());
			System.out.println("==== what the source received ====\n" + String.join("\n", source.received()));
		}
	}
}
