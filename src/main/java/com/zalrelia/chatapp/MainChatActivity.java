/*
 * Hosts four tabs (chat history, online devices, files inbox, settings) that swap fragments in one
 * container and highlight the active button. Each tab has a layout and an image button, and both
 * feed the same click and touch listeners. The selected tab id is held in a static field, so it
 * outlives the activity instance, and onResume re-applies its highlight. While resumed, a local
 * broadcast receiver saves each incoming message to the database and rebroadcasts it, then turns
 * that rebroadcast into a dialog that can open the chat screen. Back asks for confirmation, stops
 * the SDK and its service, and kills the process.
 */
package com.zalrelia.chatapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.p2p.HnService;

public class MainChatActivity extends ActionBarActivity {	
	private static final String TAG = "MainChatActivity";
	LinearLayout llChat, llFiles, llSettings, llOnlineDevices;
	ImageButton ibtnChat, ibtnFiles, ibtnSettings, ibtnOnlineDevices;
	/**
	 * Static, so every instance shares it. Before any assignment it is 0, which falls to setView's
	 * default branch and highlights the online devices tab.
	 */
	static private int currentView;
	Preferences prefs;
	MyUtils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main_chat);
		prefs = new Preferences(this);
		utils = new MyUtils(this);

		ibtnChat = (ImageButton) findViewById(R.id.ibtnChat);
		ibtnOnlineDevices = (ImageButton) findViewById(R.id.ibtnOnlineDevices);
		ibtnFiles = (ImageButton) findViewById(R.id.ibtnFiles);
		ibtnSettings = (ImageButton) findViewById(R.id.ibtnSettings);

		llChat = (LinearLayout) findViewById(R.id.llChat);
		llOnlineDevices = (LinearLayout) findViewById(R.id.llOnlineDevices);
		llFiles = (LinearLayout) findViewById(R.id.llFiles);
		llSettings = (LinearLayout) findViewById(R.id.llSettings);

		// The first fragment is added only on a fresh start; on recreation the FragmentManager
		// restores the previous fragment and the static currentView still names its tab.
		if (savedInstanceState == null) {

			getFragmentManager().beginTransaction()
					.add(R.id.container, new OnlineDevicesFragment())
					.commit();
			ibtnOnlineDevices.setBackgroundResource(R.drawable.devices_active);
			currentView = R.id.ibtnOnlineDevices;
		}

		// Layouts and buttons share one listener, and its switch matches both ids of each tab, so
		// tapping either the icon or its surrounding area switches the tab.
		llChat.setOnClickListener(tabsClickListener);
		llOnlineDevices.setOnClickListener(tabsClickListener);
		llFiles.setOnClickListener(tabsClickListener);
		llSettings.setOnClickListener(tabsClickListener);
		ibtnChat.setOnClickListener(tabsClickListener);
		ibtnOnlineDevices.setOnClickListener(tabsClickListener);
		ibtnFiles.setOnClickListener(tabsClickListener);
		ibtnSettings.setOnClickListener(tabsClickListener);

		llChat.setOnTouchListener(tabsOnTouchListener);
		llOnlineDevices.setOnTouchListener(tabsOnTouchListener);
		llFiles.setOnTouchListener(tabsOnTouchListener);
		llSettings.setOnTouchListener(tabsOnTouchListener);
		ibtnChat.setOnTouchListener(tabsOnTouchListener);
		ibtnOnlineDevices.setOnTouchListener(tabsOnTouchListener);
		ibtnFiles.setOnTouchListener(tabsOnTouchListener);
		ibtnSettings.setOnTouchListener(tabsOnTouchListener);

	}

	View.OnClickListener tabsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All four icons are reset first, so only the branch below leaves one icon active.
			resetView();
			Fragment fragment;
			switch (v.getId()) {
				case R.id.ibtnChat:
				case R.id.llChat:
					ibtnChat.setBackgroundResource(R.drawable.chat_active);
					fragment = new ChatHistoryFragment();
					currentView = R.id.ibtnChat;
					break;
				case R.id.ibtnOnlineDevices:
				case R.id.llOnlineDevices:
					ibtnOnlineDevices
							.setBackgroundResource(R.drawable.devices_active);
					fragment = new OnlineDevicesFragment();
					currentView = R.id.ibtnOnlineDevices;
					break;
				case R.id.ibtnFiles:
				case R.id.llFiles:
					ibtnFiles.setBackgroundResource(R.drawable.files_active);
					fragment = new InboxFragment();
					currentView = R.id.ibtnFiles;
					break;
				case R.id.ibtnSettings:
				case R.id.llSettings:
					ibtnSettings
							.setBackgroundResource(R.drawable.settings_active);
					fragment = new SettingsFragment();
					currentView = R.id.ibtnSettings;
					break;
				// Unknown ids fall back to the online devices tab, matching the default in
				// setView.
				default:
					ibtnOnlineDevices
							.setBackgroundResource(R.drawable.devices_active);
					fragment = new OnlineDevicesFragment();
					currentView = R.id.ibtnOnlineDevices;
					break;
			}
			// replace keeps a single fragment in the container. No back stack entry is added, so
			// Back reaches onBackPressed instead of the previous tab.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, fragment).commit();
		}
	};
	View.OnTouchListener tabsOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On ACTION_DOWN the pressed background goes on the tab's layout: for a button its
			// layout, and for a layout the default branch marks the view itself. Any other action,
			// including move, up or cancel, restores all four layouts. For example, pressing
			// ibtnFiles marks llFiles, and lifting the finger resets it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
					case R.id.ibtnChat:
						llChat.setBackgroundResource(R.drawable.tabs_pressed);
						break;
					case R.id.ibtnOnlineDevices:
						llOnlineDevices
								.setBackgroundResource(R.drawable.tabs_pressed);
						break;
					case R.id.ibtnFiles:
						llFiles.setBackgroundResource(R.drawable.tabs_pressed);
						break;
					case R.id.ibtnSettings:
						llSettings
								.setBackgroundResource(R.drawable.tabs_pressed);
						break;
					default:
						v.setBackgroundResource(R.drawable.tabs_pressed);
						break;
				}
			} else {
				llOnlineDevices
						.setBackgroundResource(R.drawable.actionbar_background);
				llChat.setBackgroundResource(R.drawable.actionbar_background);
				llFiles.setBackgroundResource(R.drawable.actionbar_background);
				llSettings
						.setBackgroundResource(R.drawable.actionbar_background);
			}
			// Returning false leaves the touch unconsumed, so the click listener still fires.
			return false;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return false;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Android recreates fragments through a public no-argument constructor, so this one must
		 * stay.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_chat,
					container, false);
			return rootView;
		}
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				MainChatActivity.this);

		// set dialog message
		alertDialogBuilder.setMessage("Exit").setPositiveButton("Yes",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A failure while stopping is only logged; finish and killProcess below
						// still run.
						if (HnSdk.getInstance() != null) {
							try {
								HnSdk.getInstance().stop();
								stopService(new Intent(
										getApplicationContext(),
										HnService.class));
							} catch (Exception e) {
								Log.e(TAG, "Error while stoping service");
								e.printStackTrace();
							}
						}
						MainChatActivity.this.finish();
						// Ends the whole app process, not just this activity, so nothing else
						// running in it survives.
						Process.killProcess(Process.myPid());
					}
				}).setNegativeButton("No",

				new DialogInterface.OnClickListener() {
					// "No" only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts are handled only while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				receiver);
		// Cleared here and set again in onResume, so the flag is true only while this activity is
		// resumed.
		MyUtils.mainChatActivity = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilters = new IntentFilter();
		intentFilters.addAction(MyIntents.INTENT_DATA_RECEIVED);
		intentFilters.addAction(MyIntents.INTENT_DEVICE_OFFLINE);
		intentFilters.addAction(MyIntents.INTENT_MESSAGE_FROM_ANOTHER_DEVICE);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilters);
		MyUtils.mainChatActivity = true;

		// Restores the highlight for the static tab id after recreation or a return to this
		// screen; the fragment itself is not changed here.
		setView(currentView);
	}

	public void resetView() {
		ibtnChat.setBackgroundResource(R.drawable.chat);
		ibtnOnlineDevices.setBackgroundResource(R.drawable.devices);
		ibtnFiles.setBackgroundResource(R.drawable.files);
		ibtnSettings.setBackgroundResource(R.drawable.settings);
	}

	/**
	 * Only sets one icon active; it neither resets the others nor swaps fragments, so a tab click
	 * calls resetView first.
	 */
	public void setView(int tabId) {
		switch (tabId) {
			case R.id.ibtnChat:
				ibtnChat.setBackgroundResource(R.drawable.chat_active);
				break;
			case R.id.ibtnOnlineDevices:
				ibtnOnlineDevices
						.setBackgroundResource(R.drawable.devices_active);
				break;
			case R.id.ibtnFiles:
				ibtnFiles.setBackgroundResource(R.drawable.files_active);
				break;
			case R.id.ibtnSettings:
				ibtnSettings.setBackgroundResource(R.drawable.settings_active);
				break;
			default:
				ibtnOnlineDevices
						.setBackgroundResource(R.drawable.devices_active);
				break;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// INTENT_DEVICE_OFFLINE is registered in onResume but matches neither branch, so it is
			// received and ignored.
			if (intent.getAction().equalsIgnoreCase(
					MyIntents.INTENT_DATA_RECEIVED)) {
				String msg = intent.getStringExtra("msg");
				// An incoming message has amISender false, and its peer address and name are
				// parsed from the raw text. The stored text is then replaced with
				// generateMsgToSave(msg), so the database never holds the raw form.
				Msg message = new Msg(false, msg,
						utils.getDeviceAddress(msg),
						utils.getDeviceName(msg));
				message.setMsg(utils.generateMsgToSave(msg));
				DbHelper.getInstance(getApplicationContext()).saveMessage(
						message);

				// The raw text is rebroadcast. Since this receiver is also registered for that
				// action, it comes back through the second branch and shows the dialog.
				Intent i = new Intent(MyIntents.INTENT_MESSAGE_FROM_ANOTHER_DEVICE);
				i.putExtra("msg", msg);
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(i);
			} else if (intent.getAction().equalsIgnoreCase(
					MyIntents.INTENT_MESSAGE_FROM_ANOTHER_DEVICE)) {
				final String msg = intent.getStringExtra("msg");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainChatActivity.this);
				builder.setTitle(utils.getDeviceName(msg));
				// The dialog title is the sender's name parsed from the raw text, and the body is
				// the same converted text that was saved.
				builder.setMessage(utils.generateMsgToSave(msg))
						.setPositiveButton("View",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// Opens the chat screen for the sender, with the MAC
										// address and device name parsed from the raw message.
										Intent intent = new Intent();
										intent.setClass(
												MainChatActivity.this,
												ChatActivityEmotions.class);
										intent.putExtra("ipAddress",
												"ipAddress");
										intent.putExtra("macAddress",
												utils.getDeviceAddress(msg));
										intent.putExtra("peerDeviceName",
												utils.getDeviceName(msg));
										startActivity(intent);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};
}
