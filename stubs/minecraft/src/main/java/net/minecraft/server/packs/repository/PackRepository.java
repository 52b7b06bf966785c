// Stand-in for the host game's net.minecraft.server.packs.repository.PackRepository (Mojang names): stored available and selected packs.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class PackRepository {
    /** Available and selected pack ids: stored, set by the launcher or a test. */
    public final List<String> available = new ArrayList<>();
    public final LinkedHashSet<String> selected = new LinkedHashSet<>();

    public Collection<String> getAvailableIds() { return available; }

    public Collection<String> getSelectedIds() { return selected; }

    public boolean addPack(String id) { return available.contains(id) && selected.add(id); }

    public boolean removePack(String id) { return selected.remove(id); }
}
