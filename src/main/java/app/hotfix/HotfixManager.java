/*
 * Drives the hot-update flow: it compares a server-reported version with the bundled manifest, an
 * applied patch manifest and one saved for a download in progress. It downloads changed assets
 * into a download folder, then moves them into a patch folder. checkUpdate must run first, since
 * it sets updateManifest and serverInfo, which needsUpdate and startDownload read. Downloads are
 * asynchronous requests whose callbacks come back through onFileDownloaded or retryDownload;
 * progress lives in downloadTask and is published through DownloadReporter. A marker file written
 * once every file has arrived lets checkDownloadedPatch finish the move on a later launch.
 */
package app.hotfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.okhttp3.MediaType;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.RequestBody;
import org.cocos2dx.okhttp3.Response;
import org.cocos2dx.okhttp3.internal.io.FileSystem;
import org.cocos2dx.okio.BufferedSink;
import org.cocos2dx.okio.BufferedSource;
import org.cocos2dx.okio.Okio;
import org.json.JSONObject;

public class HotfixManager {
    private static final int BUFFER_SIZE = 8 * 1024; // 8KB

    /**
     * Reads a whole bundled asset and returns null when it cannot be opened or read. It uses the
     * default charset when charsetName is null or whitespace, and returns an empty string for an
     * unsupported charset.
     */
    public static String readAssetText(Context context, String fileName, String charsetName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }

        byte[] data = readStream(is);
        if (data == null)
            return null;

