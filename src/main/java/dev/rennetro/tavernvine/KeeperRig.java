/*
 * Gives each tavern-keeper villager an animated body made of item displays, and keeps one Body per
 * loaded keeper in a map keyed by the host's UUID. start loads the rig and sweeps leftover
 * displays. It then dresses keepers already loaded and starts a repeating step. step advances a
 * shared tick clock that serves as animation time, and calls update on each body. update checks
 * who is near, runs the alive layer, poses the bones, and sends matrices and the name plate
 * position to the displays. The chunk load and unload handlers build and tear down bodies. Every
 * display is tagged with its host's UUID so sweep can find displays no body owns.
 */
package dev.rennetro.tavernvine;

import dev.rennetro.drinks.fx.FloatingText;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.tavernvine.rig.RigAnimator;
import dev.rennetro.tavernvine.rig.RigDefinition;
import dev.rennetro.tavernvine.rig.RigLife;
import dev.rennetro.tavernvine.rig.RigMath;
import dev.rennetro.tavernvine.rig.RigPlates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.joml.Matrix4f;

/**
 * The animated tavern keeper. The keeper stays a vanilla villager, made
 * invisible, and a body of {@link ItemDisplay} parts posed by a
 * {@link RigAnimator} rides on top of him: spawned at his position, moved with
 * him, and torn down when he goes.
 *
 * <p>The body is loaded from {@code rig/merchant_tavern_keeper.rig.json}. Each
 * bone that names an item becomes one display carrying that item's pack model.
 *
 * <p>Bodies step every {@value #STEP_TICKS} ticks, and only while a player is
 * within {@link #VIEW_RANGE}. A body whose step fails is taken down and the
 * keeper is shown again as a plain villager.
 */
final class KeeperRig implements Listener {

    /** The custom model name of the keeper's rig. */
    static final String MODEL = "merchant_tavern_keeper";
    /** The rig manifest inside the jar. */
    static final String MANIFEST = "rig/merchant_tavern_keeper.rig.json";

    /** Ticks between steps. */
    static final int STEP_TICKS = 2;
    /** Players within this many blocks keep a body animating. */
    static final double VIEW_RANGE = 96.0;
    /** Lift passed to {@link RigPlates#offset} for the name plate. */
    static final float PLATE_LIFT = 0.3F;

    /** Metadata marking every body {@link Display} with its host's id. */
    private final NamespacedKey partKey;

    /**
     * Source of the config, logger, resources and scheduler.
     */
    private final TavernVinePlugin plugin;
    /** Marks a villager as a tavern keeper. */
    private final NamespacedKey tavernKey;

    /**
     * Stays null until start reads the manifest; dress and dressAll do nothing while it is null.
     */
    private RigDefinition definition;
    /**
     * Keyed by host UUID; remove takes entries out, dress puts them in.
     */
    private final Map<UUID, Body> bodies = new HashMap<>();
    /**
     * The repeating step task, or null before start and after stop.
     */
    private BukkitTask task;
    /**
     * Grows by STEP_TICKS per step and never resets, so now() is seconds of loop time. Example:
     * after 50 steps it is 100, which is 5.0 seconds.
     */
    private long tick;

    /** One keeper's body, live in a loaded chunk. */
    private static final class Body {
        /**
         * The villager the body rides; its UUID is the body's map key.
         */
        final Villager host;
        final RigAnimator animator;
        final RigLife life = new RigLife();
        /**
         * Indexed by bone index, matching the rows of the matrix arrays RigMath.displays returns.
         */
        final ItemDisplay[] parts; // null for bones that draw nothing
        final int head;           // bone indices the alive layer uses
        final int chest;
        TextDisplay plate;
        double[] plateOffset;
        /** The nearest player near enough to notice, or null (each step). */
        Player near;
        /** {@link #near}'s distance for this step, or NaN. */
        double nearDistance = Double.NaN;
        /**
         * Model scale from scaleOf, fixed when the body is dressed.
         */
        double size;
        float yaw;          // last-rendered body yaw
        Location at;        // last-rendered host position

