/*
 * The pure rules of beer drunkenness: the tiers a level falls into by the configured thresholds,
 * the sideways drift and melee miss chance per tier, the safety checks for pushing a player,
 * putting them to sleep or dropping their held item, and the chat garbling. Nothing here keeps
 * state; the vodka pranks share the push rule.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.vineyard.Tipsy;

import java.util.Locale;
import java.util.Random;

/**
 * Drunkenness tiers and what each allows.
 */
public final class DrunkRules {

    private DrunkRules() {}

    /** The tiers, from sober up; the order is the strength order. */
    enum Tier {
        SOBER, TIPSY, MERRY, TOASTED, DRUNK, WASTED;

        /** The tier's short name for the HUD, e.g. brewery.drunk-tier.tipsy. */
        String nameKey() {
            return "brewery.drunk-tier." + name().toLowerCase(Locale.ROOT);
        }

        boolean atLeast(Tier other) {
            return ordinal() >= other.ordinal();
        }
    }

    /** The level each tier starts at. */
    public record Thresholds(int tipsy, int merry, int toasted, int drunk, int wasted) {

        /** One level per mug, one level lost per decay step. */
        public static Thresholds defaults() {
            return new Thresholds(2, 4, 6, 8, 10);
        }
    }

    /** The highest tier whose threshold the level reaches; levels of 0 and below are sober. */
    static Tier tier(int level, Thresholds t) {
        if (level <= 0) return Tier.SOBER;
        if (level >= t.wasted()) return Tier.WASTED;
        if (level >= t.drunk()) return Tier.DRUNK;
        if (level >= t.toasted()) return Tier.TOASTED;
        if (level >= t.merry()) return Tier.MERRY;
        return level >= t.tipsy() ? Tier.TIPSY : Tier.SOBER;
    }

    /** Sideways push strength (blocks per tick) of a stagger; none below MERRY. */
    static double drift(Tier tier) {
        return switch (tier) {
            case SOBER, TIPSY -> 0.0;
            case MERRY -> 0.1;
            case TOASTED -> 0.18;
            case DRUNK -> 0.26;
            case WASTED -> 0.34;
        };
    }

    /**
     * A push may land where at most one block of open air lies below the target (drop counts the
     * passable blocks from the target down, so 1 is level ground) and no lava is near.
     */
    public static boolean pushAllowed(int drop, boolean lava) {
        return !lava && drop <= 2;
    }

    /** Falling asleep only on the ground, out of lava and deep water. */
    static boolean sleepAllowed(boolean onGround, boolean inLava, boolean deepWater) {
        return onGround && !inLava && !deepWater;
    }

    /** A held item drops only onto solid ground at most one block down, away from lava. */
    static boolean dropAllowed(boolean landingSolid, int drop, boolean lava) {
        return landingSolid && drop <= 1 && !lava;
    }

    /** Slurred chat: the tipsy letter swaps of the vineyard. */
    static String garble(String message, Random random) {
        return Tipsy.scramble(message, random);
    }

    /**
     * A melee miss: from TOASTED up, half, all and one and a half times the configured percent
     * against a roll in [0, 1).
     */
    static boolean misses(Tier tier, int missPercent, double roll) {
        double weight = Math.max(0, tier.ordinal() - Tier.MERRY.ordinal()) / 2.0;
        return roll < missPercent / 100.0 * weight;
    }
}
