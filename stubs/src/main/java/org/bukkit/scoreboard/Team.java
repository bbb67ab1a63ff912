/* Stand-in for the Paper API: a team: prefix, suffix, colour, options and members. */
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix; }
    public Component suffix() { return suffix; }
    public void suffix(Component suffix) { this.suffix = suffix; }
    public boolean hasColor() { return color != null; }

    public TextColor color() {
        if (color == null) throw new IllegalStateException("Team colors must have hex values");
        return color;
    }

    public void color(NamedTextColor color) { this.color = color; }
    public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    /**
     * An entry can be in several teams here, while Paper first removes it from its old team on the
     * same board.
     */
    public void addEntry(String entry) { entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    /**
     * The team stays usable here after this, while Paper throws IllegalStateException on any later
     * use.
     */
    public void unregister() { board.unregister(this); }
}
