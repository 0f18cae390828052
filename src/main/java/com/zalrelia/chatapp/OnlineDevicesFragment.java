/*
 * Lists nearby Wi-Fi Direct peers found through the SDK and opens a chat screen for the one the
 * user taps. On creation it either initializes the SDK, receiving P2pCommands asynchronously in
 * onConnectionReady, or reuses the running instance, and in both cases registers itself as the
 * result listener. Peer lists from onPeersAvailable replace peerList, which DeviceAdapter reads
 * directly; a row tap shows a progress dialog and requests a connection, and
 * onPeerIpAddressAvailable closes the dialog and starts ChatActivityEmotions with the peer's IP,
 * MAC address and name.
 */
package com.zalrelia.chatapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.OnReady;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.p2p.Peer;

import java.util.ArrayList;
import java.util.List;

public class OnlineDevicesFragment extends Fragment implements
		P2pResultListener {
	public static String myDeviceAddress = "";
	P2pCommands p2pCommands;
	private static final String TAG = "OnlineDevicesFragment";
	private static final String apiKey = "YOUR_API_KEY";
	/**
	 * Replaced wholesale by the SDK callbacks rather than edited in place; each replacement is
	 * followed by notifyDataSetChanged because the adapter indexes this field directly.
	 */
	List<Peer> peerList = new ArrayList<Peer>();
	ListView lvOnlineDevices;
	Peer currentSelectedPeer;
	private static final int PICK_FILE_RESULT_CODE = 1232;
	DeviceAdapter adapter;
	MyUtils utils;
	Preferences prefs;
	/**
	 * Progress dialog from the latest row tap; it is null until the first tap, hence the null
	 * checks before each dismiss.
	 */
	ProgressDialog pd;
	/**
	 * Name of the tapped peer, kept until the connection yields an IP so it can be passed on to
	 * the chat screen.
	 */
	String peerDeviceName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.online_devices_fragment,
				container, false);
		lvOnlineDevices = (ListView) view
				.findViewById(R.id.lvOnlineDevicesList);
		adapter = new DeviceAdapter(getActivity());
		lvOnlineDevices.setAdapter(adapter);
		prefs = new Preferences(getActivity());
		utils = new MyUtils(getActivity());
		getActivity().setProgressBarIndeterminateVisibility(true);

		// p2pCommands stays null until onConnectionReady fires, which is why onResume and the
		// refresh menu check it before use.
		if (HnSdk.getInstance().getP2pCommands() == null) {
			HnSdk.getInstance().init(getActivity(), apiKey, new OnReady() {
				@Override
				public void onConnectionReady(P2pCommands p2pCommands) {
					OnlineDevicesFragment.this.p2pCommands = p2pCommands;
					// Discovery starts before the listener is attached; the foreground
					// notification's intent reopens MainChatActivity, and CLEAR_TOP with
					// SINGLE_TOP bring an existing instance forward instead of stacking a new one.
					p2pCommands.initHNModuleAndDiscoverDevices();
					p2pCommands
							.setP2pResultListener(OnlineDevicesFragment.this);
					// keep alive in background
					Intent intent = new Intent(getActivity(),
							MainChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					p2pCommands.startInForeGround("ChatApp", "ChatApp",
							"ChatApp", R.drawable.ic_launcher, intent, 123);
				}

				@Override
				public void onInvalidApiKeyEntered(String s) {
					// Only a toast is shown; p2pCommands is left null, so no discovery runs.
					Toast.makeText(getActivity(), "Invalid Api Key",
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// The SDK is already running, so only its callbacks are pointed at this fragment.
			p2pCommands = HnSdk.getInstance().getP2pCommands();
			p2pCommands.setP2pResultListener(this);
		}
		return view;
	}

	@Override
	public void onWiFiStatusChanged(boolean wifiStatus) {
		Log.d(TAG, "onWifiStatusChanged " + wifiStatus);
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
		Log.d(TAG, "onConnectionInfoAvailable");
	}

	@Override
	public void onDataCleared() {
		peerList = new ArrayList<Peer>();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPeersAvailable(List<Peer> peers) {
		try {
			// getActivity() returns null while the fragment is detached, so the spinner call is
			// wrapped to survive a callback arriving at that time.
			getActivity().setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (peers == null) {
			peerList = new ArrayList<Peer>();
		} else {
			// The SDK's list is adopted as is, and null becomes an empty list so getCount has
			// something to size.
			peerList = peers;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceUpdated(WifiP2pDevice thisDevice) {
		// Stores this device's address and name, which MyUtils.generateMsgToSend appends to
		// outgoing messages.
		prefs.setDeviceAddress(thisDevice.deviceAddress);
		prefs.setDeviceName(thisDevice.deviceName);
	}

	@Override
	public void onP2pInitializationOrDiscoveryFailure(int errorCode) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// A Wi-Fi restart code leads to the Wi-Fi dialogs and a new initialization code restarts
		// discovery. Any other code only closes the progress dialog.
		if (errorCode == FAILURE_ERROR_MSG_RESTART_WIFI) {
			// The constants compared here come from the implemented listener interface; the reset
			// dialog's button turns Wi-Fi off and then shows the turn-on dialog, so accepting both
			// cycles Wi-Fi off and back on.
			final WifiManager wifiManager = (WifiManager) getActivity()
					.getSystemService(Context.WIFI_SERVICE);
			final boolean wifiState = wifiManager.isWifiEnabled();
			final AlertDialog.Builder dialogTurnWifiOn = new AlertDialog.Builder(
					getActivity());
			dialogTurnWifiOn
					.setMessage("Turn on Wifi")
					.setPositiveButton("Turn wifi on",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									wifiManager.setWifiEnabled(true);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});
			// The create() results are discarded; each builder's show() builds a new dialog, which
			// lets the turn-on builder be shown again from the reset dialog's button.
			dialogTurnWifiOn.create();
			final AlertDialog.Builder dialogResetWifi = new AlertDialog.Builder(
					getActivity());
			dialogResetWifi
					.setMessage("Wifi Direct Busy")
					.setPositiveButton("Turn wifi off",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									wifiManager.setWifiEnabled(false);
									dialogTurnWifiOn.show();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});
			dialogResetWifi.create();
			if (wifiState) {
				// if wifi is on then show dialogResetWifi else show
				// dialogTurnWifiOn
				dialogResetWifi.show();
			} else {
				dialogTurnWifiOn.show();
			}

		} else {
			if (errorCode == FAILURE_ERROR_MSG_RE_INIT_HN_MODULE) {
				p2pCommands.initHNModuleAndDiscoverDevices();
			}
		}
	}

	@Override
	public void searchingPeers(boolean searching) {
		try {
			// Ties the action bar spinner to the SDK's search state, guarded against a detached
			// fragment as in onPeersAvailable.
			getActivity().setProgressBarIndeterminateVisibility(searching);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionTryFailure(int errorCode) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		Toast.makeText(getActivity(), "Failed to connect. Try again",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPeerIpAddressAvailable(String peerIpAddress,
			String peerMacAddress) {
		Log.d(TAG, "onPeerIpAddressAvailable");
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		// The extras carry the connected peer's IP and MAC address plus the name saved when the
		// row was tapped.
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChatActivityEmotions.class);
		intent.putExtra("ipAddress", peerIpAddress);
		intent.putExtra("macAddress", peerMacAddress);
		intent.putExtra("peerDeviceName", peerDeviceName);
		startActivity(intent);

	}

	@Override
	public void onThisDeviceIpAvailable(String thisDeviceIp,
			String groupOwnerMacAddress) {
	}

	@Override
	public void onIncompatibleSdksFound(int sdkVersionFile, int sdkVersionIncomingFile) {
		Toast.makeText(getActivity(), "Incompatible SDK", Toast.LENGTH_LONG).show();
	}

	private class DeviceAdapter extends BaseAdapter {
		Context context;

		DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the fragment's current peerList on every call, so a replaced list is seen
			// after notifyDataSetChanged.
			return peerList.size();
		}

		@Override
		public Object getItem(int position) {
			return peerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.online_devices_row, parent,
						false);
				viewHolder = new ViewHolder();
				viewHolder.deviceName = (TextView) vi
						.findViewById(R.id.tvPeerDeviceName);
				vi.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) vi.getTag();
			viewHolder.deviceName.setText(peerList.get(position)
					.getWifiP2pDevice().deviceName);
			// The listener is set anew on every bind because a recycled row may now show a
			// different position.
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new dialog replaces pd on each tap, so only the latest one is closed by
					// the callbacks.
					pd = new ProgressDialog(getActivity());
					pd.setMessage(getResources().getString(
							R.string.connecting));
					pd.show();
					peerDeviceName = peerList.get(position).getWifiP2pDevice().deviceName;
					Log.v(TAG,"Is Group Owner: " + peerList.get(position).getWifiP2pDevice().isGroupOwner());
					p2pCommands
							.connectToDevice(peerList
									.get(position)
									.getWifiP2pDevice());
				}
			});
			return vi;
		}
	}

	private static class ViewHolder {
		TextView deviceName;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering on each resume points the SDK's callbacks back at this fragment; before the
		// SDK is ready, registration happens in onConnectionReady instead.
		if (p2pCommands != null) {
			p2pCommands.setP2pResultListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			Log.d(TAG, "refresh clicked from onlinedevicesactivity");
			// Nothing to refresh until the SDK is ready.
			if (p2pCommands != null)
				p2pCommands.refresh();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
