/*
 * Stand-in server: renders what the plugin sends as plain text, the way a client without the
 * resource pack shows it (a translatable shows its fallback with its arguments), and prints it.
 */
package standin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private static PlainTextComponentSerializer plain;

    private Text() {
    }

    public static String plain(Component c) {
        if (c == null) return "";
        if (plain == null) {
            plain = PlainTextComponentSerializer.builder()
                    .flattener(ComponentFlattener.basic().toBuilder().mapper(TranslatableComponent.class, Text::translate).build())
                    .build();
        }
        return plain.serialize(c);
    }

    private static String translate(TranslatableComponent t) {
        String format = t.fallback() != null ? t.fallback() : vanillaName(t.key());
        List<Component> args = t.arguments().stream().map(a -> a.asComponent()).toList();
        Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String with;
            if (m.group().equals("%%")) {
                with = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                with = i < args.size() ? plain(args.get(i)) : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(with));
        }
        m.appendTail(out);
        return out.toString().replaceAll("§.", "");
    }

    /** A game item or block name as the English client shows it ("item.minecraft.cooked_beef" is Cooked Beef). */
    private static String vanillaName(String key) {
        if (!key.matches("(item|block)\\.minecraft\\.[a-z0-9_]+")) return key;
        StringBuilder out = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
            out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** One line of output: who it is for, what kind of message, the text. */
    public static synchronized void print(String who, String kind, String text) {
        System.out.println("[" + who + "] " + kind + ": " + text);
        System.out.flush();
    }
}
