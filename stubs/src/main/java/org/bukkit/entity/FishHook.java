/* Stand-in for the Paper API: a fishing hook and how long a bite takes. */
package org.bukkit.entity;

public class FishHook extends ProjectileEntity {
    private int minWait = 100;
    private int maxWait = 600;

    public int getMinWaitTime() { return minWait; }
    public int getMaxWaitTime() { return maxWait; }

    public void setWaitTime(int min, int max) {
        this.minWait = min;
        this.maxWait = max;
    }
}
