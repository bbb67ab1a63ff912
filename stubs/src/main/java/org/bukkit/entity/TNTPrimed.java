/* Stand-in for the Paper API: lit TNT with a fuse. */
package org.bukkit.entity;

public class TNTPrimed extends Entity {
    private int fuseTicks = 80;
    private Entity source;
    private boolean incendiary;
    private float yield = 4;

    public int getFuseTicks() { return fuseTicks; }
    /**
     * Nothing counts this fuse down or explodes it at zero here, unlike the game.
     */
    public void setFuseTicks(int ticks) { this.fuseTicks = ticks; }
    public Entity getSource() { return source; }
    public void setSource(Entity source) { this.source = source; }
    public boolean isIncendiary() { return incendiary; }
    public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
