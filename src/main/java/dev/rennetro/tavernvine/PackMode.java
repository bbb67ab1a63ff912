/*
 * Decides from configuration and evidence whether the pack's custom models are used, and supplies
 * the text the log line shows for each outcome. decide sets the mode at startup.
 * onPlayerPackLoaded is the only later transition: it moves WAITING to PLAYER_REPORTED and leaves
 * every other mode alone. describe gives the log text.
 */
package dev.rennetro.tavernvine;

import java.util.Locale;
import java.util.Properties;

/**
 * Whether the pack's models are in use, and the words for the log line. The
 * state machine is pure so the policy is testable without a server.
 */
enum PackMode {
    /** {@code resource-pack.send}: this plugin sends the pack. */
    SENT(true),
    /** served-elsewhere set true. */
    DECLARED(true),
    /** auto, and server.properties has a resource-pack entry. */
    SERVER_PROPERTIES(true),
    /** auto, and a client reported a pack successfully loaded. */
    PLAYER_REPORTED(true),
    /** auto, with no evidence of a pack yet. */
    WAITING(false),
    /** served-elsewhere set false. */
    OFF(false);

    /**
     * Fixed per constant; four modes turn models on and two leave them off.
     */
    private final boolean models;

    PackMode(boolean models) {
        this.models = models;
    }

    /** Whether the pack's models are in use in this mode. */
    boolean models() {
        return models;
    }

    /**
     * Our send first, then served-elsewhere, then server.properties.
     * Unrecognised served-elsewhere values read as auto.
     */
    static PackMode decide(boolean sends, String servedElsewhere, Properties serverProperties) {
        // Sending wins, so served-elsewhere and server.properties are not read at all.
        if (sends) return SENT;
        // Null reads as auto; trimming and lower-casing let " Yes " match yes.
        String v = servedElsewhere == null ? "auto" : servedElsewhere.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals("yes") || v.equals("on")) return DECLARED;
        // Anything outside the six listed words, auto included, falls through to
        // server.properties.
        if (v.equals("false") || v.equals("no") || v.equals("off")) return OFF;
        // Missing properties read the same as having no resource-pack entry.
        String pack = serverProperties == null ? null : serverProperties.getProperty("resource-pack");
        // A blank entry such as resource-pack= counts as no pack.
        return (pack != null && !pack.isBlank()) ? SERVER_PROPERTIES : WAITING;
    }

    /** The first loaded-pack report turns WAITING into PLAYER_REPORTED. */
    PackMode onPlayerPackLoaded() {
        // No other mode moves, so this can change the mode at most once.
        return this == WAITING ? PLAYER_REPORTED : this;
    }

    /** The reason for the log line. */
    String describe() {
        // An exhaustive switch expression, so adding a constant without a case fails to compile.
        return switch (this) {
            case SENT -> "pack sent by this plugin (resource-pack.send): models on";
            case DECLARED -> "pack served elsewhere (resource-pack.served-elsewhere: true): models on";
            case SERVER_PROPERTIES -> "server.properties sends a resource-pack (served-elsewhere: auto): models on";
            case PLAYER_REPORTED -> "a player's client reported a server pack loaded (served-elsewhere: auto): models on";
            case WAITING -> "no pack sent nor declared (served-elsewhere: auto): vanilla looks until a player's client reports a server pack loaded";
            case OFF -> "no pack (resource-pack.served-elsewhere: false): vanilla looks";
        };
    }
}
