/*
 * Models one vodka pot as a mutable state machine with no platform dependencies. load or
 * setContents fill it with potatoes and an aroma, and startHeating sizes a batch through
 * VodkaRules and locks the pot. tick then advances heat only while a fire burns, shake counts
 * shakes, and fill hands out one vodka id per bottle until the last one empties the pot. Every
 * exit path (last fill, remove, spill, a rejected restore) goes through clear, which also resets
 * the origin mark. toMap and fromMap round-trip the fields, and fromMap refuses inconsistent data
 * rather than inventing a drink.
 */
package dev.rennetro.drinks.brewery.vodka;

import dev.rennetro.drinks.support.DrinkOrigin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Le contenu d'une chaudière à vodka — POJO pur.
 * <p>
 * Machine d'états : {@code EMPTY} → {@code LOADED} (chargée) → {@code HEATING}
 * (chauffe tant que le feu brûle) → {@code READY_TO_SHAKE} → {@code READY} (remplissage
 * possible) → au dernier verre on revient à {@code EMPTY}. {@link #spill()} rend les
 * patates et l'arôme tant que la vodka n'est pas chauffée, puis la vodka elle-même.
 */
public final class VodkaPot {

    /**
     * Only EMPTY and LOADED accept new contents or a start; the other three states are exactly the
     * ones busy reports.
     */
    public enum State {
        EMPTY,
        LOADED,
        HEATING,
        READY_TO_SHAKE,
        READY
    }

    /** Pourquoi mettre le feu a échoué — la raison pilote le message au joueur. */
    public enum Start {
        OK,
        NO_POTATOES,
        NOT_ENOUGH_POTATOES,
        NO_FIRE,
        BUSY;

        /** Clé de message correspondante ({@code brewery.vodka.start-refused.*}). */
        public String reasonKey() {
            // For example, NOT_ENOUGH_POTATOES becomes
            // brewery.vodka.start-refused.not-enough-potatoes.
            return "brewery.vodka.start-refused." + name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /** Résultat de la tentative d'allumer la chaudière — avec le reliquat de patates. */
    public record StartResult(Start reason, int leftoverPotatoes) {
    }

    /** Patates et arôme retirés d'une chaudière chargée. */
    public record Contents(int potatoes, String aroma) {
    }

    /** Ce qui sort de la chaudière quand on la vide : patates et arôme, ou la vodka prête. */
    public record Spill(int potatoes, String aroma, String vodkaId, int bottles) {

        /** Vrai quand le reservoir était vide (rien de recuperable). */
        public boolean nothing() {
            // A vodka id with zero bottles counts as nothing, just like a null id.
            return potatoes <= 0 && aroma == null && (vodkaId == null || bottles <= 0);
        }
    }

    private State state = State.EMPTY;
    private int potatoes;
    private String aroma;
    private String vodkaId;
    /**
     * heatTicks counts up to heatTicksNeeded during HEATING, and shakesDone counts up to
     * shakesNeeded during READY_TO_SHAKE; both targets are fixed by startHeating from the
     * settings.
     */
    private int heatTicks;
    private int heatTicksNeeded;
    private int shakesDone;
    private int shakesNeeded;
    /**
     * Bottles left to pour: set from the batch in startHeating and decremented by fill.
     */
    private int bottles;

    /** Origine du contenu, combinée à chaque marque et remise à zéro au vidage. */
    private byte origin = 0;

    /**
     * Estampille le contenu de la chaudière en combinant la marque avec l'origine actuelle.
     * Sans effet sur une chaudière vide.
     *
     * @param mark origine à combiner
     */
    public void mark(byte mark) {
        // The guard keeps origin at 0 on an empty pot, and clear also zeroes it, so a mark lasts
        // only as long as the current contents.
        if (state != State.EMPTY) {
            origin = DrinkOrigin.originOf(List.of(origin, mark));
        }
    }

    /** L'origine du contenu du bac. */
    public byte origin() {
        return origin;
    }

    /**
     * Charge patates et arôme.
     *
     * @return vrai si accepté ; faux si la chaudière est occupée, sans patates ou l'arôme inconnu
     */
    public boolean load(int potatoes, String aroma) {
        // Reloading a LOADED pot replaces its potatoes and aroma instead of adding to them.
        if (state != State.EMPTY && state != State.LOADED) {
            return false;
        }
        // byAroma maps a null or blank aroma to the nature recipe, so only a non-blank unknown
        // aroma is refused here; the stored normalized aroma stays null for nature.
        if (potatoes <= 0 || VodkaRecipes.byAroma(aroma) == null) {
            return false;
        }
        this.potatoes = potatoes;
        this.aroma = VodkaRecipes.normalize(aroma);
        this.state = State.LOADED;
        return true;
    }

    /**
     * Définit le contenu de force : remplacement net de la charge par ({@code potatoes},
     * {@code aroma}). {@code 0} patate + arôme nul = chaudière vidée.
     * Seules une chaudière vide ou chargée sont modifiables — une vodka en chauffe, en
     * secousses ou prête reste intacte : {@code false}.
     */
    public boolean setContents(int potatoes, String aroma) {
        if (state != State.EMPTY && state != State.LOADED) {
            return false;
        }
        // Unlike load, zero potatoes are allowed. Zero with a null or blank aroma empties the pot
        // through clear, while zero with a real aroma leaves a LOADED pot holding only the aroma.
        if (potatoes < 0 || VodkaRecipes.byAroma(aroma) == null) {
            return false;
        }
        String a = VodkaRecipes.normalize(aroma);
        if (potatoes == 0 && a == null) {
            clear();
            return true;
        }
        this.potatoes = potatoes;
        this.aroma = a;
        this.state = State.LOADED;
        return true;
    }

    /** Vrai tant que le tank est occupé (chauffe, secousses ou vodka prête). */
    public boolean busy() {
        return state == State.HEATING || state == State.READY_TO_SHAKE || state == State.READY;
    }

    /** Vrai quand le tank porte une vodka prête à être tirée. */
    public boolean holdsVodka() {
        // fill clears the pot when the count reaches zero, so a READY pot normally has bottles;
        // the check still guards a zero count.
        return state == State.READY && bottles > 0;
    }

    /** Vrai quand le tank a quelque chose de recuperable (patates/arôme/vodka). */
    public boolean holdsSomething() {
        return state != State.EMPTY;
    }

    /**
     * Allume la chaudière : nombre de bouteilles selon le nombre de patates
     * (jusqu'à {@code max-potatoes} en un batch ; aucune bouteille sur un reservoir trop
     * maigre). Seules les patates utilisées restent dans la chaudière, le surplus est
     * rendu dans le résultat.
     *
     * @param fire source de chaleur sous la chaudière
     */
    public StartResult startHeating(boolean fire, VodkaSettings s) {
        // Checks run in a fixed order, so a busy pot reports BUSY even without fire, and a thin
        // load reports NOT_ENOUGH_POTATOES before NO_FIRE. Every refusal returns 0 leftover and
        // leaves the load untouched.
        if (state != State.EMPTY && state != State.LOADED) {
            return new StartResult(Start.BUSY, 0);   // déjà occupé
        }
        if (state == State.EMPTY || potatoes <= 0) {
            return new StartResult(Start.NO_POTATOES, 0);
        }
        // With the defaults (3 per bottle, 9 max), 11 potatoes give 3 bottles, 9 used and 2
        // leftover; 2 potatoes give 0 bottles and the start is refused.
        VodkaRules.Batch b = VodkaRules.batch(potatoes, s);
        if (b.bottles() <= 0) {
            return new StartResult(Start.NOT_ENOUGH_POTATOES, 0);   // rien ne part
        }
        if (!fire) {
            return new StartResult(Start.NO_FIRE, 0);   // rien ne part
        }
        // The aroma passed the byAroma check in load or setContents, and null maps to nature, so
        // the lookup yields a recipe here.
        vodkaId = VodkaRecipes.byAroma(aroma).id();
        bottles = b.bottles();
        // The leftover exists only in the returned OK result, so it is lost unless the caller
        // gives it back.
        potatoes = b.used();   // seules les patates utilisées restent
        heatTicks = 0;
        // Settings are in seconds and ticks run at 20 per second, so the default 60 seconds
        // becomes 1200 ticks.
        heatTicksNeeded = s.heatSeconds() * 20;
        shakesDone = 0;
        shakesNeeded = s.shakes();
        state = State.HEATING;
        return new StartResult(Start.OK, b.leftover());
    }

    /**
     * Avance la chauffe d'un tick. Ne progresse que si {@code fireLit}.
     *
     * @return vrai si un tick a été pris en compte (feu allumé et chaudière en chauffe)
     */
    public boolean tick(boolean fireLit) {
        // An unlit fire pauses heating without resetting heatTicks, so progress resumes when the
        // fire comes back.
        if (state != State.HEATING || !fireLit) {
            return false;
        }
        heatTicks++;
        // The tick that reaches the target still returns true; later calls return false because
        // the state has moved on.
        if (heatTicks >= heatTicksNeeded) {
            state = State.READY_TO_SHAKE;
        }
        return true;
    }

    /**
     * Un coup de secousse.
     *
     * @return vrai si le coup comptait ; faux si la vodka n'est pas en phase de secousses
     */
    public boolean shake() {
        if (state != State.READY_TO_SHAKE) {
            return false;
        }
        shakesDone++;
        // With the default 10 shakes, the tenth accepted shake makes the pot READY, and any
        // further shakes return false.
        if (shakesDone >= shakesNeeded) {
            state = State.READY;
        }
        return true;
    }

    /**
     * Remplit un récipient : retire une bouteille.
     *
     * @return l'id de vodka distribué, ou {@code null} si rien à verser
     */
    public String fill() {
        if (state != State.READY || bottles <= 0) {
            return null;
        }
        // The id is captured before the decrement because pouring the last bottle runs clear,
        // which nulls vodkaId.
        String vid = vodkaId;
        bottles--;
        if (bottles <= 0) {
            clear();
        }
        return vid;
    }

    /**
     * Vide la chaudière : rend patates et arôme si elle était seulement chargée ; tout le
     * reste est perdu.
     *
     * @return la charge retirée (patates + arôme) si chargée, vide sinon
     */
    public Contents remove() {
        // Only a LOADED pot gives anything back. A pot that is heating, shaking or ready loses
        // everything, unlike with spill.
        Contents c = state == State.LOADED
                ? new Contents(potatoes, aroma)
                : new Contents(0, null);
        clear();
        return c;
    }

    /** Vide la chaudière : patates et arôme avant les secousses, la vodka ensuite. */
    public Spill spill() {
        Spill s = switch (state) {
            case EMPTY -> new Spill(0, null, null, 0);
            // During HEATING, potatoes holds only the amount startHeating used, so the leftover
            // already returned at start is not counted twice.
            case LOADED, HEATING -> new Spill(Math.max(0, potatoes), aroma, null, 0);
            // Once heating is done the potatoes are gone and only the vodka id and its remaining
            // bottles come out; Math.max keeps a negative count out of the result.
            case READY_TO_SHAKE, READY -> new Spill(0, null, vodkaId, Math.max(0, bottles));
        };
        clear();
        return s;
    }

    /**
     * Returns every field to its empty value, origin included, so the next load starts with no
     * mark or counters from the previous contents.
     */
    private void clear() {
        state = State.EMPTY;
        potatoes = 0;
        aroma = null;
        vodkaId = null;
        heatTicks = 0;
        heatTicksNeeded = 0;
        shakesDone = 0;
        shakesNeeded = 0;
        bottles = 0;
        origin = 0;
    }

    // -------------------------------------------------------------------------
    // Accesseurs
    // -------------------------------------------------------------------------

    public State state() {
        return state;
    }

    public int potatoes() {
        return potatoes;
    }

    public String aroma() {
        return aroma;
    }

    public String vodkaId() {
        return vodkaId;
    }

    public int heatTicks() {
        return heatTicks;
    }

    public int heatTicksNeeded() {
        return heatTicksNeeded;
    }

    /** Ticks de chauffe restants en {@code HEATING}, 0 dans tout autre état. */
    public int remainingHeatTicks() {
        // Math.max keeps the value at 0 if heatTicks ever passes its target.
        return state == State.HEATING ? Math.max(0, heatTicksNeeded - heatTicks) : 0;
    }

    public int shakesDone() {
        return shakesDone;
    }

    public int shakesNeeded() {
        return shakesNeeded;
    }

    public int bottles() {
        return bottles;
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so state is listed first. A null aroma, a null
        // vodka id and a zero origin are left out, and fromMap reads their absence back as null or
        // 0.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", state.name());
        m.put("potatoes", potatoes);
        if (aroma != null) {
            m.put("aroma", aroma);
        }
        if (vodkaId != null) {
            m.put("vodka", vodkaId);
        }
        m.put("heat-ticks", heatTicks);
        m.put("heat-ticks-needed", heatTicksNeeded);
        m.put("shakes", shakesDone);
        m.put("shakes-needed", shakesNeeded);
        m.put("bottles", bottles);
        if (origin != 0) {
            m.put("generated", (int) origin);
        }
        return m;
    }

    /**
     * Reconstitue prudemment une chaudière : un état inconnu, vide ou incohérent — liquide
     * sans quantité — donne une chaudière vide (une sauvegarde mal lue ne doit pas inventer
     * de boisson).
     */
    public static VodkaPot fromMap(Map<?, ?> m) {
        VodkaPot p = new VodkaPot();
        if (m == null) {
            return p;
        }
        State st;
        try {
            // A missing state becomes the string "null", which valueOf rejects like any unknown
            // name, so both cases yield an empty pot.
            st = State.valueOf(String.valueOf(m.get("state")).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return p;
        }
        String aroma = m.get("aroma") == null ? null : String.valueOf(m.get("aroma"));
        // An aroma is restored only if isAroma accepts it; an unknown or nature aroma comes back
        // null.
        p.aroma = aroma != null && VodkaRecipes.isAroma(aroma) ? VodkaRecipes.normalize(aroma) : null;
        p.potatoes = Math.max(0, intOf(m.get("potatoes")));
        Object vid = m.get("vodka");
        // A vodka id is kept only if byId knows it. An unknown id drops to null, and the coherence
        // check below then empties a heating or ready pot.
        p.vodkaId = vid != null && VodkaRecipes.byId(String.valueOf(vid)) != null
                ? String.valueOf(vid) : null;
        p.heatTicks = Math.max(0, intOf(m.get("heat-ticks")));
        // Targets are floored at 1, while the counters are floored at 0.
        p.heatTicksNeeded = Math.max(1, intOf(m.get("heat-ticks-needed")));
        p.shakesDone = Math.max(0, intOf(m.get("shakes")));
        p.shakesNeeded = Math.max(1, intOf(m.get("shakes-needed")));
        p.bottles = Math.max(0, intOf(m.get("bottles")));
        p.state = st;
        // A LOADED pot needs potatoes or an aroma; the later states need a known vodka id and at
        // least one bottle.
        boolean ok = switch (st) {
            case EMPTY -> false;
            case LOADED -> p.potatoes > 0 || p.aroma != null;
            case HEATING, READY_TO_SHAKE, READY -> p.vodkaId != null && p.bottles > 0;
        };
        if (!ok) {
            p.clear();
            return p;   // état vide ou incohérent : tout est remis à zéro
        }
        if (st == State.LOADED) {
            // Un tank chargé n'a pas encore de vodka : ces champs ne doivent pas trainer.
            p.vodkaId = null;
            p.heatTicks = 0;
            p.heatTicksNeeded = 0;
            p.shakesDone = 0;
            p.shakesNeeded = 0;
            p.bottles = 0;
        }
        // Origin is restored only for a kept pot; an incoherent pot returned above keeps the 0 set
        // by clear.
        p.origin = DrinkOrigin.normalise(intOf(m.get("generated")));
        return p;
    }

    private static int intOf(Object o) {
        // intValue truncates numbers (2.9 gives 2) and strings are trimmed and parsed. Anything
        // else, including null and unparseable text, gives 0, and the floors in fromMap then
        // apply.
        if (o instanceof Number n) {
            return n.intValue();
        }
        if (o instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }
}
