/*
 * Turns a JSON rig manifest into bones, per-bone animation tracks, bounds and a height, checking
 * the structure as it reads. load reads a UTF-8 stream into a string and hands it to parse. parse
 * indexes bones by name, so each parent must already be known, then builds each animation's Track
 * array in bone order, so tracks[i] belongs to bones().get(i). Every malformed input ends as an
 * IllegalArgumentException; the lists and maps it builds are wrapped unmodifiable, and the bounds
 * getters hand out copies.
 */
package dev.rennetro.tavernvine.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed rig manifest: the model name, its bones in parent-before-child order, every animation those bones play, the bounds and an optional
 * fitted height.
 */
public final class RigDefinition {

    /** The rig manifest format this reader understands. */
    public static final int FORMAT = 1;

    /** The name of the tag bone. */
    public static final String TAG_BONE = "tag_name";

    /**
     * Interpolation named on a keyframe; of reads it case-insensitively, and null or any unknown
     * text becomes LINEAR.
     */
    public enum Interp {
        LINEAR, CATMULLROM, STEP;

        static Interp of(
                String raw) {
            if (raw == null) {
                return LINEAR;
            }
            return switch (raw.toLowerCase(Locale.ROOT)) {
                case "catmullrom" -> CATMULLROM;
                case "step" -> STEP;
                default -> LINEAR;
            };
        }
    }

    /** Once = plays out and clears; hold = plays out and keeps the last frame; loop = cycles. Unknown values read as once. */
    public enum Loop {
        ONCE, LOOP, HOLD;

        /**
         * Matched case-insensitively, like Interp.
         */
        static Loop of(
                String raw) {
            if (raw == null) {
                return ONCE;
            }
            return switch (raw.toLowerCase(Locale.ROOT)) {
                case "loop" -> LOOP;
                case "hold" -> HOLD;
                default -> ONCE;
            };
        }
    }

    /** One keyframe: time, the channel's three values, and the interpolation. */
    public record Key(double time, double x, double y, double z, Interp interp) {
    }

    /** One bone's channels for one animation; a null channel means the clip has nothing to say for it. */
    public record Track(Key[] rotation, Key[] position, Key[] scale) {
    }

    /**
     * tracks has one slot per bone in bone order, null where the clip does not animate that bone;
     * parse clamps length to at least 0.
     */
    public record Animation(String name, Loop loop, double length, Track[] tracks) {
    }

    /** One bone in parent-before-child array order; {@code parent} is -1 for a root. */
    public record Bone(int index, String name, int parent,
            double[] pivot, double[] rotation, String item, double fit) {
    }

    private final String model;
    private final List<Bone> bones;
    private final Map<String, Animation> animations;
    /**
     * Bounds are in sixteenths of a block, since restHeight divides them by 16 to get blocks.
     */
    private final double[] boundsMin;
    private final double[] boundsMax;
    /**
     * The authored height in the same units; 0 or less means none was given.
     */
    private final double fitHeight;
    private final int tag;

    private RigDefinition(String model, List<Bone> bones, Map<String, Animation> animations, double[] boundsMin, double[] boundsMax,
            double fitHeight) {
        this.fitHeight = fitHeight;
        this.model = model;
        this.bones = bones;
        this.animations = animations;
        this.boundsMin = boundsMin;
        this.boundsMax = boundsMax;
        int found = -1;
        // parse rejects duplicate names before building, so at most one bone matches.
        for (Bone bone : bones) {
            if (TAG_BONE.equals(bone.name())) {
                found = bone.index();
            }
        }
        this.tag = found;
    }

    public String model() {
        return this.model;
    }

    /**
     * Unmodifiable when built by parse; each bone's position in the list equals its index.
     */
    public List<Bone> bones() {
        return this.bones;
    }

    /** The named clip, or null. */
    public Animation animation(
            String name) {
        return name == null ? null : this.animations.get(name);
    }

    /** Every clip by name, in the manifest's order. */
    public Map<String, Animation> animations() {
        return this.animations;
    }

    public double[] boundsMin() {
        // A copy, so a caller cannot change the stored bounds.
        return this.boundsMin.clone();
    }

    public double[] boundsMax() {
        return this.boundsMax.clone();
    }

    /**
     * The rest height in blocks: the authored {@code height} when present, else the bounds' top above the lower of their bottom and zero.
     */
    public double restHeight() {
        // A height of 32 gives 2 blocks.
        if (this.fitHeight > 0) {
            return this.fitHeight / 16.0;
        }
        // Bounds from -2 to 30 give 32/16 = 2 blocks; bounds from 4 to 30 measure from 0 instead
        // and give 30/16 = 1.875.
        return (this.boundsMax[1] - Math.min(this.boundsMin[1], 0)) / 16.0;
    }

    /** The tag bone's index, resolved once at load; -1 when the rig has none. */
    public int tagBone() {
        return this.tag;
    }

    /** The number of bones that carry an {@code item}. */
    public int drawnBones() {
        int n = 0;
        for (Bone bone : this.bones) {
            if (bone.item() != null) {
                n++;
            }
        }
        return n;
    }

