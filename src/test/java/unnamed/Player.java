package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode, loaded by
 * MicroEmulator's own MIDlet class loader, and plays it by key presses as a player does.
 * The game's classes live in that loader, so their state is read by reflection.
 */
public final class Player {
    public static final int LSK = -6, RSK = -7;
    static MIDlet midlet;
    static Canvas canvas;

    /** Starts the game once per test JVM (Surefire gives each test class its own). */
    public static void start() {
        if (midlet != null)
            return;
        Headless.main(new String[] { "--propertiesjad", "unnamed.jad", "--resizableDevice", "320", "240", "code.main.MainMidlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof Canvas); i++)
            sleep(50);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    static Class type(String name) {
        try {
            return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of a game class, e.g. get("GameMain", "gameState"). */
    public static Object get(String type, String field) {
        try {
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object. */
    public static Object field(Object of, String field) {
        try {
            for (Class c = of.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(field)) {
                        f.setAccessible(true);
                        return f.get(of);
                    }
            throw new NoSuchFieldException(field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int state() {
        return ((Number) get("GameMain", "gameState")).intValue();
    }

    /** Presses and releases a key: a key code, or a game action code when action is true. */
    public static void press(int keyCode) {
        key("keyPressed", keyCode);
        sleep(150);
        key("keyReleased", keyCode);
        sleep(250);
    }

    public static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void key(String method, int keyCode) {
        try {
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ms for the game state to become one of the given values. */
    public static boolean waitState(int ms, int... states) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50))
            for (int s : states)
                if (state() == s)
                    return true;
        return false;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
