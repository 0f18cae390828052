/*
 * Shows the shares recorded as sent, from DbHelper.OUT, in a list where a swipe removes a row with
 * an undo offer. The row leaves chList at once, but the database delete runs only in discard, so
 * an undone swipe never touches storage. The list is reloaded on every resume and from the refresh
 * menu item.
 */
package com.zalrelia.chatapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.List;

public class OutboxFragment extends Fragment {
	private static final String TAG = "OutboxFragment";
	private static final String EXTRA_MODE = "MODE";
	private SwipeDismissList mSwipeList;
	DeviceAdapter adapter;
	MyUtils utils;
	Preferences prefs;
	List<ShareItem> chList;
	ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.inbox_fragment, container, false);
		getActivity().setProgressBarIndeterminateVisibility(false);
		// Uses the inbox layouts but loads the sent shares.
		chList = DbHelper.getInstance(getActivity()).getShares(DbHelper.OUT);
		listView = (ListView) view.findViewById(R.id.lvOnlineDevicesList);
		adapter = new DeviceAdapter(getActivity());
		listView.setAdapter(adapter);
		mSwipeList = new SwipeDismissList(listView, callback,
				SwipeDismissList.UndoMode.SINGLE_UNDO);
		mSwipeList.setAutoHideDelay(3000);
		mSwipeList.setRequireTouchBeforeDismiss(false);
		return view;
	}

	@Override
	public void onResume() {
		// Reloading before super.onResume means each return to this screen shows shares added
		// meanwhile.
		reloadShareHistory();
		super.onResume();
	}

	public void reloadShareHistory() {
		// Replaces chList with a fresh query; the adapter reads the field on each call, so
		// notifyDataSetChanged is enough to show it.
		chList = DbHelper.getInstance(getActivity()).getShares(DbHelper.OUT);
		adapter.notifyDataSetChanged();
	}

	SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
		@Override
		public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {
			// Example: swiping row 2 removes its item from the list now; undo puts the same item
			// back at index 2, and discard deletes it from the database by its share id.
			final ShareItem deletedItem = chList.get(position);
			chList.remove(deletedItem);
			adapter.notifyDataSetChanged();
			return new SwipeDismissList.Undoable() {
				@Override
				public void undo() {
					chList.add(position, deletedItem);
					adapter.notifyDataSetChanged();
				}

				@Override
				public String getTitle() {
					// Title shown for the pending undo, built from the share name.
					return " Deleted: " + deletedItem.getShareName();
				}

				@Override
				public void discard() {
					DbHelper
							.getInstance(getActivity())
							.deleteShare(deletedItem.getShareId());
				}
			};
		}
	};

	private class DeviceAdapter extends BaseAdapter {
		Context context;

		DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return chList.size();
		}

		@Override
		public Object getItem(int position) {
			return chList.get(position);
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
				vi = inflater.inflate(R.layout.inbox_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvDeviceName = (TextView) vi
						.findViewById(R.id.tvDeviceName);
				viewHolder.tvMessage = (TextView) vi
						.findViewById(R.id.tvMessage);
				viewHolder.tvDateAndTime = (TextView) vi
						.findViewById(R.id.tvDateAndTime);
				vi.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) vi.getTag();
			// Row fields come straight from the stored item; the date string is shown as stored,
			// not passed through MyUtils.getFinalDate.
			viewHolder.tvDeviceName.setText(chList.get(position)
					.getSharePeerName());
			viewHolder.tvMessage.setText(chList.get(position).getShareName());
			viewHolder.tvDateAndTime.setText(chList.get(position)
					.getShareDate());

			return vi;
		}
	}

	private static class ViewHolder {
		TextView tvDeviceName, tvMessage, tvDateAndTime;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Refresh re-queries the database instead of rescanning devices as the online list
			// does.
			reloadShareHistory();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
