package net.bravovan.velo.client.util;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.privacy.ScreenShareDetector;

import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.system.macosx.ObjCRuntime;

/**
 * Detects whether the unfocused game window is hidden behind another
 * window.
 *
 * On Windows the check asks user32/dwmapi: the game window counts as
 * hidden when it is cloaked, or when a visible, non-minimized foreground
 * window of another process, that is not a desktop or taskbar window,
 * covers the game window's frame within a small tolerance.
 *
 * On macOS the check reads {@code -[NSWindow occlusionState]} and its
 * {@code NSWindowOcclusionStateVisible} bit.
 *
 * The result is never "hidden" while a capture app runs or the screen is
 * being shared. On any error the check disables itself with a single
 * warning; it runs at most 4x per second.
 */
@Environment(EnvType.CLIENT)
public final class WindowOcclusion {

    /**
     * Frame-rate cap the caller presumably uses while covered() is true.
     */
    public static final int HIDDEN_FPS = 15;

    /** {@code -Dvelo.noHiddenThrottle} disables the check. */
    public static volatile boolean enabled =
            !Boolean.getBoolean("velo.noHiddenThrottle");

    private static final String OS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final boolean WINDOWS = OS.contains("win");
    private static final boolean MAC = OS.contains("mac");

    /**
     * 250 ms between native checks, which gives the limit of four checks per second.
     */
    private static final long CHECK_NANOS = 250_000_000L;

    private static long lastCheck;
    private static boolean hidden;
    private static boolean broken;

    // Windows functions, resolved once; zero when unavailable.
    private static boolean winLoaded;
    private static long fnForeground; // GetForegroundWindow ()
    private static long fnGetWindowRect; // GetWindowRect (HWND, RECT*)
    private static long fnIsIconic; // IsIconic (HWND)
    private static long fnIsVisible; // IsWindowVisible (HWND)
    private static long fnGetLong; // GetWindowLongW (HWND, int)
    private static long fnThreadPid; // GetWindowThreadProcessId (HWND, int*)
    private static long fnClassName; // GetClassNameW (HWND, wchar*, int)
    private static long fnDwmAttr; // DwmGetWindowAttribute (HWND, DWORD, void*, DWORD)
    private static long ownHwnd;

    // macOS handles, resolved once; zero when unavailable.
    private static long nsWindow;
    private static long msgSend;
    private static long selOcclusion;

    private WindowOcclusion() {
    }

    /**
     * Render-thread query, cached for {@link #CHECK_NANOS}: whether the
     * unfocused game window is hidden behind another window.
     */
    public static boolean covered() {
        // Once broken is set it is never cleared, so a single failure turns the check off for the
        // rest of the session.
        if (!enabled || broken || !(WINDOWS || MAC)) {
            return false; // disabled, failed before or unsupported OS
        }
        // Focus is tested before the cache, so regaining focus takes effect at once and not up to
        // 250 ms later.
        if (focused()) {
            // A focused window is never covered; reset the cache.
            hidden = false;
            // Zeroing lastCheck makes the first unfocused call run a fresh check instead of
            // returning an old result.
            lastCheck = 0;
            return false;
        }
        long now = System.nanoTime();
        if (now - lastCheck < CHECK_NANOS) {
            return hidden;
        }
        lastCheck = now;
        try {
            boolean h = WINDOWS ? windowsHidden() : macHidden();
            // Never report hidden while a capture app runs or the
            // screen is being shared.
            hidden = h && !CaptureApps.running();
        } catch (Throwable t) {
            // Also covers the IllegalStateException thrown at first resolve, so a missing function
            // or handle disables the check with one warning.
            broken = true;
            hidden = false;
            BravoVan.LOGGER.warn(
                    "[Velo] hidden-window check unavailable: {}", t.toString());
        }
        return hidden;
    }

    /** Whether the game window has focus. */
    private static boolean focused() {
        return class_310.method_1551().method_1569();
    }

    private static long windowHandle() {
        return class_310.method_1551().method_22683().method_4490();
    }

