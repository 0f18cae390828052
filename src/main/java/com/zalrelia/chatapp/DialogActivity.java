/*
 * Shows an incoming chat message in a dialog, saves it as a received message, and offers to open
 * the chat with its sender. The "msg" extra carries the raw text; MyUtils pulls the sender's
 * device name and address out of it and builds the text that is both shown and stored. View closes
 * the dialog and opens ChatActivityEmotions with that sender's address and name; Cancel only
 * closes it.
 */
package com.zalrelia.chatapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity {

	TextView tvMsg;
	Button btnCancel;
	Button btnView;
	String message;
	Preferences prefs;
	MyUtils utils;
	String targetMacAddress;
	String targetDeviceName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		tvMsg = (TextView) findViewById(R.id.tvMsg);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnView = (Button) findViewById(R.id.btnView);

		utils = new MyUtils(this);
		prefs = new Preferences(this);
		
		if (getIntent() != null) {
			if (getIntent().getStringExtra("msg") != null) {
				message = getIntent().getStringExtra("msg");
				
				targetDeviceName = utils.getDeviceName(message);
				targetMacAddress = utils.getDeviceAddress(message);
				
				this.setTitle(targetDeviceName);
				// The same generateMsgToSave output is shown here and saved below, so the dialog
				// and the stored history match.
				tvMsg.setText(EmoIcon.getSmiledText(DialogActivity.this, utils.generateMsgToSave(message)));
				// Saved once: a dialog recreated, as on rotation, shows the same message again.
				if (savedInstanceState == null)
					DbHelper.getInstance(getApplicationContext()).saveMessage(
							new Msg(false, utils.generateMsgToSave(message), targetMacAddress,targetDeviceName));
				
			}
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();

			}
		});
		
		btnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// message is null when the intent lacked the extra, and then View only closes the
				// dialog.
				if(message!=null){
					// finish does not end this method, so the chat screen below still starts.
					finish();

					Intent intent = new Intent();
					intent.setClass(DialogActivity.this, ChatActivityEmotions.class);
					intent.putExtra("ipAddress","ipAddress");
					intent.putExtra("macAddress", utils.getDeviceAddress(message));
					intent.putExtra("peerDeviceName", utils.getDeviceName(message));
					startActivity(intent);
				}else{
					finish();
				}
				

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dialog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
