/*
 * Handles the reply to one asynchronous asset download and writes the body under the manager's
 * download folder. A body whose length differs from the entry's size, or any write error, clears
 * the entry's done flag and hands it back to retryDownload. A good write sets done and reports
 * through onFileDownloaded.
 */
package app.hotfix;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.okhttp3.Call;
import org.cocos2dx.okhttp3.Callback;
import org.cocos2dx.okhttp3.Response;
import org.cocos2dx.okio.BufferedSink;
import org.cocos2dx.okio.Okio;
import org.cocos2dx.okio.Sink;

public class DownloadCallback implements Callback {

    private Manifest.ManifestEntry asset;
    private HotfixManager manager;

    public DownloadCallback(HotfixManager aManager, Manifest.ManifestEntry entry) {
        asset = entry;
        manager = aManager;
    }

    /**
     * Splits at the last slash, so for "a/b/c.png" the folder part "a/b/" is appended to
     * downloadDir and the name is "c.png". It throws before creating any folder if the resolved
     * path leaves the download folder.
     */
    public File getTargetFile() {
        int lastIndex = asset.path.lastIndexOf("/");
        String name = asset.path.substring(lastIndex + 1);
        String path = manager.downloadDir + asset.path.substring(0, lastIndex + 1);
        File target = new File(path, name);
        if (!isWithinDir(new File(manager.downloadDir), target)) {
            throw new IllegalArgumentException("asset path outside download folder: " + asset.path);
        }

        // mkdir creates one level only, so each prefix ("a/", then "a/b/") is made in order;
        // folders that already exist are left as they are.
        String[] pathes = asset.path.split("/");
        String tempDir = manager.downloadDir;
        if (pathes.length > 1) {
            for (int i = 0; i < pathes.length - 1; i++) {
                tempDir += pathes[i] + File.separator;
                File dir = new File(tempDir);
                dir.mkdir();
            }
        }
        return target;
    }

    /**
     * The trailing separator stops a sibling such as "download2" from passing a prefix test
     * against "download". A path that cannot be resolved counts as outside.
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

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("hotfix", " dl onFailure--> " + e.toString());
        manager.retryDownload(asset);

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        Sink output = null;
        BufferedSink bufferedSink = null;
        File file;
        try {
            // A rejected path closes the response and is not retried.
            file = getTargetFile();
        } catch (IllegalArgumentException e) {
            Log.e("hotfix", "dl rejected ---> " + e.getMessage());
            response.close();
            return;
        }

        try {
            // An entry already marked done is skipped, so a second response neither rewrites the
            // file nor counts it twice.
            if (asset.done) {
                response.close();
                return;
            }

            byte[] body = response.body().bytes();
            // Size is the only check on the body; a mismatch falls into the catch below and
            // triggers a retry.
            if (body.length != asset.size) {
                throw new Exception("download asset file not really ok!");
            }
            Log.i("hotfix", "dl ---> " + file.getAbsolutePath());

            output = Okio.sink(file);
            bufferedSink = Okio.buffer(output);
            bufferedSink.write(body);
            bufferedSink.close();
            asset.done = true;
            manager.onFileDownloaded(asset);
        } catch (Exception e) {
            e.printStackTrace();
            asset.done = false;
            manager.retryDownload(asset);
        } finally {
            if (bufferedSink != null)
                bufferedSink.close();
            if (output != null)
                output.close();
        }
    }
}
