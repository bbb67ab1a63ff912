/*
 * Checks PackRules.problem, the check PackSender runs before it builds a pack request: a usable url
 * and sha1 pass, and each kind of bad value gets a reason. Also PackMode.decide, whose
 * server.properties branch the stand-in tests cannot reach (the file is read from the working
 * directory).
 */
package dev.rennetro.tavernvine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PackRulesTest {

    private static final String SHA1 = "0123456789abcdef0123456789abcdef01234567";

    @Test
    void usableUrlAndSha1Pass() {
        assertNull(PackRules.problem("https://example.com/pack.zip", SHA1));
        assertNull(PackRules.problem("HTTP://example.com:8080/p?v=2", SHA1));
    }

    @Test
    void badUrlsGetAReason() {
        assertEquals("resource-pack.url is empty", PackRules.problem("", SHA1));
        assertNotNull(PackRules.problem("https://example.com/my pack.zip", SHA1));
        assertNotNull(PackRules.problem("ftp://example.com/pack.zip", SHA1));
        assertNotNull(PackRules.problem("example.com/pack.zip", SHA1));
        assertNotNull(PackRules.problem("http://under_score.com/pack.zip", SHA1));
    }

    @Test
    void packModeFollowsSendingThenServedElsewhereThenServerProperties() {
        Properties props = new Properties();
        assertEquals(PackMode.SENT, PackMode.decide(true, "false", props));
        assertEquals(PackMode.DECLARED, PackMode.decide(false, " Yes ", props));
        assertEquals(PackMode.OFF, PackMode.decide(false, "off", props));
        // auto, and anything else, asks server.properties: a blank entry counts as none.
        props.setProperty("resource-pack", " ");
        assertEquals(PackMode.WAITING, PackMode.decide(false, "maybe", props));
        props.setProperty("resource-pack", "https://example.com/pack.zip");
        assertEquals(PackMode.SERVER_PROPERTIES, PackMode.decide(false, null, props));
        // Only waiting moves on a client's report, and only once.
        assertEquals(PackMode.PLAYER_REPORTED, PackMode.WAITING.onPlayerPackLoaded());
        assertEquals(PackMode.PLAYER_REPORTED, PackMode.PLAYER_REPORTED.onPlayerPackLoaded());
        assertEquals(PackMode.OFF, PackMode.OFF.onPlayerPackLoaded());
    }

    @Test
    void badSha1GetsAReason() {
        assertNotNull(PackRules.problem("https://example.com/pack.zip", ""));
        assertNotNull(PackRules.problem("https://example.com/pack.zip", SHA1.replace('a', 'g')));
    }
}
