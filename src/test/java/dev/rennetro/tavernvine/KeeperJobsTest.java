/*
 * The tavern keeper's rig, driven on the stand-in server: dressing once pack models are on, the
 * animation loop (idle, head look, greeting, the plate and parts carried along), the interact clip
 * on a right-click, and the body taken down on chunk unload, rebuilt on load and on plugin stop.
 */
package dev.rennetro.tavernvine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import io.papermc.paper.datacomponent.DataComponentTypes;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;
import standin.Text;

class KeeperJobsTest {
    @TempDir
    File run;

    private static World world() { return Bukkit.getWorlds().get(0); }

    private static List<Villager> keepers() { return List.copyOf(world().getEntitiesByClass(Villager.class)); }

    private static List<ItemDisplay> parts() { return List.copyOf(world().getEntitiesByClass(ItemDisplay.class)); }

    private static ItemDisplay part(String bone) {
        for (ItemDisplay d : parts()) {
            if (d.getItemStack().getData(DataComponentTypes.ITEM_MODEL).asString().equals("tavernvine:keeper/" + bone)) return d;
        }
        throw new AssertionError("no part " + bone);
    }

    /** Where a part's model points, in world axes: its front (0,0,-1) or its hanging end (0,-1,0). */
    private static Vector3f along(String bone, float x, float y, float z) {
        // The matrix carries a half turn that undoes the client's own one for item displays.
        return part(bone).getTransformation().getLeftRotation().transform(new Vector3f(-x, y, -z));
    }

