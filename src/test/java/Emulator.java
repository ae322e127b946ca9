import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts WRAPPER in the headless emulator (one to a JVM) and drives it as a user does.
 */
final class Emulator {

    static WRAPPER midlet;

    /** Starts the suite with License-Url pointing at the given base address. */
    static WRAPPER start(String licenseUrl) throws Exception {
        File jad = File.createTempFile("doubt", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Doubt, , WRAPPER\nMIDlet-Name: Doubt\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nLicense-Url: " + licenseUrl + "\n");
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "--resizableDevice", "240", "320", "WRAPPER"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
        midlet = (WRAPPER) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** What a granted licence does: runs the game behind the check, then waits for the main menu. */
    static void restart() {
        midlet.restartApp();
        waitFor(() -> current() == midlet.menuList);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a key and waits until the emulator has handled it and repainted. */
    static void key(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            sync();
        }
    }

    /** Waits until every event queued before this call has been handled, and a repaint after it. */
    static void sync() {
        onEventThread(() -> null);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads on the emulator's event thread, between paints and key presses, as a screen does. */
    static <T> T onEventThread(java.util.function.Supplier<T> read) {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        Display.getDisplay(midlet).callSerially(() -> {
            result[0] = read.get();
            done.countDown();
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main list's selection to the item and selects it, as the user does. */
    static void choose(String item) {
        MenuList list = midlet.menuList;
        int target = items(list).indexOf(item);
        if (target < 0) {
            throw new AssertionError(item + " not in " + items(list));
        }
        while (list.selectedIndex != target) {
            key(-2);
        }
        key(-5);
    }

    static java.util.List<String> items(MenuList list) {
        return java.util.Arrays.asList(list.items).subList(0, list.itemCount);
    }

    /** A private field of the game's own classes, read as the screen shows it. */
    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The screen's commands, as the emulator's soft keys see them. */
    static Command command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Presses a screen's command as its soft key does. */
    static void press(Displayable screen, String label) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command(screen, label), screen);
    }

    /** Fires an item's default command, as the fire key does on the focused item. */
    static void select(Item item) throws Exception {
        Method select = Item.class.getDeclaredMethod("select");
        select.setAccessible(true);
        select.invoke(item);
    }
}
