/*
 * Shows the stored chat history as a list and lets the user open a conversation or pick rows to
 * delete. History rows come from DbHelper into chList, which both list adapters read.
 * DeviceAdapter shows each row, marks it online when a connected peer has the same device address,
 * and opens ChatActivityEmotions on tap. Clicking the corner view starts an action mode whose
 * callbacks swap in ModifyChatHistoryAdapter, collect checked device addresses in removeItem,
 * delete them, and on exit restore DeviceAdapter with fresh data. The fragment is also the SDK's
 * P2P result listener, and a reported peer IP opens a chat as well.
 */
package com.zalrelia.chatapp;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.p2p.Peer;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryFragment extends Fragment implements P2pResultListener {

    ListView listView;
    DeviceAdapter adapter;
    ModifyChatHistoryAdapter modifyChatHistoryAdapter;
    /**
     * Current history rows. Both adapters read this field on every call, so reloads replace the
     * whole list rather than edit it, and getCount follows the new list after
     * notifyDataSetChanged.
     */
    List<ChatHistoryItem> chList;
    P2pCommands p2pCommands;
    Preferences prefs;
    private final static String IMAGEVIEW_TAG = "Android Logo";
    private ActionMode mActionMode;
    /**
     * Device addresses ticked in delete mode. Each new ModifyChatHistoryAdapter starts it empty,
     * so picks never carry over from an earlier action mode.
     */
    List<String> removeItem;
    MyUtils utils;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.chat_history_fragment, container, false);
        // Loaded before the adapter is built, because the adapter's getCount reads chList as soon
        // as the list is attached.
        chList = DbHelper.getInstance(getActivity()).getChatHistory();
        mDragListen = new MyDragEventListener();
        getActivity().setProgressBarIndeterminateVisibility(false);
        prefs = new Preferences(getActivity());
        utils = new MyUtils(getActivity());

        View crossview = view.findViewById(R.id.view);
        // Its tick mode is what the click listener below reads to decide whether to start or end
        // delete mode. The action mode callbacks toggle it, not the click itself.
        tickPlusDrawable = new TickPlusDrawable(
                getResources().getDimensionPixelSize(R.dimen.stroke_width),
                getResources().getColor(R.color.app_theme),
                Color.WHITE);

        crossview.setBackground(tickPlusDrawable);

        // The tag becomes both the label and the text of the drag's clip data in the long-click
        // handler.
        crossview.setTag(IMAGEVIEW_TAG);
        crossview.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                // Create a new ClipData.
                // This is done in two steps to provide clarity. The convenience method
                // ClipData.newPlainText() can create a plain text ClipData in one step.

                // Create a new ClipData.Item from the view's tag
                ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

                // Create a new ClipData using the tag as a label, the plain text MIME type, and
                // the already-created item. This will create a new ClipDescription object within the
                // ClipData, and set its MIME type entry to "text/plain"
                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData dragData = new ClipData(v.getTag().toString(), mimeTypes, item);

                // Instantiates the drag shadow builder.
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

                // Starts the drag
                v.startDrag(dragData,  // the data to be dragged
                        myShadow,  // the drag shadow builder
                        null,      // no need to use local data
                        0          // flags
                );
                return true;
            }
        });

        // The dragged view listens for its own drag, so a drag that starts from it moves it to the
        // parent's left edge.
        crossview.setOnDragListener(mDragListen);
        crossview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tickPlusDrawable.ismTickMode()) {
                    // onPrepareActionMode then switches the list to delete mode. mActionMode is
                    // kept so that the next click can end this same mode.
                    mActionMode = getActivity().startActionMode(new ActionBarCallBack());
                } else {
                    // Finishing the mode runs onDestroyActionMode, which toggles the drawable back
                    // and restores the normal list.
                    mActionMode.finish();
                }
            }
        });
        // Must be set before DeviceAdapter is built, because its constructor reads the available
        // peers from p2pCommands.
        p2pCommands=HnSdk.getInstance().getP2pCommands();
        p2pCommands.setP2pResultListener(ChatHistoryFragment.this);

        listView = (ListView) view.findViewById(R.id.lvChatHistoryList);
        adapter = new DeviceAdapter(getActivity());
        modifyChatHistoryAdapter=new ModifyChatHistoryAdapter(getActivity());
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onWiFiStatusChanged(boolean isDisabled) {

    }

    @Override
    public void onPeersAvailable(List<com.eltarel.hnSdk.p2p.Peer> peers) {

    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

    }

    @Override
    public void onDeviceUpdated(WifiP2pDevice device) {

    }

    @Override
    public void onDataCleared() {

    }

    @Override
    public void onP2pInitializationOrDiscoveryFailure(int errorCode) {

    }

    @Override
    public void searchingPeers(boolean isSearching) {

    }

    @Override
    public void onConnectionTryFailure(int failureCode) {

    }

    @Override
    public void onPeerIpAddressAvailable(String ipAddress,String macAddress) {
        // No device name is known at this point, so the chat screen receives a null peerDeviceName
        // next to the IP and MAC address.
        String peerDeviceName=null;
        Intent intent=new Intent();
        intent.setClass(getActivity(),ChatActivityEmotions.class);
        intent.putExtra("ipAddress",ipAddress);
        intent.putExtra("macAddress",macAddress);
        intent.putExtra("peerDeviceName",peerDeviceName);
        startActivity(intent);
    }

    @Override
    public void onThisDeviceIpAvailable(String ipAddress, String macAddress) {

    }

    @Override
    public void onIncompatibleSdksFound(int localSdkVersion, int remoteSdkVersion) {

    }


    private class DeviceAdapter extends BaseAdapter {

        Context context;
        List<Peer> peerList;

        DeviceAdapter(Context context) {
            this.context = context;
            // Peers are read once here. Online labels and IP lookups use this snapshot until
            // init_list builds a new adapter, and reloadChatHistory does not refresh it.
            this.peerList = p2pCommands.getAvailablePeers();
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            View v = convertView;
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered. On reuse, the ViewHolder in
            // the tag saves the view lookups.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_chat_history_row, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.tvDeviceName = (TextView) v.findViewById(R.id.tvName);
                viewHolder.tvMessage = (TextView) v.findViewById(R.id.tvMessage);
                viewHolder.tvDateAndTime = (TextView) v.findViewById(R.id.tvDateAndTime);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            viewHolder.tvDeviceName.setText(chList.get(position).getDeviceName());
            viewHolder.tvMessage.setText(EmoIcon.getSmiledText(getActivity(), chList.get(position).getMessage()));
            viewHolder.tvDateAndTime.setText(chList.get(position).getDateAndTime());
            // Only peers whose status is CONNECTED count, and addresses are compared ignoring
            // case. The first match appends the marker and stops, and setText above resets the
            // name first, so a recycled row never keeps an old marker.
            for (Peer p : peerList) {
                if ((p.getWifiP2pDevice().status == WifiP2pDevice.CONNECTED)) {
                    if (p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(chList.get(position).getDeviceAddress())) {
                        viewHolder.tvDeviceName.append(EmoIcon.getSmiledText(getActivity(), " :online"));
                        break;
                    }
                }
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ChatActivityEmotions.class);
                    intent.putExtra("macAddress", chList.get(position).getDeviceAddress());
                    intent.putExtra("peerDeviceName", chList.get(position).getDeviceName());
                    // This literal is sent as the extra when no connected peer matches the row's
                    // address. Otherwise the matching peer's IP replaces it.
                    String ipAddress="ipAddress";
                    for (Peer p : peerList) {
                        if ((p.getWifiP2pDevice().status == WifiP2pDevice.CONNECTED)) {
                            if (p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(chList.get(position).getDeviceAddress())) {
                                ipAddress=p.getIpAddresss();
                                break;
                            }
                        }
                    }
                    intent.putExtra("ipAddress", ipAddress);
                    startActivity(intent);
                }
            });

            return v;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rereads history and redraws through the current normal adapter. The adapter's peer snapshot
     * stays as it was.
     */
    public void reloadChatHistory() {
        chList = DbHelper.getInstance(getActivity()).getChatHistory();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // p2pCommands is null until onCreateView has run. Registering again on each resume sends
        // SDK callbacks back to this fragment.
        if (p2pCommands != null) {
            p2pCommands.setP2pResultListener(ChatHistoryFragment.this);
        }
        // Reloaded so that rows written while the fragment was paused appear.
        reloadChatHistory();
        super.onResume();
    }

    private static class ViewHolder {
        TextView tvMessage;
        TextView tvDeviceName;
        TextView tvDateAndTime;

    }

    private static class ModifyViewHolder {
        TextView tvMessage;
        TextView tvDeviceName;
        CheckBox cbCheckBox;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                reloadChatHistory();
                break;

            default:
                break;
        }

        // Every item, including refresh, is still passed on to the superclass.
        return super
                .onOptionsItemSelected(item);
    }

    TickPlusDrawable tickPlusDrawable;

    /**
     * Drives delete mode. Entering swaps the list to checkbox rows, the delete item removes the
     * picked addresses, and leaving restores the normal list.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_bar_with_tabs, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Delete Items");
            // Toggles the drawable into tick mode and attaches the checkbox adapter, whose
            // constructor also clears removeItem.
            init_modify_list();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.item_delete:
                    // Deleting comes before finish, so init_list, run from onDestroyActionMode,
                    // reads history after the rows are gone.
                    deleteItems(removeItem);
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Make sure we go back to what we originally had.
            init_list();

        }
    }

    /**
     * Leaves delete mode. It toggles the drawable back, rereads history and builds a new
     * DeviceAdapter, which also takes a fresh peer snapshot.
     */
    private void init_list() {

        tickPlusDrawable.toggle();
        chList = DbHelper.getInstance(getActivity()).getChatHistory();
        adapter = new ChatHistoryFragment.DeviceAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Enters delete mode. Building the new adapter empties removeItem, so no rows start ticked.
     */
    private void init_modify_list() {

        tickPlusDrawable.toggle();
        modifyChatHistoryAdapter = new ModifyChatHistoryAdapter(getActivity());
        listView.setAdapter(modifyChatHistoryAdapter);
    }


    private class ModifyChatHistoryAdapter extends BaseAdapter {
        Context context;

        ModifyChatHistoryAdapter(Context context) {
            this.context = context;
            // Creating this adapter resets the selection list that the fragment shares with
            // deleteItems.
            removeItem = new ArrayList<String>();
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
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            View v = convertView;
            ModifyViewHolder viewHolder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_chat_history_row_modify, viewGroup, false);
                viewHolder = new ModifyViewHolder();
                viewHolder.tvDeviceName = (TextView) v.findViewById(R.id.tvName);
                viewHolder.tvMessage = (TextView) v.findViewById(R.id.tvMessage);
                viewHolder.cbCheckBox = (CheckBox) v.findViewById(R.id.cbCheckBox);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ModifyViewHolder) v.getTag();
            }

            viewHolder.tvDeviceName.setText(chList.get(position).getDeviceName());
            viewHolder.tvMessage.setText(EmoIcon.getSmiledText(getActivity(), chList.get(position).getMessage()));
            // A recycled box shows this row's selection, set before the listener is, and the
            // listener is set again on every bind so it refers to the position the view now shows.
            viewHolder.cbCheckBox.setOnCheckedChangeListener(null);
            // A box is ticked when its row's device address was picked, so every row sharing that
            // address shows the same state.
            viewHolder.cbCheckBox.setChecked(removeItem.contains(chList.get(position).getDeviceAddress()));
            viewHolder.cbCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // Selection is kept by device address, not by row. Unticking removes one
                        // matching entry from the list.
                        removeItem.add(chList.get(position).getDeviceAddress());
                    } else {
                        removeItem.remove(chList.get(position).getDeviceAddress());
                    }
                }
            });

            return v;
        }
    }

    private class MyDragEventListener implements View.OnDragListener {
        // This is the method that the system calls when it dispatches a drag event to the
        // listener.
        public boolean onDrag(View v, DragEvent event) {

            // Defines a variable to store the action type for the incoming event
            int action = event.getAction();

            // Handles each of the expected events
            switch (action) {

                // Returning true here is what keeps this view receiving the rest of this drag's
                // events.
                case DragEvent.ACTION_DRAG_STARTED:

                    // Moves the view to the left edge of its parent
                    layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    // ALIGN_PARENT_RIGHT is cleared first, since with both edge rules set the view
                    // would be laid out against both edges.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    v.setLayoutParams(layoutParams);

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    // returns true to indicate that the View can accept the dragged data.
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:

                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:

                    // Ignore the event
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:


                    return true;

                case DragEvent.ACTION_DROP:



                    // Returns true. DragEvent.getResult() will return true.
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:


                    // Returns true; the value is ignored.
                    return true;

                // An unknown action type was received.
                default:
                    break;
            }

            // Only unknown action types reach this point, and they report that the event was not
            // handled.
            return false;
        }
    }

    MyDragEventListener mDragListen;
    /**
     * Filled by the drag listener with the dragged view's own params object, which is then edited
     * in place.
     */
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Deletes history for every address in the list. The shown list is refreshed afterwards by
     * init_list, once the action mode ends, not here.
     */
    private void deleteItems(List<String> removeItem) {
        DbHelper.getInstance(getActivity()).deleteHistoryMessages(removeItem);


    }
}
