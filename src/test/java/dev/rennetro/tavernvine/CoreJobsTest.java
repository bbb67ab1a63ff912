/*
 * The plugin core's jobs, driven on the stand-in server as a user would: enable and stop, a second
 * start restoring what the first saved, the config upgrade, the pack sent on join and the first
 * loaded-pack report, the JSON store's fall-backs, per-player languages and the bound commands.
 */
package dev.rennetro.tavernvine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennetro.drinks.look.DrinkLook;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import io.papermc.paper.datacomponent.DataComponentTypes;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** The plugin's own jobs, driven on the stand-in server as a user would. */
class CoreJobsTest {
    @TempDir
    File run;

    /** The plugin's data folder, made before the first start so files can be put there. */
    private Path data() throws Exception {
        // Creating directories that already exist is not an error, so this can be called both
        // before and after a start.
        return Files.createDirectories(run.toPath().resolve("plugins/TavernVine"));
    }

    @Test
    void enablesWithEveryResourceAndStopsCleanly() throws Exception {
        StandinServer server = StandinServer.start(run);
        // The start log is passed as the failure message, so a failed check prints what the server
        // logged.
        assertTrue(server.startLog().contains("brewery on, vineyard on"), server.startLog());
        assertFalse(server.startLog().contains("WARNING"), server.startLog());
        server.run("join Alice op");
        assertTrue(server.run("Alice /brew top").contains("Best brewers"));
        server.stop();
        // The save file exists only after the stop, which shows stopping writes the brewery store.
        assertTrue(new File(run, "plugins/TavernVine/brewery.json").isFile());
    }

