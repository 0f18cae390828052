/*
 * Runs one peer-to-peer chat screen over an HnSdk link, carrying text lines, emoticon codes,
 * video-call and file-share handshakes, and file transfer progress. Outgoing text goes through
 * sendMessage to AsyncSendMsg, which writes one line to the upload stream's writer. Incoming lines
 * are read by AsyncReadMsg and turned into local broadcasts that the receiver field dispatches.
 * Control words such as START_VIDEO_CHAT travel as ordinary lines and are re-broadcast under their
 * own actions, so each handshake step is a round trip through the receiver. listMsg backs the list
 * and is indexed by the upload and download maps, and a disabled btnSend marks the screen offline
 * for every other action.
 */
package com.zalrelia.chatapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.IoCommands;
import com.eltarel.hnSdk.P2pCommands;
import com.eltarel.hnSdk.P2pResultListener;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.p2p.Peer;

import de.kp.rtspviewer.RtspDualViewerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

/**
 * Gets SDK peer events through P2pResultListener. Most of those callbacks are empty here; only
 * failures and a newly available peer IP change the screen.
 */
public class ChatActivityEmotions extends ListActivity implements P2pResultListener {
    private static final String TAG = "ChatActivityEmotions";
    /**
     * Set by hnDownloadMethods and read only by AsyncReadMsg. It stays null in an instance that
     * did not register the streaming download listener.
     */
    BufferedReader reader;
    /**
     * Set by hnUploadMethods once the upload stream opens. Until then AsyncSendMsg finds it null
     * and reports the peer offline.
     */
    BufferedWriter writer;
    /**
     * Comes from the launching intent. It may arrive as the literal "ipAddress", which onCreate
     * replaces with the connected peer's address.
     */
    String targetIpAddress;
    String targetMacAddress;
    String targetDeviceName;
    IoCommands ioCommands;
    P2pCommands p2pCommands;
    List<Peer> peerList;
    /**
     * Maps an SDK transfer id to the row index of that file in listMsg, so progress callbacks can
     * find their row. Entries are removed on completion or failure. The indexes stay valid only
     * because listMsg is only ever appended to, never shortened or reordered.
     */
    HashMap<String, Integer> uploadFileList;
    /**
     * Same transfer-id-to-row mapping as uploadFileList, for files arriving from the peer.
     */
    HashMap<String, Integer> downloadFileList;

    Preferences prefs;
    MyUtils utils;
    EditText etMsg;
    Button btnSend;
    ImageButton btnEmotions, btnFile, btnVideoChat;
    AsyncReadMsg asyncReadMsg;

    /**
     * Request code that onActivityResult matches to recognise the file picker's result.
     */
    private static final int PICK_FILE_RESULT_CODE = 1232;
    /**
     * Backs ChatAdapter: stored history first, then messages appended in the order they arrive or
     * are sent.
     */
    List<Msg> listMsg;
    ChatAdapter chatAdapter;
    TextView tvInfo;
    LinearLayout llInput;

    /**
     * Control words sent as ordinary chat lines. A received line is compared to them
     * case-insensitively after utils.generateMsgToSave extracts its body, and a match is routed as
     * an event instead of being shown as text.
     */
    private static final String START_VIDEO_CHAT = "START_VIDEO_CHAT";
    private static final String ACCEPT_VIDEO_CHAT = "ACCEPT_VIDEO_CHAT";
    private static final String REJECT_VIDEO_CHAT = "REJECT_VIDEO_CHAT";
    private static final String REQUEST_FILE_SHARE = "REQUEST_FILE_SHARE";
    private static final String ACCEPT_FILE_SHARE = "ACCEPT_FILE_SHARE";
    private static final String REJECT_FILE_SHARE = "REJECT_FILE_SHARE";
    private static final String DISCONNECT_DEVICE = "DISCONNECT";

    /**
     * The calling dialog shown by startVideoChat. It is dismissed when the peer answers or when
     * the link drops.
     */
    ProgressDialog pd;
    /**
     * One field serves both the outgoing-call and incoming-call paths, so any path that ends a
     * call stops whichever tone is playing.
     */
    Ringtone ringTone;
    /**
     * Emoticon picker, built once in onCreate and reused each time toggleEmoticon shows it.
     */
    Dialog dialog;
    private String fileSavingLocation;

