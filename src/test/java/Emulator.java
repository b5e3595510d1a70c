import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the real SportsMIDlet in MicroEmulator's headless host and drives it by keys. */
final class Emulator {

    /**
     * Game keys use the negative codes of the emulated device; STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*';

    /**
     * Shared by every test in the JVM, so a test starts from whatever screen the last one left.
     */
    static SportsCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once per test JVM and returns its canvas. */
    static SportsCanvas start() throws Exception {
        if (canvas == null) {
            // Headless.main does not return while the emulator runs, hence its own thread. The
            // system class loader lets the casts to SportsMIDlet and SportsCanvas work here.
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "SportsMIDlet"})).start();
            // The MIDlet is current before gameCanvas is set, so both must hold.
            waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof SportsMIDlet
                    && ((SportsMIDlet) MIDletBridge.getCurrentMIDlet()).gameCanvas != null, 30000);
            canvas = ((SportsMIDlet) MIDletBridge.getCurrentMIDlet()).gameCanvas;
        }
        return canvas;
    }

    /** From the start to the main menu: sound as chosen, the intro skipped. Returns the menu. */
    static MenuScreen toMainMenu(boolean sound) throws Exception {
        start();
        waitFor("the logo has slid in", () -> canvas.canAdvance, 10000);
        // Fire is repeated because one press may land before the logo takes keys.
        pressUntil("fire skips the logo", FIRE, () -> canvas.resultView != null, 5000);
        // At the sound prompt fire turns sound on and the right soft key leaves it off.
        press(sound ? FIRE : RIGHT_SOFT);
        waitFor("the intro starts", () -> canvas.sceneId == SportsCanvas.FACE_SCENE, 2000);
        FaceScreen intro = (FaceScreen) scene();
        waitFor("the first dialogue", () -> intro.state == 4 && intro.subState == 1, 15000);
        press(LEFT_SOFT);
        waitFor("the title", () -> intro.state == 5, 5000);
        press(FIRE);
        waitFor("the main menu", () -> canvas.sceneId == SportsCanvas.MENU_SCENE, 2000);
        MenuScreen menu = (MenuScreen) scene();
        waitFor("the menu answers", () -> (Boolean) get(menu, "FlagDLMScene"), 15000);
        return menu;
    }

    /** Moves the main menu's highlight to entry and chooses it. */
    static void choose(MenuScreen menu, int entry) throws Exception {
        // RIGHT moves the highlight and wraps round; fails after 21 presses.
        for (int i = 0; num(menu, "indexmenu") != entry; i++) {
            if (i > 20) {
                fail("the highlight does not reach entry " + entry);
            }
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * From the start through Competition and the slot machine into the event at position index of
     * the mode map (0 hurdles, 1 archery, 2 weightlifting, 3 diving, 4 jumping, 5 rowing).
     */
    static Scene toEvent(int index, boolean sound) throws Exception {
        MenuScreen menu = toMainMenu(sound);
        choose(menu, 1);
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
        return spin(menu);
    }

    /** On the slot machine: fire spins, and once the reels stop fire starts its event. */
    static Scene spin(MenuScreen menu) throws Exception {
        int scene = num(menu, "nLevel");
        press(FIRE);
        // LeftCount reaching 0 means the reels have stopped.
        waitFor("the three reels stop", () -> num(menu, "LeftCount") == 0, 30000);
        press(FIRE);
        // The event's sceneId equals the nLevel the slot machine was showing.
        waitFor("the event starts", () -> canvas.sceneId == scene, 5000);
        return (Scene) scene();
    }

    /** The event's row of rankings puts the four players' values best first. */
    static void assertRanked(int event, int[] values, boolean highestFirst) throws Exception {
        waitFor("the result is recorded", () -> !canvas.rankChanged, 5000);
        // The row holds player indices, best first; each neighbouring pair is compared.
        byte[] ranking = ((byte[][]) get(canvas, "rankings"))[event];
        for (int place = 1; place < 4; place++) {
            int better = values[ranking[place - 1]];
            int worse = values[ranking[place]];
            assertTrue("place " + place, highestFirst ? better >= worse : better <= worse);
        }
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails only once the deadline has passed with the condition still
        // false.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** One key press, held for a few frames as a player's would be, once the game takes keys. */
    static void press(int key) throws Exception {
        // Keys sent before canAdvance would be lost. The 150 ms hold lets several frames see the
        // key, and the 30 ms gap keeps presses apart.
        waitFor("the game takes keys", () -> canvas.canAdvance, 15000);
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(30);
    }

    static void pressUntil(String what, int key, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out pressing " + key + " until " + what);
            }
            press(key);
        }
    }

    /** Reads a field, private ones included. */
    static Object get(Object object, String name) throws Exception {
        // getDeclaredField sees one class only, so superclasses are tried in turn.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object object, String name, Object value) throws Exception {
        // Unlike get, this only finds fields declared on the object's own class.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /** Calls a method, private ones included, by name. */
    static Object call(Object object, String name, Object... args) throws Exception {
        // The first declared method with that name and argument count wins. Primitive parameters
        // take their boxed form, such as a Short for a short.
        for (java.lang.reflect.Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int num(Object object, String name) throws Exception {
        return ((Number) get(object, name)).intValue();
    }

    /** The scene the canvas is running now. */
    static Object scene() throws Exception {
        return get(canvas, "currentScene");
    }

    /** The music track whose MMAPI player has started, or -1. */
    static int music() throws Exception {
        Player player = (Player) get(canvas.recordManager, "player");
        // Treated as silence when no player exists or it has not started.
        if (player == null || player.getState() != Player.STARTED) {
            return -1;
        }
        return num(canvas.recordManager, "currentId");
    }
}
