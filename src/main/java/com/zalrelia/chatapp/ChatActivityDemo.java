/*
 * Shows a one-to-one chat as emoticon images: each text line sent to or received from the peer
 * whose addresses arrive as Intent extras is drawn as a picture chosen by emoType. The download
 * stream callback wraps its input in reader and starts AsyncReadMsg, which loops over lines, while
 * the upload callback wraps its output in writer, used by AsyncSendMsg on each Send click. Both
 * tasks append to listMsg on the main thread, and ChatAdapter turns each entry into a sender-side
 * or receiver-side image.
 */
package com.zalrelia.chatapp;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltarel.hnSdk.IoCommands;
import com.eltarel.hnSdk.io.HnManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * you can view msg by drawing images.
 */
public class ChatActivityDemo extends ListActivity {
    TextView tvInfo;
    EditText etMsg;
    Button btnSend;
    Button btnFile;
    ChatAdapter chatAdapter;
    List<Msg> listMsg = new ArrayList<>();

    private static final int PICK_FILE_RESULT_CODE = 1232;
    String targetIpAddress;
    String targetMacAddress;
    IoCommands ioCommands;
    private String fileSavingLocation ;
    HashMap<String ,String> emo;
    /**
     * Log tag shared by the activity and both stream callbacks.
     */
    private static final String TAG = "ChatActivityDemo";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after
        // content is added.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.chat_layout_emotions);
        etMsg = (EditText)findViewById(R.id.editText);
        btnSend = (Button) findViewById(R.id.btnSend);
        // getStringExtra returns null when the extra is missing; the IP goes on unchecked to the
        // upload registration.
        targetIpAddress = getIntent().getStringExtra("ipAddress");
        targetMacAddress = getIntent().getStringExtra("macAddress");

        emo = new HashMap<String, String>();
        emo.put(":p" ,"p.png");

        //use the folder HNSample i.e., location to save received files.
        fileSavingLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HNSample/";

//        initialize read, write and download listeners
        Log.v(TAG, "register download method");
        ioCommands = HnManager.getInstance();
        // Field initializers run before onCreate, so hnDownloadMethods and hnUploadMethods are
        // already built even though they are declared further down.
        ioCommands.registerStreamingDownloadListener(hnDownloadMethods);
        Log.v(TAG, "register upload method");
        ioCommands.registerStreamingUploadListener(this, targetIpAddress, hnUploadMethods);

        chatAdapter = new ChatAdapter();
        // Main-thread updates from the stream tasks run only after onCreate returns, so
        // chatAdapter is set by the time they use it.
        setListAdapter(chatAdapter);

    }

    /**
     * Wraps the upload output stream in a writer once the streams become available.
     */
    HnManager.HnManagerStreamingMethods hnUploadMethods = new HnManager.HnManagerStreamingMethods() {
        @Override
        public void onStreamsAvailable(InputStream in, OutputStream out) {
            // Until this runs writer is null, and every Send ends in the "Message not sent" toast.
            Log.v(TAG, "upload stream available---------------------------------------------");

            //wrap output stream here
            BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
            writer = new BufferedWriter(new OutputStreamWriter(bufferedOut));

        }
    };


    BufferedReader reader;
    BufferedWriter writer;
    /**
     * Wraps the download input stream in a reader once the streams become available
     * and starts reading incoming messages.
     */
    HnManager.HnManagerStreamingMethods hnDownloadMethods = new HnManager.HnManagerStreamingMethods() {
        @Override
        public void onStreamsAvailable(InputStream in, OutputStream out) {
            // Each call replaces reader and starts a fresh reading task on the thread pool, so the
            // blocking reads stay off the main thread.
            Log.v(TAG, "download stream available --------------------------------------------");

            // wrap input stream here
            BufferedInputStream bufferedInput = new BufferedInputStream(in);
            reader = new BufferedReader(new InputStreamReader(bufferedInput));
            new AsyncReadMsg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };


    /**
     * Empty input still goes out as an empty line, and the field is cleared before the write
     * result is known.
     */
    public void onSendClicked(View view) {
        Msg msg = new Msg(true, etMsg.getText().toString());
        new AsyncSendMsg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
        etMsg.setText("");
    }


    /**
     * To read messages from reader - AsyncTast
     */
    private class AsyncReadMsg extends AsyncTask<Void,Msg,Void> {

        /**
         * Blocks on readLine until a line arrives and stops for good at end of stream or on an
         * IOException.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String stringMsg;
                while (true) {
                    stringMsg = reader.readLine();
                    Log.v("read msg = ", "msg is " + stringMsg);
                    // end of stream
                    if (stringMsg == null) {
                        break;
                    }
                    Msg msg = new Msg(false, stringMsg);
                    // The message reaches onProgressUpdate on the main thread, the only place
                    // where listMsg may be changed.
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
            listMsg.add(values[0]);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * To send messages with writer - AsyncTask
     */
    private  class AsyncSendMsg extends AsyncTask<Msg, Void, Void> {
        /**
         * Kept so onPostExecute can tell a failed send from a finished read.
         */
        Msg msg;
        // The message to add to the list, which changes on the main thread only.
        Msg shown;

        @Override
        protected Void doInBackground(Msg... msgs) {
            msg = msgs[0];

            if (msg.amISender) {
                try {
                    // There is no writer until the upload stream is available.
                    if (writer == null) throw new IOException("upload stream not available");
                    writer.write(msg.msg );
                    // The line break ends each message, as readLine in AsyncReadMsg expects, and
                    // the flush below pushes it through both buffers.
                    writer.newLine();
                    writer.flush();
                    Log.v("wrote msg", msg.msg);
                    // Shown only after the write succeeds.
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
            // Appends on success, toasts on a failed send, and leaves the list unchanged when a
            // read found end of stream.
            if (shown != null) {
                listMsg.add(shown);
            } else if (msg.amISender) {
                Toast.makeText(getApplicationContext(), "Message not sent", Toast.LENGTH_SHORT).show();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * amISender decides both the write path in AsyncSendMsg and which image view of a row is used.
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
            // A new row is inflated per position and the recycled view is ignored, so each row
            // starts from the layout's own visibility.
            View v = getLayoutInflater().inflate(R.layout.chat_row_demo, null);
            ImageView ivSender = (ImageView) v.findViewById(R.id.ivSender);
            ImageView ivReceiver = (ImageView) v.findViewById(R.id.ivReceiver);
            Msg msg = listMsg.get(i);

            if (msg.amISender) {
                ivSender.setVisibility(View.VISIBLE);
                ivSender.setImageResource(emoType(msg));
            } else {
                ivReceiver.setVisibility(View.VISIBLE);
                ivReceiver.setImageResource(emoType(msg));
            }
            return v;
        }

        /**
         * Compares the whole message, ignoring case, against four codes; any other text, including
         * ":)" with extra spaces, falls back to the smile image. For example ":P" gives cheeky,
         * ":(" gives sad and "hello" gives smile.
         */
        private int emoType(Msg msg){
            int img = R.drawable.smile;
            if (msg.msg.equalsIgnoreCase(":p")){
                img = R.drawable.cheeky;
            } else if (msg.msg.equalsIgnoreCase(":)")){
                img = R.drawable.smile;
            } else if (msg.msg.equalsIgnoreCase(":(")){
                img = R.drawable.sad;
            } else if (msg.msg.equalsIgnoreCase(":*")) {
                img = R.drawable.kiss;
            }
            return img;
        }
    }
}