    /**
     * Upload-side callback. It keeps both streams in GlobalObjects and wraps the output stream in
     * the buffered writer that AsyncSendMsg writes to, so nothing can be sent before it has run.
     */
    HnManager.HnManagerStreamingMethods hnUploadMethods = new HnManager.HnManagerStreamingMethods() {
        public void onStreamsAvailable(InputStream is, OutputStream os) {
            Log.v(TAG, "upload stream available---------------------------------------------");
            BufferedOutputStream buos = new BufferedOutputStream(os);
            GlobalObjects.out = os;
            GlobalObjects.in = is;
            writer = new BufferedWriter(new OutputStreamWriter(buos));
        }

    };
    /**
     * Closes the picker first, then appends the chosen code to the end of the typed text. The code
     * is sent as plain text; getView renders it through EmoIcon.getSmiledText only when a row is
     * drawn.
     */
    View.OnClickListener dialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            switch (view.getId()) {
                case R.id.emoSmile:
                    etMsg.append(":)");
                    break;
                case R.id.emoSad:
                    etMsg.append(":(");
                    break;
                case R.id.emoKiss:
                    etMsg.append(":*");
                    break;
                case R.id.emoLaugh:
                    etMsg.append(":d");
                    break;
                case R.id.emoSurprised:
                    etMsg.append(":o(");
                    break;
                case R.id.emoCheeky:
                    etMsg.append(":p");
                    break;
                case R.id.emoCool:
                    etMsg.append("8)");
                    break;
                case R.id.emoAngry:
                    etMsg.append(":@");
                    break;
                case R.id.emoDevil:
                    etMsg.append(":dvl");
                    break;
                case R.id.emoCrying:
                    etMsg.append(";(");
                    break;
                case R.id.emoInLove:
                    etMsg.append(":il");
                    break;
                case R.id.emoSleepy:
                    etMsg.append("|-)");
                    break;
                case R.id.emoSpeechless:
                    etMsg.append(":|");
                    break;
                case R.id.emoLipsSealed:
                    etMsg.append(":x");
                    break;
                case R.id.emoAngel:
                    etMsg.append("(angel)");
                    break;
                case R.id.emoHi:
                    etMsg.append("(hi)");
                    break;
                case R.id.emoFingerCrossed:
                    etMsg.append(":fc");
                    break;
                case R.id.emoEvilGrin:
                    etMsg.append(":eg");
                    break;
                case R.id.emoBlush:
                    etMsg.append(":$");
                    break;
                case R.id.emoPuke:
                    etMsg.append(":&");
                    break;
                case R.id.emoDull:
                    etMsg.append("|(|");
                    break;
                case R.id.emoYawn:
                    etMsg.append(":yn");
                    break;
                case R.id.emoWasntme:
                    etMsg.append(":wnm");
                    break;
                case R.id.emoNerd:
                    etMsg.append(":8");
                    break;
                case R.id.emoWorried:
                    etMsg.append(":s");
                    break;
            }
        }
    };
    /**
     * Single dispatcher for every local action registered in onResume. Raw lines arrive as
     * INTENT_DATA_RECEIVED. A control word is re-broadcast under a narrower action and handled by
     * a later branch of this same receiver, so a handshake step passes through onReceive twice.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("INTENT_DATA_RECEIVED")) {
                // Lines that arrive before the adapter exists are dropped, not queued.
                if (chatAdapter != null) {

                    String msg = intent.getStringExtra("msg");
                    // The raw line carries the sender's address and name, which utils extracts.
                    // generateMsgToSave yields the body that is compared against the control words
                    // and stored.
                    Msg message = new Msg(false, msg, utils.getDeviceAddress(msg), utils.getDeviceName(msg));
                    message.setMsg(utils.generateMsgToSave(msg));
                    // A disconnect notice is honoured from any peer, because it is checked before
                    // the sender address.
                    if (message.getMsg().equalsIgnoreCase(DISCONNECT_DEVICE))
                        deviceDisconnected();
                    else {
                        // Only lines from the peer this screen was opened for drive handshakes or
                        // appear in the list. Lines from anyone else go to the else branch.
                        if (utils.checkDeviceAddress(msg, targetMacAddress)) {
                            if (message.getMsg().equalsIgnoreCase(REQUEST_FILE_SHARE)) {
                                Intent i = new Intent("INTENT_REQUEST_FILE_SHARE");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else if (message.getMsg().equalsIgnoreCase(ACCEPT_FILE_SHARE)) {
                                Intent i = new Intent("INTENT_ACCEPT_FILE_SHARE");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else if (message.getMsg().equalsIgnoreCase(REJECT_FILE_SHARE)) {
                                Intent i = new Intent("INTENT_REJECT_FILE_SHARE");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else if (message.getMsg().equalsIgnoreCase(START_VIDEO_CHAT)) {
                                Intent i = new Intent("INTENT_VIDEO_CHAT");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else if (message.getMsg().equalsIgnoreCase(ACCEPT_VIDEO_CHAT)) {
                                Intent i = new Intent("INTENT_ACCEPT_VIDEO_CHAT");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else if (message.getMsg().equalsIgnoreCase(REJECT_VIDEO_CHAT)) {
                                Intent i = new Intent("INTENT_REJECT_VIDEO_CHAT");
                                i.putExtra("msg", msg);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                                lbm.sendBroadcast(i);
                            } else {
                                // Plain text from the current peer is appended and stored. The
                                // refresh after this if/else redraws it.
                                listMsg.add(message);
                                DbHelper.getInstance(getApplicationContext()).saveMessage(message);
                            }
                        } else {
                            // Saved under its own sender so it shows up when that conversation is
                            // opened, then offered to the user through the
                            // INTENT_MESSAGE_FROM_ANOTHER_DEVICE branch below.
                            DbHelper.getInstance(getApplicationContext()).saveMessage(message);
                            Intent i = new Intent("INTENT_MESSAGE_FROM_ANOTHER_DEVICE");
                            i.putExtra("msg", msg);
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                            lbm.sendBroadcast(i);
                        }

                        // Runs after every non-disconnect line, even when only a handshake
                        // broadcast was sent and listMsg did not change.
                        chatAdapter.notifyDataSetChanged();
                    }
                }

            } else if (intent.getAction().equalsIgnoreCase("INTENT_DEVICE_OFFLINE")) {
                Toast.makeText(getApplicationContext(), "Device Offline", Toast.LENGTH_SHORT).show();
                deviceDisconnected();
            } else if (intent.getAction().equalsIgnoreCase("INTENT_MESSAGE_FROM_ANOTHER_DEVICE")) {

                // Offers a message from a different peer. "View" finishes this screen and opens a
                // new one for that peer with the "ipAddress" placeholder, and the new instance
                // resolves the real address from the connected peers in onCreate.
                final String msg = intent.getStringExtra("msg");
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivityEmotions.this);
                builder.setTitle(utils.getDeviceName(msg));
                builder.setMessage(utils.generateMsgToSave(msg))
                        .setPositiveButton("View", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                Intent intent = new Intent();
                                intent.setClass(ChatActivityEmotions.this, ChatActivityEmotions.class);
                                intent.putExtra("ipAddress", "ipAddress");
                                intent.putExtra("macAddress", utils.getDeviceAddress(msg));
                                intent.putExtra("peerDeviceName", utils.getDeviceName(msg));
                                startActivity(intent);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                builder.create().show();

            } else if (intent.getAction().equalsIgnoreCase("INTENT_VIDEO_CHAT")) {
                // Incoming call: the phone rings until the user chooses. Accept replies
                // ACCEPT_VIDEO_CHAT and opens the RTSP viewer with this screen's targetIpAddress;
                // Reject replies REJECT_VIDEO_CHAT. Either choice stops the ringtone.
                ringTone = RingtoneManager.getRingtone(ChatActivityEmotions.this, RingtoneManager.getValidRingtoneUri(ChatActivityEmotions.this));
                ringTone.play();

                final String msg = intent.getStringExtra("msg");

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivityEmotions.this);
                builder.setTitle(utils.getDeviceName(msg));
                builder.setMessage("Call from " + utils.getDeviceName(msg))
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The reply goes to this screen's target peer, not to the address
                                // parsed from the call line; both are the same only because the
                                // call passed the sender check in the data branch.
                                Msg msgs = new Msg(true, ACCEPT_VIDEO_CHAT, targetMacAddress, targetDeviceName);
                                sendMessage(msgs);
                                if (ringTone != null && ringTone.isPlaying())
                                    ringTone.stop();
                                Intent videoIntent = new Intent();
                                videoIntent.setClass(ChatActivityEmotions.this, RtspDualViewerActivity.class);
                                videoIntent.putExtra("ipAddress", targetIpAddress);
                                videoIntent.putExtra("macAddress", utils.getDeviceAddress(msg));
                                videoIntent.putExtra("peerDeviceName", utils.getDeviceName(msg));
                                startActivity(videoIntent);

                            }
                        })
                        .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Msg msg = new Msg(true, REJECT_VIDEO_CHAT, targetMacAddress, targetDeviceName);
                                sendMessage(msg);
                                if (ringTone != null && ringTone.isPlaying())
                                    ringTone.stop();

                            }
                        });
                builder.create().show();
            } else if (intent.getAction().equalsIgnoreCase("INTENT_ACCEPT_VIDEO_CHAT")) {
                // Caller side after the peer accepted: records a local note, closes the calling
                // dialog, stops the tone and opens the viewer with the same extras the callee
                // uses.
                Toast.makeText(getApplicationContext(), "Accepted video chat", Toast.LENGTH_SHORT).show();
                Msg msgs = new Msg(true, "video chat with " + targetDeviceName, targetMacAddress, targetDeviceName);
                listMsg.add(msgs);
                DbHelper.getInstance(getApplicationContext()).saveMessage(msgs);
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                if (ringTone != null && ringTone.isPlaying())
                    ringTone.stop();

                final String msg = intent.getStringExtra("msg");

                Intent videoIntent = new Intent();
                videoIntent.setClass(ChatActivityEmotions.this, RtspDualViewerActivity.class);
                videoIntent.putExtra("ipAddress", targetIpAddress);
                videoIntent.putExtra("macAddress", utils.getDeviceAddress(msg));
                videoIntent.putExtra("peerDeviceName", utils.getDeviceName(msg));
                startActivity(videoIntent);
            } else if (intent.getAction().equalsIgnoreCase("INTENT_REJECT_VIDEO_CHAT")) {
                // Caller side after a rejection: records the note and ends the calling state
                // without opening the viewer.
                Toast.makeText(getApplicationContext(), "rejected video chat", Toast.LENGTH_SHORT).show();
                Msg msgs = new Msg(true, "cancelled video chat with " + targetDeviceName, targetMacAddress, targetDeviceName);
                listMsg.add(msgs);
                DbHelper.getInstance(getApplicationContext()).saveMessage(msgs);
                if (ringTone != null && ringTone.isPlaying())
                    ringTone.stop();
                if (pd != null && pd.isShowing())
                    pd.dismiss();
            } else if (intent.getAction().equalsIgnoreCase("INTENT_REQUEST_FILE_SHARE")) {

                // Receiving side of file sharing. Only the answer is sent back here; the files
                // themselves arrive through the files download listener registered in onCreate.
                final String msg = intent.getStringExtra("msg");

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivityEmotions.this);
                builder.setTitle(utils.getDeviceName(msg));
                builder.setMessage("Incomming files from " + utils.getDeviceName(msg))
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Msg msgs = new Msg(true, ACCEPT_FILE_SHARE, targetMacAddress, targetDeviceName);
                                sendMessage(msgs);

                            }
                        })
                        .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Msg msg = new Msg(true, REJECT_FILE_SHARE, targetMacAddress, targetDeviceName);
                                sendMessage(msg);

                            }
                        });
                builder.create().show();
            } else if (intent.getAction().equalsIgnoreCase("INTENT_ACCEPT_FILE_SHARE")) {
                // Sending side: the peer accepted, so the upload starts with the list chosen
                // earlier in onActivityResult. files must still hold that selection when this
                // runs.
                startFileTransfer();
            } else if (intent.getAction().equalsIgnoreCase("INTENT_REJECT_FILE_SHARE")) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before anything else because the peer lookup below may call
        // deviceDisconnected, which changes them.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.chat_layout_emotions);
        etMsg = (EditText) findViewById(R.id.editText);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnFile = (ImageButton) findViewById(R.id.btnFileSend);
        btnEmotions = (ImageButton) findViewById(R.id.btnEmoticon);
        btnVideoChat = (ImageButton) findViewById(R.id.btnVideoChat);

        llInput = (LinearLayout) findViewById(R.id.llInput);
        prefs = new Preferences(this);
        utils = new MyUtils(this);
        uploadFileList = new HashMap<>();
        downloadFileList = new HashMap<>();

        targetIpAddress = getIntent().getStringExtra("ipAddress");
        targetMacAddress = getIntent().getStringExtra("macAddress");
        targetDeviceName = getIntent().getStringExtra("peerDeviceName");

        // p2pCommands stays null when the SDK has no P2P commands yet, so later uses in this class
        // check it first.
        if (HnSdk.getInstance().getP2pCommands() != null) {
            p2pCommands = HnSdk.getInstance().getP2pCommands();
            p2pCommands.setP2pResultListener(this);
        }

        // "ipAddress" is a placeholder: look the address up among the connected peers
        if (targetIpAddress.equalsIgnoreCase("ipAddress")) {
            // Without a started SDK no peer is connected.
            peerList = p2pCommands != null ? p2pCommands.getAvailablePeers() : new ArrayList<Peer>();
            // Takes the first connected peer whose MAC matches. For example, peers A (connected,
            // other MAC) and B (connected, target MAC) give B's IP. If no peer matches, the
            // placeholder remains and the screen starts offline.
            for (Peer p : peerList) {

                if (p.getWifiP2pDevice().status == WifiP2pDevice.CONNECTED
                        && p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(targetMacAddress)) {
                    targetIpAddress = p.getIpAddresss();
                    break;
                }
            }
            if (targetIpAddress.equalsIgnoreCase("ipAddress"))
                deviceDisconnected();
        }

        // The name is null when the screen is launched from onPeerIpAddressAvailable. It is then
        // looked up among connected peers, which gives "" if the peer is not connected.
        if (targetDeviceName == null)
            targetDeviceName = getTargetDeviceName(targetMacAddress);

        getActionBar().setTitle(targetDeviceName);

        dialog = new Dialog(ChatActivityEmotions.this);
        listMsg = new ArrayList<>();
        View emoticonView = LayoutInflater.from(this).inflate(R.layout.emoticon_dialog, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(emoticonView);

        // Directory handed to the files download listener for storing incoming files.
        fileSavingLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HNChatSample/";
        Log.v(TAG, "register download method");
        ioCommands = HnManager.getInstance();

        // Either streaming callback fills GlobalObjects.in, so once a stream is open the download
        // listener is not registered again. An instance that skips it keeps reader null, yet lines
        // read by an AsyncReadMsg from an earlier instance still reach this screen as local
        // broadcasts.
        if (GlobalObjects.in == null) {
            ioCommands.registerStreamingDownloadListener(hnDownloadMethods);
        }


        Log.v(TAG, "register upload method");
        // Registered on every creation, so each instance gets its own writer for targetIpAddress.
        ioCommands.registerStreamingUploadListener(this, targetIpAddress, hnUploadMethods);

        // Stored history for this peer. Each row's in/out marker decides which side of the list
        // the row is drawn on.
        List<HashMap<Integer, String>> listMessages = DbHelper.getInstance(this).getMessages(targetMacAddress);

        if (listMessages != null) {
            for (HashMap<Integer, String> msg : listMessages) {
                boolean isOutgoing = msg.get(DbHelper.HASH_MAP_IN_OUT_MESSAGE).equalsIgnoreCase(DbHelper.OUT);
                listMsg.add(new Msg(isOutgoing, msg.get(DbHelper.HASH_MAP_MESSAGE), targetMacAddress, msg.get(DbHelper.HASH_MAP_PEER_DEVICE_NAME)));
            }
        }
        chatAdapter = new ChatAdapter();
        setListAdapter(chatAdapter);

        Log.d(TAG, "Number of AsyncTask: " + GlobalObjects.noOfAsyncTask);
        // Waits about two seconds off the main thread, then registers the files download listener
        // in onPostExecute. GlobalObjects.noOfAsyncTask counts tasks in flight: it is incremented
        // before the wait and decremented after the registration.
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GlobalObjects.noOfAsyncTask++;
                Log.v("AsyncTask", "filedownloadListener");
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // i takes 0 and 1, so the loop sleeps twice for one second each.
                for (int i = 0; i <= 1; i++) {
                    try {
                        Log.v("sleep", 20 - i + "sec sutau re");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ioCommands.registerFilesDownloadListener(fileSavingLocation, new FileTransferListener() {

                    @Override
                    public void onTransferStarted(String transferId, boolean isUpload) {
                        Log.v(TAG, "download started transferId: " + transferId);
                        Log.v(TAG, "download started isUpload: " + isUpload);

                    }

                    @Override
                    public void onFileTransferStarted(String transferId, String bundlepath, String filePath,
                                                      boolean isUpload, FileTransferInfo fileTransferInfo) {
                        Log.v(TAG, "file download started isUpload: " + isUpload);
                        Log.v(TAG, "file download started transferId: " + transferId);
                        Log.v(TAG, "file download started bundlepath: " + bundlepath);
                        Log.v(TAG, "file download started filepath: " + filePath);
                        Log.v(TAG, "file download started filetransferInfo: " + fileTransferInfo);
                        if (fileTransferInfo != null) {
                            File file = new File(fileTransferInfo.fileName);
                            String simpleFileName = file.getName();
                            // Appends a receiving row and records its index. For example, with 7
                            // rows already in listMsg the new file gets index 7, which is size() -
                            // 1 after the add. Later callbacks for this transferId update that
                            // row.
                            listMsg.add(new Msg(false, simpleFileName, targetMacAddress, targetDeviceName, true, 0));
                            downloadFileList.put(transferId, listMsg.size() - 1);
                            chatAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onBundleTransferStarted(String transferId, String bundlePath, boolean isUpload,
                                                        long bundleSizeInBytes, BundleTransferInfo bundleTransferInfo) {
                        Log.v(TAG, "bundle download started isUpload: " + isUpload);
                        Log.v(TAG, "bundle download started transferId: " + transferId);
                        Log.v(TAG, "bundle download started bundleSizeInBytes: " + bundleSizeInBytes);
                        Log.v(TAG, "bundle download started BundletransferInfo: " + bundleTransferInfo);
                    }

                    @Override
                    public void onProgressUpdate(String transferId, FileTransferInfo fileTransferInfo,
                                                 BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                        // Progress comes from the bundle info and is cast to int, so 42.9 becomes
                        // 42.
                        Log.v(TAG, "download progress " + bundleTransferInfo.totalTransferredBytes + "/"
                                + bundleTransferInfo.totalSizeInBytes + " isUpload = " + isUpload);
                        Log.v(TAG, "download progress transferId: " + transferId + " FileTransferInfo " + fileTransferInfo);
                        // Callbacks for a transfer without a recorded row, such as one whose start
                        // carried no file info, are only logged.
                        if (downloadFileList.containsKey(transferId)) {
                            updateDownload(transferId, (int) bundleTransferInfo.percent);
                        }
                    }

                    @Override
                    public void onCompleted(String transferId, FileTransferInfo fileTransferInfo,
                                            BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                        Log.v(TAG, "file download completed transferId: " + transferId);
                        Log.v(TAG, "file download completed FileansferInfo: " + fileTransferInfo);
                        Log.v(TAG, "file download completed BundletransferInfo: " + bundleTransferInfo);
                        Log.v(TAG, "file download completed isUpload: " + isUpload);
                        if (downloadFileList.containsKey(transferId)) {
                            downloadComplete(transferId);
                        }
                    }

                    @Override
                    public void transferFailed(String errorMessage, boolean isUpload, String transferId) {
                        Log.v(TAG, "transfer failed errorMessage: " + errorMessage);
                        Log.v(TAG, "transfer failed isUpload: " + isUpload);
                        Log.v(TAG, "transfer failed transferId: " + transferId);
                        if (downloadFileList.containsKey(transferId)) {
                            failedDownload(transferId);
                        }
                    }

                    @Override
                    public void onBundleTransferCompleted(String transferId, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                        Log.v(TAG, "bundle download completed transferId: " + transferId);
                        Log.v(TAG, "bundle download completed bundleTransferInfo: " + bundleTransferInfo);
                        Log.v(TAG, "bundle download completed isUpload: " + isUpload);
                    }

                });
                GlobalObjects.noOfAsyncTask--;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }
    /**
     * Download-side callback. It wraps the input stream in reader and starts the endless read loop
     * on the thread pool, so the blocking reads never hold up the main thread or tasks on the
     * serial executor.
     */
    HnManager.HnManagerStreamingMethods hnDownloadMethods = new HnManager.HnManagerStreamingMethods() {

        public void onStreamsAvailable(InputStream is, OutputStream os) {

            Log.v(TAG, "download stream available ------------------------------------------");

            BufferedInputStream buis = new BufferedInputStream(is);
            GlobalObjects.in = is;
            reader = new BufferedReader(new InputStreamReader(buis));
            asyncReadMsg = new AsyncReadMsg();
            asyncReadMsg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    public void onSendClicked(View view) {

        // Whitespace-only input is ignored. Otherwise the text is sent untrimmed, and the field is
        // cleared at once, before the background write has happened.
        if (!etMsg.getText().toString().trim().equalsIgnoreCase("")) {
            Msg msg = new Msg(true, etMsg.getText().toString(), targetMacAddress, targetDeviceName);
            sendMessage(msg);
            etMsg.setText("");
        }
    }

    @Override
    public void onWiFiStatusChanged(boolean isDisabled) {
    	Log.d(TAG , "onWifiStatusChanged "+ isDisabled);
    }

    @Override
    public void onPeersAvailable(List<Peer> peerList) {
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
    	Log.d(TAG , "onConnectionInfoAvailable");
    }

    @Override
    public void onDeviceUpdated(WifiP2pDevice wifiP2pDevice) {
    }

    @Override
    public void onDataCleared() {
    }

    /**
     * Any initialization or discovery failure ends this chat. One error code asks the user to
     * restart Wi-Fi, another reinitialises the module and restarts discovery, and in every case
     * the screen is marked offline.
     */
    @Override
    public void onP2pInitializationOrDiscoveryFailure(int errorCode) {
    	Toast.makeText(this, "Chat Failed", Toast.LENGTH_LONG).show();
    	if(errorCode == FAILURE_ERROR_MSG_RESTART_WIFI)
    		Toast.makeText(this, " PLEASE RESTART WIFI" , Toast.LENGTH_LONG).show();
    	else if(errorCode == FAILURE_ERROR_MSG_RE_INIT_HN_MODULE)
    		p2pCommands.initHNModuleAndDiscoverDevices();
   	deviceDisconnected();
   }

    @Override
    public void searchingPeers(boolean isSearchingPeers) {
    }

    @Override
    public void onConnectionTryFailure(int errorCode) {
        // Only reports the failure; the screen's online state does not change.
        Toast.makeText(this,"Failed to connect", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPeerIpAddressAvailable(String peerIp, String peerMac) {
    	// A new peer address restarts the chat. This screen finishes and a new instance opens with
    	// the given IP and MAC, and the null name makes that instance look the name up itself.
    	Log.d(TAG ,"OnPeerIpAddressAvailable");
    	String deviceName = null;
        finish();
        Intent intent = new Intent();
        intent.setClass(ChatActivityEmotions.this, ChatActivityEmotions.class);
        intent.putExtra("ipAddress", peerIp);
        intent.putExtra("macAddress", peerMac);
        intent.putExtra("peerDeviceName", deviceName);
        startActivity(intent);
    }

    @Override
    public void onThisDeviceIpAvailable(String deviceIp, String deviceMac) {
    }

    /**
     * Caller side of a video call: rings locally, shows the calling dialog whose dismissal stops
     * the tone, then sends START_VIDEO_CHAT. The call goes on only when the peer's answer comes
     * back through the receiver.
     */
    public void startVideoChat(View view) {
        // btnSend is disabled only by deviceDisconnected, so every action button uses it as the
        // offline flag.
        if (!btnSend.isEnabled()) {
            Toast.makeText(this, "Device Offline", Toast.LENGTH_SHORT).show();
        } else {

            ringTone = RingtoneManager.getRingtone(ChatActivityEmotions.this, RingtoneManager.getValidRingtoneUri(ChatActivityEmotions.this));
            ringTone.play();
            pd = new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.calling));
            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (ringTone != null && ringTone.isPlaying())
                        ringTone.stop();
                }
            });
            pd.show();
            Msg msg = new Msg(true, START_VIDEO_CHAT, targetMacAddress, targetDeviceName);
            sendMessage(msg);
        }
    }

    public void toggleEmoticon(View view) {
        if (!btnSend.isEnabled()) {
            Toast.makeText(this, "Device Offline", Toast.LENGTH_SHORT).show();
        } else {
            // Listeners are attached each time the picker opens. All buttons share dialogListener,
            // which picks the code by view id.
            ImageButton emoSmile = (ImageButton) dialog.findViewById(R.id.emoSmile);
            ImageButton emoSad = (ImageButton) dialog.findViewById(R.id.emoSad);
            ImageButton emoLaugh = (ImageButton) dialog.findViewById(R.id.emoLaugh);
            ImageButton emoCool = (ImageButton) dialog.findViewById(R.id.emoCool);
            ImageButton emoSurprised = (ImageButton) dialog.findViewById(R.id.emoSurprised);
            ImageButton emoCrying = (ImageButton) dialog.findViewById(R.id.emoCrying);
            ImageButton emoSpeechless = (ImageButton) dialog.findViewById(R.id.emoSpeechless);
            ImageButton emoKiss = (ImageButton) dialog.findViewById(R.id.emoKiss);
            ImageButton emoCheeky = (ImageButton) dialog.findViewById(R.id.emoCheeky);
            ImageButton emoFingerCrossed = (ImageButton) dialog.findViewById(R.id.emoFingerCrossed);
            ImageButton emoBlush = (ImageButton) dialog.findViewById(R.id.emoBlush);
            ImageButton emoSleepy = (ImageButton) dialog.findViewById(R.id.emoSleepy);
            ImageButton emoDull = (ImageButton) dialog.findViewById(R.id.emoDull);
            ImageButton emoInLove = (ImageButton) dialog.findViewById(R.id.emoInLove);
            ImageButton emoEvilGrin = (ImageButton) dialog.findViewById(R.id.emoEvilGrin);
            ImageButton emoYawn = (ImageButton) dialog.findViewById(R.id.emoYawn);
            ImageButton emoPuke = (ImageButton) dialog.findViewById(R.id.emoPuke);
            ImageButton emoAngry = (ImageButton) dialog.findViewById(R.id.emoAngry);
            ImageButton emoWasntme = (ImageButton) dialog.findViewById(R.id.emoWasntme);
            ImageButton emoWorried = (ImageButton) dialog.findViewById(R.id.emoWorried);
            ImageButton emoNerd = (ImageButton) dialog.findViewById(R.id.emoNerd);
            ImageButton emoDevil = (ImageButton) dialog.findViewById(R.id.emoDevil);
            ImageButton emoHi = (ImageButton) dialog.findViewById(R.id.emoHi);
            ImageButton emoLipsSealed = (ImageButton) dialog.findViewById(R.id.emoLipsSealed);
            ImageButton emoAngel = (ImageButton) dialog.findViewById(R.id.emoAngel);
            emoSmile.setOnClickListener(dialogListener);
            emoSad.setOnClickListener(dialogListener);
            emoLaugh.setOnClickListener(dialogListener);
            emoCool.setOnClickListener(dialogListener);
            emoSurprised.setOnClickListener(dialogListener);
            emoCrying.setOnClickListener(dialogListener);
            emoSpeechless.setOnClickListener(dialogListener);
            emoKiss.setOnClickListener(dialogListener);
            emoCheeky.setOnClickListener(dialogListener);
            emoFingerCrossed.setOnClickListener(dialogListener);
            emoBlush.setOnClickListener(dialogListener);
            emoSleepy.setOnClickListener(dialogListener);
            emoDull.setOnClickListener(dialogListener);
            emoInLove.setOnClickListener(dialogListener);
            emoEvilGrin.setOnClickListener(dialogListener);
            emoYawn.setOnClickListener(dialogListener);
            emoPuke.setOnClickListener(dialogListener);
            emoAngry.setOnClickListener(dialogListener);
            emoWasntme.setOnClickListener(dialogListener);
            emoWorried.setOnClickListener(dialogListener);
            emoNerd.setOnClickListener(dialogListener);
            emoDevil.setOnClickListener(dialogListener);
            emoHi.setOnClickListener(dialogListener);
            emoLipsSealed.setOnClickListener(dialogListener);
            emoAngel.setOnClickListener(dialogListener);
            dialog.show();
        }
    }

    @Override
    public void onIncompatibleSdksFound(int localSdkVersion, int remoteSdkVersion) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        // The receiver is registered on resume and removed on pause, so broadcasts reach this
        // screen only while it is in front; local broadcasts sent while it is paused are not kept
        // for it. The result listener is also set back to this activity on every resume.
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_DATA_RECEIVED");
        filter.addAction("INTENT_DEVICE_OFFLINE");
        filter.addAction("INTENT_MESSAGE_FROM_ANOTHER_DEVICE");
        filter.addAction("INTENT_VIDEO_CHAT");
        filter.addAction("INTENT_REJECT_VIDEO_CHAT");
        filter.addAction("INTENT_ACCEPT_VIDEO_CHAT");
        filter.addAction("INTENT_REQUEST_FILE_SHARE");
        filter.addAction("INTENT_REJECT_FILE_SHARE");
        filter.addAction("INTENT_ACCEPT_FILE_SHARE");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.registerReceiver(receiver, filter);
        if (p2pCommands != null)
            p2pCommands.setP2pResultListener(this);
        super.onResume();
        // Static flag meaning this chat screen is in the foreground; onPause clears it.
        MyUtils.chatActivityEmotions = true;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.unregisterReceiver(receiver);
        super.onPause();
        MyUtils.chatActivityEmotions = false;

    }

    /**
     * Opens the file picker. The chosen files are sent only after the peer accepts the share
     * request that onActivityResult sends.
     */
    public void onFileClicked(View view) {

        if (!btnSend.isEnabled()) {
            Toast.makeText(this, "Device Offline", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(getApplicationContext(), ExFilePickerActivity.class);
            try {
                startActivityForResult(intent, PICK_FILE_RESULT_CODE);
            } catch (Exception e) {
                Toast.makeText(this, "no appropriate chooser found. Install file manager first", Toast.LENGTH_LONG).show();
            }
        }
    }

    List<String> files;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_FILE_RESULT_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Builds full paths by joining the picker's directory with each name: path
                        // "/sdcard/Docs/" and name "a.pdf" give "/sdcard/Docs/a.pdf". The request
                        // is sent only when at least one file was picked, and files keeps the list
                        // for startFileTransfer.
                        files = new ArrayList<>();
                        ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
                        if (object.count > 0) {
                            for (int i = 0; i < object.count; i++) {
                                String filePath = object.path + object.names.get(i);
                                files.add(filePath);
                                Log.v(TAG, filePath);
                            }
                        }
                        if(files.size() > 0) {
                            Msg transferRequest = new Msg(true, REQUEST_FILE_SHARE, targetMacAddress, targetDeviceName);
                            sendMessage(transferRequest);
                            }

                    }

                }
                break;
            default:
                break;
        }
    }

    public void sendMessage(Msg msg) {
        // Checks the link before every send. If the peer is connected, the peer name is refreshed
        // from the connected peers and the write runs on the thread pool; otherwise the screen
        // goes offline and the message is dropped.
        boolean connected = isDeviceConnected(targetMacAddress);
        if (connected) {
            msg.setPeerDeviceName(getTargetDeviceName(targetMacAddress));
            new AsyncSendMsg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        } else
            deviceDisconnected();


    }

    public void sendMessage() {
        // Sends whatever is in the text field as it is, with no empty check.
        Msg msg = new Msg(true, etMsg.getText().toString(), targetMacAddress, targetDeviceName);
        sendMessage(msg);
    }

    /**
     * Returns true only when some peer has the MAC and no matching peer before it is unconnected.
     * The first matching peer not in the CONNECTED state returns false at once with an offline
     * toast. With no matching peer at all, it returns false with "Device not found".
     */
    public boolean isDeviceConnected(String macAddress) {
        boolean connected = false;
        List<Peer> peerList = HnSdk.getInstance().getP2pCommands().getAvailablePeers();
        for (Peer p : peerList) {
            Log.d(TAG, "Device status: " + p.getWifiP2pDevice().status);
            if (p.getWifiP2pDevice().status != WifiP2pDevice.CONNECTED
                    && p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(macAddress)) {
                Toast.makeText(getApplicationContext(), "Device Offline", Toast.LENGTH_SHORT).show();
                return connected;
            }
            if (p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(macAddress))
                connected = true;
        }
        if (!connected)
            Toast.makeText(getApplicationContext(), "Device not found", Toast.LENGTH_SHORT).show();
        return connected;
    }

    /**
     * Returns the name of the first connected peer with this MAC, or "" when there is none;
     * unconnected peers are skipped.
     */
    public String getTargetDeviceName(String macAddress) {
        List<Peer> peerList = HnSdk.getInstance().getP2pCommands().getAvailablePeers();
        for (Peer p : peerList) {
            Log.d(TAG, "Device status: " + p.getWifiP2pDevice().status);
            if (p.getWifiP2pDevice().status == WifiP2pDevice.CONNECTED
                    && p.getWifiP2pDevice().deviceAddress.equalsIgnoreCase(macAddress))
                return p.getWifiP2pDevice().deviceName;
        }
        return "";
    }

    /**
     * Puts the screen in its offline state: greys and clears the input, disables typing and
     * sending, swaps in disabled file and video icons, and ends any pending call UI. Nothing in
     * this class enables these controls again, so only a new instance brings them back.
     */
    private void deviceDisconnected() {
        llInput.setBackgroundColor(getResources().getColor(R.color.grey));
        etMsg.setText("");
        etMsg.setEnabled(false);
        btnSend.setEnabled(false);
        btnSend.setTextColor(Color.BLACK);
        btnFile.setBackground(getResources().getDrawable(R.drawable.share_files_disable));
        btnVideoChat.setBackground(getResources().getDrawable(R.drawable.video_disable));

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        if (ringTone != null && ringTone.isPlaying())
            ringTone.stop();
    }

    /**
     * Returns the on-screen row view for a position, or builds a detached view when the row is
     * scrolled away. For example, a first visible position of 5 with 4 children covers 5 to 8:
     * position 7 maps to child 2, while position 10 gets a new view from the adapter.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }

    }

    /**
     * Sets the row's progress and redraws it in place by passing its current view back to getView,
     * so the whole list is not refreshed. Locking on the map keeps upload updates from running at
     * the same time as each other.
     */
    public void updateUpload(String uploadTransferId, Integer percentage) {
        synchronized (uploadFileList) {
            listMsg.get(uploadFileList.get(uploadTransferId)).setProgress(percentage);
            int value = uploadFileList.get(uploadTransferId);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
        }
    }

    /**
     * Turns the row into an error line and ends its progress state, then forgets the transfer id
     * so later callbacks for it are ignored.
     */
    public void failedUpload(String uploadTransferId) {
        synchronized (uploadFileList) {
            listMsg.get(uploadFileList.get(uploadTransferId)).setMsg("Error: Unable to transfer file.");
            listMsg.get(uploadFileList.get(uploadTransferId)).setOnProgress(false);
            int value = uploadFileList.get(uploadTransferId);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
            uploadFileList.remove(uploadTransferId);
        }
    }

    /**
     * Ends the progress state and forgets the transfer id, then stores the row both as a message
     * and as a share record.
     */
    public void uploadComplete(String uploadTransferId) {
        synchronized (uploadFileList) {
            listMsg.get(uploadFileList.get(uploadTransferId)).setOnProgress(false);
            int value = uploadFileList.get(uploadTransferId);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
            uploadFileList.remove(uploadTransferId);
            DbHelper.getInstance(getApplicationContext()).saveMessage(listMsg.get(value));
            DbHelper.getInstance(getApplicationContext()).saveShare(listMsg.get(value));
        }
    }

    /**
     * Download counterpart of updateUpload; it locks on downloadFileList.
     */
    public void updateDownload(String downloadTransferId, Integer percentage) {
        synchronized (downloadFileList) {
            int value = downloadFileList.get(downloadTransferId);
            listMsg.get(downloadFileList.get(downloadTransferId)).setProgress(percentage);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
        }
    }

    /**
     * Download counterpart of failedUpload, with its own error text; after this, callbacks for the
     * id are ignored.
     */
    public void failedDownload(String downloadTransferId) {
        synchronized (downloadFileList) {
            listMsg.get(downloadFileList.get(downloadTransferId)).setMsg("Error: Unable to receive file.");
            listMsg.get(downloadFileList.get(downloadTransferId)).setOnProgress(false);
            int value = downloadFileList.get(downloadTransferId);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
            downloadFileList.remove(downloadTransferId);
        }
    }

    /**
     * Download counterpart of uploadComplete: it clears progress, drops the id and stores the row
     * as a message and as a share.
     */
    public void downloadComplete(String downloadTransferId) {
        synchronized (downloadFileList) {
            listMsg.get(downloadFileList.get(downloadTransferId)).setOnProgress(false);
            int value = downloadFileList.get(downloadTransferId);
            getListAdapter().getView(value, getViewByPosition(value, getListView()), getListView());
            downloadFileList.remove(downloadTransferId);
            DbHelper.getInstance(getApplicationContext()).saveMessage(listMsg.get(value));
            DbHelper.getInstance(getApplicationContext()).saveShare(listMsg.get(value));
        }
    }

    public void startFileTransfer() {
       // Uploads the files chosen in onActivityResult to the current peer. Each file start appends
       // an outgoing row and records its index under the transfer id, and progress, completion and
       // failure then go through updateUpload, uploadComplete and failedUpload. Bundle-level
       // callbacks are only logged.
       ioCommands.startFileTransferMethod(this, files, targetMacAddress, targetIpAddress, new FileTransferListener() {


            @Override
            public void onTransferStarted(String transferId, boolean isUpload) {
                Log.v(TAG, "upoad started " + transferId);
            }

            @Override
            public void onFileTransferStarted(String transferId, String bundlePath, String filePath,
                                              boolean isUpload, FileTransferInfo fileTransferInfo) {
                Log.v(TAG, "file transfer started");
                Log.v(TAG, "file transfer started bundlepath: " + bundlePath);
                Log.v(TAG, "file transfer started filepath: " + filePath);
                Log.v(TAG, "file transfer started filetransferInfo: " + fileTransferInfo);
                if (fileTransferInfo != null) {
                    listMsg.add(new Msg(true, fileTransferInfo.fileName, targetMacAddress, targetDeviceName, true, 0));
                    uploadFileList.put(transferId, listMsg.size() - 1);
                    chatAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onBundleTransferStarted(String transferId, String bundlePath, boolean isUpload,
                                                long bundleSizeInBytes, BundleTransferInfo bundleTransferInfo) {
                Log.v(TAG, "bundle transfer started");
                Log.v(TAG, "bundle transfer started bundlepath: " + bundlePath);
                Log.v(TAG, "bundle transfer started transferId: " + transferId);
                Log.v(TAG, "bundle transfer started bundletransferInfo: " + bundleTransferInfo);
                Log.v(TAG, "bundle transfer started bundleSizeInBytes: " + bundleSizeInBytes + " isUpload: " + isUpload);
            }

            @Override
            public void onProgressUpdate(String transferId, FileTransferInfo fileTransferInfo,
                                         BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                Log.v(TAG, "progress" + bundleTransferInfo.totalTransferredBytes + "/"
                        + bundleTransferInfo.totalSizeInBytes);
                Log.v(TAG, "progress transferId: " + transferId + " FileTransferInfo " + fileTransferInfo);
                if (uploadFileList.containsKey(transferId)) {
                    updateUpload(transferId, (int) bundleTransferInfo.percent);
                }
            }

            @Override
            public void onCompleted(String transferId, FileTransferInfo fileTransferInfo,
                                    BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                Log.v(TAG, "completed");
                Log.v(TAG, "file transfer complete transferId: " + transferId);
                Log.v(TAG, "file transfer complete isUpload: " + isUpload);
                Log.v(TAG, "file transfer complete bundletransferInfo: " + bundleTransferInfo);
                Log.v(TAG, "file transfer complete filetransferInfo: " + fileTransferInfo);
                if (uploadFileList.containsKey(transferId)) {
                    uploadComplete(transferId);
                }

            }

            @Override
            public void transferFailed(String errorMessage, boolean isUpload, String transferId) {
                Log.v(TAG, "transfer failed");
                Log.v(TAG, "transfer failead errorMessage: " + errorMessage);
                Log.v(TAG, "transfer failed isUpload: " + isUpload);
                Log.v(TAG, "transfer failed transferId: " + transferId);
                if (uploadFileList.containsKey(transferId)) {
                    failedUpload(transferId);
                }

            }

            @Override
            public void onBundleTransferCompleted(String transferId, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                Log.v(TAG, "Bundle transfer complete");
                Log.v(TAG, "Bundle transfer complete transferId: " + transferId);
                Log.v(TAG, "Bundle transfer complete bundleTransferInfo: " + bundleTransferInfo);
                Log.v(TAG, "Bundle transfer complete isUpload: " + isUpload);


            }

        });


    }


    /**
     * Caches a row's child views so a recycled row does not repeat the findViewById lookups.
     */
    private static class ViewHolder {
        TextView tvSender, tvReceiver;
        ImageView ivSender, ivReceiver;
        LinearLayout llSender, llReceiver;
        ProgressBar progressBarSender, progressBarReceiver;


    }

    /**
     * Counts listMsg and draws its entries by position.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listMsg.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row carries its holder in the tag; a new row is inflated and tagged once.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.chat_row_emotions_latest, null);

                holder = new ViewHolder();
                holder.tvSender = (TextView) view.findViewById(R.id.tvSender);
                holder.tvReceiver = (TextView) view.findViewById(R.id.tvReceiver);
                holder.ivSender = (ImageView) view.findViewById(R.id.ivSender);
                holder.ivReceiver = (ImageView) view.findViewById(R.id.ivReceiver);
                holder.llSender = (LinearLayout) view.findViewById(R.id.llSender);
                holder.llReceiver = (LinearLayout) view.findViewById(R.id.llReceiver);
                holder.progressBarReceiver = (ProgressBar) view.findViewById(R.id.progressBarReceiver);
                holder.progressBarSender = (ProgressBar) view.findViewById(R.id.progressBarSender);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();

            }
            Msg msg = listMsg.get(position);

            // Each row layout holds both sides. The unused side is hidden with GONE so it takes no
            // space.
            if (msg.isAmISender()) {
                holder.ivSender.setVisibility(View.VISIBLE);
                holder.llSender.setVisibility(View.VISIBLE);

                holder.ivReceiver.setVisibility(View.GONE);
                holder.llReceiver.setVisibility(View.GONE);

                // The stored text keeps the emoticon codes; EmoIcon.getSmiledText builds what is
                // displayed.
                holder.tvSender.setText(EmoIcon.getSmiledText(ChatActivityEmotions.this, msg.msg));

            } else {
                holder.ivReceiver.setVisibility(View.VISIBLE);
                holder.llReceiver.setVisibility(View.VISIBLE);

                holder.ivSender.setVisibility(View.GONE);
                holder.llSender.setVisibility(View.GONE);

                holder.tvReceiver.setText(EmoIcon.getSmiledText(ChatActivityEmotions.this, msg.msg));
            }

            // Progress bars are hidden with INVISIBLE rather than GONE, so they keep their space
            // and the row keeps its height when a transfer ends.
            if (msg.isOnProgress()) {
                if (msg.isAmISender()) {
                    holder.progressBarReceiver.setVisibility(View.INVISIBLE);
                    holder.progressBarSender.setVisibility(View.VISIBLE);
                    holder.progressBarSender.setProgress(msg.getProgress());
                } else {
                    holder.progressBarSender.setVisibility(View.INVISIBLE);
                    holder.progressBarReceiver.setVisibility(View.VISIBLE);
                    holder.progressBarReceiver.setProgress(msg.getProgress());
                }
            } else {
                holder.progressBarReceiver.setVisibility(View.INVISIBLE);
                holder.progressBarSender.setVisibility(View.INVISIBLE);
            }

            Log.d("ListRow", "getview called: " + msg.getMsg());
            return view;
        }

    }

    /**
     * Writes one message to the peer and decides whether it is shown. msg and shown are set in
     * doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread, so adding to listMsg happens there.
     */
    private class AsyncSendMsg extends AsyncTask<Msg, Void, Void> {


        Msg msg;
        boolean shown;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GlobalObjects.noOfAsyncTask++;
            Log.v("AsyncTask", "send msg");
        }

        @Override
        protected Void doInBackground(Msg... msgs) {
            msg = msgs[0];

            try {
                Log.d(TAG, "writer: " + writer);
                if(writer != null)
                {
                // One line at a time, so parallel sends never interleave on the shared writer.
                synchronized (writer) {
                    // generateMsgToSend wraps the body for the wire. newLine ends the record that
                    // the peer's readLine splits on, and flush pushes it through the buffer at
                    // once.
                    writer.write(utils.generateMsgToSend(msg.msg));
                    writer.newLine();
                    writer.flush();
                }
                Log.v("wrote msg", msg.msg);
                // After the write, call control words become readable text for the local list and
                // store. For example, START_VIDEO_CHAT to "Phone2" becomes "calling Phone2...",
                // while the peer still receives the control word itself.
                if (msg.getMsg().equalsIgnoreCase(START_VIDEO_CHAT))
                    msg.setMsg("calling " + targetDeviceName + "...");
                else if (msg.getMsg().equalsIgnoreCase(ACCEPT_VIDEO_CHAT))
                    msg.setMsg("call from " + targetDeviceName + " accepted");
                else if (msg.getMsg().equalsIgnoreCase(REJECT_VIDEO_CHAT))
                    msg.setMsg("call from " + targetDeviceName + " rejected");
                // File-share control words are neither shown nor stored.
                if (!(msg.getMsg().equalsIgnoreCase(REQUEST_FILE_SHARE)) && !(msg.getMsg().equalsIgnoreCase(ACCEPT_FILE_SHARE)) && !(msg.getMsg().equalsIgnoreCase(REJECT_FILE_SHARE))) {
                    // Added to the list in onPostExecute, on the main thread.
                    shown = true;

                    boolean result = DbHelper.getInstance(getApplicationContext()).saveMessage(msg);
                    Log.d(TAG, "Inserted: sender " + result);
                }


                }
                else
                    {
                    // No writer means the upload stream never opened, which is handled the same
                    // way as a failed write.
                    Log.d(TAG, "Device disconnected");
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                    lbm.sendBroadcast(new Intent("INTENT_DEVICE_OFFLINE"));
                }
            } catch (IOException e) {
                Log.d(TAG, "write IOException");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                lbm.sendBroadcast(new Intent("INTENT_DEVICE_OFFLINE"));
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.v(TAG, "send onPostExecute");
            if (shown)
                listMsg.add(msg);
            // The list is refreshed even when nothing was added; the task counter is decremented
            // last.
            chatAdapter.notifyDataSetChanged();
            GlobalObjects.noOfAsyncTask--;

        }
    }

    /**
     * Reads newline-terminated lines from the peer until the stream ends and hands each one to the
     * main thread as an INTENT_DATA_RECEIVED broadcast.
     */
    private class AsyncReadMsg extends AsyncTask<Void, Msg, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GlobalObjects.noOfAsyncTask++;
            Log.v("AsyncTask", "read msg");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                while (true) {
                    String stringMsg = reader.readLine();
                    // A null line means the peer closed the stream. The loop then ends quietly,
                    // without the offline broadcast that an exception triggers.
                    if (stringMsg == null)
                        break;
                    else {
                        Log.v(TAG, "read msg is " + stringMsg);

                        Intent i = new Intent("INTENT_DATA_RECEIVED");
                        i.putExtra("msg", stringMsg);
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ChatActivityEmotions.this);
                        lbm.sendBroadcast(i);
                        // When the app is not visible, the same intent also starts DialogActivity
                        // so the message can appear outside this screen.
                        if (!MyUtils.isActivityVisible()) {
                            i.setClass(ChatActivityEmotions.this, DialogActivity.class);
                            startActivity(i);
                        }
                    }
                }

                Log.d(TAG, "reader out of while loop");
            } catch (Exception e) {
                Log.v(TAG, "Unknown Exception");
                e.printStackTrace();
                // A failed read means the peer is gone.
                LocalBroadcastManager.getInstance(ChatActivityEmotions.this).sendBroadcast(new Intent("INTENT_DEVICE_OFFLINE"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.v(TAG, "Reader PostExecute");
            GlobalObjects.noOfAsyncTask--;
        }
    }


}
