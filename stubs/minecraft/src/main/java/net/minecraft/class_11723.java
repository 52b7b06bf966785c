// Stand-in for the host game's net.minecraft.class_11723 (atlas sprite text object): a sprite drawn inline in text.
package net.minecraft;

public class class_11723 {
    /** The atlas and the sprite in it. */
    public final class_2960 atlas, sprite;

    public class_11723(class_2960 atlas, class_2960 sprite) {
        this.atlas = atlas;
        this.sprite = sprite;
    }
}
