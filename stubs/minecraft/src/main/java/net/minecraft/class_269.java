// Stand-in for the host game's net.minecraft.class_269 (Scoreboard): stored objectives, scores and teams the launcher or a test sets.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_269 {
    public final Map<class_8646, class_266> displayed = new EnumMap<>(class_8646.class);
    public final Map<class_266, List<class_9011>> scores = new HashMap<>();
    public final Map<String, class_268> teams = new HashMap<>();

    /** getObjectiveForSlot(slot) */
    public class_266 method_1189(class_8646 slot) { return displayed.get(slot); }

    /** getScoreboardEntries(objective) */
    public Collection<class_9011> method_1184(class_266 objective) { return scores.getOrDefault(objective, new ArrayList<>()); }

    /** getScoreHolderTeam(holder) */
    public class_268 method_1164(String holder) { return teams.get(holder); }

    /** The objectives: stored. */
    public final List<class_266> objectives = new ArrayList<>();

    /** getObjectives() */
    public Collection<class_266> method_1151() { return objectives; }

    /** getTeams() */
    public Collection<class_268> method_1159() { return new java.util.LinkedHashSet<>(teams.values()); }
}
