/*
 * Drives the poker game's menu screens: a stack of screen ids picks each screen's rows from
 * menuItems, optionCodes and helpPaths, refresh rebuilds labels, enabled rows and layout for the
 * top screen, and paint draws it. Key events on the display thread only move the cursor and set
 * pressed flags; releasing FIRE wakes the EventHandler thread, which runs act to do the row's work
 * (local games, TableClient network calls, record saves) and then pushes, pops or hands the
 * display to the table view. A second thread, woken by notifyWorker, repaints a Connecting banner
 * while connecting is true, and both threads paint under the lock monitor. Bankroll, options, high
 * scores, chat shortcuts and bookmarks persist in three record stores: one settings record plus a
 * local or an online game record chosen by onlineMode. setMidlet must run before the menu is used,
 * because it loads the records and pushes the main menu.
 */
package app.poker.view;

import app.net.Connection;
import app.net.TableClient;
import app.ui2.BaseScreen;
import app.crypto.ArrayUtil;
import app.ui.BitmapFont;
import app.ui.MultiTapTextField;

import com.ralvidor.poker.PokerDealer;
import com.ralvidor.poker.PokerMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * There is one shared instance, built by getInstance. The lock field's initialiser starts the
 * action thread during field initialisation, before the constructor body runs. The constructor
 * then measures the canvas, loads images and fonts, and starts the animation thread.
 */
public class PokerCanvas extends BaseScreen implements Runnable {

    // Help resource per menu screen; null means the screen has no help.
    private static final String[] helpPaths = {
        "/help_main", "/help_games", "/help_options",
        "/credits", null, "/help_tourn", "/help_ring",
        "/help_net", "/help_create", "/help_create",
        "/help_find", "/help_buyIn", "/help_abandon",
        "/help_startOver", "/help_login", null,
        "/help_findFriend", "/help_netTables",
        "/help_netOptions", "/help_stand",
        "/help_netAdmin", "/help_note", "/help_note",
        "/help_friends", "/help_listFriends",
        "/help_listBanned", "/help_addFriend",
        "/help_addBanned", "/help_netKick",
        "/help_cardBack", "/help_onlineTourn",
        "/help_onlineTournRank", "/help_OnlineTournaments",
        "/help_onlineRank", "/help_login", "/help_online",
        "/help_logout", null, "/help_table",
        "/help_tellFriend", "/help_privateContest",
        null, "/help_chatMacro", "/help_chatMacro",
        "/help_h2h", "/help_bookmark", "/help_privates",
        null, null,
    };
    /**
     * Row labels per screen id, using the same index as helpPaths and optionCodes. Empty arrays
     * mark text, list or dialog screens whose content refresh builds itself. refresh assigns these
     * inner arrays to labels and then overwrites some entries in place (screens 0, 2, 8, 12, 20,
     * 30, 35), so the edited text stays in this static table until a later refresh rewrites it.
     */
    private static final String[][] menuItems = {
            {"Continue", "Reset Bankroll", "Single Player",
            "Multiplayer", "Options", "Quit"},
            {"Casino Floor", "World Series"},
            {"Animations ", "Turbo ", "Download Avatars",
            "Colour Cards ", "Switch Cards", "Credits"},
            {},
            {},
            {"1 Table", "15 Tables"},
            {"$200-$1000", "$2K-$10K",
            "$20K-$100K", "Tournaments"},
            {"Heads Up", "Public Tables",
            "Private Tables", "Buddies", "Chat Shortcuts"},
            {"Table Name", "Password",
            "AI Players", "Next"},
            {"Min Buy In", "Max Buy In",
            "Big Blind", "Create Table"},
            {"Table Name", "Password", "Find Table"},
            {},
            {"Yes", "No"},
            {"Yes", "No"},
            {"Username", "Password", "Login", "Create Account"},
            {},
            {"Name", "Find"},
            {},
            {
            "Sit", "Watch", "Rate Opponents",
            "Return To Table",
            "Leave Table",
            "Bookmark Table",
            "Table Settings"},
            {"Immediate", "End of hand"},
            {"", "Kick Player"},
            {},
            {"Very Bad", "Bad", "Average", "Good",
            "Very Good", "Clear"},
            {"Find Player", "List Buddies",
            "List Banned",
            "Add Buddy", "Add Banned"},
            {"Remove", "Find"},
            {"Remove"},
            {"Name", "Add Buddy"},
            {"Name", "Add Banned"},
            {},{},
            {"Join Public", "Private Contest", "Quit",
            "Submit",
            "Pause", "Prizes & Dates"},
            {},
            {"Join", "Prizes"},
            {},
            {"Username", "Password", "Email",
            "Create Account"},
            {"Tables", "Send/View Scores", "Contests",
            "Login", "Tell Friend"},
            {"Yes", "No"},
            {"Yes", "No"},
            {},
            {"Email", "Submit"},
            {"Name", "Password", "Find"},
            {},
            {},
            {"Shortcut", "Text", "Submit"},
            {"AI Players", "No AI Players"},
            {"Find Private", "Remove"},
            {"Find Private", "Create Table", "Bookmarks"},
            {},{}
    };

    // Next screen per menu item: -1 shows the game, -2 stays, -3 goes back.
    private static final byte[][] optionCodes = {
        {-1, 13, 1, 35, 2, -2}, {6, 11}, {-2, -2, -2, -2, 29, 3},
        {},
        {},
        {11, 11}, {11, 11, 11, 5}, {44, 17, 46, 23, 42},
        {-2, -2, -2, 9}, {-2, -2, -2, 17}, {-2, -2, 17}, {-1},
        {11, -3}, {-3, -3}, {-2, -2, -3, 34}, {}, {-2, 17}, {18},
        {11, -1, 21, -1, -2, -2, 20}, {-1, -1}, {-2, 28},
        {22, 22, 22, 22, 22, 22}, {-1, -1, -1, -1, -1, -1, -1},
        {16, 24, 25, 26, 27}, {-2, 17}, {-2}, {-2, -3}, {-2, -3}, {},
        {-3}, {32, 40, 37, 31, -2, 41}, {}, {48, 41}, {},
        {-2, -2, -2, -3}, {7, 33, 30, 14, 39}, {-3, -3}, {-3, -3}, {},
        {-2, -3}, {-2, -2, 32}, {-3}, {43}, {-2, -2, -3}, {17, 17},
        {17, -2}, {10, 8, 45}, {-2}, {}
    };

    // Game types 0-2 are cash tables, 3-5 tournaments: min buy in, max buy in, default buy in, blind or players, days.
    private static final int[][] limits = {
            {200, 1000, 500, 10},
            {2000, 10000, 5000, 100},
            {20000, 100000, 50000, 1000},
            {2000, 5000, 2000, 6, 1},
            {1000, 5000, 1000, 90, 3},
            {10000, 10000, 10000, 5000, 7}
    };

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static PokerCanvas instance;

    /**
     * Used by act to quit the application after saving.
     */
    private PokerMidlet midlet;

    /**
     * Set through setDisplay; setTarget and act's wait for the table view both need it.
     */
    private Display display;

    /**
     * Dealer holding the game in progress; its isIdle state gates many rows, and writeGame saves
     * its state.
     */
    private PokerDealer dealer;

    /**
     * The table view screen, which setTarget(2) shows; it also holds the animation, turbo, avatar
     * and card options saved with the settings.
     */
    private TableView settings;

    /**
     * Index of the current screen in stack; it stays -1 until setMidlet pushes the main menu.
     */
    private int stackTop = -1;

    /**
     * Screen ids from the main menu at level 0 up to the shown screen, with room for 12 levels.
     */
    private byte[] stack = new byte[12];

    /**
     * Cursor row saved per stack level so pop can restore it; push stores -1, meaning the first
     * enabled row.
     */
    private byte[] stackCursors = new byte[12];

    /**
     * Row texts of the current screen, usually the shared menuItems array and sometimes an array
     * built by refresh.
     */
    private String[] labels;

    /**
     * Whether each row may take the cursor and act; disabled rows are drawn in disabledFont. There
     * are 8 slots.
     */
    private boolean[] enabled = new boolean[8];

    /**
     * Row under the cursor, or -1 when no row is chosen or the focus is in a list. On scrolling
     * text screens it is the first visible line instead.
     */
    private int selected;

    /**
     * Text lines that fit below the header; it sets the scroll range and the list window.
     */
    private int visibleRows;

    /**
     * Set while FIRE is held on an enabled row, so the pressed row image or highlight is drawn.
     */
    private boolean selectPressed = false;

    /**
     * Set while the Back soft key is held, to draw its label in pressedFont.
     */
    private boolean backPressed = false;

    /**
     * Set while the Help soft key is held, to draw its label in pressedFont.
     */
    private boolean helpPressed = false;

    /**
     * True when the screen has a help resource, which shows the Help label and enables the help
     * key.
     */
    private boolean hasHelp = false;

    /**
     * Kind of game in progress: 0 to 2 are cash tables, 3 to 5 are tournaments and 6 is an online
     * table. It is saved with the game record.
     */
    private int screenType;

    /**
     * Buy in paid for the current game; tournamentPrize compares it with the type's minimum.
     */
    private int buyIn;

    /**
     * Bankroll held outside any table; it starts at 500.
     */
    private long cash = 500L;

    private Image background, header, rowNormal,
            rowSelected, rowPressed, arrowUp, arrowDown;

    /**
     * Font handles from ImageUtil.loadFont for rows, disabled rows, buttons and text, pressed soft
     * keys, and the stats panel.
     */
    private int enabledFont, disabledFont, buttonFont,
            pressedFont, bodyFont;

    /**
     * Layout values measured once in the constructor, plus contentY and contentX, which refresh
     * recomputes for each screen.
     */
    private int canvasWidth, canvasHeight, textX, headerHeight,
            rowHeight, textOffset, itemCount, contentY, contentX;

    /**
     * Game the buy-in screen is for, using screenType's codes; confirming the buy in copies it
     * into screenType.
     */
    private int dialogType;

    /**
     * Left edge shared by all text fields, fixed by the first createField call so they line up.
     */
    private int anchorX = -1;

    /**
     * Text shown on message, help and status screens; drawTextLines cuts it at textBreaks.
     */
    private String statusText;

    /**
     * Start offsets of each drawn line within statusText.
     */
    private int[] textBreaks;

    /**
     * Whether paint draws statusText above the fields and rows.
     */
    private boolean showText = false;

    /**
     * Whether paint draws the cash panel under the header.
     */
    private boolean showStats;

    /**
     * Slider for choosing a buy in, created on the first visit to screen 11.
     */
    private BetSlider buyInDialog;

    /**
     * Scratch buffer shared by many methods. Each use starts with setLength(0), so text must be
     * copied out with toString before the next method uses it.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Network client, obtained on the first visit to the Multiplayer menu 35; the online screens
     * read it without a null check, and they are reached only through that menu.
     */
    private TableClient client;

    /**
     * Number of text fields on the screen. They take the first rows, so a selected index below it
     * means a field.
     */
    private int actionCount = 0;

    /**
     * Fields of the current screen, filled by refresh from the shared fields below.
     */
    private MultiTapTextField[] actionButtons = new MultiTapTextField[3];

    /**
     * Fields reused across screens: the username and password fields also hold table names,
     * contest names, player names and shortcut texts.
     */
    private MultiTapTextField usernameField, passwordField, emailField, minBuyInField,
            maxBuyInField, bigBlindField;

    /**
     * True while the selected field receives keys instead of the menu.
     */
    private boolean actionFocused = false;

    /**
     * Row of the chosen table in the client's table arrays; the buy-in, join and status code index
     * these arrays with it.
     */
    private int tableIndex;

    /**
     * Id of a specific table to join, or -1 to join any table with matching stakes.
     */
    private int pendingTable = -1;

    /**
     * Set when the Heads Up list was chosen; it is passed on when joining by stakes.
     */
    public boolean headsUp = false;

    /**
     * True on the private tables path; the table menu then shows its settings and bookmark rows.
     */
    private boolean privateTables = false;

    /**
     * When false, choosing a table records its id in pendingTable so the join targets that table.
     */
    private boolean joinByKind = true;

    /**
     * AI choice made on screen 44 for heads-up joins; it is separate from dealer.aiPlayers, which
     * is used for created tables.
     */
    public boolean aiPlayers = false;

    /**
     * Whether Bookmark Table is enabled for the current private table.
     */
    private boolean canBookmark = false;

    /**
     * Seat picked on screen 21, rated on screen 22.
     */
    private int ratedSeat;

    /**
     * Best chip count at the end of a game, one per cash table type 0 to 2.
     */
    private int[] highScores = new int[3];

    /**
     * Entries shown on the current list screen: aliasKeys, bookmarkNames or client.names.
     */
    private String[] currentOptions;

    /**
     * Highlighted entry in currentOptions.
     */
    private int listIndex;

