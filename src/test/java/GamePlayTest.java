/*
 * Tests a card game through the emulator: each test starts a fresh game from the main menu and
 * then presses the keys a player would. State is checked by reading the game canvas's private
 * fields through Emulator.field, always on the event thread. Helpers build up common moves:
 * cursorTo and pickSameRank choose cards, showAs declares a rank through the options menu,
 * toPlayersTurn presses through the phone's turn, and settle waits for animations to end. Several
 * tests loop with a try limit until the situation they need turns up, and fail if it never does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play in CardGameCanvas through the keys the game reads, from NEW GAME behind the licence check.
 * Deals and the phone's choices are random, so each test asserts what holds for any of them.
 */
public class GamePlayTest {

    private CardGameCanvas game;

    /**
     * The emulator runs once per JVM, so it starts once for the class, and each test resets
     * through Emulator.restart.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start("http://127.0.0.1:1/");
    }

    @Before
    public void newGame() {
        // Goes straight to the main menu through restartApp, as a granted licence would.
        Emulator.restart();
        Emulator.choose("NEW GAME");
        // PlayCanvas clears busy only after it has shown the game screen, so both checks together
        // mean loading is finished.
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.gameScreen && !Emulator.midlet.busy);
        game = Emulator.midlet.gameScreen;
        settle();
    }

    /** A copy of one of the game's card lists, taken between paints. */
    @SuppressWarnings("unchecked")
    private Vector<String> cards(String list) {
        // Copied on the event thread, so the test compares a snapshot rather than a vector the
        // game may still change.
        return Emulator.onEventThread(() -> new Vector<>((Vector<String>) Emulator.field(game, list)));
    }

    /** The game's state, read between paints: paint itself changes it. */
    private Object state(String name) {
        return Emulator.onEventThread(() -> Emulator.field(game, name));
    }

    private boolean is(String flag) {
        return (Boolean) state(flag);
    }

    private int number(String name) {
        return ((Number) state(name)).intValue();
    }

    private String softKey(String side) {
        Command command = (Command) state(side + "Command");
        return command == null ? null : command.getLabel();
    }

    /** Waits until the cards stop moving and the next frames have been painted. */
    private void settle() {
        // Checked twice with a sync in between, because a paint after the first wait can start
        // another animation.
        Emulator.waitFor(() -> !is("animating"));
        Emulator.sync();
        Emulator.waitFor(() -> !is("animating"));
        Emulator.sync();
    }

    /** Every card in the hands, the pile and the picks, sorted. */
    @SuppressWarnings("unchecked")
    private List<String> allCards() {
        List<String> all = new ArrayList<>();
        // All four lists are read in one event-thread call so they are consistent with each other,
        // and sorting makes the result comparable regardless of card order.
        Emulator.onEventThread(() -> {
            for (String list : new String[] {"myCards", "opponentCards", "pileCards", "selectedCards"}) {
                all.addAll((Vector<String>) Emulator.field(game, list));
            }
            return null;
        });
        Collections.sort(all);
        return all;
    }

    private static int rank(String card) {
        // The last two digits are the rank, from 1 to 13; for example, 312 gives 12.
        return Integer.parseInt(card) % 100;
    }

    /** Moves the cursor to the card at index in the hand, with 4/6 and the arrows. */
    private void cursorTo(int index) {
        // scrollOffset plus selectedIndex is the hand index under the cursor; 6 (54) steps right
        // and the left arrow (-3) steps left.
        while (number("scrollOffset") + number("selectedIndex") < index) {
            Emulator.key(54);
        }
        while (number("scrollOffset") + number("selectedIndex") > index) {
            Emulator.key(-3);
        }
    }

    /** Picks count cards of the rank the hand holds most of, or the first count cards. */
    private int pickSameRank(int count) {
        // Indexed by rank 1 to 13, with slot 0 unused. Ties go to the lower rank, because only a
        // strictly greater count replaces best.
        int[] counts = new int[14];
        for (String card : cards("myCards")) {
            counts[rank(card)]++;
        }
        int best = 1;
        for (int r = 1; r < 14; r++) {
            best = counts[r] > counts[best] ? r : best;
        }
        // Each pick moves the card out of myCards, so the scan restarts at 0 and finds the next
        // card of that rank.
        for (int i = 0; i < count; i++) {
            int index = 0;
            while (rank(cards("myCards").get(index)) != best) {
                index++;
            }
            cursorTo(index);
            Emulator.key(53);
        }
        return best;
    }

