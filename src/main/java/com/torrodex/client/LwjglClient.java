/*
 * Creates and manages the LWJGL game window. It builds a ranked list of pixel formats from the
 * antialiasing option, then opens either a fullscreen mode that matches the configured width and
 * height or a window sized from the options, the startup screen device or a probed maximized
 * frame. initWindow must run first because it creates the display, keyboard and mouse;
 * updateWindow later reapplies the screen options to that display. The static startDevice feeds
 * both sizing helpers, and the remaining methods wrap the per-frame update, window queries and GL
 * context handling.
 */
package com.torrodex.client;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.World;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.launcherfx.WurmStage;
import com.torrodex.client.options.Options;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.GLHelper;
import com.torrodex.shared.util.IoUtilities;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.PixelFormat;

public final class LwjglClient {
    /**
     * Ordered from most multisample samples down to none, ending with a default PixelFormat; both
     * create paths try them in this order and keep the first one Display.create accepts.
     */
    private final List<PixelFormat> pixelFormats = new ArrayList<>();

    /**
     * Shared by all instances; set through setStartupDevice and read by the windowed-fullscreen
     * and maximized sizing helpers.
     */
    private static GraphicsDevice startDevice;

    /**
     * Sorts best-first: higher bits per pixel first, then higher refresh rate, so 32bpp@60
     * precedes 16bpp@144 and 32bpp@75 precedes 32bpp@60; full ties return 0 and keep their
     * enumeration order under Arrays.sort.
     */
    static final class DisplayModeComparator implements Comparator<DisplayMode> {
        public int compare(DisplayMode o1, DisplayMode o2) {
            int cDiff = o2.getBitsPerPixel() - o1.getBitsPerPixel();
            if (cDiff != 0) {
                return cDiff;
            }
            int fDiff = o2.getFrequency() - o1.getFrequency();
            if (fDiff != 0) {
                return fDiff;
            }

            return 0;
        }
    }

    /**
     * Does no setup; the display exists only after initWindow.
     */
    LwjglClient() {
    }

    void initWindow() {
        int bpp = Display.getDesktopDisplayMode().getBitsPerPixel();

        int samplesSetting = Options.antialiasSampleLevel.value();
        // The option is an exponent: level 3 gives 1 << 3 = 8, so the loop adds formats with 8, 4
        // and 2 samples, each with a 24-bit depth buffer; zero or negative levels add none.
        int samples = samplesSetting > 0 ? 1 << samplesSetting : 0;
        while (samples > 1) {
            this.pixelFormats.add(new PixelFormat(bpp, 0, 24, 0, samples));
            samples /= 2;
        }
        // Fallbacks that are always present: no multisampling, then LWJGL's default format.
        this.pixelFormats.add(new PixelFormat(bpp, 0, 24, 0, 0));
        this.pixelFormats.add(new PixelFormat());

        try {
            Display.setTitle("(" + Profile.getProfile().getPlayer() + ") Wurm Unlimited " + "");

            // Fullscreen flag and icons are set before initFullscreen or initRegular calls
            // Display.create.
            Display.setFullscreen(Options.screenSettings.fullscreen);
            Display.setIcon(loadIcons());

            if (Options.screenSettings.fullscreen) {
                initFullscreen();
            } else {
                initRegular();
            }

            // Logs the mode that was actually created, as width:height:bpp:hz.
            System.out.printf("Using LWJGL display %s (%b)\n\n", new Object[]{str(Display.getDisplayMode()), Boolean.valueOf(Display.isFullscreen())});

            Display.setVSyncEnabled(Options.vsyncEnabled.value());
            // Input devices are created only after one of the init paths has created the display.
            Keyboard.create();
            Mouse.create();
        } catch (LWJGLException e) {
            // Any LWJGL failure during setup ends the game as a crash.
            throw GameCrashedException.forCrash("Unexpected problem setting up display.", e);
        }
    }

    /**
     * Decodes each named PNG into a tightly packed RGBA buffer (width * 4 bytes per row, so a
     * 32x32 icon needs 4096 bytes); each stream is closed in finally whether or not decoding
     * succeeds.
     */
    private ByteBuffer[] loadIcons() {
        String[] iconNames = WurmStage.getIconNames();
        ByteBuffer[] icons = new ByteBuffer[iconNames.length];
        for (int i = 0; i < iconNames.length; i++) {
            InputStream is = null;
            try {
                is = WurmClientBase.class.getResourceAsStream(WurmMain.imageResources + iconNames[i]);

                PNGDecoder decoder = new PNGDecoder(is);
                ByteBuffer buf = BufferUtil.newByteBuffer(decoder.getWidth() * decoder.getHeight() * 4);
                decoder.decode(buf, decoder.getWidth() * 4, PNGDecoder.Format.RGBA);
                // Flip sets the limit to the bytes written and the position to 0, so LWJGL reads
                // the pixels from the start.
                buf.flip();

                icons[i] = buf;
            } catch (IOException e) {
                GameCrashedException.forFailure("Bad icon, internal data corrupted?", e);
            } finally {
                IoUtilities.closeClosable(is);
            }
        }

        return icons;
    }