    /**
     * On list screens, true once FIRE on an entry has moved the focus to the action rows below it.
     */
    private boolean flipped;

    /**
     * On list screens, true while the focus is in the list rather than in the rows.
     */
    private boolean inSubmenu;

    /**
     * True from notifyWorker until act finishes. It blocks key handling and keeps the banner
     * animation running.
     */
    private boolean connecting;

    /**
     * Banner text with 0 to 3 dots, set by the animation thread.
     */
    private String connectingText;

    /**
     * Seven card back images loaded for screen 29.
     */
    private Image[] cardBacks;

    /**
     * Chat shortcut keys, stored lowercase; null marks an empty slot. The slots are parallel to
     * aliasValues.
     */
    private String[] aliasKeys = new String[10];

    private String[] aliasValues = new String[10];

    /**
     * Slot being edited on screen 43, taken from the list position on screen 42.
     */
    private int selectedAlias;

    /**
     * Names of bookmarked private tables, kept packed at the front, with their passwords in the
     * parallel array.
     */
    private String[] bookmarkNames = new String[10];

    private String[] bookmarkPasswords = new String[10];

    /**
     * One (place, day) pair per tournament type 3, 4 and 5. The place starts at the type's player
     * count from limits and the day at 1, so any finish with fewer players left is recorded.
     */
    private int[] rankValues = {
            limits[3][3], 1, limits[4][3],
            1, limits[5][3], 1
    };

    /**
     * Whether a contest has been joined; the contest name and id are saved only while it is true.
     */
    private boolean inContest = false;

    /**
     * Selects the live game record, online_game when true and local_game when false, and shows the
     * contest name in the panel.
     */
    private boolean onlineMode = false;

    private String contestName;

    private int contestId;

    /**
     * Action thread whose monitor also serialises push, pop, refresh and the animation frames.
     */
    private EventHandler lock = new EventHandler();

    /**
     * Graphics used to paint directly from the worker threads and key handlers, each paint being
     * followed by flushGraphics.
     */
    private Graphics graphics;

    /**
     * Contest names kept while a prize request replaces client.names; they are put back when
     * screen 32 is shown again.
     */
    private String[] savedList;

    // Runs the selected menu action off the key event thread.
    class EventHandler extends Object implements Runnable {

        /**
         * Starts its own thread. Because the lock field initialiser builds this object, that
         * thread exists before PokerCanvas's constructor body runs.
         */
        EventHandler() {
            super();
            new Thread(this).start();
        }

        /**
         * Each notify on this object, sent by keyReleased on FIRE, runs one act. A notify that
         * arrives while act is still running finds no waiter and is lost, so one action runs at a
         * time. act runs outside this monitor, so push, pop and refresh take the lock themselves.
         */
        public void run() {
            while (true) {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
                PokerCanvas.this.act();
            }
        }
    }

    private PokerCanvas() {
        super();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        loadResources();
        // Kept so the two worker threads can paint outside the normal paint callback.
        graphics = getGraphics();
        // This thread waits at once until notifyWorker wakes it.
        new Thread(this).start();
    }

    public static PokerCanvas getInstance() {
        if (instance == null) {
            instance = new PokerCanvas();
        }
        return instance;
    }

    /**
     * Order matters. The dealer must exist before loadSettings, because readGame restores into it.
     * The settings record is read first so onlineMode can choose the game record. Pushing screen 0
     * then runs refresh, which needs the dealer and the view.
     */
    public void setMidlet(PokerMidlet midlet) {
        this.midlet = midlet;
        dealer = PokerDealer.getInstance();
        loadSettings();
        settings = TableView.getInstance();
        push((byte) 0);
    }

    /**
     * Loads row images, scroll arrows, header and background, and the five fonts, by ImageUtil
     * index. It then derives the row height, the text offset and the number of visible lines from
     * them.
     */
    private void loadResources() {
        try {
            rowNormal = ImageUtil.loadImage(2);
            rowSelected = ImageUtil.loadImage(3);
            rowPressed = ImageUtil.loadImage(4);
            arrowUp = ImageUtil.loadImage(19);
            arrowDown = ImageUtil.loadImage(20);
            bodyFont = enabledFont = ImageUtil.loadFont(3, -1, 0);
            disabledFont = ImageUtil.loadFont(4, -1, 0);
            buttonFont = ImageUtil.loadFont(1, 1, 0);
            pressedFont = ImageUtil.loadFont(0, 1, 0);
            header = ImageUtil.loadImage(1);
            background = ImageUtil.loadImage(0);
        } catch (IOException loadException) {
        }
        // Fields start with the stored login, although most screens clear or refill them in
        // refresh.
        usernameField = createField(buttonFont, Connection.getInstance().getUsername(), 1, 16);
        passwordField = createField(buttonFont, Connection.getInstance().getPassword(), 1, 16);
        if (null == textBuffer) {
            textBuffer = new StringBuffer();
        }
        headerHeight = header.getHeight();
        textX = canvasWidth >> 1;
        rowHeight = rowNormal.getHeight();
        // Subtraction binds tighter than the shift, so this halves the spare height: a 20 pixel
        // row with a 12 pixel font puts text 4 pixels down.
        textOffset = rowHeight - BitmapFont.getFontHeight(enabledFont) >> 1;
        // Whole lines of buttonFont below the header, less 12 pixels and one more line. A 320
        // pixel canvas with a 60 pixel header and a 12 pixel font gives (320-60-12-12)/12 = 19.
        visibleRows = ((canvasHeight - headerHeight - 12 - BitmapFont.
                getFontHeight(buttonFont))
                / BitmapFont.getFontHeight(buttonFont));
    }

    /**
     * Settings first: record 0 sets onlineMode, which then picks record 2 (online) or record 1
     * (local).
     */
    private void loadSettings() {
        loadRecord(0);
        loadRecord(onlineMode ? 2 : 1);
    }

