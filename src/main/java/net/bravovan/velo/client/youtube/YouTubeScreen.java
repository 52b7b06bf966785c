package net.bravovan.velo.client.youtube;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.keybind.KeybindConfig;
import org.lwjgl.glfw.GLFW;

/**
 * Screen around the video window floating over the world. The screen's own background stays clear;
 * the overlay draws the window and handles the mouse.
 */
@Environment(EnvType.CLIENT)
public final class YouTubeScreen extends class_437 {

    /**
     * The one screen the static helpers act on. It is null when no screen of this type is open.
     */
    private static YouTubeScreen open;

    private class_342 searchField;

    public YouTubeScreen() {
        super(class_2561.method_43470("YouTube"));
    }

    // Mode the placeholder was set for: 0 = videos, 1 = Shorts, 2 = Twitch.
    private int placeholderMode = -1;

    private static int mode() {
        return YouTubeOverlay.twitch ? 2 : (YouTubeOverlay.shorts ? 1 : 0);
    }

    private static String placeholder(int mode) {
        return switch (mode) {
            case 1 -> "Shorts topic";
            case 2 -> "Channel or link";
            default -> "Search or paste a link";
        };
    }

    @Override
    protected void method_25426() {
        open = this;
        // Init runs again when the screen is resized, so the typed text is carried over to the new
        // field.
        var keep = searchField == null ? "" : searchField.method_1882();
        searchField = new class_342(field_22793, 0, 0, 100, 16, class_2561.method_43470("Search"));
        placeholderMode = mode();
        searchField.method_47404(VeloUi.placeholder(placeholder(placeholderMode)));
        // Caps the search text at 300 characters.
        searchField.method_1880(300);
        searchField.method_1858(false);
        searchField.method_1852(keep);
        method_37063(searchField);
        // Results are forced visible only when nothing plays, so reopening over a playing video
        // leaves its view as it was.
        if (!YouTubeOverlay.active()) {
            // Nothing playing: show the results and focus the search field.
            YouTubeOverlay.showResults = true;
            method_48265(searchField);
        }
    }

    @Override
    public void method_25432() {
        // Clear the reference only if it still points here, so a newer screen that is already open
        // stays registered.
        if (open == this) {
            open = null;
        }
        // Save the window layout shortly after the screen goes away.
        YouTubeModule.saveSoon();
        super.method_25432();
    }

    // ---- static access to the open screen ----

    static boolean fieldFocused() {
        return open != null && open.searchField != null && open.searchField.method_25370();
    }

    static String fieldText() {
        return open != null && open.searchField != null ? open.searchField.method_1882() : "";
    }

    static void focusField() {
        if (open != null && open.searchField != null) {
            open.method_25395(open.searchField);
        }
    }

    static void submitSearch() {
        // A blank or absent query does not search and just shows the result list again.
        if (open == null || open.searchField == null || open.searchField.method_1882().isBlank()) {
            YouTubeOverlay.showResults = true;
            return;
        }
        YouTubeOverlay.search(open.searchField.method_1882());
        // Drops focus so later keys go to the overlay and not to the field.
        open.method_25395(null);
    }

    // ---- screen ----

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the window is open.
        return false;
    }

    /** No background at all: the world and the window ARE the screen. */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        YouTubeOverlay.render(context, field_22789, field_22790, mouseX, mouseY, true);
        // The real text field is parked off-screen.
        if (searchField != null) {
            // The field stays visible and focusable but sits far off-screen. The overlay draws its
            // own look at searchFieldRect, while typing still goes through the real widget.
            searchField.field_22764 = true;
            searchField.method_46421(-5000);
            searchField.method_46419(-5000);
            // The overlay has no place for the field right now: drop its focus.
            if (YouTubeOverlay.searchFieldRect == null && searchField.method_25370()) {
                method_25395(null);
            }
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Clicks over the field go to the normal screen handling.
        if (searchField != null && searchField.field_22764 && searchField.method_25405(click.comp_4798(), click.comp_4799())) {
            return super.method_25402(click, doubled);
        }
        if (searchField != null) {
            method_25395(null);
        }
        return YouTubeOverlay.mouseClicked(click.comp_4798(), click.comp_4799(), field_22789, field_22790) || super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return YouTubeOverlay.mouseDragged(click.comp_4798(), click.comp_4799(), field_22789, field_22790) || super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        return YouTubeOverlay.mouseReleased() || super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return YouTubeOverlay.mouseScrolled(mouseX, mouseY, vertical) || super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // While the field has focus, Enter searches and Escape only drops focus, so the screen
        // does not close. Every other key goes to the field.
        if (searchField != null && searchField.method_25370()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                submitSearch();
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                searchField.method_25365(false);
                return true;
            }
            return super.method_25404(input);
        }
        // Overlay keys first; then the configured open key closes the screen again.
        if (YouTubeOverlay.keyPressed(key)) {
            return true;
        }
        // The open key also closes the window, but only after the overlay has turned the key down.
        if (key == KeybindConfig.currentKeyCode(YouTubeModule.OPEN_KEY)) {
            class_310.method_1551().method_1507(null);
            return true;
        }
        return super.method_25404(input);
    }

}
