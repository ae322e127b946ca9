import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * The licence screen against the licence server stand-in, in the order a user meets it; the last
 * test leaves the suite.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenseTest {

    private static HttpServer server;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back for the
        // emulator's server address.
        server = LicenseServer.start(0);
        Emulator.start("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Waits until the checker has finished the licence form's answer, which ends with Send, and
     * returns its items' texts.
     */
    private static List<String> answer() {
        // The lambda fills this outer list and clears it on each try, so a try that fails halfway
        // leaves nothing stale behind.
        List<String> texts = new ArrayList<>();
        Emulator.waitFor(() -> {
            List<Item> items = items();
            // The checker rebuilds the form with new items, so a second read that finds the same
            // items shows that the first met no rebuild.
            if (items == null || items.isEmpty() || !items.equals(items())) {
                return false;
            }
            texts.clear();
            for (Item item : items) {
                // Text items give their text, and other items, such as the code field, give their
                // label.
                texts.add(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
            }
            // The form is taken as complete only once its last item is Send, so a half-built form
            // makes the wait go on.
            return texts.get(texts.size() - 1).equals("Send");
        });
        return texts;
    }

    /** The licence form's items, or null while it isn't shown or shrinks under the read. */
    private static List<Item> items() {
        if (!(Emulator.current() instanceof LicenseChecker)) {
            return null;
        }
        Form form = (Form) Emulator.current();
        List<Item> items = new ArrayList<>();
        try {
            for (int i = 0; i < form.size(); i++) {
                items.add(form.get(i));
            }
        } catch (IndexOutOfBoundsException e) {
            // An item removed between size() and get(i) throws here, which the caller takes as a
            // form not yet settled.
            return null;
        }
        return items;
    }

    private static Item item(String text) {
        Form form = (Form) Emulator.current();
        // The form is read before answer() waits, and the index comes from the settled texts; a
        // text that is not on the form gives -1, and get then throws.
        return form.get(answer().indexOf(text));
    }

    @Test
    public void test1StartShowsTheRefusalAndDoesNotStartTheGame() {
        assertEquals(java.util.Arrays.asList("License for YOUR_APP_ID refused.", "Check again", "code", "Send"), answer());
        assertTrue(item("code") instanceof FormField);
        // No main menu exists, so the game never started behind the refused licence.
        assertNull(Emulator.midlet.menuList);
    }

    @Test
    public void test2SendPostsTheTypedCode() throws Exception {
        ((FormField) item("code")).setString("12 34");
        Emulator.select(item("Send"));
        // Waiting for the new first line keeps the old refusal from being read as the answer.
        Emulator.waitFor(() -> answer().get(0).startsWith("Code"));
        // The server decodes the posted code, so the space typed between 12 and 34 comes back as a
        // space.
        assertEquals("Code 12 34 for YOUR_APP_ID refused.", answer().get(0));
        // Nothing is typed into the rebuilt form, so this Send posts an empty code, which the
        // server answers with its no-code text.
        Emulator.select(item("Send"));
        Emulator.waitFor(() -> answer().get(0).startsWith("No"));
        assertEquals("No code entered.", answer().get(0));
    }

    @Test
    public void test3CheckAgainFollowsTheLink() throws Exception {
        // The link carries only the app id and no code, so the answer is the plain refusal again.
        Emulator.select(item("Check again"));
        Emulator.waitFor(() -> answer().get(0).startsWith("License"));
        assertEquals("License for YOUR_APP_ID refused.", answer().get(0));
        assertNull(Emulator.midlet.menuList);
    }

    @Test
    public void test4ExitInTheMenuShowsTheExitScreen() throws Exception {
        // Starts the MIDlet afresh, because the steps that follow begin from the licence form.
        Emulator.restart();
        Emulator.key(-7);
        Emulator.waitFor(() -> Emulator.current() instanceof MenuCanvas);
        MenuCanvas menu = (MenuCanvas) Emulator.current();
        // The canvas is shown before its image arrives from the server, so the title and commands
        // are checked only after the image field is set.
        Emulator.waitFor(() -> Emulator.field(menu, "menuImage") != null);
        assertEquals("Licence for YOUR_APP_ID", Emulator.field(menu, "menuTitle"));
        List<?> commands = (List<?>) Emulator.field(menu, "commands");
        // The first command is built from the server's Text0 header.
        assertEquals("Check again", ((LinkCommand) commands.get(0)).getLabel());
        // Digits do nothing while the menu is closed; any other key opens it, and 1 picks item 1.
        Emulator.key('1');
        assertEquals(false, Emulator.field(menu, "menuOpen"));
        Emulator.key('#');
        assertEquals(true, Emulator.field(menu, "menuOpen"));
        Emulator.key('1');
        // Item 1 is Check again, so the licence form comes back with the refusal text.
        assertEquals("License for YOUR_APP_ID refused.", answer().get(0));
    }

    @Test
    public void test5ExitLeavesTheSuite() throws Exception {
        // Runs on the licence form that test4 left showing; the wait passes once the emulator's
        // current MIDlet is no longer this one.
        Emulator.press(Emulator.current(), "Exit");
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void appendParamEncodesValuesAndJoinsPairs() {
        StringBuffer data = new StringBuffer();
        LicenseChecker.appendParam(data, "appId", "a-b_c.d*e");
        LicenseChecker.appendParam(data, "code", "1 2&3=é/");
        // Letters, digits, '-', '_', '.' and '*' pass unchanged, a space becomes '+', '&' gives
        // %26, '=' gives %3D, '/' gives %2F, and é is written as its two UTF-8 bytes %C3%A9; the
        // first pair has no '&' in front.
        assertEquals("appId=a-b_c.d*e&code=1+2%263%3D%C3%A9%2F", data.toString());
    }

    @Test
    public void parseIntFallsBackToTheDefault() {
        assertEquals(7, LicenseChecker.parseInt("7", -1));
        // Text that is not a number and a null both give the default passed in.
        assertEquals(-1, LicenseChecker.parseInt("x", -1));
        assertEquals(0, LicenseChecker.parseInt(null, 0));
    }
}