        if (isBlank(charsetName)) {
            return new String(data);
        } else {
            try {
                return new String(data, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    public Activity activity;
    public OkHttpClient httpClient;
    /**
     * Both folders end with a slash, so relative asset paths are appended to them directly.
     */
    public String patchDir;
    public String downloadDir;
    private String serviceUrl;
    /**
     * Last reply from requestVersionInfo; null before checkUpdate runs or when that request
     * failed.
     */
    public JSONObject serverInfo;
    /**
     * Manifest fetched in startDownload; writeManifest saves its raw content.
     */
    public Manifest remoteManifest;
    /**
     * Manifest saved in the download folder for an update in progress; clearDownloadFolder sets it
     * to null.
     */
    public Manifest downloadedManifest;
    /**
     * Manifest of the files now in effect, bundled or patched; changed entries are computed
     * against it.
     */
    public Manifest updateManifest;

    public boolean downloading;
    /**
     * Each non-null setNewManifest sets this to false. While it stays true, onFileDownloaded
     * neither reports progress nor applies the patch.
     */
    public boolean useNewManifest = true;
    /**
     * Progress of the current download; null when none has started, and cleared after the patch is
     * applied.
     */
    public DownloadProgress downloadTask;

    /**
     * Creates patch/ and download/ under the app's files folder. A single-level mkdir is enough
     * because the platform creates the files folder itself.
     */
    public HotfixManager(Activity aActivity) {
        super();
        this.activity = aActivity;
        this.httpClient = new OkHttpClient();

        String filesDir = activity.getFilesDir().getAbsolutePath();
        if (!filesDir.endsWith("/")) {
            filesDir += "/";
        }

        downloadDir = filesDir + "download/";
        patchDir = filesDir + "patch/";
        File dir = new File(patchDir);
        dir.mkdir();
        dir = new File(downloadDir);
        dir.mkdir();
        downloading = false;

        Log.i("hotfix", "patch path:" + patchDir);
    }

    /**
     * Blocking POST of {"platType":"tap"} as JSON, so it must not run on the main thread. Any
     * network or parse error yields null, which checkUpdate reports as a failed check.
     */
    private JSONObject requestVersionInfo(String url) {
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject params = new JSONObject();
            params.put("platType", "tap");
            RequestBody body = RequestBody.create(JSON, params.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = this.httpClient.newCall(request).execute();
            String data = response.body().string();
            Log.i("hotfix, getVersionInfo", data);
            return new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same canonical-prefix test as in DownloadCallback. startDownload uses it before trusting a
     * file already on disk.
     */
    private static boolean isWithinDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True for null, empty or all-whitespace text: "  " is blank, " a" is not.
     */
    private static boolean isBlank(String str) {
        if (str == null)
            return true;

        int strLen;
        if ((strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the stream into memory in 8 KB chunks. The stream is closed in every case, and a read
     * error yields null.
     */
    private static byte[] readStream(InputStream inputStream) {
        if (null == inputStream)
            return null;

        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            int count = -1;
            while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1)
                bos.write(data, 0, count);
            return bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The marker holds "1" once every file of a download has arrived. A missing or unreadable
     * marker means no download is waiting.
     */
    private boolean readDownloadOk() {
        String path = this.downloadDir + "downloadOk.dat";
        try {
            File file = new File(path);
            BufferedSource source = Okio.buffer(FileSystem.SYSTEM.source(file));
            String data = source.readUtf8();
            source.close();
            Log.i("hotfix", "readDownloadOk:" + data);
            return data.equals("1");
        } catch (Exception e) {
            Log.e("hotfix", "readDownloadOk: fail:" + e.getMessage());
            return false;
        }
    }

    /**
     * Ignores null, so a failed manifest load keeps the previous manifest in effect.
     */
    private void setNewManifest(Manifest manifest) {
        if (manifest != null) {
            updateManifest = manifest;
            useNewManifest = false;
            Log.i("hotfix", "use flagNew:" + useNewManifest);
        }
    }

    /**
     * Saves the remote manifest's raw text so a later run can resume the same version.
     * downloadedManifest changes only if the write succeeds.
     */
    private void writeManifest() {
        try {
            String path = this.downloadDir + "project.manifest";
            Log.i("hotfix", "write " + path);
            BufferedSink sink = Okio.buffer(Okio.sink(new File(path)));
            sink.writeUtf8(remoteManifest.content);
            sink.close();
            this.downloadedManifest = remoteManifest;

        } catch (IOException e) {
            Log.e("hotfix", "File write failed: " + e.toString());
        }
    }

    /**
     * Written only when all files have arrived; checkDownloadedPatch looks for it on the next
     * launch.
     */
    private void writeDownloadOk() {
        String path = this.downloadDir + "downloadOk.dat";
        try {
            BufferedSink sink = Okio.buffer(Okio.sink(new File(path)));
            sink.writeUtf8("1");
            Log.i("hotfix", "writeDownloadOk: ok");
            sink.close();
        } catch (Exception e) {
            Log.e("hotfix", "writeDownloadOk: fail:" + e.getMessage());
        }
    }

    /**
     * Recursively deletes each file whose path relative to patchDir is not an asset key of
     * updateManifest; files ending in "manifest" are kept. For patchDir "/f/patch/" and file
     * "/f/patch/img/a.png", the key checked is "img/a.png". updateManifest must already be the new
     * manifest.
     */
    private void deleteStaleCache(File parent) {
        if (parent.isDirectory()) {
            File[] files = parent.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String path = files[i].getAbsolutePath().substring(this.patchDir.length());
                    if (path.endsWith("manifest")) {
                        continue;
                    }
                    if (!updateManifest.assets.containsKey(path)) {
                        Log.e("delete hotfix cache", path);
                        files[i].delete();
                    }
                } else if (files[i].isDirectory()) {
                    deleteStaleCache(files[i]);
                }
            }
        }
    }

    /**
     * Compares dot-separated parts as numbers, from left to right, and returns 1, -1 or 0. "1.10"
     * against "1.9" gives 1. If all shared parts match, the longer one wins: "1.2.0" against "1.2"
     * gives diff 1, and 1 / |1| returns 1.
     */
    private int compareVersion(String one, String two) {
        int[] oneArray = parseVersion(one);
        int[] twoArray = parseVersion(two);

        int minLength = Math.min(oneArray.length, twoArray.length);
        for (int i = 0; i < minLength; i++) {
            if (oneArray[i] > twoArray[i])
                return 1;
            if (oneArray[i] < twoArray[i])
                return -1;
        }

        if (oneArray.length == twoArray.length)
            return 0;

        int diff = oneArray.length - twoArray.length;
        return diff / Math.abs(diff);
    }

    /**
     * Returns null for null or "", and Integer.parseInt throws NumberFormatException on a part
     * such as "a".
     */
    private int[] parseVersion(String version) {
        if (version == null || version.equals("")) {
            return null;
        }

        String[] array = version.split("\\.");
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = Integer.parseInt(array[i]);
        }

        return result;
    }

    /**
     * Copies the file as UTF-8 text and reports any error as false instead of throwing.
     */
    private static boolean copyFile(File src, File dest) {
        try {
            BufferedSource source = Okio.buffer(FileSystem.SYSTEM.source(src));
            String data = source.readUtf8();
            BufferedSink sink = Okio.buffer(Okio.sink(dest));
            sink.writeUtf8(data);
            sink.close();
            source.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Moves every entry under downloadDir to the same relative place under patchDir, replacing
     * files already there; a null argument starts at downloadDir. The first failed rename stops
     * the walk and returns false, and files already moved stay where they are.
     */
    private boolean moveFilesToPatch(File parent) {
        if (parent == null) {
            parent = new File(this.downloadDir);
        }

        File[] array = parent.listFiles();
        String path = "";
        try {
            for (int i = 0; i < array.length; i++) {
                // With downloadDir "/f/download/", the file "/f/download/img/a.png" maps to
                // "/f/patch/img/a.png".
                path = this.patchDir + array[i].getAbsolutePath().substring(this.downloadDir.length());
                if (array[i].isFile()) {
                    File destFile = new File(path);
                    if (destFile.exists() == true) {
                        Log.e("hotfix", "move find exist file:" + path);
                        destFile.delete();
                    }

                    boolean ok = array[i].renameTo(destFile);
                    if (!ok) {
                        Log.e("hotfix", "moveFilesToPatch fail:" + path);
                        return false;
                    }
                } else if (array[i].isDirectory()) {
                    File childDir = new File(path);
                    // The folder is created before recursing, so the renames of its children have
                    // a parent folder.
                    childDir.mkdir();
                    boolean ret = moveFilesToPatch(array[i]);
                    if (!ret)
                        return false;
                }
            }
        } catch (Exception e) {
            Log.e("hotfix", "moveFilesToPatch fail:" + e.getMessage());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs the move on a new thread. On success the downloaded manifest takes effect, the download
     * folder and marker are removed, and stale patch files are pruned. A final report with done
     * bytes equal to the total is sent before downloadTask is dropped.
     */
    private void applyDownloadedPatch() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = moveFilesToPatch(null);
                if (ok) {
                    // Must come before clearDownloadFolder, which sets downloadedManifest to null.
                    setNewManifest(downloadedManifest);
                    clearDownloadFolder();
                    Log.i("hotfix", "copyFilesToPatch ok");
                    // Runs after setNewManifest, so files are kept or deleted by the new manifest.
                    deleteStaleCache(new File(patchDir));
                    DownloadProgress progress = downloadTask;
                    DownloadReporter.report(progress.totalBytes, progress.totalBytes, progress.doneFiles, progress.totalFiles, true, progress.failed);
                    downloadTask = null;
                }
            }
        });
        t.start();
    }

    private static void copyDirectory(File sourceLocation, File targetLocation) {
        if (targetLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }
            File[] subs = sourceLocation.listFiles();

            for (File child : subs) {
                if (child.isDirectory()) {
                    File source = new File(sourceLocation.getAbsolutePath(), child.getName());
                    File target = new File(targetLocation.getAbsolutePath(), child.getName());

                    copyDirectory(source, target);
                } else {
                    File source = new File(sourceLocation.getAbsolutePath(), child.getName());
                    File target = new File(targetLocation.getAbsolutePath(), child.getName());

                    copyFile(source, target);
                }
            }
        } else {
            copyFile(sourceLocation, new File(targetLocation.getAbsolutePath() + sourceLocation.getName()));
        }
    }

    /**
     * Deletes children depth-first but keeps the folder itself, so it can be reused; a missing
     * folder does nothing.
     */
    private void deleteRecursively(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteRecursively(file.toString());
            }
            file.delete();
        }
    }

    private Manifest loadAssetManifest() {
        // Passes whatever readAssetText returned to the Manifest constructor, null included.
        String data = HotfixManager.readAssetText(this.activity, "project.manifest", "UTF-8");
        return new Manifest(data);
    }

    /**
     * Null means the download folder has no readable manifest, so no download can be resumed.
     */
    private Manifest loadDownloadManifest() {
        String path = this.downloadDir + "project.manifest";
        try {
            File file = new File(path);
            Log.i("hotfix", "read file " + path);
            BufferedSource source = Okio.buffer(FileSystem.SYSTEM.source(file));
            String data = source.readUtf8();
            source.close();
            return new Manifest(data);
        } catch (Exception e) {
            Log.e("hotfix", "Can not read file: " + e.toString());
        }
        return null;
    }

    /**
     * Reads the manifest of an applied patch; null when the patch folder has none.
     */
    private Manifest loadPatchManifest() {
        String path = this.patchDir + "project.manifest";
        try {
            File file = new File(path);
            Log.i("hotfix", "read file " + path);
            BufferedSource source = Okio.buffer(FileSystem.SYSTEM.source(file));
            String data = source.readUtf8();
            source.close();
            return new Manifest(data);
        } catch (Exception e) {
            Log.e("hotfix", "Can not read file: " + e.toString());
        }
        return null;
    }

    /**
     * Posts to the UI thread so the counters are changed from one thread, though callbacks arrive
     * on network threads. At the last file the marker is written and downloading ends. The patch
     * is applied at once only when useNewManifest is false; otherwise the completed task waits for
     * needsUpdate and startDownload.
     */
    public void onFileDownloaded(final Manifest.ManifestEntry entry) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ++downloadTask.doneFiles;
                downloadTask.doneBytes += entry.size;
                Log.i("hotfix", "download progress totalFile=" + downloadTask.totalFiles + ", finishFile=" + downloadTask.doneFiles + ", " + downloadTask.doneBytes + "," + downloadTask.totalBytes + "," + entry.path);
                if (downloadTask.doneFiles == downloadTask.totalFiles) {
                    downloadTask.complete = true;
                    downloading = false;
                    writeDownloadOk();
                }

                if (!useNewManifest) {
                    DownloadReporter.report(downloadTask.doneBytes, downloadTask.totalBytes, downloadTask.doneFiles, downloadTask.totalFiles, false, downloadTask.failed);
                    if (downloadTask.complete) {
                        applyDownloadedPatch();
                    }
                }

            }
        });
    }

    /**
     * The delay blocks the calling thread, which is the HTTP callback thread here. Retries have no
     * count limit.
     */
    public void retryDownload(Manifest.ManifestEntry entry) {
        try {
            // 等待 2 秒后重试
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        Log.i("hotfix", "retry ---> " + entry.path);
        enqueueDownload(entry);
    }

    /**
     * True only when the server version equals the version saved in the download folder, so an
     * interrupted download of that version can resume. When the server reports a version and they
     * differ, the download folder is wiped.
     */
    public boolean isUpToDate() {
        if (serverInfo != null && serverInfo.has("version")) {
            String version = serverInfo.optString("version");
            if (downloadedManifest != null && compareVersion(version, downloadedManifest.version) == 0) {
                return true;
            }
            // 信息不一致
            clearDownloadFolder();
        }
        return false;
    }

    /**
     * Manifests load only on the first call: the bundled one is put in effect, then replaced by
     * the patch manifest unless the patch is older. Bundled 1.0.5 against patch 1.0.3 gives -1, so
     * the patch folder is wiped. The version request then blocks. hasUpdate reflects only the app
     * build number; hot-update versions are judged by needsUpdate.
     */
    public CheckResult checkUpdate() {
        setServiceUrl();

        Log.i("hotfix, serviceUrl = ", serviceUrl);
        if (updateManifest == null) {
            Manifest asset = loadAssetManifest();
            this.setNewManifest(asset);

            Manifest patch = loadPatchManifest();
            if (patch != null) {
                if (compareVersion(patch.version, updateManifest.version) < 0) {
                    clearPatchFolder();
                    patch = null;
                }
            }
            if (patch != null) {
                setNewManifest(patch);
            }

            downloadedManifest = loadDownloadManifest();
        }

        serverInfo = requestVersionInfo(serviceUrl);
        CheckResult ret = new CheckResult();
        if (serverInfo == null) {
            ret.hasUpdate = false;
            ret.failed = true;
            return ret;
        }
        ret.failed = false;
        String appVersion = serverInfo.optString("appVersion");
        if (!appVersion.isEmpty()) {
            Log.i("appBuild", appVersion);
            int build = AppActivity.appGetVersionCode();
            // appVersion must be an integer build number; any other text throws
            // NumberFormatException out of checkUpdate.
            int newBuild = Integer.parseInt(appVersion);
            ret.hasUpdate = (newBuild > build);
            return ret;
        }
        return ret;
    }

    /**
     * False while a download runs, and true when a finished download is waiting. Otherwise true
     * only if the server version is newer than updateManifest: "1.0.6" against "1.0.5" gives 1.
     * checkUpdate must have set updateManifest.
     */
    public boolean needsUpdate() {
        if (downloading) {
            return false;
        }
        if (downloadTask != null && downloadTask.complete) {
            return true;
        }
        if (serverInfo != null && serverInfo.has("version")) {
            String remoteVersion = serverInfo.optString("version");
            return 0 < compareVersion(remoteVersion, updateManifest.version);
        }
        return false;
    }

    // 弹窗提示，并停止应用
    public void showVersionTooLowDialog() {
        // The only button calls applyUpdate and then ends the process.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("版本更新！");
                builder.setMessage("当前游戏版本过低，已停止服务，请前往相应渠道或应用商店更新为游戏最新版本，再重新进入本游戏，感谢您的支持和配合！");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppActivity.applyUpdate();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Finishes a download that has its marker but was not moved before the app stopped. The patch
     * manifest is reloaded afterwards because the move carried the saved project.manifest into the
     * patch folder.
     */
    public void checkDownloadedPatch() {
        boolean ok = readDownloadOk();
        if (ok) {
            Log.i("hotfix", "find hotfix download ok! move files to patch");
            boolean moveOk = this.moveFilesToPatch(null);
            if (moveOk) {
                clearDownloadFolder();
                this.setNewManifest(this.loadPatchManifest());
                this.deleteStaleCache(new File(this.patchDir));
                Log.i("hotfix", "StartCheck move files ok");
            }
        }
    }

    /**
     * Returns early in three cases. A completed task is reported and applied. A running download
     * reports finished with zero counts. An empty change list reports finished and clears
     * downloading. Otherwise the remote manifest is fetched synchronously and diffed with
     * updateManifest, so serverInfo must be set.
     */
    public void startDownload() {
        if (this.downloadTask != null && this.downloadTask.complete) {
            DownloadProgress progress = downloadTask;
            DownloadReporter.report(progress.totalBytes, progress.totalBytes, progress.doneFiles, progress.totalFiles, false, progress.failed);
            applyDownloadedPatch();
            return;
        }
        if (downloading) {
            DownloadReporter.report(0, 0, 0, 0, true, false);
            return;
        }

        downloading = true;
        String url = serverInfo.optString("url");
        String version = serverInfo.optString("version");
        String appVersion = serverInfo.optString("appVersion");
        Log.i("hotfix, baseUrl", url);
        Log.i("hotfix, appBuild", appVersion);
        remoteManifest = fetchRemoteManifest(url + "/project.manifest");
        List<Manifest.ManifestEntry> changedAssets = updateManifest.getChangedEntries(remoteManifest);
        if (changedAssets == null || changedAssets.size() == 0) {
            DownloadReporter.report(0, 0, 0, 0, true, false);
            downloading = false;
            return;
        }

        // For the same version, files already on disk with the right size count as done and only
        // the rest are fetched. Otherwise the remote manifest is saved before any request starts.
        boolean isUpToDate = isUpToDate();
        if (!isUpToDate) {
            writeManifest();
        }


        // Totals are fixed before any request, so onFileDownloaded can compare against them:
        // entries of 100, 200 and 50 bytes give totalFiles 3 and totalBytes 350.
        downloadTask = new DownloadProgress();
        for (Manifest.ManifestEntry entry : changedAssets) {
            downloadTask.totalBytes += entry.size;
            ++downloadTask.totalFiles;
        }
        DownloadProgress progress = downloadTask;
        DownloadReporter.report(0, progress.totalBytes, 0, progress.totalFiles, false, false);

        for (Manifest.ManifestEntry entry : changedAssets) {
            // The URL is the base url, a slash, then the relative path, such as "img/a.png".
            entry.url = url + "/" + entry.path;
            if (!isUpToDate) {
                enqueueDownload(entry);
            } else {
                String path = this.downloadDir + entry.path;
                File file = new File(path);
                boolean downloadOk = false;
                // A path outside the download folder never counts as done; it is queued, and
                // DownloadCallback rejects it.
                if (isWithinDir(new File(this.downloadDir), file) && file.exists()) {
                    if (file.length() == entry.size) {
                        downloadOk = true;
                    } else {
                        Log.i("hotfix", "download file fail:" + entry.path);
                        file.delete();
                    }
                }
                if (downloadOk) {
                    onFileDownloaded(entry);
                } else {
                    enqueueDownload(entry);
                }
            }
        }
    }


    /**
     * Also removes the downloadOk.dat marker and the saved project.manifest, and sets
     * downloadedManifest to null.
     */
    public void clearDownloadFolder() {
        Log.i("hotfix", "clearDownloadFolder");
        this.deleteRecursively(this.downloadDir);
        this.downloadedManifest = null;
    }

    /**
     * Leaves updateManifest alone; checkUpdate has already put the bundled manifest in effect when
     * it calls this.
     */
    public void clearPatchFolder() {
        Log.i("hotfix", "clearPatchFolder");
        this.deleteRecursively(this.patchDir);
    }


    /**
     * Queues an asynchronous GET whose DownloadCallback runs on a network thread. An error while
     * building the request is only logged, and the entry is not queued.
     */
    public void enqueueDownload(Manifest.ManifestEntry entry) {
        try {
            Request request = new Request.Builder().url(entry.url).build();
            this.httpClient.newCall(request).enqueue(new DownloadCallback(this, entry));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Taken from the system property hotfix.serviceUrl, with a built-in default.
     */
    public void setServiceUrl() {
        serviceUrl = System.getProperty("hotfix.serviceUrl", "https://update-server.example/version");
    }

    /**
     * Blocking GET. It returns null on a non-success status, after closing the response, or on any
     * error.
     */
    public Manifest fetchRemoteManifest(String url) {

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = this.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String data = response.body().string();
                return new Manifest(data);
            }
            response.close();
        } catch (Exception e) {
            Log.e("hotfix", "getNetManifest e");
            e.printStackTrace();
        }
        return null;
    }

}
