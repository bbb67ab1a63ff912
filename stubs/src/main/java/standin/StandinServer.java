/*
 * Stand-in server: loads the plugin as Paper would (plugin.yml from the classpath, a data folder
 * under plugins/, onEnable), then reads console lines that run commands and act out what players
 * do, as events, until "stop" or the end of input, and disables the plugin before it exits.
 * Everything the plugin sends a player is printed with the player's name. Time passes only on
 * "tick" and "wait".
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Makes the server and its world, then loads and enables the plugin from plugin.yml in start(),
 * which captures the start output and prints it again. Each console or run() line is split on runs
 * of spaces and dispatched by its first word to Actions or to tab completion. When the second word
 * starts with a slash, the line goes instead to a plugin command found by name or alias. run()
 * swaps standard output for the call, and logToStdout sends every log record to the current
 * System.out, so the returned text holds the line's log. stop() lets players quit before disabling
 * the plugin and cancelling its tasks.
 */
public final class StandinServer {
    private final Server server = new Server();
    private final World world = server.createWorld("world");
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Actions actions;
    private JavaPlugin plugin;
    private String startLog = "";

    private StandinServer() {
        actions = new Actions(server, world);
    }

    public static void main(String[] args) throws Exception {
        StandinServer s = start(new File("."));
        s.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        s.stop();
    }

