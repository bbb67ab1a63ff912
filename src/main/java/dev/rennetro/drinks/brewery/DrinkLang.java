/*
 * Works out the placeholder order of one message key from its text in every bundled language:
 * each {name} once, in order of first appearance, the first language (English) read first.
 * DrinkText numbers the arguments of its translatable components by this order (%1$s, %2$s, ...),
 * so every translation in the resource pack can place each value wherever its sentence needs it.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shared order of a key's placeholders across languages.
 */
public final class DrinkLang {

    /** A {name} placeholder; group 1 is the name. */
    static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.-]+)\\}");

    private DrinkLang() {}

    /**
     * The placeholder names of {@code texts} (one text per language, null where a language lacks
     * the key), in order of first appearance and without repeats.
     */
    public static List<String> order(List<String> texts) {
        Set<String> names = new LinkedHashSet<>();
        for (String text : texts) {
            if (text == null) continue;
            Matcher m = PLACEHOLDER.matcher(text);
            while (m.find()) names.add(m.group(1));
        }
        return new ArrayList<>(names);
    }
}
