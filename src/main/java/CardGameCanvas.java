/*
 * Runs a two-hand card game between the player and the mobile on a 240x320 full-screen canvas.
 * Each side lays cards face down on a shared pile while declaring a rank, and the other side may
 * doubt the claim. Cards are strings of suit*100+rank held in five Vectors: the two hands, the
 * player's picked cards, the pile and the cards of the latest play; moves shift strings between
 * them and countCards rebuilds the per-rank tallies. keyPressed drives the player's side through
 * mode flags, while paint, called from the repaint loop in run about every 10 ms while visible,
 * both draws and advances the mobile's side (checkDoubt, mobileTurn) and ends levels; paint
 * returns early while the card-back animation runs, which holds that logic. saveState packs flags,
 * counters and card lists into a byte array and empties the lists, and loadState either rebuilds
 * them from that record or deals a fresh game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own Runnable and CommandListener: the thread started in the constructor executes
 * run, and soft keys reach keyPressed as raw key codes because commandAction and addCommand do
 * nothing.
 */
final class CardGameCanvas extends FullCanvas implements Runnable, CommandListener
{
    private MainClass midlet;
    /**
     * Single source of randomness for dealing and for the two 0..999 rolls made on each Show or
     * Pass.
     */
    private Random random;
    private Image background;
    private Image kingImage;
    private Image queenImage;
    private Image jackImage;
    private Image oneImage;
    private Image zeroImage;
    /**
     * Indexed by suit minus one, so suit 1..4 maps to 0..3; suitSelectedIcons and cardBackIcons
     * are the variants drawn only on the wide last card in drawHand.
     */
    private Image suitIcons[] = new Image[4];
    private Image suitSelectedIcons[] = new Image[4];
    private Image cardBackIcons[] = new Image[4];
    /**
     * Indexed by rank minus one. drawHand picks the red set for suits 1 and 2 and the black set
     * for 3 and 4, and blackCardImages also serve as count numerals elsewhere, where a count n
     * above one is drawn with entry n-1.
     */
    private Image blackCardImages[] = new Image[13];
    private Image blackCardSelectedImages[] = new Image[13];
    private Image redCardImages[] = new Image[13];
    private Image redCardSelectedImages[] = new Image[13];
    /**
     * run keeps looping only while this field still refers to the thread running it.
     */
    private Thread gameThread;
    private Image cardBackImage;
    private Image upArrowImage;
    private Image downArrowImage;
    private Image panelImage;
    /**
     * Selects direction and stop rule of the card-back animation stepped in run: 1 moves from the
     * hand up to the pile, 4 from the mobile's side to the pile, and 2 and 3 are used when a doubt
     * is settled.
     */
    private byte animationMode = 1;
    /**
     * First hand index shown in the 12-card window; drawHand clamps it so the window does not run
     * past the end of a long hand.
     */
    private byte scrollOffset = 0;
    /**
     * Cursor slot inside the visible window, 0..11, so the card under the cursor is at hand index
     * scrollOffset + selectedIndex.
     */
    private byte selectedIndex = 0;
    private byte cardsToDeal = 5;
    /**
     * Ages the first phase that a pass starts: each counted turn adds one, and reaching 2 clears
     * firstPhase. turnsSinceMobilePass does the same for afterMobilePass.
     */
    private byte firstPhaseTurns = 0;
    private byte turnsSinceMobilePass = 0;
    private byte menuIndex = 0;
    /**
     * Static, so scores outlive the canvas instance; levels add 5000 at a time and saveState
     * stores each score divided by 1000.
     */
    public static int playerScore = 0;
    private static int machineScore = 0;
    /**
     * Rank the player is about to declare in rank-select mode, cycled through 1..13 by the up and
     * down keys and reset to 1 after each play.
     */
    private byte selectedRank = 1;
    /**
     * Raised by one per doubt step in decideMobileBluff and set back to 1 whenever a pile is taken
     * or a fresh rank starts, so it measures how long the current pile has been building; higher
     * values shift the mobile's doubt odds.
     */
    private byte phaseLevel = 1;
    /**
     * Copy of pickedCount taken when the player confirms a play; checkDoubt and decideMobileBluff
     * read this many entries of shownCards.
     */
    private byte selectedCount = 0;
    /**
     * Rank the player declared for the play on the table; 0 after the player passes, which also
     * makes paint skip the doubt check.
     */
    private byte declaredRank = 0;
    /**
     * Cards per rank in one deck; checkDoubt adds level-based slack to it before comparing with
     * the claimed count.
     */
    private byte baseThreshold = 4;
    private byte level = 1;
    /**
     * Cards moved from the hand into selectedCards during this turn; keyPressed caps it at 8.
     */
    private byte pickedCount = 0;
    /**
     * Number of hand cards drawn, at most 12; set by drawHand and read by drawSelectionCursor to
     * widen the cursor on the last card.
     */
    private int visibleCards = 0;
    /**
     * Top-left of the animated card back; every animation start sets its own origin before
     * animating is switched on.
     */
    private int animX = 24;
    private int animY = 100;
    /**
     * Per-rank counts indexed by rank minus one: opponentCounts and ownCounts are rebuilt by
     * countCards, opponentRankCounts by checkDoubt.
     */
    private byte opponentCounts[] = new byte[13];
    private byte ownCounts[] = new byte[13];
    private byte knownRanks[] = new byte[13];
    private byte opponentRankCounts[] = new byte[13];
    /**
     * Scratch array for sortHand, allocated on each call and released at its end.
     */
    private int sortBuffer[] = null;
    /**
     * Results of analyzeCounts over the mobile's hand: the rank held most, and the ranks held
     * fewest and second-fewest, with 0 meaning no such rank.
     */
    private byte bestRank = 1;
    private byte lowestRank = 1;
    private byte secondLowestRank = 1;
    /**
     * Rank the mobile claimed on its last play; 0 after a mobile pass, which makes keyPressed
     * check the player's declaration against lastRank instead.
     */
    private byte currentRank = 0;
    /**
     * Rank of the player's last accepted play, set when a Show is confirmed.
     */
    private byte lastRank = 0;
    /**
     * Number of cards in the mobile's current play, shown as a numeral in the Mobile says panel.
     */
    private byte pickCount = 1;
    /**
     * Slot 0 holds a sentinel and slots 1..13 the mobile's count per rank, so a slot index equals
     * the rank it counts.
     */
    private byte rankTally[] = new byte[14];
    /**
     * Cards are strings such as "312" for suit 3, rank 12; the capacity of 26 matches the base
     * deal per hand and grows when later levels deal more.
     */
    private Vector myCards = new Vector(26);
    private Vector opponentCards = new Vector(26);
    /**
     * selectedCards holds cards picked but not yet played; pileCards is the face-down pile;
     * shownCards holds the latest play, which the other side inspects when it doubts.
     */
    private Vector selectedCards = new Vector();
    private Vector pileCards = new Vector();
    private Vector shownCards = new Vector();
    /**
     * Mode flags for the player's own screen: the options menu, the Show All grid (cancelMode) and
     * rank selection; keyPressed and paint branch on them.
     */
    private boolean optionsMenuOpen = false;
    private boolean cancelMode = false;
    private boolean rankSelectMode = false;
    /**
     * Set when the player's doubt failed and the player took the pile, so mobileTurn starts a
     * fresh rank and then clears it.
     */
    private boolean doubtAccepted = false;
    /**
     * True when the mobile doubted and one of the player's shown cards differs from declaredRank,
     * which sends the pile to the player.
     */
    private boolean mustShowCards = false;
    /**
     * True when the mobile ended up with the pile after a doubt; the player may then declare any
     * rank on the fresh pile.
     */
    private boolean mobileTookPile = false;
    private boolean mobileDoubts = false;
    /**
     * While set, keyPressed accepts only select and paint runs the mobile's response: doubt check
     * first, then the mobile's own play.
     */
    private boolean waitingForDoubt = false;
    /**
     * The mobile has played and the player may doubt it; the Doubt entry needs this together with
     * turnPending being false.
     */
    private boolean playerTurnEnded = false;
    private boolean cardsPassed = false;
    /**
     * Set once the player has begun a play by picking a card, or owes one after the mobile passed
     * or took the pile; while set the Doubt entry is blocked.
     */
    private boolean turnPending = false;
    /**
     * doubtPrompt marks the Doubt? panel awaiting select; doubtChecked marks that the mobile's
     * doubt decision for the current play has been made.
     */
    private boolean doubtPrompt = false;
    private boolean showingCards = false;
    private boolean doubtChecked = false;
    /**
     * mobileSpeaking keeps the Mobile says panel up until select; mobilePassed marks that the
     * mobile passed this turn.
     */
    private boolean mobileSpeaking = false;
    /**
     * firstPhase and afterMobilePass each last two counted turns; while both hold, the next play
     * clears the old pile and may use any rank.
     */
    private boolean firstPhase = false;
    private boolean afterMobilePass = false;
    private boolean roundStarted = false;
    private boolean mobilePassed = false;
    /**
     * Set after the mobile passes; keyPressed then keeps turnPending set on Back and skips
     * re-sorting when the pass is acknowledged.
     */
    private boolean mobileHasNoCards = false;
    /**
     * When false, the mobile's next play lays its least-held other ranks instead of genuine cards
     * of the declared rank.
     */
    private boolean preferSameRank = true;
    private boolean gameOver = false;
    private boolean cursorMoved = false;
    private boolean levelOver = false;
    /**
     * While true, paint only redraws the top strip with the moving card back and skips all game
     * logic.
     */
    private boolean animating = false;
    /**
     * Arms the Mobile says animation so it starts once per mobile play.
     */
    private boolean pendingAnimation = false;
    /**
     * Screen whose soft-key labels showNotify restores: 1 play, 2 options menu, 3 rank select, 4
     * level over, 5 game over, 6 waiting with Ok.
     */
    private byte screenState;
    /**
     * Lets decideMobileBluff raise phaseLevel at most once until keyPressed clears it on the next
     * select in the waiting stage.
     */
    private boolean phaseAdvanced;
    /**
     * Commands only carry labels: paint draws the labels of leftCommand and rightCommand at the
     * bottom of the screen.
     */
    private Command okCommand = new Command("Ok", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.OK, 1);
    private Command emptyCommand = new Command("", Command.OK, 1);
    private Command optionsCommand = new Command("Options", Command.OK, 1);
    private Command pickCommand = new Command("Pick", Command.CANCEL, 1);
    private Command exitCommand = new Command("Exit", Command.OK, 1);
    private Command pauseCommand = new Command("Pause", Command.OK, 1);
    private Command menuCommand = new Command("Menu", Command.CANCEL, 1);
    private Command nextCommand = new Command("Next", Command.CANCEL, 1);
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Set by the Pause menu entry and cleared in showNotify; while set, run keeps the midlet's
     * menu list on the display.
     */
    private boolean paused;
    /**
     * Set in showNotify and cleared in hideNotify; run steps animation and repaints only while it
     * is true.
     */
    private boolean visible;
    /**
     * Lets the level or game result sound play only once per showing of the result screen.
     */
    private boolean resultShown;
    /**
     * Fresh values in 0..999 drawn on each Show or Pass: randomRoll feeds the doubt thresholds in
     * decideMobileBluff and pickRoll how many cards the mobile lays.
     */
    private int randomRoll;
    private int pickRoll;
    /**
     * Layout is fixed for a 240x320 screen; centred text subtracts its width from this value.
     */
    private int screenWidth = 240;
    /**
     * Bold small system font set at the start of every paint and used to measure centred strings.
     */
    private Font font;
    /**
     * Background of the options menu box drawn at the lower right.
     */
    private Image optionImage = null;

