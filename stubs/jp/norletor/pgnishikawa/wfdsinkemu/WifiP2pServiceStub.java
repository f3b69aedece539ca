package jp.norletor.pgnishikawa.wfdsinkemu;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for Android's Wi-Fi P2P service under Robolectric, not the real service. As a shadow
 * of WifiP2pManager it serves discoverPeers and requestPeers, which Robolectric leaves throwing,
 * with the peers it was given; its static methods do the system's side: the P2P broadcasts, with
 * the connection and group info behind them. A connection puts the source, as group owner, at
 * this machine's loopback address.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pServiceStub extends ShadowWifiP2pManager {
	private static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
	private static WifiP2pManager.Channel channel;

	@Implementation
	protected WifiP2pManager.Channel initialize(Context context, Looper looper,
			WifiP2pManager.ChannelListener listener) {
		channel = super.initialize(context, looper, listener);
		return channel;
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		// Always reports success and starts no scan, unlike Android, which begins peer discovery
		// and can report failure.
		new Handler(Looper.getMainLooper()).post(listener::onSuccess);
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
		// Returns only the devices last given to setPeers, not discovered ones.
		WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
		new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
	}

	public static WifiP2pDevice device(String name, String address) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		return device;
	}

	public static void setEnabled(Context context, boolean enabled) {
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, enabled
						? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
	}

	public static void setThisDevice(Context context, WifiP2pDevice device) {
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
	}

	public static void setPeers(Context context, WifiP2pDevice... devices) {
		peers.clear();
		peers.addAll(Arrays.asList(devices));
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	/** The source forms a group as its owner, at 127.0.0.1, and this device joins as client. */
	public static void connect(Context context, WifiP2pDevice source, WifiP2pDevice self) {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = false;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		WifiP2pGroup group = new WifiP2pGroup();
		group.setOwner(source);
		group.addClient(self);
		setGroup(context, info, group, NetworkInfo.DetailedState.CONNECTED);
	}

	public static void disconnect(Context context) {
		setGroup(context, new WifiP2pInfo(), null, NetworkInfo.DetailedState.DISCONNECTED);
	}

	private static void setGroup(Context context, WifiP2pInfo info, WifiP2pGroup group,
			NetworkInfo.DetailedState state) {
		ShadowWifiP2pManager service = Shadow.extract(
				context.getSystemService(Context.WIFI_P2P_SERVICE));
		service.setConnectionInfo(channel, info);
		service.setGroupInfo(channel, group);
		boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
		context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo));
	}
}
