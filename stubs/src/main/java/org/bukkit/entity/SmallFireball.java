/* Stand-in for the Paper API: a small fireball. */
package org.bukkit.entity;

public class SmallFireball extends ProjectileEntity {
    private boolean incendiary = true;
    private float yield = 1;

    public boolean isIncendiary() { return incendiary; }
    public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
