/*
 * Exercises transfers end to end on loopback inside Robolectric. Each test starts this process's
 * socket listener and sends to it as a peer would. It then checks the files written into a
 * temporary inbox and the callbacks recorded by two Recorders, one for the sending side and one
 * for the receiving side. sendFile writes raw protocol bytes so the listener's handling of bad
 * headers and cut-short data can be checked. The listener is read through reflection from
 * HnManager's static socketListener field. Most checks wait with SdkHost.idleUntil, because
 * transfers run on other threads.
 */
package com.eltarel.hnSdk.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.io.transferInfo.BundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.SdkHost;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Files, folders and text streams over this device's own socket listener on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Fresh folders for each test, removed afterwards, so files from one test never reach another
     * test's inbox.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects the callbacks of the sending side, passed to startFileTransferMethod; received is
     * registered as the download listener.
     */
    private final Recorder sent = new Recorder();
    private final Recorder received = new Recorder();
    private File inbox;

    @Before
    public void startListener() throws Exception {
        // SendFilesRunnable sends Globals.thisDeviceAddress as MAC_ADDRESS, so the sender claims
        // the same MAC the tests use for the peer.
        Globals.thisDeviceAddress = SdkHost.MAC;
        startListening();
        inbox = tmp.newFolder("inbox");
        // The path ends in a separator. Received files land under this folder and keep their
        // relative paths, such as dir/b.bin.
        HnManager.getInstance().registerFilesDownloadListener(inbox.getPath() + File.separator, received);
    }

    private void startListening() {
        HnManager.getInstance().startSocketListener(context, null);
        // The tests wait until the private socketListener field holds a bound server socket before
        // sending anything.
        SdkHost.idleUntil(() -> {
            SocketListenerTask listener = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
            return listener.getServerSocket() != null && listener.getServerSocket().isBound();
        });
    }

    @After
    public void stopListener() {
        SdkHost.stop();
    }

    @Test
    public void filesAndFoldersArriveUnderTheRegisteredFolder() throws Exception {
        // The outbox holds a.txt, dir/b.bin of 3000 bytes and the empty dir/empty. An older
        // inbox/a.txt makes the incoming copy arrive as a(1).txt.
        File outbox = tmp.newFolder("outbox");
        File text = new File(outbox, "a.txt");
        FileUtils.writeStringToFile(text, "hello", StandardCharsets.UTF_8);
        File folder = new File(outbox, "dir");
        byte[] bytes = new byte[3000];
        Arrays.fill(bytes, (byte) 7);
        FileUtils.writeByteArrayToFile(new File(folder, "b.bin"), bytes);
        assertTrue(new File(folder, "empty").mkdirs());
        FileUtils.writeStringToFile(new File(inbox, "a.txt"), "old", StandardCharsets.UTF_8);

        // Two top-level paths give three tasks, a.txt, dir/b.bin and dir/empty, which is why three
        // completions and exactly three starts are expected on the sending side.
        HnManager.getInstance().startFileTransferMethod(context, Arrays.asList(text.getPath(), folder.getPath()),
                SdkHost.MAC, "127.0.0.1", sent);
        File renamed = new File(inbox, "a(1).txt");
        File binary = new File(inbox, "dir/b.bin");
        // The wait ends only when b.bin has its full 3000 bytes on disk as well as the callback
        // counts.
        SdkHost.idleUntil(() -> sent.count("completed true") >= 3 && received.count("completed false") >= 2
                && binary.length() == 3000);

        assertEquals("hello", FileUtils.readFileToString(renamed, StandardCharsets.UTF_8));
        // The file already in the inbox keeps its content.
        assertEquals("old", FileUtils.readFileToString(new File(inbox, "a.txt"), StandardCharsets.UTF_8));
        assertTrue(Arrays.equals(bytes, FileUtils.readFileToByteArray(binary)));
        assertTrue(new File(inbox, "dir/empty").isDirectory());
        assertTrue(sent.events.toString(), sent.has("file true") && sent.has("progress true"));
        assertTrue(received.events.toString(), received.has("file false") && received.has("progress false"));
        assertFalse(sent.has("failed"));
        // Each bundle starts once and ends as a bundle, not as a file without its info.
        assertEquals(sent.events.toString(), 3, sent.count("started true"));
        assertFalse(sent.events.toString(), sent.has("completed null") || sent.has("file null"));
        assertTrue(sent.events.toString(), sent.has("bundle done true"));
        // Percentages stay at or under 100 and every speed is finite, so no NaN or infinity
        // reaches the listener.
        assertTrue(sent.maxPercent + " " + received.maxPercent, sent.maxPercent <= 100 && received.maxPercent <= 100);
        assertTrue(sent.speeds.toString(), sent.speeds.stream().allMatch(Float::isFinite));
        // Both sides close the files they read and wrote.
        SdkHost.idleUntil(() -> openFilesUnder(tmp.getRoot()).isEmpty());
    }

    /** The files this process holds open under the folder, read from /proc/self/fd. */
    private static List<String> openFilesUnder(File folder) {
        // Each entry of /proc/self/fd is a link to what that descriptor has open, so this check
        // relies on a Linux host.
        List<String> open = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith(folder.getAbsolutePath())) {
                    open.add(target);
                }
            } catch (java.io.IOException gone) {
                // closed while listed
            }
        }
        return open;
    }

    @Test
    public void anEmptyIpFailsTheTransfer() {
        // An empty goHost fails before any transfer start is reported, and without any wait, so it
        // is reported before the call returns. The Recorder stores the message in place of the
        // address.
        HnManager.getInstance().startFileTransferMethod(context, Collections.singletonList("/no/file"), SdkHost.MAC, "", sent);
        assertEquals("[failed IP Address couldn't be determined.Please re-connect to send the file]", sent.events.toString());
    }

    /** A peer's file header and bytes, sent as type 2 to this device's listener. */
    private static void sendFile(String name, String announcedSize, String bytes) throws Exception {
        // Writes the REGULAR type byte, then the JSON header through writeMetaInfo, then the raw
        // bytes; the socket closes when the try ends, so nothing follows the bytes.
        try (Socket socket = new Socket("127.0.0.1", Cons.PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(Cons.REGULAR);
            // The file name travels under fileMime and the mime type under FileMime; the bundle
            // size is fixed at 5, the length of "hello".
            JSONObject meta = new JSONObject().put("deviceMac", SdkHost.MAC).put("deviceName", "Peer")
                    .put("transferId", "1").put("isInRootFolder", "IS AT ROOT").put("rootFileOrFolder", "x")
                    .put("isEmptyFolder", "not empty folder").put("fileMime", name)
                    .put("bundle size in bytes", 5).put("fileSizeInBytes", announcedSize).put("FileMime", "text/plain");
            IoUtils.writeMetaInfo(out, meta.toString());
            out.write(bytes.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void namesEscapingTheFolderAreRefused() throws Exception {
        // The name climbs out of the inbox, so the transfer must fail and nothing may appear in
        // the inbox's parent.
        sendFile("../escaped.txt", "5", "hello");
        SdkHost.idleUntil(() -> received.has("failed"));
        assertFalse(new File(inbox.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void aFileCutShortOfItsAnnouncedSizeFails() throws Exception {
        // Ten bytes are announced, five are sent, then the socket closes: the download must fail
        // and never report completion.
        sendFile("short.txt", "10", "hello");
        SdkHost.idleUntil(() -> received.has("failed"));
        assertFalse(received.events.toString(), received.has("completed"));
    }

    @Test
    public void aResetClientLeavesTheListenerServingAndAnUnwantedCloseRestartsItOnItsOwnThread() throws Exception {
        SocketListenerTask listener = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
        ServerSocket server = listener.getServerSocket();
        // SO_LINGER with a timeout of 0 makes close send a reset instead of a normal close; the
        // second connection closes without sending anything.
        Socket reset = new Socket("127.0.0.1", Cons.PORT);
        reset.setSoLinger(true, 0);
        reset.close();
        new Socket("127.0.0.1", Cons.PORT).close();
        // A real file sent after both must still arrive, handled by the same listener object and
        // the same server socket.
        sendFile("after.txt", "5", "hello");
        SdkHost.idleUntil(() -> received.has("completed false"));
        assertSame(listener, ReflectionHelpers.getStaticField(HnManager.class, "socketListener"));
        assertSame(server, listener.getServerSocket());

        Thread first = listener.getCurrentThread();
        // Closing the server socket from outside must put a new listener in the field, running on
        // a thread other than the first.
        server.close();
        SdkHost.idleUntil(() -> {
            SocketListenerTask now = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
            return now != listener && now.getCurrentThread() != null;
        });
        SocketListenerTask restarted = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
        assertNotSame(first, restarted.getCurrentThread());
    }

    @Test
    public void aStopWhileWaitingForADownloadHandlerReleasesThePort() throws Exception {
        SocketListenerTask listener = ReflectionHelpers.getStaticField(HnManager.class, "socketListener");
        // With no download handler registered the listener waits on the connection; the test waits
        // until its thread is TIMED_WAITING before stopping it.
        listener.setFileDownloadRegistered(false);
        try (Socket waiting = new Socket("127.0.0.1", Cons.PORT)) {
            waiting.getOutputStream().write(Cons.REGULAR);
            SdkHost.idleUntil(() -> listener.getCurrentThread().getState() == Thread.State.TIMED_WAITING);
            HnManager.getInstance().stopSocketListener();
            SdkHost.idleUntil(SdkHost::listenerEnded);
        }
        // Listening again on the same port works only if the stopped listener let go of it.
        startListening();
    }

    @Test
    public void aLineWrittenOnTheUploadStreamIsReadFromTheDownloadStream() throws Exception {
        final InputStream[] download = new InputStream[1];
        final OutputStream[] upload = new OutputStream[1];
        HnManager.getInstance().registerStreamingDownloadListener((in, out) -> download[0] = in);
        // A listener started anew, as for a new connection, keeps the registration.
        HnManager.getInstance().stopSocketListener();
        SdkHost.idleUntil(SdkHost::listenerEnded);
        startListening();
        HnManager.getInstance().registerStreamingUploadListener(context, "127.0.0.1", (in, out) -> upload[0] = out);
        // Both callbacks hand over their stream from other threads, and the one-element arrays let
        // the lambdas store them.
        SdkHost.idleUntil(() -> download[0] != null && upload[0] != null);

        upload[0].write("hello:::Peer:::02:00\n".getBytes(StandardCharsets.UTF_8));
        upload[0].flush();
        // The line comes back unchanged up to the newline.
        assertEquals("hello:::Peer:::02:00", new BufferedReader(new InputStreamReader(download[0])).readLine());
    }

    @Test
    public void metaLengthPrefixRoundTripsAroundItsStepOf254() throws Exception {
        // The expected size is length + 1 + length / 254: 0 gives 1, 253 gives 254, 254 gives 256
        // and 600 gives 603 bytes.
        for (int length : new int[] {0, 253, 254, 600}) {
            char[] text = new char[length];
            Arrays.fill(text, 'm');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.writeMetaInfo(out, new String(text));
            assertEquals(length + 1 + length / 254, out.size());
            assertEquals(new String(text), IoUtils.readMetaInfo(new ByteArrayInputStream(out.toByteArray())));
        }
    }

    /** Records transfer callbacks, one line each, with isUpload where the callback has it. */
    public static class Recorder implements FileTransferListener {
        /**
         * Synchronized because callbacks arrive on transfer threads while the test thread reads
         * the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        boolean has(String prefix) {
            return count(prefix) > 0;
        }

        long count(String prefix) {
            // Streaming a synchronized list is not covered by its own locking, so count holds the
            // list's lock itself.
            synchronized (events) {
                return events.stream().filter(e -> e.startsWith(prefix)).count();
            }
        }

        /**
         * volatile so the test thread sees the latest value written by a callback thread.
         */
        volatile float maxPercent;
        final List<Float> speeds = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onProgressUpdate(String filePath, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean isUpload) {
            events.add("progress " + isUpload);
            maxPercent = Math.max(maxPercent, fileInfo.percentTransferred);
            speeds.add(fileInfo.speedKBps);
        }

        @Override
        public void onCompleted(String filePath, FileTransferInfo fileInfo, BundleTransferInfo bundleInfo, boolean success) {
            // A completion without file info is recorded as "completed null", which the bundle
            // test rules out.
            events.add("completed " + (fileInfo != null ? success : null));
        }

        @Override
        public void onBundleTransferStarted(String address, String perrName, boolean isUpload, long size, BundleTransferInfo bundleInfo) {
            events.add("bundle " + isUpload);
        }

        @Override
        public void onBundleTransferCompleted(String address, BundleTransferInfo bundleInfo, boolean success) {
            events.add("bundle done " + success);
        }

        @Override
        public void onFileTransferStarted(String filePath, String address, String perrName, boolean isUpload, FileTransferInfo fileInfo) {
            events.add("file " + (fileInfo != null ? isUpload : null));
        }

        @Override
        public void onTransferStarted(String address, boolean isUpload) {
            events.add("started " + isUpload);
        }

        @Override
        public void transferFailed(String address, boolean isUpload, String e) {
            events.add("failed " + address);
        }
    }
}