    /**
     * Reapplies the current screen options to the existing display without recreating it; LWJGL
     * errors are only logged, leaving the previous mode in place.
     */
    public void updateWindow() {
        try {
            int w = Options.screenSettings.width;
            int h = Options.screenSettings.height;

            // Width and height both 0 mean the window should take the maximized size.
            boolean isMaximizedWindow = (w == 0) && (h == 0);

            if (Options.screenSettings.fullscreen) {
                int freq = Options.screenSettings.hz;

                DisplayMode[] displayModes = Display.getAvailableDisplayModes();

                List<DisplayMode> candidates = new ArrayList<>();
                DisplayMode exactMatch = null;

                // Collects every mode with the configured size; exactMatch ends as the last of
                // them whose refresh rate also equals the configured one.
                for (DisplayMode candidate : displayModes) {
                    if ((candidate.getHeight() == h) && (candidate.getWidth() == w)) {
                        candidates.add(candidate);

                        if (candidate.getFrequency() == freq) {
                            exactMatch = candidate;
                        }
                    }
                }

                // With no refresh-rate match, the last size match in enumeration order becomes the
                // preferred mode.
                if (exactMatch == null && !candidates.isEmpty()) {
                    exactMatch = candidates.remove(candidates.size() - 1);
                }
                // Moves the preferred mode to the front. Example: modes 1920x1080@60 and @144 with
                // 120 wanted: no exact match, so @144 is tried first, then @60.
                if (exactMatch != null) {
                    candidates.remove(exactMatch);
                    candidates.add(0, exactMatch);
                }

                LWJGLException error = null;

                // Stops at the first mode that is accepted; if no mode has the configured size the
                // list is empty and nothing changes, with no error.
                for (DisplayMode candidate : candidates) {
                    try {
                        Display.setDisplayModeAndFullscreen(candidate);
                        error = null;
                    } catch (LWJGLException e) {
                        error = e;
                        continue;
                    }
                    break;
                }

                if (error != null) {
                    throw error;
                }
            } else {
                Point windowLocation = null;
                if (Options.screenSettings.maximized) {
                    // Maximized means a borderless window covering the startup device, placed at
                    // that device's origin.
                    System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
                    final Rectangle windowSizeAndPosition = getWindowedFullscreenSizeAndPosition();
                    w = (int) windowSizeAndPosition.getWidth();
                    h = (int) windowSizeAndPosition.getHeight();
                    windowLocation = new Point((int) windowSizeAndPosition.getX(), (int) windowSizeAndPosition.getY());
                } else {
                    System.setProperty("org.lwjgl.opengl.Window.undecorated", "false");
                }

                // With resizable set and a 0x0 size, the probed maximized client size replaces w
                // and h, even after the maximized branch above has set them.
                if ((Options.screenSettings.resizable) && (isMaximizedWindow)) {
                    final Rectangle windowSize = getMaximizedWindowSize();
                    w = (int) windowSize.getWidth();
                    h = (int) windowSize.getHeight();
                }

                Display.setDisplayMode(new DisplayMode(w, h));
                Display.setResizable(Options.screenSettings.resizable);

                // A location is applied only in the maximized case.
                if (windowLocation != null) {
                    Display.setLocation((int) windowLocation.getX(), (int) windowLocation.getY());
                }
            }
        } catch (LWJGLException e) {
            System.out.println("Could not change display mode");
            e.printStackTrace();
        }
    }

