/*
 * Shows a settings screen with one card holding this device's name, which the user can edit and
 * apply as the Wi-Fi Direct device name. The card header's button toggles between modes: the edit
 * icon swaps in an edit layout with a text field and a cancel button, and the tick icon submits
 * the entered name. changeDeviceName stores the name in Preferences and asks the SDK's P2pCommands
 * to rename the device. A successful rename, like cancel, rebuilds a fresh read-only card titled
 * with the stored name.
 */
package com.zalrelia.chatapp;

import android.app.Fragment;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.P2pCommands;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardView;

public class SettingsFragment extends Fragment {
	private static final String TAG = "SettingsFragment";

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	ImageView ivIcon;
	TextView tvItemName;
	ImageButton btnCancel;

	CardView cardView;
	Card card;
	CardHeader header;
	EditText etDeviceName;
	Preferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_layout, container,
				false);
		getActivity().setProgressBarIndeterminateVisibility(false);

		prefs = new Preferences(getActivity());

		cardView = (CardView) view.findViewById(R.id.carddemo);
		initCard();
		return view;
	}

	public void initCard() {
		card = new Card(getActivity());
		header = new CardHeader(getActivity());
		header.setOtherButtonVisible(true);
		header.setOtherButtonClickListener(new CardHeader.OnClickCardHeaderOtherButtonListener() {

			@Override
			public void onButtonItemClick(Card clickedCard, View v) {
				// The tick drawable means the card is in edit mode: save the entered name
				if (header.getOtherButtonDrawable() == R.drawable.tick) {
					Editable s = etDeviceName.getText();
					// Blank or whitespace-only input is ignored, and the card stays in edit mode.
					if (!s.toString().trim().equalsIgnoreCase("")) {
						changeDeviceName(s.toString());
					}
				} else {
					// Enters edit mode. The tick drawable marks this state for the next click, and
					// the text field and cancel button are looked up only after replaceCard has
					// installed the edit layout.
					header.setOtherButtonDrawable(R.drawable.tick);
					card.setInnerLayout(R.layout.layout_edit_device);
					cardView.replaceCard(card);
					etDeviceName = (EditText) cardView.getInternalInnerView()
							.findViewById(R.id.etDeviceName);
					etDeviceName.setText(prefs.getDeviceName());
					btnCancel = (ImageButton) cardView.getInternalInnerView()
							.findViewById(R.id.btnCancelEdit);
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							header.setOtherButtonDrawable(android.R.drawable.ic_menu_edit);
							// A new Card without the edit inner layout goes back to the read-only
							// view. The same header instance is reused, so its click listener
							// stays attached.
							card = new Card(getActivity());
							card.addCardHeader(header);
							card.setTitle(prefs.getDeviceName());
							cardView.replaceCard(card);
						}
					});

				}

				// Runs after either branch, including when a blank name was ignored.
				cardView.refreshCard(card);
			}
		});
		header.setOtherButtonDrawable(android.R.drawable.ic_menu_edit);
		card.setTitle(prefs.getDeviceName());
		card.setShadow(true);
		header.setTitle("Device Name");
		card.addCardHeader(header);
		cardView.setCard(card);
	}

	public void changeDeviceName(final String deviceName) {
		// The name is stored before the rename is tried, so prefs keep the new name even when the
		// SDK is unavailable or the rename fails.
		prefs.setDeviceName(deviceName);
		P2pCommands p2pCommands = HnSdk.getInstance().getP2pCommands();
		if (p2pCommands == null) {
			Toast.makeText(getActivity(), "Failed to Rename",
					Toast.LENGTH_LONG).show();
		} else {
			p2pCommands.renameThisDevice(deviceName,
					new WifiP2pManager.ActionListener() {

						@Override
						public void onSuccess() {
							Toast.makeText(getActivity(), "Successfully Renamed",
									Toast.LENGTH_LONG).show();
							prefs.setDeviceName(deviceName);
							header.setOtherButtonDrawable(android.R.drawable.ic_menu_edit);
							card = new Card(getActivity());
							card.addCardHeader(header);
							card.setTitle(prefs.getDeviceName());
							cardView.replaceCard(card);
						}

						@Override
						public void onFailure(int reason) {
							Toast.makeText(getActivity(), "Failed to Rename",
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}
}
