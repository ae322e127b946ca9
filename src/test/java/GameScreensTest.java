/*
 * Drives the game MIDlet inside the emulator through its menus, text pages, settings and card
 * table, and checks what each path shows. Every test starts from Emulator.restart, moves by
 * choosing menu items by their text or by sending key codes, and reads private state by field name
 * through Emulator.field. The helpers wrap the steps the tests repeat: starting or resuming a game
 * and waiting for a settled table, counting a hand, pausing through Options and reading soft-key
 * labels. Stored records 2, 3 and 4 hold the high score, sound and vibration, and the settings
 * test writes 3 and 4 back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's screens, each job from the start behind the licence check. No licence server runs,
 * so the check refuses and the tests go on as a granted licence does, with restartApp.
 */
public class GameScreensTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Runs once for the whole class, so every test shares the emulator and MIDlet started
        // here.
        Emulator.start("http://127.0.0.1:1/");
    }

    @Before
    public void restart() {
        // Most tests choose main-menu items at once, so they rely on this restart leaving the main
        // menu shown.
        Emulator.restart();
    }

    private static CardGameCanvas newGame(String... choices) {
        for (String choice : choices) {
            Emulator.choose(choice);
        }
        // The wait needs both the game screen in front and the busy flag clear, so callers read
        // the card lists only after that point; a choice that never reaches the game screen makes
        // the wait fail here rather than later.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.gameScreen && !Emulator.midlet.busy);
        return Emulator.midlet.gameScreen;
    }

    private static int cards(CardGameCanvas game, String list) {
        // The field must hold a Vector, or the cast throws ClassCastException; the count is its
        // size, for example 26 for each hand at level 1.
        return ((Vector<?>) Emulator.field(game, list)).size();
    }

    private static void pauseFromOptions() {
        // Options, then down to Pause (the fourth item), then select.
        Emulator.key(-7, -2, -2, -2, 53);
        // Waiting for the menu list means a caller's next choose acts on the pause menu and not on
        // the table.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.menuList);
    }

    private static String softKey(Object screen, int slot) {
        javax.microedition.lcdui.Command[] commands = (javax.microedition.lcdui.Command[]) Emulator.field(screen, "softCommands");
        // An empty slot gives null instead of throwing, so a test can check for a missing soft
        // key; slot 0 holds Select and slot 1 holds Exit or Back in the tests below.
        return commands[slot] == null ? null : commands[slot].getLabel();
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        WRAPPER midlet = Emulator.midlet;
        // The @Before restart has already passed the splash, so the app is restarted here, and the
        // splash must be current right after restartApp returns.
        midlet.restartApp();
        assertTrue(Emulator.current() instanceof SplashScreen);
        Emulator.waitFor(() -> Emulator.current() == midlet.menuList);
        assertEquals(Arrays.asList("NEW GAME", "LEVELS", "INFO", "SETTINGS"), Emulator.items(midlet.menuList));
        assertEquals("Select", softKey(midlet.menuList, 0));
        assertEquals("Exit", softKey(midlet.menuList, 1));
    }

    @Test
    public void infoShowsHighScoreHelpAboutAndDisclaimer() {
        MainClass midlet = Emulator.midlet;
        midlet.saveString("12000", 2, false);
        Emulator.choose("INFO");
        assertEquals(Arrays.asList("HIGH SCORE", "HELP", "ABOUT US", "DISCLAIMER"), Emulator.items(midlet.menuList));
        assertEquals("Back", softKey(midlet.menuList, 1));

        Emulator.choose("HIGH SCORE");
        TextScreen text = (TextScreen) Emulator.current();
        // The score is wrapped into lines, so they are joined and trimmed before the compare.
        assertEquals("12000", String.join("", text.lines).trim());
        Emulator.key(-6);
        assertSame(midlet.menuList, Emulator.current());

        Emulator.choose("HELP");
        assertEquals(Arrays.asList("HOW TO PLAY", "RULES", "SCORING"), Emulator.items(midlet.menuList));
        for (String page : new String[] {"HOW TO PLAY", "RULES", "SCORING"}) {
            Emulator.choose(page);
            // One TextScreen is reused for every help page; only its title and text change.
            assertSame(text, Emulator.current());
            assertEquals(page, Emulator.field(text, "title"));
            // The wrapped lines hold the whole text, and scrolling down reaches its last line.
            String whole = (String) Emulator.field(text, "text");
            // Wrapping moves or drops spaces and line breaks, so all whitespace is removed from
            // both sides and the compare checks that no other character was lost.
            assertEquals(whole.replaceAll("\\s", ""), String.join("", text.lines).replaceAll("\\s", ""));
            for (int i = 0; i < text.lines.size(); i++) {
                Emulator.key(-2);
            }
            // One down press per line is enough to reach the end, and the view stops at the last
            // full page: with 30 lines and 8 visible, topLine ends at 22, and a text shorter than
            // the view stays at 0.
            assertEquals(Math.max(0, text.lines.size() - text.visibleLines), text.topLine);
            Emulator.key(-6);
            assertEquals(Arrays.asList("HOW TO PLAY", "RULES", "SCORING"), Emulator.items(midlet.menuList));
        }
        // Back goes up a level: from a help page to INFO, from INFO to the main menu.
        Emulator.choose("HOW TO PLAY");
        // With no more lines than fit, topLine would stay 0 and the check below could not pass.
        assertTrue(text.lines.size() > text.visibleLines);
        Emulator.key(-2, -2, -1);
        // Down, down, up: topLine goes 0, 1, 2, then back to 1.
        assertEquals(1, text.topLine);
        Emulator.key(-7);
        assertEquals(Arrays.asList("HIGH SCORE", "HELP", "ABOUT US", "DISCLAIMER"), Emulator.items(midlet.menuList));
        Emulator.choose("ABOUT US");
        assertEquals("ABOUT US", Emulator.field(text, "title"));
        Emulator.key(-6);
        Emulator.choose("DISCLAIMER");
        assertTrue(String.join(" ", text.lines).startsWith("By running this application"));
        Emulator.key(-7);
        Emulator.key(-7);
        assertEquals(Arrays.asList("NEW GAME", "LEVELS", "INFO", "SETTINGS"), Emulator.items(midlet.menuList));
    }

    @Test
    public void settingsAreStoredPreselectedAndSoundTakesEffectAtTheNextGame() {
        MainClass midlet = Emulator.midlet;
        Emulator.choose("SETTINGS");
        assertEquals(Arrays.asList("SOUND", "VIBRATION"), Emulator.items(midlet.menuList));
        Emulator.choose("SOUND");
        assertEquals(Arrays.asList("ON", "OFF"), Emulator.items(midlet.menuList));
        // With nothing stored yet, ON is preselected.
        assertEquals(0, midlet.menuList.selectedIndex);
        Emulator.choose("OFF");
        // OFF is stored as "1" in record 3, and vibration uses record 4 in the same way.
        assertEquals("1", midlet.readString(3));
        Emulator.choose("VIBRATION");
        Emulator.choose("OFF");
        assertEquals("1", midlet.readString(4));
        Emulator.choose("SOUND");
        // Reopening SOUND preselects OFF from the stored value.
        assertEquals(1, midlet.menuList.selectedIndex);
        Emulator.key(-7);
        Emulator.key(-7);
        // Storing OFF does not change the running flag; the next game reads it, as the check after
        // newGame shows.
        assertTrue(midlet.soundEnabled);
        newGame("NEW GAME");
        assertFalse(midlet.soundEnabled);
        // Writes the ON values back, so later tests in the shared emulator start with sound and
        // vibration on.
        midlet.saveString("0", 3, false);
        midlet.saveString("0", 4, false);
    }

    @Test
    public void newGameDealsTwentySixEachAndCanBePlayedAgain() {
        CardGameCanvas game = newGame("NEW GAME");
        assertEquals(26, cards(game, "myCards"));
        assertEquals(26, cards(game, "opponentCards"));
        assertEquals((byte) 1, Emulator.field(game, "level"));
        assertEquals("Pick", ((javax.microedition.lcdui.Command) Emulator.field(game, "leftCommand")).getLabel());
        assertEquals("Options", ((javax.microedition.lcdui.Command) Emulator.field(game, "rightCommand")).getLabel());
        pauseFromOptions();
        // NEW GAME after a pause deals a fresh game and not the paused one; playerScore is static,
        // so the zero check shows it was reset.
        game = newGame("NEW GAME");
        assertEquals(26, cards(game, "myCards"));
        assertEquals(0, CardGameCanvas.playerScore);
    }

    @Test
    public void levelsStartPlayAtTheChosenLevel() {
        Emulator.choose("LEVELS");
        assertEquals(Arrays.asList("LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "LEVEL 5"), Emulator.items(Emulator.midlet.menuList));
        CardGameCanvas game = newGame("LEVEL 3");
        assertEquals((byte) 3, Emulator.field(game, "level"));
        // Level 3 deals 34 cards to each side, against 26 at level 1.
        assertEquals(34, cards(game, "myCards"));
        assertEquals(34, cards(game, "opponentCards"));
    }

    @Test
    public void pauseAndResumeBringBackTheSameGame() throws Exception {
        CardGameCanvas game = newGame("LEVELS", "LEVEL 2");
        // Copies are taken, so the later equals compares against this deal and not against the
        // live Vector the game keeps changing.
        List<Object> mine = new ArrayList<>((Vector<?>) Emulator.field(game, "myCards"));
        List<Object> theirs = new ArrayList<>((Vector<?>) Emulator.field(game, "opponentCards"));
        // A score the game would not reach on its own marks whether pause and resume keep the
        // static score.
        CardGameCanvas.playerScore = 5000;

        pauseFromOptions();
        // Once a game is paused, the first main-menu item reads RESUME.
        assertEquals("RESUME", Emulator.midlet.menuList.items[0]);
        game = newGame("RESUME");
        assertEquals(mine, Emulator.field(game, "myCards"));
        assertEquals(theirs, Emulator.field(game, "opponentCards"));
        assertEquals((byte) 2, Emulator.field(game, "level"));
        assertEquals(5000, CardGameCanvas.playerScore);

        // The phone pauses the MIDlet and starts it again: play resumes at once.
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        // The null check keeps a null current screen from matching a null gameScreen.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.gameScreen && Emulator.midlet.gameScreen != null);
        game = Emulator.midlet.gameScreen;
        assertEquals(mine, Emulator.field(game, "myCards"));
        assertEquals(theirs, Emulator.field(game, "opponentCards"));
        assertEquals((byte) 2, Emulator.field(game, "level"));
        assertEquals(5000, CardGameCanvas.playerScore);
    }
}
