/*
 * Checks JsonStore's write path directly: a save goes through a temporary file moved into place,
 * keeps the version before it as the backup, and skips a rewrite of identical bytes.
 */
package dev.rennetro.tavernvine.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonStoreTest {
    @TempDir
    Path dir;

    @Test
    void saveKeepsThePreviousVersionAndSkipsIdenticalRewrites() throws Exception {
        JsonStore store = new JsonStore(dir, null);
        store.save("x", Map.of("n", 1));
        store.save("x", Map.of("n", 1));
        // The identical second save wrote nothing, so no backup was made.
        assertFalse(Files.exists(dir.resolve("x.json.bak")));
        store.save("x", Map.of("n", 2));
        assertTrue(Files.readString(dir.resolve("x.json.bak")).contains("\"n\": 1"));
        assertTrue(Files.readString(dir.resolve("x.json")).contains("\"n\": 2"));
        assertFalse(Files.exists(dir.resolve("x.json.tmp")));
        assertEquals(2.0, store.load("x", Map.class, Map::of).get("n"));
        store.close();
    }
}