    /** Starts a server whose run folder is the given one, with the plugin loaded and enabled. */
    public static StandinServer start(File runFolder) throws Exception {
        logToStdout();
        StandinServer s = new StandinServer();
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            s.load(runFolder);
        } finally {
            System.setOut(old);
        }
        s.startLog = buf.toString(StandardCharsets.UTF_8);
        System.out.print(s.startLog);
        return s;
    }

    /** What the start printed: the server log of loading and enabling the plugin. */
    public String startLog() { return startLog; }

    /** The enabled plugin, for tests that reach its managers. */
    public JavaPlugin plugin() { return plugin; }

    /** Runs one console line and gives back what it printed, log lines included. */
    public String run(String line) {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run(line.split(" +"), line);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Log lines go to whatever standard output is at the time, so a line's output holds its log. */
    private static void logToStdout() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        SimpleFormatter format = new SimpleFormatter() {
            @Override
            public String format(LogRecord r) {
                String text = "[log " + r.getLevel() + "] " + (r.getLoggerName() == null ? "" : "[" + r.getLoggerName() + "] ")
                        + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        };
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                System.out.print(format.format(r));
                System.out.flush();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Reads plugin.yml, makes the main class with its data folder, and enables it. */
    @SuppressWarnings("unchecked")
    private void load(File runFolder) throws Exception {
        File pluginsFolder = new File(runFolder, "plugins");
        File properties = new File(runFolder, "server.properties");
        if (!properties.exists()) Files.writeString(properties.toPath(), "resource-pack=\n");
        server.loadUserCache(new File(runFolder, "usercache.txt"));
        Map<String, Object> yml;
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the classpath");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        PluginMeta meta = new PluginMeta(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        plugin = (JavaPlugin) Class.forName(meta.getMainClass()).getConstructor().newInstance();
        Object declared = yml.get("commands");
        if (declared instanceof Map<?, ?> m) {
            m.forEach((label, body) -> {
                List<String> aliases = new ArrayList<>();
                if (body instanceof Map<?, ?> b && b.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
                commands.put(String.valueOf(label), new PluginCommand(String.valueOf(label), aliases, plugin));
            });
        }
        File data = new File(pluginsFolder, name);
        data.mkdirs();
        plugin.init(meta, data, commands);
        Logger.getLogger("Minecraft").info("Loading " + name + " v" + meta.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Error occurred while enabling " + name, e);
        }
    }

    /** Lets the players leave, disables the plugin and stops its tasks. */
    public void stop() {
        for (Player p : new ArrayList<>(server.getOnlinePlayers())) actions.quit(p.getName());
        if (plugin != null && plugin.isEnabled()) plugin.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        Logger.getLogger("Minecraft").info("Stopped");
    }

    private void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            // Trailing spaces are kept: "tab" reads one as asking for the next word.
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.strip().equals("stop")) return;
            try {
                run(line.split(" +"), line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                Logger.getLogger("Minecraft").log(Level.WARNING, "console line failed: " + line, e);
            }
            System.out.flush();
        }
    }

    private void run(String[] w, String line) {
        switch (w[0]) {
            case "join" -> actions.join(w[1], Arrays.asList(w).subList(2, w.length));
            case "quit" -> actions.quit(w[1]);
            case "tick" -> actions.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1, false);
            case "wait" -> actions.tick((int) Math.round(Double.parseDouble(w[1]) * 20), true);
            case "tab" -> complete(sender(w[1]), w[2].substring(1), line.substring(line.indexOf(w[2]) + w[2].length()));
            case "give" -> actions.give(w[1], w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "hold" -> actions.hold(w[1], Integer.parseInt(w[2]));
            case "inv" -> actions.inventory(w[1]);
            case "set" -> actions.set(xyz(w, 1), w[4], Arrays.asList(w).subList(5, w.length));
            case "block" -> actions.block(xyz(w, 1));
            case "tp" -> actions.teleport(w[1], new Location(world, d(w[2]), d(w[3]), d(w[4]),
                    w.length > 5 ? (float) d(w[5]) : 0, w.length > 6 ? (float) d(w[6]) : 0));
            case "use" -> actions.use(w[1], xyz(w, 2), w.length > 5 ? w[5] : "UP",
                    w.length > 8 ? new double[] {d(w[6]), d(w[7]), d(w[8])} : null);
            case "air" -> actions.air(w[1]);
            case "break" -> actions.breakBlock(w[1], xyz(w, 2));
            case "useon" -> actions.useOn(w[1], w[2]);
            case "hit" -> actions.hit(w[1], w[2]);
            case "consume" -> actions.consume(w[1]);
            case "jump" -> actions.jump(w[1]);
            case "sneak" -> actions.sneak(w[1], w[2].equals("on"));
            case "chat" -> actions.chat(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).strip());
            case "pack" -> actions.pack(w[1], w[2]);
            case "view" -> actions.view(w[1]);
            case "click" -> actions.click(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "close" -> actions.player(w[1]).closeInventory();
            case "entities" -> actions.entities(w.length > 1 ? d(w[1]) : -1);
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) {
                    command(sender(w[0]), w[1].substring(1), line.substring(line.indexOf(w[1]) + w[1].length()).strip());
                } else {
                    System.out.println("! unknown console line; see the README for the lines the stand-in reads");
                }
            }
        }
    }

    private CommandSender sender(String who) {
        return who.equals("console") ? server.getConsoleSender() : actions.player(who);
    }

    private PluginCommand find(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        for (PluginCommand c : commands.values()) if (c.getName().equals(l) || c.getAliases().contains(l)) return c;
        return null;
    }

    private void command(CommandSender sender, String label, String rest) {
        PluginCommand c = find(label);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // Arguments are split on runs of spaces, so doubled spaces give no empty arguments. Bukkit
        // splits on single spaces, where "a  b" yields an empty argument between the two words.
        c.execute(sender, label, rest.isEmpty() ? new String[0] : rest.split(" +"));
    }

    private void complete(CommandSender sender, String label, String rest) {
        PluginCommand c = find(label);
        // A trailing space asks for the next word, as a client does.
        String[] args = rest.strip().isEmpty() ? new String[] {""} : rest.stripLeading().split(" +", -1);
        System.out.println("completions: " + (c == null ? List.of() : c.tabComplete(sender, label, args)));
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static int[] xyz(String[] w, int from) {
        return new int[] {Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2])};
    }

    /** Used by the actions to find the world's one material by name. */
    static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

}
