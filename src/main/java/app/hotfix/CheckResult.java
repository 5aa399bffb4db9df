/*
 * Result of an update check: request failure and newer-build flag.
 */
package app.hotfix;

public class CheckResult {
    public boolean failed;
    public boolean hasUpdate;
}
