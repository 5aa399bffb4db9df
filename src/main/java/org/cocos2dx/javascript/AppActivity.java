/*
 * Starts the update flow when the activity is created. Any downloaded patch is applied first on
 * the main thread, then a background thread asks the server and either shows the version dialog or
 * starts a download. Two static helpers read the build's versionCode and open the store page, both
 * through the most recently created activity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.hotfix.CheckResult;
import app.hotfix.HotfixManager;

// The game's activity; the engine itself is not part of this project.
public class AppActivity extends Activity {
    /**
     * Set in onCreate; both static helpers dereference it, so calling them before any activity is
     * created throws NullPointerException.
     */
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        final HotfixManager manager = new HotfixManager(this);
        // Runs before the thread starts, so a finished download is already moved into place when
        // onCreate returns.
        manager.checkDownloadedPatch();
        // The check does network I/O, which Android refuses on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckResult result = manager.checkUpdate();
                // When hasUpdate is set, only the dialog is shown and no download starts.
                if (result.hasUpdate) {
                    manager.showVersionTooLowDialog();
                } else if (manager.needsUpdate()) {
                    manager.startDownload();
                }
            }
        }).start();
    }

    public static int appGetVersionCode() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("hotfix", "no package info: " + e.getMessage());
            // Returns 0 when the package cannot be found.
            return 0;
        }
    }

    public static void applyUpdate() {
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
    }
}
