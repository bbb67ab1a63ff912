/*
 * Turns a free-form client locale tag into one of a fixed set of language codes. It also gives the
 * message loader that same set and the matching jar file name. The order of the list matters
 * beyond this class, because the loader builds its per-language maps in that order.
 */
package dev.rennetro.tavernvine.text;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a player's client locale onto the plugin's own message languages, so
 * messages come out in the language the player plays with instead of the
 * server's default language. Locales without a shipped translation of their
 * own map onto a close shipped one or English. Pure (no server types).
 */
public final class PlayerLanguage {

  private PlayerLanguage() {}

  /** Server + client fallback language (the plugin's base translation). */
  public static final String FALLBACK = "en";

  /** The plugin's shipped message languages. */
  private static final List<String> SUPPORTED = List.of("en", "fr", "it", "es", "de", "pt", "pl", "ru");

  /**
   * Language subtags with no translation of their own, mapped onto the closest
   * shipped one. Everything else outside the shipped languages resolves to English.
   */
  private static final Map<String, String> ALIASES = Map.of(
      "esan", "es", // Andalusian Spanish
      // German dialects map to German.
      "bar", "de", // Bavarian
      "ksh", "de", // Colognian
      "swg", "de", // Swabian
      "sxu", "de", // Upper Saxon
      "nds", "de", // Low German
      "rpr", "ru", // Russian (pre-revolution)
      "szl", "pl"); // Silesian

  /** The shipped message languages; the first is the fallback. */
  public static List<String> supported() {
    return SUPPORTED;
  }

  /** Whether {@code lang} is a shipped message language (accepted verbatim, no alias resolution). */
  public static boolean isSupported(String lang) {
    // An exact, case-sensitive match: "EN" and "pt-BR" are both unsupported here.
    return lang != null && SUPPORTED.contains(lang);
  }

  /**
   * Resolves a client locale tag to a shipped message language: take the part
   * before the first {@code _} or {@code -}, be case-insensitive, translate
   * through {@link #ALIASES}, and fall back to English for any tag the plugin
   * does not know (also null/blank).
   */
  public static String resolve(String localeTag) {
    if (localeTag == null) return FALLBACK;
    String trimmed = localeTag.trim();
    if (trimmed.isEmpty()) return FALLBACK;
    // Starts at the full length, so a tag with no separator is used whole.
    int cut = trimmed.length();
    for (int i = 0; i < trimmed.length(); i++) {
      char c = trimmed.charAt(i);
      if (c == '_' || c == '-') {
        cut = i;
        break;
      }
    }
    // " pt_BR " trims to "pt_BR", is cut at 2 and gives "pt". "bar-DE" gives "bar", which the
    // aliases map to "de". "nl-NL" gives "nl", which is unknown and becomes "en". A tag that
    // starts with a separator gives an empty subtag and English.
    String language = trimmed.substring(0, cut).toLowerCase(Locale.ROOT);
    String alias = ALIASES.get(language);
    if (alias != null) return alias;
    return isSupported(language) ? language : FALLBACK;
  }

  /** The bundled messages file for a message language ({@code messages_<lang>.yml}). */
  public static String fileName(String lang) {
    // An unknown or null code gets the English name, so the result always names one of the shipped
    // languages.
    return "messages_" + (isSupported(lang) ? lang : FALLBACK) + ".yml";
  }
}