    /**
     * Tries every size-matching fullscreen mode, best first, against every pixel format, and
     * crashes if none of the pairs can be created.
     */
    private void initFullscreen() {
        DisplayMode[] displayModes;
        try {
            displayModes = Display.getAvailableDisplayModes();
        } catch (LWJGLException e) {
            throw GameCrashedException.forCrash("Could not fetch display modes.", e);
        }

        int screenWidth = Options.screenSettings.width;
        int screenHeight = Options.screenSettings.height;

        List<DisplayMode> candidateList = new ArrayList<>();
        for (DisplayMode displayMode : displayModes) {
            if ((displayMode.getHeight() == screenHeight) && (displayMode.getWidth() == screenWidth)) {
                candidateList.add(displayMode);
            }

        }

        // No mode has the configured size: logs all modes and the wanted settings, then crashes.
        if (candidateList.isEmpty()) {
            System.out.println("Enumerating available display modes...");
            for (DisplayMode displayMode : displayModes) {
                System.out.printf("Found mode: %s\n", new Object[]{str(displayMode)});
            }

            System.out.println("Wanted mode: " + Options.screenSettings.toString());

            throw GameCrashedException.forCrash("Couldn't find display mode with selected width and height.");
        }

        DisplayMode[] candidateModes = candidateList.toArray(new DisplayMode[candidateList.size()]);
        Arrays.sort(candidateModes, new DisplayModeComparator());

        Exception exampleError = null;

        // exampleError holds the latest failure; the inner break ends on a successful create, and
        // the outer break stops once a mode succeeded.
        for (DisplayMode displayMode : candidateModes) {
            for (PixelFormat pixelFormat : this.pixelFormats) {
                try {
                    Display.setDisplayMode(displayMode);
                    Display.create(pixelFormat);
                    exampleError = null;
                } catch (LWJGLException e) {
                    System.out.printf("Failed to create display: %s (%b), depth=%d, samples=%d\n", new Object[]{str(displayMode), Boolean.valueOf(Display.isFullscreen()), Integer.valueOf(pixelFormat.getDepthBits()), Integer.valueOf(pixelFormat.getSamples())});
                    exampleError = e;
                    continue;
                }
                break;
            }
            if (exampleError == null) {
                break;
            }
        }
        // Reached only when every mode and pixel format pair failed; logs the candidates and
        // rethrows the last error as a crash.
        if (exampleError != null) {
            System.out.println("Enumerating candidate display modes...");
            for (DisplayMode displayMode : candidateModes) {
                System.out.printf("Found mode: %s\n", new Object[]{str(displayMode)});
            }

            System.out.println("Wanted mode: " + Options.screenSettings.toString());

            throw GameCrashedException.forCrash("Could not create display with selected width and height.", exampleError);
        }
    }

