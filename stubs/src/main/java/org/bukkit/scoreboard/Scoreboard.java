/* Stand-in for the Paper API: objectives with their scores, and teams. */
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    void unregister(Objective o) { objectives.remove(o.getName()); }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.reset(entry);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }
    public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }
    void unregister(Team t) { teams.remove(t.getName()); }

    /** Stand-in: the sidebar's title and lines, highest score first, for the console. */
    public List<Component> sidebar() {
        Objective o = getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return List.of();
        List<Component> out = new ArrayList<>();
        out.add(o.displayName());
        // Every score is listed, with equal scores in insertion order. The game's sidebar shows at
        // most 15 lines and breaks ties by entry name.
        o.scores().stream().sorted(Comparator.comparingInt(Score::getScore).reversed())
                .forEach(s -> out.add(s.customName() != null ? s.customName() : Component.text(s.getEntry())));
        return out;
    }
}
