/*
 * Runs the sink's main screen. It registers a receiver for the four Wi-Fi P2P broadcasts, and that
 * receiver calls back into the listener methods here. Peer and device updates are only logged to
 * edtLog. A formed group, seen while g.wp2pState is WP2PSTATE_GOUP, resolves the source's address
 * and starts one RTSPCAsyncTask on port 7236. The task then drives the screen through
 * setProgressMsg, incrementProgress, renderStart and cancelSession. State shared with the rest of
 * the app (P2P, render and RTSP states, the chosen resolution, the RTP port) lives in the
 * GlobalVar application object g.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Main screen: watches Wi-Fi P2P through WiFiDirectBroadcastReceiver and, once a source has
 * joined the group, runs the RTSP session with it in RTSPCAsyncTask.
 */
public class WfdsinkemuActivity extends Activity implements WifiP2pManager.PeerListListener,
		WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {
	/**
	 * Port the sink dials on the source for RTSP; the test source in WfdSinkExample listens on the
	 * same 7236.
	 */
	private static final int WFD_RTSP_PORT = 7236;
	private static final int MENU_CONFIG = 1;
	/**
	 * Application object cast in onCreate; the cast throws unless the manifest names GlobalVar as
	 * the application class.
	 */
	GlobalVar g;
	public EditText edtLog;
	/**
	 * Both messages are loaded once in onCreate and kept public so outside code can show or
	 * compare them; the disconnect test expects m_strMsgDisconn in the progress text.
	 */
	public String m_strMsgWaiting;
	public String m_strMsgDisconn;
	private boolean m_isWifiP2pEnabled = false;
	private WifiP2pManager m_manager;
	private WifiP2pManager.Channel m_channel;
	private WiFiDirectBroadcastReceiver m_receiver;
	/**
	 * Latest connection info, null until the first onConnectionInfoAvailable; onGroupInfoAvailable
	 * reads it and returns early while it is null.
	 */
	private WifiP2pInfo m_p2pInfo;
	/**
	 * The single running session, or null when none; renderStart hands it to the surface view so
	 * touches can reach it.
	 */
	private RTSPCAsyncTask m_rtspTask;
	private WfdsinkemuSurfaceView m_sv;
	private TextView m_txtProgress;
	private ProgressBar m_pbProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		g = (GlobalVar)getApplication();
		// uibcSend writes touches to the UIBC socket from the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

		edtLog = findViewById(R.id.edtLog);
		m_sv = findViewById(R.id.surfaceView);
		m_txtProgress = findViewById(R.id.txtProgress);
		m_pbProgress = findViewById(R.id.pbProgress);
		m_strMsgWaiting = getString(R.string.msg_waiting);
		m_strMsgDisconn = getString(R.string.msg_disconn);

		// Runtime permissions exist only from Marshmallow on, so older devices skip the request;
		// the result is not handled in this class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.NEARBY_WIFI_DEVICES }, 0);
		}
		m_manager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
		// Binding the channel to the main looper delivers P2P callbacks on the UI thread, which is
		// where edtLog may be written.
		m_channel = m_manager.initialize(this, getMainLooper(), null);
		m_receiver = new WiFiDirectBroadcastReceiver(m_manager, m_channel, this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Registered here and unregistered only in onDestroy, so broadcasts still arrive while the
		// screen is paused.
		registerReceiver(m_receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are reread on every resume, so changes made on the settings screen apply on
		// return; default 4 falls through to 864x480 in renderStart.
		g.resolution = p.getInt("resolution", 4);
		g.brightness = p.getInt("brightness", 50);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Stored as a percentage, applied as a 0..1 fraction: 50 gives 0.5f.
		lp.screenBrightness = g.brightness * 0.01f;
		getWindow().setAttributes(lp);
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		g.audio_volume_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_receiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CONFIG, Menu.NONE, R.string.lbl_config);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CONFIG) {
			startActivity(new Intent(this, WfdsinkemuPref.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Discovery is started only on enable; a disable just records the flag and leaves discovery as
	 * it is.
	 */
	public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
		m_isWifiP2pEnabled = isWifiP2pEnabled;
		if (m_isWifiP2pEnabled) {
			m_manager.discoverPeers(m_channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					edtLog.append("discoverPeers started\n");
				}
				@Override
				public void onFailure(int reason) {
					edtLog.append("discoverPeers failed: " + reason + "\n");
				}
			});
		}
	}

	/**
	 * Writes one line per device, e.g. "Peer: phone (02:00:00:00:00:02)".
	 */
	private void appendDevice(String label, WifiP2pDevice device) {
		edtLog.append(label + device.deviceName + " (" + device.deviceAddress + ")\n");
	}

	public void updateThisDevice(WifiP2pDevice device) {
		appendDevice("This device: ", device);
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// Each callback logs the whole list again, so repeated peer broadcasts repeat lines.
		for (WifiP2pDevice device : peers.getDeviceList()) {
			appendDevice("Peer: ", device);
		}
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Only remembered here; the session starts from the group callback that follows.
		m_p2pInfo = info;
	}

	/**
	 * Comes after onConnectionInfoAvailable, as requested by the receiver. Starts one RTSP
	 * session with the source once the group is formed.
	 */
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		// Guard against starting twice: the state moves to WP2PSTATE_PEER_CONNECTED at the end, so
		// later group callbacks return here.
		if (m_p2pInfo == null || !m_p2pInfo.groupFormed
				|| g.wp2pState != GlobalVar.eWifiP2pState.WP2PSTATE_GOUP) {
			return;
		}
		String peerIP = null;
		if (!m_p2pInfo.isGroupOwner) {
			peerIP = m_p2pInfo.groupOwnerAddress.getHostAddress();
		} else {
			// As owner, the source's IP is derived from this device's own IP and the first
			// client's MAC through Utils; any other clients are ignored.
			String ownIP = Utils.getLocalIPAddress();
			if (ownIP != null && group != null && !group.getClientList().isEmpty()) {
				WifiP2pDevice client = group.getClientList().iterator().next();
				peerIP = Utils.getPeerIPFromOwnIP(ownIP, client.deviceAddress);
			}
		}
		if (peerIP == null) {
			edtLog.append("source IP not found\n");
			return;
		}
		edtLog.append("source IP: " + peerIP + "\n");
		// g.rtpport is the port the sink advertises in wfd_client_rtp_ports (60001 in the tests).
		m_rtspTask = new RTSPCAsyncTask(this, edtLog, m_sv, peerIP, WFD_RTSP_PORT, g.rtpport);
		m_rtspTask.execute();
		g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED;
	}

	public void setProgressMsg(String msg) {
		m_txtProgress.setText(msg);
	}

	public void incrementProgress() {
		m_pbProgress.incrementProgressBy(1);
	}

	/**
	 * Called on Playing. The video stream itself goes to a renderer; the surface view takes the
	 * media size so that touches are scaled and forwarded over UIBC.
	 */
	public void renderStart() {
		g.gstState = GlobalVar.eGstState.GSTSTATE_UP;
		// Settings value to media size: 1 is 640x360, 2 is 800x480, 3 is 1280x720, and 4 or any
		// unknown value is 864x480.
		switch (g.resolution) {
		case 1: g.src_width = 640; g.src_height = 360; break;
		case 2: g.src_width = 800; g.src_height = 480; break;
		case 3: g.src_width = 1280; g.src_height = 720; break;
		default: g.src_width = 864; g.src_height = 480; break;
		}
		m_sv.media_width = g.src_width;
		m_sv.media_height = g.src_height;
		// With the media size set, the relayout lets the view size itself to the media aspect
		// ratio; touch scaling depends on these two fields.
		m_sv.size_init = true;
		m_sv.rtspTask = m_rtspTask;
		m_sv.requestLayout();
	}

	public void cancelSession() {
		if (m_rtspTask != null) {
			// Cancels with interruption, and drops the reference so renderStart cannot pass a dead
			// task to the view.
			m_rtspTask.cancel(true);
			m_rtspTask = null;
		}
		g.gstState = GlobalVar.eGstState.GSTSTATE_DOWN;
		// Clearing the view's task stops touches from being forwarded once the session is gone.
		m_sv.rtspTask = null;
		m_pbProgress.setProgress(0);
	}
}