    /**
     * Loads every image, then starts the game thread, which idles in run until showNotify marks
     * the canvas visible.
     */
    public CardGameCanvas(MainClass midlet)
    {
        // An IOException stops loading at the failing image, leaving it and every later image in
        // this block null.
        try
        {
            background = Image.createImage("/newimages/1.png");
            kingImage = Image.createImage("/king.png");
            queenImage = Image.createImage("/QUEEN.png");
            jackImage = Image.createImage("/jack.png");
            panelImage = Image.createImage("/newimages/3.png");
            cardBackImage = Image.createImage("/01.png");
            oneImage = Image.createImage("/one.png");
            zeroImage = Image.createImage("/zero.png");
            optionImage = Image.createImage("/option.png");
            upArrowImage = Image.createImage("/upArrow.png");
            downArrowImage = Image.createImage("/downArrow.png");

            // Image files are numbered from 1, so array entry i holds rank or suit i+1.
            for(byte i = 0; i < 13; i++)
            {
                blackCardImages[i] = Image.createImage("/sb" + (i + 1) + ".png");
                redCardImages[i] = Image.createImage("/sr" + (i + 1) + ".png");
                blackCardSelectedImages[i] = Image.createImage("/sbR" + (i + 1) + ".png");
                redCardSelectedImages[i] = Image.createImage("/srR" + (i + 1) + ".png");
            }

            for(byte i = 0; i < 4; i++)
            {
                suitIcons[i] = Image.createImage("/sc" + (i + 1) + ".png");
                suitSelectedIcons[i] = Image.createImage("/scR" + (i + 1) + ".png");
                cardBackIcons[i] = Image.createImage("/bc" + (i + 1) + ".png");
            }
        }
        catch (IOException e)
        {
        }
        this.midlet = midlet;
        // Created once and reused for all deals and rolls of this canvas.
        random = new Random();

        // Starts on the play screen so showNotify sets the Pick and Options labels.
        screenState = 1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The thread begins looping right away; it sleeps in run's hidden branch until showNotify
        // sets visible and notifies.
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Cards are encoded as suit * 100 + rank (suit 1-4, rank 1-13).
    private void dealCards()
    {
        // Draws 26 distinct cards per hand by rejection sampling: a random 0..999 value is kept
        // only when it is a valid code in 101-113, 201-213, 301-313 or 401-413 and not yet dealt.
        // dealtCards is shared by both hands, so together they split the 52 cards.
        cardsToDeal = 26;
        Vector dealtCards = new Vector();
        int cardValue = 0;

        for(byte i = 0; i < 2; i++)
        {
            for(; cardsToDeal > 0; )
            {
                // nextInt() % 1000 lies in -999..999; negating a negative result brings it into
                // 0..999.
                if((cardValue = random.nextInt() % 1000) < 0)
                    cardValue = -cardValue;
                if(((cardValue < 101 || cardValue > 113) && (cardValue < 201 || cardValue > 213) && (cardValue < 301 || cardValue > 313) && (cardValue < 401 || cardValue > 413)) || dealtCards.contains(String.valueOf(cardValue)))
                    continue;
                if(i == 0)
                    myCards.addElement(String.valueOf(cardValue));
                else
                    opponentCards.addElement(String.valueOf(cardValue));
                dealtCards.addElement(String.valueOf(cardValue));
                cardsToDeal--;
            }
            cardsToDeal = 26;
        }

        dealtCards.removeAllElements();
        // From level 2 each hand gets (level-1)*4 extra cards, since shift binds looser than
        // minus: level 3 gives 2<<2 = 8, making hands of 34. These draws are checked only against
        // each other because dealtCards was just cleared.
        byte extraCards = (byte)(level - 1 << 2);
        for(byte i = 0; i < 2; i++)
        {
            for(; extraCards > 0; )
            {
                if((cardValue = random.nextInt() % 1000) < 0)
                    cardValue = -cardValue;
                if(((cardValue < 101 || cardValue > 113) && (cardValue < 201 || cardValue > 213) && (cardValue < 301 || cardValue > 313) && (cardValue < 401 || cardValue > 413)) || dealtCards.contains(String.valueOf(cardValue)))
                    continue;
                if(i == 0)
                    myCards.addElement(String.valueOf(cardValue));
                else
                    opponentCards.addElement(String.valueOf(cardValue));
                dealtCards.addElement(String.valueOf(cardValue));
                extraCards--;
            }
            extraCards = (byte)(level - 1 << 2);
        }

        dealtCards.removeAllElements();
        // The tallies and the sorted order are built only after both deals so they cover the full
        // hands.
        countCards();
        sortHand();
    }

    /**
     * Slot 0 is the left soft key and 1 the right; paint draws the stored label, and any other
     * slot leaves both unchanged.
     */
    private void setSoftKeyCommand(Command command, int i)
    {
        if(i == 0)
            leftCommand = command;
        else
        if(i == 1)
            rightCommand = command;
    }

    /**
     * Left empty so no command is registered with the platform; soft keys arrive in keyPressed as
     * raw key codes instead.
     */
    public final void addCommand(Command cmd)
    {
    }

    /**
     * Clearing an already empty slot changes nothing, so the repeated calls seen elsewhere are
     * harmless.
     */
    private void clearSoftKey(int i)
    {
        if(i == 0)
            leftCommand = null;
        else
        if(i == 1)
            rightCommand = null;
    }

    /**
     * Rebuilds both per-rank tallies from the hands; the rank is the code mod 100, so "312" adds
     * one at index 11. Callers run it after moving cards and before reading the counts.
     */
    private void countCards()
    {
        for(byte i = 0; i < 13; i++)
        {
            ownCounts[i] = 0;
            opponentCounts[i] = 0;
        }

        for(byte i = 0; i < opponentCards.size(); i++)
        {
            byte rank = (byte)(Integer.parseInt(opponentCards.elementAt(i).toString()) % 100);
            opponentCounts[rank - 1] = (byte)(opponentCounts[rank - 1] + 1);
        }

        for(byte i = 0; i < myCards.size(); i++)
        {
            byte rank = (byte)(Integer.parseInt(myCards.elementAt(i).toString()) % 100);
            ownCounts[rank - 1] = (byte)(ownCounts[rank - 1] + 1);
        }
    }

    /**
     * Reorders the player's hand by rank only, ascending, with an exchange sort over a parsed
     * copy; cards of equal rank keep no defined suit order. Example: 312, 105, 207 becomes 105,
     * 207, 312.
     */
    private void sortHand()
    {
        // The buffer is released at the end of each call, so here it is sized to the current hand
        // length.
        if(sortBuffer == null)
            sortBuffer = new int[myCards.size()];

        // Each element is parsed back to its integer code so the comparison can take rank = code %
        // 100.
        for(byte i = 0; i < sortBuffer.length; i++)
            sortBuffer[i] = Integer.parseInt(String.valueOf(myCards.elementAt(i)));

        for(byte i = 0; i < sortBuffer.length - 1; i++)
        {
            for(byte j = (byte)(i + 1); j < sortBuffer.length; j++)
            {
                // Compares ranks only; the suit in the hundreds digit plays no part.
                if(sortBuffer[j] % 100 < sortBuffer[i] % 100)
                {
                    int temp = sortBuffer[j];
                    sortBuffer[j] = sortBuffer[i];
                    sortBuffer[i] = temp;
                }
            }
        }

        // The hand is rebuilt in sorted order from the codes.
        myCards.removeAllElements();

        for(byte i = 0; i < sortBuffer.length; i++)
            myCards.addElement(String.valueOf(sortBuffer[i]));

        // Releasing the buffer lets the next call size it to a hand that may have grown or shrunk.
        sortBuffer = null;
        System.gc();
    }

    /**
     * Draws up to 12 hand cards from scrollOffset: all but the last as 16-pixel strips showing
     * rank and suit, and the last as a 48-pixel card with its face art.
     */
    private void drawHand(Graphics g)
    {
        if (myCards.size() > 12)
        {
            visibleCards = 12;
        }
        else
        {
            visibleCards = myCards.size();
        }

        // Strips start at x 3 and step 16 pixels, so with 12 cards the wide frame starts at 3 +
        // 11*16 = 179.
        int cardX = 3;
        int cardIndex = scrollOffset;
        // Outlines the narrow strips first; the wide frame follows only when the hand is
        // non-empty.
        for(int i = 0; visibleCards - 1 > i; i++)
        {
            g.setColor(0, 0, 0);
            g.drawRect(cardX, 195, 16, 74);
            g.setColor(255, 255, 255);
            g.fillRect(cardX + 1, 196, 15, 73);
            cardX += 16;
        }

        if (myCards.size() != 0)
        {
            g.setColor(0, 0, 0);
            g.drawRect(cardX, 195, 48, 74);
            g.setColor(255, 255, 255);
            g.fillRect(cardX + 1, 196, 47, 73);
        }
        cardX = 3;
        for(int i = 0; i < visibleCards; i++)
        {
            // When the hand has shrunk, pull the window back so it ends at the last card, moving
            // cardIndex with it. Example: 13 cards with scrollOffset 3 step down to offset 1,
            // showing cards 1..12.
            if (myCards.size() >= 12)
            {
                while (scrollOffset > myCards.size() - visibleCards)
                {
                    scrollOffset--;
                    cardIndex--;
                }
            }

            // The code splits into suit = code / 100 and rank = code % 100; any drawing failure
            // below is swallowed so one bad card does not stop the frame.
            int cardValue = Integer.parseInt(myCards.elementAt(cardIndex).toString());
            try
            {
                int suit = cardValue / 100;
                int rank = cardValue % 100;

                // the last visible card is drawn wide with its face shown
                if (i == visibleCards - 1)
                {
                    // Ranks 11 to 13 use the face images; lower ranks use the suit's cardBackIcons
                    // entry.
                    if (rank == 11)
                        g.drawImage(jackImage, cardX + 13, 220, TOP_LEFT);
                    else if (rank == 12)
                        g.drawImage(queenImage, cardX + 13, 220, TOP_LEFT);
                    else if (rank == 13)
                        g.drawImage(kingImage, cardX + 13, 220, TOP_LEFT);
                    else
                        g.drawImage(cardBackIcons[suit - 1], cardX + 13, 220, TOP_LEFT);

                    g.drawImage(suitSelectedIcons[suit - 1], cardX + 36, 246, TOP_LEFT);
                }

                // Every card shows its small suit icon; the rank image follows in the suit's
                // colour.
                g.drawImage(suitIcons[suit - 1], cardX + 4, 212, TOP_LEFT);

                // Suits 1 and 2 take the red rank images and 3 and 4 the black ones; rank 10 sits
                // one pixel further left in its strip.
                switch(suit)
                {
                    default:
                        break;

                    case 1:
                    case 2:
                        if (rank == 10)
                        {
                            g.drawImage(redCardImages[rank - 1], cardX + 3, 199, TOP_LEFT);
                        }
                        else
                        {
                            g.drawImage(redCardImages[rank - 1], cardX + 4, 199, TOP_LEFT);
                        }

                        if (i == visibleCards - 1)
                        {
                            g.drawImage(redCardSelectedImages[rank - 1], cardX + 36, 255, TOP_LEFT);
                        }
                        break;

                    case 3:
                    case 4:
                        if (rank == 10)
                        {
                            g.drawImage(blackCardImages[rank - 1], cardX + 3, 199, TOP_LEFT);
                        }
                        else
                        {
                            g.drawImage(blackCardImages[rank - 1], cardX + 4, 199, TOP_LEFT);
                        }

                        if (i == visibleCards - 1)
                        {
                            g.drawImage(blackCardSelectedImages[rank - 1], cardX + 36, 255, TOP_LEFT);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
            }
            cardX += 16;
            cardIndex++;
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * All input arrives here, and commandAction does nothing. The 5 key works like -6 as select.
     * The 4 and 6 keys work like -3 and -4 to move the cursor. The 2 and 8 keys work like -1 and -2
     * to move through menus. -6 does what the left soft-key label shows and -7 what
     * the right one shows.
     */
    public final void keyPressed(int keyCode)
    {
        // Holds the rank of each mobile card checked by the Doubt entry.
        int tempRank = 0;
        // Normal play; once levelOver is set, the last branch handles the level and game result
        // screens instead.
        if(!levelOver)
        {
            // The player's own turn; while waitingForDoubt the mobile's response is running and
            // only select is handled.
            if(!waitingForDoubt)
            {
                switch(keyCode)
                {
                    case -7:
                        // With no mode open the right key opens the options menu; in rank-select
                        // mode it acts as Back; in the Show All grid it does nothing.
                        if (!optionsMenuOpen && !rankSelectMode && !cancelMode)
                        {
                            optionsMenuOpen = true;
                            clearSoftKey(1);
                            clearSoftKey(0);
                            setSoftKeyCommand(okCommand, 0);
                            screenState = 2;
                            return;
                        }
                        if(rankSelectMode)
                        {
                            // Back returns every picked card to the hand and re-sorts it, undoing
                            // this turn's picks.
                            for (byte i = 0; i < pickedCount; i++)
                            {
                                myCards.addElement(String.valueOf(selectedCards.elementAt(i)));
                            }
                            selectedCards.removeAllElements();
                            pickedCount = 0;
                            rankSelectMode = false;
                            sortHand();
                            optionsMenuOpen = false;

                            // After a mobile pass the player still owes a play, so turnPending
                            // stays set and Doubt stays blocked.
                            if (mobileHasNoCards)
                            {
                                turnPending = true;
                            }
                            else
                            {
                                turnPending = false;
                            }
                            clearSoftKey(0);
                            removeCommand(emptyCommand);
                            clearSoftKey(1);
                            setSoftKeyCommand(pickCommand, 0);
                            setSoftKeyCommand(optionsCommand, 1);
                            screenState = 1;
                        }
                        break;

                    case -6:
                    case KEY_NUM5:
                        try
                        {
                            // Plain hand view: select moves the card under the cursor into
                            // selectedCards, up to 8 per play.
                            if(!optionsMenuOpen && !rankSelectMode && !showingCards && !cancelMode)
                            {
                                if(pickedCount < 8)
                                {
                                    if(myCards.size() > 0)
                                    {
                                        // scrollOffset plus the cursor slot gives the hand index;
                                        // cursorMoved makes drawSelectionCursor step the cursor
                                        // back so it stays on the shorter hand.
                                        byte j = (byte) (scrollOffset + selectedIndex);
                                        selectedCards.addElement(myCards.elementAt(j));
                                        myCards.removeElementAt(j);
                                        pickedCount++;
                                        turnPending = true;
                                        cursorMoved = true;
                                    }
                                    else
                                    {
                                        midlet.showAlert("You cards over.");
                                    }
                                }
                                else
                                {
                                    midlet.showAlert("You can select only 8 cards.");
                                }
                            }
                            else if(showingCards)
                            {
                                // mobileTookPile means the player's doubt caught the mobile, so the
                                // player plays again. Otherwise the player took the pile and the
                                // turn passes to the mobile.
                                if (mobileTookPile)
                                {
                                    waitingForDoubt = false;
                                    playerTurnEnded = true;

                                    clearSoftKey(0);
                                    removeCommand(emptyCommand);
                                    setSoftKeyCommand(pickCommand, 0);
                                    setSoftKeyCommand(optionsCommand, 1);
                                    screenState = 1;
                                }
                                else
                                {
                                    // These counters age the afterMobilePass and firstPhase
                                    // windows by one turn each; a window closes when its counter
                                    // reaches 2.
                                    if(afterMobilePass)
                                        turnsSinceMobilePass++;
                                    if(turnsSinceMobilePass == 2)
                                        afterMobilePass = false;

                                    if(firstPhase)
                                        firstPhaseTurns++;

                                    if(firstPhaseTurns == 2)
                                        firstPhase = false;

                                    // Hands control to paint, which runs the mobile's side next.
                                    waitingForDoubt = true;
                                    playerTurnEnded = false;
                                    shownCards.removeAllElements();
                                    screenState = 6;
                                }
                                showingCards = false;
                            }
                            else if(optionsMenuOpen)
                            {
                                switch(menuIndex)
                                {
                                    // Show All opens the per-rank grid of the player's hand, drawn
                                    // by drawCardGrid.
                                    case 0:
                                        cancelMode = true;
                                        optionsMenuOpen = false;
                                        rankSelectMode = false;
                                        screenState = 6;
                                        break;

                                    case 1:
                                        // With nothing picked the entry reads Pass: it opens a
                                        // first phase, clears the declared rank and the shown
                                        // cards, and hands control to the mobile. An empty
                                        // shownCards makes paint skip checkDoubt and go straight
                                        // to mobileTurn.
                                        if(pickedCount == 0)
                                        {
                                            if(afterMobilePass)
                                                turnsSinceMobilePass++;
                                            if(turnsSinceMobilePass == 2)
                                                afterMobilePass = false;
                                            firstPhaseTurns = 0;

                                            roundStarted = true;
                                            firstPhase = true;
                                            waitingForDoubt = true;
                                            pendingAnimation = true;
                                            selectedRank = 1;
                                            declaredRank = 0;
                                            shownCards.removeAllElements();
                                            turnPending = false;
                                            screenState = 6;
                                        }
                                        else
                                        {
                                            // With cards picked the entry reads Show and opens
                                            // rank selection, where select confirms the declared
                                            // rank.
                                            rankSelectMode = true;
                                            removeCommand(emptyCommand);
                                            setSoftKeyCommand(backCommand, 1);
                                            screenState = 3;
                                        }

                                        optionsMenuOpen = false;
                                        menuIndex = 0;
                                        cancelMode = false;
                                        showingCards = false;
                                        // New rolls for the mobile's coming decisions; for example
                                        // randomRoll 350 meets a below-400 threshold in
                                        // decideMobileBluff while 450 does not.
                                        randomRoll = random.nextInt() % 1000;
                                        if (randomRoll < 0)
                                            randomRoll = -randomRoll;
                                        pickRoll = random.nextInt() % 1000;
                                        if (pickRoll < 0)
                                            pickRoll = -pickRoll;

                                        break;

                                    case 2:
                                        // Doubt works only after the mobile has played and before
                                        // the player starts a new play.
                                        if(!turnPending && playerTurnEnded)
                                        {
                                            // Checks the mobile's shown cards in order;
                                            // substring(1) drops the suit digit, so "412" gives
                                            // 12. A card matching currentRank sends the pile to
                                            // the player and continues; the first mismatch sends
                                            // the pile to the mobile, sets mobileTookPile and
                                            // stops.
                                            for(byte i = 0; i < shownCards.size(); i++)
                                            {
                                                tempRank = Integer.parseInt(((String)shownCards.elementAt(i)).substring(1));
                                                if(currentRank == tempRank)
                                                {
                                                    doubtAccepted = true;
                                                    pendingAnimation = true;
                                                    mobileTookPile = false;
                                                    returnPileCards(true);
                                                    animationMode = 2;
                                                    animX = 120;
                                                    animY = 54;
                                                    continue;
                                                }

                                                returnPileCards(false);
                                                mobileTookPile = true;
                                                if(midlet.soundEnabled)
                                                    midlet.playSound(1);
                                                animationMode = 3;
                                                break;
                                            }

                                            // Reveals the mobile's cards while the card-back
                                            // animation runs; the next select in the showingCards
                                            // branch decides who moves.
                                            showingCards = true;
                                            optionsMenuOpen = false;
                                            menuIndex = 0;
                                            animating = true;
                                            screenState = 6;
                                        }
                                        break;

                                    case 3:
                                        // Pause hands the display to the midlet's menu list; run
                                        // keeps it there while paused, and showNotify clears
                                        // paused on return.
                                        paused = true;
                                        optionsMenuOpen = false;
                                        screenState = 1;
                                        midlet.pauseApp();
                                        midlet.navigate(1);
                                        midlet.display.setCurrent(midlet.menuList);
                                        break;

                                    case 4:
                                        // Cancel closes the menu and restores the Pick and Options
                                        // labels.
                                        optionsMenuOpen = false;
                                        menuIndex = 0;
                                        clearSoftKey(0);
                                        removeCommand(emptyCommand);
                                        setSoftKeyCommand(pickCommand, 0);
                                        setSoftKeyCommand(optionsCommand, 1);
                                        screenState = 1;
                                        break;
                                }
                            }
                            else if(cancelMode)
                            {
                                // Select leaves the Show All grid and returns to the hand view.
                                cancelMode = false;
                                clearSoftKey(0);
                                removeCommand(emptyCommand);
                                setSoftKeyCommand(pickCommand, 0);
                                setSoftKeyCommand(optionsCommand, 1);
                                screenState = 1;
                            }
                            else if(rankSelectMode)
                            {
                                // Confirms the declared rank. Any rank is allowed on a fresh pile:
                                // in the first phase after a mobile pass, after the mobile took
                                // the pile, or at phaseLevel 1. Otherwise it must equal
                                // currentRank, or lastRank when the mobile passed. Example: with
                                // currentRank 7 at phaseLevel 3, declaring 7 is accepted and
                                // declaring 9 brings the alert saying the turn is 7.
                                byte temp = 0;
                                selectedCount = pickedCount;
                                declaredRank = selectedRank;
                                // A fresh start after a mobile pass discards the old pile before
                                // this play is added.
                                if(firstPhase && afterMobilePass)
                                    pileCards.removeAllElements();

                                if((firstPhase && afterMobilePass) || mobileTookPile || phaseLevel == 1)
                                {
                                    cardsPassed = true;
                                    phaseLevel = 1;
                                }
                                else if(currentRank == 0)
                                {
                                    if(selectedRank == lastRank)
                                        cardsPassed = true;
                                }
                                else if(selectedRank == currentRank)
                                {
                                    cardsPassed = true;
                                }

                                if(cardsPassed)
                                {
                                    clearSoftKey(1);
                                    screenState = 6;
                                    if(afterMobilePass)
                                        turnsSinceMobilePass++;
                                    if(turnsSinceMobilePass == 2)
                                        afterMobilePass = false;
                                    if(firstPhase)
                                        firstPhaseTurns++;
                                    if(firstPhaseTurns == 2)
                                        firstPhase = false;

                                    shownCards.removeAllElements();

                                    // Every picked card goes onto the pile and into shownCards,
                                    // the set the mobile checks if it doubts.
                                    while(pickedCount > 0)
                                    {
                                        pileCards.addElement(selectedCards.elementAt(temp));
                                        shownCards.addElement(selectedCards.elementAt(temp));
                                        temp++;
                                        pickedCount--;
                                    }

                                    // Starts animation 1 from the hand: each run tick adds 4 to x
                                    // and subtracts 3 from y until y reaches 54, so from (24,100)
                                    // it takes 16 ticks and stops at (88,52).
                                    animX = 24;
                                    animY = 100;
                                    animationMode = 1;
                                    optionsMenuOpen = false;
                                    rankSelectMode = false;
                                    cancelMode = false;
                                    pickedCount = 0;
                                    menuIndex = 0;
                                    selectedRank = 1;
                                    selectedCards.removeAllElements();
                                    waitingForDoubt = true;
                                    playerTurnEnded = false;
                                    // Remembered so that after a mobile pass the player's next
                                    // play must follow this rank.
                                    lastRank = declaredRank;
                                    cardsPassed = false;
                                    doubtPrompt = false;
                                    mobileTookPile = false;
                                    pendingAnimation = true;
                                    animating = true;
                                }
                                else
                                {
                                    // Rejected rank: the picked cards stay selected and the alert
                                    // names the rank to follow, with 1, 11, 12 and 13 written as
                                    // A, J, Q and K.
                                    waitingForDoubt = false;

                                    byte turnRank;
                                    if(currentRank != 0)
                                        turnRank = currentRank;
                                    else
                                        turnRank = lastRank;

                                    switch(turnRank)
                                    {
                                        case 1:
                                            midlet.showAlert("Say according to turn or say pass and the turn is A");
                                            break;
                                        case 11:
                                            midlet.showAlert("Say according to turn or say pass and the turn is J");
                                            break;
                                        case 12:
                                            midlet.showAlert("Say according to turn or say pass and the turn is Q");
                                            break;
                                        case 13:
                                            midlet.showAlert("Say according to turn or say pass and the turn is K");
                                            break;
                                        default:
                                            midlet.showAlert("Say according to turn or say pass and the turn is " + turnRank);
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // Any failure while handling select, such as an index outside the
                            // hand, ends the key press without a message.
                            return;
                        }
                        break;

                    case -4:
                    case KEY_NUM6:
                        // Right moves the cursor; in hands of 12 or more the cursor walks to slot
                        // 11 and then scrolls the window instead.
                        if(!optionsMenuOpen && !rankSelectMode && !cancelMode)
                        {
                            if(myCards.size() >= 12)
                            {
                                // At the end of the hand a sound marks the limit; scrollOffset may
                                // still grow by one here, and drawHand pulls it back.
                                if (scrollOffset == myCards.size() - 12)
                                {
                                    System.out.println("in keyressed right1:selectedCard::" + selectedIndex);
                                    try
                                    {
                                        if(midlet.soundEnabled)
                                        {
                                            if(selectedIndex >= 11)
                                            {
                                                System.out.println("in 11111111");
                                                midlet.playSound(0);
                                            }
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                    }
                                }
                                if(selectedIndex == 11)
                                    scrollOffset++;
                                else if(selectedIndex < 11)
                                    selectedIndex++;
                            }
                            else
                            {
                                // Short hands: the cursor stops on the last card and plays the
                                // same sound.
                                if(selectedIndex == myCards.size() - 1)
                                {
                                    try
                                    {
                                        if(midlet.soundEnabled)
                                        {
                                            System.out.println("in keyressed right 2");
                                            midlet.playSound(0);
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                    }
                                }
                                else
                                {
                                    selectedIndex++;
                                }
                            }
                        }
                        break;

                    case -3:
                    case KEY_NUM4:
                        if(!optionsMenuOpen && !rankSelectMode && !cancelMode)
                        {
                            // Left at slot 0 scrolls the window back, or plays the limit sound at
                            // the start of the hand.
                            if(selectedIndex == 0)
                            {
                                if(scrollOffset > 0)
                                    scrollOffset--;
                                else
                                    try
                                    {
                                        if(midlet.soundEnabled)
                                            midlet.playSound(0);
                                    } catch(Exception e) { }
                            }
                            else if(selectedIndex > 0)
                                selectedIndex--;
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        if(optionsMenuOpen)
                        {
                            // Down steps the menu through its five rows and wraps, or cycles the
                            // rank 1..13 in rank selection.
                            if(menuIndex == 4)
                                menuIndex = 0;
                            else
                                menuIndex++;
                        }
                        else if(rankSelectMode)
                        {
                            if(selectedRank == 13)
                                selectedRank = 1;
                            else
                                selectedRank++;
                        }
                        break;

                    case -1:
                    case KEY_NUM2:
                        if(optionsMenuOpen)
                        {
                            // Up is the reverse of down, wrapping from row 0 to row 4 and from
                            // rank 1 to rank 13.
                            if(menuIndex == 0)
                                menuIndex = 4;
                            else
                                menuIndex--;
                        }
                        else if(rankSelectMode)
                        {
                            if(selectedRank == 1)
                                selectedRank = 13;
                            else
                                selectedRank--;
                        }
                        break;
                }
            }
            else
            {
                if(keyCode == -6 || keyCode == KEY_NUM5)
                {
                    // Re-arms the once-per-step phaseLevel increment in decideMobileBluff.
                    phaseAdvanced = false;

                    // First select on the Doubt? prompt settles the mobile's doubt: when a player
                    // card was false the player takes the pile (animation 2); otherwise the mobile
                    // takes it, which sets mobileTookPile and plays sound 1 (animation 3).
                    if(!doubtChecked)
                    {
                        doubtChecked = true;

                        if(doubtPrompt)
                        {
                            returnPileCards(mustShowCards);

                            if(!mustShowCards)
                                mobileTookPile = true;

                            if(mustShowCards)
                            {
                                animationMode = 2;
                            }
                            else
                            {
                                animationMode = 3;

                                if(midlet.soundEnabled)
                                    midlet.playSound(1);
                            }

                            animX = 120;
                            animY = 54;
                            animating = true;
                        }
                    }
                    else if(doubtPrompt)
                    {
                        // Second select closes the revealed cards. If the mobile took the pile the
                        // play labels return and mobileTurn's no-play branch then hands the turn
                        // back; otherwise paint lets the mobile play.
                        if (!mustShowCards)
                        {
                            clearSoftKey(0);
                            removeCommand(emptyCommand);
                            setSoftKeyCommand(pickCommand, 0);
                            setSoftKeyCommand(optionsCommand, 1);
                            screenState = 1;
                        }

                        doubtPrompt = false;
                    }
                    else if(mobileSpeaking || mobilePassed)
                    {
                        // Acknowledging the mobile's play or pass returns the turn to the player
                        // and clears the doubt flags; the hand is re-sorted unless the mobile
                        // passed.
                        mobileSpeaking = false;
                        mobilePassed = false;
                        playerTurnEnded = true;
                        waitingForDoubt = false;

                        if (!mobileHasNoCards)
                            sortHand();

                        doubtChecked = false;
                        doubtPrompt = false;
                        mobileSpeaking = false;
                        roundStarted = false;
                        mobileDoubts = false;
                        clearSoftKey(0);
                        removeCommand(emptyCommand);
                        setSoftKeyCommand(pickCommand, 0);
                        setSoftKeyCommand(optionsCommand, 1);
                        screenState = 1;
                    }
                }
            }
        }
        else if(levelOver || gameOver)
        {
            // Result screens: only the two soft keys and select do anything.
            switch(keyCode)
            {
                case -7:
                    // Right key: on the final screen it calls WRAPPER.verifyLicense with the
                    // midlet; between levels it pauses the midlet and calls navigate(1).
                    if(gameOver)
                    {
                        WRAPPER.verifyLicense(midlet);
                    }
                    else if(levelOver)
                    {
                        midlet.pauseApp();
                        midlet.navigate(1);
                    }
                    break;

                case -6:
                case KEY_NUM5:
                    // Select (Next): after the game it calls midlet.navigate(1); between levels it
                    // raises both level counters, resets the table and deals, so each hand gets
                    // four more cards than the level before.
                    if(gameOver)
                    {
                        midlet.navigate(1);
                    }
                    else if(levelOver)
                    {
                        midlet.level++;
                        level++;
                        clearSoftKey(0);
                        clearSoftKey(1);
                        setSoftKeyCommand(pickCommand, 0);
                        setSoftKeyCommand(optionsCommand, 1);
                        screenState = 1;
                        resetGame();
                        dealCards();
                    }
                    break;

                case -4:
                case KEY_NUM6:
                    break;

                case -3:
                case KEY_NUM4:
                    break;

                case -2:
                case KEY_NUM8:
                    break;

                case -1:
                case KEY_NUM2:
                    break;
            }
        }
    }

    /**
     * Height of the top animation strip and of the lower info panels.
     */
    int PANEL_HEIGHT = 120;
    /**
     * Anchor used for most images and strings.
     */
    int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Besides drawing, paint ends levels and runs the mobile's doubt check and turn, so game state
     * changes as repaints happen.
     */
    public final void paint(Graphics g)
    {
        // Font and colour are set first because the Graphics state is not kept between frames.
        g.setFont(font);
        g.setColor(0, 0, 0);

        // While animating, the background is redrawn only inside the top strip, so the lower
        // screen keeps its last frame.
        if (!animating)
            g.drawImage(background, 0, 0, TOP_LEFT);
        g.setClip(0, 0, 240, 320);

        if (animating)
        {
            g.setClip(0, 0, 240, PANEL_HEIGHT);
            g.drawImage(background, 0, 0, TOP_LEFT);
            g.drawImage(cardBackImage, animX, animY, TOP_LEFT);

            // Returning here holds all game logic until run finishes the animation.
            return;
        }
        // Ends the level when no cards are being shown and either the mobile's hand is empty or
        // the player's hand and picked cards are both empty.
        if (!paused && (myCards.size() == 0 || opponentCards.size() == 0)
                && (opponentCards.size() == 0 || selectedCards.size() == 0) && shownCards.size() == 0)
        {
            clearSoftKey(0);
            clearSoftKey(1);
            clearSoftKey(0);

            removeCommand(emptyCommand);

            g.drawImage(panelImage, 0, 0, TOP_LEFT);
            // levelOver makes the 5000-point award happen once; the side whose hand is empty
            // scores, and the player gets it if both are empty.
            if (midlet.level < 6 && !levelOver)
            {
                if (myCards.size() == 0)
                    playerScore += 5000;
                else
                    machineScore += 5000;
                levelOver = true;
            }

            if (!gameOver)
            {
                // Text is centred by subtracting its pixel width from the screen width and halving
                // the rest.
                g.drawString("Level " + level + " over", (screenWidth - font.stringWidth("Level " + level + " over")) / 2, 85, TOP_LEFT);
                // Next and Pause become the labels; screenState 4 lets showNotify restore Next
                // after a pause.
                setSoftKeyCommand(nextCommand, 0);
                setSoftKeyCommand(pauseCommand, 1);
                screenState = 4;

                if (!resultShown)
                {
                    try
                    {
                        resultShown = true;
                        if (midlet.soundEnabled)
                        {
                            midlet.playSound(1);
                        }
                    }
                    catch(Throwable t)
                    {
                    }
                }
            }

            // Game over when a score is exactly 15000, which is three level wins, or at level 5. A
            // one-byte array is written to record 5, the record loadState reads a saved game from,
            // and playerScore is stored in string slot 2 when it beats the value parsed from
            // there.
            if (playerScore == 15000 || machineScore == 15000 || level == 5)
            {
                gameOver = true;
                levelOver = true;
                byte temp[] = new byte[1];

                midlet.saveRecord(temp, 5, false);
                if (playerScore > Integer.parseInt(midlet.readString(2)))
                {
                    midlet.saveString(String.valueOf(playerScore), 2, false);
                }
                clearSoftKey(0);
                clearSoftKey(1);
                clearSoftKey(1);
                removeCommand(emptyCommand);
                clearSoftKey(0);
                clearSoftKey(1);
                setSoftKeyCommand(menuCommand, 0);
                setSoftKeyCommand(exitCommand, 1);
                screenState = 5;
            }
        }

        // Scores show on every frame that gets this far, including result screens.
        g.drawString("YS-" + playerScore, 10, 150, TOP_LEFT);
        g.drawString("MS-" + machineScore, screenWidth - 26, 150, Graphics.TOP | Graphics.RIGHT);

        // Final panel: red text names the winner, then the scores are redrawn on top of the panel.
        if (gameOver)
        {
            g.drawImage(panelImage, 0, 0, TOP_LEFT);
            g.setColor(255, 0, 0);
            if (playerScore > machineScore)
            {
                g.drawString("Congratulations", (screenWidth - font.stringWidth("Congratulations")) / 2, 75, TOP_LEFT);
                g.drawString("You Win", (screenWidth - font.stringWidth("You Win")) / 2, 88, TOP_LEFT);
            }
            else
            if (playerScore < machineScore)
            {
                g.drawString("To Win", (screenWidth - font.stringWidth("To Win")) / 2, 55, TOP_LEFT);
                g.drawString("Play again", (screenWidth - font.stringWidth("Play again")) / 2, 78, TOP_LEFT);
            }
            else
            {
                g.drawString("Tie-up", (screenWidth - font.stringWidth("Tie-up")) / 2, 85, TOP_LEFT);
            }

            g.setColor(0, 0, 0);
            g.drawString("YS-" + playerScore, 10, 150, TOP_LEFT);
            g.drawString("MS-" + machineScore, screenWidth - 26, 150, Graphics.TOP | Graphics.RIGHT);

            if (!resultShown)
            {
                try
                {
                    resultShown = true;
                    if (midlet.soundEnabled)
                    {
                        midlet.playSound(1);
                    }
                }
                catch(Throwable t)
                {
                }
            }
        }

        // Normal table: the pile, both card counts, then whichever panel the current mode needs.
        if (!levelOver && !gameOver)
        {
            if(!animating)
            {
                // A single card back stands for the whole pile.
                if(pileCards.size() != 0)
                    g.drawImage(cardBackImage, 119, 40, TOP_LEFT);

                g.drawString("YC", 5, 5, TOP_LEFT);
                g.drawString("MC", screenWidth - 24, 5, TOP_LEFT);

                g.drawString("" + myCards.size(), 5, 18, TOP_LEFT);
                g.drawString("" + opponentCards.size(), screenWidth - 24, 18, TOP_LEFT);

                // The player's side of the turn.
                if(!waitingForDoubt)
                {
                    if(!showingCards)
                    {
                        drawHand(g);
                        drawSelectionCursor(g);

                        if(optionsMenuOpen)
                        {
                            g.setColor(0, 0, 0);
                            g.drawString("Ok", 5, 300, TOP_LEFT);
                            // The clip keeps the menu image and text inside the menu box at the
                            // lower right.
                            g.setClip(159, 207, 80, 93);

                            g.drawImage(optionImage, 159, 193, TOP_LEFT);
                            g.drawString("Show All", 161, 207, TOP_LEFT);

                            // The second row reads Pass or Show depending on whether any card is
                            // picked.
                            if(pickedCount == 0)
                                g.drawString("Pass", 161, 225, TOP_LEFT);
                            else
                                g.drawString("Show", 161, 225, TOP_LEFT);

                            g.drawString("Doubt", 161, 243, TOP_LEFT);
                            g.drawString("Pause", 161, 261, TOP_LEFT);
                            g.drawString("Cancel", 161, 279, TOP_LEFT);

                            drawSelectionCursor(g);
                        }
                        else if(rankSelectMode)
                        {
                            // The panel image is drawn through a clip so only the lower info area
                            // is covered, then the full clip is restored.
                            g.setClip(2, 180, 236, PANEL_HEIGHT);
                            g.drawImage(panelImage, 2, 30, TOP_LEFT);
                            g.setClip(0, 0, 240, 320);

                            g.setColor(0, 0, 0);
                            g.drawRect(2, 182, 236, PANEL_HEIGHT);
                            g.drawLine(134, 190, 134, 295);

                            g.drawImage(upArrowImage, screenWidth - 20, 210, TOP_LEFT);
                            g.drawImage(downArrowImage, screenWidth - 20, 260, TOP_LEFT);

                            // Number of picked cards as a numeral image: oneImage for 1, otherwise
                            // the rank image at index count-1.
                            if(pickedCount == 1)
                                g.drawImage(oneImage, 192, 91, 0);
                            else
                                g.drawImage(blackCardImages[pickedCount - 1], 192, 91, 0);

                            drawRankPreview(g, selectedRank);

                            drawCardGroup(g, selectedCards);
                        }
                        else if(cancelMode)
                        {
                            // Recounts first because the hand may have changed since the last
                            // tally.
                            countCards();
                            drawCardGrid(g);
                        }
                    }
                    else
                    {
                        // The mobile's cards revealed after a player doubt, grouped by rank.
                        g.setColor(0, 0, 0);
                        g.setClip(2, 180, 236, PANEL_HEIGHT);
                        g.drawImage(panelImage, 2, 30, TOP_LEFT);
                        g.setClip(0, 0, 240, 320);

                        drawCardGroup(g, shownCards);
                        g.drawString("Mobile", 140, 200, TOP_LEFT);
                        g.drawString("Cards ", 140, 220, TOP_LEFT);
                        g.drawRect(2, 182, 236, PANEL_HEIGHT);
                    }
                }
                else if(waitingForDoubt)
                {
                    // The mobile's side of the turn; this block runs on every repaint, and the
                    // flags make each step happen once.
                    g.setClip(2, 180, 236, PANEL_HEIGHT);
                    g.drawImage(panelImage, 2, 30, TOP_LEFT);
                    g.setClip(0, 0, 240, 320);

                    if(!doubtChecked)
                    {
                        // First pass for a new play: clears mustShowCards and ages the first phase
                        // by one turn.
                        if(!doubtPrompt)
                        {
                            mustShowCards = false;

                            if(firstPhase)
                                firstPhaseTurns++;

                            if(firstPhaseTurns == 2)
                                firstPhase = false;
                        }

                        // Only a real play can be doubted; if the mobile doubts, the prompt stays
                        // up until select in keyPressed.
                        if(shownCards.size() != 0 && !doubtPrompt)
                        {
                            checkDoubt();

                            if (mustShowCards || mobileDoubts)
                            {
                                g.drawRect(2, 182, 236, PANEL_HEIGHT);
                                g.drawString("Doubt?", 6, 200, TOP_LEFT);
                                g.drawString("Show your cards.", 6, 220, TOP_LEFT);
                                doubtPrompt = true;
                            }
                        }
                        else if(doubtPrompt)
                        {
                            g.drawRect(2, 182, 236, PANEL_HEIGHT);
                            g.drawString("Doubt?", 6, 200, TOP_LEFT);
                            g.drawString("Show your cards.", 6, 220, TOP_LEFT);
                        }
                        // Nothing to judge, or no doubt: the mobile plays at once in this same
                        // repaint.
                        if(shownCards.size() == 0 || !doubtPrompt)
                        {
                            doubtChecked = true;
                            mobileTurn();
                        }
                    }
                    else if(doubtPrompt)
                    {
                        // After the doubt is settled the player's cards stay revealed until
                        // select.
                        g.drawRect(2, 182, 236, PANEL_HEIGHT);
                        g.drawString("Your", 140, 200, TOP_LEFT);
                        g.drawString("Cards", 140, 221, TOP_LEFT);
                        drawCardGroup(g, shownCards);
                    }
                    else if(mobileSpeaking)
                    {
                        // Shows the mobile's claim: PASS, or the count numeral and the declared
                        // rank.
                        g.setColor(0, 0, 0);
                        g.drawRect(2, 182, 236, PANEL_HEIGHT);
                        if (mobilePassed)
                        {
                            g.drawString("Mobile says PASS", 6, 200, TOP_LEFT);
                        }
                        else
                        {
                            g.drawString("Mobile says :", 6, 200, TOP_LEFT);
                            g.setColor(0, 0, 0);

                            if(pickCount == 1)
                                g.drawImage(oneImage, 105, 204, 0);
                            else
                                g.drawImage(blackCardImages[pickCount - 1], 104, 203, 0);

                            drawRankPreview(g, currentRank);

                            // Starts animation 4 once per play: from (200,100) each tick subtracts
                            // 4 from x and 2 from y, stopping at (108,54) after 23 ticks.
                            if (pendingAnimation)
                            {
                                animationMode = 4;
                                animX = 200;
                                animY = 100;
                                pendingAnimation = false;
                                animating = true;
                            }
                        }
                    }
                    else
                    {
                        // Doubt settled and prompt closed: the mobile now plays, or yields if it
                        // doubted an honest play.
                        mobileTurn();
                    }
                }
            }
        }

        g.setColor(0, 0, 0);
        // Soft-key labels are drawn here because no commands are registered.
        if(leftCommand != null)
            g.drawString(leftCommand.getLabel(), 6, 317, Graphics.BOTTOM | Graphics.LEFT);
        if(rightCommand != null)
            g.drawString(rightCommand.getLabel(), screenWidth - font.stringWidth(rightCommand.getLabel()) - 8, 317, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws a white card frame with the red rank image for rankValue 1..13; used for the player's
     * chosen rank and for the mobile's claim.
     */
    private void drawRankPreview(Graphics g, byte rankValue)
    {
        int baseX = 170;
        int baseY = 210;
        g.setColor(255, 255, 255);
        g.fillRect(baseX, baseY, 40, 60);
        g.setColor(0, 0, 0);
        g.drawRect(baseX, baseY, 40, 60);

        g.drawImage(redCardImages[rankValue - 1], 185, 235, TOP_LEFT);
    }

    /**
     * Draws the hand cursor or, with the options menu open, highlights the current menu row over
     * the text paint drew.
     */
    private void drawSelectionCursor(Graphics g)
    {
        g.setColor(0, 0, 255);
        int cursorWidth = 16;

        if(!optionsMenuOpen)
        {
            // After a pick shrinks a hand of 12 or fewer cards the cursor steps back one;
            // cursorMoved is cleared at the end so the step happens once.
            if (cursorMoved && selectedIndex != 0 && myCards.size() <= 12)
                selectedIndex--;

            if(myCards.size() != 0)
            {
                // The last visible card is 48 pixels wide; x is 4 plus 16 per slot, so slot 3
                // starts at 52.
                if(selectedIndex == visibleCards - 1)
                    cursorWidth = 48;

                g.drawRect(4 + (selectedIndex << 4), 195, cursorWidth, 74);
                g.drawRect(5 + (selectedIndex << 4), 196, cursorWidth, 72);
            }
        }
        else
        {
            g.setColor(0, 0, 200);
            // Rows are 18 pixels apart from 207, matching the menu text rows 207, 225, 243, 261
            // and 279.
            g.fillRect(160, 207 + menuIndex * 18, 80, 16);

            g.setColor(255, 255, 255);
            switch(menuIndex)
            {
                case 0:
                    g.drawString("Show All", 161, 207, TOP_LEFT);
                    break;

                case 1:
                    if(pickedCount == 0)
                        g.drawString("Pass", 161, 225, TOP_LEFT);
                    else
                        g.drawString("Show", 161, 225, TOP_LEFT);
                    break;

                case 2:
                    // Doubt is highlighted only when it is allowed; otherwise its row is blacked
                    // out.
                    if (playerTurnEnded && !turnPending)
                        g.drawString("Doubt", 161, 243, TOP_LEFT);
                    else
                    {
                        g.setColor(0, 0, 0);
                        g.fillRect(160, 243, 81, 17);
                    }
                    break;

                case 3:
                    g.drawString("Pause", 161, 261, TOP_LEFT);
                    break;

                case 4:
                    g.drawString("Cancel", 161, 279, TOP_LEFT);
                    break;
            }
        }

        cursorMoved = false;
    }

    /**
     * Moves the whole pile to the player's hand (true) or the mobile's hand (false) and sets
     * phaseLevel back to 1 so the next play starts a fresh pile. When the mobile takes it,
     * turnPending is set, blocking Doubt until the player plays.
     */
    private void returnPileCards(boolean returnToPlayer)
    {
        if(returnToPlayer)
        {
            for(byte i = 0; i < pileCards.size(); i++)
                myCards.addElement(String.valueOf(pileCards.elementAt(i)));
            pileCards.removeAllElements();
        }
        else
        {
            for(byte i = 0; i < pileCards.size(); i++)
                opponentCards.addElement(String.valueOf(pileCards.elementAt(i)));
            pileCards.removeAllElements();
            turnPending = true;
        }
        phaseLevel = 1;
    }

    /**
     * Show All view: a 3x4 grid of 50-pixel cells for ranks 1..12 and one extra cell for rank 13,
     * each showing how many of that rank the player holds. Counts 0 and 1 use zeroImage and
     * oneImage, larger counts the rank image at index count-1.
     */
    private void drawCardGrid(Graphics g)
    {
        g.drawImage(panelImage, 0, 0, TOP_LEFT);
        g.setColor(0, 0, 0);
        byte currRank = 0;

        for(byte row = 0; row < 3; row++)
        {
            for(byte column = 0; column < 4; column++)
            {
                // Cell origin is 10 plus 50 per column and row; the count sits near the top left
                // and the rank near the bottom right.
                g.drawRect(10 + column * 50, 10 + row * 50, 50, 50);
                if(ownCounts[currRank] > 1)
                    g.drawImage(blackCardImages[ownCounts[currRank] - 1], 13 + column * 50, 13 + row * 50, TOP_LEFT);
                else if(ownCounts[currRank] == 0)
                    g.drawImage(zeroImage, 13 + column * 50, 13 + row * 50, TOP_LEFT);
                else
                    g.drawImage(oneImage, 14 + column * 50, 14 + row * 50, TOP_LEFT);

                g.drawImage(redCardImages[currRank], 40 + column * 50, 40 + row * 50, 0);
                currRank++;
            }
        }

        // After the loop currRank is 12, the index of rank 13.
        g.drawRect(160, 160, 50, 50);

        if(ownCounts[currRank] == 0)
            g.drawImage(zeroImage, 162, 162, 0);
        else if(ownCounts[currRank] == 1)
            g.drawImage(oneImage, 162, 162, 0);
        else
            g.drawImage(blackCardImages[ownCounts[currRank] - 1], 162, 162, TOP_LEFT);

        g.drawImage(redCardImages[12], 187, 187, 0);
    }

    /**
     * Draws a set of cards grouped by rank in the lower panel: up to four rank boxes on the top
     * row and the rest on a second row, each with a count numeral and a rank image. Used for
     * picked, revealed and shown cards.
     */
    private void drawCardGroup(Graphics g, Vector cardList)
    {
        byte uniqueCards = 0;

        g.setColor(0, 0, 0);
        byte counts[] = new byte[13];

        for(byte i = 0; i < 13; i++)
            counts[i] = 0;

        for(byte i = 0; i < cardList.size(); i++)
        {
            // The rank is the code mod 100, and uniqueCards counts each rank the first time it
            // appears.
            byte rank = (byte)(Integer.parseInt(cardList.elementAt(i).toString()) % 100);

            if(counts[rank - 1] == 0)
                uniqueCards++;

            counts[rank - 1] = (byte)(counts[rank - 1] + 1);
        }

        int topRowX = 8;
        int bottomRowX = 8;

        int cardsInRow = 0;

        // Boxes are laid out first, 28 pixels apart, four per row.
        for(byte i = 0; i < uniqueCards; i++)
        {
            if(cardsInRow < 4)
            {
                g.drawRect(topRowX, 190, 28, 42);
                topRowX += 28;
            }
            else
            {
                g.drawRect(bottomRowX, 236, 28, 42);
                bottomRowX += 28;
            }
            cardsInRow++;
        }

        int startX = 8;
        int startY = 190;
        int cardCount = -1;

        // Each pass takes the lowest rank still counted, draws it and zeroes it, so ranks appear
        // in ascending order.
        for(byte m = 0; m < uniqueCards; m++)
        {
            byte n = 0;

            while(n < 13)
            {
                if(counts[n] == 0)
                {
                    n++;
                    continue;
                }

                // cardCount starts at -1 and is 3 after four ranks, so the fifth rank (m 4) starts
                // the second row.
                if(cardCount == 3 && m > 3)
                {
                    startX = 8;
                    startY = 236;
                }

                try
                {
                    if(counts[n] == 1)
                        g.drawImage(oneImage, startX + 4, startY + 3, 0);
                    else
                        g.drawImage(blackCardImages[counts[n] - 1], startX + 2, startY + 2, 0);

                    if (n == 9 || n == 12)
                        g.drawImage(redCardImages[n], startX + 10, startY + 22, 0);
                    else
                        g.drawImage(redCardImages[n], startX + 10, startY + 22, 0);
                }
                catch(Exception e) { }

                counts[n] = 0;
                cardCount++;
                startX += 30;
                break;
            }
        }
    }

    /**
     * Game loop: while visible it advances the animation one tick, keeps the menu list current
     * while paused, repaints and waits 10 ms; while hidden it waits until showNotify notifies.
     * Assigning any other value to gameThread ends the loop.
     */
    public final void run()
    {
        Thread thread = Thread.currentThread();

        while(gameThread == thread)
        {
            if(visible)
            {
                if (animating)
                {
                    // Each mode moves by a fixed step per tick: 1 by (+4,-3) until y <= 54, 2 by
                    // (-4,+3) until y >= 54 or x <= 24, 3 by (+5,+2) until y >= 30, 4 by (-4,-2)
                    // until y <= 54.
                    switch (animationMode)
                    {
                        default:
                            break;

                        case 1:
                            animX += 4;
                            animY -= 3;
                            if (animY <= 54)
                                animating = false;
                            break;

                        case 2:
                            animX -= 4;
                            animY += 3;
                            if (animY >= 54 || animX <= 24)
                            {
                                animating = false;
                            }
                            break;

                        case 3:
                            animX += 5;
                            animY += 2;
                            if (animY >= 30)
                                animating = false;
                            break;

                        case 4:
                            animX -= 4;
                            animY -= 2;
                            if (animY <= 54)
                                animating = false;
                            break;
                    }
                }

                // While paused the menu list is put back on the display each tick if something
                // else is current.
                if(paused && midlet.display.getCurrent() != midlet.menuList)
                    midlet.display.setCurrent(midlet.menuList);

                repaint();
                try
                {
                    synchronized(this)
                    {
                        // The 10 ms wait sets the tick rate for both animation and the
                        // paint-driven game logic.
                        wait(10L);
                    }
                }
                catch(InterruptedException e)
                {
                }
            }
            else
            {
                try
                {
                    synchronized(this)
                    {
                        // Checking visible again inside the lock means a showNotify that already
                        // set visible and notified is not missed.
                        if(!visible)
                            wait();
                    }
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Decides whether the mobile doubts the player's last play. mobileDoubts ends true when it
     * doubts, and mustShowCards is then true only if a shown card differs from the declared rank.
     */
    private void checkDoubt()
    {
        mobileDoubts = false;

        // decideMobileBluff can already set mobileDoubts here, and it may advance phaseLevel
        // before the test below reads it.
        decideMobileBluff(phaseLevel);

        mustShowCards = false;

        // The mobile's own rank tallies are refreshed only while phaseLevel is at most 2; later in
        // a pile the earlier tallies are reused.
        if(phaseLevel <= 2)
        {
            for(byte i = 0; i < 13; i++)
            {
                opponentRankCounts[i] = 0;
            }
            for(byte i = 0; i < opponentCards.size(); i++)
            {
                byte rank = (byte)(Integer.parseInt(opponentCards.elementAt(i).toString()) % 100);
                opponentRankCounts[rank - 1] = (byte)(opponentRankCounts[rank - 1] + 1);
            }
        }

        // Doubts when the claimed count exceeds how many of that rank could remain beside the
        // mobile's own holding. The limit is 4 at level 1, 8 at level 5 and 5 plus level
        // otherwise. Example: at level 1 holding two 7s, a claim of three 7s gives 3 > 2 and a
        // doubt; at level 3 the bound is 8 - 2 = 6.
        if (level == 1)
        {
            if(selectedCount > baseThreshold - opponentRankCounts[declaredRank - 1])
                mobileDoubts = true;
        }
        else if (level == 5)
        {
            if(selectedCount > (baseThreshold + 4) - opponentRankCounts[declaredRank - 1])
                mobileDoubts = true;
        }
        else
        {
            if(selectedCount > (baseThreshold + level + 1) - opponentRankCounts[declaredRank - 1])
                mobileDoubts = true;
        }

        // These tests only ever set mobileDoubts, so a doubt already chosen by decideMobileBluff
        // stands.
        if(!mobileDoubts)
            return;

        // One shown card whose rank, after dropping the suit digit, differs from declaredRank is
        // enough for mustShowCards.
        for(byte i = 0; i < selectedCount; i++)
        {
            byte claimedRank = (byte)Integer.parseInt(String.valueOf(shownCards.elementAt(i)).substring(1));

            if(declaredRank != claimedRank)
            {
                mustShowCards = true;
                break;
            }
            else
            {
                mustShowCards = false;
            }
        }
    }

    /**
     * Plays the mobile's move: picks a rank, then lays genuine cards, lays other ranks as a bluff,
     * or passes; when the mobile has just doubted an honest play it yields instead. Laid cards go
     * into both shownCards and pileCards.
     */
    private void mobileTurn()
    {
        shownCards.removeAllElements();
        turnPending = false;
        mobileSpeaking = true;
        mobileHasNoCards = false;

        // The mobile plays if it caught the player or did not doubt.
        if(mustShowCards || !mobileDoubts)
        {
            if(firstPhase && afterMobilePass)
            {
                pileCards.removeAllElements();
                System.gc();
            }

            // A fresh rank, the one the mobile holds most of, is chosen after a pass restart,
            // after catching the player, at phaseLevel 1 or after the player's doubt failed;
            // otherwise the mobile follows the player's declared rank. Example: holding four 5s
            // and at most three of any other rank gives currentRank 5.
            if((firstPhase && afterMobilePass) || mustShowCards || phaseLevel == 1 || doubtAccepted)
            {
                analyzeCounts();
                currentRank = bestRank;
                phaseLevel = 1;
                doubtAccepted = false;
            }
            else if(declaredRank != 0)
            {
                currentRank = declaredRank;
            }

            selectedRank = currentRank;

            if(afterMobilePass)
                turnsSinceMobilePass++;

            if(turnsSinceMobilePass == 2)
                afterMobilePass = false;

            // Called here for preferSameRank, which decides below whether the mobile lays genuine
            // cards; it also rewrites mobileDoubts and may raise phaseLevel.
            decideMobileBluff(phaseLevel);
            // true when every card the mobile holds has the current rank
            boolean onlyCurrentRank = true;

            // substring(1) drops the suit digit, so "405" parses to 5.
            for(byte j = 0; j < opponentCards.size(); j++)
            {
                if(currentRank != (byte)Integer.parseInt(String.valueOf(opponentCards.elementAt(j)).substring(1)))
                {
                    onlyCurrentRank = false;
                    break;
                }
            }

            // When every held card has the current rank the mobile lays them all.
            if(onlyCurrentRank)
            {
                // pickCount equals the full holding of that rank.
                pickCount = opponentCounts[currentRank - 1];
                for(byte i = 0; i < pickCount; i++)
                    moveCardToShown(currentRank);
            }
            else if (opponentCounts[currentRank - 1] >= 1)
            {
                // pickRoll below 400 lays one card; with exactly three held, below 700 lays two
                // and otherwise three; any other holding is laid in full. Example: pickRoll 550
                // with three held lays two.
                if (pickRoll < 400)
                {
                    pickCount = 1;
                }
                else if (opponentCounts[currentRank - 1] == 3)
                {
                    if (pickRoll < 700)
                    {
                        pickCount = 2;
                    }
                    else
                    {
                        pickCount = 3;
                    }
                }
                else
                    pickCount = opponentCounts[currentRank - 1];

                // preferSameRank true lays genuine cards of currentRank; false lays the least-held
                // other rank, rerunning analyzeCounts after each move, and stops early when no
                // other rank is left, cutting pickCount to the cards laid.
                for(byte i = 0; i < pickCount; i++)
                    if(preferSameRank)
                        moveCardToShown(currentRank);
                    else
                    {
                        analyzeCounts();
                        if(lowestRank == currentRank)
                        {
                            if(secondLowestRank == 0)
                            {
                                pickCount = i;
                                break;
                            }
                            else
                                lowestRank = secondLowestRank;
                        }
                        moveCardToShown(lowestRank);
                    }
            }
            else
            {
                // Holding none of the rank, the mobile lays one card of its least-held rank when
                // the player is down to one card in the first phase or the knownRanks and roll
                // test passes; otherwise it passes.
                analyzeCounts();

                if((knownRanks[currentRank - 1] != 0 && pickRoll < 200) || (myCards.size() == 1 && firstPhase))
                {
                    moveCardToShown(lowestRank);
                    pickCount = 1;
                }
                else
                {
                    // A pass resets turnsSinceMobilePass and selectedRank and leaves the player
                    // to move.
                    afterMobilePass = true;
                    turnPending = true;
                    selectedRank = 1;
                    turnsSinceMobilePass = 0;
                    mobilePassed = true;
                }
            }
        }
        else
        {
            // The mobile doubted an honest play and took the pile, so it lays nothing and the
            // player moves next with all doubt flags cleared.
            waitingForDoubt = false;
            turnPending = true;
            playerTurnEnded = true;
            doubtChecked = false;
            doubtPrompt = false;
            mobileSpeaking = false;
            mustShowCards = false;
            mobileDoubts = false;
        }

        // After a pass nothing is shown and currentRank is 0, so keyPressed checks the player's
        // next declaration against lastRank.
        if(mobilePassed)
        {
            shownCards.removeAllElements();
            currentRank = 0;
            mobileHasNoCards = true;
        }

        countCards();
    }

    /**
     * Sets mobileDoubts from hand sizes, phaseLevel and randomRoll. preferSameRank false means a
     * following play may use other ranks. The first branch whose condition matches decides.
     */
    private void decideMobileBluff(byte phase)
    {
        preferSameRank = true;

        // phase keeps the value passed in, so the switch below reads the old phaseLevel while the
        // other tests read the raised one. Example: entering at 2, phase is 2 and phaseLevel
        // becomes 3, giving a 300 + 3*50 = 450 limit in the second test.
        if(!phaseAdvanced)
        {
            phaseAdvanced = true;
            phaseLevel = (byte)(phaseLevel + 1);
        }

        // Mobile short of cards against a large player hand: with a roll below 600 it doubts
        // exactly when a shown card differs from declaredRank. From mobileTurn shownCards is
        // already empty, so this branch is skipped there.
        if(randomRoll < 600 && opponentCards.size() < 6 && myCards.size() > 10 && shownCards.size() != 0)
        {
            for(byte i = 0; i < selectedCount; i++)
            {
                byte claimedRank = (byte)Integer.parseInt(String.valueOf(shownCards.elementAt(i)).substring(1));

                if(declaredRank != claimedRank)
                {
                    mobileDoubts = true;
                    break;
                }
                else
                {
                    mobileDoubts = false;
                }
            }
        }
        else if(randomRoll < 300 + phaseLevel * 50 && declaredRank != 0 && opponentCounts[declaredRank - 1] == 0)
        {
            // Holding none of the declared rank, the doubt limit grows with phaseLevel: at
            // phaseLevel 3 any roll below 450 doubts.
            mobileDoubts = true;
        }
        else if(opponentCards.size() - myCards.size() > 15 + (level - 1 << 1))
        {
            // Mobile far behind: the margin is 15 plus 2 per level above 1, so at level 3 the
            // mobile must hold more than 19 cards over the player.
            if(randomRoll < 400 + phaseLevel * 50)
            {
                mobileDoubts = true;
                preferSameRank = false;
            }
        }
        else if(myCards.size() - opponentCards.size() > 15 + (level - 1 << 1))
        {
            // Player far behind: the limit shrinks by 20 per phaseLevel and reaches zero at
            // phaseLevel 15.
            if(randomRoll < 300 - phaseLevel * 20)
            {
                mobileDoubts = true;
                preferSameRank = false;
            }
        }
        else if(myCards.size() > 8)
        {
            // Player holding more than 8 cards: the odds come from the entering phase; phases 13
            // and 14 doubt outright, and phases above 14 leave mobileDoubts as it was.
            switch(phase)
            {
                default:
                    break;

                case 1:
                    if(randomRoll < 400)
                    {
                        mobileDoubts = true;
                        preferSameRank = false;
                    }
                    break;

                case 2:
                case 5:
                case 6:
                    if(randomRoll < 600)
                    {
                        mobileDoubts = true;
                        preferSameRank = false;
                    }
                    break;

                case 3:
                case 4:
                    if(randomRoll < 400)
                    {
                        mobileDoubts = true;
                        preferSameRank = false;
                    }
                    break;

                case 7:
                case 8:
                    if(randomRoll < 200)
                    {
                        mobileDoubts = true;
                        preferSameRank = false;
                    }
                    break;

                case 9:
                case 10:
                {
                    // At phases 9 and 10, levels up to 4 doubt outright and keep genuine plays;
                    // levels 5 and up need a roll below 100.
                    if(level > 4)
                    {
                        if(randomRoll < 100)
                        {
                            mobileDoubts = true;
                            preferSameRank = false;
                        }
                    }
                    else
                    {
                        mobileDoubts = true;
                        preferSameRank = true;
                    }

                    break;
                }

                case 11:
                case 12:
                    if(randomRoll < 50)
                    {
                        mobileDoubts = true;
                        preferSameRank = true;
                    }
                    break;

                case 13:
                case 14:
                    mobileDoubts = true;
                    preferSameRank = true;
                    break;
            }
        }
        else if(myCards.size() >= 1 && myCards.size() <= 8)
        {
            // Player down to 1..8 cards: the limit depends on which side leads by more than 10
            // cards, with a flat 400 when neither does.
            if(myCards.size() - opponentCards.size() > 10)
            {
                if(randomRoll < 300 - phaseLevel * 10)
                {
                    mobileDoubts = true;
                    preferSameRank = false;
                }
            }
            else if(opponentCards.size() - myCards.size() > 10)
            {
                if(randomRoll < 400 + phaseLevel * 40)
                {
                    mobileDoubts = true;
                    preferSameRank = false;
                }
            }
            else
            if(randomRoll < 400)
            {
                mobileDoubts = true;
                preferSameRank = false;
            }
        }

        // A player with an empty hand is always doubted, so a final play is checked.
        if (myCards.size() == 0)
            mobileDoubts = true;
    }

    /**
     * Scans the mobile's per-rank counts: bestRank is the rank held most, ties going to the lower
     * rank, and 1 when the hand is empty; lowestRank and secondLowestRank are the two held ranks
     * with the fewest cards, 0 when absent. Example: counts A 2, 3 1, 7 4, 9 1 give bestRank 7,
     * lowestRank 3, secondLowestRank 9.
     */
    private void analyzeCounts()
    {
        bestRank = 1;
        lowestRank = 0;
        secondLowestRank = 0;
        byte max;
        byte min;
        byte secondMin;

        // Counts are refreshed first, since callers may have just moved cards.
        countCards();
        // slot 0 holds a sentinel larger than any possible count
        rankTally[0] = 9;

        for(byte i = 0; i < 13; i++)
            rankTally[i + 1] = opponentCounts[i];

        max = rankTally[1];
        bestRank = 1;

        for(byte i = 2; i < 14; i++)
            if(max < rankTally[i])
            {
                max = rankTally[i];
                bestRank = i;
            }

        min = rankTally[0];

        for(byte i = 1; i < 14; i++)
            if(rankTally[i] != 0 && min > rankTally[i])
            {
                min = rankTally[i];
                lowestRank = i;
            }

        secondMin = rankTally[0];
        for(byte i = 1; i < 14; i++)
            if(rankTally[i] != 0 && i != lowestRank && secondMin > rankTally[i])
            {
                secondMin = rankTally[i];
                secondLowestRank = i;
            }
    }

    /**
     * Moves one mobile card of the given rank into both shownCards and pileCards, trying suits 1
     * to 4 in order. The rank is padded to two digits, so rank 7 looks for "107", "207" and so on;
     * if no suit matches, nothing moves.
     */
    private void moveCardToShown(byte rank)
    {
        String s = "";
        if(rank <= 9)
            s = (new StringBuffer()).append("0").append(rank).toString();
        else
            s = String.valueOf(rank);

        if(opponentCards.contains((new StringBuffer()).append("1").append(s).toString()))
        {
            shownCards.addElement((new StringBuffer()).append("1").append(s).toString());
            pileCards.addElement((new StringBuffer()).append("1").append(s).toString());
            opponentCards.removeElement((new StringBuffer()).append("1").append(s).toString());
        } else
        if(opponentCards.contains((new StringBuffer()).append("2").append(s).toString()))
        {
            shownCards.addElement((new StringBuffer()).append("2").append(s).toString());
            pileCards.addElement((new StringBuffer()).append("2").append(s).toString());
            opponentCards.removeElement((new StringBuffer()).append("2").append(s).toString());
        } else
        if(opponentCards.contains((new StringBuffer()).append("3").append(s).toString()))
        {
            shownCards.addElement((new StringBuffer()).append("3").append(s).toString());
            pileCards.addElement((new StringBuffer()).append("3").append(s).toString());
            opponentCards.removeElement((new StringBuffer()).append("3").append(s).toString());
        } else
        if(opponentCards.contains((new StringBuffer()).append("4").append(s).toString()))
        {
            shownCards.addElement((new StringBuffer()).append("4").append(s).toString());
            pileCards.addElement((new StringBuffer()).append("4").append(s).toString());
            opponentCards.removeElement((new StringBuffer()).append("4").append(s).toString());
        }
    }

    /**
     * Clears the table and every turn flag and counter for a new level; level, scores, the random
     * rolls and animation state are left as they are.
     */
    private void resetGame()
    {
        myCards.removeAllElements();
        opponentCards.removeAllElements();
        selectedCards.removeAllElements();
        shownCards.removeAllElements();
        pileCards.removeAllElements();

        playerTurnEnded = false;
        optionsMenuOpen = false;
        cancelMode = false;
        rankSelectMode = false;
        mobileTookPile = false;
        cardsPassed = false;
        turnPending = false;
        showingCards = false;
        firstPhase = false;
        roundStarted = false;
        waitingForDoubt = false;
        doubtAccepted = false;
        mustShowCards = false;
        doubtPrompt = false;
        mobileDoubts = false;
        doubtChecked = false;
        mobileSpeaking = false;
        afterMobilePass = false;
        mobilePassed = false;
        mobileHasNoCards = false;
        preferSameRank = true;
        levelOver = false;
        pendingAnimation = false;
        gameOver = false;
        resultShown = false;

        scrollOffset = 0;
        selectedIndex = 0;
        firstPhaseTurns = 0;
        turnsSinceMobilePass = 0;
        menuIndex = 0;
        pickedCount = 0;
        selectedRank = 1;
        phaseLevel = 1;
        selectedCount = 0;
        declaredRank = 0;
        currentRank = 0;
        lastRank = 0;
        screenState = 1;
    }

    /**
     * Either starts a fresh game at startLevel with zero scores and a new deal, or, when
     * midlet.gameStarted is set, clears that flag and restores the state saveState wrote to record
     * 5.
     */
    public final void loadState(int startLevel)
    {
        if (midlet.gameStarted)
        {
            midlet.gameStarted = false;
        }
        else
        {
            resetGame();
            level = (byte)startLevel;
            playerScore = 0;
            machineScore = 0;
            dealCards();
            return;
        }

        // Layout mirrors saveState: flags at 0..20, counters at 21..32, scores in thousands at
        // 33..34, more state at 35..40, list sizes at 41..45, then two bytes per card.
        byte[] savedState = midlet.loadRecord(5);
        playerTurnEnded = (savedState[0] == 1);
        optionsMenuOpen = (savedState[1] == 1);
        cancelMode = (savedState[2] == 1);
        rankSelectMode = (savedState[3] == 1);
        mobileTookPile = (savedState[4] == 1);
        cardsPassed = (savedState[5] == 1);
        turnPending = (savedState[6] == 1);
        showingCards = (savedState[7] == 1);
        firstPhase = (savedState[8] == 1);
        roundStarted = (savedState[9] == 1);
        waitingForDoubt = (savedState[10] == 1);
        doubtAccepted = (savedState[11] == 1);
        mustShowCards = (savedState[12] == 1);
        doubtPrompt = (savedState[13] == 1);
        mobileDoubts = (savedState[14] == 1);
        doubtChecked = (savedState[15] == 1);
        mobileSpeaking = (savedState[16] == 1);
        afterMobilePass = (savedState[17] == 1);
        mobilePassed = (savedState[18] == 1);
        preferSameRank = (savedState[19] == 1);
        playerTurnEnded = (savedState[20] == 1);

        scrollOffset = savedState[21];
        selectedIndex = savedState[22];
        firstPhaseTurns = savedState[23];
        turnsSinceMobilePass = savedState[24];
        menuIndex = savedState[25];
        pickedCount = savedState[26];
        selectedRank = savedState[27];
        phaseLevel = savedState[28];
        selectedCount = savedState[29];
        declaredRank = savedState[30];
        currentRank = savedState[31];
        lastRank = savedState[32];
        // Scores come back as multiples of 1000, matching the division in saveState.
        playerScore = savedState[33] * 1000;
        machineScore = savedState[34] * 1000;
        levelOver = (savedState[35] == 1);
        gameOver = (savedState[36] == 1);
        level = savedState[37];
        mobileHasNoCards = (savedState[38] == 1);
        screenState = savedState[39];
        pickCount = savedState[40];

        // each card is stored as a suit byte followed by a rank byte
        int count = 46;
        // Cards are appended, relying on saveState having emptied the lists; the lists are read in
        // the same order they were written.
        for(byte i = 0; i < savedState[41]; i++)
        {
            byte suit = savedState[count];
            count++;
            byte rank = savedState[count];
            count++;
            // Suit 3 and rank 12 rebuild the code "312".
            myCards.addElement(String.valueOf(suit * 100 + rank));
        }
        for(byte h = 0; h < savedState[42]; h++)
        {
            byte suit = savedState[count];
            count++;
            byte rank = savedState[count];
            count++;
            opponentCards.addElement(String.valueOf(suit * 100 + rank));
        }
        for(byte i = 0; i < savedState[43]; i++)
        {
            byte suit = savedState[count];
            count++;
            byte rank = savedState[count];
            count++;
            pileCards.addElement(String.valueOf(suit * 100 + rank));
        }
        for(byte i = 0; i < savedState[44]; i++)
        {
            byte suit = savedState[count];
            count++;
            byte rank = savedState[count];
            count++;
            shownCards.addElement(String.valueOf(suit * 100 + rank));
        }
        for(byte i = 0; i < savedState[45]; i++)
        {
            byte suit = savedState[count];
            count++;
            byte rank = savedState[count];
            count++;
            selectedCards.addElement(String.valueOf(suit * 100 + rank));
        }
    }

    /**
     * Serializes the game into a byte array and then empties all five card lists, so the canvas
     * holds no cards until loadState rebuilds them.
     */
    public final byte[] saveState()
    {
        // 46 header bytes plus 2 per card, with 4 spare; a 26-and-26 deal needs 50 + 104 = 154
        // bytes.
        int saveSize = 50 + ((myCards.size() + opponentCards.size() + pileCards.size() + shownCards.size() + selectedCards.size()) << 1);
        byte[] saveData = new byte[saveSize];

        saveData[0] = (byte)(playerTurnEnded ? 1 : 0);
        saveData[1] = (byte)(optionsMenuOpen ? 1 : 0);
        saveData[2] = (byte)(cancelMode ? 1 : 0);
        saveData[3] = (byte)(rankSelectMode ? 1 : 0);
        saveData[4] = (byte)(mobileTookPile ? 1 : 0);
        saveData[5] = (byte)(cardsPassed ? 1 : 0);
        saveData[6] = (byte)(turnPending ? 1 : 0);
        saveData[7] = (byte)(showingCards ? 1 : 0);
        saveData[8] = (byte)(firstPhase ? 1 : 0);
        saveData[9] = (byte)(roundStarted ? 1 : 0);
        saveData[10] = (byte)(waitingForDoubt ? 1 : 0);
        saveData[11] = (byte)(doubtAccepted ? 1 : 0);
        saveData[12] = (byte)(mustShowCards ? 1 : 0);
        saveData[13] = (byte)(doubtPrompt ? 1 : 0);
        saveData[14] = (byte)(mobileDoubts ? 1 : 0);
        saveData[15] = (byte)(doubtChecked ? 1 : 0);
        saveData[16] = (byte)(mobileSpeaking ? 1 : 0);
        saveData[17] = (byte)(afterMobilePass ? 1 : 0);
        saveData[18] = (byte)(mobilePassed ? 1 : 0);
        saveData[19] = (byte)(preferSameRank ? 1 : 0);
        // Index 20 repeats playerTurnEnded, and loadState reads both.
        saveData[20] = (byte)(playerTurnEnded ? 1 : 0);

        saveData[21] = scrollOffset;
        saveData[22] = selectedIndex;
        saveData[23] = firstPhaseTurns;
        saveData[24] = turnsSinceMobilePass;
        saveData[25] = menuIndex;
        saveData[26] = pickedCount;
        saveData[27] = selectedRank;
        saveData[28] = phaseLevel;
        saveData[29] = selectedCount;
        saveData[30] = declaredRank;
        saveData[31] = currentRank;
        saveData[32] = lastRank;

        // Scores are kept in thousands to fit a byte; level awards of 5000 divide evenly.
        saveData[33] = (byte)(playerScore / 1000);
        saveData[34] = (byte)(machineScore / 1000);
        saveData[35] = (byte)(levelOver ? 1 : 0);
        saveData[36] = (byte)(gameOver ? 1 : 0);
        saveData[37] = level;
        saveData[38] = (byte)(mobileHasNoCards ? 1 : 0);
        saveData[39] = screenState;
        saveData[40] = pickCount;

        // List sizes are stored as bytes and drive the card loops here and in loadState.
        saveData[41] = (byte)myCards.size();
        saveData[42] = (byte)opponentCards.size();
        saveData[43] = (byte)pileCards.size();
        saveData[44] = (byte)shownCards.size();
        saveData[45] = (byte)selectedCards.size();

        int nextSlot = 46;

        // Each card splits into suit = code / 100 and rank = code % 100, so "312" writes 3 then
        // 12.
        for(byte i = 0; i < saveData[41]; i++)
        {
            int cardData = Integer.parseInt(myCards.elementAt(i).toString());
            byte suit = (byte)(cardData / 100);
            byte rank = (byte)(cardData % 100);
            saveData[nextSlot] = suit;
            nextSlot++;
            saveData[nextSlot] = rank;
            nextSlot++;
        }

        for(byte i = 0; i < saveData[42]; i++)
        {
            int cardData = Integer.parseInt(opponentCards.elementAt(i).toString());
            byte suit = (byte)(cardData / 100);
            byte rank = (byte)(cardData % 100);
            saveData[nextSlot] = suit;
            nextSlot++;
            saveData[nextSlot] = rank;
            nextSlot++;
        }

        for(byte i = 0; i < saveData[43]; i++)
        {
            int cardData = Integer.parseInt(pileCards.elementAt(i).toString());
            byte suit = (byte)(cardData / 100);
            byte rank = (byte)(cardData % 100);
            saveData[nextSlot] = suit;
            nextSlot++;
            saveData[nextSlot] = rank;
            nextSlot++;
        }

        for(byte i = 0; i < saveData[44]; i++)
        {
            int cardData = Integer.parseInt(shownCards.elementAt(i).toString());
            byte suit = (byte)(cardData / 100);
            byte rank = (byte)(cardData % 100);
            saveData[nextSlot] = suit;
            nextSlot++;
            saveData[nextSlot] = rank;
            nextSlot++;
        }
        for(byte i = 0; i < saveData[45]; i++)
        {
            int cardData = Integer.parseInt(selectedCards.elementAt(i).toString());
            byte suit = (byte)(cardData / 100);
            byte rank = (byte)(cardData % 100);
            saveData[nextSlot] = suit;
            nextSlot++;
            saveData[nextSlot] = rank;
            nextSlot++;
        }

        myCards.removeAllElements();
        opponentCards.removeAllElements();

        pileCards.removeAllElements();
        shownCards.removeAllElements();
        selectedCards.removeAllElements();
        return saveData;
    }

    /**
     * Drops any running animation and lets run sleep until the canvas is shown again.
     */
    public final void hideNotify()
    {
        animating = false;
        visible = false;
    }

    /**
     * Restores full screen and the soft-key labels matching screenState, clears the pause and
     * result-sound flags, then wakes run.
     */
    public final void showNotify()
    {
        setFullScreenMode(true);
        paused = false;
        // Clearing resultShown lets the result sound play again when a result screen is next
        // painted.
        resultShown = false;
        visible = true;
        clearSoftKey(0);
        removeCommand(emptyCommand);
        clearSoftKey(0);
        clearSoftKey(1);
        clearSoftKey(1);
        clearSoftKey(0);
        clearSoftKey(0);
        clearSoftKey(1);
        clearSoftKey(1);

        // Each screenState maps to its labels: 1 Pick and Options, 2 and 6 Ok, 3 Ok and Back, 4
        // Next, 5 Menu and Exit.
        switch(screenState)
        {
            default:
                break;

            case 1:
                setSoftKeyCommand(pickCommand, 0);
                setSoftKeyCommand(optionsCommand, 1);
                break;

            case 2:
                setSoftKeyCommand(okCommand, 0);
                break;

            case 3:
                setSoftKeyCommand(okCommand, 0);
                setSoftKeyCommand(backCommand, 1);
                break;

            case 4:
                setSoftKeyCommand(nextCommand, 0);
                break;

            case 5:
                setSoftKeyCommand(menuCommand, 0);
                setSoftKeyCommand(exitCommand, 1);
                break;

            case 6:
                setSoftKeyCommand(okCommand, 0);
                break;
        }

        synchronized(this)
        {
            // Wakes run from its wait in the hidden branch; notify needs this monitor, hence the
            // synchronized block.
            notify();
        }
    }
}
