// Stand-in for the RtspViewer library's RtspDualViewerActivity (not served by any registry here): no video renderer, only shows who the call is with.
package de.kp.rtspviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the peer of the video call (extras ipAddress, macAddress, peerDeviceName) and a Close button. */
public class RtspDualViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ip = getIntent().getStringExtra("ipAddress");
        String mac = getIntent().getStringExtra("macAddress");
        String name = getIntent().getStringExtra("peerDeviceName");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView info = new TextView(this);
        info.setText("Video call with " + name + " (" + mac + ", " + ip + ")\n"
                + "Video is not rendered in this build.");
        root.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }
}
