/*
 * Constants shared across the plugin, in a holder that cannot be instantiated.
 */
package dev.rennetro.drinks;

/**
 * The one place the plugin's public identity lives: its display name, the
 * namespace of every item key and recipe it registers, and its primary
 * permission.
 *
 * <p>Renaming {@link #NS} is a breaking change for servers that already run
 * the plugin: every key saved in existing worlds points at the old namespace.
 */
public final class DrinkBrand {

    /** The English brand name embedded in admin-facing labels and messages. */
    public static final String NAME = "Tavern & Vine";
    /** The NamespacedKey namespace for every item, recipe, and model id. */
    public static final String NS = "tavernvine";
    /**
     * Derived from NS, so it follows any namespace change; with the current value it reads
     * tavernvine.admin.
     */
    public static final String ADMIN_PERMISSION = NS + ".admin";

    private DrinkBrand() {}
}
