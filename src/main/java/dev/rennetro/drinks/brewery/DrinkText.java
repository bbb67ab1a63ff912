/*
 * Builds item names and lore from message keys as translatable components, so one item reads in
 * each client's own language where the resource pack carries the translations, and otherwise
 * shows the server-language text carried as the fallback. The fallback is the server-language
 * message with & colour codes turned into § codes, every % doubled and every {name} placeholder
 * turned into %n$s, n being the name's place in DrinkMessages.placeholderOrder (DrinkLang); the
 * pack's translations must be written the same way. Values are Strings (& codes allowed) or
 * Components; a value without its own colour takes the colour the text sets before its
 * placeholder. current tells text built here from older plain text, which is then rebuilt.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Item text as translatable components, with no reader needed.
 */
public final class DrinkText {

    /** An & code (group 1) or a {name} placeholder (group 2). */
    private static final Pattern TOKEN =
        Pattern.compile("&([0-9a-fk-or])|" + DrinkLang.PLACEHOLDER.pattern(), Pattern.CASE_INSENSITIVE);

    private final DrinkMessages messages;

    private DrinkText(DrinkMessages messages) {
        this.messages = messages;
    }

    public static DrinkText of(DrinkMessages messages) {
        return new DrinkText(messages);
    }

    /** A whole name or lore line, italic off like BrewItems.line. */
    public Component line(String key) {
        return line(key, Map.of());
    }

    public Component line(String key, Map<String, ?> vars) {
        return part(key, vars).decoration(TextDecoration.ITALIC, false);
    }

    /** A fragment to embed in another text. */
    public Component part(String key) {
        return part(key, Map.of());
    }

    public Component part(String key, Map<String, ?> vars) {
        // Literal % are doubled first; only the %n$s written below stay single.
        String raw = this.messages.msg(key).replace("%", "%%");
        List<String> names = new ArrayList<>(this.messages.placeholderOrder(key));
        Map<String, TextColor> colours = new HashMap<>();
        StringBuilder fallback = new StringBuilder();
        TextColor colour = null;
        int at = 0;
        Matcher m = TOKEN.matcher(raw);
        while (m.find()) {
            fallback.append(raw, at, m.start());
            at = m.end();
            if (m.group(1) != null) {
                char code = Character.toLowerCase(m.group(1).charAt(0));
                LegacyFormat format = LegacyComponentSerializer.parseChar(code);
                // A colour code sets the colour, &r clears it, and decorations leave it alone.
                if (format != null && format.color() != null) colour = format.color();
                else if (format != null && format.reset()) colour = null;
                fallback.append('§').append(code);
                continue;
            }
            String name = m.group(2);
            // A name the bundled texts lack (an edited server file) still gets an argument of its
            // own when a value is given; without one the marker stays as written.
            if (!names.contains(name) && vars.containsKey(name)) names.add(name);
            int index = names.indexOf(name);
            if (index < 0) {
                fallback.append(m.group());
                continue;
            }
            fallback.append('%').append(index + 1).append("$s");
            if (!colours.containsKey(name)) colours.put(name, colour);
        }
        fallback.append(raw, at, raw.length());
        List<Component> args = new ArrayList<>();
        for (String name : names) {
            Object value = vars.get(name);
            // A placeholder with no value shows its marker, as Messages.fill leaves it.
            args.add(value(value == null ? "{" + name + "}" : value).colorIfAbsent(colours.get(name)));
        }
        return Component.translatable(key, fallback.toString(), Style.empty(), args);
    }

    /**
     * The simple form: the resolved server-language text as one plain component, colour codes
     * dropped, so the text around it sets its look.
     */
    public Component plainPart(String key, Map<String, ?> vars) {
        String text = this.messages.msg(key);
        for (Map.Entry<String, ?> e : vars.entrySet()) {
            Object v = e.getValue();
            text = text.replace("{" + e.getKey() + "}", v instanceof Component c ? flat(c) : String.valueOf(v));
        }
        return Component.text(PlainTextComponentSerializer.plainText().serialize(
            LegacyComponentSerializer.legacyAmpersand().deserialize(text.replace('§', '&'))));
    }

    /** A fragment in a legacy colour such as "&6". */
    public Component coloured(String legacyColour, String key) {
        LegacyFormat format = LegacyComponentSerializer.parseChar(
            Character.toLowerCase(legacyColour.charAt(legacyColour.length() - 1)));
        return part(key).color(format == null ? null : format.color());
    }

    public static Component join(String sep, List<Component> parts) {
        return Component.join(JoinConfiguration.separator(Component.text(sep)), parts);
    }

    /**
     * True when the name and every lore line were built here; older plain text (or no name at
     * all) gives false, so the item is rebuilt.
     */
    public static boolean current(Component displayName, List<Component> lore) {
        if (!ours(displayName)) return false;
        if (lore != null) {
            for (Component line : lore) {
                if (!ours(line)) return false;
            }
        }
        return true;
    }

    private static boolean ours(Component c) {
        return c instanceof TranslatableComponent t && t.fallback() != null;
    }

    private static Component value(Object v) {
        return v instanceof Component c ? c
            : LegacyComponentSerializer.legacyAmpersand().deserialize(String.valueOf(v));
    }

    /** The server-language text of a component, its fallbacks filled in, § codes kept. */
    private static String flat(Component c) {
        StringBuilder out = new StringBuilder();
        if (c instanceof TranslatableComponent t) {
            Object[] args = t.arguments().stream().map(a -> flat(a.asComponent())).toArray();
            out.append(String.format(Locale.ROOT, t.fallback() == null ? t.key() : t.fallback(), args));
        } else if (c instanceof TextComponent t) {
            out.append(t.content());
        }
        for (Component child : c.children()) out.append(flat(child));
        return out.toString();
    }
}
