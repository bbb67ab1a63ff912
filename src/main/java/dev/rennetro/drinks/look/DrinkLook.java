/*
 * Applies item-model and custom-model-data tint components to ItemStacks through a swappable
 * Backend. The static methods forward every call to the volatile backend field, which starts as
 * the single Builtin instance and can be replaced through use. Builtin applies pack models and
 * tints only while its pack flag is on, which is set through builtin().setPackEnabled;
 * vanillaModel applies regardless. Every decoration goes through run. A missing API switches that
 * kind of decoration off for the rest of the process, while any other error only skips the one
 * call.
 */
package dev.rennetro.drinks.look;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * How this module dresses its items: item models and custom model data
 * tints. The host can install its own {@link Backend} through {@link #use};
 * otherwise the {@link Builtin} one is used.
 */
public final class DrinkLook {

    /**
     * Each method returns an ItemStack; Builtin changes the given stack in place and returns that
     * same object, decorated or not.
     */
    public interface Backend {
        boolean packEnabled();
        ItemStack packModel(ItemStack item, String path, Logger logger);
        ItemStack packTint(ItemStack item, int rgb, Logger logger);
        ItemStack packTints(ItemStack item, int[] rgb, Logger logger);
        ItemStack vanillaModel(ItemStack item, String path, Logger logger);
        String modelOf(ItemStack item);
    }

    /**
     * The default backend, using Paper's data components directly.
     *
     * <p>Pack models and tints are only applied while the pack is enabled.
     */
    public static final class Builtin implements Backend {

        /** The two levers; each can be switched off on its own. */
        private static final String MODEL = "model";
        /**
         * These strings are the keys in off and said. packTint and packTints share TINT, so a
         * LinkageError in either one switches off both.
         */
        private static final String TINT = "tint";

        /**
         * Volatile, so a flag set on one thread is seen by threads that build items.
         */
        private volatile boolean pack;

        /**
         * Holds the levers switched off after a LinkageError. Nothing shown ever removes an entry,
         * so only a fresh instance starts with them on.
         */
        private final Set<String> off =
            ConcurrentHashMap.newKeySet();
        /**
         * Holds the levers that have already logged a warning. It is shared by both kinds of
         * failure.
         */
        private final Set<String> said =
            ConcurrentHashMap.newKeySet();

        /**
         * Package-private, so code outside this package can reach only the BUILTIN instance,
         * through builtin().
         */
        Builtin() {}

        public void setPackEnabled(boolean enabled) {
            this.pack = enabled;
        }

        @Override
        public boolean packEnabled() {
            return pack;
        }

        @Override
        public ItemStack packModel(ItemStack item, String path, Logger logger) {
            // The pack check comes before the null checks, so with the pack off a null item is
            // simply returned as null.
            if (!pack) return item;
            if (item == null || path == null) return item;
            if (item.getType().isAir()) return item;
            // key(path) runs inside the Runnable. A malformed path therefore throws inside run, is
            // caught as a RuntimeException, and warns once, while the model lever stays on.
            run(MODEL, () -> item.setData(DataComponentTypes.ITEM_MODEL, key(path)), logger);
            return item;
        }

        @Override
        public ItemStack packTint(ItemStack item, int rgb, Logger logger) {
            if (!pack) return item;
            if (item == null) return item;
            if (item.getType().isAir()) return item;
            // The 0xFFFFFF mask drops any alpha byte, so Color.fromRGB does not reject the value:
            // 0x80FF0000 becomes 0xFF0000.
            run(TINT, () -> item.setData(
                DataComponentTypes.CUSTOM_MODEL_DATA,
                CustomModelData.customModelData()
                    .addColor(Color.fromRGB(rgb & 0xFFFFFF))
                    .build()
            ), logger);
            return item;
        }

        @Override
        public ItemStack packTints(ItemStack item, int[] rgbs, Logger logger) {
            if (!pack) return item;
            // An empty array returns the item as it is and does not clear tints already on it.
            if (item == null || rgbs == null || rgbs.length == 0) return item;
            if (item.getType().isAir()) return item;
            run(TINT, () -> {
                var cmd = CustomModelData.customModelData();
                // The colours are added in array order. The built component replaces the whole
                // CUSTOM_MODEL_DATA, so any earlier values on it are dropped.
                for (int rgb : rgbs) cmd.addColor(Color.fromRGB(rgb & 0xFFFFFF));
                item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, cmd.build());
            }, logger);
            return item;
        }

        @Override
        public ItemStack vanillaModel(ItemStack item, String path, Logger logger) {
            // There is no pack check here: vanilla models apply whether or not the pack is
            // enabled.
            if (item == null || path == null) return item;
            if (item.getType().isAir()) return item;
            run(MODEL, () -> item.setData(DataComponentTypes.ITEM_MODEL, key(path)), logger);
            return item;
        }

        @Override
        public String modelOf(ItemStack item) {
            if (item == null || item.getType().isAir()) return null;
            try {
                Key key = item.getData(DataComponentTypes.ITEM_MODEL);
                // For example, a model set from "foo:bar" reads back as "foo:bar".
                return key == null ? null : key.asString();
            } catch (RuntimeException | LinkageError ignored) {
                // Either way, "no model".
                return null;
            }
        }

        /**
         * Runs one decoration. A {@code LinkageError} switches its lever off
         * until restart; a {@code RuntimeException} only skips this one run.
         * Each lever warns at most once.
         */
        private void run(String lever, Runnable decoration, Logger logger) {
            if (off.contains(lever)) return;
            // A null logger falls back to the named logger, so the warnings still appear
            // somewhere.
            var log = logger != null ? logger : Logger.getLogger("Tavern & Vine");
            try {
                decoration.run();
            } catch (LinkageError missing) {
                // The lever is switched off before the warning, so any later call returns at the
                // off check without retrying.
                off.add(lever);
                // said.add is true only on the first call for a lever. If a RuntimeException has
                // already warned, a later LinkageError switches the lever off without logging
                // anything.
                if (said.add(lever)) {
                    log.warning("Tavern & Vine look: the '" + lever + "' decoration needs an "
                        + "API this server does not have (" + missing + "). It is switched off "
                        + "until the next restart; the drinks still work, they just look plainer. "
                        + "Said once.");
                }
            } catch (RuntimeException refused) {
                // Not switched off: the decoration is tried again next time,
                // only the warning is said once.
                if (said.add(lever)) {
                    log.warning("Tavern & Vine look: this server refused the '" + lever
                        + "' decoration (" + refused + "). It is skipped wherever that happens. "
                        + "Said once.");
                }
            }
        }

        private static NamespacedKey key(String path) {
            // fromString returns null for text that is not a valid id, such as one containing a
            // space. A path without a colon takes the minecraft namespace.
            var key = NamespacedKey.fromString(path);
            if (key == null) {
                throw new IllegalArgumentException("'" + path + "' is not a namespaced id");
            }
            return key;
        }
    }

    /**
     * The single Builtin instance. use(null) and builtin() both refer back to it.
     */
    private static final Builtin BUILTIN = new Builtin();

    // The backend in use; the host may install its own through use().
    private static volatile Backend backend = BUILTIN;

    private DrinkLook() {
    }

    /** Installs the host's backend; {@code null} goes back to the built-in one. */
    public static void use(Backend look) {
        // A null argument puts BUILTIN back in place.
        backend = look == null ? BUILTIN : look;
    }

    /** This module's own backend. */
    public static Builtin builtin() {
        return BUILTIN;
    }

    public static boolean packEnabled() {
        // The backend is read on every call, so a backend installed through use takes effect on
        // the next call.
        return backend.packEnabled();
    }

    public static ItemStack packModel(ItemStack item, String path, Logger logger) {
        return backend.packModel(item, path, logger);
    }

    public static ItemStack packTint(ItemStack item, int rgb, Logger logger) {
        return backend.packTint(item, rgb, logger);
    }

    public static ItemStack packTints(ItemStack item, int[] rgbs, Logger logger) {
        return backend.packTints(item, rgbs, logger);
    }

    public static ItemStack vanillaModel(ItemStack item, String path, Logger logger) {
        return backend.vanillaModel(item, path, logger);
    }

    public static String modelOf(ItemStack item) {
        return backend.modelOf(item);
    }
}
