/*
 * Shows the peers found over Wi-Fi Direct and opens a chat with the one the user touches. Once the
 * SDK reports it is ready, the activity keeps its command object, starts discovery and registers
 * itself for results. Each peer list the SDK reports replaces peerList, and the adapter redraws
 * from that field. Touching a row asks the SDK to connect, and the peer's IP address, when
 * reported, opens ChatActivityEmotions. The indeterminate spinner follows discovery: it is shown
 * at creation, toggled by searchingPeers and hidden when peers arrive.
 */
package com.zalrelia.chatapp;

import android.app.ListActivity;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.OnReady;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.p2p.Peer;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity implements P2pResultListener {

	TextView etMe;
	List<Peer> peerList = new ArrayList<Peer>();
	P2pCommands p2pCommands;
	DeviceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws; the spinner
		// calls below rely on this feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		etMe = (TextView) findViewById(R.id.etMe);

		String apiKey = "YOUR_API_KEY";

		HnSdk.getInstance().init(getApplicationContext(), apiKey, new OnReady() {

			@Override
			public void onConnectionReady(P2pCommands p2pCommands) {
				Log.v("MainActivity", "onConnection");
				// The other handlers read this field, and it stays null until this callback runs.
				MainActivity.this.p2pCommands = p2pCommands;
				p2pCommands.initHNModuleAndDiscoverDevices();
				p2pCommands.setP2pResultListener(MainActivity.this);
			}

			@Override
			public void onInvalidApiKeyEntered(String message) {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		});
		setProgressBarIndeterminateVisibility(true);
		// The adapter reads the peerList field on every call, so replacing the reference and
		// calling notifyDataSetChanged is enough to refresh the rows.
		adapter = new DeviceAdapter();
		getListView().setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWiFiStatusChanged(boolean isDisabled) {

	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo connectionInfo) {

	}

	@Override
	public void onDataCleared() {
		// Assigns a new empty list instead of clearing the old one; on redraw getCount returns 0
		// and no rows show.
		peerList = new ArrayList<Peer>();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPeersAvailable(List<Peer> peers) {
		setProgressBarIndeterminateVisibility(false);
		// A null report becomes an empty list, so getCount and getView never read through a null
		// reference.
		if (peers == null) {
			peerList = new ArrayList<Peer>();
		} else {
			// The SDK's list is stored as it is, and the rows show whatever it holds at draw time.
			peerList = peers;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDeviceUpdated(WifiP2pDevice peer) {

	}

	@Override
	public void onP2pInitializationOrDiscoveryFailure(int errorCode) {
		Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
		// Restart Wi-Fi, or retry the initialization
		if (errorCode == FAILURE_ERROR_MSG_RESTART_WIFI) {

			Toast.makeText(this, "RESTART WIFI", Toast.LENGTH_LONG).show();
		} else if (errorCode == FAILURE_ERROR_MSG_RE_INIT_HN_MODULE) {
			p2pCommands.initHNModuleAndDiscoverDevices();
		}
	}

	@Override
	public void searchingPeers(boolean searching) {
		setProgressBarIndeterminateVisibility(searching);
	}

	@Override
	public void onConnectionTryFailure(int errorCode) {
		Toast.makeText(this, "failed to connect. try again", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onPeerIpAddressAvailable(String peerIpAddress, String macAddress) {
		// MainChatActivity starts the same screen with these two keys and also adds
		// peerDeviceName.
		Intent intent = new Intent();
		intent.setClass(this, ChatActivityEmotions.class);
		intent.putExtra("ipAddress", peerIpAddress);
		intent.putExtra("macAddress", macAddress);
		startActivity(intent);

	}

	@Override
	public void onThisDeviceIpAvailable(String ipAddres, String macAddress) {

	}

	@Override
	public void onIncompatibleSdksFound(int myApiVersion, int peerApiVersion) {
		Toast.makeText(this, "Incompatible SDK", Toast.LENGTH_LONG).show();

	}

	public void onRefreshClicked(View a) {
		// Nothing to refresh until the SDK is ready.
		if (p2pCommands != null)
			p2pCommands.refresh();
	}

	public void onAddText(View a) {
		EditText etText = (EditText) findViewById(R.id.etText);
		// The typed text goes through EmoIcon.getSmiledText before display, and the input is then
		// emptied for the next entry.
		CharSequence smiledText = EmoIcon.getSmiledText(this, etText.getText()
				.toString());
		etMe.setText(smiledText);

		etText.setText("");
	}

	/**
	 * Lists one row per entry in the outer peerList and reads that field live, so it needs no list
	 * of its own.
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a new TextView is built on every call, so any text
			// appended after a click is lost when the row is redrawn.
			final TextView txtView = new TextView(MainActivity.this);
			txtView.setText(peerList.get(position).getWifiP2pDevice().deviceName);
			txtView.append("    [[Touch to initiate chat]]");
			// The listener looks up peerList at click time by the captured position. If the list
			// is replaced between drawing and the click, the device at that index in the new list
			// is the one connected.
			txtView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					p2pCommands
							.connectToDevice(peerList.get(position).getWifiP2pDevice());
					// Each click appends the text again, so two taps show it twice.
					txtView.append("  Connecting...");

				}
			});
			return txtView;
		}

	}

}
