// Stand-in for the host game's net.minecraft.tags.TagKey (Mojang names): a tag, known by its id.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
