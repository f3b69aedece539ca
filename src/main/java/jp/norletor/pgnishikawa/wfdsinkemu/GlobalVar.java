package jp.norletor.pgnishikawa.wfdsinkemu;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

public class GlobalVar extends Application{
	private final String TAG = "GlobalVar";
	enum eWifiP2pState {
		WP2PSTATE_DOWN,
		WP2PSTATE_UP,
		WP2PSTATE_GOUP,
		WP2PSTATE_PEER_CONNECTED,
	}

	enum eGstState {
		GSTSTATE_DOWN,
		GSTSTATE_UP,
	}

	enum eRtspState {
		RTSPSTATE_DOWN,					// rtsp down
		RTSPSTATE_UP,					// rtsp initialized
		RTSPSTATE_AWAIT_CONN,			// Await connection from peer
		RTSPSTATE_M1,					// PeerCold -> OPTION -> PeerWarm
		RTSPSTATE_M2,					// PeerWarm -> M2msg -> RespPeerWarm
		RTSPSTATE_M3,					// RespPeerWarm -> M3msg -> PeerWarm
		RTSPSTATE_M4,					// PeerWarm ->  Set Parameter SET -> RespPeerWarm
		RTSPSTATE_M5,					// RespPeerWarm -> M5 msg -> PeerWarm
		RTSPSTATE_M6,					// PeerWarm ->  M6 msg -> RespPeerWarm
		RTSPSTATE_M7,					// RespPeerWarm -> M7 msg -> PeerWarm (AssertionState)
		RTSPSTATE_PLAYING,				// PeerAssertion -> PLAY -> RespAssertion
		RTSPSTATE_TEARDOWN,				// TEARDOWN send to peer
	}
	
	public int Initialized = 0;
	public long AppStartTime = 0;
	
	public String VersionStr = "";
	public eWifiP2pState wp2pState;
	public eGstState gstState;
	public eRtspState rtspState;
	public boolean isUpgrade = false;
	public int rtpport;
	/* gst global var */
	public int src_width = 0; /* h264 source width */
	public int src_height = 0;/* h264 source height */
	public int resolution = 0;/* resolution index */
	public int disp_w;		/* display width */
	public int disp_h;		/* display height */
	public int brightness = 50;/* default: 50 */
	public int audio_volume = 0;	/* android audio volume */
	public int audio_volume_max = 0;	/* android audio max volume */

	/**
	 * Brightness, audio volume, disp_w and disp_h are not reset here, so they keep their declared
	 * or last set values.
	 */
	public void initGlobalVar() {
		Calendar cal = Calendar.getInstance();
		// Holds wall-clock milliseconds at startup, not an elapsed time.
		AppStartTime = cal.getTimeInMillis();
		VersionStr = getVersionStr();
		wp2pState = eWifiP2pState.WP2PSTATE_DOWN;
		gstState = eGstState.GSTSTATE_DOWN;
		rtspState = eRtspState.RTSPSTATE_DOWN;
		isUpgrade = false;
		Initialized = 1;
		rtpport = 60001;
		src_height = 0;
		src_width = 0;
		resolution = 0;
	}
	
	/**
	 * Returns an empty string when the package lookup fails, so callers never get an exception
	 * from it.
	 */
	private String getVersionStr() {
		String packageName = "";
		String version = "";
		try {
			packageName = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_META_DATA);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(), "package can not be found");
		}
		return version;
	}
	
	/**
	 * initGlobalVar runs first, so every field has its start value before any activity of this
	 * process reads it.
	 */
	public void onCreate(){
		initGlobalVar();
		super.onCreate();
		Log.v(TAG, "onCreate");
	}
	
	public void onLowMemory(){
		Log.v(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	/**
	 * Android does not call this on production devices, so no cleanup should depend on it.
	 */
	public void onTerminate(){
		Log.v(TAG, "onTerminate");
		super.onTerminate();
	}
}