    @Test
    void secondStartRestoresWhatTheFirstSaved() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        // Discovering everything gives Alice the top rank, so the next start can show whether that
        // rank was read back.
        s.run("Alice /brew discover Alice all");
        s.stop();
        // The same directory is reused, so this start reads what the previous stop saved.
        s = StandinServer.start(run);
        s.run("join Alice op");
        assertTrue(s.run("Alice /brew top").contains("1. Alice"));
        s.stop();
    }

    @Test
    void configUpgradeAddsMissingKeysAndMovesOldShippedRowsOnce() throws Exception {
        // The config exists before the first start, so the upgrade has to merge into the owner's
        // file instead of writing a fresh one.
        Path config = data().resolve("config.yml");
        // lookout still at a colour an earlier build shipped, then a beer of the owner's own.
        Files.writeString(config, "brewery:\n  ferment-minutes: 20\n  recipes:\n"
                + "  - {id: lookout, category: normal, aromas: [GLOW_BERRIES], color: '#F4E98C', liquid: GLOWSTONE, effects: [speed]}\n"
                + "  - {id: own, category: normal, aromas: [STICK], color: '#123456', liquid: STONE, effects: [speed]}\n");
        StandinServer s = StandinServer.start(run);
        assertTrue(s.startLog().contains("setting(s) missing from config.yml were added"), s.startLog());
        assertTrue(s.startLog().contains("moved to the new one: lookout."), s.startLog());
        s.stop();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(config.toFile());
        // The owner's own value survives the upgrade, while a key the file lacked is added with
        // its default.
        assertEquals(20, saved.getInt("brewery.ferment-minutes"));
        assertEquals("auto", saved.getString("resource-pack.served-elsewhere"));
        List<Map<?, ?>> rows = saved.getMapList("brewery.recipes");
        // The lookout row's old colour is replaced, the owner's row stays in second place, and
        // more than 70 rows show the shipped recipes were added too.
        assertEquals("#FFB13B", rows.get(0).get("color"));
        assertEquals("own", rows.get(1).get("id"));
        assertTrue(rows.size() > 70);
        // Nothing is left to do: the next start neither logs an upgrade nor rewrites the file.
        FileTime before = Files.getLastModifiedTime(config);
        s = StandinServer.start(run);
        assertFalse(s.startLog().contains("Tavern & Vine: "), s.startLog());
        s.stop();
        assertEquals(before, Files.getLastModifiedTime(config));
    }

    @Test
    void configuredPackIsSentOnEveryJoin() throws Exception {
        // Sending is switched on with a URL and a 40-character hash; the join line checked below
        // shows the hash in lower case.
        Files.writeString(data().resolve("config.yml"), "resource-pack:\n  send: true\n"
                + "  url: https://example.com/pack.zip\n  sha1: 0123456789ABCDEF0123456789ABCDEF01234567\n");
        StandinServer s = StandinServer.start(run);
        assertTrue(s.startLog().contains("pack sent by this plugin"), s.startLog());
        assertTrue(DrinkLook.packEnabled());
        String pack = "[Alice] resource pack: https://example.com/pack.zip sha1=0123456789abcdef0123456789abcdef01234567";
        // Quitting and joining again shows the pack again, so it is sent on each join and not once
        // per player.
        assertTrue(s.run("join Alice").contains(pack));
        s.run("quit Alice");
        assertTrue(s.run("join Alice").contains(pack));
        s.stop();
    }

    @Test
    void unusablePackUrlIsRefusedWithoutFailingTheEnable() throws Exception {
        // The space inside the host makes the URL unusable; the start still finishes with both
        // features on, and joining sends no pack.
        Files.writeString(data().resolve("config.yml"), "resource-pack:\n  send: true\n"
                + "  url: https://exa mple.com/pack.zip\n  sha1: 0123456789abcdef0123456789abcdef01234567\n");
        StandinServer s = StandinServer.start(run);
        assertTrue(s.startLog().contains("resource-pack.send is on but"), s.startLog());
        assertTrue(s.startLog().contains("brewery on, vineyard on"), s.startLog());
        assertFalse(s.run("join Alice").contains("resource pack:"));
        s.stop();
    }

    @Test
    void firstLoadedPackReportTurnsModelsOnOnce() throws Exception {
        StandinServer s = StandinServer.start(run);
        assertTrue(s.startLog().contains("pack waiting"), s.startLog());
        s.run("join Alice op");
        s.run("join Bob");
        // A declined pack neither logs nor turns models on; only Alice's successful load does, and
        // Bob's later one adds no second report.
        assertFalse(s.run("pack Alice declined").contains("Tavern & Vine pack"));
        assertFalse(DrinkLook.packEnabled());
        assertTrue(s.run("pack Alice successfully_loaded").contains("client reported a server pack loaded"));
        assertFalse(s.run("pack Bob successfully_loaded").contains("Tavern & Vine pack"));
        // Items made from now on carry the pack's models.
        s.run("Alice /brew give");
        // Slot 0 holds the item that was just given, and it now carries the pack's model.
        assertEquals("tavernvine:brewery/malt", Bukkit.getPlayerExact("Alice").getInventory().getItem(0)
                .getData(DataComponentTypes.ITEM_MODEL).asString());
        s.stop();
    }

    @Test
    void unreadableStoreFallsBackToItsBackupThenToDefaults() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("Alice /brew discover Alice all");
        s.stop();
        Path main = data().resolve("brewery-journals.json");
        Path bak = data().resolve("brewery-journals.json.bak");
        // The backup is a good copy of the journals, and the main file is then broken, so the next
        // start has to read the backup.
        Files.copy(main, bak, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(main, "{broken");
        s = StandinServer.start(run);
        assertTrue(s.startLog().contains("its backup brewery-journals.json.bak was loaded instead"), s.startLog());
        s.run("join Alice op");
        assertTrue(s.run("Alice /brew top").contains("1. Alice"));
        s.stop();
        // Both unreadable: both are copied aside and the journals start empty.
        Files.writeString(main, "{broken");
        // With both copies broken, the journals start empty and each broken file is kept under a
        // name starting with the backup name plus ".corrupt-".
        Files.writeString(bak, "[broken");
        s = StandinServer.start(run);
        assertTrue(s.startLog().contains("nor its backup; it starts again from its defaults"), s.startLog());
        s.run("join Alice op");
        assertTrue(s.run("Alice /brew top").contains("No one has brewed yet"));
        s.stop();
        // The listing stream is closed by try-with-resources so the directory handle is not left
        // open.
        try (var copies = Files.list(main.getParent())) {
            assertTrue(copies.anyMatch(p -> p.getFileName().toString().startsWith("brewery-journals.json.bak.corrupt-")));
        }
        // One that cannot be copied aside is locked: nothing is written over it.
        Files.delete(main);
        // Swapping the file for a link to a directory leaves something that cannot be read or
        // copied aside; after a start, a discovery and a stop, the link is still there.
        Files.createSymbolicLink(main, Files.createDirectories(run.toPath().resolve("elsewhere")));
        s = StandinServer.start(run);
        assertTrue(s.startLog().contains("It will NOT be written over"), s.startLog());
        s.run("join Alice op");
        s.run("Alice /brew discover Alice all");
        s.stop();
        assertTrue(Files.isSymbolicLink(main));
    }

    @Test
    void playersReadTheirClientLanguageWithEnglishFallback() throws Exception {
        // The French file sets only the title, so Bob gets the French title with the English
        // empty-list line, and Ann, with no Portuguese file, gets English throughout.
        Files.writeString(data().resolve("messages_fr.yml"), "brewery:\n  top-title: \"&6Meilleurs brasseurs ({total})\"\n");
        StandinServer s = StandinServer.start(run);
        s.run("join Bob op fr_FR");
        s.run("join Ann op pt_BR");
        String bob = s.run("Bob /brew top");
        assertTrue(bob.contains("[Bob] chat: Meilleurs brasseurs ("), bob);
        assertTrue(bob.contains("[Bob] chat: No one has brewed yet."), bob);
        assertTrue(s.run("Ann /brew top").contains("[Ann] chat: Best brewers (out of "));
        // Item text is translatable: a client without the pack shows its fallback with the values.
        s.run("Bob /brew give");
        // The inventory dump shows the item's fallback text with its values filled in.
        assertTrue(s.run("inv Bob").contains("\"Big tankard\" | Holds 3 mugs of one beer"));
        s.stop();
    }

    @Test
    void commandsAreBoundWithTheirCompletions() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("join Bob");
        // The operator sees the admin subcommands; Bob sees only player ones, and running an admin
        // one gets him the usage line shown.
        assertTrue(s.run("tab Alice /vin ").contains("[carnet, kit, baton, give, forget]"));
        assertTrue(s.run("tab Bob /brew ").contains("[carnet, top, hud, vodka]"));
        assertTrue(s.run("Bob /vin kit").contains("[Bob] chat: Usage: /vin carnet"));
        s.stop();
    }
}
