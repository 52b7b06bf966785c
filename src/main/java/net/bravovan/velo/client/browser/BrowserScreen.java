package net.bravovan.velo.client.browser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.keybind.KeybindConfig;
import net.bravovan.velo.client.util.Keys;
import net.bravovan.velo.client.util.TypingClaim;
import org.lwjgl.glfw.GLFW;

/**
 * The full browser. It does not pause the game, so the world keeps running behind it.
 */
@Environment(EnvType.CLIENT)
public final class BrowserScreen extends class_437
{
    /** The one live screen, for {@link BrowserWindow}'s address-bar handling. */
    private static BrowserScreen open;

    /** A vanilla text field parked off-screen that holds the address bar's text and focus. */
    private class_342 address;

    public BrowserScreen()
    {
        super(class_2561.method_43470("Velo Browser"));
    }

    // The game keeps running behind the browser.
    public boolean method_25421() { return false; }

    @Override
    protected void method_25426()
    {
        // This runs again whenever the screen is re-initialized, and each time it re-registers
        // this screen as the live one.
        open = this;
        BrowserWindow.opened();

        // Re-initialization builds a new widget, so the typed text is carried over from the old
        // one.
        String keep = address == null ? "" : address.method_1882();
        // Parked far off-screen: the visible bar is painted by BrowserWindow, so this
        // can hold focus without producing a second box.
        address = new class_342(field_22793, -5000, -5000, 100, 16, class_2561.method_43470("Address"));
        // The address is capped at 2048 characters.
        address.method_1880(2048);
        address.method_1858(false);
        address.method_1852(keep);
        method_37063(address);

        // Hand CEF the keyboard; the address widget gets it back the moment it should.
        if (BrowserWindow.view != null)
            BrowserWindow.view.focus(true);
        // The page gets text input only while the bar is not being edited.
        if (!BrowserWindow.addressFocused)
            pageTextInput(true);
    }

    /** Route typing away from every module while the browser is the thing in use. */
    private void pageTextInput(boolean on)
    {
        TypingClaim.set(this, on);
    }

    @Override
    public void method_25432()
    {
        // Cleared only if this is still the registered screen, so a newer screen's registration is
        // kept.
        if (open == this) open = null;
        BrowserWindow.addressFocused = false;
        pageTextInput(false);
        if (BrowserWindow.view != null)
        {
            BrowserWindow.view.focus(false);
            // Close the page when set to, unless it was only hidden.
            if (!BrowserWindow.hidden && BrowserWindow.away == BrowserWindow.Away.CLOSE)
                BrowserWindow.closePage();
        }
        // Persists any shortcut changes made while the browser was open.
        BrowserModule.saveSoon();
        super.method_25432();
    }

    /** The address bar's current text, for {@link BrowserWindow} to read each frame. */
    static String fieldText()
    {
        BrowserScreen s = open;
        return (s == null || s.address == null) ? "" : s.address.method_1882();
    }

    /** Enter on the address bar. */
    static void submitTyped()
    {
        BrowserScreen s = open;
        if (s == null || s.address == null) return;
        BrowserWindow.submitAddress(s.address.method_1882());
        unfocusAddress();
    }

    /** Start editing the bar, beginning from an empty field. */
    static void focusAddress(String current)
    {
        BrowserScreen s = open;
        if (s == null || s.address == null) return;
        s.address.method_1852("");
        // The page loses focus once the bar takes it, so keystrokes land in only one place.
        s.method_25395(s.address);
        // Typing must not also drive the page.
        if (BrowserWindow.view != null) BrowserWindow.view.focus(false);
    }

    /** Escape, navigating, or the page taking the focus back. */
    static void unfocusAddress()
    {
        BrowserScreen s = open;
        if (s == null) return;
        // Focus is cleared before the keyboard is handed back to the page.
        s.method_25395(null);
        if (BrowserWindow.view != null) BrowserWindow.view.focus(true);
        // Put the page back into text-input mode.
        s.pageTextInput(true);
    }