    private static boolean windowsHidden() {
        if (!winLoaded) {
            // Set before resolving, so a failing resolve isn't retried; the exception that follows
            // sets broken in covered().
            winLoaded = true;
            SharedLibrary user32 = Library.loadNative(
                    WindowOcclusion.class, "org.lwjgl", "user32");
            fnForeground = user32.getFunctionAddress("GetForegroundWindow");
            fnGetWindowRect = user32.getFunctionAddress("GetWindowRect");
            fnIsIconic = user32.getFunctionAddress("IsIconic");
            fnIsVisible = user32.getFunctionAddress("IsWindowVisible");
            fnGetLong = user32.getFunctionAddress("GetWindowLongW");
            fnThreadPid = user32.getFunctionAddress("GetWindowThreadProcessId");
            fnClassName = user32.getFunctionAddress("GetClassNameW");
            try {
                // dwmapi is optional and loaded separately so that its absence still leaves the
                // GetWindowRect path.
                fnDwmAttr = Library.loadNative(
                                WindowOcclusion.class, "org.lwjgl", "dwmapi")
                        .getFunctionAddress("DwmGetWindowAttribute");
            } catch (Throwable ignored) {
                // No dwmapi: no cloaking check, GetWindowRect frames only.
                fnDwmAttr = 0;
            }
            ownHwnd = win32Window();
            if (fnForeground == 0 || fnGetWindowRect == 0 || fnIsIconic == 0
                    || fnIsVisible == 0 || fnGetLong == 0 || fnThreadPid == 0
                    || fnClassName == 0 || ownHwnd == 0) {
                throw new IllegalStateException(
                        "user32 functions or the game's window handle missing");
            }
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Our own window is cloaked by DWM, e.g. on another virtual desktop.
            if (cloaked(stack, ownHwnd)) {
                return true;
            }
            long fg = JNI.callP(fnForeground);
            // A zero foreground window (for example during focus changes) or the game's own window
            // both count as not covered.
            if (fg == 0 || fg == ownHwnd) {
                return false; // no other window in front
            }
            if (JNI.callPI(fg, fnIsVisible) == 0
                    || JNI.callPI(fg, fnIsIconic) != 0
                    || cloaked(stack, fg)) {
                return false; // not on the visible desktop
            }
            IntBuffer pid = stack.mallocInt(1);
            JNI.callPPI(fg, MemoryUtil.memAddress(pid), fnThreadPid);
            // A window of this same JVM process, such as a native dialog, never counts as covering
            // the game.
            if (pid.get(0) == ProcessHandle.current().pid()) {
                return false; // one of our own windows
            }
            // GWL_EXSTYLE is -20; the same call on the game window below reads its topmost bit.
            int exStyle = JNI.callPI(fg, -20, fnGetLong); // GWL_EXSTYLE
            if ((exStyle & 0x0808_0020 /* WS_EX_NOACTIVATE | WS_EX_LAYERED | WS_EX_TRANSPARENT */) != 0) {
                return false; // no-activate, layered and click-through windows never cover
            }
            // A topmost game window stays drawn above a non-topmost one even while that one is in
            // the foreground.
            if ((JNI.callPI(ownHwnd, -20, fnGetLong) & 0x8)
                            != 0 /* WS_EX_TOPMOST */
                    && (exStyle & 0x8) == 0 /* WS_EX_TOPMOST */) {
                return false; // we are topmost and the foreground window is not
            }
            String cls = className(stack, fg);
            if (cls.equals("Progman")
                    || cls.equals("WorkerW")
                    || cls.equals("Shell_TrayWnd")
                    || cls.equals("Shell_SecondaryTrayWnd")) {
                return false; // desktop / taskbar
            }
            int[] our = frame(stack, ownHwnd);
            int[] front = frame(stack, fg);
            if (our == null || front == null) {
                return false; // nothing to measure against
            }
            // Rect is left, top, right, bottom; a zero-width or zero-height game frame can't be
            // covered in a meaningful way.
            if (our[2] <= our[0] || our[3] <= our[1]) {
                return false; // our own frame is empty
            }
            // The foreground window covers us when its frame contains
            // ours within a 2 px tolerance.
            int slack = 2;
            // The tolerance lets a maximized window whose edges sit a pixel or two inside still
            // count; for example ours at 0,0,1920,1080 is covered by 2,1,1918,1080.
            return front[0] <= our[0] + slack
                    && front[1] <= our[1] + slack
                    && front[2] >= our[2] - slack
                    && front[3] >= our[3] - slack;
        }
    }

    /** Whether DWM reports the window as cloaked. */
    private static boolean cloaked(MemoryStack stack, long hwnd) {
        if (fnDwmAttr == 0) {
            return false; // no DWM, no cloaking
        }
        // callocInt zeroes the value, so a failed call leaves it 0 and the hr check covers the
        // rest.
        IntBuffer value = stack.callocInt(1);
        int hr = JNI.callPPI(hwnd, 14 /* DWMWA_CLOAKED */, MemoryUtil.memAddress(value), 4, fnDwmAttr);
        return hr == 0 && value.get(0) != 0;
    }

    /**
     * The best-available visible frame (left, top, right, bottom):
     * {@code DwmGetWindowAttribute/EXTENDED_FRAME_BOUNDS} where
     * resolvable, {@code GetWindowRect} otherwise.
     * Null when both fail.
     */
    private static int[] frame(MemoryStack stack, long hwnd) {
        IntBuffer rect = stack.callocInt(4);
        long addr = MemoryUtil.memAddress(rect);
        // DWMWA_EXTENDED_FRAME_BOUNDS excludes the invisible resize borders that GetWindowRect
        // includes, so both frames are compared on the same basis when available.
        boolean ok = fnDwmAttr != 0
                && JNI.callPPI(hwnd, 9 /* EXTENDED_FRAME_BOUNDS */, addr, 16, fnDwmAttr) == 0;
        // GetWindowRect returns zero on failure, in which case neither source gave a frame.
        if (!ok && JNI.callPPI(hwnd, addr, fnGetWindowRect) == 0) {
            return null;
        }
        return new int[] {rect.get(0), rect.get(1), rect.get(2), rect.get(3)};
    }

