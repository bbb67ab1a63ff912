/* Stand-in for the Paper API: a player dying. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {

    public PlayerDeathEvent(Player entity, List<ItemStack> drops) {
        super(entity, drops);
    }


    @Override
    public Player getEntity() { return (Player) super.getEntity(); }
    public Player getPlayer() { return getEntity(); }
}
