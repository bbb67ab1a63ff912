/*
 * Persists named values as pretty-printed JSON files in one directory and reads them back, falling
 * back to a backup when the main file cannot be decoded. A save either writes in place under the
 * name's lock or becomes a Job that is coalesced per name in a queue and written by drain on one
 * writer lane; this happens for saveSnapshot and for saves inside a deferWrites window. Every
 * write carries a global sequence number, so an older write never replaces a newer file. Reads
 * take the same lock and first write any job still waiting for the name. Unreadable files are
 * copied aside and may lock their name against saves, and close writes whatever is still waiting.
 */
package dev.rennetro.tavernvine.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import dev.rennetro.drinks.store.DrinkStore;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link DrinkStore} that writes JSON files into a data folder.
 *
 * <p>Files are written through a temporary file moved over the original, and
 * the previous version is kept as a {@code .bak}, so a crash mid-write cannot
 * leave one truncated. Saves are either written in place or queued and written
 * on a single writer lane.
 */
public final class JsonStore implements DrinkStore {

    private static final Logger LOGGER = Logger.getLogger(JsonStore.class.getName());
    /**
     * Second resolution, so two quarantines of one file within the same second share a base name;
     * quarantine resolves that clash with a numbered suffix.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Writes UUIDs as plain JSON strings. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(UUID.class, new TypeAdapter<UUID>() {
                @Override
                public void write(JsonWriter out, UUID value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.toString());
                    }
                }

                @Override
                public UUID read(JsonReader in) throws IOException {
                    // A JSON null reads as a null UUID instead of failing.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // A malformed string makes UUID.fromString throw IllegalArgumentException,
                    // which tryRead catches and reports as the file's problem.
                    return UUID.fromString(in.nextString());
                }
            })
            .create();

    private final Path dataDir;
    private final Logger log;

    /** Stamps the names of quarantined copies. */
    private final Clock clock;

    /**
     * Names whose file could not be read and must not be written over. A locked
     * name's saves are refused until the process restarts.
     */
    private final Set<String> locked = ConcurrentHashMap.newKeySet();

    /** The locked names a refusal has already been reported for, so each is reported once. */
    private final Set<String> lockReported = ConcurrentHashMap.newKeySet();

    /** Recoveries from a backup that have already been reported, for the same reason. */
    private final Set<String> rescueReported = ConcurrentHashMap.newKeySet();

    /** How many saves have been refused. */
    private final AtomicInteger refused = new AtomicInteger();

    /**
     * Whether startup has finished. Before it, an unreadable vital file fails the
     * load with a {@link CorruptStoreException}; after it, the file is locked and
     * its defaults are returned.
     */
    private volatile boolean started;

    /** Whether every save is refused, leaving the files on disk untouched. */
    private volatile boolean frozen;

    // --- Queued writes ----------------------------------------------------
    //
    // Queued jobs are written on one lane: the executor handed in, or a
    // store-owned single thread created on first use. A failed background write
    // is kept and retried at the next enqueue and at flush.

    /** Global admission sequence, so later saves of a name always win on disk. */
    private final AtomicLong sequence = new AtomicLong();

    /** One name's disk-order state, under its own lock so only SAME-NAME writes serialise. */
    private static final class NameState {
        /**
         * Taken by every write and every read of the name. Only flush waits on it with a time
         * limit; everywhere else it blocks until free.
         */
        final ReentrantLock lock = new ReentrantLock();

        /** Highest sequence this name's file holds. */
        long lastSeq;

        /** What this name's file was last seen to hold, so an unchanged rewrite is skipped. */
        byte[] digest;

        /** Size and mtime recorded with that digest, so the skip only happens when both are unchanged. */
        long size;
        FileTime mtime;
    }

    /**
     * Entries are never removed, so a name's lastSeq and digest live as long as the store.
     */
    private final ConcurrentHashMap<String, NameState> states = new ConcurrentHashMap<>();

    /** A write to perform: the name, its admission sequence, and the value or JSON tree to write. */
    private record Job(String name, long seq, Object value) {}

    /**
     * Guards queue, failed, inFlight and drainScheduled together. It is held only for map updates,
     * never while a file is written. Where both are needed, the name lock is always taken first
     * and the monitor second (save, read, writeLocked), and flush and drain release the monitor
     * before locking a name.
     */
    private final Object monitor = new Object();