    /** Options, Show, then the rank with 2/8, then Ok. */
    private void showAs(int rank) {
        // -7 opens Options, 8 (56) moves down one item, and 5 (53) selects it. In rank mode, -2
        // steps the rank on until it matches, and -6 confirms.
        Emulator.key(-7, 56, 53);
        assertTrue(is("rankSelectMode"));
        while (number("selectedRank") != rank) {
            Emulator.key(-2);
        }
        Emulator.key(-6);
        settle();
    }

    /** The rank the player must declare now, or 0 when any rank may be declared. */
    private int turnRank() {
        if (is("mobileTookPile") || number("phaseLevel") == 1 || (is("firstPhase") && is("afterMobilePass"))) {
            return 0;
        }
        return number("currentRank") != 0 ? number("currentRank") : number("lastRank");
    }

    /** Presses select through the phone's turn until the player may pick again. */
    private void toPlayersTurn() {
        // At most six presses; the loop ends once screenState is 1 with no doubt pending, or once
        // the level is over.
        for (int i = 0; i < 6 && !(number("screenState") == 1 && !is("waitingForDoubt")) && !is("levelOver"); i++) {
            Emulator.key(53);
            settle();
        }
        assertEquals("Pick", softKey("left"));
        assertEquals("Options", softKey("right"));
    }

    private void dismiss(Alert alert) {
        // Dismisses the alert through the display, then waits until the game canvas is current
        // again.
        MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        Emulator.waitFor(() -> Emulator.current() == game);
        settle();
    }

    @Test
    public void pickAndShowMovesThePicksToThePile() {
        List<String> dealt = allCards();
        assertEquals(52, dealt.size());
        // Picks 8 cards: two presses of 5 take two cards, 6 6 moves right twice, 5 takes a third,
        // the right arrow moves on, and five more presses of 5 make 8. That leaves 26 - 8 = 18 in
        // the hand.
        Emulator.key(53, 53, 54, 54, 53, -4, 53, 53, 53, 53, 53);
        assertEquals(8, cards("selectedCards").size());
        assertEquals(18, cards("myCards").size());
        assertEquals(dealt, allCards());
        // A ninth pick is refused with an alert and changes nothing.
        Emulator.key(53);
        assertTrue(Emulator.current() instanceof Alert);
        assertEquals("You can select only 8 cards.", ((Alert) Emulator.current()).getString());
        dismiss((Alert) Emulator.current());
        assertEquals(8, cards("selectedCards").size());

        // Back from the rank choice returns the picks to the hand.
        Emulator.key(-7, 56, 53);
        assertTrue(is("rankSelectMode"));
        Emulator.key(-7);
        assertEquals(26, cards("myCards").size());
        assertEquals(dealt, allCards());
        assertEquals(0, cards("selectedCards").size());
        assertEquals("Pick", softKey("left"));

        // Two cards of one rank always exist here: 26 cards across 13 ranks hold at least two of
        // some rank.
        int rank = pickSameRank(2);
        List<String> picked = new ArrayList<>(cards("selectedCards"));
        showAs(rank);
        assertEquals(24, cards("myCards").size());
        assertTrue(cards("pileCards").containsAll(picked));
        assertEquals(dealt, allCards());
    }

    @Test
    public void aRankOtherThanTheTurnsIsRefused() {
        // The first turns may allow any rank, so single cards are played truthfully until the turn
        // names a rank, up to 20 tries.
        for (int tries = 0; tries < 20 && turnRank() == 0; tries++) {
            int rank = pickSameRank(1);
            showAs(turnRank() == 0 ? rank : turnRank());
            toPlayersTurn();
        }
        int turn = turnRank();
        assertTrue("the turn never named a rank", turn != 0);
        // A rank one above the turn's, with K (13) wrapping to A (1), never matches the turn.
        int other = turn == 13 ? 1 : turn + 1;
        Emulator.key(53);
        showAs(other);
        assertTrue(Emulator.current() instanceof Alert);
        // Maps rank numbers to the labels the alert uses; index 0 is unused.
        String[] names = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
        assertEquals("Say according to turn or say pass and the turn is " + names[turn], ((Alert) Emulator.current()).getString());
        dismiss((Alert) Emulator.current());
        // The refused card stays picked.
        assertEquals(1, cards("selectedCards").size());
    }

