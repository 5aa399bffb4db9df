package app.hotfix;

import android.util.Log;

// Hands the download's progress on; the game's script layer is not part of this project, so it logs it.
public class DownloadReporter {
    public static void report(long doneBytes, long totalBytes, int doneFiles, int totalFiles, boolean finished, boolean failed) {
        Log.i("hotfix", "report bytes=" + doneBytes + "/" + totalBytes + ", files=" + doneFiles + "/" + totalFiles
                + ", finished=" + finished + ", failed=" + failed);
    }
}