    /** Per name, the job that will carry that name to disk next. Only ever one job per name. Under {@link #monitor}. */
    private final LinkedHashMap<String, Job> queue = new LinkedHashMap<>();

    /** Jobs whose write failed: retained, not lost; requeued at the next enqueue and written by a flush. Under {@link #monitor}. */
    private final Map<String, Job> failed = new HashMap<>();

    /** Jobs the drain has taken and not yet finished. Under {@link #monitor}. */
    private final Map<String, Job> inFlight = new HashMap<>();

    /** True while a drain is scheduled or running. Under {@link #monitor}. */
    private boolean drainScheduled;

    /** Names whose background write failure has already been reported, so a persistent bad disk logs once, not each save. */
    private final Set<String> failureReported = ConcurrentHashMap.newKeySet();

    /** The writer lane: the one handed in, or one created lazily on first use. */
    private volatile Executor laneExecutor;

    /** True only while the lane is one the store created: the sole lane {@link #close} shuts down. */
    private volatile boolean ownExecutor;

    /** The store-owned lane's thread, once one exists: the handle {@link #close} joins. */
    private volatile Thread writerThread;

    /** Claims {@link #close} exactly once. */
    private final AtomicBoolean closed = new AtomicBoolean();

    /** Counts the {@linkplain #deferWrites open windows} of the calling thread: nonzero means saves go through the queue rather than writing in place. */
    private final ThreadLocal<int[]> deferDepth = ThreadLocal.withInitial(() -> new int[1]);

    /** Seam: called with the name immediately before a file is written. An exception models that save failing. */
    private volatile WriteHook writeHook;

    @FunctionalInterface
    interface WriteHook {
        void beforeWrite(String name) throws IOException;
    }

    /** Seam: runs after the drain takes each job and before it is written. */
    private volatile Runnable afterPollHook;

    /** How reading one file turned out: the value, or why there is none. */
    private record Attempt<T>(T value, String problem) {
        /**
         * A null value always counts as a failure, so a successful attempt never carries null.
         */
        boolean ok() { return value != null; }
    }

    /**
     * @param dataDir directory the JSON files are written to (created if missing).
     */
    public JsonStore(Path dataDir) {
        this(dataDir, LOGGER);
    }

    /**
     * @param dataDir directory the JSON files are written to (created if missing).
     * @param logger  sink for the store's warnings; null falls back to the class logger.
     */
    public JsonStore(Path dataDir, Logger logger) {
        this(dataDir, logger, Clock.systemDefaultZone());
    }

    /** The clock stamps quarantined copies; null falls back to the system clock. */
    JsonStore(Path dataDir, Logger logger, Clock clock) {
        this(dataDir, logger, clock, null);
    }

    /**
     * @param writer the writer lane; null means a store-owned lane created on first use,
     *               which {@link #close} shuts down. A lane handed in is never shut down here.
     */
    JsonStore(Path dataDir, Logger logger, Clock clock, Executor writer) {
        // Set before anything can throw, so close() never meets a half-built instance.
        this.laneExecutor = writer;
        this.dataDir = dataDir;
        this.log = logger == null ? LOGGER : logger;
        this.clock = clock == null ? Clock.systemDefaultZone() : clock;
        try {
            // createDirectories also succeeds when the folder already exists. A failure is
            // rethrown unchecked because the constructor declares no exceptions.
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create data directory: " + dataDir, e);
        }
    }

    /**
     * Marks startup as finished: from now on an unreadable vital file is locked
     * and read as its defaults instead of failing the load.
     */
    public void startupFinished() {
        // Nothing in this class sets the flag back, so from here on a vital failure locks the name
        // and returns defaults instead of throwing.
        this.started = true;
    }

    /** Refuses every save from now on, leaving the files on disk untouched. */
    public void refuseAllWrites() {
        // No method clears the flag. Frozen saves are counted in refused, but unlike locked names
        // they are never logged.
        this.frozen = true;
    }

    /** True once this name's file was found unreadable and is kept from being written over. */
    public boolean isLocked(String name) {
        return locked.contains(name);
    }

    /** How many saves have been refused this run. */
    public int refusedWrites() {
        return refused.get();
    }

