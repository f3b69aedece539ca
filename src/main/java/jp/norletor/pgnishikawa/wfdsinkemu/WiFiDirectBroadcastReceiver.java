/*
 * Turns Wi-Fi Direct system broadcasts into changes of GlobalVar.wp2pState and calls on
 * WfdsinkemuActivity. P2P turning off moves the state to DOWN, first cancelling the session if a
 * peer was connected. A connection change either asks for connection and group info or drops back
 * to UP. Peer-list changes call requestPeers, and device changes call updateThisDevice, with the
 * activity as the receiver of the results.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "WifiDirect/BR";
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WfdsinkemuActivity activity;
	GlobalVar g;

	public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
			WfdsinkemuActivity activity) {
		super();
		this.manager = manager;
		this.channel = channel;
		this.activity = activity;
		// Uses the same GlobalVar application object as the activity, so state changes here are
		// seen there.
		g = (GlobalVar) activity.getApplication();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra yields -1, which counts as not enabled and takes the DOWN branch.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			Log.d(TAG, "STATE_CHANGED state=" + state);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_UP;
				activity.setIsWifiP2pEnabled(true);
			} else {
				// The old state is checked before it is overwritten, so a live session is
				// cancelled only if a peer was connected.
				if (g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED) {
					// disconnected forcely.
					activity.edtLog.append("cancelSesstion 3.\n");
					activity.cancelSession();
				}
				g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_DOWN;
				activity.setIsWifiP2pEnabled(false);
			}

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// Call WifiP2pManager.requestPeers() to get a list of current peers
			Log.d(TAG, "PEERS_CHANGED - call requestPeers...");
			if (manager != null) {
				// The activity receives the peer list as the listener.
				manager.requestPeers(channel, activity);
			}

		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
				.equals(action)) {
			// Respond to new connection or disconnections
			if (manager != null) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo.isConnected()) {
					Log.d(TAG, "CONNECTION_CHANGED - isConnected()==true");
					// Only UP advances to GOUP; in other states the state is kept, but the info
					// requests below are still made.
					if (g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_UP) {
						activity.setProgressMsg(activity.m_strMsgWaiting);
						g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_GOUP;
					}
					// Both results are delivered to the activity, which acts as the listener for
					// each.
					manager.requestConnectionInfo(channel, activity);
					manager.requestGroupInfo(channel, activity);
				} else {
					Log.d(TAG, "CONNECTION_CHANGED - isConnected()==false");
					if (g.wp2pState == GlobalVar.eWifiP2pState.WP2PSTATE_PEER_CONNECTED) {
						// disconnected forcely.
						activity.setProgressMsg(activity.m_strMsgDisconn);
						activity.edtLog.append("cancelSesstion 4.\n");
						activity.cancelSession();
					}
					// Resets to UP whatever the previous state was, so a later connection starts
					// from UP again.
					g.wp2pState = GlobalVar.eWifiP2pState.WP2PSTATE_UP;	// and next request

				}
			}

		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
				.equals(action)) {

			// Respond to this device's wifi state changing
			Log.d(TAG, "THIS_DEVICE_CHANGED");
			// Hands the device details from the broadcast to the activity.
			activity.updateThisDevice(intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}
}
