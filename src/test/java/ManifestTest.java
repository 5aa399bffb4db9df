/*
 * Checks getChangedEntries on two small manifests parsed from inline JSON.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.hotfix.Manifest;
import java.util.List;
import org.junit.Test;

public class ManifestTest {
    @Test
    public void changedEntriesAreNewOrChangedOnly() {
        Manifest local = new Manifest("{\"version\": \"1.0.0\", \"assets\": {\"a.js\": {\"size\": 1, \"md5\": \"aa\"},"
                + " \"b.js\": {\"size\": 1, \"md5\": \"bb\"}}}");
        Manifest remote = new Manifest("{\"version\": \"1.0.1\", \"assets\": {\"a.js\": {\"size\": 1, \"md5\": \"aa\"},"
                + " \"b.js\": {\"size\": 2, \"md5\": \"b2\"}, \"c/c.js\": {\"size\": 3, \"md5\": \"cc\"}}}");
        List<Manifest.ManifestEntry> changed = local.getChangedEntries(remote);
        // a.js keeps md5 aa and is left out; b.js changes from bb to b2 and c/c.js is new, giving
        // two entries.
        assertEquals(2, changed.size());
        assertTrue(changed.contains(remote.assets.get("b.js")));
        assertTrue(changed.contains(remote.assets.get("c/c.js")));
        // A null remote manifest gives null rather than an empty list.
        assertNull(local.getChangedEntries(null));
    }
}
