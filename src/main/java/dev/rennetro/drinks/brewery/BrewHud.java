/*
 * Shows each player a list of brew timers, either as a stack of bossbars when the player is
 * believed to have the resource pack, or otherwise as a private sidebar scoreboard. The packed set
 * picks the channel. It changes only through apply, which is fed by the pack-status event, delayed
 * checks after join and a periodic sweep, each passed through PackDetect.next. A change clears
 * both channels and notifies the onChange listener, so the next show paints the right one.
 * HudRules does the trimming, padding and formatting, while clear and forget drop per-player
 * state.
 */
package dev.rennetro.drinks.brewery;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * The brew timer HUD — one list, two delivery channels.
 *
 * Players with the resource pack see every timer as a bossbar line,
 * padded into place with the pack's font. Players without the pack get
 * the same entries in a sidebar scoreboard, one colour per category.
 *
 * Pack detection listens to the resource-pack status event, and re-reads
 * the status a few times after join and on a periodic sweep as fallbacks;
 * see {@link PackDetect#next} for how an answer changes the state.
 */
final class BrewHud implements Listener {

    /** The pack's font that holds the spacer glyphs used to pad bossbar titles. */
    static final Key FONT = Key.key("tavernvine", "brew_hud");

    /**
     * Objective name registered on each private board and looked up again by name on every paint.
     */
    private static final String OBJECTIVE = "ht_brew";
    /**
     * Distinct score entry names, one per sidebar row, which caps the sidebar at eleven rows. The
     * visible text comes from customName, not from these names.
     */
    private static final String[] ENTRIES = {"§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7", "§8", "§9", "§a"};

    private final JavaPlugin plugin;
    /** One timer line, plus the category of its brew for colouring. */
    record Line(HudRules.Entry entry, Recipe.Category category) {}

    /** Online players believed to have the pack — we never paint a board onto these. */
    private final Set<UUID> packed = new HashSet<>();
    /**
     * Our bossbars per player in display order; bar i carries title i.
     */
    private final Map<UUID, List<BossBar>> bars = new HashMap<>();
    /** Foreign bossbars a player had last pass, to tell when new ones arrive. */
    private final Map<UUID, Set<BossBar>> othersSeen = new HashMap<>();
    /**
     * A private board per player, created on the first sidebar paint and never shared between
     * players.
     */
    private final Map<UUID, Scoreboard> boards = new HashMap<>();
    /** Sidebar lines last painted for each player, so a re-show can blank what a longer previous list left behind. */
    private final Map<UUID, Integer> boardLines = new HashMap<>();
    /** Fires when a player is found to gain or lose the pack. */
    private BiConsumer<Player, Boolean> onChange = (p, loaded) -> {};
    private BukkitTask sweep;

    /** Period of the fallback pack-status sweep. */
    private static final long SWEEP_TICKS = 100L;

    BrewHud(JavaPlugin plugin) { this.plugin = plugin; }

    void onChange(BiConsumer<Player, Boolean> listener) { this.onChange = Objects.requireNonNull(listener); }

    void start() {
        // Only one sweep timer exists however often start is called, and the sweep runs every
        // SWEEP_TICKS, which is 100.
        if (sweep == null) {
            // Fallback in case the status event is missed.
            sweep = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers()) refresh(p, PackDetect.Source.SWEEP);
            }, SWEEP_TICKS, SWEEP_TICKS);
        }
        for (Player p : Bukkit.getOnlinePlayers()) refresh(p, PackDetect.Source.JOIN); // players already online
    }

    void stop() {
        // Only stops the sweep. Bars, boards and the packed set are left as they are.
        if (sweep != null) { sweep.cancel(); sweep = null; }
    }

    /** Ticks after join at which the pack status is read again. */
    private static final long[] JOIN_CHECKS = {1L, 20L, 60L};

    /** The client's answer to the pack request. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPack(PlayerResourcePackStatusEvent event) {
        // PackDetect.loaded turns the status into a Boolean answer, and PackDetect.next in apply
        // decides what that answer does to the state.
        apply(event.getPlayer(), PackDetect.loaded(event.getStatus()), PackDetect.Source.EVENT);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Each delayed check looks the player up again by id, so a player who quit before it runs
        // is skipped.
        UUID id = event.getPlayer().getUniqueId();
        for (long delay : JOIN_CHECKS) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player p = Bukkit.getPlayer(id);
                if (p != null) refresh(p, PackDetect.Source.JOIN);
            }, delay);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Forgetting the pack belief means a rejoin starts as unpacked until detection says
        // otherwise.
        packed.remove(event.getPlayer().getUniqueId());
        clear(event.getPlayer()); // bar/board list
    }

    /** Reads the pack status; must survive the call being missing or failing on this server. */
    void refresh(Player p, PackDetect.Source source) {
        PlayerResourcePackStatusEvent.Status status;
        try {
            status = p.getResourcePackStatus();
        } catch (RuntimeException | LinkageError e) {
            return; // nothing proven; leave the last known state alone
        }
        apply(p, PackDetect.loaded(status), source);
    }

    /** One place that acts, so the log line and the reaction agree by construction. */
    private void apply(Player p, Boolean answer, PackDetect.Source source) {
        UUID id = p.getUniqueId();
        boolean was = packed.contains(id);
        boolean now = PackDetect.next(was, answer);
        // Nothing happens, not even a log line, unless the state flips, so repeated sweeps with
        // the same answer stay silent.
        if (was == now) return;
        if (now) packed.add(id); else packed.remove(id);
        plugin.getLogger().info(PackDetect.logLine(p.getName(), now, source));
        // Clear both channels so the next show paints the right one.
        clear(p);
        // The listener runs after packed is updated and the HUD is cleared, so hasPack already
        // reports the new state.
        onChange.accept(p, now);
    }

    /** How the timer lines are laid out on screen. */
    record Layout(HudRules.Side side, int offset, int topOffset, int max,
            String header, String boardTitle) {}

    /** Render the current brews. An empty list clears this player's HUD. */
    void show(Player p, List<Line> lines, Layout layout) {
        if (lines.isEmpty()) { clear(p); return; }
        List<HudRules.Entry> entries = new ArrayList<>();
        // Maps entry key to category for colouring. Two lines sharing a key end up with the
        // category of the later one.
        Map<String, Recipe.Category> kinds = new HashMap<>();
        for (Line l : lines) {
            entries.add(l.entry());
            kinds.put(l.entry().key(), l.category());
        }
        // HudRules.lines trims to layout.max and reports the overflow as more.
        HudRules.Lines shown = HudRules.lines(entries, layout.max());
        // The full list size is passed as brewCount, so the header counts every brew, including
        // ones cut off the display.
        if (packed.contains(p.getUniqueId())) showBars(p, shown, kinds, layout, lines.size());
        else showBoard(p, shown, kinds, layout.boardTitle());
    }

    /** True while this player is believed to have the pack. */
    boolean hasPack(Player p) { return packed.contains(p.getUniqueId()); }

    /** Hide this player's bossbars and give back the main scoreboard if ours is shown. */
    void clear(Player p) {
        othersSeen.remove(p.getUniqueId());
        List<BossBar> mine = bars.remove(p.getUniqueId());
        if (mine != null) for (BossBar bar : mine) p.hideBossBar(bar);
        Scoreboard board = boards.remove(p.getUniqueId());
        boardLines.remove(p.getUniqueId());
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // Switches back to the main scoreboard only if ours is still the displayed one, so a board
        // set by something else is left alone.
        if (board != null && manager != null && p.getScoreboard() == board) {
            p.setScoreboard(manager.getMainScoreboard());
        }
    }

    /**
     * Drops records without sending anything to the client. Unlike clear, it leaves othersSeen and
     * the packed set untouched.
     */
    void forget(UUID id) { bars.remove(id); boards.remove(id); boardLines.remove(id); }

    // ── Pack players: Bossbars ───────────────────────────────────────────

    private void showBars(Player p, HudRules.Lines shown, Map<String, Recipe.Category> kinds,
            Layout layout, int brewCount) {
        List<Component> titles = new ArrayList<>();
        // Titles are laid out as topOffset empty spacer bars, then the header, then one bar per
        // shown entry, then a +n bar for entries cut off. For example, topOffset 1, two shown
        // entries and 3 more give 5 titles.
        for (int i = 0; i < layout.topOffset(); i++) titles.add(Component.empty());
        String header = HudRules.header(layout.header(), brewCount);
        titles.add(aligned(Component.text(header, NamedTextColor.GOLD), HudRules.width(header), layout));
        for (HudRules.Entry e : shown.shown()) {
            // Grey bullet, brew name in its category colour, then the time left.
            Component text = Component.text("• ", NamedTextColor.GRAY)
                    .append(Component.text(e.name(), colour(kinds.get(e.key()))))
                    .append(Component.text("  " + HudRules.time(e.secondsLeft()), NamedTextColor.WHITE));
            // Width is measured on the plain bullet-line text, because padding is computed from
            // text rather than from the coloured component.
            titles.add(aligned(text, HudRules.width(HudRules.bulletLine(e)), layout));
        }
        if (shown.more() > 0) {
            String more = "• +" + shown.more();
            titles.add(aligned(Component.text(more, NamedTextColor.GRAY), HudRules.width(more), layout));
        }

        List<BossBar> mine = bars.computeIfAbsent(p.getUniqueId(), id -> new ArrayList<>());

        // When foreign bossbars appear, hide and re-show ours so they stay
        // together in our own order after the new ones.
        Set<BossBar> others = new HashSet<>();
        for (BossBar bar : p.activeBossBars()) if (!mine.contains(bar)) others.add(bar);
        Set<BossBar> before = othersSeen.put(p.getUniqueId(), others);
        // Only newly appeared foreign bars trigger the reshow; bars that merely vanished keep
        // containsAll true. On the first pass before is null, so nothing is reshuffled.
        if (before != null && !before.containsAll(others) && !mine.isEmpty()) {
            for (BossBar bar : mine) p.hideBossBar(bar);
            for (BossBar bar : mine) p.showBossBar(bar);
        }

        // Bars are reused by index and renamed only when the title differs. Extra titles get new
        // bars and surplus bars are hidden from the end, so an unchanged list sends nothing.
        for (int i = 0; i < titles.size(); i++) {
            if (i < mine.size()) {
                if (!Objects.equals(mine.get(i).name(), titles.get(i))) mine.get(i).name(titles.get(i));
            } else {
                // Progress 0 keeps the bar itself empty, so only the title is visible.
                BossBar bar = BossBar.bossBar(titles.get(i), 0f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
                mine.add(bar);
                p.showBossBar(bar);
            }
        }
        while (mine.size() > titles.size()) p.hideBossBar(mine.remove(mine.size() - 1));
    }

    /**
     * Pad a bossbar title to its anchor, around the real text.
     *
     * The padding is drawn with the pack's spacer font; the text itself
     * stays in the default font.
     */
    static Component aligned(Component text, int width, Layout layout) {
        // HudRules.pad splits the space to the anchor into spacer runs before and after the text.
        // A side with zero width adds nothing.
        HudRules.Pad pad = HudRules.pad(width, layout.offset(), layout.side());
        Component out = Component.empty();
        if (pad.before() > 0) out = out.append(Component.text(HudRules.spacer(pad.before())).font(FONT));
        // The text's font is set explicitly to the default, so the spacer font used for the
        // padding never applies to it.
        out = out.append(text.font(Key.key("minecraft", "default")));
        if (pad.after() > 0) out = out.append(Component.text(HudRules.spacer(pad.after())).font(FONT));
        return out;
    }

    /** The pack glyph for a timer row, by the kind of brew it tracks. */
    static char icon(Recipe.Category kind) {
        // A null category uses the same glyph as POWER.
        if (kind == null) return '\ue310';
        return switch (kind) {
            case NORMAL -> '\ue311';
            case NEGATIVE -> '\ue312';
            case SECRET -> '\ue313';
            case POWER -> '\ue310';
        };
    }

    /** The text colour for a brew category. */
    static TextColor colour(Recipe.Category kind) {
        // A null category falls back to a fixed RGB colour instead of one of the named colours.
        if (kind == null) return TextColor.color(0xFFA040);
        return switch (kind) {
            case NORMAL -> NamedTextColor.GREEN;
            case NEGATIVE -> NamedTextColor.RED;
            case SECRET -> NamedTextColor.GRAY;
            case POWER -> NamedTextColor.LIGHT_PURPLE;
        };
    }

    // ── Without the pack: colour-coded sidebar ───────────────────────────

    private void showBoard(Player p, HudRules.Lines shown, Map<String, Recipe.Category> kinds, String title) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // Without a scoreboard manager nothing is painted, and the player keeps whatever board
        // they have.
        if (manager == null) return;
        Scoreboard main = manager.getMainScoreboard();
        Scoreboard board = boards.get(p.getUniqueId());
        Scoreboard current = p.getScoreboard();
        // Someone else's board is not ours to replace.
        if (current != main && (board == null || current != board)) return;
        // The board is created once per player, with a blank number format so the sidebar shows
        // names without scores.
        if (board == null) {
            board = manager.getNewScoreboard();
            Objective o = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY, Component.text(title, NamedTextColor.GOLD));
            o.setDisplaySlot(DisplaySlot.SIDEBAR);
            o.numberFormat(NumberFormat.blank());
            boards.put(p.getUniqueId(), board);
        }
        // Teams are mirrored on every paint, so changes made on the main board carry over while
        // ours is shown.
        mirrorTeams(main, board);
        Objective o = board.getObjective(OBJECTIVE);
        List<Component> lines = new ArrayList<>();
        for (HudRules.Entry e : shown.shown()) {
            lines.add(Component.text(e.name() + " ", colour(kinds.get(e.key())))
                    .append(Component.text(HudRules.time(e.secondsLeft()), NamedTextColor.GRAY)));
        }
        if (shown.more() > 0) lines.add(Component.text("+" + shown.more(), NamedTextColor.GRAY));
        // A sidebar that lost lines must lose their entries, or the stale row stays on screen.
        int before = boardLines.getOrDefault(p.getUniqueId(), 0);
        // Row i gets score ENTRIES.length - i, so the first line has the highest score and sits at
        // the top; eleven rows get 11 down to 1. Lines past the eleventh are dropped.
        for (int i = 0; i < lines.size() && i < ENTRIES.length; i++) {
            Score score = o.getScore(ENTRIES[i]);
            score.setScore(ENTRIES.length - i);
            score.customName(lines.get(i));
        }
        // Resets rows from the new count up to the previous one. For example, 5 lines before and 3
        // now resets entries 3 and 4.
        for (int i = lines.size(); i < before && i < ENTRIES.length; i++) board.resetScores(ENTRIES[i]);
        boardLines.put(p.getUniqueId(), lines.size());
        // Only switch to our board from the main one.
        if (current == main) p.setScoreboard(board);
    }

    /** Copy every team of the main board into ours and drop our teams the main board no longer has,
     so name tags and team colours look the same while our board is shown. */
    private static void mirrorTeams(Scoreboard main, Scoreboard board) {
        // Collects the main board's team names for the stale-team pass below.
        Set<String> names = new HashSet<>();
        for (Team from : main.getTeams()) {
            names.add(from.getName());
            Team to = board.getTeam(from.getName());
            if (to == null) to = board.registerNewTeam(from.getName());
            // Write only on a difference, so unchanged values are not re-sent.
            if (!Objects.equals(to.prefix(), from.prefix())) to.prefix(from.prefix());
            if (!Objects.equals(to.suffix(), from.suffix())) to.suffix(from.suffix());
            // Only named colours are copied. A main team without a colour leaves our copy's colour
            // unchanged.
            if (from.hasColor() && from.color() instanceof NamedTextColor named
                    && (!to.hasColor() || !named.equals(to.color()))) to.color(named);
            for (Team.Option option : Team.Option.values()) {
                if (to.getOption(option) != from.getOption(option)) to.setOption(option, from.getOption(option));
            }
            Set<String> want = from.getEntries();
            // Entries are synced both ways. Our entry list is copied before iterating because
            // removeEntry changes it.
            for (String entry : new ArrayList<>(to.getEntries())) if (!want.contains(entry)) to.removeEntry(entry);
            for (String entry : want) if (!to.hasEntry(entry)) to.addEntry(entry);
        }
        // The team set is copied before iterating because unregister changes it.
        for (Team stale : new ArrayList<>(board.getTeams())) {
            if (!names.contains(stale.getName())) stale.unregister();
        }
    }
}
