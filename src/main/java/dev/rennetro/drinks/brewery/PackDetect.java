/*
 * Folds a Bukkit resource-pack status into a three-way answer: loaded, not loaded, or no answer
 * yet. The method next merges each answer into a running boolean verdict, so statuses that are not
 * final leave the verdict as it was. logLine formats that verdict for the console, naming the
 * source of the answer.
 */
package dev.rennetro.drinks.brewery;

import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * Resource-pack status helpers: folds a status into loaded / not loaded /
 * no answer, and formats the log line.
 */
final class PackDetect {

    private PackDetect() {
    }

    /** Where a status answer was read. */
    enum Source {
        /** A {@code PlayerResourcePackStatusEvent}. */
        EVENT("event"),
        /** The status read at join. */
        JOIN("join-status"),
        /** The status read by the periodic check. */
        SWEEP("periodic-status");

        private final String label;

        Source(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /** True when loaded, false when refused or failed, null when there is no answer yet. */
    static Boolean loaded(PlayerResourcePackStatusEvent.Status status) {
        if (status == null) return null;
        // Matching on name() strings means a name missing from the server's enum simply never
        // matches, and the code holds no compile-time reference to those constants.
        return switch (status.name()) {
            case "SUCCESSFULLY_LOADED" -> Boolean.TRUE;
            case "DECLINED", "FAILED_DOWNLOAD", "DISCARDED", "INVALID_URL",
                    "FAILED_RELOAD" -> Boolean.FALSE;
            // Any other status is not a final answer yet.
            default -> null;
        };
    }

    /** No answer keeps the previous verdict; an answer replaces it. */
    static boolean next(boolean was, Boolean answer) {
        // Unboxes a non-null answer: was true with a null answer stays true, and an answer of
        // FALSE gives false.
        return answer == null ? was : answer;
    }

    /** The console line for a pack verdict and where it came from. */
    static String logLine(String player, boolean loaded, Source source) {
        return "Tavern & Vine brewery: " + player + " pack = "
                + (loaded ? "loaded" : "none") + " (source: " + source.label() + ")";
    }
}
