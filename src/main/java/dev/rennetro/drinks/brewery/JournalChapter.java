/*
 * Sorts recipes into the journal's tabbed chapters, each with a colour and message keys built from
 * its lower-case name. The static method of picks a recipe's chapter from its category and aroma
 * count. Both known and total filter through of, so a chapter's list of known recipes and its
 * total always use the same rule. A chapter's tab index is its declaration position, and pages
 * gives the page count for paging.
 */
package dev.rennetro.drinks.brewery;

import java.util.List;

/**
 * The journal's chapters, in tab order.
 */
public enum JournalChapter {

    /**
     * Declaration order is tab order: atTab indexes values() and JournalMenu.isTab counts values()
     * from TAB_START, so reordering these constants moves the tabs.
     */
    SUMMARY(0xC9A882), BEERS(0xE0A030), BLENDS(0xC4661F),
    POWERS(0x9A5CC6), NEGATIVES(0x6B8E23), SECRETS(0x3FA7C4),
    RUMORS(0xD8C27A), FAILED(0xB84A3E);

    private final int rgb;

    JournalChapter(int rgb) {
        this.rgb = rgb;
    }

    /** The chapter's colour as RGB. */
    public int rgb() {
        return rgb;
    }

    /** The chapter's lower-case id. */
    public String id() {
        // Locale.ROOT keeps the lower-casing, and so the message keys, independent of the server's
        // default locale.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String nameKey() {
        return "brewery.chapter." + id();
    }

    public String emptyKey() {
        return "brewery.chapter-empty." + id();
    }

    /** Whether this chapter lists beers. */
    public boolean ofBeers() {
        // SUMMARY, RUMORS and FAILED list other things than beers.
        return this == BEERS || this == BLENDS || this == POWERS
                || this == NEGATIVES || this == SECRETS;
    }

    /** The chapter a recipe's entry lives in. */
    public static JournalChapter of(Recipe recipe) {
        return switch (recipe.category()) {
            case POWER -> POWERS;
            case NEGATIVE -> NEGATIVES;
            case SECRET -> SECRETS;
            // Two or more aromas make a blend.
            default -> recipe.aromas().size() >= 2 ? BLENDS : BEERS;
        };
    }

    /** The known recipes of this chapter, in book order. */
    public List<Recipe> known(Journal journal, RecipeBook book) {
        List<Recipe> out = new java.util.ArrayList<>();
        for (Recipe r : journal.knownRecipes(book)) {
            if (of(r) == this) out.add(r);
        }
        return out;
    }

    /** How many recipes of the book belong to this chapter. */
    public int total(RecipeBook book) {
        int n = 0;
        for (Recipe r : book.recipes()) {
            if (of(r) == this) n++;
        }
        return n;
    }

    /** The chapter at a tab index, or null when out of range. */
    public static JournalChapter atTab(int tab) {
        // With 8 chapters, tab 8 or -1 gives null.
        return tab >= 0 && tab < values().length ? values()[tab] : null;
    }

    /** Pages needed for {@code entries} at {@code perPage}; always at least one. */
    public static int pages(int entries, int perPage) {
        // Ceiling division with a floor of one page: 25 entries at 24 per page give 2, 0 entries
        // give 1, and a perPage of 0 is treated as 1.
        return Math.max(1, (entries + perPage - 1) / Math.max(1, perPage));
    }
}
