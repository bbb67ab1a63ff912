/*
 * The pure rules behind the client-only effect icons: the display mode (icons, the HUD list or
 * both) and the words that choose it, the icon slots and the vanilla effect each one borrows, the
 * family a power's icon falls in, what the sources want shown, and the plan that compares this
 * with what was last sent. The pack draws its own icons over the borrowed effects, so only effects
 * with no side effect on the client, and none that a beer, power, wine or vodka applies, are
 * borrowed; one the player really has is left alone.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.vineyard.WineKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * What the brew icons show and when they are sent.
 */
final class EffectRules {

    private EffectRules() {}

    /** Icons only, the HUD list only, or both. */
    enum Mode {
        EFFECTS, LIST, BOTH;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The /brew hud words (French, English, Italian); null when unknown. */
        static Mode parse(String s) {
            if (s == null) return null;
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "effets", "effects", "effetti" -> EFFECTS;
                case "liste", "list", "lista" -> LIST;
                case "les-deux", "both", "entrambi" -> BOTH;
                default -> null;
            };
        }

        /** The server default from brewery.hud-mode, EFFECTS when unset or unknown. */
        static Mode read(Function<String, String> cfg) {
            Mode m = parse(cfg.apply(BrewSettings.HUD_MODE_KEY));
            return m == null ? EFFECTS : m;
        }
    }

    /** One icon, shown through a vanilla effect (mob_effect id) the pack redraws. */
    enum Slot {
        DRUNK("instant_damage"), HANGOVER("unluck"), WINE("instant_health"), DEFECT("hero_of_the_village"),
        VODKA("raid_omen"), MOBILITY("wind_charged"), COMBAT("weaving"), SENSES("trial_omen"),
        HARVEST("infested"), FUN("oozing");

        private final String key;

        Slot(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }
    }

    /** The icon family of a power. */
    static Slot familyOf(Recipe.Power power) {
        if (power.cosmetic()) return Slot.FUN;
        return switch (power) {
            case FLIGHT, LEAP, GUST, BLINK, SPIDER, BALLOON, ABYSS, LEAD_FEET, SLIPPERY -> Slot.MOBILITY;
            case GIANT, TINY, TRUCE, GHAST, DRAGON_BREATH, SHELL, WITHER, RALLY, FROST, GRIP,
                 SECOND_WIND, NIGHT_WARD, LAVA, POWDER_KEG -> Slot.COMBAT;
            case WATCH, WISDOM, STEALTH, ALERT, MINER_EYE, MAD_COMPASS -> Slot.SENSES;
            case MAGNET, GREEN_THUMB, LUMBERJACK, ANGLER, CHICKEN_MAGNET, COOP -> Slot.HARVEST;
            default -> Slot.FUN;
        };
    }

    /** Every wine shares one icon; its tier is the amplifier. */
    static Slot wineSlot(WineKind kind) {
        return Slot.WINE;
    }

    /** Every wine defect shares one icon. */
    static Slot defectSlot(WineKind.Defect defect) {
        return Slot.DEFECT;
    }

    /** Levels up to 3 show I, 4-5 II, ... 10 and up V: one step per default tier (2, 4, 6, 8, 10). */
    static int drunkAmplifier(int level) {
        return Math.max(0, Math.min(4, level / 2 - 1));
    }

    /** Milliseconds as ticks, rounded up. */
    static int ticks(long ms) {
        return (int) Math.min(Integer.MAX_VALUE, (Math.max(0, ms) + 49) / 50);
    }

    /** The player's own choice, else the server default. */
    static Mode modeFor(Mode journal, Mode serverDefault) {
        return journal != null ? journal : serverDefault;
    }

    /** Icons need the pack and a mode other than LIST. */
    static boolean showsEffects(Mode mode, boolean hasPack) {
        return hasPack && mode != Mode.LIST;
    }

    /** The list shows unless icons alone were chosen and can be shown. */
    static boolean showsList(Mode mode, boolean hasPack) {
        return mode != Mode.EFFECTS || !hasPack;
    }

    record Want(long ms, int amplifier) {}

    record Sent(long ms, int amplifier, long sentAt) {}

    /** What the sources want shown; a slot keeps the strongest, then the longest, wish. */
    static final class Desired {
        private final Map<Slot, Want> wants = new EnumMap<>(Slot.class);

        void put(Slot slot, long ms, int amplifier) {
            // Nothing left to show (an expired hangover still in the map) is no wish.
            if (ms <= 0) return;
            Want had = wants.get(slot);
            if (had == null || amplifier > had.amplifier() || (amplifier == had.amplifier() && ms > had.ms())) {
                wants.put(slot, new Want(ms, amplifier));
            }
        }

        Map<Slot, Want> wants() {
            return wants;
        }
    }

    /** forget: drop the record only; remove: send a removal; send: send and record. */
    record Plan(List<Slot> forget, List<Slot> remove, Map<Slot, Want> send) {}

    /**
     * Compares the wishes with what was sent. A slot whose effect the player really has is never
     * sent nor removed (its record is only forgotten), so real effects are never overwritten. A
     * sent icon is sent again when its level changed or its time left drifted more than slackMs.
     */
    static Plan plan(Map<Slot, Want> want, Map<Slot, Sent> sent, Set<Slot> realEffects, long now, long slackMs) {
        Plan plan = new Plan(new ArrayList<>(), new ArrayList<>(), new EnumMap<>(Slot.class));
        for (Slot slot : Slot.values()) {
            Sent was = sent.get(slot);
            Want w = want.get(slot);
            long left = was == null ? 0 : was.ms() - (now - was.sentAt());
            if (realEffects.contains(slot)) {
                if (was != null) plan.forget().add(slot);
            } else if (w == null) {
                // An icon that ran out on the client needs no removal.
                if (was != null) (left > 0 ? plan.remove() : plan.forget()).add(slot);
            } else if (was == null || was.amplifier() != w.amplifier() || Math.abs(left - w.ms()) > slackMs) {
                plan.send().put(slot, w);
            }
        }
        return plan;
    }
}