    /** Read a manifest from a UTF-8 stream, closing it. */
    public static RigDefinition load(
            InputStream in) throws IOException {
        // Closing the reader also closes the stream, whether parse succeeds or throws.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, n);
            }
            return parse(text.toString());
        }
    }

    public static RigDefinition parse(
            String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing field makes get return null, and the call on it throws a
            // NullPointerException, which the catch below turns into an IllegalArgumentException.
            int format = root.get("format").getAsInt();
            if (format != FORMAT) {
                throw new IllegalArgumentException("rig format " + format + ", this reader knows " + FORMAT);
            }
            String model = root.get("model").getAsString();
            List<Bone> bones = new ArrayList<>();
            Map<String, Integer> index = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("bones")) {
                JsonObject b = element.getAsJsonObject();
                String name = b.get("name").getAsString();
                // A parent that is absent or JSON null makes the bone a root.
                String parentName = b.has("parent") && !b.get("parent").isJsonNull() ? b.get("parent").getAsString() : null;
                int parent = -1;
                if (parentName != null) {
                    Integer p = index.get(parentName);
                    if (p == null) {
                        // Parents must come first; this is where that order is checked rather than trusted.
                        throw new IllegalArgumentException("bone " + name + " comes before its parent " + parentName);
                    }
                    parent = p;
                }
                String item = b.has("item") && !b.get("item").isJsonNull() ? b.get("item").getAsString() : null;
                // An absent fit defaults to 1.0.
                double fit = b.has("fit") ? b.get("fit").getAsDouble() : 1.0;
                if (!(fit > 0)) {
                    // Written this way so NaN is rejected too.
                    throw new IllegalArgumentException("bone " + name + " has fit " + fit);
                }
                int i = bones.size();
                // The bone is added before the duplicate check, but the throw below abandons the
                // whole parse, so no rig containing it is returned.
                bones.add(new Bone(i, name, parent, vec(b.getAsJsonArray("pivot")), vec(b.getAsJsonArray("rotation")), item, fit));
                // put returns the earlier index when the name is already taken.
                if (index.put(name, i) != null) {
                    throw new IllegalArgumentException("two bones are called " + name);
                }
            }
            Map<String, Animation> animations = new LinkedHashMap<>();
            for (JsonElement element : root.getAsJsonArray("animations")) {
                JsonObject a = element.getAsJsonObject();
                // Sized to the full bone count so tracks line up by index even when the clip names
                // only a few bones.
                Track[] tracks = new Track[bones.size()];
                JsonObject perBone = a.getAsJsonObject("bones");
                for (Map.Entry<String, JsonElement> entry : perBone.entrySet()) {
                    Integer at = index.get(entry.getKey());
                    if (at == null) {
                        continue; // A track on a bone this rig does not have is skipped.
                    }
                    JsonObject chans = entry.getValue().getAsJsonObject();
                    tracks[at] = new Track(keys(chans, "rotation"), keys(chans, "position"), keys(chans, "scale"));
                }
                String name = a.get("name").getAsString();
                // The loop field is required: a missing one fails the parse rather than reading as
                // once. A negative length becomes 0, and a repeated clip name replaces the earlier
                // clip while keeping the earlier one's place in the order.
                animations.put(name, new Animation(name, Loop.of(a.get("loop").getAsString()),
                        Math.max(0, a.get("length").getAsDouble()), tracks));
            }
            JsonObject bounds = root.getAsJsonObject("bounds");
            return new RigDefinition(model, Collections.unmodifiableList(bones), Collections.unmodifiableMap(animations),
                    vec(bounds.getAsJsonArray("min")), vec(bounds.getAsJsonArray("max")),
                    // An absent height reads as 0, which restHeight treats as "no fit" and falls back to the bounds.
                    root.has("height") ? root.get("height").getAsDouble() : 0.0);
        } catch (RuntimeException e) {
            // NumberFormatException is itself an IllegalArgumentException, so a bad number is
            // rethrown as it is, without the wrapping message.
            if (e instanceof IllegalArgumentException) {
                throw e;
            }
            // Every other runtime failure, such as a missing field or a wrong JSON type, is
            // wrapped, so callers only need to catch IllegalArgumentException.
            throw new IllegalArgumentException("not a rig manifest: " + e, e);
        }
    }

    private static Key[] keys(
            JsonObject chans, String channel) {
        // An absent channel becomes null, which RigAnimator's blend reads as nothing declared.
        if (!chans.has(channel)) {
            return null;
        }
        JsonArray raw = chans.getAsJsonArray(channel);
        Key[] out = new Key[raw.size()];
        for (int i = 0; i < out.length; i++) {
            JsonArray k = raw.get(i).getAsJsonArray();
            // Each key is an array of time, x, y, z and an optional interpolation name.
            out[i] = new Key(k.get(0).getAsDouble(), k.get(1).getAsDouble(), k.get(2).getAsDouble(), k.get(3).getAsDouble(),
                    Interp.of(k.size() > 4 ? k.get(4).getAsString() : null));
            // Equal times are allowed; only a decrease is rejected.
            if (i > 0 && out[i].time() < out[i - 1].time()) {
                throw new IllegalArgumentException(channel + " keys out of order");
            }
        }
        // An empty array also becomes null, so it is treated the same as an absent channel.
        return out.length == 0 ? null : out;
    }

    private static double[] vec(
            JsonArray raw) {
        // Reads the first three entries; extra entries are ignored, and fewer fail the parse.
        return new double[] { raw.get(0).getAsDouble(), raw.get(1).getAsDouble(), raw.get(2).getAsDouble() };
    }
}
