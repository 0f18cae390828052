/*
 * Lists every saved share, newest first, with peer name, share name, date and a send or receive
 * icon, and lets the user swipe rows away. chList is the single list the adapter reads; it is
 * reloaded from DbHelper on resume and on the refresh menu item. A swipe removes the row from
 * chList at once and offers undo, and only when the undo is discarded is the share deleted from
 * the database.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.List;

public class InboxFragment extends Fragment {

	private static final String EXTRA_MODE          = "MODE";
	private static final String TAG	         = "InboxFragment";

	ListView listView;
	Preferences prefs;
	DeviceAdapter adapter;
	List<ShareItem> chList;
	MyUtils utils;
	private SwipeDismissList mSwipeList;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.inbox_fragment, container, false);
		getActivity().setProgressBarIndeterminateVisibility(false);

		prefs = new Preferences(getActivity());
		
		// Loaded before the adapter is attached because getCount reads chList as soon as the list
		// view asks for rows.
		chList = DbHelper.getInstance(getActivity()).getAllShares();

		listView = (ListView) view.findViewById(R.id.lvOnlineDevicesList);
		adapter = new DeviceAdapter(getActivity());
		listView.setAdapter(adapter);
		
		mSwipeList = new SwipeDismissList(listView, callback, SwipeDismissList.UndoMode.SINGLE_UNDO);
		// The undo offer for a swiped row hides itself after 3000 ms.
		mSwipeList.setAutoHideDelay(3000);
		mSwipeList.setRequireTouchBeforeDismiss(false);

		return view;
	}
	
	@Override
	public void onResume() {
		
		// Reloading on each resume picks up shares saved while another screen was in front.
		reloadShareHistory();
		super.onResume();
	}


	public void reloadShareHistory() {
		
		
		// Replaces the list object rather than editing it; the adapter reads chList on every call,
		// so notifying it is enough to show the new rows.
		chList = DbHelper.getInstance(getActivity()).getAllShares();
		adapter.notifyDataSetChanged();
	}
	
	
	
	SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
		@Override
		public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {
			// Delete item from adapter
			final ShareItem deletedItem = chList.get(position);
			chList.remove(deletedItem);
			adapter.notifyDataSetChanged();
			return new SwipeDismissList.Undoable() {
				@Override
				public void undo() {
					// Return item to adapter
					chList.add(position, deletedItem);
					adapter.notifyDataSetChanged();
				}

				@Override
				public String getTitle() {
					return " Deleted: " + deletedItem.getShareName();
				}

				// Until this runs the share stays in the database, so an undone swipe needs no
				// database write.
				@Override
				public void discard() {
					// Remove the share from the database for good
					DbHelper.getInstance(getActivity()).deleteShare(deletedItem.getShareId());
				}
			};
		}
	};

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

        case R.id.action_refresh:

        	reloadShareHistory();
        	break;
    
        default:
            break;
    }
		return super.onOptionsItemSelected(item);
	}
	
	private static class ViewHolder
	{
		TextView tvDeviceName, tvMessage, tvDateAndTime;
		ImageView ivShare;
	}

	private class DeviceAdapter extends BaseAdapter
	{
		Context context;

		DeviceAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return chList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return chList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			View vi = convertView;
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the tag, so the child views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				vi = inflater.inflate(R.layout.inbox_row, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.ivShare = (ImageView) vi.findViewById(R.id.ivShare);
				viewHolder.tvDeviceName = (TextView) vi
						.findViewById(R.id.tvDeviceName);
				viewHolder.tvMessage = (TextView) vi
						.findViewById(R.id.tvMessage);
				viewHolder.tvDateAndTime = (TextView) vi
						.findViewById(R.id.tvDateAndTime);
				vi.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) vi.getTag();

			}
			
			viewHolder.tvDeviceName.setText(chList.get(position).getSharePeerName());
			viewHolder.tvMessage.setText(chList.get(position).getShareName());
			viewHolder.tvDateAndTime.setText(chList.get(position).getShareDate());
			
			viewHolder.ivShare.setBackground(null);
			// Shares this device sent show the send icon. Any other value shows the receive icon.
			if(chList.get(position).getShareInputoutput().equalsIgnoreCase(DbHelper.OUT)){
				viewHolder.ivShare.setBackground(getResources().getDrawable(R.drawable.ic_send));
			}else{
				viewHolder.ivShare.setBackground(getResources().getDrawable(R.drawable.ic_receive));
			}

			return vi;
		}
	}

}
