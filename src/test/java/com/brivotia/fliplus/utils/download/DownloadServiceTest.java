/*
 * Runs against a MockWebServer on the loopback address, with one primary volume whose stats leave
 * ample space. Each request gets a listen key bound to one Recorder, which turns every download or
 * upload callback into an "id:event" string. await polls that list while idling the main looper,
 * and awaitEnd polls isDownloading. Slow throttled bodies keep a transfer running long enough to
 * pause or cancel it partway.
 */
package com.brivotia.fliplus.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * DownloadService as the app sets it up, against a real HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One Recorder serves every listen key, so events from all requests land in one list and are
     * told apart by request id.
     */
    private final Recorder recorder = new Recorder();
    private DownloadService service;
    private File volume;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Application app = RuntimeEnvironment.getApplication();
        service = DownloadService.getInstance();
        // The singleton is initialised again in every test with the default config, the same way
        // FliplusApplication does it.
        service.init(app, new DownloadConfig());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        volume = tmp.newFolder("volume");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "Primary", Process.myUserHandle(), "mounted").setIsPrimary(true).build());
        // 100000 available blocks give downloads room; the low-space case lowers this value later.
        ShadowStatFs.registerStats(volume, 100000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadReq download(String id, BaseDownloadHandler handler) {
        // With a null handler, the service builds its default one from
        // defDownloadHandlerConstructorArgs, here the target file path, which the success test
        // reads back.
        DownloadReq req = new DownloadReq(id, "http://127.0.0.1:" + server.getPort() + "/" + id, "key-" + id, handler);
        req.defDownloadHandlerConstructorArgs = new Object[]{file(id).getPath()};
        service.registerDownloadListener(req.listenKey, recorder);
        return req;
    }

    private File file(String id) {
        return new File(tmp.getRoot(), id);
    }

    private static MockResponse slowBody(int size) {
        // Sends zero bytes 8192 at a time every 100 ms, so 400000 bytes take about five seconds;
        // that leaves time to pause or cancel after the first progress event.
        return new MockResponse().setBody(new Buffer().write(new byte[size])).throttleBody(8192, 100, TimeUnit.MILLISECONDS);
    }

    private void await(String event) throws InterruptedException {
        // Waits up to about ten seconds: 1000 rounds of idling the main looper, so callbacks
        // queued there run, then sleeping 10 ms.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private void awaitEnd(String id) throws InterruptedException {
        // Polls without idling the looper, until the service no longer reports the id as
        // downloading.
        for (int i = 0; i < 1000 && service.isDownloading(id); i++) {
            Thread.sleep(10);
        }
        assertFalse(service.isDownloading(id));
    }

    @Test
    public void defaultHandlerWritesBodyAndReportsStartProgressSuccess() throws Exception {
        byte[] body = new byte[200000];
        new Random(7).nextBytes(body);
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        DownloadReq req = download("ok", null);
        service.startDownload(req);
        await("ok:success");
        assertArrayEquals(body, Files.readAllBytes(file("ok").toPath()));
        // The start event comes before any other, and the request's result info ends at progress
        // 100 with the success code.
        assertEquals("ok:start", events.get(0));
        assertTrue(events.contains("ok:progress"));
        assertEquals(100, req.downloadResultInfo.progress);
        assertEquals(DownloadCodeConstants.DOWNLOAD_CODE_SUCCESS, req.downloadResultInfo.errorCode);
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        service.startDownload(download("missing", null));
        // A 404 reply fails with code 9301, and a 500 reply with 9303.
        await("missing:fail:9301");
        server.enqueue(new MockResponse().setResponseCode(500));
        service.startDownload(download("broken", null));
        await("broken:fail:9303");

        // With available blocks lowered to 1000, even a five-byte body fails with 9001, so the
        // space check asks for more room than the body's own length.
        ShadowStatFs.registerStats(volume, 100000, 1000, 1000);
        server.enqueue(new MockResponse().setBody("small"));
        service.startDownload(download("full", null));
        await("full:fail:9001");

        int closedPort;
        // Opening and then closing a server socket yields a local port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        DownloadReq refused = download("refused", null);
        refused.realUrl = "http://127.0.0.1:" + closedPort + "/refused";
        // One retry means two connection attempts. Each failed attempt is logged under
        // DownloadService.TAG with its ConnectException, which is what the count below relies on.
        refused.retryCount = 1;
        service.startDownload(refused);
        await("refused:fail:1055");
        long attempts = ShadowLog.getLogsForTag(DownloadService.TAG).stream()
                .filter(item -> item.throwable instanceof ConnectException).count();
        assertEquals(2, attempts);
    }

    @Test
    public void pauseKeepsPartialFileAndCancelDeletesIt() throws Exception {
        server.enqueue(slowBody(400000));
        service.startDownload(download("paused", null));
        await("paused:progress");
        // Starting the same id again while it runs does not send a second request, as the request
        // count of one below shows.
        service.startDownload(download("paused", null));
        assertTrue(service.isDownloading("paused"));
        // Pausing a download on the default handler ends with a pause event and keeps the bytes
        // already written.
        assertTrue(service.cancelDownload("paused", DownloadReq.CANCEL_FLAG_PAUSE));
        await("paused:pause");
        awaitEnd("paused");
        assertEquals(1, server.getRequestCount());
        long kept = file("paused").length();
        assertTrue(kept > 0 && kept < 400000);

        server.enqueue(slowBody(400000));
        service.startDownload(download("cancelled", null));
        await("cancelled:progress");
        // Cancelling ends with a cancel event and deletes the partial file.
        assertTrue(service.cancelDownload("cancelled", DownloadReq.CANCEL_FLAG_CANCEL));
        await("cancelled:cancel");
        awaitEnd("cancelled");
        assertFalse(file("cancelled").exists());

        server.enqueue(slowBody(400000));
        service.startDownload(download("plain", new NoOpHandler()));
        // A plain BaseDownloadHandler cannot be paused, so the pause flag is rejected with
        // IllegalArgumentException; the transfer is then cancelled so it does not keep running.
        assertThrows(IllegalArgumentException.class, () -> service.cancelDownload("plain", DownloadReq.CANCEL_FLAG_PAUSE));
        service.cancelDownload("plain", DownloadReq.CANCEL_FLAG_CANCEL);
        awaitEnd("plain");
    }

    @Test
    public void continuableHandlerAsksForTheRestOfTheBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setBody("rest"));
        // A getExistContentLength of 2048 makes the request ask only for the body from byte 2048
        // on, and the 206 reply then counts as success.
        service.startDownload(download("resumed", new ContinuableDownloadHandler() {
            @Override
            protected long getExistContentLength() {
                return 2048;
            }

            @Override
            protected void onDataArrived(DownloadReq downloadReq, byte[] data, int offset, int length) {
            }

            @Override
            protected void onFailed(DownloadReq downloadReq, int errorCode) {
            }

            @Override
            protected void onSucceeded(DownloadReq downloadReq) {
            }

            @Override
            protected void onCancelled(DownloadReq downloadReq, int cancelFlag) {
            }
        }));
        await("resumed:success");
        assertEquals("bytes=2048-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void imageQueueDownloadsOnImageWorkersAndCancelDropsQueuedRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("image"));
        // Image requests go through their own queue and workers, which shows in the
        // ImageDownloadThread name in the service log.
        service.startImageDownload(download("image", null));
        await("image:success");
        assertTrue(ShadowLog.getLogsForTag(DownloadService.TAG).stream()
                .anyMatch(item -> item.msg.contains("current thread name is:ImageDownloadThread")));

        server.enqueue(slowBody(400000));
        server.enqueue(slowBody(400000));
        service.startImageDownload(download("busy1", null));
        service.startImageDownload(download("busy2", null));
        // The test expects busy1 and busy2 to occupy the image workers, so the next image request
        // has to wait in the queue.
        await("busy1:progress");
        await("busy2:progress");
        service.startImageDownload(download("queued", null));
        // A queued request cancelled before it starts reports cancel and is no longer downloading;
        // it never reaches the server, so the request count stays at three.
        assertTrue(service.cancelImageDownload("queued", DownloadReq.CANCEL_FLAG_CANCEL));
        await("queued:cancel");
        assertFalse(service.isDownloading("queued"));
        service.cancelImageDownload("busy1", DownloadReq.CANCEL_FLAG_CANCEL);
        service.cancelImageDownload("busy2", DownloadReq.CANCEL_FLAG_CANCEL);
        awaitEnd("busy1");
        awaitEnd("busy2");
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void uploadPostsFileAsMultipartAndKeepsServerReply() throws Exception {
        StringBuilder payload = new StringBuilder();
        for (int i = 0; payload.length() < 120000; i++) {
            payload.append(i).append(',');
        }
        File upload = tmp.newFile("upload.txt");
        Files.write(upload.toPath(), payload.toString().getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("stored:42"));
        DownloadReq req = new DownloadReq("up", "http://127.0.0.1:" + server.getPort() + "/up", "key-up", null);
        // An upload goes through the same startDownload call. The type field switches it to
        // upload, the default upload handler is built from defUploadHandlerConstructorArgs, and
        // events go to the upload listener.
        req.downloadType = DownloadReq.DOWNLOAD_TYPE_UPLOAD;
        req.defUploadHandlerConstructorArgs = new Object[]{upload.getPath()};
        service.registerUploadListener(req.listenKey, recorder);
        service.startDownload(req);
        await("up:success");
        assertEquals("up:start", events.get(0));
        assertTrue(events.contains("up:progress"));
        // The server's reply body is kept in uploadResult.
        assertEquals("stored:42", req.downloadResultInfo.uploadResult);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = recorded.getBody().readUtf8();
        // The file is sent as a multipart form part named file, with its bytes unchanged.
        assertTrue(body.contains("name=\"file\""));
        assertTrue(body.contains(payload));

        // Reuses the key-up listen key so the Recorder still hears it; a missing source file fails
        // with 9003.
        DownloadReq missing = new DownloadReq("up-missing", req.realUrl, "key-up", null);
        missing.downloadType = DownloadReq.DOWNLOAD_TYPE_UPLOAD;
        missing.defUploadHandlerConstructorArgs = new Object[]{new File(tmp.getRoot(), "none").getPath()};
        service.startDownload(missing);
        await("up-missing:fail:9003");
    }

    /**
     * Has only empty callbacks, so it writes nothing, and as a plain BaseDownloadHandler it cannot
     * be paused.
     */
    private static class NoOpHandler extends BaseDownloadHandler {
        @Override
        protected void onStart(DownloadReq downloadReq) {
        }

        @Override
        protected void onDataArrived(DownloadReq downloadReq, byte[] data, int offset, int length) {
        }

        @Override
        protected void onFailed(DownloadReq downloadReq, int errorCode) {
        }

        @Override
        protected void onSucceeded(DownloadReq downloadReq) {
        }

        @Override
        protected void onCancelled(DownloadReq downloadReq, int cancelFlag) {
        }
    }

    /**
     * Both listener interfaces map to the same event names, so a download and an upload are told
     * apart only by id; failures also append the result's error code.
     */
    private class Recorder implements DownloadListener, UploadListener {
        private void add(DownloadReq req, String what) {
            events.add(req.id + ":" + what);
        }

        private void fail(DownloadReq req) {
            add(req, "fail:" + req.downloadResultInfo.errorCode);
        }

        @Override public void onDownloadStart(DownloadReq req) { add(req, "start"); }
        @Override public void onDownloadProgress(DownloadReq req) { add(req, "progress"); }
        @Override public void onDownloadPause(DownloadReq req) { add(req, "pause"); }
        @Override public void onDownloadCancel(DownloadReq req) { add(req, "cancel"); }
        @Override public void onDownloadSuccess(DownloadReq req) { add(req, "success"); }
        @Override public void onDownloadFail(DownloadReq req) { fail(req); }
        @Override public void onUploadStart(DownloadReq req) { add(req, "start"); }
        @Override public void onUploadProgress(DownloadReq req) { add(req, "progress"); }
        @Override public void onUploadPause(DownloadReq req) { add(req, "pause"); }
        @Override public void onUploadCancel(DownloadReq req) { add(req, "cancel"); }
        @Override public void onUploadSuccess(DownloadReq req) { add(req, "success"); }
        @Override public void onUploadFail(DownloadReq req) { fail(req); }
    }
}