        Body(Villager host, RigDefinition definition) {
            this.host = host;
            // The long is the XOR of the host UUID's two halves, so a given keeper always gets the
            // same value.
            this.animator = new RigAnimator(definition,
                    host.getUniqueId().getMostSignificantBits()
                            ^ host.getUniqueId().getLeastSignificantBits());
            // Sized to every bone; dress fills only the slots of bones that name an item.
            this.parts = new ItemDisplay[definition.bones().size()];
            // Head and chest bones as RigLife picks them; a negative index
            // means the rig has no such bone.
            int[] picked = RigLife.bones(definition);
            this.head = picked[0];
            this.chest = picked[1];
        }
    }

    /**
     * Both keys are namespaced to the plugin. tavernKey must already be on a villager for isKeeper
     * to accept it.
     */
    KeeperRig(TavernVinePlugin plugin) {
        this.plugin = plugin;
        this.tavernKey = new NamespacedKey(plugin, "brew_tavern");
        this.partKey = new NamespacedKey(plugin, "keeper_part");
    }

    /**
     * Load the body and wake the loop. False when the manifest does not read:
     * every keeper stays a plain villager.
     */
    boolean start() {
        // The stream is closed whatever RigDefinition.load does.
        try (InputStream in = plugin.getResource(MANIFEST)) {
            // Turned into an IOException so a missing manifest takes the same warning path as a
            // bad one.
            if (in == null) throw new IOException("missing from the jar");
            // RuntimeException is caught as well, so a parse error from load also ends in the
            // warning instead of failing start.
            this.definition = RigDefinition.load(in);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Tavern & Vine: the tavern keeper's model ("
                    + MANIFEST + ") does not read (" + e.getMessage()
                    + "); keepers stay plain villagers.");
            // No task is scheduled, so step never runs.
            return false;
        }
        // Clear leftover body displays, then dress keepers already loaded.
        for (World world : Bukkit.getWorlds()) {
            // Bodies are still empty here, so every tagged display left in the world is removed
            // before new ones are spawned.
            sweep(world.getEntities());
            for (Entity e : world.getEntities()) if (isKeeper(e)) dress(e);
        }
        // The first step runs STEP_TICKS ticks after start, then every STEP_TICKS ticks.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::step, STEP_TICKS, STEP_TICKS);
        return true;
    }

    /** Stop the loop and restore every keeper. */
    void stop() {
        // Cancelled first so no step runs while bodies are being taken down.
        if (task != null) { task.cancel(); task = null; }
        // Iterates a copy because remove deletes from the map.
        for (Body body : new ArrayList<>(bodies.values())) remove(body, true);
        bodies.clear();
    }

    /** Dress any loaded keeper not yet bodied. */
    void dressAll() {
        // A keeper already bodied is skipped inside dress, so calling this again adds nothing
        // twice.
        if (definition == null) return;
        for (World world : Bukkit.getWorlds()) {
            for (Entity e : world.getEntities()) if (isKeeper(e)) dress(e);
        }
    }

    /**
     * Needs both the Villager type and the tavernKey mark.
     */
    boolean isKeeper(Entity e) {
        return e instanceof Villager && e.getPersistentDataContainer().has(tavernKey);
    }

    /** Build the body for one loaded keeper, unless he already has one. Main thread. */
    void dress(Entity entity) {
        // The pattern variable gives the villager; any other entity is ignored.
        if (definition == null || !(entity instanceof Villager host)) return;
        // Without the pack, or for a host already bodied, the villager keeps its vanilla look.
        if (!host.isValid() || !DrinkLook.packEnabled() || bodies.containsKey(host.getUniqueId())) return;

        Body body = new Body(host, definition);
        // The starting position and yaw let the first update tell whether the host has moved.
        body.at = host.getLocation();
        body.yaw = host.getBodyYaw();
        body.size = scaleOf(host);

        // Spawn animation first, idle as the base underneath.
        double now = now();
        // spawn is played as the action and idle set as the base, both at the current clock time.
        body.animator.play("spawn", now);
        body.animator.base("idle", now);
        // One 16-value matrix per bone, built from the first pose, the host's yaw and the scale.
        double[][] matrices = RigMath.displays(definition, body.animator.pose(now), body.yaw, body.size);

        // Yaw and pitch are zeroed so all turning comes from the matrices, which already carry
        // body.yaw.
        Location spot = flat(body.at);
        // One box serves every part, since it is worked out from the whole model's bounds.
        float[] box = cullingBox(definition, body.size);
        UUID id = host.getUniqueId();

        for (RigDefinition.Bone bone : definition.bones()) {
            // Bones without an item have no display and keep a null slot.
            if (bone.item() == null) continue;
            double[] m = matrices[bone.index()];
            // Bukkit runs the consumer before the entity enters the world, so each part appears
            // already tagged, scaled and posed.
            body.parts[bone.index()] = spot.getWorld().spawn(spot, ItemDisplay.class, display -> {
                part(display, id);
                // A bone item stack carries the bone's pack model; DrinkLook.packModel does the
                // applying.
                display.setItemStack(DrinkLook.packModel(new ItemStack(Material.BONE), bone.item(), plugin.getLogger()));
                display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                display.setDisplayWidth(box[0]);
                display.setDisplayHeight(box[1]);
                display.setTransformationMatrix(matrix(m));
            });
        }

        // Registered before the plate is made, so sweep will count the new parts as owned.
        bodies.put(id, body);
        // The villager is hidden only once his parts exist.
        host.setInvisible(true);
        // Adds the name plate only when the host shows a custom name.
        plate(body);
    }

    // -- the loop ----------------------------------------------------------

    private void step() {
        // The clock advances even for bodies that are not watched.
        tick += STEP_TICKS;
        // Iterates a copy because update or remove may take bodies out of the map.
        for (Body body : new ArrayList<>(bodies.values())) {
            try {
                update(body);
            } catch (RuntimeException | LinkageError e) {
                // One body's failure must never take the loop with it.
                plugin.getLogger().warning("Tavern & Vine: a tavern keeper's body failed and was taken down ("
                        + e + "); he keeps his villager's look.");
                // The host is made visible again, so that keeper is left as a plain villager.
                remove(body, true);
            }
        }
    }

    private void update(Body body) {
        Villager host = body.host;
        // A host that is gone is not restored; only his parts and plate are removed.
        if (!host.isValid()) { remove(body, false); return; }
        // The clock still runs, so when a player returns the animation resumes at the current
        // time.
        if (!watched(body)) return; // no one near: the pose holds

        Location at = host.getLocation();
        // A world change, or a move of more than 0.001 blocks (1e-6 squared), counts as moved.
        boolean moved = body.at == null || body.at.getWorld() != at.getWorld()
                || body.at.distanceSquared(at) > 1e-6;
        body.at = at;
        body.yaw = host.getBodyYaw();

        // Keep the host hidden even if something showed him again.
        if (!host.isInvisible()) host.setInvisible(true);

        double now = now();
        // dt is 2/20 = 0.1 seconds, one step.
        live(body, STEP_TICKS / 20.0, now);
        double[][] pose = body.animator.pose(now);
        // The alive layer edits the pose in place after the animation and before it becomes
        // matrices.
        body.life.apply(pose, body.head, body.chest);
        double[][] matrices = RigMath.displays(definition, pose, body.yaw, body.size);

        Location spot = flat(at);
        for (RigDefinition.Bone bone : definition.bones()) {
            ItemDisplay part = body.parts[bone.index()];
            // Parts that are gone are skipped; they are not respawned.
            if (part == null || !part.isValid()) continue;
            // Displays are carried along only when the host moved.
            if (moved) part.teleport(spot);
            // Interpolate over one step with no delay, so each pose tweens
            // into the next.
            part.setInterpolationDelay(0);
            // Matches the teleport duration part() sets, so movement and pose glide over the same
            // two ticks.
            part.setInterpolationDuration(STEP_TICKS);
            part.setTransformationMatrix(matrix(matrices[bone.index()]));
        }

        Display plate = body.plate;
        if (plate != null && plate.isValid()) {
            // Keep the name plate over the posed tag bone.
            double[] tagPoint = RigMath.tagPoint(definition, pose, body.yaw, body.size);
            // Tracks whether the plate's offset changed this step.
            boolean plateMoved = false;
            if (tagPoint != null) {
                double[] next = RigPlates.offset(tagPoint, PLATE_LIFT);
                // body.plateOffset is replaced only when RigPlates.moveTo says to move from it to
                // next.
                if (RigPlates.moveTo(body.plateOffset, next)) {
                    body.plateOffset = next;
                    plateMoved = true;
                }
            }
            // Teleported only when the host or the offset moved.
            if (moved || plateMoved) plate.teleport(plateSpot(body));
        } else if (tick % 20 == 0) {
            // tick grows by 2, so tick % 20 == 0 on every tenth step, which is once per second.
            plate(body); // retry a missing plate once a second
        }
    }

    /**
     * The alive layer: turns the head toward the nearest player and plays
     * {@code greet} when one comes near, only while the body idles and no
     * other action holds it.
     */
    private void live(Body body, double dt, double now) {
        // With no head bone, neither aiming nor greeting happens.
        if (body.head < 0) return; // no head bone to aim
        String action = body.animator.action(now);
        // Free means the base is idling and the running action, if any, is greet, interact or
        // talk.
        boolean free = body.animator.idling()
                && (action == null
                || "greet".equals(action) || "interact".equals(action)
                || "talk".equals(action));
        // Null here leaves follow with no target for this step.
        double[] target = null;
        if (free && body.near != null && body.near.isValid()) {
            // Eye height: the head pivot plus 4 model pixels.
            Location eye = body.near.getEyeLocation();
            RigDefinition.Bone head = definition.bones().get(body.head);
            // Example: a head pivot at y=24 and size 1 gives (24+4)/16 = 1.75 blocks above the
            // host's feet.
            double eyeY = body.at.getY()
                    + ((head.pivot()[1] + 4) / 16.0) * body.size;
            // The vector runs from that head point to the player's eyes, in blocks; body.yaw is
            // passed along with it.
            target = RigLife.aim(eye.getX() - body.at.getX(), eye.getY() - eyeY,
                    eye.getZ() - body.at.getZ(), body.yaw);
        }
        body.life.follow(target, dt);
        // A rig without a greet animation never greets.
        if (definition.animation("greet") == null) return;
        // NaN tells greet there is no one to greet: nobody is near, or the body is busy.
        double within = free && body.near != null ? body.nearDistance : Double.NaN;
        // The greet starts only when no action is running, even though a running greet, interact
        // or talk still counts as free.
        if (body.life.greet(within, now) && action == null) {
            body.animator.play("greet", now);
        }
    }

    /**
     * Whether any player is within {@link #VIEW_RANGE}; also records the
     * nearest non-spectator within six blocks.
     */
    private boolean watched(Body body) {
        Location at = body.host.getLocation();
        boolean watched = false;
        // Spectators never count as nearest, but they do keep the body watched.
        Player nearest = null;
        // 36, so only players within 6 blocks can be nearest.
        double best = RigLife.LOOK_RANGE * RigLife.LOOK_RANGE; // six blocks, squared
        for (Player player : at.getWorld().getPlayers()) {
            // Distances are compared squared, which saves a square root per player.
            double d = player.getLocation().distanceSquared(at);
            // VIEW_RANGE squared is 9216.
            if (d <= VIEW_RANGE * VIEW_RANGE) watched = true;
            // best shrinks to each closer player's distance, so the last assignment is the
            // nearest.
            if (d <= best && player.getGameMode() != GameMode.SPECTATOR) {
                best = d;
                nearest = player;
            }
        }
        body.near = nearest;
        // best now holds the nearest player's squared distance, so this is his distance in blocks.
        body.nearDistance = nearest == null ? Double.NaN : Math.sqrt(best);
        // Only players in the host's own world are counted.
        return watched;
    }

    /**
     * Spawns the name plate over the tag bone when the keeper shows a custom
     * name and the rig has a tag bone.
     */
    private void plate(Body body) {
        // A name that is set but not shown gets no plate.
        Component name = body.host.isCustomNameVisible() ? body.host.customName() : null;
        // Without a tag bone the plate is never made, and update retries once a second.
        if (name == null || definition.tagBone() < 0) return;
        double[] tagPoint = RigMath.tagPoint(definition, body.animator.pose(now()), body.yaw, body.size);
        // When the tag point is null, the offset is worked out from the origin.
        body.plateOffset = RigPlates.offset(tagPoint == null ? new double[] {0, 0, 0} : tagPoint,
                PLATE_LIFT);
        UUID id = body.host.getUniqueId();
        // Tagged with part(), so sweep and ownsPart treat the plate like the body's parts.
        body.plate = FloatingText.spawn(body.at.getWorld(), plateSpot(body), text -> {
            part(text, id);
            // CENTER billboarding makes the plate always face the viewer.
            text.setBillboard(Display.Billboard.CENTER);
            text.setSeeThrough(true);
            text.text(name);
        });
    }

    /** Where the plate stands, relative to the host. */
    private Location plateSpot(Body body) {
        // Before any offset is known, the plate stands 2.2 blocks above the host.
        double[] o = body.plateOffset == null ? new double[] {0, 2.2, 0} : body.plateOffset;
        // flat zeroes rotation, so the offset is added in world axes.
        return flat(body.at).add(o[0], o[1], o[2]);
    }

    private void remove(Body body, boolean restoreHost) {
        // Taken out of the map first, so a later sweep sees these displays as unowned.
        bodies.remove(body.host.getUniqueId());
        for (ItemDisplay part : body.parts) if (part != null) part.remove();
        if (body.plate != null) body.plate.remove();
        // Skipped for a host that is no longer valid.
        if (restoreHost && body.host.isValid()) body.host.setInvisible(false);
    }

    // -- dressing the rig's members ----------------------------------------

    /**
     * Removes keeper display pieces among {@code entities} that no live body
     * owns.
     */
    private void sweep(List<Entity> entities) {
        for (Entity entity : entities) {
            // Only displays can carry the part tag.
            if (!(entity instanceof Display)) continue;
            String owner = entity.getPersistentDataContainer().get(partKey, PersistentDataType.STRING);
            // Displays not tagged as keeper parts are left alone.
            if (owner == null) continue;
            // An owner string that is not a UUID finds no body, so its display is removed.
            Body body = bodyOf(owner);
            // A display tagged for a live body but not one of its own parts or plate is removed as
            // well.
            if (body != null && ownsPart(body, entity)) continue;
            entity.remove();
        }
    }

    private Body bodyOf(String id) {
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        try { return bodies.get(UUID.fromString(id)); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Whether this entity is one of the body's own displays or its plate. */
    private static boolean ownsPart(Body body, Entity e) {
        // Compares UUIDs, not entity objects.
        if (body.plate != null && body.plate.getUniqueId().equals(e.getUniqueId())) return true;
        for (ItemDisplay part : body.parts) {
            if (part != null && part.getUniqueId().equals(e.getUniqueId())) return true;
        }
        return false;
    }

    /**
     * MONITOR runs after every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Only host UUIDs are map keys, so only keepers match.
            Body body = bodies.get(entity.getUniqueId());
            // The host is made visible before his chunk goes, so he is saved that way; loading him
            // later dresses him again.
            if (body != null) remove(body, true);
        }
    }

    /**
     * Sweeps the chunk's displays at once but waits a tick to dress its keepers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Clear leftovers now; dress the chunk's keepers on the next tick.
        List<Entity> loaded = new ArrayList<>(event.getEntities());
        // Clears leftovers before any new parts are spawned.
        sweep(loaded);
        // The list is a copy, so the deferred task does not depend on the event's own list.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Entity entity : loaded) if (isKeeper(entity)) dress(entity);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEntityEvent event) {
        // Clicking the keeper plays his interact animation.
        Body body = bodies.get(event.getRightClicked().getUniqueId());
        // Clicking a body whose rig has no interact animation does nothing.
        if (body != null && definition.animation("interact") != null) {
            body.animator.play("interact", now());
        }
    }

    /** Shared setup for every body and plate display. */
    private void part(Display display, UUID host) {
        // Not saved with the chunk; bodies are rebuilt from the villager each load.
        display.setPersistent(false);
        display.getPersistentDataContainer().set(partKey,
                PersistentDataType.STRING, host.toString());
        // Teleports glide over one step, the same as update's interpolation.
        display.setTeleportDuration(STEP_TICKS);
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(STEP_TICKS);
        // A multiplier on the display's view distance, not a range in blocks.
        display.setViewRange(1.5f);
        display.setShadowRadius(0f);
    }

    /** Model scale for one host. */
    private double scaleOf(LivingEntity host) {
        // Uses the hitbox height, so a baby or resized villager gets a smaller model.
        return scale(host.getHeight(), definition.restHeight());
    }

    /**
     * Cap used by scale on the ratio multiplier.
     */
    static final double MAX_OVER_HITBOX = 1.15;

    /**
     * Scale that fits the model's rest height to the host's height; 1 when
     * either height is not positive.
     */
    static double scale(double hostHeight, double modelHeight) {
        if (hostHeight > 0 && modelHeight > 0) {
            // Example: host 1.95 and model 1.5 give 1.95 / 1.5 = 1.3 times min(1.0, 1.15) = 1.0,
            // so 1.3.
            return (hostHeight / modelHeight) * Math.min(1.0, MAX_OVER_HITBOX);
        }
        // Covers zero or negative heights.
        return 1.0;
    }

    private double now() {
        // Example: tick 40 is 2.0 seconds.
        return tick / 20.0;
    }

    private static Location flat(Location at) {
        // Cloned, so the host's own Location is left unchanged.
        Location spot = at.clone();
        spot.setYaw(0f);
        spot.setPitch(0f);
        return spot;
    }

    /**
     * The displays' culling box from the model's bounds: width from the
     * widest X/Z bound, height from the top bound, both with a margin.
     */
    static float[] cullingBox(RigDefinition definition, double size) {
        double[] lo = definition.boundsMin();
        double[] hi = definition.boundsMax();
        double reach = 0;
        // The largest absolute X or Z bound, in model pixels.
        for (double v : new double[] {lo[0], hi[0], lo[2], hi[2]}) reach = Math.max(reach, Math.abs(v));
        // The box does not turn with the body, so the width spans the
        // widest reach on both sides to cover every yaw.
        double width = (2 * reach / 16.0) * size * 1.6;
        // The top bound is floored at 1 px. Example: hi[1]=32 at size 1 gives 32/16*1.4 = 2.8
        // blocks.
        double height = (Math.max(hi[1], 1) / 16.0) * size * 1.4;
        return new float[] {(float) width, (float) height};
    }

    private static Matrix4f matrix(double[] m) {
        float[] f = new float[16];
        // Narrowed to floats; JOML's set(float[]) reads the array in column-major order.
        for (int i = 0; i < 16; i++) f[i] = (float) m[i];
        return new Matrix4f().set(f);
    }

    /** How many bodies are live. */
    int dressed() {
        // Counts bodies still in the map, which includes unwatched ones.
        return bodies.size();
    }
}
