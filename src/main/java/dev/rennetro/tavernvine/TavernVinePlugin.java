/*
 * Bukkit entry point that wires the brewery and vineyard managers, a JSON store, the resource pack
 * sender, the keeper rig and the two commands, all around one shared StandaloneHost. Enable builds
 * these parts in a fixed order and sets started only at the very end. Disable tears them down,
 * persisting only when that flag was set, and closes the store after the managers. The host exists
 * from construction, so its manager getters return null until enable assigns them.
 */
package dev.rennetro.tavernvine;

import dev.rennetro.drinks.brewery.BreweryCommand;
import dev.rennetro.drinks.brewery.BreweryManager;
import dev.rennetro.drinks.brewery.BreweryStore;
import dev.rennetro.drinks.command.DrinkCommand;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.drinks.vineyard.VineyardCommand;
import dev.rennetro.drinks.vineyard.VineyardManager;
import dev.rennetro.drinks.vineyard.VineyardStore;
import dev.rennetro.tavernvine.fx.IceFx;
import dev.rennetro.tavernvine.store.JsonStore;
import dev.rennetro.tavernvine.text.Messages;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tavern & Vine as a standalone plugin: the brewery and the vineyard, storing their data in JSON
 * files in the plugin's data folder.
 */
public final class TavernVinePlugin extends JavaPlugin {
    private final StandaloneHost host = new StandaloneHost(this);
    private Messages messages;
    private JsonStore store;
    private VineyardManager vineyard;
    private BreweryManager brewery;
    private PackSender pack;
    private KeeperRig keeperRig;

    /** Whether {@link #onEnable} finished: a disable that ran before that must not persist. */
    private boolean started;

    @Override
    public void onEnable() {
        IceFx.init(getLogger());
        // Writes the bundled config only when none exists yet, before ConfigUpgrade.apply works on
        // it.
        saveDefaultConfig();
        ConfigUpgrade.apply(this);
        host.probe();

        // An unset language key falls back to "en".
        messages = new Messages(this, getConfig().getString("language", "en"));
        store = new JsonStore(getDataFolder().toPath(), getLogger());

        // The pack before the managers, so drinks get the right look from the start.
        pack = new PackSender(this);
        DrinkLook.builtin().setPackEnabled(pack.modelsOn());
        getServer().getPluginManager().registerEvents(pack, this);
        keeperRig = new KeeperRig(this);
        // When models switch on later, the look flag follows and keepers in the world are dressed
        // again; the rig is already built just above.
        pack.onModelsOn(() -> {
            DrinkLook.builtin().setPackEnabled(true);
            keeperRig.dressAll();
        });

        vineyard = new VineyardManager(host, messages, new VineyardStore(store));
        vineyard.start();
        getServer().getPluginManager().registerEvents(vineyard, this);

        brewery = new BreweryManager(host, messages, new BreweryStore(store));
        brewery.start();
        getServer().getPluginManager().registerEvents(brewery, this);

        // The rig's listener is registered only when start reports success.
        if (keeperRig.start()) {
            getServer().getPluginManager().registerEvents(keeperRig, this);
        }

        bind("brew", new BreweryCommand(host, messages));
        bind("vin", new VineyardCommand(host, messages));

        store.startupFinished();
        // Set last, so an exception anywhere above leaves started false and the disable that
        // follows skips persisting.
        started = true;
        getLogger().info("Tavern & Vine " + getPluginMeta().getVersion()
                + ": brewery " + (brewery.settings().enabled() ? "on" : "off")
                + ", vineyard " + (vineyard.settings().enabled() ? "on" : "off")
                + ", pack " + pack.mode().name().toLowerCase(Locale.ROOT)
                + ", tavern keepers dressed " + keeperRig.dressed() + ".");
    }

    @Override
    public void onDisable() {
        // A disable after an incomplete enable must not write: memory holds only defaults then.
        boolean persist = started;
        // Each null check covers a disable after an enable that failed before that field was
        // assigned.
        if (keeperRig != null) keeperRig.stop();
        if (vineyard != null) {
            // Each shutdown is caught separately, so a failing vineyard still lets the brewery
            // shut down and the store close.
            try {
                vineyard.shutdown(persist);
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "the vineyard did not shut down cleanly", e);
            }
        }
        if (brewery != null) {
            try {
                brewery.shutdown(persist);
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "the brewery did not shut down cleanly", e);
            }
        }
        // Last of all, after the managers have handed over their writes.
        if (store != null) store.close();
        // Cleared so a repeated disable without a new enable does not persist again.
        started = false;
    }

    private void bind(String name, DrinkCommand command) {
        // Null when plugin.yml lacks the command; that command is then skipped with a warning
        // instead of failing the enable.
        PluginCommand registered = getCommand(name);
        if (registered == null) {
            getLogger().warning("plugin.yml declares no /" + name + " command");
            return;
        }
        // Always returns true, so Bukkit never falls back to printing usage text.
        registered.setExecutor((sender, cmd, label, args) -> {
            command.execute(sender, args);
            return true;
        });
        registered.setTabCompleter((sender, cmd, alias, args) -> {
            List<String> out = command.complete(sender, args);
            // A null completion becomes an empty list, so nothing is suggested.
            return out == null ? List.of() : out;
        });
    }

    public BreweryManager brewery() { return brewery; }

    public VineyardManager vineyard() { return vineyard; }

    /** The keeper rig; null before enable. */
    KeeperRig keeperRig() { return keeperRig; }
}
