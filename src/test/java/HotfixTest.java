/*
 * Runs AppActivity under Robolectric against a local UpdateServer, whose address reaches the app
 * through the hotfix.serviceUrl system property, and checks the patch and download folders the app
 * leaves under its files dir. Background work is awaited by polling: await idles the main looper
 * so posted work runs, then tests a condition such as a marker in the hotfix log. serveNothing
 * gives an address with no server behind it, so those tests exercise only the local steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import app.hotfix.CheckResult;
import app.hotfix.HotfixManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

// Each job from AppActivity's start, against the update-server stand-in (stubs/) on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class HotfixTest {
    /**
     * Resolved against the JVM's working directory, so the tests must run from a folder that sits
     * beside stubs.
     */
    private static final File SAMPLE = new File("../stubs/update");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    /**
     * The app's files dir in Robolectric; patch and download are subfolders of it.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @After
    public void stopServer() {
        // Drops the capturing stream that one test installs, so later tests log to no stream.
        ShadowLog.stream = null;
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Port 0 lets the OS pick a free port, read back for the URL; appVersion is the newest build
     * the server reports, 1 where the tests expect a download and 2 where they expect the too-old
     * dialog.
     */
    private void serve(File folder, int appVersion) throws Exception {
        server = UpdateServer.start(folder, 0, appVersion);
        System.setProperty("hotfix.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
    }

    /**
     * The server is started only to get a URL and then stopped, so every request to that port
     * fails to connect; clearing server keeps stopServer from stopping it again.
     */
    private void serveNothing() throws Exception {
        serve(temp.getRoot(), 1);
        server.stop(0);
        server = null;
    }

    /**
     * setup drives the activity through creation on this thread, so onCreate's synchronous work is
     * done on return.
     */
    private AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Matches substrings of messages logged under the hotfix tag only.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hotfix")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Up to 150 rounds of idle, test, then sleep 100 ms, about 15 seconds; idling first lets work
     * posted to the main looper run before each test, and a timeout returns false so the caller's
     * assertTrue fails.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void startDownloadsAndAppliesHotUpdate() throws Exception {
        serve(SAMPLE, 1);
        Thread[] applier = new Thread[1];
        // ShadowLog echoes each log line to this stream on the thread that logged it, which
        // records which thread did the copy.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("copyFilesToPatch ok")) {
                    applier[0] = Thread.currentThread();
                }
            }
        };
        start();
        File patch = new File(files, "patch");
        assertTrue(await(() -> logged("finished=true")));
        // The copy into patch must not run on the main thread.
        assertTrue(applier[0] != null && applier[0] != Looper.getMainLooper().getThread());
        assertEquals(read(new File(SAMPLE, "project.manifest")), read(new File(patch, "project.manifest")));
        for (String path : new String[] {"main.js", "src/game.js", "src/level2.json"}) {
            assertEquals(read(new File(SAMPLE, path)), read(new File(patch, path)));
        }
        // The download folder must still exist, or list returns null, but be empty after the patch
        // is applied.
        assertEquals(0, new File(files, "download").list().length);
    }

    @Test
    public void appTooOldShowsDialogThatOpensStoreAndEnds() throws Exception {
        serve(SAMPLE, 2);
        AppActivity activity = start();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The positive button triggers the store intent and the process kill; idling runs any work
        // the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI carries the package name of the application under test.
        assertEquals("market://details?id=org.cocos2dx.javascript", store.getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(new File(files, "patch/main.js").exists());
    }

    @Test
    public void finishedDownloadIsAppliedAtNextStart() throws Exception {
        serveNothing();
        write(new File(files, "download/project.manifest"), read(new File(SAMPLE, "project.manifest")));
        write(new File(files, "download/src/game.js"), "new game");
        // The marker file, with the manifest and a file present, lets start treat the download as
        // complete.
        write(new File(files, "download/downloadOk.dat"), "1");
        start();
        // No await: the patch is applied during start itself.
        assertEquals("new game", read(new File(files, "patch/src/game.js")));
        assertTrue(new File(files, "patch/project.manifest").exists());
        assertFalse(new File(files, "download/src/game.js").exists());
    }

    @Test
    public void resumeFetchesOnlyMissingFiles() throws Exception {
        serve(SAMPLE, 1);
        write(new File(files, "download/project.manifest"), read(new File(SAMPLE, "project.manifest")));
        // Same length as the served main.js but different content, so finding it in patch proves
        // the existing file was kept, not fetched again.
        String kept = "x".repeat((int) new File(SAMPLE, "main.js").length());
        write(new File(files, "download/main.js"), kept);
        start();
        assertTrue(await(() -> logged("finished=true")));
        assertEquals(kept, read(new File(files, "patch/main.js")));
        assertEquals(read(new File(SAMPLE, "src/game.js")), read(new File(files, "patch/src/game.js")));
    }

    @Test
    public void noAnswerFailsTheCheckAndDownloadsNothing() throws Exception {
        serveNothing();
        HotfixManager manager = new HotfixManager(start());
        CheckResult result = manager.checkUpdate();
        // With no server the result is failed, with no update and no download pending.
        assertTrue(result.failed);
        assertFalse(result.hasUpdate);
        assertFalse(manager.needsUpdate());
    }

    @Test
    public void patchOlderThanBundledManifestIsDropped() throws Exception {
        serveNothing();
        // A patch whose manifest says 0.9.0 is expected to be removed along with its other files
        // such as old.js.
        write(new File(files, "patch/project.manifest"), "{\"version\": \"0.9.0\", \"assets\": {}}");
        write(new File(files, "patch/old.js"), "old");
        start();
        assertTrue(await(() -> !new File(files, "patch/old.js").exists()));
    }

    @Test
    public void wrongSizeIsNotWrittenAndFetchedAgain() throws Exception {
        File folder = temp.newFolder();
        // The manifest declares 5 bytes but the served file has 3, so the file must not be written
        // and the retry must be logged.
        write(new File(folder, "project.manifest"), "{\"version\": \"1.0.1\", \"assets\": {\"a.js\": {\"size\": 5, \"md5\": \"m\"}}}");
        write(new File(folder, "a.js"), "abc");
        serve(folder, 1);
        start();
        assertTrue(await(() -> logged("retry ---> a.js")));
        assertFalse(new File(files, "download/a.js").exists());
        // Once the served file has the declared 5 bytes, a later retry succeeds and the download
        // finishes.
        write(new File(folder, "a.js"), "abcde");
        assertTrue(await(() -> logged("finished=true")));
        assertEquals("abcde", read(new File(files, "patch/a.js")));
    }

    @Test
    public void assetPathLeavingDownloadFolderIsRejected() throws Exception {
        File folder = temp.newFolder();
        // The path climbs out of the download folder; the test expects a rejection log and no
        // escape.js one level above it in files.
        write(new File(folder, "project.manifest"), "{\"version\": \"1.0.1\", \"assets\": {\"../escape.js\": {\"size\": 3, \"md5\": \"m\"}}}");
        write(new File(folder, "escape.js"), "bad");
        serve(folder, 1);
        start();
        assertTrue(await(() -> logged("dl rejected")));
        assertFalse(new File(files, "escape.js").exists());
    }
}