    private static String className(MemoryStack stack, long hwnd) {
        // 512 bytes holds 256 UTF-16 chars, the maximum length passed to GetClassNameW.
        ByteBuffer buf = stack.calloc(512);
        int n = JNI.callPPI(hwnd, MemoryUtil.memAddress(buf), 256, fnClassName);
        // n counts UTF-16 units without the terminator, so n * 2 bytes are decoded; zero or
        // failure gives an empty string, which matches no desktop class.
        return n <= 0 ? "" : MemoryUtil.memUTF16(buf, n * 2);
    }

    /** The game window's native Win32 handle. */
    private static long win32Window() {
        long handle = windowHandle();
        try {
            return (long) Class.forName("org.lwjgl.glfw.GLFWNativeWin32")
                    .getMethod("glfwGetWin32Window", long.class)
                    .invoke(null, handle);
        } catch (ReflectiveOperationException | LinkageError e) {
            return 0; // no handle
        }
    }

    /**
     * Whether the game's {@code NSWindow}, found via
     * {@code glfwGetCocoaWindow}, lacks the
     * {@code NSWindowOcclusionStateVisible} bit.
     */
    private static boolean macHidden() {
        if (nsWindow == 0) {
            long handle = windowHandle();
            try {
                nsWindow = (long) Class.forName("org.lwjgl.glfw.GLFWNativeCocoa")
                        .getMethod("glfwGetCocoaWindow", long.class)
                        .invoke(null, handle);
            } catch (ReflectiveOperationException | LinkageError e) {
                nsWindow = 0;
            }
            msgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            selOcclusion = ObjCRuntime.sel_getUid("occlusionState");
            if (nsWindow == 0 || msgSend == 0 || selOcclusion == 0) {
                throw new IllegalStateException("no NSWindow");
            }
        }
        long state = JNI.callPPJ(nsWindow, selOcclusion, msgSend);
        // occlusionState is an NSUInteger bitmask; bit 0x2 set means part of the window is
        // visible, so hidden means that bit is clear.
        return (state & 0x2) == 0; // !NSWindowOcclusionStateVisible
    }

    /** A pointer property of the SDL window, or 0 if missing. */
    private static long sdlPointer(long window, String property) {
        try {
            Class<?> video = Class.forName("org.lwjgl.sdl.SDLVideo");
            // Unused by the checks here; returns 0 whenever the SDL bindings are missing.
            int props = (int) video.getMethod("SDL_GetWindowProperties", long.class).invoke(null, window);
            return (long) Class.forName("org.lwjgl.sdl.SDLProperties")
                    .getMethod("SDL_GetPointerProperty", int.class, CharSequence.class, long.class)
                    .invoke(null, props, property, 0L);
        } catch (ReflectiveOperationException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Whether a capture app (OBS, Streamlabs, XSplit) is running, found by
     * process name in a low-priority background scan at most every 10 s.
     */
    @Environment(EnvType.CLIENT)
    private static final class CaptureApps {
        private static volatile boolean running;
        private static volatile long lastScan;
        private static volatile boolean scanning;

        /** Our own screen-share detection counts as a capture app too. */
        static boolean running() {
            if (ScreenShareDetector.sharing()) {
                return true;
            }
            long now = System.currentTimeMillis();
            // Only one scan runs at a time, and one starts at most every 10 s; callers get the
            // last result in the meantime.
            if (!scanning && now - lastScan > 10_000) {
                scanning = true;
                // Stamped at the start, so a slow scan doesn't trigger a second scan straight
                // after it finishes.
                lastScan = now;
                Thread t = new Thread(() -> {
                    try {
                        // Processes whose command can't be read count as non-matching.
                        running = ProcessHandle.allProcesses().anyMatch(
                                p -> p.info().command().map(CaptureApps::isCaptureApp).orElse(false));
                    } catch (Throwable ignored) {
                        running = false;
                    } finally {
                        // Cleared in finally so an error in the scan doesn't block all later
                        // scans.
                        scanning = false;
                    }
                }, "velo-capture-scan");
                // Daemon so a running scan never keeps the JVM alive at exit.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            return running;
        }

        // command() may be a full path; match the base name.
        private static boolean isCaptureApp(String command) {
            // Cuts at whichever separator comes last, so both Windows and POSIX paths reduce to
            // the file name; with no separator i is -1 and the whole string is used.
            int i = Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\'));
            String name = command.substring(i + 1).toLowerCase(Locale.ROOT);
            return name.equals("obs")
                    || name.startsWith("obs64")
                    || name.startsWith("obs32")
                    || name.equals("obs.exe")
                    || name.startsWith("streamlabs")
                    || name.startsWith("xsplit");
        }
    }
}
