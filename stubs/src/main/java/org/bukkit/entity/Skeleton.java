/* Stand-in for the Paper API: a skeleton. */
package org.bukkit.entity;

public class Skeleton extends AbstractSkeleton {
}
