/*
 * Carries every data file that a vital load could read neither from itself nor from its backup out
 * of the load as one unchecked exception. Each Unreadable entry records the file, its backup, why
 * it failed and where its bytes were copied aside. The message is built from those entries when
 * the exception is created. Several exceptions can be merged with of so that all failures are
 * reported together.
 */
package dev.rennetro.tavernvine.store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One or more data files could be neither read nor replaced by their backup,
 * and the data they held exists nowhere else.
 *
 * <p>{@link JsonStore#loadVital} throws this before startup has finished, so
 * every such file is reported and nothing is written over it. The file is
 * then repaired or removed by hand.
 */
public final class CorruptStoreException extends RuntimeException {

    /**
     * One unreadable file. {@code problem} is why it could not be read, and
     * {@code backup} is its backup file, which could not be read either, or
     * null when there was none. {@code copies} is where the file's bytes were
     * kept aside, untouched; {@code copyFailure} is null when that copy was made.
     */
    public record Unreadable(String name, Path file, Path backup, String problem,
                             List<Path> copies, String copyFailure) {
        public Unreadable {
            // Null copies become an empty list, and the list is copied unmodifiable, so the record
            // cannot change after construction; List.copyOf also rejects a null element.
            copies = copies == null ? List.of() : List.copyOf(copies);
        }
    }

    private final List<Unreadable> files;

    public CorruptStoreException(List<Unreadable> files) {
        // The message is built from the argument as given, before the field is set, which is why
        // summary must handle null itself.
        super(summary(files));
        this.files = files == null ? List.of() : List.copyOf(files);
    }

    public List<Unreadable> files() {
        return files;
    }

    /**
     * Every failure collected, as a single exception, so the whole list is
     * reported at once.
     */
    public static CorruptStoreException of(List<CorruptStoreException> all) {
        List<Unreadable> merged = new ArrayList<>();
        // Order is kept: the first exception's files come first. An empty list gives an exception
        // carrying the generic message.
        for (CorruptStoreException each : all) {
            merged.addAll(each.files());
        }
        return new CorruptStoreException(merged);
    }

    private static String summary(List<Unreadable> files) {
        if (files == null || files.isEmpty()) {
            return "a Tavern & Vine data file could not be read";
        }
        StringBuilder out = new StringBuilder(
                "Tavern & Vine data file(s) could not be read, nor their backups, and they hold data nobody can rebuild:");
        for (Unreadable file : files) {
            out.append(' ').append(file.file()).append(" (").append(file.problem()).append(')');
            if (!file.copies().isEmpty()) {
                out.append(", copied to ").append(file.copies());
            }
            if (file.copyFailure() != null) {
                out.append(", NOT copied aside: ").append(file.copyFailure());
            }
            out.append(';');
        }
        out.append(" nothing has been written over them.");
        return out.toString();
    }
}