    @Override
    public <T> void save(String name, T data) {
        // A refused save is dropped silently for the caller, and only the counter and a one-time
        // log record it.
        if (refuse(name)) return;
        // Inside a deferWrites window: take a JSON tree of the value now, so the
        // queued job is detached from the live state, and write it on the lane.
        if (deferDepth.get()[0] > 0 && !closed.get()) {
            // The tree is taken only when the window is open and the store is not closed. After
            // close no drain would run, so a deferred save falls through to the in-place path
            // below.
            JsonElement tree = GSON.toJsonTree(data);
            // The sequence is fixed at admission, so a later in-place save of the same name gets a
            // larger number and wins.
            enqueue(new Job(name, sequence.incrementAndGet(), tree));
            return;
        }
        // In-place path: written synchronously.
        long seq = sequence.incrementAndGet();
        // The sequence was taken before serializing, so racing saves are ordered by call time, not
        // lock order. Example: A gets 5 and B gets 6; if B locks first and writes, A then finds 5
        // <= 6 and returns without writing.
        byte[] bytes = serialize(data); // before taking the name lock, so Gson never runs inside it
        NameState st = state(name);
        st.lock.lock();
        try {
            // This write is newer than anything waiting for the name, so that stale
            // job is dropped before it can reach the file.
            dropOlderWaiting(name, seq);
            if (seq <= st.lastSeq) return; // a newer write already reached the file
            try {
                writeFile(name, st, bytes);
            } catch (IOException e) {
                // A failed in-place save is not kept for retry. The exception goes to the caller,
                // and lastSeq and the waiting jobs already dropped stay as they are.
                throw new UncheckedIOException("Could not save '" + name + "' to " + dataDir, e);
            }
            st.lastSeq = seq;
            failureReported.remove(name); // healed: a later failure is news again
        } finally {
            st.lock.unlock();
        }
    }

    /**
     * Queues a write of a snapshot the caller will not mutate; a burst of saves
     * coalesces to the newest snapshot per name. The order is fixed at admission
     * and applied under the name's lock, so this never regresses a file that an
     * in-place {@link #save} already wrote newer.
     */
    public <T> void saveSnapshot(String name, T snapshot) {
        if (refuse(name)) return;
        // The snapshot object itself is queued and serialized only when written, so it must not be
        // mutated after this call.
        Job job = new Job(name, sequence.incrementAndGet(), snapshot);
        // After close nothing drains the queue: write it now instead.
        if (closed.get()) {
            // recheck is false because refuse was just checked above. This still orders against
            // lastSeq under the name's lock.
            writeJob(job, false);
            return;
        }
        enqueue(job);
    }

    /**
     * Opens a window on the calling thread in which saves are queued and written
     * on the writer lane rather than in place. Close the returned
     * {@link Deferral} to end it.
     */
    public Deferral deferWrites() {
        // The Deferral holds this thread's counter array itself, so windows nest: two opens need
        // two closes before saves write in place again.
        int[] depth = deferDepth.get();
        depth[0]++;
        return new Deferral(depth);
    }

    /** Closes one {@linkplain #deferWrites write window}; closing twice is harmless. */
    public static final class Deferral implements AutoCloseable {
        private final int[] depth;
        /**
         * Guards against a double decrement, which would otherwise leave the counter below zero
         * and shorten an enclosing window.
         */
        private boolean done;

        private Deferral(int[] depth) {
            this.depth = depth;
        }

        @Override
        public void close() {
            if (done) return;
            done = true;
            depth[0]--;
        }
    }

