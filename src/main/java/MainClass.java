/*
 * Runs a card game MIDlet's menus, settings and saved data around screens built elsewhere.
 * startApp loads the background and music players, seeds a five-record store on first run, reads
 * the level and sound setting, and shows the splash screen; navigate then shows the menu list or
 * the play canvas. commandAction is a state machine keyed by menuState: a selection switches
 * menuState and calls refreshMenu to rebuild the shared MenuList, opens a text screen, or starts a
 * game. Records 1 to 4 hold writeUTF strings for the level, high score, sound flag and vibration
 * flag, and record 5 holds the saved game as raw bytes; every access opens and closes the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements CommandListener {

    public Display display;
    private Alert alert;
    public CardGameCanvas gameScreen;
    private PlayCanvas playCanvas;
    private SplashScreen splashScreen;
    MenuList menuList;
    private TextScreen textScreen;
    Image background;
    /**
     * Selects which list refreshMenu builds and how commandAction reads a selection: 1 main menu,
     * 2 info, 3 settings, 4 on/off choice for one setting, 5 help, 10 level picker.
     */
    private int menuState;
    int level;
    /**
     * True when record 3 holds "0", the stored value for ON; playSound does nothing while it is
     * false.
     */
    boolean soundEnabled;
    boolean gameStarted;
    /**
     * Set by pauseApp when the game screen was showing; the next startApp clears it and goes
     * straight back into the game.
     */
    private boolean pausedInGame;
    private RecordStore recordStore;
    private Command okCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command exitCommand;
    /**
     * Set when a game is launched, so repeated select presses do not start it twice.
     */
    boolean busy;
    private Player startMusic;
    private Player endMusic;
    /**
     * Record id of the setting being edited in state 4: 3 for sound, 4 for vibration, which is the
     * settings list index plus 3.
     */
    private byte settingsChoice;

    /**
     * Resets the flags and creates the four commands, which must exist before startApp hands
     * okCommand to the text screen and before refreshMenu places them. commandAction compares
     * commands by identity, so the types given here only affect where the platform shows them.
     */
    public final void initialize() {

        background = null;
        soundEnabled = true;
        gameStarted = false;
        pausedInGame = false;
        okCommand = new Command("Ok", Command.OK, 2);
        backCommand = new Command("Back", Command.OK, 1);
        selectCommand = new Command("Select", Command.CANCEL, 1);
        exitCommand = new Command("Exit", Command.OK, 1);
        busy = false;
    }

    /**
     * Flag 0 plays the start tune and flag 1 the end tune; any other flag does nothing. The other
     * tune's player is reset through prepareSound first, and any failure, such as a missing
     * resource, is printed and swallowed.
     */
    public final void playSound(int soundFlag) {
        if (soundEnabled) {
            try {
                switch (soundFlag) {
                    case 0:
                        prepareSound(1);
                        // A tune already playing is left running; otherwise the player is closed
                        // and rebuilt from the resource so playback starts from the beginning.
                        if (startMusic.getState() != Player.STARTED) {
                            startMusic.close();
                            startMusic = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/start.mid")), "audio/midi");
                            startMusic.start();
                        }
                        break;

                    case 1:
                        prepareSound(0);
                        if (endMusic.getState() != Player.STARTED) {
                            endMusic.close();
                            endMusic = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/end.mid")), "audio/midi");
                            endMusic.start();
                        }
                        break;
                }
                return;
            } catch (Exception me) {
                System.out.println("PlaySound Error Hai");
            }
        }
    }

    /**
     * Flag 0 resets the start player and flag 1 the end player by deallocating, stopping and
     * realizing it again; a null player is skipped and errors are ignored so playSound can carry
     * on.
     */
    private void prepareSound(int soundFlag) {
        try {
            switch (soundFlag) {
                case 0:
                    if (startMusic != null) {
                        startMusic.deallocate();
                        startMusic.stop();
                        startMusic.realize();
                    }
                    break;

                case 1:
                    if (endMusic != null) {
                        endMusic.deallocate();
                        endMusic.stop();
                        endMusic.realize();
                    }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Also runs again when the app resumes, so the screens are rebuilt and the players closed and
     * rebuilt each time.
     */
    protected void startApp() {
        // If the image fails to load, background stays null and paintBackground only fills white.
        try {
            background = Image.createImage("/newimages/3.png");
        } catch (Exception e) {
        }
        // Players from an earlier start are closed before new ones replace them, so repeated
        // resumes do not leave old players open.
        try {
            if (startMusic != null) {
                startMusic.close();
            }
            if (endMusic != null) {
                endMusic.close();
            }
            startMusic = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/start.mid")), "audio/midi");
            endMusic = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/end.mid")), "audio/midi");
        } catch (Throwable e) {
        }
        // A fresh menu list and text screen are built on every start, both reporting their
        // commands back to this MIDlet.
        menuList = new MenuList(this, this);
        textScreen = new TextScreen(this, "", this);
        textScreen.okCommand = okCommand;
        try {
            recordStore = RecordStore.openRecordStore("Mr420", true);
            // An empty store means first run; the count is taken before the store is closed below.
            boolean firstRun = recordStore.getNumRecords() <= 0;
            // Each helper opens and closes the store itself, and an open store is not counted
            // (one close shuts it), so it is closed here before the writes and reads below.
            recordStore.closeRecordStore();
            // RMS gives record ids from 1 upward in order of addition, so these five adds on an
            // empty store create ids 1 to 5: starting level "1", high score "0", sound "0" (ON),
            // vibration "0" (ON), and a one-byte save that marks no game in progress.
            if (firstRun) {
                byte emptySave[] = {0};
                saveString("1", 1, true);
                saveString("0", 2, true);
                saveString("0", 3, true);              //sound
                saveString("0", 4, true);
                saveRecord(emptySave, 5, true);
            }
            // readString returns an empty string on failure, and parseInt then throws, which skips
            // the rest of this block, including the splash screen.
            level = Integer.parseInt(readString(1));
            display = Display.getDisplay(this);
            playCanvas = new PlayCanvas(this, this);
            // Stored value 0 means ON, matching the ON/OFF order of the settings list.
            soundEnabled = Integer.parseInt(readString(3)) == 0;
            Integer.parseInt(readString(4));
            splashScreen = new SplashScreen(this);
            gameScreen = new CardGameCanvas(this);
            display.setCurrent(splashScreen);
        } catch (Exception e) {
        }
        try {
            Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/start")), "audio/midi");
            Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/end")), "audio/midi");
        } catch (Throwable e) {
        }
        try {
            // Only after a pause during play: the saved game's first byte becomes the level and
            // play resumes through navigate(2).
            if (pausedInGame) {
                pausedInGame = false;
                gameStarted = true;
                level = loadRecord(5)[0];
                navigate(2);
            }
        } catch (Exception ex) {
            System.out.println("in start app");
        }
    }

    /**
     * The pauseApp method is called by the application manager to
     * notify the MIDlet that critical system events require the system to
     * pause the MIDlet.
     *
     */
    protected void pauseApp() {
        // Only a pause while the card game screen is current is recorded; other screens pause
        // without saving.
        if (display.getCurrent() == gameScreen) {
            pausedInGame = true;
            int hs = CardGameCanvas.playerScore;
            // The high score is rewritten only when the current score beats the stored one, e.g.
            // stored 5000 and score 10000 writes "10000"; an equal score leaves it.
            if (hs > Integer.parseInt(readString(2))) {
                saveString(String.valueOf(hs), 2, false);
            }
            // The state from saveState overwrites record 5, and RESUME appears in the menu
            // whenever that data is longer than one byte.
            saveRecord(gameScreen.saveState(), 5, false);
        }
    }

    /**
     * Clears a menu screen to white and draws the background over it.
     */
    final void paintBackground(Graphics g, int width, int height) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A new alert each call; with a FOREVER timeout it stays until dismissed, after which the
     * display returns to the screen that was current before it.
     */
    public final void showAlert(String message) {
        alert = new Alert("Message", message, null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * The destroyApp method is called by the application manager to
     * notify the MIDlet that the Java Technology for the Wireless Industry (JTWI)
     * environment wants to terminate the MIDlet.
     *
     * @param unconditional recommendation of whether the MIDlet must be unconditionally
     * terminated
     */

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Screen 1 shows the main menu and screen 2 starts a game on the play canvas; other values do
     * nothing. Exceptions while building the menu are swallowed and leave the current screen in
     * place.
     */
    public final void navigate(int nextscreen) {
        if (nextscreen == 1) {
            try {
                menuState = 1;
                refreshMenu();
                menuList.setSoftCommand(selectCommand, 0);
                display.setCurrent(menuList);
            } catch (Exception ex) {
            }
        }
        if (nextscreen == 2) {
            // The sound setting is re-read so a change made in settings applies to the new game.
            soundEnabled = Integer.parseInt(readString(3)) == 0;
            Integer.parseInt(readString(4));
            playCanvas.startGame();
            display.setCurrent(playCanvas);
        }
    }

    /**
     * Empties the shared menu list and refills it for the current menuState, also swapping which
     * soft commands it carries; a state with no branch here leaves it empty.
     */
    private void refreshMenu() {
        // remove all items from the menu list
        int count = menuList.itemCount;
        // Each pass shifts the entries one slot down, dropping the first, and decrements
        // itemCount, so count passes empty the list.
        for(int i = 0; i < count; i++){
            if(menuList.itemCount > 0) {
                for (int j = 0; j < menuList.itemCount; j++) {
                    menuList.items[j] = menuList.items[j + 1];
                }
                menuList.itemCount--;
                menuList.repaint();
            }
        }
        
        if (menuState == 1) {
            menuList.setTitle("MENU");
            try {
                byte[] data = loadRecord(5);
                // The save record is one byte when no game is saved, so RESUME is offered only for
                // longer data; if loading fails, the exception skips every item.
                if (data.length > 1) {
                    menuList.addItem("RESUME");
                }
                menuList.addItem("NEW GAME");
                menuList.addItem("LEVELS");
                menuList.addItem("INFO");
                menuList.addItem("SETTINGS");
            } catch (Exception ex) {
            }
            menuList.removeCommand(backCommand);
            menuList.setSoftCommand(exitCommand, 1);
        }
        if (menuState == 10) {
            menuList.setTitle("LEVELS");
            // Entries LEVEL 1 to LEVEL 5; commandAction turns an entry's index plus 1 into the
            // level.
            for (int i = 1; i <= 5; i++) {
                menuList.addItem("LEVEL " + i);
            }
            menuList.removeCommand(exitCommand);
            menuList.setSoftCommand(selectCommand, 0);
            menuList.setSoftCommand(backCommand, 1);
        }
        if (menuState == 2) {
            menuList.setTitle("INFO");
            try {
                menuList.addItem("HIGH SCORE");
                menuList.addItem("HELP");
                menuList.addItem("ABOUT US");
                menuList.addItem("DISCLAIMER");

            } catch (Exception ex) {
            }
            menuList.removeCommand(exitCommand);
            menuList.removeCommand(selectCommand);
            menuList.setSoftCommand(backCommand, 1);
            menuList.setSoftCommand(selectCommand, 0);
        }
        if (menuState == 3) {
            menuList.setTitle("SETTINGS");
            try {
                menuList.addItem("SOUND");
                menuList.addItem("VIBRATION");
            } catch (Exception ex) {
            }
            menuList.removeCommand(exitCommand);
            menuList.setSoftCommand(backCommand, 1);
        }
        if (menuState == 4) {
            // Both settings list ON then OFF, so index 0 always means ON, and that index is what
            // gets stored.
            menuList.setTitle(settingsChoice == 3 ? "SOUND" : "VIBRATION");
            try {
                if (settingsChoice == 3) {
                    menuList.addItem("ON");
                    menuList.addItem("OFF");
                }
                if (settingsChoice != 3) {
                    menuList.addItem("ON");
                    menuList.addItem("OFF");
                }
            } catch (Exception ex) {
            }
        }
        if (menuState == 5) {
            menuList.setTitle("HELP");
            try {
                menuList.addItem("HOW TO PLAY");
                menuList.addItem("RULES");
                menuList.addItem("SCORING");
            } catch (Exception ex) {
            }
            menuList.removeCommand(exitCommand);
            menuList.setSoftCommand(backCommand, 1);
        }
    }

    /**
     * Handles every command from the menu list and the text screen. Select acts on menuState and
     * the picked index, Back moves up one menu level, Exit passes to the license flow, and Ok
     * returns from a text screen to the menu. The checks are separate ifs, not else branches, so
     * each is tested on every call.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            // The selection is reset to the top so the next list opens on its first entry; the
            // picked index is kept in the local.
            int selectedIndex = menuList.selectedIndex;
            menuList.selectedIndex = 0;
            switch (menuState) {
                case 1:
                    // Without a saved game the RESUME entry is absent, so the index is shifted to
                    // keep the case numbers fixed, e.g. index 0 (NEW GAME) becomes 1.
                    if (loadRecord(5).length <= 1) {
                        selectedIndex++;
                    }
                    switch (selectedIndex) {
                        case 0:
                            if (!busy) {
                                busy = true;
                                gameStarted = true;
                                // The resumed level comes from the first byte of the saved game.
                                level = loadRecord(5)[0];

                                navigate(2);
                            }
                            break;

                        case 1: {
                            if (!busy) {
                                gameStarted = false;
                                busy = true;
                                // A single zero byte replaces the save, which hides RESUME the
                                // next time the menu is built.
                                saveRecord(new byte[1], 5, false);
                                level = 1;
                                navigate(2);
                            }
                            break;
                        }
                        case 2:
                            menuState = 10;
                            refreshMenu();
                            break;

                        case 3:
                            menuState = 2;
                            refreshMenu();
                            break;

                        case 4:
                            menuState = 3;
                            refreshMenu();
                            break;


                        default:
                            break;
                    }
                    break;

                case 2:
                    switch (selectedIndex) {
                        case 0: {
                            // Shows the larger of the stored high score and the live score, e.g.
                            // stored 5000 and live 10000 shows 10000.
                            int hs = Integer.parseInt(readString(2));
                            if (gameScreen != null) {
                                hs = CardGameCanvas.playerScore > hs ? CardGameCanvas.playerScore : hs;
                            }
                            textScreen.setTitle("HIGH SCORE");
                            textScreen.setText("\n\n\n\n          " + String.valueOf(hs));
                            display.setCurrent(textScreen);
                            break;
                        }
                        case 1:
                            menuState = 5;
                            refreshMenu();

                            break;

                        case 3:
                            textScreen.setTitle("DISCLAIMER");
                            textScreen.setText("By running this application, you do acknowledge that you have read and accepted this disclaimer. Developed with the sole aim to entertain, our gaming applications are exclusively inventive and creative endeavors of ours. Any resemblance with our applications should be considered as merely coincidental and unintentional.");
                            display.setCurrent(textScreen);
                            break;

                        case 2:
                            textScreen.setTitle("ABOUT US");
                            textScreen.setText("Copyright 2007. Sample Mobile Studio, Exampleville.");
                            display.setCurrent(textScreen);
                            break;

                        default:
                            break;
                    }
                    break;

                case 3:
                    // SOUND at index 0 maps to record 3 and VIBRATION at index 1 to record 4.
                    settingsChoice = (byte) (selectedIndex + 3);
                    menuState = 4;
                    refreshMenu();
                    // Preselects the entry matching the stored value, 0 for ON or 1 for OFF.
                    menuList.selectedIndex = Integer.parseInt(readString(settingsChoice));
                    break;

                case 4:
                    // The chosen index is stored as the setting's value, and the settings list is
                    // shown again.
                    saveString(String.valueOf(selectedIndex), settingsChoice, false);
                    menuState = 3;
                    refreshMenu();
                  break;

                case 5:
                    if (selectedIndex == 0) {
                        textScreen.setTitle("HOW TO PLAY");
                        textScreen.setText("1)This game is based on a very popular  " +
                                "card game- BLUFF (Char sau bees). Player and opponent are given equal number of cards. A " +
                                "move is made by both to fool each other  and get rid of their pile of cards.\n" +
                                "2)To pick the card, use Left/4 or Right/6 keys and then press \"Pick\" button or key " +
                                "5.\n3)To show, press \"Option\" and then \"Show\".\n4)To announce the card, select by " +
                                "Up/2 or Down/8 keys and then press \"Ok\" button or key 5.\n5)To edit your choice of " +
                                "cards, press \"Back\".\n6)To doubt on the opponent, press \"Option\" and select " +
                                "\"Doubt\".\n7)To see all the cards, press \"Option\" and then \"Show All\".\n8)If you " +
                                "want to say pass, press \"Option\" and select \"Pass\".\nTerms Used:\nYC- Your cards" +
                                "\nMC- Mobile cards\nYS- Your score\nMS- Mobile score");
                        display.setCurrent(textScreen);
                    } else if (selectedIndex == 1) {
                        textScreen.setTitle("RULES");
                        textScreen.setText("1)The player begins the game and is free to show any card. He cannot pick more than" +
                                " 8 cards at one time.\n2)If it is the turn of, say card \"King\", then only \"King" +
                                "\" cards can be announced  by both the player  and opponent. In case, both the " +
                                "players say \"Pass\", then player with next turn can show any card." +
                                "\n3)In each turn the player has 3 options- to \"Show\" cards, say \"Pass\" or " +
                                "\"Doubt\" the opponent's cards.\n4)If both the players say \"Pass\", the cards on " +
                                "desk will be removed. Turn will go to the opponent of  the one who " +
                                "said \"Pass\" last.\n5)On \"Doubt\", the loser has to pick the cards on desk and he loses his" +
                                " turn. The winner can now play any cards.\n6)If the opponent says \"" +
                                "Pass\" the player cannot \"Doubt\".\n7)On picking the card, player has 2 options- " +
                                "\"Show\" to present the cards on desk or \"Back\" option to change his choice of " +
                                "cards.");
                        display.setCurrent(textScreen);
                    } else if (selectedIndex == 2) {
                        textScreen.setTitle("SCORING");
                        textScreen.setText("Game has 5 levels. If you win in level 1, you get 5000 points. If opponent wins in" +
                                " next level, he wins 5000 points. The player, who wins in more levels, ultimately " +
                                "wins the game. If both players win at equal number  of levels, it is a tie. If you" +
                                " lose 3 levels constantly, you lose the game.\nGame gets complicated with increasing" +
                                " levels. One who finishes his cards first is the winner.");
                        display.setCurrent(textScreen);
                    }
                    break;

                case 10:
                    if (!busy) {
                        busy = true;
                        display.setCurrent(playCanvas);
                        // Level picker: e.g. index 2 (LEVEL 3) gives level 3, and the saved game
                        // is cleared to one byte.
                        level = selectedIndex + 1;
                        saveRecord(new byte[]{0}, 5, false);
                        navigate(2);
                    }
                    break;

                default:
                    break;
            }
        }
        //back command start
        if (command == backCommand || command == textScreen.backCommand) {
            if (menuState == 4) {
                menuState = 3;
            } else if (menuState == 5) {
                menuState = 2;
            } else if (menuState == 6) {
                menuState = 5;
            } else if (menuState == 7) {
                menuState = 2;
            } else {
                menuState = 1;
            }
            refreshMenu();
            display.setCurrent(menuList);
        }
        if (command == exitCommand) {
            // Exit does not close directly: WRAPPER.verifyLicense shows the license exit screen,
            // or destroys the MIDlet when it is not a WRAPPER.
            WRAPPER.verifyLicense(this);
        }
        if (command == okCommand) {
            display.setCurrent(menuList);
        }
    }

    /**
     * Appends a new record when status is true, otherwise overwrites record 5, the saved-game
     * slot; failures are swallowed.
     */
    final void saveRecord(byte[] data, int record, boolean status) {
        try {
            recordStore = RecordStore.openRecordStore("Mr420", true);
            if (status) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(5, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the saved-game bytes from record 5, or null if the store or record cannot be read.
     */
    public final byte[] loadRecord(int record) {
        byte resultByte[] = null;
        try {
            recordStore = RecordStore.openRecordStore("Mr420", false);
            resultByte = recordStore.getRecord(5);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return resultByte;
    }

    /**
     * Encodes the string with writeUTF, a two-byte length followed by modified UTF-8, then appends
     * it as a new record when status is true or overwrites recordId otherwise; any failure is
     * swallowed.
     */
    final void saveString(String data, int recordId, boolean status) {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bas);
            byte[] record;
            os.writeUTF(data);
            os.flush();
            record = bas.toByteArray();
            recordStore = RecordStore.openRecordStore("Mr420", true);
            if (status) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(recordId, record, 0, record.length);
            }
            os.flush();
            os.close();
            bas.close();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reverses saveString by decoding record recordId with readUTF. Any failure, such as a missing
     * store or record, yields the empty string, which makes callers that parseInt it throw
     * NumberFormatException.
     */
    final String readString(int recordId) {
        String readString = "";
        try {
            recordStore = RecordStore.openRecordStore("Mr420", false);
            byte[] record = recordStore.getRecord(recordId);

            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream is = new DataInputStream(bais);
            readString = is.readUTF();

            is.close();
            bais.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return readString;
    }

}