    @Test
    void keeperIsDressedWhenPackModelsAreOn() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("Alice /brew tavernier");
        // Models off: he stays a plain villager.
        assertTrue(parts().isEmpty());
        assertFalse(keepers().get(0).isInvisible());
        assertTrue(s.run("pack Alice successfully_loaded").contains("models on"));
        Set<String> models = new TreeSet<>();
        for (ItemDisplay d : parts()) models.add(d.getItemStack().getData(DataComponentTypes.ITEM_MODEL).asString());
        assertEquals(Set.of("tavernvine:keeper/body", "tavernvine:keeper/head", "tavernvine:keeper/right_arm",
                "tavernvine:keeper/left_arm", "tavernvine:keeper/right_leg", "tavernvine:keeper/left_leg"), models);
        assertTrue(keepers().get(0).isInvisible());
        TextDisplay plate = world().getEntitiesByClass(TextDisplay.class).iterator().next();
        assertEquals("Tavern keeper", Text.plain(plate.text()));
        // Over the tag_name bone: 32 px at the villager's 1.95 / 2 blocks, plus the lift.
        assertTrue(plate.getLocation().distance(new Location(world(), 0.5, 67.25, 0.5)) < 0.1);
        // With models on, a new keeper is dressed as he is spawned.
        s.run("tp Alice 10 65 0");
        s.run("Alice /brew tavernier");
        assertEquals(12, parts().size());
        assertTrue(keepers().stream().allMatch(Villager::isInvisible));
        s.stop();
    }

    @Test
    void keeperIdlesLooksAtTheNearestPlayerAndGreets() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        // Spawned where Alice stands, facing back at her side: north.
        s.run("Alice /brew tavernier");
        s.run("pack Alice successfully_loaded");
        // Watched from 20 blocks: the idle turns his head a few degrees over its 4 s lap.
        s.run("tp Alice 0.5 65 -20");
        s.run("tick 40");
        Vector3f first = along("head", 0, 0, -1);
        double turn = 0;
        for (int i = 0; i < 8; i++) {
            s.run("tick 10");
            turn = Math.max(turn, first.angle(along("head", 0, 0, -1)));
        }
        assertTrue(turn > Math.toRadians(3), "idle head turn " + Math.toDegrees(turn));
        // Five blocks ahead and to his right: he turns his head to her, without greeting.
        s.run("tp Alice 4.5 65 -2.5");
        s.run("tick 40");
        Vector3f face = along("head", 0, 0, -1);
        assertTrue(Math.abs(Math.atan2(face.x, -face.z) - Math.atan2(4, 3)) < 0.15, face.toString());
        assertTrue(along("right_arm", 0, -1, 0).y < -0.9);
        // Within four blocks he waves.
        s.run("tp Alice 0.5 65 -2.5");
        s.run("tick 8");
        assertTrue(along("right_arm", 0, -1, 0).y > 0.5);
        // Gone past seven blocks and back within the cooldown: no second wave.
        s.run("tick 60");
        s.run("tp Alice 0.5 65 -10");
        s.run("tick 4");
        s.run("tp Alice 0.5 65 -2.5");
        s.run("tick 8");
        assertTrue(along("right_arm", 0, -1, 0).y < -0.9);
        // Once the 25 s are over, he waves again.
        s.run("tp Alice 0.5 65 -10");
        s.run("tick 500");
        s.run("tp Alice 0.5 65 -2.5");
        s.run("tick 8");
        assertTrue(along("right_arm", 0, -1, 0).y > 0.5);
        // Nobody within 96 blocks: the pose holds.
        s.run("tp Alice 0.5 65 200");
        s.run("tick 2");
        Vector3f arm = along("left_arm", 0, -1, 0);
        s.run("tick 10");
        assertEquals(arm, along("left_arm", 0, -1, 0));
        // Parts and plate go along when he is moved.
        Villager keeper = keepers().get(0);
        keeper.teleport(new Location(world(), 5.5, 65, 0.5, 180, 0));
        s.run("tp Alice 5.5 65 -2.5");
        s.run("tick 2");
        assertTrue(parts().stream().allMatch(p -> p.getLocation().getX() == 5.5));
        TextDisplay plate = world().getEntitiesByClass(TextDisplay.class).iterator().next();
        assertTrue(plate.getLocation().distance(new Location(world(), 5.5, 67.25, 0.5)) < 0.1, plate.getLocation().toString());
        // Looking up at her, he tips his head back, and the plate over it with him.
        s.run("tp Alice 5.5 68 -2.5");
        s.run("tick 40");
        assertTrue(plate.getLocation().getZ() > 0.65, plate.getLocation().toString());
        s.stop();
    }

    @Test
    void rightClickPlaysInteract() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("Alice /brew tavernier");
        s.run("pack Alice successfully_loaded");
        s.run("tp Alice 0.5 65 -4.5");
        s.run("tick 40");
        assertTrue(along("left_arm", 0, -1, 0).y < -0.9);
        String id = keepers().get(0).getUniqueId().toString().substring(0, 8);
        assertTrue(s.run("useon Alice " + id).contains("villager.trade"));
        s.run("tick 10");
        // Both arms reach forward, to the north he faces.
        assertTrue(along("left_arm", 0, -1, 0).z < -0.7);
        assertTrue(along("right_arm", 0, -1, 0).z < -0.7);
        s.stop();
    }

    @Test
    void bodyIsTakenDownOnUnloadRebuiltOnLoadAndRemovedOnStop() throws Exception {
        StandinServer s = StandinServer.start(run);
        s.run("join Alice op");
        s.run("Alice /brew tavernier");
        s.run("pack Alice successfully_loaded");
        Villager keeper = keepers().get(0);
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(world().getChunkAt(0, 0), List.of(keeper)));
        assertTrue(parts().isEmpty());
        assertFalse(keeper.isInvisible());
        // A part left from an earlier session is swept as its chunk loads; the keeper is dressed again.
        ItemDisplay stray = world().spawn(keeper.getLocation(), ItemDisplay.class, d -> d.getPersistentDataContainer()
                .set(new NamespacedKey("tavernvine", "keeper_part"), PersistentDataType.STRING, UUID.randomUUID().toString()));
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(world().getChunkAt(0, 0), List.<Entity>of(keeper, stray)));
        s.run("tick 1");
        assertFalse(stray.isValid());
        assertEquals(6, parts().size());
        assertTrue(keeper.isInvisible());
        s.stop();
        assertTrue(parts().isEmpty());
        assertTrue(world().getEntitiesByClass(TextDisplay.class).isEmpty());
        assertFalse(keeper.isInvisible());
    }
}
