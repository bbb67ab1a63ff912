/*
 * Checks ConfigUpgrade.missing, the leaf-key pass of the config upgrade: only leaf keys the file
 * lacks are added, so a section the owner already has is never replaced whole.
 */
package dev.rennetro.tavernvine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpgradeTest {

    @Test
    void onlyLeafKeysMissingOnDiskAreAdded() throws Exception {
        YamlConfiguration jar = new YamlConfiguration();
        jar.loadFromString("a:\n  b: 1\n  c: 2\nd:\n  e:\n    f: 3\ng: [1, 2]\n");
        assertEquals(List.of("a.c", "d.e.f"), ConfigUpgrade.missing(Set.of("a", "a.b", "g"), jar));
    }
}
