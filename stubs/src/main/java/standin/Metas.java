/*
 * Stand-in server: the item metas handed out for each material. Every one also carries wear, as
 * in the game, so each is Damageable.
 */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public final class Metas {
    private Metas() {
    }

    public static ItemMeta blank(Material type) {
        return switch (type) {
            case POTION, SPLASH_POTION, LINGERING_POTION -> new Potion(type);
            case FIREWORK_ROCKET -> new Firework(type);
            default -> new Plain(type);
        };
    }

    static final class Plain extends ItemMeta implements Damageable {
        Plain(Material type) {
            super(type);
        }
    }

    static final class Potion extends PotionMeta implements Damageable {
        Potion(Material type) {
            super(type);
        }
    }

    static final class Firework extends FireworkMeta implements Damageable {
        Firework(Material type) {
            super(type);
        }
    }
}
