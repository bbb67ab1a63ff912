/*
 * Stand-in for the Paper API: a connected player. Everything sent to the player (chat, action bar,
 * titles, sounds, boss bars, packs) is printed with the player's name; the console drives the rest.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

import standin.Text;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Locale locale;
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private boolean allowFlight;
    private boolean flying;
    private int foodLevel = 20;
    private float exhaustion;
    private Location compassTarget;
    private Scoreboard scoreboard;
    private PlayerResourcePackStatusEvent.Status packStatus;
    private final Input input = new Input(false, false, false, false, false, false, false);
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<org.bukkit.NamespacedKey> recipes = new HashSet<>();
    /** Effects the plugin made the client show, which the server does not apply. */
    private final Map<PotionEffectType, PotionEffect> clientEffects = new LinkedHashMap<>();

    public Player(String name, boolean op, Locale locale) {
        this.name = name;
        this.op = op;
        this.locale = locale;
        // Gives the offline-mode UUID derived from the name, so the same name always maps to the
        // same id; an online-mode Paper server uses the account's own UUID instead.
        setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    /** Operators hold the plugin's admin permission; other players hold none. */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return online; }
    /** Stand-in: marks the player gone after quitting. */
    public void setOnline(boolean online) { this.online = online; }
    /**
     * Always true in this stub, unlike Paper, where it is false on a player's first join.
     */
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public Player getPlayer() { return online ? this : null; }
    public Locale locale() { return locale; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { this.allowFlight = allow; if (!allow) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
    public Location getCompassTarget() { return compassTarget == null ? getWorld().getBlockAt(0, org.bukkit.World.FLOOR_Y, 0).getLocation() : compassTarget.clone(); }
    public void setCompassTarget(Location at) { this.compassTarget = at.clone(); }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard board) { this.scoreboard = board; }
    public PlayerResourcePackStatusEvent.Status getResourcePackStatus() { return packStatus; }
    /** Stand-in: what the client last reported of the pack. */
    public void setResourcePackStatus(PlayerResourcePackStatusEvent.Status status) { this.packStatus = status; }
    public Input getCurrentInput() { return input; }
    public Iterable<? extends BossBar> activeBossBars() { return List.copyOf(bossBars); }
    /** Stand-in: the client-only effects, for the console's view. */
    public Collection<PotionEffect> clientEffects() { return new ArrayList<>(clientEffects.values()); }

    // ---- what the player is sent

    @Override public void sendMessage(String message) { Text.print(name, "chat", message.replaceAll("§.", "")); }
    @Override public void sendMessage(Component message) {
        // A clickable message shows the command its click runs.
        Text.print(name, "chat", Text.plain(message) + (message.clickEvent() == null ? "" : " [click: " + message.clickEvent().value() + "]"));
    }
    @Override public void sendActionBar(Component message) { Text.print(name, "actionbar", Text.plain(message)); }

    @Override
    public void showTitle(Title title) {
        Text.print(name, "title", Text.plain(title.title()) + " | " + Text.plain(title.subtitle()));
    }

    @Override public void clearTitle() { Text.print(name, "title", "(cleared)"); }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) Text.print(name, "bossbar+", Text.plain(bar.name()) + " [" + Math.round(bar.progress() * 100) + "%]");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) Text.print(name, "bossbar-", Text.plain(bar.name()));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) {
            Text.print(name, "resource pack", pack.uri() + " sha1=" + pack.hash() + (request.required() ? " (required)" : ""));
        }
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound, SoundCategory.MASTER, volume, pitch);
    }

    /**
     * Prints only the sound key, volume and pitch; the location and category are ignored, whereas
     * Paper plays the sound at the location in that category.
     */
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        Text.print(name, "sound", sound.getKey().getKey() + String.format(Locale.ROOT, " %.1f %.1f", volume, pitch));
    }

    /**
     * Sends nothing in this stub, unlike Paper, which shows the particles to this player.
     */
    public void spawnParticle(org.bukkit.Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
    }

    public void sendPotionEffectChange(LivingEntity entity, PotionEffect effect) {
        if (entity == this) clientEffects.put(effect.getType(), effect);
    }

    public void sendPotionEffectChangeRemove(LivingEntity entity, PotionEffectType type) {
        if (entity == this) clientEffects.remove(type);
    }

    /**
     * Ignored in this stub; Paper would make the player's client show the item in that slot.
     */
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
    }

    public boolean discoverRecipe(org.bukkit.NamespacedKey key) { return recipes.add(key); }

    /** Wears the item in a hand by the amount, after the damage event; a worn-out item breaks. */
    public void damageItemStack(EquipmentSlot slot, int amount) {
        ItemStack item = getInventory().getItem(slot);
        if (item == null || item.isEmpty() || item.getType().getMaxDurability() <= 0) return;
        org.bukkit.event.player.PlayerItemDamageEvent event = new org.bukkit.event.player.PlayerItemDamageEvent(this, item, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        org.bukkit.inventory.meta.Damageable wear = (org.bukkit.inventory.meta.Damageable) meta;
        wear.setDamage(wear.getDamage() + event.getDamage());
        if (wear.getDamage() >= wear.getMaxDamage()) {
            getInventory().setItem(slot, null);
            return;
        }
        item.setItemMeta(meta);
        getInventory().setItem(slot, item);
    }

    // ---- entity visibility

    public boolean canSee(Entity entity) { return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity.getUniqueId()); }

    /** Breaks the block as this player would: the break event first, then the tool wears and the block drops. */
    public boolean breakBlock(Block block) {
        if (block.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (getGameMode() != org.bukkit.GameMode.CREATIVE) damageItemStack(EquipmentSlot.HAND, 1); // the tool in hand wears, as in the game
        return block.breakNaturally();
    }

    /** Stand-in: a player's death: the death event, then respawning at once where they stand. */
    @Override
    protected void die() {
        org.bukkit.event.entity.PlayerDeathEvent death = new org.bukkit.event.entity.PlayerDeathEvent(this, new ArrayList<>());
        Bukkit.getPluginManager().callEvent(death);
        Text.print(name, "death", "died");
        revive();
        Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerRespawnEvent(this));
    }

    @Override
    public String toString() { return name; }
}