    /**
     * Starts from the toolkit screen size at origin 0,0; if startDevice is one of the screen
     * devices, it takes that device's current mode size (when positive) and its bounds' origin in
     * desktop coordinates, so a monitor right of a 1920-wide primary gives x = 1920.
     */
    private Rectangle getWindowedFullscreenSizeAndPosition() {
        final Rectangle result = new Rectangle();

        result.x = 0;
        result.y = 0;

        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        result.width = screen.width;
        result.height = screen.height;

        final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (graphicsEnvironment != null) {
            GraphicsDevice[] devices = graphicsEnvironment.getScreenDevices();
            for (GraphicsDevice d : devices) {
                if (LwjglClient.startDevice == d) {
                    final int defaultWidth = d.getDisplayMode().getWidth();
                    final int defaultHeight = d.getDisplayMode().getHeight();
                    if (defaultWidth > 0 && defaultHeight > 0) {
                        result.width = defaultWidth;
                        result.height = defaultHeight;
                    }

                    Rectangle bounds = d.getDefaultConfiguration().getBounds();
                    if (bounds != null) {
                        result.x = bounds.getLocation().x;
                        result.y = bounds.getLocation().y;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Measures the client area of a maximized window on the startup device by opening a temporary
     * JFrame and subtracting its insets; for example, a 1936x1056 frame with insets of 8 on the
     * left, right and bottom and 31 on top gives 1920x1017.
     */
    private Rectangle getMaximizedWindowSize() {
        final Frame frame = new JFrame("Wurm Unlimited Maximized Size Detection", startDevice.getDefaultConfiguration());
        frame.pack();
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setVisible(true);

        // give the frame time to take on its maximized size before reading it
        try { Thread.sleep(100); } catch (InterruptedException ignored) {}

        final Insets insets = frame.getInsets();
        int maxWidth = frame.getWidth() - insets.left - insets.right;
        int maxHeight = frame.getHeight() - insets.top - insets.bottom;

        // The probe frame is hidden and disposed before the size is returned.
        frame.setVisible(false);
        frame.dispose();

        // This constructor places the rectangle at 0,0; callers use only its width and height.
        return new Rectangle(maxWidth, maxHeight);
    }

    /**
     * Size precedence: maximized (the startup device's full size and position), then resizable
     * with 0x0 (the probed maximized size), then the configured width and height.
     */
    private void initRegular() {
        Point windowLocation = null;

        boolean maximizedWindow = (Options.screenSettings.width == 0) && (Options.screenSettings.height == 0);

        int screenWidth;
        int screenHeight;

        if (Options.screenSettings.maximized) {
            System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
            final Rectangle windowSizeAndPosition = getWindowedFullscreenSizeAndPosition();
            screenWidth = (int) windowSizeAndPosition.getWidth();
            screenHeight = (int) windowSizeAndPosition.getHeight();
            windowLocation = new Point((int) windowSizeAndPosition.getX(), (int) windowSizeAndPosition.getY());
        } else if ((Options.screenSettings.resizable) && (maximizedWindow)) {
            final Rectangle windowSize = getMaximizedWindowSize();
            screenWidth = (int) windowSize.getWidth();
            screenHeight = (int) windowSize.getHeight();
        } else {
            screenWidth = Options.screenSettings.width;
            screenHeight = Options.screenSettings.height;
        }

        try {
            // The mode must be set before Display.create, which builds the window at this size.
            Display.setDisplayMode(new DisplayMode(screenWidth, screenHeight));
            if (Options.screenSettings.resizable) {
                Display.setResizable(true);
            }
        } catch (LWJGLException e) {
            throw GameCrashedException.forCrash("Could not set display mode.", e);
        }

        // Up to 4 rounds, each trying every pixel format, with a 100 ms pause after each failed
        // round.
        Exception exampleError = null;
        int max_retries = 4;
        for (int retry = 1; retry <= max_retries; retry++) {
            for (PixelFormat pixelFormat : this.pixelFormats) {
                try {
                    Display.create(pixelFormat);
                    exampleError = null;
                } catch (LWJGLException e) {
                    exampleError = e;
                    System.out.println("Failed to create window (Depth=" + pixelFormat.getDepthBits() + ", AA level=" + pixelFormat.getSamples() + ")");
                    continue;
                }
                break;
            }
            // The maximized position is applied after every round, whether or not creation
            // succeeded.
            if (windowLocation != null) {
                Display.setLocation((int) windowLocation.getX(), (int) windowLocation.getY());
            }
            if (exampleError == null)
                break;
            System.out.printf("Retrying main resolution (%d/%d)\n", new Object[]{Integer.valueOf(retry), Integer.valueOf(max_retries)});
            try { Thread.sleep(100); } catch (InterruptedException ignored) {}
        }
        // All 4 rounds failed: logs the current mode and the wanted settings, then crashes with
        // the last error.
        if (exampleError != null) {
            DisplayMode displayMode = Display.getDisplayMode();
            System.out.printf("Failed to create display: %s (%b)\n", new Object[]{str(displayMode), Boolean.valueOf(Display.isFullscreen())});
            System.out.println("Wanted mode: " + Options.screenSettings.toString());
            throw GameCrashedException.forCrash("Could not create window with selected width and height.", exampleError);
        }
    }

    /**
     * Per-frame end: optionally checks for GL errors, then calls Display.update; a
     * RuntimeException is printed instead of propagating, so the debug timer is still ended.
     */
    public void update() {
        Debugs.beginDebugTimer(Debugs.DISPLAY_UPDATE);
        try {
            if (Options.logGLErrors.value()) {
                GLHelper.checkGlError("Frame end");
            }
            Display.update();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Debugs.endDebugTimer(Debugs.DISPLAY_UPDATE);
    }

    /**
     * Reads the live display size, which can differ from the options once a resizable window is
     * resized.
     */
    public int getWidth() {
        return Display.getWidth();
    }

    public int getHeight() {
        return Display.getHeight();
    }

    /**
     * Formats as width:height:bpp:hz, e.g. "1920:1080:32:60".
     */
    private String str(DisplayMode displayMode) {
        return String.format("%d:%d:%d:%d", new Object[]{Integer.valueOf(displayMode.getWidth()), Integer.valueOf(displayMode.getHeight()), Integer.valueOf(displayMode.getBitsPerPixel()), Integer.valueOf(displayMode.getFrequency())});
    }

    /**
     * The handler receives this client along with the world.
     */
    WurmEventHandler createEventHandler(World world) {
        WurmEventHandler newEventHandler = new WurmEventHandler(world, this);

        return newEventHandler;
    }

    /**
     * True once the user has asked to close the window.
     */
    boolean wantsQuit() {
        return Display.isCloseRequested();
    }

    void destroyWindow() {
        System.err.println("Destroying game window");

        Display.destroy();
    }

    /**
     * A display that is not visible is reported as minimized.
     */
    boolean isMinimized() {
        return !Display.isVisible();
    }

    boolean hasFocus() {
        return Display.isActive();
    }

    /**
     * Loops until the GL context becomes current on the calling thread, printing each failure and
     * yielding; it does not return while makeCurrent keeps failing.
     */
    void makeContextCurrent() {
        while (true) {
            try {
                Display.makeCurrent();
                return;
            } catch (LWJGLException e) {
                e.printStackTrace();
                Thread.yield();
            }
        }
    }

    /**
     * Same retry loop as makeContextCurrent, for releasing the context.
     */
    void releaseContext() {
        while (true) {
            try {
                Display.releaseContext();
                return;
            } catch (LWJGLException e) {
                e.printStackTrace();
                Thread.yield();
            }
        }
    }

    /**
     * Must be called before the sizing helpers run for startDevice to take effect.
     */
    public static void setStartupDevice(final GraphicsDevice gd) {
        LwjglClient.startDevice = gd;
    }
}
