/*
 * Plain mutable holder for a download's byte and file counts and its complete and failed flags.
 */
package app.hotfix;

public class DownloadProgress {
    public long totalBytes;
    public long doneBytes;
    public int totalFiles;
    public int doneFiles;
    public boolean complete;
    public boolean failed;
}
