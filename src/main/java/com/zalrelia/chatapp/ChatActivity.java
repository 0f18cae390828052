/*
 * Runs a one-to-one chat screen over HnManager: text lines are exchanged with a peer whose IP and
 * MAC addresses arrive as Intent extras, picked files are uploaded to it, and received files are
 * saved under HNSample on external storage. The download stream callback wraps its input in reader
 * and starts AsyncReadMsg, which loops over lines; the upload callback wraps its output in writer,
 * which each Send click uses through AsyncSendMsg. Both tasks append to listMsg only on the main
 * thread, and ChatAdapter draws that list. The files-download listener is registered only after a
 * background wait, and transfer events are shown in tvInfo.
 */
package com.zalrelia.chatapp;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.IoCommands;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;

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
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ChatActivity extends ListActivity {
    TextView tvInfo;
    EditText etMsg;
    Button btnSend;
    Button btnFile;
    ChatAdapter chatAdapter;
    /**
     * Messages in display order, read by ChatAdapter; it is only appended to, from
     * onProgressUpdate and onPostExecute, which both run on the main thread.
     */
    List<Msg> listMsg = new ArrayList<>();

    /**
     * Request code that ties the file chooser's result back to the upload branch of
     * onActivityResult; any number works as long as both places use this constant.
     */
    private static final int PICK_FILE_RESULT_CODE = 1232;
    /**
     * Peer IP address from the launching Intent, used for the upload stream and for file
     * transfers.
     */
    String targetIpAddress;
    /**
     * Peer MAC address from the launching Intent, passed only to startFileTransferMethod.
     */
    String targetMacAddress;
    IoCommands ioCommands;
    /**
     * Folder path ending in a slash, handed to registerFilesDownloadListener as the place for
     * received files.
     */
    private String fileSavingLocation ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android throws if a window feature is requested after content is added, so this call
        // must stay ahead of setContentView.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.chat_layout);
        etMsg = (EditText)findViewById(R.id.editText);
        btnFile = (Button)findViewById(R.id.btnFile);
        btnSend = (Button) findViewById(R.id.btnSend);
        tvInfo = (TextView)findViewById(R.id.tvInfo);
        // getStringExtra gives null for a missing extra, and both addresses are passed on
        // unchecked.
        targetIpAddress = getIntent().getStringExtra("ipAddress");
        targetMacAddress = getIntent().getStringExtra("macAddress");
        //use the folder HNSample i.e., location to save received files.
        fileSavingLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HNSample/";

//        initialize read, write and download listeners
        Log.v("chat", "register download method");
        ioCommands = HnManager.getInstance();
        // hnDownloadMethods and hnUploadMethods are declared further down, but as instance-field
        // initializers they are built before onCreate runs, so they are not null here.
        ioCommands.registerStreamingDownloadListener(hnDownloadMethods);
        Log.v("chat", "register upload method");
        // Only the upload side is bound to targetIpAddress; the download registration takes no
        // address.
        ioCommands.registerStreamingUploadListener(this, targetIpAddress, hnUploadMethods);
        chatAdapter = new ChatAdapter();
        // Stream callbacks reach chatAdapter only through main-thread AsyncTask callbacks, which
        // run after onCreate returns, so assigning it after the registrations is still in time.
        setListAdapter(chatAdapter);



        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // wait about 20 seconds before registering the files download listener
                for (int i =0; i<=20;i++){
                    try {
                        Log.v("sleep", (20-i) + "sec sutau re");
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

                        Log.v("upload", "upoad started " + transferId);
                        tvInfo.setText("on transfer started");
                    }

                    @Override
                    public void onFileTransferStarted(String transferId, String bundlePath, String filePath, boolean isUpload, FileTransferInfo fileTransferInfo) {
                        Log.v("upload", "file transfer started");
                        tvInfo.setText("on onFileTransferStarted started. Bundle path = " + bundlePath + " file path = " + filePath + "\n");
                    }

                    @Override
                    public void onBundleTransferStarted(String transferId, String bundlePath, boolean isUpload, long bundleSizeInBytes, BundleTransferInfo bundleTransferInfo) {
                        tvInfo.setText("on bundle transfer started. Bundle path = " + bundlePath + "\n");
                    }

                    @Override
                    public void onBundleTransferCompleted(String transferId, BundleTransferInfo bundleTransferInfo, boolean isUpload) {

                    }

                    @Override
                    public void onProgressUpdate(String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                        // The text shows received bytes only, for example "progress4096"; the
                        // upload listener also shows the total.
                        Log.v("upload", "progress" + bundleTransferInfo.totalTransferredBytes + "/" + bundleTransferInfo.totalSizeInBytes);
                        tvInfo.setText("progress" + bundleTransferInfo.totalTransferredBytes + "\n");
                    }

                    @Override
                    public void onCompleted(String transferId, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                        Log.v("upload", "completed");
                        tvInfo.setText("completed" + bundleTransferInfo.totalTransferredBytes + "\n");
                    }

                    @Override
                    public void transferFailed(String errorMessage, boolean isUpload, String transferId) {

                    }
                });
            }
        }.execute();



    }

    /**
     * Wraps the upload output stream in a writer once the streams become available.
     */
    HnManager.HnManagerStreamingMethods hnUploadMethods = new HnManager.HnManagerStreamingMethods() {
        // Only the output side is used; until this runs writer stays null and AsyncSendMsg reports
        // each message as not sent.
        @Override
        public void onStreamsAvailable(InputStream in, OutputStream out) {
            Log.v("tag", "upload stream available---------------------------------------------");

            //wrap output stream here
            BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
            writer = new BufferedWriter(new OutputStreamWriter(bufferedOut));

        }
    };


    /**
     * Set by the download callback and read by AsyncReadMsg and AsyncSendMsg on background
     * threads.
     */
    BufferedReader reader;
    /**
     * Set by the upload callback; it wraps two buffers, so text reaches the stream only when
     * flushed.
     */
    BufferedWriter writer;
    /**
     * Wraps the download input stream in a reader once the streams become available
     * and starts reading incoming messages.
     */
    HnManager.HnManagerStreamingMethods hnDownloadMethods = new HnManager.HnManagerStreamingMethods() {
        // Only the input side is used; each call replaces reader and starts a new AsyncReadMsg on
        // the thread pool, so the blocking reads stay off the main thread and off the serial
        // AsyncTask queue.
        @Override
        public void onStreamsAvailable(InputStream in, OutputStream out) {
            Log.v("tag", "download stream available --------------------------------------------");

            // wrap input stream here
            BufferedInputStream bufferedInput = new BufferedInputStream(in);
            reader = new BufferedReader(new InputStreamReader(bufferedInput));
            new AsyncReadMsg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };


    /**
     * Marks the text as outgoing and clears the field at once, before the write finishes; an empty
     * field still sends an empty line, and a failure shows as a toast from AsyncSendMsg.
     */
    public void onSendClicked(View view) {
        Msg msg = new Msg(true, etMsg.getText().toString());
        new AsyncSendMsg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        etMsg.setText("");
    }



    public void onFileClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file/*");
        try {
            // startActivityForResult throws when no app handles the Intent; the catch turns that
            // into a toast instead of a crash.
            startActivityForResult(intent, PICK_FILE_RESULT_CODE);
        } catch (Exception e) {
            Toast.makeText(this, "no appropriate chooser found. Install file manager first" , Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file-picker request is handled; other request codes fall through the switch
        // untouched.
        switch (requestCode) {
            case PICK_FILE_RESULT_CODE:
                // A cancelled pick gives a result other than RESULT_OK and does nothing.
                if (resultCode == RESULT_OK) {
                    // The path part of a file Uri is sent, as a one-element list. A content Uri names
                    // no file, so its bytes are first copied into a file of the same name.
                    Uri uri = data.getData();
                    String filePath = uri.getPath();
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        // Fallback name for when the query returns null or no row.
                        String name = uri.getLastPathSegment();
                        Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) name = cursor.getString(0);
                            cursor.close();
                        }
                        // new File(name).getName() keeps only the last path part, so a name like
                        // docs/report.pdf becomes report.pdf in the cache directory; a later pick
                        // with the same name overwrites that copy.
                        File copy = new File(getCacheDir(), new File(name).getName());
                        try {
                            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), copy);
                        } catch (IOException e) {
                            Toast.makeText(this, "The picked file cannot be read", Toast.LENGTH_LONG).show();
                            // break leaves the switch, so no transfer starts for an unreadable
                            // file.
                            break;
                        }
                        filePath = copy.getAbsolutePath();
                    }
                    List<String > files = new ArrayList<String>();
                    // The transfer call takes a list; each pick sends exactly one path.
                    files.add(filePath);
                    ioCommands.startFileTransferMethod(this, files,targetMacAddress,targetIpAddress, new FileTransferListener() {
                        public void onTransferStarted(String ipAddress, boolean isUpload) {
                            Log.v("upload", "upoad started " + ipAddress);
                            tvInfo.setText("on transfer started");
                        }

                        @Override
                        public void onFileTransferStarted(String ipAddress, String bundlePath, String filePath, boolean isUpload, FileTransferInfo fileTransferInfo) {
                            Log.v("upload", "file transfer started");
                            tvInfo.setText("on onFileTransferStarted started. Bundle path = " + bundlePath + " file path = " + filePath + "\n");
                        }

                        @Override
                        public void onBundleTransferStarted(String ipAddress, String bundlePath, boolean isUpload, long sizeinbytes, BundleTransferInfo bundleTransferInfo) {
                            tvInfo.setText("on bundle transfer started. Bundle path = " + bundlePath + "\n");
                        }

                        @Override
                        public void onBundleTransferCompleted(String ipAddress, BundleTransferInfo bundleTransferInfo, boolean isUpload) {

                        }

                        @Override
                        public void onProgressUpdate(String ipAddress, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                            Log.v("upload", "progress" + bundleTransferInfo.totalTransferredBytes + "/" + bundleTransferInfo.totalSizeInBytes);
                            // Shows both counts, so 512 of 2048 bytes reads as "progress512/2048".
                            tvInfo.setText("progress" + bundleTransferInfo.totalTransferredBytes + "/" + bundleTransferInfo.totalSizeInBytes + "\n");
                        }

                        @Override
                        public void onCompleted(String ipAddress, FileTransferInfo fileTransferInfo, BundleTransferInfo bundleTransferInfo, boolean isUpload) {
                            Log.v("upload", "completed");
                            tvInfo.setText("completed" + bundleTransferInfo.totalTransferredBytes +"\n");
                        }

                        @Override
                        public void transferFailed(String errorMessage, boolean isUpload, String ipAddress) {
                            Log.v("upload", "completed");
                            tvInfo.setText("completed \n");
                        }
                    });

                }
                break;
        }
    }

    /**
     * To read messages from reader - AsyncTast
     */
    private class AsyncReadMsg extends AsyncTask<Void,Msg,Void>{

        /**
         * Blocks on readLine until a line arrives; the loop ends when readLine returns null at end
         * of stream or on an IOException, and this task does not restart itself.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String stringMsg;
                while (true) {
                    stringMsg = reader.readLine();
                    Log.v("read msg = ","msg is "+stringMsg) ;
                    // end of stream
                    if (stringMsg == null) {
                        break;
                    }
                    Msg msg = new Msg(false, stringMsg);
                    // The message is added in onProgressUpdate, on the main thread.
                    publishProgress(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Msg... values) {
            super.onProgressUpdate(values);
            // publishProgress is always called with a single message, so values[0] is the only
            // entry.
            listMsg.add(values[0]);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * To send messages with writer - AsyncTask
     */
    private  class AsyncSendMsg extends AsyncTask<Msg, Void, Void> {
        /**
         * Kept so onPostExecute can tell a failed outgoing message from a received one.
         */
        Msg msg;
        // The message to add to the list, which changes on the main thread only.
        Msg shown;

        @Override
        protected Void doInBackground(Msg... msgs) {
            msg = msgs[0];

            // With amISender false the task reads one line from reader instead and shows it as
            // received; nothing is shown when the stream has ended.
            if (msg.amISender) {
                try {
                    // There is no writer until the upload stream is available.
                    if (writer == null) throw new IOException("upload stream not available");
                    writer.write(msg.msg );
                    // newLine marks the end of the message, as readLine in AsyncReadMsg expects;
                    // text containing its own line breaks would be read back as several messages.
                    writer.newLine();
                    // flush pushes the text through both BufferedWriter and BufferedOutputStream;
                    // without it a short message can sit in the buffers.
                    writer.flush();
                    Log.v("wrote msg", msg.msg);
                    // Shown only after a successful write and flush.
                    shown = msg;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String receivedMsg = reader.readLine();
                    if (receivedMsg != null) {
                        shown = new Msg(false, receivedMsg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread: a written or read message is appended, a failed outgoing
            // one gives a toast, and a read that hit end of stream changes nothing.
            if (shown != null) {
                listMsg.add(shown);
            } else if (msg.amISender) {
                Toast.makeText(getApplicationContext(), "Message not sent", Toast.LENGTH_SHORT).show();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Plain holder; amISender picks the write path in AsyncSendMsg and the row side in
     * ChatAdapter.
     */
    private class Msg{
        Msg(boolean amISender, String msg){
            this.amISender = amISender;
            this.msg = msg;
        }
        boolean amISender;
        String msg;
    }


    //----------------------------------------Adapter for listView for chatDisplay----------------------
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows listMsg, so the notifyDataSetChanged call after each append is
            // what makes new messages appear.
            return listMsg.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated for each position and the recycled view argument is ignored,
            // so visibility set here never carries over to another row.
            View v = getLayoutInflater().inflate(R.layout.chat_row, null);
            TextView tvSender = (TextView) v.findViewById(R.id.tvSender);
            TextView tvReceiver = (TextView) v.findViewById(R.id.tvReceiver);
            Msg msg = listMsg.get(i);

            // Only one of the two TextViews is made visible and filled; the other keeps the state
            // the layout gives it.
            if (msg.amISender) {
                tvSender.setVisibility(View.VISIBLE);
                tvSender.setText(msg.msg);
            } else {
                tvReceiver.setVisibility(View.VISIBLE);
                tvReceiver.setText(msg.msg);
            }
            return v;
        }
    }
}
