/*
 * Parses manifest JSON into its version and a path-keyed entry map, keeping the raw text in
 * content, and compares another manifest's entries against this one by md5.
 */
package app.hotfix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// A project.manifest: "version", and "assets" mapping each file path to {"size", "md5"}.
public class Manifest {

    /**
     * The constructor fills only path, size and md5; url and done keep their defaults of null and
     * false here.
     */
    public static class ManifestEntry {
        public String path;
        public long size;
        public String md5;
        public String url;
        public boolean done;
    }

    public String content;
    public String version;
    public Map<String, ManifestEntry> assets = new HashMap<String, ManifestEntry>();

    public Manifest(String data) {
        content = data;
        try {
            JSONObject json = new JSONObject(data);
            version = json.getString("version");
            // A missing or non-object assets value leaves assets empty.
            JSONObject list = json.optJSONObject("assets");
            if (list == null) {
                return;
            }
            Iterator<String> keys = list.keys();
            while (keys.hasNext()) {
                ManifestEntry entry = new ManifestEntry();
                entry.path = keys.next();
                // An entry without an object body or a numeric size rejects the whole manifest.
                JSONObject item = list.getJSONObject(entry.path);
                entry.size = item.getLong("size");
                // A missing md5 becomes the empty string, so md5 is never null and the equals call
                // in getChangedEntries cannot fail on it.
                entry.md5 = item.optString("md5");
                assets.put(entry.path, entry);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a manifest: " + e.getMessage());
        }
    }

    // The remote manifest's entries that are new or whose md5 differs from this manifest's.
    public List<ManifestEntry> getChangedEntries(Manifest remote) {
        // A null remote gives null, not an empty list, so callers must check for it.
        if (remote == null) {
            return null;
        }
        List<ManifestEntry> changed = new ArrayList<ManifestEntry>();
        for (ManifestEntry entry : remote.assets.values()) {
            ManifestEntry local = assets.get(entry.path);
            // Only md5 is compared: an entry whose size changed but whose md5 did not is not
            // listed.
            if (local == null || !local.md5.equals(entry.md5)) {
                changed.add(entry);
            }
        }
        return changed;
    }
}