    @Test
    public void thePhonesTurnDoubtsDeclaresOrPasses() {
        boolean doubted = false;
        boolean played = false;
        for (int tries = 0; tries < 30 && !(doubted && played); tries++) {
            List<String> dealt = allCards();
            int mine = cards("myCards").size();
            int theirs = cards("opponentCards").size();
            int pile = cards("pileCards").size();
            int turn = turnRank();
            // Five cards of one rank can't be true at level 1, so the phone always doubts them.
            boolean lie = !doubted && cards("myCards").size() > 5;
            int rank = pickSameRank(1);
            if (lie) {
                // Four more presses of 5 add the cards under the cursor, making five picks in all.
                Emulator.key(53, 53, 53, 53);
            }
            int shown = cards("selectedCards").size();
            showAs(turn == 0 ? rank : turn);
            // An alert means the rank was refused: the test dismisses it, takes the picks back
            // with -7 and starts the next round.
            if (Emulator.current() instanceof Alert) {
                dismiss((Alert) Emulator.current());
                Emulator.key(-7);
                continue;
            }
            assertEquals(dealt, allCards());
            if (is("doubtPrompt")) {
                doubted = true;
                // Read before 5 is pressed, since that press resolves the doubt.
                boolean truthful = !is("mustShowCards");
                Emulator.key(53);
                settle();
                // The pile goes to whoever lost the doubt.
                assertEquals(0, cards("pileCards").size());
                if (truthful) {
                    // When the phone's doubt fails, it takes the earlier pile plus the shown
                    // cards: with 10 in its hand, a pile of 4 and 2 shown, it ends with 16.
                    assertEquals(theirs + pile + shown, cards("opponentCards").size());
                } else {
                    // When the doubt succeeds, the pile already includes the shown cards, so the
                    // player ends with mine - shown + pile + shown = mine + pile.
                    assertEquals(mine + pile, cards("myCards").size());
                }
            } else {
                assertTrue(is("mobileSpeaking"));
                if (!is("mobilePassed")) {
                    played = true;
                    // pickCount is how many cards the phone said it played: its hand shrinks by
                    // that number and those cards are on the pile.
                    int said = number("pickCount");
                    assertEquals(said, cards("shownCards").size());
                    assertEquals(theirs - said, cards("opponentCards").size());
                    assertTrue(cards("pileCards").containsAll(cards("shownCards")));
                }
            }
            toPlayersTurn();
        }
        assertTrue(doubted);
        assertTrue(played);
    }

    @Test
    public void passHandsTheTurnToThePhone() {
        List<String> hand = new ArrayList<>(cards("myCards"));
        // With nothing picked, the same Options, 8, 5 keys hand the turn over: the hand is
        // unchanged, and the phone's 26 cards are either in its hand or shown.
        Emulator.key(-7, 56, 53);
        settle();
        assertTrue(is("mobileSpeaking"));
        assertEquals(hand, cards("myCards"));
        assertEquals(26, cards("opponentCards").size() + cards("shownCards").size());
        toPlayersTurn();
    }

    @Test
    public void doubtShowsThePhonesCardsAndMovesThePileToTheLoser() {
        for (int tries = 0; tries < 30; tries++) {
            // Waits for a moment when the player's turn has ended and the phone has shown cards,
            // since only then is there a claim to doubt.
            if (is("playerTurnEnded") && !is("turnPending") && !cards("shownCards").isEmpty()) {
                List<String> dealt = allCards();
                List<String> pile = new ArrayList<>(cards("pileCards"));
                boolean bluffed = false;
                for (String card : cards("shownCards")) {
                    // If any shown card is not of the current rank, the phone's claim was a bluff.
                    bluffed |= rank(card) != number("currentRank");
                }
                int mine = cards("myCards").size();
                int theirs = cards("opponentCards").size();
                // Options, 8 twice to the third option, then 5 to doubt.
                Emulator.key(-7, 56, 56, 53);
                settle();
                assertTrue(is("showingCards"));
                assertEquals(0, cards("pileCards").size());
                if (bluffed) {
                    assertEquals(theirs + pile.size(), cards("opponentCards").size());
                } else {
                    assertEquals(mine + pile.size(), cards("myCards").size());
                }
                assertEquals(dealt, allCards());
                Emulator.key(53);
                settle();
                assertFalse(is("showingCards"));
                return;
            }
            // Pass until the phone plays cards that can be doubted.
            Emulator.key(-7, 56, 53);
            settle();
            toPlayersTurn();
        }
        throw new AssertionError("the phone never played");
    }

