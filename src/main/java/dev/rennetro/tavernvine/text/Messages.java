/*
 * Loads translated message files from the data folder and the jar, then answers each lookup by
 * walking a fixed chain from the requested language's saved file, to its jar copy, to English, and
 * finally to the key itself. reload() builds every view, and the constructor calls it, so lookups
 * only read the maps the last reload filled. It replaces the server-language views, both
 * per-language maps and the placeholder-order cache together. Player calls first map the client
 * locale through PlayerLanguage, then fill {name} placeholders by plain string replacement.
 * component() also turns the ampersand text into styled components around one value slot.
 */
package dev.rennetro.tavernvine.text;

import dev.rennetro.drinks.brewery.DrinkLang;
import dev.rennetro.drinks.text.DrinkMessages;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Localisation: every player-visible string comes from the active
 * {@code messages_<lang>.yml} for the configured language, with the English
 * file and the copy bundled in the jar as fallbacks. Placeholders use
 * {@code {name}} syntax; {@link #msg} returns raw ampersand-colour text, and
 * {@link #component} renders a translated line with one region filled by a
 * separately styled Component.
 * <p>
 * Besides the active language, the saved and bundled
 * {@code messages_<lang>.yml} of every supported language are kept, so
 * {@link #msgIn(String, String, Map)} can resolve the same key in any
 * supported language.
 */
public final class Messages implements DrinkMessages {

  /**
   * Used as the server default when no language is configured, and as the last language tried
   * before a lookup returns the key.
   */
  private static final String FALLBACK_LANG = "en";

  private final JavaPlugin plugin;
  /**
   * Never null or blank after construction; an unsupported code is still kept, and its file is
   * still loaded for the server-level lookups.
   */
  private final String lang;

  // Server-default language views (assigned by reload()).
  private YamlConfiguration active;
  /**
   * Same instance as active when the server language is English, so that file is read only once.
   */
  private YamlConfiguration fallback;
  /**
   * The jar copy for the server language, or the English jar copy when the jar has none for it; it
   * is only read, never written to disk.
   */
  private YamlConfiguration bundled;

  // Per-language views, one entry per PlayerLanguage.supported() code: the
  // saved messages_<code>.yml (written out on first need) and the copy bundled
  // in the jar. Populated by reload().
  private final Map<String, YamlConfiguration> clientFiles = new LinkedHashMap<>();
  /**
   * Insertion order follows PlayerLanguage.supported(), and placeholderOrder depends on that
   * order; a language with no jar file gets an empty config rather than null.
   */
  private final Map<String, YamlConfiguration> clientBundled = new LinkedHashMap<>();

  public Messages(JavaPlugin plugin, String lang) {
    this.plugin = plugin;
    this.lang = lang == null || lang.isBlank() ? FALLBACK_LANG : lang;
    // Instance field initialisers, including placeholderOrders declared further down, run before
    // this body, so reload() finds every map ready.
    reload();
  }

  /** (Re)loads the {@code messages_<lang>.yml} files and clears cached placeholder orders. */
  public void reload() {
    this.active = loadLangFile(lang);
    this.fallback = FALLBACK_LANG.equals(lang) ? active : loadLangFile(FALLBACK_LANG);
    this.bundled = loadBundled(lang);
    // All maps are emptied before refilling, so a reload leaves no entries from the previous run.
    clientFiles.clear();
    clientBundled.clear();
    placeholderOrders.clear();
    // Every supported code gets an entry in both maps, so msgIn's get() on a supported code never
    // returns null after a reload.
    for (String code : PlayerLanguage.supported()) {
      if (code.equals(lang)) {
        clientFiles.put(code, active); // reuse the active view, do not re-read
      } else if (code.equals(FALLBACK_LANG)) {
        clientFiles.put(code, fallback); // reuse the English view, do not re-read
      } else {
        clientFiles.put(code, loadLangFile(code));
      }
      // For supported codes PlayerLanguage.fileName gives the same name that loadLangFile builds,
      // so the saved file and the jar copy match.
      YamlConfiguration jar = readResource(PlayerLanguage.fileName(code));
      clientBundled.put(code, jar == null ? new YamlConfiguration() : jar);
    }
  }

  /** The jar's bundled file for {@code langCode}, else the bundled English file, else an empty config. */
  private YamlConfiguration loadBundled(String langCode) {
    YamlConfiguration config = readResource("messages_" + langCode + ".yml");
    // The English retry is skipped when English was already the one requested.
    if (config == null && !FALLBACK_LANG.equals(langCode)) {
      config = readResource("messages_" + FALLBACK_LANG + ".yml");
    }
    return config == null ? new YamlConfiguration() : config;
  }

  private YamlConfiguration readResource(String resourceName) {
    // getResource returns null when the jar lacks the file; try-with-resources closes the stream
    // on every path.
    try (InputStream in = plugin.getResource(resourceName)) {
      if (in == null) return null;
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        return YamlConfiguration.loadConfiguration(reader);
      }
    } catch (Exception e) {
      // Any read or parse failure is logged and then treated like a missing resource.
      plugin.getLogger().log(Level.WARNING, "Could not read bundled " + resourceName, e);
      return null;
    }
  }

  private YamlConfiguration loadLangFile(String langCode) {
    String fileName = "messages_" + langCode + ".yml";
    File file = new File(plugin.getDataFolder(), fileName);
    if (!file.exists()) {
      // Pull the bundled file out on first need so admins get a complete, editable copy.
      try {
        plugin.saveResource(fileName, false);
      } catch (IllegalArgumentException e) {
        // No shipped resource for this language: start empty and rely on the fallback.
        plugin.getLogger()
            .log(
                Level.WARNING,
                "No bundled " + fileName + " found; messages for '" + langCode + "' will be empty.");
      }
    }
    // Checked again because saveResource may just have created the file; if it did not, an empty
    // config makes every lookup fall through to the next source.
    return file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
  }

  /** The string at {@code key} in {@code config}, or null when the config is null or lacks the key. */
  private String resolveRaw(YamlConfiguration config, String key) {
    // contains() separates an absent key from a present one, so only absent keys fall through.
    if (config != null && config.contains(key)) {
      return config.getString(key);
    }
    return null;
  }

  @Override
  public String msg(String key) {
    // Order here: the saved server-language file, the saved English file, then the jar copy. When
    // the server language is English, the first two are the same view.
    String value = resolveRaw(active, key);
    if (value != null) return value;
    value = resolveRaw(fallback, key);
    if (value != null) return value;
    // A bundled-jar copy we hold in memory: used as a real fallback without ever writing to disk.
    value = resolveRaw(bundled, key);
    if (value != null) return value;
    // Last resort: hand back the key itself so a missing entry is visible rather than blank.
    return key;
  }

  @Override
  public String msg(String key, Map<String, String> placeholders) {
    // Placeholders are filled after the lookup, so even a key returned as-is goes through fill.
    return fill(msg(key), placeholders);
  }

  // ---- Multi-language (per player) lookups ----

  /** The message language for this player's client locale; the server language for a null player. */
  public String langOf(Player player) {
    if (player == null) return serverLang();
    // toLanguageTag uses hyphens, so a client on "pt-BR" resolves to "pt".
    return PlayerLanguage.resolve(player.locale().toLanguageTag());
  }

  /** The server-default language code (the configured language, or English when none was given). */
  public String serverLang() {
    return lang;
  }

  /**
   * A message translated into this player's language (its client locale mapped
   * onto the shipped translations), with English fallback when that language
   * lacks the key. A null player resolves as the server default. Returns the
   * raw ampersand-colour string, like {@link #msg(String)}.
   */
  @Override
  public String msg(Player player, String key) {
    // Non-null players go through the per-language maps instead of the active view. For a player
    // whose language matches the server's, both hold the same config object.
    if (player == null) return msg(key);
    return msgIn(langOf(player), key);
  }

  @Override
  public String msg(Player player, String key, Map<String, String> placeholders) {
    return fill(msg(player, key), placeholders);
  }

  @Override
  public Component component(Player reader, String key, Map<String, String> placeholders,
      String token, Component value) {
    // Placeholders are filled before the split, so the token must not also be a placeholder key,
    // or its marker is replaced and no slot is found. With token "drink", "You drank {drink}!"
    // gives "You drank " and "!".
    List<String> parts = MessageSplit.around(msg(reader, key, placeholders), token);
    Component before = legacy(parts.get(0));
    // With no marker, the value is dropped and only the translated text comes back.
    if (parts.size() == 1) {
      return before;
    }
    // The slot inherits the colour the text before it ends with, unless the
    // value has its own colour.
    Component filler =
        value == null ? Component.empty() : value.colorIfAbsent(trailingColour(before));
    // The empty parent keeps the three pieces as siblings, so the styles in before do not flow
    // into the filler or the trailing text. That is why the colour is copied onto the filler
    // explicitly.
    return Component.empty().append(before).append(filler).append(legacy(parts.get(1)));
  }

  private static Component legacy(String raw) {
    // Null text becomes an empty component instead of failing.
    return LegacyComponentSerializer.legacyAmpersand().deserialize(raw == null ? "" : raw);
  }

  /** The last colour set anywhere in the component tree, or null when none is set. */
  private static TextColor trailingColour(Component component) {
    // Starts from the node's own colour and lets descendants overwrite it depth-first, so the
    // colour set last wins. A child without a colour leaves the earlier result in place. Text that
    // turns green and then red returns red.
    TextColor found = component.color();
    for (Component child : component.children()) {
      TextColor deeper = trailingColour(child);
      if (deeper != null) {
        found = deeper;
      }
    }
    return found;
  }

  /**
   * A message translated into {@code langCode} (an unsupported or null code
   * means English): the saved file first, then the bundled jar copy, then the
   * same two for English, and finally the key itself.
   */
  public String msgIn(String langCode, String key) {
    // A null or unsupported code falls to English, including case variants such as "EN".
    String code =
        PlayerLanguage.isSupported(langCode) ? langCode : PlayerLanguage.FALLBACK;
    String value = resolveRaw(clientFiles.get(code), key);
    if (value != null) return value;
    value = resolveRaw(clientBundled.get(code), key);
    if (value != null) return value;
    // Skipped for English, since the same two lookups have already been made.
    if (!FALLBACK_LANG.equals(code)) {
      value = resolveRaw(clientFiles.get(FALLBACK_LANG), key);
      if (value != null) return value;
      value = resolveRaw(clientBundled.get(FALLBACK_LANG), key);
      if (value != null) return value;
    }
    return key;
  }

  /**
   * The placeholder order of a key, worked out by {@link DrinkLang#order} from
   * the bundled text of every supported language in
   * {@link PlayerLanguage#supported()} order. Computed once per key and cached
   * until the next reload.
   */
  @Override
  public List<String> placeholderOrder(String key) {
    // computeIfAbsent on the concurrent map computes a missing key once and stores the result
    // until reload() clears it.
    return placeholderOrders.computeIfAbsent(key, k -> {
      List<String> texts = new ArrayList<>();
      for (YamlConfiguration jar : clientBundled.values()) {
        // A language that lacks the key adds null at its position, so the list always has one slot
        // per supported language, in the same order.
        texts.add(resolveRaw(jar, k));
      }
      // List.copyOf gives an unmodifiable list, so callers sharing the cached value cannot change
      // it.
      return List.copyOf(DrinkLang.order(texts));
    });
  }

  private final Map<String, List<String>> placeholderOrders = new ConcurrentHashMap<>();

  /** {@link #msgIn(String, String)} with the same {@code {name}} placeholder substitution. */
  public String msgIn(String langCode, String key, Map<String, String> placeholders) {
    return fill(msgIn(langCode, key), placeholders);
  }

  /**
   * Like {@link #msg(Player, String)} but returns {@code null} when the key has
   * no translation at all, distinguishing an absent optional field from a
   * deliberately blank one.
   */
  public String optional(Player player, String key) {
    String value = msg(player, key);
    // A translation whose text equals its own key is also reported as null, while a blank
    // translation comes back as an empty string.
    return key.equals(value) ? null : value;
  }

  /** Substitutes {@code {key}} placeholders into the raw message template. */
  private static String fill(String value, Map<String, String> placeholders) {
    // A null or empty map leaves the template unchanged.
    if (placeholders == null || placeholders.isEmpty()) return value;
    for (Map.Entry<String, String> entry : placeholders.entrySet()) {
      // Every occurrence of each marker is replaced, one entry at a time in the map's iteration
      // order, and markers with no entry stay in the text. "Hi {name}" with name=Ann becomes "Hi
      // Ann".
      value = value.replace("{" + entry.getKey() + "}", entry.getValue());
    }
    return value;
  }
}