    /**
     * Record 0 is the settings, 1 the local game and 2 the online game; a game record is read only
     * when it matches the current mode. The record's first int is a plain version number and the
     * rest follows it.
     */
    private void loadRecord(int recordId) {
        String recordName = null;
        RecordStore recordStore;
        DataInputStream inputStream;
        byte[] deserialized;
        int initialVersion;
        boolean loadMode = true;
        switch (recordId) {
            case 0:
                recordName = "settings";
                break;
            case 1:
                loadMode = !onlineMode;
                recordName = "local_game";
                break;
            case 2:
                loadMode = onlineMode;

                recordName = "online_game";
                break;
            default:
                break;
        }
        if (loadMode) {
            // Opening without a reset creates an empty store if none exists; getRecord(1) on it
            // then throws, and the catch deletes that store.
            if ((recordStore = openStore(recordName, false)) != null) {
                try {
                    deserialized = recordStore.getRecord(1);
                    inputStream = new DataInputStream(new
                            ByteArrayInputStream(deserialized));
                    initialVersion = inputStream.readInt();
                    // Only versions 3 and 4 are read; any other version throws to the catch, which
                    // deletes the store.
                    if (initialVersion == 4 || initialVersion == 3) {
                        if (initialVersion > 3) {
                            // ByteArrayInputStream reads from the array it was given, not a copy,
                            // so decrypting the bytes after the 4-byte header in place changes
                            // what the following reads return. Version 3 records are read as
                            // stored.
                            ArrayUtil.decrypt(null,
                                    deserialized, 4, deserialized.length - 4);
                        }
                        switch (recordId) {
                            case 0:
                                readSettings(inputStream, initialVersion);
                                break;
                            default:
                                readGame(inputStream, initialVersion);
                                break;
                        }
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                        recordStore.closeRecordStore();
                    } else {
                        throw new IOException();
                    }
                } catch (Exception loadException) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException storeException) {
                    }
                    try {
                        RecordStore.deleteRecordStore(recordName);
                    } catch (RecordStoreException deleteException) {
                    }
                }
            }
        }
    }

    /**
     * Writes the settings record and only the game record of the current mode; act calls it before
     * quitting.
     */
    public void saveAll() {
        saveRecord(0);
        saveRecord(onlineMode ? 2 : 1);
    }

    private void saveRecord(int recordId) {
        String recordName = null;
        ByteArrayOutputStream buffer =
                new ByteArrayOutputStream();
        DataOutputStream outputStream =
                new DataOutputStream(buffer);
        byte[] serialized;
        RecordStore recordStore;
        boolean saveMode = true;
        try {
            // Version 4 header, left unencrypted so loadRecord can read it before it decrypts the
            // body.
            outputStream.writeInt(4);
            switch (recordId) {
                case 0:
                    recordName = "settings";
                    writeSettings(outputStream);
                    break;
                case 1:
                    // For the record of the other mode nothing is written. A mode change must
                    // therefore save before onlineMode flips, as the Pause action does.
                    saveMode = !onlineMode;
                    recordName = "local_game";
                    if (saveMode) {
                        writeGame(outputStream);
                    }
                    break;
                case 2:
                    saveMode = onlineMode;
                    recordName = "online_game";
                    if (saveMode) {
                        writeGame(outputStream);
                    }
                    break;
                default:
                    break;
            }
            if (saveMode) {
                outputStream.flush();
                serialized = buffer.toByteArray();
                // Only the body after the 4-byte version is encrypted, matching loadRecord.
                ArrayUtil.encrypt(
                        null, serialized, 4, serialized.length - 4);
                // openStore with a reset deletes the old store first. The new record is then the
                // store's first, and an RMS store numbers its first record 1, the id loadRecord
                // reads.
                if ((recordStore = openStore(recordName, true)) != null) {
                    try {
                        recordStore.addRecord(serialized, 0, serialized.length);
                        recordStore.closeRecordStore();
                    } catch (Exception saveException) {
                        try {
                            // An open store cannot be deleted.
                            recordStore.closeRecordStore();
                            RecordStore.deleteRecordStore(recordName);
                        } catch (RecordStoreException deleteException) {
                        }
                    }
                }
            }
        } catch (IOException streamException) {
        }
        try {
            outputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Optionally deletes the store first, then opens it and creates it if missing. If opening
     * fails it tries to delete the store and returns null, and callers then skip the load or save.
     */
    private RecordStore openStore(String recordName, boolean resetFirst) {
        RecordStore resultStore = null;
        if (resetFirst) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (RecordStoreException storeException) {
            }
        }
        try {
            resultStore = RecordStore.openRecordStore(recordName, true);
        } catch (RecordStoreException storeException) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (RecordStoreException deleteException) {
            } catch (Throwable e) {
            }
        }
        return resultStore;
    }

    /**
     * Field order must match readSettings: the contest flags and optional contest, the connection
     * state, the view options, 3 high scores, 6 rank values, the aliases and then the bookmarks.
     */
    private void writeSettings(DataOutputStream output) throws IOException {
        output.writeBoolean(inContest);
        output.writeBoolean(onlineMode);
        if (inContest) {
            output.writeUTF(contestName);
            output.writeInt(contestId);
        }
        Connection.getInstance().save(output);

        output.writeBoolean(settings.turbo);
        output.writeBoolean(settings.animations);
        output.writeInt(settings.cardBack);
        output.writeBoolean(settings.downloadAvatars);
        output.writeBoolean(settings.useSmallImages);

        for (int i = 0; i < highScores.length; ++i) {
            output.writeInt(highScores[i]);
        }
        for (int i = 0; i < rankValues.length; ++i) {
            output.writeInt(rankValues[i]);
        }
        // Aliases can have empty slots in the middle, because screen 43 writes to any slot, so
        // empty ones are skipped. Reading packs the rest into the first slots.
        int aliasCount = 0;
        for (int i = 0; i < 10; ++i) {
            if (aliasKeys[i] != null) {
                ++aliasCount;
            }
        }
        output.writeInt(aliasCount);
        for (int i = 0; i < 10; ++i) {
            if (aliasKeys[i] != null) {
                output.writeUTF(aliasKeys[i]);
                output.writeUTF(aliasValues[i]);
            }
        }
        int bookmarkCount = 0;
        for (int i = 0; i < 10; ++i) {
            if (bookmarkNames[i] != null) {
                ++bookmarkCount;
            }
        }
        output.writeInt(bookmarkCount);
        // Writes the first bookmarkCount slots by index. This matches the counted entries only
        // while bookmarks stay packed at the front: adding fills the first empty slot and removal
        // shifts later ones down.
        for (int i = 0; i < bookmarkCount; ++i) {
            output.writeUTF(bookmarkNames[i]);
            output.writeUTF(bookmarkPasswords[i]);
        }
    }

    /**
     * Mirrors writeSettings field for field. Alias and bookmark counts above 10 would overrun the
     * fixed arrays.
     */
    private void readSettings(DataInputStream input, int recordVersion) throws IOException {
        inContest = input.readBoolean();
        onlineMode = input.readBoolean();
        if (inContest) {
            contestName = input.readUTF();
            contestId = input.readInt();
        }
        Connection.getInstance().load(input);
        // Assigned here because setMidlet calls loadSettings before it fetches the view itself.
        settings = TableView.getInstance();

        settings.turbo = input.readBoolean();
        settings.animations = input.readBoolean();
        try {
            settings.setCardBack(input.readInt());
        } catch (IOException e) {
        }
        settings.downloadAvatars = input.readBoolean();
        // useSmallImages exists only in version 4 records; version 3 records go straight on to the
        // scores.
        if (recordVersion > 3) {
            settings.setUseSmallImages(input.readBoolean());
        }

        for (int i = 0; i < highScores.length; ++i) {
            highScores[i] = input.readInt();
        }
        for (int i = 0; i < rankValues.length; ++i) {
            rankValues[i] = input.readInt();
        }
        int aliasCount = input.readInt();
        for (int i = 0; i < aliasCount; ++i) {
            aliasKeys[i] = input.readUTF();
            aliasValues[i] = input.readUTF();
        }

        int bookmarkCount = input.readInt();
        for (int i = 0; i < bookmarkCount; ++i) {
            bookmarkNames[i] = input.readUTF();
            bookmarkPasswords[i] = input.readUTF();
        }
    }

    /**
     * Cash, buy in and game type come before the dealer's own state, in the order readGame reads
     * them.
     */
    private void writeGame(DataOutputStream output) throws IOException {
        output.writeLong(cash);
        output.writeInt(buyIn);
        output.writeInt(screenType);
        dealer.save(output);
    }

    private void readGame(DataInputStream input, int recordVersion) throws IOException {
        // Version 3 records hold the bitwise complement of the bankroll, so ~ restores it; version
        // 4 stores it as is inside the encrypted body.
        cash = recordVersion < 4? ~input.readLong() : input.readLong();
        buyIn = input.readInt();
        screenType = input.readInt();
        dealer.restore(input, recordVersion);
    }

    // Tournament prize for the given finishing place.
    private int tournamentPrize(int gameType, int buyIn, int betSize) {
        // A buy in equal to the type's minimum selects the lower prize column: type 4 pays 30000
        // for first place after a 1000 buy in and 150000 after a 5000 buy in. Type 5's prizes do
        // not read this flag.
        boolean lowBuyIn = (buyIn == limits[gameType][0]);
        int retVal = 0;
        // Places outside the listed brackets, and game types 0 to 2, pay 0. finishGame treats 0 as
        // no place.
        switch (gameType) {
            case 3:
                // betSize is the finishing place passed by finishGame and drawBuyIn.
                switch (betSize) {
                    case 1:
                        retVal = lowBuyIn? 8000 : 20000;
                        break;
                    case 2:
                        retVal = lowBuyIn? 3200 : 8000;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (betSize == 1) {
                    retVal = lowBuyIn? 30000 : 150000;
                } else if (betSize == 2) {
                    retVal = lowBuyIn? 12000 : 60000;
                } else if (betSize == 3) {
                    retVal = lowBuyIn? 6000 : 30000;
                } else if (betSize < 11) {
                    retVal = lowBuyIn? 2000 : 10000;
                } else if (betSize < 21) {
                    retVal = lowBuyIn? 1000 : 5000;
                }
                break;
            case 5:
                if (betSize == 1) {
                    retVal = 5000000;
                } else if (betSize == 2) {
                    retVal = 3500000;
                } else if (betSize == 3) {
                    retVal = 2500000;
                } else if (betSize == 4) {
                    retVal = 1500000;
                } else if (betSize == 5) {
                    retVal = 1100000;
                } else if (betSize == 6) {
                    retVal = 800000;
                } else if (betSize == 7) {
                    retVal = 675000;
                } else if (betSize == 8) {
                    retVal = 575000;
                } else if (betSize == 9) {
                    retVal = 470400;
                } else if (betSize < 13) {
                    retVal = 373000;
                } else if (betSize < 16) {
                    retVal = 275000;
                } else if (betSize < 18) {
                    retVal = 175000;
                } else if (betSize < 20) {
                    retVal = 147500;
                } else if (betSize < 28) {
                    retVal = 120000;
                } else if (betSize < 37) {
                    retVal = 80000;
                } else if (betSize < 46) {
                    retVal = 60000;
                } else if (betSize < 55) {
                    retVal = 45000;
                } else if (betSize < 64) {
                    retVal = 35000;
                } else if (betSize < 73) {
                    retVal = 30000;
                } else if (betSize < 82) {
                    retVal = 25000;
                } else if (betSize < 108) {
                    retVal = 20000;
                } else if (betSize < 110) {
                    retVal = 17500;
                } else if (betSize < 181) {
                    retVal = 15000;
                } else if (betSize < 226) {
                    retVal = 10000;
                }
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * Reads the whole help resource of a screen id into statusText in 256-character chunks. A
     * missing resource makes getResourceAsStream return null, the reader constructor throws, and
     * the text is left empty; a null path also gives empty text.
     */
    private void loadHelp(byte id) {
        String file = helpPaths[id];
        char[] ibuffer = new char[256];
        textBuffer.setLength(0);
        if (null != file) {
            int read;
            try {
                InputStream inputStream =
                        this.getClass().getResourceAsStream(file);
                InputStreamReader inputStreamReader =
                        new InputStreamReader(inputStream);
                while ((read =
                        inputStreamReader.read(ibuffer, 0, ibuffer.length)) != -1) {
                    textBuffer.append(ibuffer, 0, read);
                }
                inputStreamReader.close();
                statusText = textBuffer.toString();
            } catch (Exception ex) {
                statusText = "";
            }
        } else {
            statusText = "";
        }
    }

    /**
     * Stores the new screen with no saved cursor (-1), so refresh puts the cursor on the first
     * enabled row.
     */
    private void push(byte newMenu) {
        synchronized (lock) {
            stack[++stackTop] = newMenu;
            stackCursors[stackTop] = -1;
            refresh();
        }
    }

    /**
     * Never removes the main menu at level 0; refresh then restores the cursor saved for the level
     * below.
     */
    private void pop() {
        synchronized (lock) {
            if (stackTop > 0) {
                stackTop--;
                refresh();
            }
        }
    }

    /**
     * Unwinds to the nearest level showing value, or to level 0 if no level does. refresh runs
     * even when nothing was removed.
     */
    private void popTo(int value) {
        synchronized (lock) {
            while ((stackTop > 0) && (stack[stackTop] != value)) {
                stackTop--;
            }
            refresh();
        }
    }

    /**
     * Rebuilds everything paint and move read for the screen on top of the stack: labels,
     * itemCount, enabled rows, fields, status text, list focus and the vertical start contentY. It
     * runs under lock, so the animation thread never paints a half-built screen.
     */
    private void refresh() {
        synchronized (lock) {
            // Computed once before the switch, because several cases compare it with buy-in
            // minimums.
            long cashWithCredit = cashWithCredit();
            showStats = true;
            showText = false;
            labels = menuItems[stack[stackTop]];
            itemCount = labels.length;
            contentX = (canvasWidth - rowNormal.getWidth()) >> 1;
            actionFocused = false;
            actionCount = 0;
            hasHelp = (null != helpPaths[stack[stackTop]]);
            listIndex = 0;
            flipped = false;
            for (int i = 0; i < 8; ++i) {
                enabled[i] = true;
            }
            switch (stack[stackTop]) {
                case 0:
                    // With no game running, Continue is disabled, and paint then leaves it out
                    // altogether.
                    if (dealer.isIdle()) {
                        enabled[0] = false;
                    }
                    labels[2] = (inContest && onlineMode) ?
                            "Contest Play" : "Single Player";
                    break;
                case 1:
                    // Puts the cursor on the first enabled row before updateStatus, which reads
                    // selected.
                    selected = move(-1, true);
                    updateStatus();
                    break;
                case 2:
                    textBuffer.setLength(0);
                    textBuffer.append("Animations ");
                    textBuffer
                            .append(settings.animations ? "On" : "Off");
                    labels[0] = textBuffer.toString();

                    textBuffer.setLength(0);
                    textBuffer.append("Turbo ");
                    textBuffer.append(settings.turbo ? "On" : "Off");
                    labels[1] = textBuffer.toString();

                    labels[2] = settings.downloadAvatars ?
                            "Download Avatars" : "Default Avatars";

                    textBuffer.setLength(0);
                    textBuffer.append("Colour Cards ");
                    textBuffer
                            .append(settings.useSmallImages ? "On" : "Off");
                    labels[3] = textBuffer.toString();
                    break;
                case 3:
                    hasHelp = false;
                    showStats = false;
                    loadHelp((byte) 3);
                    textBreaks =
                            BitmapFont.getLineBreaks(
                            statusText, buttonFont, canvasWidth
                            - 12, true);
                    itemCount = textBreaks.length;
                    break;
                case 4:
                    hasHelp = false;
                    showStats = false;
                    // Screen 4 is the help page of whatever screen lies below it, so the help id
                    // is the previous level's screen id.
                    loadHelp(stack[stackTop - 1]);
                    textBreaks =
                            BitmapFont.getLineBreaks(
                            statusText, buttonFont, canvasWidth
                            - 12, true);
                    itemCount = textBreaks.length;
                    break;
                case 5:
                    // Rows 0 and 1 are tournament types 3 and 4, each disabled when bankroll plus
                    // table chips is below its minimum buy in. With 1500, type 3 (2000) is
                    // disabled and type 4 (1000) stays enabled.
                    for (int i = 3; i < 5; ++i) {
                        if (limits[i][0] > cashWithCredit) {
                            enabled[i - 3] = false;
                        }
                    }
                    selected = move(-1, true);
                    updateStatus();
                    break;
                case 6:
                    for (int i = 0; i <= 2; ++i) {
                        if (limits[i][0] > cashWithCredit) {
                            enabled[i] = false;
                        }
                    }
                    // The Tournaments row needs the cheapest tournament buy in, type 4's 1000.
                    enabled[3] = (cashWithCredit >= limits[4][0]);
                    selected = move(-1, true);
                    updateStatus();
                    break;
                case 8:
                case 10:
                    // Private tables found by name or created are joined by their id rather than
                    // by stakes.
                    joinByKind = false;
                    actionCount = 2;
                    usernameField.setText("");
                    passwordField.setText("");
                    actionButtons[0] = usernameField;
                    actionButtons[1] = passwordField;
                    if (stack[stackTop] == 8) {
                        labels[2] = dealer.aiPlayers ?
                                "AI Players" : "No AI Players";
                    }
                    break;
                case 9:
                    // Created once and kept between visits, so the numbers entered stay.
                    if (null == minBuyInField) {
                        minBuyInField = createField(buttonFont, "", 2, 16);
                        maxBuyInField = createField(buttonFont, "", 2, 16);
                        bigBlindField = createField(buttonFont, "", 2, 16);
                    }
                    actionCount = 3;
                    actionButtons[0] = minBuyInField;
                    actionButtons[1] = maxBuyInField;
                    actionButtons[2] = bigBlindField;
                    break;
                case 11:
                    if (null == buyInDialog) {
                        buyInDialog = new BetSlider(this, bodyFont);
                        textBuffer.setLength(0);
                        textBuffer.append("Buy");
                        textBuffer.append(": ");
                        buyInDialog.setLabel(textBuffer.toString());
                    }
                    // Online table: the range runs from the table's minimum to its maximum or the
                    // bankroll, whichever is lower, with a tenth of the spread as third argument
                    // and the minimum as the starting value.
                    if (dialogType == 6) {
                        buyInDialog.setRange(
                                client.minBuyIns[tableIndex],
                                cash < client.maxBuyIns[tableIndex]? (int) cash
                                : client.maxBuyIns[tableIndex],
                                (client.maxBuyIns[tableIndex]
                                - client.minBuyIns[tableIndex])
                                / 10,
                                client.minBuyIns[tableIndex]);
                    } else if (dialogType >= 0
                            && dialogType <= 2) {
                        // Cash tables: the minimum from limits, the top capped by cash, half the
                        // minimum as third argument (the ternary always takes its first branch
                        // here), and the default capped by cashWithCredit. Type 0 with 700 in cash
                        // gives 200, 700, 100 and 500.
                        buyInDialog.setRange(
                                limits[dialogType][0],
                                limits[dialogType][1]
                                < cash ? limits[dialogType][1]
                                : (int) cash, dialogType <= 2 ? (limits[dialogType][0] >> 1)
                                : (limits[dialogType][1] - limits[dialogType][0]),
                                limits[dialogType][2]
                                < cashWithCredit()
                                ? limits[dialogType][2]
                                : (int) cashWithCredit());
                    } else {
                        // Tournaments: the top is the maximum only when cashWithCredit exceeds it,
                        // otherwise the minimum. Type 3 with 3000 allows only 2000, while with
                        // 6000 it allows 2000 to 5000; the third argument is the whole spread.
                        buyInDialog.setRange(
                                limits[dialogType][0],
                                limits[dialogType][1]
                                < cashWithCredit() ? limits[dialogType][1]
                                : limits[dialogType][0],
                                limits[dialogType][1]
                                - limits[dialogType][0],
                                limits[dialogType][2]
                                < cashWithCredit() ? limits[dialogType][2]
                                : (int) cashWithCredit());
                    }
                    // The slider counts as the only row.
                    itemCount = 1;
                    break;
                case 12:
                    // Reached from the table list, the dialog warns about money and relabels the
                    // shared row array to Leave and Cancel.
                    if (stack[stackTop - 1] == 17) {
                        statusText
                                = "You don't have enough money for"
                                + " the buy in unless you leave "
                                + "your local game";
                        labels[0] = "Leave";
                        labels[1] = "Cancel";
                    } else {
                        statusText = "Abandon the game in progress?";
                    }
                    textBreaks
                            = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    showText = true;
                    break;
                case 13:
                    statusText = "All games will be lost! Start Over?";
                    textBreaks = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    showText = true;
                    break;
                case 14:
                    // Login is prefilled with the stored credentials when there are any.
                    if (Connection.getInstance().getUsername() != null) {
                        usernameField.setText(
                                Connection.getInstance().getUsername());
                        passwordField.setText(Connection.getInstance().getPassword());
                    } else {
                        usernameField.setText("");
                        passwordField.setText("");
                    }
                    actionCount = 2;
                    actionButtons[0] = usernameField;
                    actionButtons[1] = passwordField;
                    break;
                case 15:
                    showStats = false;
                    textBreaks = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    itemCount = textBreaks.length;
                    showText = true;
                    break;
                case 16:
                    joinByKind = false;
                    actionCount = 1;
                    usernameField.setText("");
                    actionButtons[0] = usernameField;
                    break;
                case 17:
                    // With no tables, this level is dropped first so the message screen 15
                    // replaces the list instead of stacking on it. push re-enters refresh under
                    // the same lock, which Java monitors allow.
                    if (client.count < 1) {
                        --stackTop;
                        statusText = "No tables found";
                        push((byte) 15);
                    } else {
                        // Row labels are the buy-in ranges. Tables the bankroll plus table chips
                        // cannot reach are disabled, and the first affordable one gets the cursor
                        // and its status line.
                        labels = new String[client.count];
                        itemCount = client.count;
                        for (int i = 0; i < client.count; ++i) {
                            labels[i] = rangeLabel(client.minBuyIns[i], client.maxBuyIns[i]);
                            if (cashWithCredit < client.minBuyIns[i]) {
                                enabled[i] = false;
                            } else if (!showText) {
                                showText = true;
                                selected = i;
                                updateTableStatus();
                            }
                        }
                    }
                    break;
                case 18: {
                    boolean idle = dealer.isIdle();
                    dialogType = 6;
                    screenType = 6;
                    // Sit needs the table minimum in cash and either no seat taken or pending, or
                    // no game running. Watch needs a seat or no game; Rate and Return need a
                    // running game.
                    enabled[0] = (!dealer.seated && !dealer.joining || idle)
                            && cash >= client.minBuyIns[tableIndex];
                    enabled[1] = dealer.seated || idle;
                    enabled[2] = !idle && countNotWaiting() > 0;
                    enabled[3] = !idle;
                    // Public tables hide the last row, "Table Settings". Non-hosts lose one more
                    // row.
                    if (!privateTables) {
                        itemCount--;
                    } else {
                        enabled[5] = canBookmark;
                    }
                    if (!dealer.isHost) {
                        itemCount--;
                    }
                    break;
                }
                case 20:
                    // Label and Kick row follow the current table: Kick needs some seat that is
                    // not waiting.
                    labels[0] = dealer.aiPlayers ? "AI Players" : "No AI Players";
                    enabled[1] = countNotWaiting() > 0;
                    break;
                case 21:
                    listPlayers();
                    break;
                case 26:
                case 27:
                    usernameField.setText("");
                    actionCount = 1;
                    actionButtons[0] = usernameField;
                    break;
                case 28:
                    listPlayers();
                    break;
                case 29:
                    showStats = false;
                    // Card back images 10 to 16 are loaded again on each visit; a failed image
                    // leaves its slot as it was.
                    if (null == cardBacks) {
                        cardBacks = new Image[7];
                    }
                    for (int i = 0; i < 7; ++i) {
                        try {
                            cardBacks[i] = ImageUtil.loadImage(
                                    10 + i);
                        } catch (IOException ioException) {
                        }
                    }
                    itemCount = 7;
                    break;
                case 30:
                    // Join and Private need no contest; Quit, Submit and Prizes need an online
                    // contest; Pause needs any contest, and its label reads Resume while the
                    // contest is paused offline.
                    enabled[0] = !inContest;
                    enabled[1] = !inContest;
                    enabled[2] = (inContest && onlineMode);
                    enabled[3] = (inContest && onlineMode);
                    enabled[4] = inContest;
                    textBuffer.setLength(0);
                    textBuffer.append((inContest && !onlineMode)
                            ? "Resume" : "Pause");
                    if (contestName != null) {
                        textBuffer.append(':');
                        textBuffer.append(contestName);
                    }
                    labels[4] = textBuffer.toString();
                    enabled[5] = (inContest && onlineMode);
                    break;
                case 31:
                case 33:
                    showStats = false;
                    // The first name slot becomes the heading row of the rank screens; drawOptions
                    // draws it without a number.
                    client.names[0] = "Your Rank: ";
                    break;
                case 32:
                    // Returning from the prizes view puts back the contest names saved by act
                    // before requestPrizes replaced them.
                    if (null != savedList) {
                        client.names = savedList;
                        savedList = null;
                    }
                    // Reached from the private contest search, the Prizes row is hidden.
                    if (stack[stackTop - 1]
                            == 40) {
                        itemCount -= 1;
                    }
                    break;
                case 34:
                    if (emailField == null) {
                        emailField = createField(buttonFont, "",
                                1, 256);
                    }
                    emailField.setText("");
                    actionCount = 3;
                    actionButtons[0] = usernameField;
                    actionButtons[1] = passwordField;
                    actionButtons[2] = emailField;
                    break;
                case 35:
                    joinByKind = true;
                    if (client == null) {
                        client =
                                TableClient.getInstance();
                    }
                    boolean onlineFlag =
                            Connection.getInstance().isLoggedIn();
                    // Heads Up and Public Tables need a login and offline mode; Private Tables and
                    // Chat Shortcuts need a login; the Login row becomes Logout once logged in.
                    enabled[0] = enabled[1] =
                            (!onlineMode && onlineFlag);
                    enabled[2] = onlineFlag;
                    labels[3] = onlineFlag ? "Logout"
                            : "Login";
                    enabled[4] = onlineFlag;
                    break;
                case 36:
                    statusText = "Are you sure you want to logout?";
                    if (inContest) {
                        statusText += " This will quit any contests being played!";
                    }
                    textBreaks
                            = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    showText = true;
                    break;
                case 37:
                    statusText
                            = "This will quit any contests being played!";
                    textBreaks
                            = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    showText = true;
                    break;
                case 38:
                    hasHelp = false;
                    showStats = false;
                    loadHelp((byte) 38);
                    textBreaks
                            = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    itemCount = textBreaks.length;
                    break;
                case 39:
                    if (emailField == null) {
                        emailField = createField(buttonFont, "",
                                1, 256);
                    }
                    emailField.setText("");
                    actionCount = 1;
                    actionButtons[0] = emailField;
                    break;
                case 40:
                    actionCount = 2;
                    usernameField.setText("");
                    passwordField.setText("");
                    actionButtons[0] = usernameField;
                    actionButtons[1] = passwordField;
                    break;
                case 43:
                    actionCount = 2;
                    // The shortcut editor shows the chosen slot's key and text, or empty fields
                    // for an empty slot.
                    usernameField.setText(aliasKeys[selectedAlias] == null ? ""
                            : aliasKeys[selectedAlias]);
                    passwordField.setText(
                            aliasValues[selectedAlias] == null ? ""
                            : aliasValues[selectedAlias]);
                    actionButtons[0] = usernameField;
                    actionButtons[1] = passwordField;
                    break;
                case 45:
                    joinByKind = false;
                    break;
                case 48:
                    hasHelp = false;
                    showStats = false;
                    textBuffer.setLength(0);
                    textBuffer.append("You just joined the ");
                    textBuffer.append(contestName);
                    textBuffer
                            .append(
                            " contest! Go back to the main menu and "
                            + "click on 'Contest Play' and start earning "
                            + "money. Go back to 'Multiplayer'-'Contests' "
                            + "to submit your score and check the prizes"
                            + " and dates of the contest");
                    statusText = textBuffer.toString();
                    textBreaks
                            = BitmapFont.getLineBreaks(
                            statusText, buttonFont,
                            canvasWidth - 12, true);
                    itemCount = textBreaks.length;
                    break;
                default:
                    break;
            }
            // Field borders return to the unfocused colour, since actionFocused was just cleared.
            for (int i = 0; i < actionCount; ++i) {
                actionButtons[i].setBorderColor(16701546);
            }
            // List screens start with the focus in the list.
            switch (stack[stackTop]) {
                case 24:
                case 25:
                case 32:
                case 45:
                    // Action rows start disabled because the focus starts in the list; FIRE on an
                    // entry enables them. These cases fall through to pick the list shown.
                    for (int i = itemCount - 1; i > -1; --i) {
                        enabled[i] = false;
                    }
                case 31:
                case 33:
                case 41:
                case 42:
                    if (stack[stackTop] == 42) {
                        currentOptions = aliasKeys;
                    } else if (stack[stackTop] == 45) {
                        currentOptions = bookmarkNames;
                    } else {
                        // The client's last reply names the rank, contest and buddy lists.
                        currentOptions = client.names;
                    }
                    inSubmenu = true;
                    listIndex = -1;
                    break;
                default:
                    break;
            }
            // Adds the height of text lines, fields and the remaining rows, then centres it in the
            // space below the header. 160 pixels of content under a 60 pixel header on a 320 pixel
            // canvas start at 60 + (100 >> 1) = 110. Content too tall to centre starts one body
            // line below the header.
            contentY = 0;
            if (showText) {
                contentY += textBreaks.length
                        * (3 + BitmapFont.getFontHeight(
                        buttonFont));
            }
            if (actionCount > 0) {
                contentY += actionCount * (actionButtons[0].getHeight()
                        + 3);
            }
            contentY += ((itemCount - actionCount) * (rowHeight + 3));
            contentY = headerHeight + ((canvasHeight - headerHeight - contentY) >> 1);

            if (contentY < headerHeight + BitmapFont.getFontHeight(bodyFont)
                    + 3) {
                contentY = headerHeight
                        + BitmapFont.getFontHeight(bodyFont)
                        + 3;

            }
            // A cursor saved for this level is reused if its row is still enabled; otherwise the
            // cursor goes to the first enabled row.
            if (stackCursors[stackTop] != -1 && enabled[stackCursors[stackTop]]) {
                selected = stackCursors[stackTop];
            } else {
                selected = move(-1, true);
            }
        }
    }

    /**
     * All fields share one width of 16 'a' characters and the left edge of the first field built,
     * so they line up centred. content is the initial text, and upperLimit and the constraints,
     * with 0x10 ORed in, go to MultiTapTextField.
     */
    private MultiTapTextField createField(int font, String content, int constraints, int upperLimit) {
        MultiTapTextField retVal;
        int width = BitmapFont.getCharWidth(
                font, 'a') * 16;
        int height = BitmapFont.getFontHeight(
                font) + 4;
        if (anchorX == -1) {
            anchorX = (canvasWidth - width) >> 1;
        }
        retVal = new MultiTapTextField(
                content, upperLimit, 0, 0, width, height,
                buttonFont, constraints | 0x10);
        retVal.setBackground(0);
        retVal.setBorderColor(16701546);
        return retVal;
    }

    /**
     * Caption for the card back under the cursor; indices 0 to 6 match the images 10 to 16 loaded
     * for screen 29.
     */
    private String cardBackName() {
        String retVal = "";
        switch (selected) {
            case 0:
                retVal = "L.A. Style!";
                break;
            case 1:
                retVal = "Makin' Money!";
                break;
            case 2:
                retVal = "The G4";
                break;
            case 3:
                retVal = "My Benz";
                break;
            case 4:
                retVal = "At the Beach!";
                break;
            case 5:
                retVal = "Casino Red";
                break;
            case 6:
                retVal = "Classic Blue";
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * Counts the table view's six seats whose playerWaiting flag is false; Rate and Kick are
     * enabled only when this is above 0.
     */
    private int countNotWaiting() {
        int retVal = 0;
        for (int i = 0; i < 6; ++i) {
            if (!settings.playerWaiting[i]) {
                retVal++;
            }
        }
        return retVal;
    }

    /**
     * Seat rows for rating (21) and kicking (28), in a fresh six-entry label array. Waiting seats,
     * and seat 0 while dealer.seated is true, read N/A and are disabled. The row index is the seat
     * number act passes on.
     */
    private void listPlayers() {
        labels = new String[6];
        for (int i = 0; i < 6; ++i) {
            if (!settings.playerWaiting[i] && (i != 0
                    || !dealer.seated)) {
                labels[i] = settings.getPlayerName(i);
                enabled[i] = true;
            } else {
                labels[i] = "N/A";
                enabled[i] = false;
            }
        }
        itemCount = 6;
    }

    /**
     * Formats "min-max" with ImageUtil amounts. It reuses textBuffer, so any earlier buffer text
     * must already be copied out.
     */
    private String rangeLabel(int startNum, int endNum) {
        textBuffer.setLength(0);
        ImageUtil.appendAmount(textBuffer, startNum);
        textBuffer.append("-");
        ImageUtil.appendAmount(textBuffer, endNum);
        return textBuffer.toString();
    }

    /**
     * Returns the cursor after one step forwards or backwards, by kind of screen. On text screens
     * the result is the first visible line. On list screens it either moves listIndex and returns
     * -1 or crosses between the list and the rows under it. On other screens it steps to the next
     * enabled row. start -1 with forwards finds the first enabled row.
     */
    private int move(int start, boolean forwards) {
        int retVal = start;
        if ((stack[stackTop] != 48)
                && (stack[stackTop] != 3)
                && (stack[stackTop] != 4)
                && (stack[stackTop] != 38)) {
            if ((stack[stackTop] != 32) && (stack[stackTop] != 31) && (stack[stackTop] != 33)
                    && (stack[stackTop] != 41) && (stack[stackTop] != 42) && (stack[stackTop] != 45)
                    && (stack[stackTop] != 25) && (stack[stackTop] != 24)) {
                // Stepping off either end returns start unchanged, so the cursor stops at the
                // first or last enabled row, and a screen with no enabled row gives -1. The result
                // is saved as this level's cursor for pop to restore.
                do {
                    retVal += (forwards ? 1 : -1);
                    if (retVal >= itemCount || retVal < 0) {
                        return start;
                    }
                } while (!enabled[retVal]);
                stackCursors[stackTop] = (byte) retVal;
            } else if (inSubmenu) {
                // Focus in the list moves the highlighted entry, clamped to the list bounds, and
                // returns -1 so no row is selected.
                if (!flipped) {
                    listIndex += (forwards ? 1 : -1);
                    if (listIndex > currentOptions.length - 1) {
                        listIndex = currentOptions.length - 1;
                    } else if (listIndex < 0) {
                        listIndex = 0;
                    }
                    return -1;
                }
                // With the entry flipped, Down leaves the list for row 0, and Up keeps start.
                if (forwards) {
                    inSubmenu = false;
                    return 0;
                }
            } else {
                // In the rows, moving above row 0 gives the focus back to the list; past the last
                // row the cursor stays.
                do {
                    retVal += (forwards ? 1 : -1);
                    if (retVal < 0) {
                        inSubmenu = true;
                        return 0;
                    }
                    if (retVal >= itemCount) {
                        return start;
                    }
                } while (!enabled[retVal]);
            }
        } else {
            // Text screens scroll: the value is the top line for drawRows, kept between 1 and
            // itemCount - visibleRows + 2. With 30 lines and 19 visible that is 1 to 13.
            retVal += (forwards ? 1 : -1);
            if (retVal > itemCount - visibleRows + 2) {
                retVal = itemCount - visibleRows + 2;
            }
            if (retVal < 1) {
                retVal = 1;
            }
        }
        return retVal;
    }

    /**
     * Bankroll plus the chips at a running cash table (types 0 to 2); tournament and online chips
     * are not counted.
     */
    private long cashWithCredit() {
        long result = cash;
        if (!dealer.isIdle() && screenType <= 2) {
            result += dealer.getChips();
        }
        return result;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Called with the finishing place. Tournaments pay tournamentPrize for that place, and cash
     * tables move all chips back to cash. Type 3 after a 2000 buy in, finishing second, adds 3200.
     * With no prize, gameOver goes to showGameOver; it is true only for a cash table whose chips
     * exceed dealer.currentStake.
     */
    public void finishGame(int place) {
        int prize = 0;
        boolean gameOver = screenType >= 0
                && screenType <= 2
                && dealer.getChips()
                > dealer.currentStake;
        if (screenType >= 3
                && screenType <= 5) {
            prize = tournamentPrize(screenType,
                    buyIn, place);
        } else {
            cash += dealer.getChips();
            dealer.setChips(0);
        }
        if (prize == 0) {
            settings.showGameOver(gameOver);
        } else {
            settings.showPlace(place, prize);
            cash += prize;
        }
        endGame();
    }

    /**
     * On an online table, chips return to cash only when the player neither sits nor is joining.
     * Other games stop the dealer's worker, record the best cash table chips or the best
     * tournament place and day, and save the game record. The menu then unwinds to the table menu
     * 18 or the main menu and takes the display back.
     */
    public void endGame() {
        if (screenType == 6) {
            if (!dealer.seated && !dealer.joining) {
                cash += dealer.getChips();
                dealer.setChips(0);
            }
        } else {
            dealer.stopWorker();
            // Cash tables use their type as the index; tournaments use pairs, so types 3, 4 and 5
            // map to 0, 2 and 4.
            int index = (screenType
                    <= 2) ? screenType
                    : ((screenType
                    - 3) << 1);
            if (screenType <= 2) {
                if (dealer.getChips()
                        > highScores[index]) {
                    highScores[index]
                            = dealer.getChips();
                }
            } else if (dealer.playersLeft
                    < rankValues[index]) {
                rankValues[index]
                        = dealer.playersLeft;
                rankValues[index + 1]
                        = (dealer.tableType
                        - dealer.variant + 1);
            }
            saveRecord(onlineMode ? 2 : 1);
        }
        popTo(screenType == 6
                ? 18 : 0);
        setTarget(1);
    }

    /**
     * Stops the game and runs endGame, which unwinds to 18 or 0. It then unwinds to the
     * Multiplayer menu 35 if that is still on the stack and paints at once on the calling thread.
     */
    public void backToOnlineMenu() {
        dealer.stopGame();
        endGame();
        popTo(35);
        paint(graphics);
        flushGraphics(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Keys are stored lowercase, so the token is matched case-insensitively. A match returns the
     * stored text, and any other token comes back unchanged, in its original case.
     */
    public String resolveAlias(String token) {
        String realToken = token;
        token = token.toLowerCase();
        for (int i = 0; i < 10; ++i) {
            if ((aliasKeys[i] != null) && aliasKeys[i].equals(token)) {
                return aliasValues[i];
            }
        }
        return realToken;
    }

    // Game actions 30 and 31 are the left (back) and right (help) soft keys.
    public void keyPressed(int keyCode) {
        // Keys are ignored while a network action runs. On screen 11 the buy-in slider sees every
        // key as well as the handling below.
        if (!connecting) {
            int command = getGameAction(keyCode);
            if (stack[stackTop] == 11) {
                buyInDialog.keyPressed(command);
            }
            // FIRE on a field row toggles editing. While editing, the field gets the keys and its
            // border changes colour, and setKeypadActions is given the opposite state.
            if (selected > -1 && selected < actionCount && command == FIRE) {
                actionFocused = !actionFocused;
                setKeypadActions(!actionFocused);
                for (int i = actionCount - 1; i > -1; --i) {
                    actionButtons[i].setBorderColor(
                            actionFocused && (selected == i) ? 13369344 : 16701546);
                }
            } else if (selected > -1 && selected < actionCount && actionFocused) {
                actionButtons[selected].keyPressed(command, keyCode);
            } else if ((command == LEFT)
                    && (stack[stackTop] == 29)) {
                selected = move(selected, false);
            } else if ((command == RIGHT)
                    && (stack[stackTop] == 29)) {
                selected = move(selected, true);
            } else if (command == UP) {
                selected = move(selected, false);
            } else if (command == DOWN) {
                selected = move(selected, true);
            } else if ((selected > -1) && (command == FIRE)
                    && (selected < enabled.length)
                    && enabled[selected]) {
                // Only marks the row pressed; the action waits for the release.
                selectPressed = true;
            } else {
                // Back is refused on the main menu and the table menu. It returns at once, so the
                // status line and the repaint are skipped until release.
                if ((command == 30)
                        && (stack[stackTop] != 0)
                        && (stack[stackTop] != 18)) {
                    backPressed = true;
                    return;
                }
                if ((command == 31) && hasHelp) {
                    helpPressed = true;
                }
            }
            // Status lines follow the cursor on the table list and the game choice screens.
            if (stack[stackTop] == 17) {
                updateTableStatus();
            } else if (stack[stackTop] == 6
                    || stack[stackTop] == 5
                    || stack[stackTop] == 1) {
                updateStatus();
            }
            paint(graphics);
            flushGraphics(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Releases carry out the commands: Back and Help here, and FIRE through the action thread.
     */
    public void keyReleased(int keyCode) {
        if (!connecting) {
            int command = getGameAction(keyCode);
            if (stack[stackTop] == 11) {
                buyInDialog.keyReleased(command);
            }
            // Back on the table help page 38, pushed by leaveTable, drops it without a refresh and
            // returns to the table view.
            if (command == 30 && stack[stackTop] == 38) {
                --stackTop;
                setTarget(2);
            } else if ((command == 30)
                    && (stack[stackTop] != 0)
                    && (stack[stackTop] != 18)) {
                // Leaving the options screen saves the toggled settings.
                if (stack[stackTop] == 2) {
                    saveRecord(0);
                }
                backPressed = false;
                pop();
            } else if ((command == 31) && hasHelp) {
                helpPressed = false;
                push((byte) 4);
            } else if ((inSubmenu || (selected > -1)) && (command == FIRE)) {
                selectPressed = false;
                synchronized (lock) {
                    lock.notify();
                }
            }
            // FIRE skips the repaint because act repaints when it finishes.
            if (command != FIRE) {
                paint(graphics);
                flushGraphics(0, 0, canvasWidth, canvasHeight);
            }
        }
    }

    /**
     * Runs on the EventHandler thread for the row under the cursor on the top screen. The next
     * screen defaults to that row's optionCodes entry, or -2 (stay) when the row has none, and
     * each case may do work and override it. An IOException from a network call leads to screen 15
     * with the client's error text. At the end -1 hands the display to the table view, -3 pops, a
     * screen id pushes, and the menu is repainted.
     */
    private void act() {
        byte nextScreen = -2;
        if ((selected < optionCodes[stack[stackTop]].length) && (selected >= 0)) {
            nextScreen = optionCodes[stack[stackTop]][selected];
        }
        try {
            switch (stack[stackTop]) {
                case 0:
                    switch (selected) {
                        case 1:
                            // Reset Bankroll when broke and offline starts over at once, without
                            // the confirm screen 13.
                            if (cashWithCredit() < 1 && !onlineMode) {
                                startOver();
                                refresh();
                                nextScreen = -2;
                            }
                            break;
                        case 5:
                            saveAll();
                            midlet.quit();
                            return;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (selected) {
                        case 1:
                            // The World Series needs type 5's 10000 minimum; with a game running,
                            // the abandon dialog 12 comes first and then goes on to the buy in.
                            if (cashWithCredit() >= limits[5][0]) {
                                dialogType = 5;
                                if (!dealer.isIdle()) {
                                    nextScreen = 12;
                                }
                            } else {
                                statusText = "You need $10,000 to join the World Series";
                                nextScreen = 15;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (selected) {
                        case 0:
                            settings.animations = !settings.animations;
                            refresh();
                            break;
                        case 1:
                            settings.turbo = !settings.turbo;
                            refresh();
                            break;
                        case 2:
                            settings.downloadAvatars = !settings.downloadAvatars;
                            refresh();
                            break;
                        case 3:
                            settings.setUseSmallImages(!settings.useSmallImages);
                            refresh();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (enabled[selected]) {
                        switch (selected) {
                            case 0:
                                dialogType = 3;
                                break;
                            case 1:
                                dialogType = 4;
                                break;
                            default:
                                break;
                        }
                        // A running game must be abandoned through screen 12 before a tournament
                        // buy in.
                        if (!dealer.isIdle()) {
                            nextScreen = 12;
                        }
                    }
                    break;
                case 6:
                    if (enabled[selected]) {
                        switch (selected) {
                            case 0:
                                dialogType = 0;
                                break;
                            case 1:
                                dialogType = 1;
                                break;
                            case 2:
                                dialogType = 2;
                                break;
                            default:
                                break;
                        }
                        // Only the three cash rows go through the abandon dialog; the Tournaments
                        // row just opens screen 5.
                        if (selected < 3 && !dealer.isIdle()) {
                            nextScreen = 12;
                        }
                    }
                    break;
                case 7:
                    privateTables = false;
                    headsUp = false;
                    joinByKind = true;
                    switch (selected) {
                        case 0:
                            // notifyWorker before each network call sets connecting, which blocks
                            // keys and shows the banner until act clears it at its end.
                            notifyWorker();
                            client.listHeadsUpTables();
                            headsUp = true;
                            pendingTable = -1;
                            break;
                        case 1:
                            notifyWorker();
                            client.listPublicTables();
                            headsUp = false;
                            pendingTable = -1;
                            break;
                        case 2:
                            privateTables = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (selected) {
                        case 2:
                            dealer.aiPlayers = !dealer.aiPlayers;
                            labels[2] = dealer.aiPlayers ? "AI Players" : "No AI Players";
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (selected) {
                        case 3:
                            try {
                                int minBuyIn = Integer.parseInt(minBuyInField.getText());
                                int maxBuyIn = Integer.parseInt(maxBuyInField.getText());
                                int bigBlind = Integer.parseInt(bigBlindField.getText());
                                // Accepts only big blind > 0 and big blind <= minimum <= maximum,
                                // such as 10, 200 and 1000; text that is not a number gives the
                                // fill-in message.
                                if (bigBlind <= minBuyIn && minBuyIn <= maxBuyIn && bigBlind > 0) {
                                    notifyWorker();
                                    client.createTable(
                                            usernameField.getText(),
                                            passwordField.getText(),
                                            minBuyIn, maxBuyIn, bigBlind, dealer.aiPlayers);
                                    canBookmark = true;
                                } else {
                                    statusText = "The big blind must be less than the "
                                            + "minimum buy in, which must be less "
                                            + "than the maximum buy in";
                                    nextScreen = 15;
                                }
                            } catch (NumberFormatException ex) {
                                statusText = "Please fill in all fields";
                                nextScreen = 15;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    if (selected == 2) {
                        // Lowercased so it compares with the stored bookmark names.
                        String name = usernameField.getText().toLowerCase();
                        notifyWorker();
                        client.findTable(name, passwordField.getText());
                        canBookmark = true;
                        // Already bookmarked tables cannot be bookmarked again.
                        for (int i = 0; i < bookmarkNames.length; ++i) {
                            if (bookmarkNames[i] != null && bookmarkNames[i].equals(name)) {
                                canBookmark = false;
                                break;
                            }
                        }
                    }
                    break;
                case 11:
                    // The dialog's type becomes the game type, and the chosen buy in leaves the
                    // bankroll before the game starts.
                    screenType = dialogType;
                    buyIn = buyInDialog.getValue();
                    cash -= buyIn;
                    if (screenType <= 2) {
                        dealer.startWithStakes(
                                limits[screenType][0],
                                limits[screenType][1],
                                limits[screenType][2],
                                limits[screenType][3]);
                        dealer.setChips(buyIn);
                    } else if (screenType == 6) {
                        try {
                            notifyWorker();
                            // The online game starts and joins a table only when no online game
                            // runs yet; when already watching, only the buy-in action is sent.
                            if (dealer.isIdle()) {
                                dealer.startOnline(client.bigBlinds[tableIndex]);
                                if (pendingTable != -1) {
                                    client.joinTableById(pendingTable);
                                } else {
                                    client.joinTableByStakes(
                                            client.minBuyIns[tableIndex],
                                            client.maxBuyIns[tableIndex],
                                            client.bigBlinds[tableIndex],
                                            headsUp, true, aiPlayers);
                                }
                            }
                            // joining is set after the action goes out, so endGame holds chips
                            // at the table until the reply arrives.
                            client.sendAction((byte) 0, true, buyIn);
                            dealer.joining = true;
                            dealer.setChips(buyIn);
                        } catch (IOException ioException) {
                            // A failed join puts the buy in back and rethrows, so the catch at the
                            // end shows the error.
                            cash += buyIn;
                            throw ioException;
                        }
                    } else {
                        // Tournaments start with the player count and days from limits.
                        dealer.startTable(
                                limits[screenType][3],
                                limits[screenType][4]);
                    }
                    break;
                case 12:
                    switch (selected) {
                        case 0:
                            if (screenType <= 5) {
                                // tournament chips are not money: only cash tables return them
                                cash += screenType <= 2 ? dealer.getChips() : 0;
                                dealer.stopGame();
                                dealer.setChips(0);
                                saveRecord(1);
                            }
                            break;
                        case 1:
                            if (screenType <= 5
                                    && stack[stackTop - 1]
                                    == 17) {
                                saveRecord(1);
                                dealer.stopGame();
                            }
                            break;
                        default:
                            break;
                    }
                    if (stack[stackTop - 1] == 17) {
                        nextScreen = 18;
                    }
                    // The confirm dialog removes itself, unless No's -3 code removes it. From the
                    // table list it continues to the table menu 18.
                    if (nextScreen != -3) {
                        --stackTop;
                    }
                    break;
                case 13:
                    switch (selected) {
                        case 0:
                            startOver();
                            // After start over the menu returns to the main screen.
                            popTo(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (selected) {
                        case 2:
                            notifyWorker();
                            // saveRecord(0) stores Connection's state together with the settings.
                            client.login(usernameField.getText(), passwordField.getText());
                            saveRecord(0);
                            break;
                        case 3:
                            // Drops the login screen, so the account screen 34 pushed next takes
                            // its place.
                            stackTop--;
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    switch (selected) {
                        case 1:
                            notifyWorker();
                            client.findPlayer(usernameField.getText());
                            if (client.count < 1) {
                                statusText = "Player not found";
                                nextScreen = 15;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    if (selected > -1) {
                        dialogType = 6;
                        tableIndex = selected;
                        // When the bankroll cannot cover the table's maximum and a local game
                        // runs, the player is asked first (12, with Leave and Cancel). Otherwise
                        // the local game is saved and stopped before the table menu.
                        if (cash < client.maxBuyIns[selected] && !dealer.isIdle()) {
                            nextScreen = 12;
                        } else {
                            nextScreen = 18;
                            saveRecord(1);
                            dealer.stopGame();
                        }
                    }
                    // For tables found by name, player or bookmark, the table id is kept so the
                    // join targets that exact table.
                    if (!joinByKind) {
                        pendingTable = client.tableIds[tableIndex];
                    }
                    break;
                case 18: {
                    boolean idle = dealer.isIdle();
                    switch (selected) {
                        case 1:
                            // Watch with no game running starts online play and joins, passing
                            // false where the buy-in path passes true; when seated it opens the
                            // stand-up choice 19.
                            if (idle) {
                                notifyWorker();
                                dealer.startOnline(client.bigBlinds[tableIndex]);
                                if (pendingTable != -1) {
                                    client.joinTableById(pendingTable);
                                } else {
                                    client.joinTableByStakes(
                                            client.minBuyIns[tableIndex],
                                            client.maxBuyIns[tableIndex],
                                            client.bigBlinds[tableIndex],
                                            headsUp, false, aiPlayers);
                                }
                            } else if (dealer.seated) {
                                nextScreen = 19;
                            }
                            break;
                        case 4: {
                            canBookmark = false;
                            if (!dealer.isIdle()) {
                                if (dealer.seated || dealer.joining) {
                                    cash += dealer.getChips();
                                    dealer.setChips(0);
                                }
                                dealer.stopGame();
                                try {
                                    notifyWorker();
                                    client.sendAction((byte) 2, true, 0);
                                    pendingTable = -1;
                                } catch (IOException quitException) {
                                }
                                client.drainInput();
                            }
                            connecting = false;
                            // loadRecord(1) reloads the local game only when offline and would
                            // replace cash, so the bankroll is kept across it and then saved into
                            // the local record.
                            long currentCash = cash;
                            loadRecord(1);
                            cash = currentCash;
                            saveRecord(1);
                            popTo(35);
                            break;
                        }
                        case 5: {
                            String name = usernameField.getText().toLowerCase();
                            // Fills the first free slot; with all 10 full nothing is stored.
                            for (int i = 0; i < 10; ++i) {
                                if (bookmarkNames[i] == null) {
                                    bookmarkNames[i] = name;
                                    bookmarkPasswords[i] = passwordField.getText();
                                    canBookmark = false;
                                    refresh();
                                    break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 19:
                    notifyWorker();
                    // Immediate passes true and End of hand passes false.
                    client.sendAction((byte) 1,
                            selected == 0, 0);

                    setTarget(2);
                    if (selected == 0) {
                        // keeps the seat's chips for cash, as PokerDealer.removePlayer does when the seat
                        // leaves: once seated is cleared the seat's 11 no longer does
                        dealer.setChips(dealer.getChips());
                        dealer.seated = false;
                        // Wakes the table view's thread after the seat is given up.
                        settings.wakeThread();
                    }
                    break;
                case 20:
                    switch (selected) {
                        case 0:
                            notifyWorker();
                            dealer.aiPlayers = !dealer.aiPlayers;
                            client.setAIPlayers(dealer.aiPlayers);
                            labels[0] = dealer.aiPlayers ? "AI Players" : "No AI Players";
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    // The chosen seat is rated on the next screen, 22.
                    ratedSeat = selected;
                    break;
                case 22:
                    try {
                        notifyWorker();
                        // The local rating is set even when the server call fails.
                        client.ratePlayer(ratedSeat, selected);
                    } catch (IOException ioException) {
                    }
                    settings.setPlayerRating(ratedSeat, selected);
                    break;
                case 23:
                    switch (selected) {
                        case 1:
                            notifyWorker();
                            // The list kinds 0 and 2 are the same codes editBuddyList uses to add
                            // buddies and banned players.
                            client.listBuddies((byte) 0);
                            if (client.names.length < 1) {
                                statusText = "No names in the list";
                                nextScreen = 15;
                            }
                            break;
                        case 2:
                            notifyWorker();
                            client.listBuddies((byte) 2);
                            if (client.names.length < 1) {
                                statusText = "No names in the list";
                                nextScreen = 15;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 24:
                case 25:
                    // FIRE in the list flips the focus to the Remove and Find rows, and FIRE again
                    // flips it back.
                    if (inSubmenu) {
                        flipped = !flipped;
                        if (flipped) {
                            inSubmenu = false;
                            enabled[1] = enabled[0] = true;
                            selected = 0;
                        } else {
                            enabled[1] = enabled[0] = false;
                        }
                        break;
                    }
                    switch (selected) {
                        case 0:
                            notifyWorker();
                            // Removes the highlighted name on the server, shrinks the local list
                            // by one, and returns the focus to the list with its rows disabled.
                            client.editBuddyList(client.names[listIndex], (byte) 1);
                            currentOptions = removeAt(currentOptions, listIndex, true);
                            client.names = currentOptions;
                            inSubmenu = true;
                            flipped = false;
                            listIndex = 0;
                            enabled[1] = enabled[0] = false;
                            selected = -1;
                            break;
                        case 1:
                            notifyWorker();
                            client.findPlayer(client.names[listIndex]);
                            joinByKind = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    if (selected == 1) {
                        notifyWorker();
                        client.editBuddyList(usernameField.getText(), (byte) 0);
                    }
                    break;
                case 27:
                    if (selected == 1) {
                        notifyWorker();
                        client.editBuddyList(usernameField.getText(), (byte) 2);
                    }
                    break;
                case 28:
                    notifyWorker();
                    client.kickPlayer(selected);
                    // The kicked seat's row is disabled so it cannot be chosen again.
                    enabled[selected] = false;
                    break;
                case 29:
                    // Card back index i matches image 10 + i loaded for this screen.
                    settings.setCardBack(10 + selected);
                    nextScreen = -3;
                    break;
                case 30:
                    switch (selected) {
                        case 0:
                            notifyWorker();
                            client.listContests();
                            if (client.names.length == 0) {
                                statusText = "There are no contests currently available";
                                nextScreen = 15;
                            }
                            break;
                        case 3:
                            notifyWorker();
                            client.submitScore(contestId,
                                    (int) cashWithCredit());
                            break;
                        case 4:
                            // Pause and Resume swap modes. The current mode's game is saved first,
                            // because saveRecord writes only the record of the mode in force; then
                            // the settings are saved with the new mode, and the other mode's game
                            // is loaded.
                            saveRecord(onlineMode ? 2 : 1);
                            onlineMode = !onlineMode;
                            saveRecord(0);
                            loadRecord(onlineMode ? 2 : 1);
                            refresh();
                            break;
                        case 5:
                            notifyWorker();
                            client.requestPrizes(contestId);
                            break;
                        default:
                            break;
                    }
                    break;
                case 32:
                    if (inSubmenu) {
                        // Up from the rows leaves the cursor on Join: FIRE in the list opens no row.
                        nextScreen = -2;
                        flipped = !flipped;
                        if (flipped) {
                            inSubmenu = false;
                            enabled[0] = true;
                            enabled[1] = stack[stackTop - 1] != 40;
                            selected = 0;
                        } else {
                            enabled[0] = false;
                            enabled[1] = false;
                        }
                        break;
                    }
                    switch (selected) {
                        case 0:
                            saveRecord(1);
                            dealer.stopGame();
                            // Joining a contest saves and stops the local game, switches to online
                            // mode, and starts the bankroll at the contest's value for that entry.
                            contestName = client.names[listIndex];
                            contestId = (int) client.longValues[listIndex];
                            inContest = true;
                            onlineMode = true;
                            saveRecord(0);
                            cash = client.intValues[listIndex];
                            // Unwinds to the contest menu; the row's 48 code then pushes the
                            // joined message on top of it.
                            popTo(30);
                            break;
                        case 1:
                            // The prize reply replaces client.names, so the contest list is kept
                            // for refresh to restore.
                            savedList = client.names;
                            notifyWorker();
                            client.requestPrizes((int) client.longValues[listIndex]);
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                    switch (selected) {
                        case 3:
                            notifyWorker();
                            client.createAccount(usernameField.getText(), passwordField.getText(), emailField.getText());
                            saveRecord(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 35:
                    switch (selected) {
                        case 1:
                            notifyWorker();
                            client.sendScores(cashWithCredit());
                            break;
                        case 3:
                            if (Connection.getInstance().isLoggedIn()) {
                                nextScreen = 36;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 36:
                    switch (selected) {
                        case 0: {
                            client.logout();
                            // Logging out leaves online and contest mode; the local game is
                            // reloaded only if online mode was on.
                            boolean wasOnline = onlineMode;
                            onlineMode = false;
                            inContest = false;
                            if (wasOnline) {
                                loadRecord(1);
                            }
                            saveRecord(0);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 37:
                    switch (selected) {
                        case 0:
                            onlineMode = false;
                            inContest = false;
                            saveRecord(0);
                            loadRecord(1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 39:
                    switch (selected) {
                        case 1:
                            notifyWorker();
                            client.tellFriend(emailField.getText());
                            break;
                        default:
                            break;
                    }
                    break;
                case 40:
                    switch (selected) {
                        case 2:
                            notifyWorker();
                            client.findContest(usernameField.getText(), passwordField.getText());
                            break;
                        default:
                            break;
                    }
                    break;
                case 42:
                    nextScreen = 43;
                    selectedAlias = listIndex;
                    break;
                case 43:
                    switch (selected) {
                        case 2:
                            // Stored lowercase so resolveAlias matches the key in any case.
                            aliasKeys[selectedAlias] = usernameField.getText().toLowerCase();
                            aliasValues[selectedAlias] = passwordField.getText();
                            saveRecord(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 44:
                    // Row 0 is AI Players, row 1 No AI Players.
                    aiPlayers = (selected == 0);
                    break;
                case 45:
                    if (inSubmenu) {
                        flipped = !flipped;
                        if (flipped) {
                            // Empty bookmark slots cannot be opened.
                            if (bookmarkNames[listIndex] == null) {
                                flipped = false;
                                return;
                            }
                            inSubmenu = false;
                            enabled[1] = enabled[0] = true;
                            selected = 0;
                        } else {
                            enabled[0] = false;
                            enabled[1] = false;
                        }
                        break;
                    }
                    switch (selected) {
                        case 0:
                            notifyWorker();
                            // Looks the bookmarked table up by its stored name and password.
                            client.findTable(bookmarkNames[listIndex], bookmarkPasswords[listIndex]);
                            break;
                        case 1:
                            // Both arrays keep length 10, so later slots shift down and
                            // the last slot becomes null.
                            bookmarkNames = removeAt(bookmarkNames, listIndex, false);
                            bookmarkPasswords = removeAt(bookmarkPasswords, listIndex, false);
                            refresh();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException connectionException) {
            nextScreen = 15;
            statusText = client.getErrorMessage();
        }
        connecting = false;
        // Starting or returning to a game: show the table view, start the dealer's thread if it is
        // not already running, and hold this thread until the display really leaves this canvas,
        // so no menu repaint follows.
        if (nextScreen == -1) {
            setTarget(2);
            if (!dealer.isRunning()) {
                new Thread(dealer).start();
            }
            while (display.getCurrent() == this) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            return;
        }
        if (nextScreen == -3) {
            pop();
        } else if (nextScreen > -1) {
            push(nextScreen);
        }
        paint(graphics);
        flushGraphics(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Returns a copy without element x: low shortens it by one, otherwise it keeps the length and
     * the last slot is null. [a,b,c] with x 1 gives [a,c] or [a,c,null]. A null array or an x past
     * the end returns the input unchanged.
     */
    public String[] removeAt(String[] array, int x, boolean low) {
        if (array != null && x < array.length) {
            String[] newArray = new String[low ? array.length - 1 : array.length];
            System.arraycopy(array, 0,
                    newArray, 0, x);
            System.arraycopy(array, x + 1,
                    newArray, x, array.length - x - 1);
            array = newArray;
        }
        return array;
    }

    // 1 shows this menu canvas, 2 the table view.
    private void setTarget(int which) {
        BaseScreen target = null;
        switch (which) {
            case 1:
                target = this;
                break;
            case 2:
                target = settings;
                break;
            default:
                break;
        }
        // The display changes only when the target is not already current.
        if (display.getCurrent() != target) {
            display.setCurrent(target);
        }
    }

    /**
     * Stops any game, resets the bankroll to 500, leaves online and contest mode, and deletes all
     * three record stores.
     */
    private void startOver() {
        dealer.stopGame();
        cash = 500;
        onlineMode = false;
        inContest = false;
        try {
            RecordStore.deleteRecordStore("settings");
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("local_game");
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("online_game");
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Status line for the highlighted table: player count, queue size and big blind, for example
     * P:4 Q:1 Bl: followed by the blind amount. With no selection it clears the text.
     */
    private void updateTableStatus() {
        if (selected > -1) {
            textBuffer.setLength(0);
            textBuffer.append("P:");
            textBuffer.append(client.playerCounts[selected]);
            textBuffer.append(" Q:");
            textBuffer.append(client.queueSizes[selected]);
            textBuffer.append(" Bl:");
            ImageUtil.appendAmount(textBuffer, client.bigBlinds[selected]);
            statusText = textBuffer.toString();
            textBreaks = BitmapFont.getLineBreaks(statusText, buttonFont, canvasWidth - 1, true);
        } else {
            statusText = "";
            textBreaks = new int[0];
        }
    }

    /**
     * Builds the status line for screens 1, 5 and 6 from the cursor. Cash rows show the saved high
     * score. Tournament rows show the best day and place, split into two lines by breaks at 0 and
     * 12, the length of "High Score: ". The pair base is selected*2 on screen 5, so row 1 reads
     * rankValues[3] and [2], and 4 for the World Series row.
     */
    private void updateStatus() {
        textBuffer.setLength(0);
        textBreaks = new int[]{0};
        if (selected > -1) {
            if (stack[stackTop] == 6
                    && selected < 3) {
                textBuffer.append("High Score: ");
                ImageUtil.appendAmount(textBuffer, highScores[selected]);
            } else if ((stack[stackTop] == 5 && selected < 2)
                    || (stack[stackTop] == 1 && selected == 1)) {
                textBreaks = new int[2];
                textBreaks[0] = 0;
                textBreaks[1] = "High Score: ".length();
                int base = stack[stackTop] == 5
                        ? (selected << 1) : 4;
                textBuffer.append("High Score: ");

                textBuffer.append("Day #");
                textBuffer.append(rankValues[base
                        + 1]);
                textBuffer.append(' ');
                textBuffer.append("Place");
                textBuffer.append(' ');
                textBuffer.append(rankValues[base]);
            }
        }
        showText = true;
        statusText = textBuffer.toString();
    }

    /**
     * Shows this canvas with the table help page 38; releasing Back there returns to the table
     * view.
     */
    public void leaveTable() {
        push((byte) 38);
        setTarget(1);
    }

    /**
     * The worker threads and key handlers call this with the stored graphics and then flush. Text
     * screens 3, 4 and 38 get a black background instead of the image.
     */
    public void paint(Graphics g) {
        if ((background != null) && (stack[stackTop] != 4) && (stack[stackTop] != 3) && (stack[stackTop] != 38)) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(
                    0, 0, canvasWidth, canvasHeight);
        }
        g.drawImage(header, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Top-left panel: the contest name when online, the bankroll, and the chips at the table,
        // which count only for cash tables and for a seated online player.
        if (showStats) {
            int x = 3;
            int y = headerHeight
                    - (BitmapFont.getFontHeight(bodyFont)
                    << 1) - 6;
            int anchor
                    = Graphics.TOP | Graphics.LEFT;
            if (onlineMode) {
                BitmapFont.drawString(
                        g, buttonFont, contestName, x, y, anchor);
            }
            y += (BitmapFont.getFontHeight(bodyFont)
                    + 3);
            textBuffer.setLength(0);
            textBuffer.append("Cash:");
            ImageUtil.appendAmount(textBuffer, cash);
            BitmapFont.drawString(
                    g, bodyFont, textBuffer.toString(), x, y, anchor);
            y += (BitmapFont.getFontHeight(bodyFont)
                    + 3);
            int tableCash = !dealer.isIdle()
                    && (screenType != 6
                    || dealer.seated)
                    && (screenType < 3
                    || screenType > 5)
                    ? dealer.getChips() : 0;
            textBuffer.setLength(0);
            textBuffer.append("At Table:");
            ImageUtil.appendAmount(textBuffer, tableCash);
            BitmapFont.drawString(
                    g, bodyFont, textBuffer.toString(), x, y, anchor);
        }
        int y = contentY;
        if (showText) {
            // Text, fields and rows are stacked, each starting where the previous block ended.
            y = drawTextLines(g, buttonFont, y, 0, textBreaks.length);
        }
        if (actionCount > 0) {
            y = drawActions(g);
        }
        switch (stack[stackTop]) {
            case 3:
            case 4:
            case 38:
            case 48:
                drawRows(g);
                break;
            case 11:
                drawBuyIn(g);
                break;
            case 24:
            case 25:
            case 32:
            case 45:
                drawLines(g, drawOptions(g), 0);
                break;
            case 29:
                drawCardBacks(g);
                break;
            case 31:
            case 33:
            case 41:
            case 42:
                drawOptions(g);
                break;
            default:
                int startIndex = actionCount;
                // On the main menu, leading disabled rows are not drawn, so Continue disappears
                // while no game runs.
                if (stack[stackTop] == 0) {
                    while (!enabled[startIndex]) {
                        ++startIndex;
                    }
                }
                if (labels.length > 0) {
                    drawLines(g, y, startIndex);
                }
                break;
        }
        // Banner across the middle, sized for the longest animation text.
        if (connecting) {
            int drawWidth = (BitmapFont.getCharWidth(
                    enabledFont, 'a') * ("Connecting...").length())
                    + 6;
            int drawHeight = BitmapFont.getFontHeight(
                    enabledFont) + 6;
            int drawX = (canvasWidth >> 1) - (drawWidth >> 1);
            int drawY = (canvasHeight >> 1) - 3;
            g.setColor(0);
            g.fillRect(0, drawY,
                    canvasWidth, drawHeight);
            g.setColor(16701546);
            g.drawRect(-1, drawY,
                    canvasWidth + 2, drawHeight);
            BitmapFont.drawString(g, enabledFont,
                    connectingText, drawX + 3,
                    drawY + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (((stack[stackTop] != 0) && stack[stackTop] != 18)) {
            BitmapFont.drawString(g, backPressed ? pressedFont : buttonFont, "Back",
                    3, canvasHeight - 3,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (hasHelp) {
            BitmapFont.drawString(g,
                    helpPressed ? pressedFont
                    : buttonFont, "Help", canvasWidth - 3,
                    canvasHeight - 3,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Slider screen: a buy-in line, then either the players, days and first prize for the current
     * slider value for tournaments, or the blinds for cash and online tables. Blinds show half the
     * big blind over the big blind, 5/10 for type 0. The slider is drawn last in a framed box.
     */
    private void drawBuyIn(Graphics g) {
        int fheight = BitmapFont.getFontHeight(
                enabledFont);
        int y = (canvasHeight >> 1) - fheight;
        textBuffer.setLength(0);
        textBuffer.append("Buy In");
        textBuffer.append(": ");
        ImageUtil.appendAmount(textBuffer,
                dialogType == 6 ? (long) client.minBuyIns[tableIndex]
                : limits[dialogType][0]);
        // Type 5 shows only its single buy in; tournaments 3 and 4 join minimum and maximum with
        // "/", and tables with "-".
        if (dialogType < 5 || dialogType == 6) {
            textBuffer.append(dialogType > 2
                    && dialogType != 6 ? "/" : "-");
            ImageUtil.appendAmount(textBuffer,
                    dialogType == 6 ? (long) client.maxBuyIns[tableIndex]
                    : limits[dialogType][1]);
        }
        y += (fheight + 3);
        BitmapFont.drawString(
                g, enabledFont, textBuffer.toString(), textX, y, Graphics.HCENTER
                | Graphics.TOP);
        if (dialogType > 2
                && dialogType != 6) {
            y += (fheight + 3);
            textBuffer.setLength(0);
            textBuffer.append("Players");
            textBuffer.append(": ");
            textBuffer.append(limits[dialogType][3]);
            BitmapFont.drawString(g,
                    enabledFont, textBuffer.toString(), textX, y, Graphics.HCENTER
                    | Graphics.TOP);
            y += (fheight + 3);
            textBuffer.setLength(0);
            textBuffer.append("Days");
            textBuffer.append(": ");
            textBuffer.append(limits[dialogType][4]);
            BitmapFont.drawString(
                    g, enabledFont, textBuffer.toString(), textX, y, Graphics.HCENTER
                    | Graphics.TOP);
            y += (fheight + 3);
            textBuffer.setLength(0);
            textBuffer.append("1st ");
            textBuffer.append("Place");
            textBuffer.append(":");
            ImageUtil.appendAmount(textBuffer, tournamentPrize(dialogType, buyInDialog.getValue(), 1));
            BitmapFont.drawString(
                    g, enabledFont, textBuffer.toString(), textX, y, Graphics.HCENTER
                    | Graphics.TOP);
        } else {
            y += (fheight + 3);
            textBuffer.setLength(0);
            textBuffer.append("Blinds");
            textBuffer.append(": ");
            ImageUtil.appendAmount(textBuffer, (dialogType == 6
                    ? client.bigBlinds[tableIndex]
                    : limits[dialogType][3]) >> 1);
            textBuffer.append("/");
            ImageUtil.appendAmount(textBuffer, dialogType == 6
                    ? (long) client.bigBlinds[tableIndex]
                    : limits[dialogType][3]);
            BitmapFont.drawString(
                    g, enabledFont, textBuffer.toString(), textX, y, Graphics.HCENTER
                    | Graphics.TOP);
        }
        y += (fheight + 6);
        g.setColor(0);
        g.fillRect((canvasWidth >> 1)
                - (buyInDialog.getWidth() >> 1) - 3, y - 3,
                buyInDialog.getWidth() + 6,
                buyInDialog.getHeight() + 6);
        g.setColor(13369344);
        g.drawRect((canvasWidth >> 1)
                - (buyInDialog.getWidth() >> 1) - 3,
                y - 3, buyInDialog.getWidth() + 6,
                buyInDialog.getHeight() + 6);
        buyInDialog.paint(g, textX, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Scrolling text: selected is the top line, so lines from selected-1 (or 0) up to
     * selected+visibleRows are drawn. The up arrow shows from selected 2 on, and the down arrow
     * while lines remain below.
     */
    private void drawRows(Graphics g) {
        int currentY = headerHeight + 3;
        int endRow = selected + visibleRows;
        if (endRow > itemCount) {
            endRow = itemCount;
        }
        if (selected > 1) {
            g.drawImage(arrowUp, canvasWidth
                    - 3, headerHeight,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (endRow < itemCount) {
            g.drawImage(arrowDown, canvasWidth - 3,
                    canvasHeight - 3,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
        drawTextLines(g, buttonFont, currentY,
                selected == 0 ? 0 : selected - 1, endRow);
    }

    /**
     * Draws each field under its label from labels, with the block centred vertically on the
     * canvas rather than at contentY; only the selected field is bordered. Returns the y below the
     * last field, where the remaining rows start.
     */
    private int drawActions(Graphics g) {
        int y;
        int height = BitmapFont.getFontHeight(
                enabledFont);
        int x = canvasWidth >> 1;
        y = (canvasHeight >> 1) - ((actionCount * BitmapFont.
                getFontHeight(enabledFont) + actionCount
                * usernameField.getHeight() + actionCount
                * 3) >> 1);
        for (int i = 0; i < actionCount; ++i) {
            BitmapFont.drawString(g, enabledFont,
                    labels[i], x, y, Graphics.HCENTER
                    | Graphics.TOP);
            y += (height + 3);
            actionButtons[i].setBordered(selected == i);
            actionButtons[i].setPosition(anchorX, y);
            actionButtons[i].paint(g);
            y += (actionButtons[i].getHeight() + 3);
        }
        return y;
    }

    private int drawOptions(Graphics g) {
        int total = currentOptions.length;
        int fheight = BitmapFont.getFontHeight(buttonFont);
        int cwidth = BitmapFont.getCharWidth(buttonFont, 'a');
        // The window start keeps listIndex on screen: with 10 visible rows, entry 14 shows entries
        // 5 to 14.
        int i = listIndex < visibleRows ? 0 : listIndex - visibleRows + 1;
        int end = total < visibleRows ? total : i + visibleRows;
        boolean indices = stack[stackTop] == 32
                || stack[stackTop] == 31
                || stack[stackTop] == 33;
        boolean showBoxes = indices || stack[stackTop] == 42;
        // When the focus is in the rows below, only the last half screen of entries is shown,
        // leaving room for those rows.
        if (!inSubmenu) {
            i = total - (visibleRows >> 1);
            end = total;
            if (i < 0) {
                i = 0;
            }
        }
        int offset = canvasWidth >> 3;
        // Lists shorter than half the visible rows are centred in them; longer ones start one body
        // line below the header.
        int y = (total < (visibleRows >> 1) ? headerHeight
                + (((visibleRows - total) * fheight) >> 1)
                : (headerHeight
                + BitmapFont.getFontHeight(
                bodyFont) + 3));
        int width = showBoxes ? ((canvasWidth - (canvasWidth >> 2)) + 6)
                : (canvasWidth >> 1);
        // Plain lists are centred on their widest entry, counting "empty" for null slots, and the
        // highlight box is widened to fit it.
        if (!showBoxes) {
            int maxWidth = 0;
            for (int j = 0; j < total; ++j) {
                if (currentOptions[j] == null) {
                    if (maxWidth < ("empty".length() * cwidth)) {
                        maxWidth = "empty".length() * cwidth;
                    }
                } else {
                    if (currentOptions[j].length() * cwidth > maxWidth) {
                        maxWidth = currentOptions[j].length() * cwidth;
                    }
                }
            }
            offset = (((canvasWidth >> 1) - (maxWidth >> 1)) - cwidth);
            if (width < maxWidth + (cwidth << 1) + 6) {
                width = maxWidth + (cwidth << 1) + 6;
            }
        }
        for (; i < end; ++i) {
            textBuffer.setLength(0);
            // Rank lists number their entries from 1; entry 0 is the heading row.
            if ((i != 0) && (stack[stackTop] == 31 || stack[stackTop] == 33)) {
                textBuffer.append(i);
                textBuffer.append(' ');
            }
            textBuffer.append(currentOptions[i] == null ? "empty" : currentOptions[i]);
            BitmapFont.drawString(g, buttonFont, textBuffer.toString(), offset,
                    y, Graphics.TOP | Graphics.LEFT);
            if (showBoxes) {
                textBuffer.setLength(0);
                // Values are right-aligned: ints for ranks and contests, longs on screen 33. Entry
                // 0 of a rank list is printed raw, the others as amounts.
                if (indices) {
                    if (i == 0 && stack[stackTop] == 31) {
                        textBuffer.append(client.intValues[i]);
                    } else if (i == 0 && stack[stackTop] == 33) {
                        textBuffer.append(client.longValues[i]);
                    } else if (stack[stackTop] == 33) {
                        ImageUtil.appendAmount(textBuffer, client.longValues[i]);
                    } else {
                        ImageUtil.appendAmount(textBuffer, client.intValues[i]);
                    }

                } else {
                    // Shortcut texts are cut to fit the right half of the line.
                    textBuffer.append(aliasValues[i] == null ? "empty" : aliasValues[i]);
                    textBuffer.setLength(Math.min(textBuffer.length(), ((canvasWidth >> 1) - offset)
                            / BitmapFont.getCharWidth(buttonFont, 'a')));
                }
                BitmapFont.drawString(g, buttonFont, textBuffer.toString(),
                        (canvasWidth - offset), y, Graphics.TOP | Graphics.RIGHT);
            }
            if (i == listIndex) {
                // The highlight colour changes once the entry is flipped to its rows.
                g.setColor(flipped ? 13369344 : 16701546);
                g.drawRect((offset < (canvasWidth >> 2) ? offset : (canvasWidth >> 2)) - 3,
                        y - 1,
                        width,
                        fheight + 1);
            }
            y += fheight;
        }
        // Returns where the rows below start: one blank line under a fully shown list, or the
        // canvas bottom when the list is cut off, which puts the rows out of view.
        if (end == total) {
            y += fheight;
        } else {
            y = canvasHeight;
        }
        return y;
    }

    /**
     * Draws rows startPos to itemCount-1, each with the pressed, selected or normal row image and
     * the enabled or disabled font, 3 pixels apart.
     */
    private void drawLines(Graphics g, int y, int startPos) {
        for (int i = startPos; i < itemCount; ++i) {
            g.drawImage(selected == i ? (selectPressed ? rowPressed
                    : rowSelected) : rowNormal,
                    contentX, y, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(g, enabled[i] ? enabledFont : disabledFont,
                    labels[i], textX, y + textOffset, Graphics.HCENTER | Graphics.TOP);
            y += (rowHeight + 3);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws the statusText lines between successive break offsets, the last running to the end of
     * the text. fontKey sets only the line height; the text is always drawn in buttonFont. Returns
     * the y 3 pixels below the last line.
     */
    private int drawTextLines(Graphics g, int fontKey, int y, int startLine, int endLine) {
        int height = BitmapFont.getFontHeight(fontKey);
        for (int i = startLine; i < endLine; ++i) {
            BitmapFont.drawSubstring(g, buttonFont, statusText, textBreaks[i],
                    (i < textBreaks.length - 1 ? textBreaks[i + 1] : statusText.length())
                    - textBreaks[i], textX, y, Graphics.HCENTER | Graphics.TOP);
            y += height;
        }
        return (y + 3);
    }

    /**
     * Five slots centred on the cursor show backs selected-2 to selected+2, and out-of-range slots
     * stay blank. With selected 0 the first two slots are empty and the highlighted back sits in
     * the middle.
     */
    private void drawCardBacks(Graphics g) {
        int width = cardBacks[0].getWidth();
        int height = cardBacks[0].getHeight();
        int x = (canvasWidth - width * 5 - 12) >> 1;
        int y = canvasHeight >> 1;
        int picturesDrawn = 0;
        int currentBack = selected - 2;

        BitmapFont.drawString(g,
                buttonFont, cardBackName(), (canvasWidth >> 1),
                y - 3, Graphics.BOTTOM | Graphics.HCENTER);
        while (picturesDrawn < 5) {
            if ((currentBack > -1) && (currentBack < 7)) {
                if (cardBacks[currentBack] != null) {
                    g.drawImage(cardBacks[currentBack],
                            x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (currentBack == selected) {
                g.setColor(selectPressed ? 13369344 : 16701546);
                g.drawRect(x - 1, y - 1,
                        width + 1, height + 1);
            }
            ++currentBack;
            ++picturesDrawn;
            x += (width + 3);
        }
    }

    // Wakes the thread that shows the connecting animation.
    private void notifyWorker() throws IOException {
        if (1 == 0) {
            throw new IOException();
        }
        // Set here, not by the woken thread: an action done before it wakes must still clear it.
        connecting = true;
        // A notify while the animation thread is still looping from an earlier action is lost, but
        // that loop keeps running while connecting is true.
        synchronized (this) {
            try {
                notify();
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Animation thread: it sleeps until notifyWorker, then repaints with Connecting followed by 0
     * to 3 dots while connecting is true. act clears connecting at its end, which ends the loop.
     */
    public void run() {
        int frame = 0;
        while (true) {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
            long start = 0;
            start = System.currentTimeMillis();
            while (connecting) {
                // last is set from start, which is read once before the loop, so their difference
                // is 0 and each frame sleeps 250 ms.
                long last = start;
                if (++frame == 4) {
                    frame = 0;
                }
                switch (frame) {
                    case 0:
                        connectingText = "Connecting";
                        break;
                    case 1:
                        connectingText = "Connecting.";
                        break;
                    case 2:
                        connectingText = "Connecting..";
                        break;
                    case 3:
                        connectingText = "Connecting...";
                        break;
                    default:
                        break;
                }
                // Painting and the sleep happen under lock, so push, pop and refresh wait for the
                // frame to finish.
                synchronized (lock) {
                    paint(graphics);
                    flushGraphics(0, 0, canvasWidth, canvasHeight);
                    if (start - last < 250) {
                        try {
                            Thread.sleep(250 - (start - last));
                        } catch (InterruptedException te) {
                        }
                    }
                }
            }
        }
    }
}