    /**
     * While the address bar holds focus, Enter submits it and Escape only leaves the
     * bar; otherwise Escape leaves the browser and other keys go to the page.
     */
    @Override
    public boolean method_25404(class_11908 event)
    {
        int key = event.comp_4795();
        if (BrowserWindow.addressFocused && address != null)
        {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
            {
                BrowserWindow.submitAddress(address.method_1882());
                unfocusAddress();
                return true;
            }
            // Escape abandons the edit without leaving the page.
            if (key == GLFW.GLFW_KEY_ESCAPE)
            {
                // unfocusAddress does not clear this flag, so Escape must clear it here, unlike
                // Enter.
                BrowserWindow.addressFocused = false;
                unfocusAddress();
                return true;
            }
            // Other keys edit the parked text field.
            return super.method_25404(event);
        }
        // Escape first leaves fullscreen, then leaves the browser.
        if (key == GLFW.GLFW_KEY_ESCAPE)
        {
            if (BrowserWindow.fullscreen) { BrowserWindow.fullscreen = false; return true; }
            leave();
            return true;
        }
        // Left Control plus the open key leaves; the bare key goes to the page.
        if (key == KeybindConfig.currentKeyCode(BrowserModule.OPEN_KEY) && Keys.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL))
        {
            leave();
            return true;
        }
        // Every other key belongs to the page.
        if (BrowserWindow.view != null)
        {
            // Keys with no page mapping (a negative result) are still consumed, so they never
            // reach the game.
            int glfw = BrowserView.glfw(key);
            if (glfw >= 0) BrowserWindow.view.key(glfw, true);
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event)
    {
        // Releases go to the page under the same condition as presses, so no key is left stuck
        // down in CEF.
        if (!BrowserWindow.addressFocused && BrowserWindow.view != null)
        {
            int glfw = BrowserView.glfw(event.comp_4795());
            if (glfw >= 0) BrowserWindow.view.key(glfw, false);
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public boolean method_25400(class_11905 event)
    {
        return typed(event.comp_4793()) || super.method_25400(event);
    }

    /** Feed the typed codepoint to the page. Returns whether it was consumed. */
    private boolean typed(int codepoint)
    {
        if (BrowserWindow.addressFocused || BrowserWindow.view == null) return false;
        // Characters outside the BMP arrive as surrogate pairs; send both halves.
        for (char unit : Character.toChars(codepoint))
            BrowserWindow.view.typed(unit);
        return true;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean sustained)
    {
        // Clicking outside the browser leaves it.
        if (!BrowserWindow.mouseClicked(event.comp_4798(), event.comp_4799(),
                button(event.method_74245()), this.field_22789, this.field_22790))
            leave();
        // Clicks are always consumed, inside the window or not.
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event)
    {
        return BrowserWindow.mouseReleased(event.comp_4798(), event.comp_4799(),
                button(event.method_74245()), this.field_22789, this.field_22790) || superMouseReleased(event);
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY)
    {
        return BrowserWindow.mouseDragged(event.comp_4798(), event.comp_4799(), this.field_22789, this.field_22790)
                || superMouseDragged(event, dragX, dragY);
    }

    public void method_16014(double mouseX, double mouseY)
    {
        BrowserWindow.mouseMoved(mouseX, mouseY, this.field_22789, this.field_22790);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        return BrowserWindow.mouseScrolled(mouseX, mouseY, verticalAmount,
                this.field_22789, this.field_22790) || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** The mouse button number is passed through unchanged. */
    private static int button(int raw) { return raw; }

    /**
     * Leave the browser, animating the window out before the screen closes.
     */
    private void leave()
    {
        // The screen closes only when the animation calls back, not immediately.
        BrowserWindow.animateClose(() -> class_310.method_1551().method_1507(null));
    }

    // No background dim: the world stays visible behind the browser.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta)
    {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta)
    {
        // The browser is painted over the world the game keeps rendering.
        BrowserWindow.render(context, this.field_22789, this.field_22790, mouseX, mouseY);
        // The address widget is parked off-screen; the bar you see is the one
        // BrowserWindow paints.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * These helpers let the boolean-or expressions above fall through to the inherited handlers.
     */
    private boolean superMouseDragged(class_11909 event, double dragX, double dragY) { return super.method_25403(event, dragX, dragY); }
    private boolean superMouseReleased(class_11909 event) { return super.method_25406(event); }
}