    public void flush() {
        List<Job> jobs;
        synchronized (monitor) {
            // The waiting work is copied under the monitor and written outside it, so enqueue and
            // drain are not blocked by file writes during a flush.
            jobs = new ArrayList<>(queue.values());
            queue.clear();
            // Failed and in-flight work is waiting too: both left the queue.
            // The newer job of a name wins.
            List<Job> others = new ArrayList<>(failed.values());
            // An in-flight job may be written twice, by the drain and here. Whichever takes the
            // name lock second finds its sequence <= lastSeq and returns, provided the first write
            // succeeded.
            others.addAll(inFlight.values());
            for (Job j : others) {
                // A linear search per job keeps one job per name. Example: with x queued at seq 9
                // and x failed at seq 7, the queued job stays; had the failed one been seq 11, it
                // would replace it.
                int at = -1;
                for (int k = 0; k < jobs.size(); k++) {
                    if (jobs.get(k).name().equals(j.name())) { at = k; break; }
                }
                if (at < 0) jobs.add(j);
                else if (jobs.get(at).seq() < j.seq()) jobs.set(at, j);
            }
            // inFlight is left alone: the drain still owns those jobs and removes them itself.
            failed.clear();
        }
        // A name whose write still holds its lock is waited for only until the
        // deadline; its job is then kept for a later retry.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(FLUSH_WAIT_SECONDS);
        for (int i = 0; i < jobs.size(); i++) {
            Job job = jobs.get(i);
            NameState st = state(job.name());
            boolean got;
            try {
                // The remaining wait shrinks as earlier names take time, and Math.max keeps it at
                // zero past the deadline. Later busy names are then tried once without waiting.
                got = st.lock.tryLock(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The jobs not yet written have left the queue: keep them for a retry.
                for (Job rest : jobs.subList(i, jobs.size())) keepForRetry(rest);
                return;
            }
            if (!got) {
                log.severe("Tavern & Vine data: " + mainFile(job.name())
                        + " is still being written after " + FLUSH_WAIT_SECONDS
                        + " s - its latest snapshot is not written.");
                keepForRetry(job);
                continue;
            }
            try {
                // recheck is true: the name may have been locked, or the store frozen, since the
                // job was queued.
                writeLocked(job, st, true);
            } finally {
                st.lock.unlock();
            }
        }
    }

    /**
     * How long {@link #flush} waits on a name's write in progress, and
     * {@link #close()} on the store-owned lane, before going on.
     */
    private static final long FLUSH_WAIT_SECONDS = 30;

    public void close() {
        // Exactly once: a second close neither shuts the lane down again nor writes twice.
        if (!closed.compareAndSet(false, true)) return;
        // Empty the store's own lane first, bounded, then write what is left here.
        if (ownExecutor && laneExecutor instanceof ExecutorService service) {
            service.shutdown();
            try {
                // Shutdown lets already submitted drains finish. Only the time limit bounds how
                // long close waits for them.
                if (!service.awaitTermination(FLUSH_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    log.warning("Tavern & Vine data: the store's writer thread is still busy after "
                            + FLUSH_WAIT_SECONDS + " s; writing what is left from here.");
                }
                Thread t = writerThread;
                // awaitTermination ends when the tasks are done; the join waits for the thread
                // itself to exit, for at most five seconds.
                if (t != null) t.join(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Writes what the lane left behind, together with failed and in-flight jobs. Once closed
        // is set, saveSnapshot writes directly and deferred saves write in place.
        flush();
    }

    /** The name's disk-order state (created on first use). */
    private NameState state(String name) {
        // computeIfAbsent makes concurrent first uses of a name share one NameState, and so one
        // lock.
        return states.computeIfAbsent(name, n -> new NameState());
    }

    /**
     * True when a save of this name must not be written: every save while the
     * store is frozen, and saves of a locked name, which are reported once.
     */
    private boolean refuse(String name) {
        if (frozen) {
            refused.incrementAndGet();
            return true;
        }
        if (!locked.contains(name)) return false;
        refused.incrementAndGet();
        // add returns true only the first time for a name, so the severe message appears once per
        // name per run while refused keeps counting.
        if (lockReported.add(name)) {
            log.severe("Tavern & Vine data: NOT writing " + mainFile(name)
                    + " - it could not be read, so it is kept exactly as it is. Whatever changed in it since"
                    + " then will not be saved until the file is repaired or removed and the server restarted.");
        }
        return true;
    }

    /** The value encoded as UTF-8 JSON. */
    private static byte[] serialize(Object data) {
        // A queued save is already a JSON tree (see save): printing it is enough.
        String json = data instanceof JsonElement tree
                ? GSON.toJson(tree) : GSON.toJson(data);
        // UTF-8 here matches the UTF-8 reader in tryRead.
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Places the job in the queue, replacing any waiting one for the name, moves
     * failed jobs back into the queue, and schedules the drain if none is scheduled.
     */
    private void enqueue(Job job) {
        boolean start = false;
        synchronized (monitor) {
            // One job per name: a second save replaces the waiting job. Because the key already
            // exists, LinkedHashMap keeps the name's original place in the drain order.
            queue.put(job.name(), job);
            Iterator<Job> it = failed.values().iterator();
            while (it.hasNext()) {
                Job old = it.next();
                it.remove();
                queue.putIfAbsent(old.name(), old); // never displace a fresher save
            }
            // Only the caller that flips the flag submits a drain, so at most one is scheduled at
            // a time.
            if (!drainScheduled) {
                drainScheduled = true;
                start = true;
            }
        }
        if (start) { // false when a drain is already scheduled - it will take this job too
            try {
                // A lane that refuses work sends the drain to the calling thread, which runs it to
                // an empty queue and then resets drainScheduled.
                executor().execute(this::drain);
            } catch (RejectedExecutionException e) {
                // The lane is gone: drain on the calling thread instead.
                drain();
            }
        }
    }

    /**
     * The lane, created at the first queued write when none was handed over: a
     * single daemon thread, which {@link #close} shuts down and joins.
     */
    private Executor executor() {
        // Double-checked creation: the volatile read avoids the monitor once a lane exists, and
        // the second read inside the monitor stops two threads from each creating one.
        Executor e = laneExecutor;
        if (e == null) {
            synchronized (monitor) {
                e = laneExecutor;
                if (e == null) {
                    e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "TavernVine-store-writer");
                        // Daemon, so a lane that was never closed does not keep the process alive,
                        // and unwritten jobs would then be lost at exit.
                        t.setDaemon(true);
                        writerThread = t;
                        return t;
                    });
                    // Only this branch sets ownExecutor, so close never shuts down a lane handed
                    // to the constructor.
                    ownExecutor = true;
                    laneExecutor = e;
                }
            }
        }
        return e;
    }

    /** Writes queued jobs one at a time until the queue is empty. */
    private void drain() {
        while (true) {
            Job job;
            synchronized (monitor) {
                Iterator<Job> it = queue.values().iterator();
                if (!it.hasNext()) {
                    // The flag is reset in the same monitor hold that found the queue empty. An
                    // enqueue after this sees false and schedules a new drain, and one before it
                    // had its job taken here.
                    drainScheduled = false;
                    return;
                }
                // Moved to inFlight inside the monitor, so takeWaiting and flush never
                // see a job that has left the queue but is not yet in flight.
                job = it.next();
                it.remove();
                inFlight.put(job.name(), job);
            }
            try {
                Runnable hook = afterPollHook;
                if (hook != null) hook.run();
                // recheck is true: refusal is decided at write time, so a name locked after
                // enqueue is not written.
                writeJob(job, true);
            } catch (Throwable t) {
                // Logged and skipped, so one job's failure does not stop the drain.
                log.log(Level.SEVERE, "Tavern & Vine data: the store's writer failed on "
                        + job.name(), t);
            } finally {
                synchronized (monitor) {
                    // The two-argument remove clears the entry only if it still holds this job,
                    // leaving any other job under the name in place.
                    inFlight.remove(job.name(), job);
                }
            }
        }
    }

    /** Writes one job under its name's lock. On a write failure the job is kept for a retry. */
    private void writeJob(Job job, boolean recheck) {
        NameState st = state(job.name());
        st.lock.lock();
        try {
            writeLocked(job, st, recheck);
        } finally {
            st.lock.unlock();
        }
    }

    private void writeLocked(Job job, NameState st, boolean recheck) {
        String name = job.name();
        if (recheck && refuse(name)) return; // checked at write time, not at enqueue time
        if (job.seq() <= st.lastSeq) return; // a newer write already reached the file
        try {
            // Serialized here, under the name lock. A queued snapshot object is read at this
            // moment, not when it was enqueued.
            writeFile(name, st, serialize(job.value()));
            st.lastSeq = job.seq();
            failureReported.remove(name);
        } catch (IOException | RuntimeException e) {
            if (failureReported.add(name)) { // reported once, not every save
                log.log(Level.WARNING, "Tavern & Vine data: could not write " + mainFile(name)
                        + " in the background (" + e + ") - it is kept and tried again at the next save and at shutdown.", e);
            }
            keepForRetry(job);
        }
    }

    /**
     * Keeps a job among the failed ones for a later retry - unless a job for the
     * name is already queued, or a newer one is already kept.
     */
    private void keepForRetry(Job job) {
        synchronized (monitor) {
            if (queue.containsKey(job.name())) return; // a fresher save is already waiting
            Job known = failed.get(job.name());
            // At most one failed job per name, the newest. An older failure arriving later does
            // not replace it.
            if (known == null || known.seq() < job.seq()) failed.put(job.name(), job);
        }
    }

    /** Discards the name's jobs ordered before {@code seq}, from both the queue and the failed ones. */
    private void dropOlderWaiting(String name, long seq) {
        synchronized (monitor) {
            Job waiting = queue.get(name);
            // Only older jobs go. Example: a save with seq 7 removes a queued seq 4, while a
            // queued seq 8 admitted after it stays. In-flight jobs are left to the sequence check
            // in writeLocked.
            if (waiting != null && waiting.seq() < seq) queue.remove(name);
            Job lost = failed.get(name);
            if (lost != null && lost.seq() < seq) failed.remove(name);
        }
    }

    /**
     * Takes the name's newest waiting job - queued, failed or in flight - so a
     * load can write it first. Queued and failed jobs are removed; an in-flight
     * one stays.
     */
    private Job takeWaiting(String name) {
        synchronized (monitor) {
            // Example: queued seq 10, failed seq 8 and in-flight seq 12 give the seq 12 job. It
            // stays in inFlight for the drain to remove, and the second writer of it returns on
            // the sequence check.
            Job newest = queue.remove(name);
            Job lost = failed.remove(name);
            if (lost != null && (newest == null || lost.seq() > newest.seq())) newest = lost;
            Job busy = inFlight.get(name);
            if (busy != null && (newest == null || busy.seq() > newest.seq())) newest = busy;
            return newest;
        }
    }

    private void writeFile(String name, NameState st, byte[] pretty) throws IOException {
        Path main = mainFile(name);
        Path tmp = tmpFile(name);
        Path bak = bakFile(name);
        // A byte-identical rewrite of an unchanged file is skipped.
        byte[] digest = sha256(pretty);
        // The skip needs the digest to match and the file to still show the size and mtime
        // recorded after the last write. A file touched on disk since then is rewritten even when
        // the bytes are the same.
        if (st.digest != null && Arrays.equals(st.digest, digest)) {
            try {
                BasicFileAttributes attrs = Files.readAttributes(main, BasicFileAttributes.class);
                if (attrs.size() == st.size && attrs.lastModifiedTime().equals(st.mtime)) return;
            } catch (NoSuchFileException e) {
                // The file is gone, so it is written again.
            }
        }
        // The digest is cleared before anything can fail, so a write that breaks part way leaves
        // no record that could skip the next attempt.
        st.digest = null;
        WriteHook hook = writeHook;
        if (hook != null) hook.beforeWrite(name);
        // TRUNCATE_EXISTING overwrites a temporary file left by an earlier interrupted write.
        Files.write(tmp, pretty, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        // Keep the previous version as a backup so a future decode failure has somewhere to fall back to.
        if (Files.exists(main)) {
            // Copied, not moved, so the main file stays in place until the move replaces it. The
            // backup is always the version just before this write.
            Files.copy(main, bak, StandardCopyOption.REPLACE_EXISTING);
        }
        moveIntoPlace(tmp, main);
        try {
            // If the attributes cannot be read, the digest stays null and the next write of the
            // same bytes is not skipped.
            BasicFileAttributes attrs = Files.readAttributes(main, BasicFileAttributes.class);
            st.digest = digest;
            st.size = attrs.size();
            st.mtime = attrs.lastModifiedTime();
        } catch (IOException e) {
            st.digest = null;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is an algorithm every Java platform must provide, so the catch below is not
            // expected to run.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs a hook run after the drain takes each job, or clears it with null. */
    void setAfterPollHook(Runnable hook) {
        afterPollHook = hook;
    }

    /** Installs the {@link WriteHook}, or clears it with null. */
    void setWriteHook(WriteHook hook) {
        writeHook = hook;
    }

    // ---- load ----------------------------------------------------------

    @Override
    public <T> T load(String name, Class<T> type, Supplier<T> defaultSupplier) {
        // load and loadVital differ only in the vital flag, which decides whether an unreadable
        // file with no readable backup throws during startup or locks the name.
        return read(name, type, defaultSupplier, false);
    }

    @Override
    public <T> T load(String name, TypeToken<T> type, Supplier<T> defaultSupplier) {
        return read(name, type.getType(), defaultSupplier, false);
    }

    public <T> T loadVital(String name, Class<T> type, Supplier<T> defaultSupplier) {
        return read(name, type, defaultSupplier, true);
    }

    public <T> T loadVital(String name, TypeToken<T> type, Supplier<T> defaultSupplier) {
        return read(name, type.getType(), defaultSupplier, true);
    }

    private <T> T read(String name, Type type, Supplier<T> defaultSupplier, boolean vital) {
        // Under the name's lock, a job still waiting for this name is written
        // first, so the read sees the latest save rather than stale bytes on disk.
        NameState st = state(name);
        st.lock.lock();
        try {
            // A taken job is written before the read. If the name is refused, the job is neither
            // written nor put back; if the write fails, the job goes to failed and the read sees
            // the older bytes on disk.
            Job waiting = takeWaiting(name);
            if (waiting != null) writeLocked(waiting, st, true);
            return readLocked(name, type, defaultSupplier, vital);
        } finally {
            st.lock.unlock();
        }
    }

    private <T> T readLocked(String name, Type type, Supplier<T> defaultSupplier, boolean vital) {
        Path main = mainFile(name);
        // A missing main file means defaults even when a backup exists. The backup is consulted
        // only when the main file exists but cannot be read.
        if (!Files.exists(main)) {
            return defaultSupplier.get();
        }

        Attempt<T> fromMain = tryRead(main, type);
        if (fromMain.ok()) return fromMain.value();

        Path bak = bakFile(name);
        // A missing backup comes back as an attempt with the problem "absent", so it falls through
        // to the case below.
        Attempt<T> fromBak = tryRead(bak, type);
        if (fromBak.ok()) {
            // Recovered from the backup; the unreadable main file is copied aside.
            // A failed copy is reported but not fatal here.
            Quarantine kept = quarantine(List.of(main));
            // Reported once per name per run, however often the same recovery repeats.
            if (rescueReported.add(name)) {
                log.warning("Tavern & Vine data: " + main + " could not be read ("
                        + fromMain.problem() + "); its backup " + bak.getFileName()
                        + " was loaded instead, one save older." + kept.said());
            }
            return fromBak.value();
        }

        // Neither the file nor its backup could be read: both are copied aside
        // before defaults stand in for them.
        boolean hasBak = Files.exists(bak);
        // The backup is copied aside only when it exists. If it is absent, quarantine would report
        // it as a failure because it is not a regular file.
        Quarantine kept = quarantine(hasBak ? List.of(main, bak) : List.of(main));
        String backupSaid = hasBak ? ", nor its backup" : " and there is no backup";
        if (vital) {
            // A vital file is never written over while the server runs.
            locked.add(name);
            if (!started) {
                // The name is already locked when this throws, so even if the caller catches it,
                // later saves of the name are refused.
                throw new CorruptStoreException(List.of(new CorruptStoreException.Unreadable(
                        name, main, hasBak ? bak : null, fromMain.problem(), kept.copies(), kept.failure())));
            }
            // After startup: defaults, while the lock keeps them from being written over the file.
            log.severe("Tavern & Vine data: " + main + " could not be read (" + fromMain.problem() + ")"
                    + backupSaid + ", and it holds data nobody can rebuild." + kept.said()
                    + " It is LOCKED: nothing will be written over it while the server runs, and what it"
                    + " held reads as empty until then. Stop the server and repair the file (or remove it,"
                    + " knowing that what it held is gone).");
            // Defaults are returned while the name stays locked, so saving them is refused and the
            // file on disk is kept.
            return defaultSupplier.get();
        }
        // When the file could not be copied aside, it is locked so the next save cannot erase it.
        if (kept.failure() != null) locked.add(name);
        // When the copy succeeded, the name is not locked, and the next save replaces the
        // unreadable file with the defaults.
        log.warning("Tavern & Vine data: " + main + " could not be read (" + fromMain.problem() + ")"
                + backupSaid + "; it starts again from its defaults." + kept.said()
                + (kept.failure() == null
                        ? " The next save replaces the unreadable file; the copy stays."
                        : " It will NOT be written over until the server restarts."));
        return defaultSupplier.get();
    }

    /** Reads one file: the value, or why there is none. */
    private <T> Attempt<T> tryRead(Path file, Type type) {
        if (!Files.exists(file)) return new Attempt<>(null, "absent");
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // fromJson with a Reader reads the whole file. Syntax and type errors surface as
            // RuntimeExceptions caught below.
            T parsed = GSON.fromJson(reader, type);
            // Gson returns null for an empty file, not an exception, so treat that as unreadable too.
            return parsed == null
                    ? new Attempt<>(null, "the file is empty")
                    : new Attempt<>(parsed, null);
        } catch (IOException | RuntimeException e) {
            // The problem reads as the exception's simple class name, followed by ": " and its
            // message when there is one.
            return new Attempt<>(null, e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /** Where the unreadable originals were copied, and - when a copy failed - why. */
    private record Quarantine(List<Path> copies, String failure) {
        String said() {
            // Returns an empty string when nothing was copied and nothing failed, so callers can
            // append it unconditionally.
            if (copies.isEmpty() && failure == null) return "";
            StringBuilder out = new StringBuilder();
            if (!copies.isEmpty()) {
                out.append(" Its bytes are kept, untouched, in ");
                // Example: two copies give " Its bytes are kept, untouched, in <first> and
                // <second>."
                for (int i = 0; i < copies.size(); i++) out.append(i == 0 ? "" : " and ").append(copies.get(i));
                out.append('.');
            }
            if (failure != null) out.append(" It could NOT be copied aside (").append(failure).append(").");
            return out.toString();
        }
    }

    /**
     * Copies unreadable files aside as {@code <file>.corrupt-<stamp>}, reusing an
     * earlier copy of the same bytes. Returns the copies and, when any copy
     * failed, the reasons.
     */
    private Quarantine quarantine(List<Path> files) {
        List<Path> copies = new ArrayList<>(files.size());
        String failure = null;
        // One stamp per call, so the main file and its backup quarantined together share the same
        // stamp.
        String stamp = LocalDateTime.now(clock).format(STAMP);
        for (Path file : files) {
            try {
                if (!Files.isRegularFile(file)) {
                    throw new IOException(file.getFileName() + " is not a regular file");
                }
                // An earlier copy of these same bytes is reused rather than copied again.
                Path already = alreadyKept(file);
                // A file that stays corrupt across loads is copied once, not at every load.
                if (already != null) { copies.add(already); continue; }
                String base = file.getFileName() + ".corrupt-" + stamp;
                Path target = dataDir.resolve(base);
                // Never overwrite an existing copy: a taken name gets a numbered suffix.
                for (int n = 2; Files.exists(target); n++) {
                    target = dataDir.resolve(base + "-" + n);
                }
                // Without REPLACE_EXISTING, a target that appears after the check makes the copy
                // fail, and that is recorded as a failure, not overwritten.
                Files.copy(file, target);
                copies.add(target);
            } catch (IOException | RuntimeException e) {
                failure = (failure == null ? "" : failure + "; ") + file.getFileName() + ": " + e;
            }
        }
        return new Quarantine(List.copyOf(copies), failure);
    }

    /** An existing copy of these very bytes, or null when there is none. */
    private Path alreadyKept(Path file) throws IOException {
        String prefix = file.getFileName() + ".corrupt-";
        // The glob also matches numbered copies, and the main file's prefix does not match copies
        // of its backup, whose names contain .bak.
        try (DirectoryStream<Path> earlier = Files.newDirectoryStream(dataDir, prefix + "*")) {
            for (Path copy : earlier) {
                // Files.mismatch returns -1 only when the two files have identical contents.
                if (Files.isRegularFile(copy) && Files.mismatch(copy, file) == -1) return copy;
            }
        }
        return null;
    }

    private void moveIntoPlace(Path tmp, Path main) throws IOException {
        try {
            Files.move(tmp, main, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Without an atomic move, the replacement can be seen part way. The backup made just
            // before still holds the previous version.
            Files.move(tmp, main, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private Path mainFile(String name) {
        // The name.json, name.json.tmp and name.json.bak files sit side by side in the data
        // folder, and quarantined copies add .corrupt-<stamp> to these names.
        return dataDir.resolve(name + ".json");
    }

    private Path tmpFile(String name) {
        return dataDir.resolve(name + ".json.tmp");
    }

    private Path bakFile(String name) {
        return dataDir.resolve(name + ".json.bak");
    }
}
