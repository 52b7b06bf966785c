// Stand-in for the host game's net.minecraft.class_268 (Team): a prefix and suffix put around member names.
package net.minecraft;

public class class_268 {
    public String prefix = "";
    public String suffix = "";

    /** decorateName(team, name): the team's prefix and suffix around the name; the name alone without a team. */
    public static class_5250 method_1142(class_268 team, class_2561 name) {
        class_5250 out = class_2561.method_43470(team == null ? "" : team.prefix);
        out.method_10852(name);
        if (team != null && !team.suffix.isEmpty()) out.method_27693(team.suffix);
        return out;
    }
}