    @Test
    public void showAllCountsTheHandAndCancelClosesTheOptions() {
        // Options, then 5 on the first option, enters cancelMode with the hand's per-rank counts.
        Emulator.key(-7, 53);
        assertTrue(is("cancelMode"));
        int counted = Emulator.onEventThread(() -> {
            int sum = 0;
            for (byte count : (byte[]) Emulator.field(game, "ownCounts")) {
                sum += count;
            }
            return sum;
        });
        // The per-rank counts add up to the whole 26-card hand.
        assertEquals(26, counted);
        Emulator.key(53);
        assertFalse(is("cancelMode"));
        assertEquals("Pick", softKey("left"));
        Emulator.key(-7);
        assertTrue(is("optionsMenuOpen"));
        assertEquals("Ok", softKey("left"));
        // 2 then 5 closes the options menu, and the right soft key reads Options again.
        Emulator.key(50, 53);
        assertFalse(is("optionsMenuOpen"));
        assertEquals("Options", softKey("right"));
    }

    /** Leaves the player one card and shows it truly: the phone doubts an empty hand and loses. */
    private void winLevel() {
        // Trimmed on the event thread so that no paint sees the hand halfway through; setSize(1)
        // keeps only the first card.
        Emulator.onEventThread(() -> {
            Vector<?> hand = (Vector<?>) Emulator.field(game, "myCards");
            hand.setSize(1);
            return null;
        });
        cursorTo(0);
        Emulator.key(53);
        // Declares the card's own rank when any rank is allowed, else the turn's rank. If that is
        // refused, the player passes once, waits for the phone, then declares the card truly.
        showAs(turnRank() == 0 ? rank(cards("selectedCards").get(0)) : turnRank());
        if (Emulator.current() instanceof Alert) {
            dismiss((Alert) Emulator.current());
            Emulator.key(-7);
            Emulator.key(-7, 56, 53);
            settle();
            toPlayersTurn();
            cursorTo(0);
            Emulator.key(53);
            showAs(rank(cards("selectedCards").get(0)));
        }
        // The phone's doubt and its result can take several presses; six is the limit.
        for (int i = 0; i < 6 && !is("levelOver"); i++) {
            Emulator.key(53);
            settle();
        }
        assertTrue(is("levelOver"));
    }

    @Test
    public void levelOverThenNextThenGameOver() {
        winLevel();
        // A won level adds 5000: the score is 5000 after the first win, and 10000 set by hand
        // becomes 15000 after the second.
        assertEquals(5000, CardGameCanvas.playerScore);
        assertEquals("Next", softKey("left"));
        Emulator.key(-6);
        settle();
        assertFalse(is("levelOver"));
        assertEquals((byte) 2, state("level"));
        // Level 2 deals 30 cards to each side.
        assertEquals(30, cards("myCards").size());
        assertEquals(30, cards("opponentCards").size());

        CardGameCanvas.playerScore = 10000;
        winLevel();
        assertTrue(is("gameOver"));
        assertEquals(15000, CardGameCanvas.playerScore);
        assertEquals("Menu", softKey("left"));
        // Each paint opens and closes the record store, so the records are read between paints too.
        assertEquals("15000", Emulator.onEventThread(() -> Emulator.midlet.readString(2)));
        // The record at index 5 holds a single byte.
        assertEquals(1, Emulator.onEventThread(() -> Emulator.midlet.loadRecord(5)).length);
        Emulator.key(-6);
        Emulator.waitFor(() -> Emulator.current() == Emulator.midlet.menuList);
        assertEquals("NEW GAME", Emulator.midlet.menuList.items[0]);
    }

    @Test
    public void soundPlaysAtTheEndsOfTheHandAndAtALevelsEnd() {
        assertTrue(Emulator.midlet.soundEnabled);
        Player start = (Player) Emulator.field(Emulator.midlet, "startMusic");
        // The left arrow (-3) replaces startMusic with a new Player that is already started.
        Emulator.key(-3);
        Player started = (Player) Emulator.field(Emulator.midlet, "startMusic");
        assertNotSame(start, started);
        assertEquals(Player.STARTED, started.getState());
        Player end = (Player) Emulator.field(Emulator.midlet, "endMusic");
        winLevel();
        Player ended = (Player) Emulator.field(Emulator.midlet, "endMusic");
        assertNotSame(end, ended);
        assertEquals(Player.STARTED, ended.getState());
    }
}
