package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.poker.view.Game;
import app.poker.view.PokerCanvas;
import app.poker.view.TableView;
import com.ralvidor.poker.PokerDealer;
import com.ralvidor.poker.PokerMidlet;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import stubs.GameServer;

/**
 * The online table extras against the stand-in game server, with two players: "ivy" is the game
 * that the test drives, "jon" a second game started the same way in a class loader of its own (its
 * own emulator and MIDlet), whose hands a thread plays (check or call after a second) while it
 * notes every message its table shows. The static helpers run in either game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableExtrasTest {

	private static GameServer server;
	private static PokerCanvas canvas;
	private static PokerDealer dealer;
	private static ClassLoader twin;
	/** The messages this game's table showed: "name:text" (name of the seat it points at). */
	private static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = GameServer.start(port);
		server.delayMs = 50;
		canvas = Game.start();
		dealer = Game.dealer();
		logIn(port, "ivy");
		List<URL> urls = new ArrayList<URL>();
		// The code sources of the tests, the game, the emulator, JUnit and Hamcrest; each jar or
		// folder is added once.
		for (Class<?> c : new Class<?>[] { TableExtrasTest.class, PokerMidlet.class, Headless.class, Test.class,
				org.hamcrest.Matcher.class }) {
			URL url = c.getProtectionDomain().getCodeSource().getLocation();
			if (!urls.contains(url)) {
				urls.add(url);
			}
		}
		// The parent is the system loader's parent, so no application class is shared: the second
		// game gets its own Connection, Game and MIDlet statics, and only JDK classes are common
		// to both.
		twin = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		// Switched while the second game starts, so code that loads through the context class
		// loader finds that game's classes; always restored in finally.
		Thread.currentThread().setContextClassLoader(twin);
		try {
			twin("startTwin", port);
		} finally {
			Thread.currentThread().setContextClassLoader(own);
		}
	}

	/** Runs a static method of this class in the second game. */
	private static Object twin(String name, Object... args) throws Exception {
		// Matched by name and argument count only, so no two methods may share both; the first
		// match runs.
		for (Method m : twin.loadClass(TableExtrasTest.class.getName()).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					// Arguments and results cross the loaders, so they must be JDK types such as
					// String, Integer, Boolean or Long; other objects are only tested for null.
					return m.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The cause is rethrown as it is, so an assertion failing in the second game
					// fails the test.
					if (e.getCause() instanceof Error) {
						throw (Error) e.getCause();
					}
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** In the second game: starts it with records of its own, logs in as jon and plays its hands. */
	static void startTwin(int port) throws Exception {
		// Records kept in memory keep its settings apart from the first game's.
		Game.start("--rms", "memory");
		logIn(port, "jon");
		Thread player = new Thread(() -> {
			long turn = 0;
			while (true) {
				try {
					// Polls every 5 milliseconds; each look at the table is made under the table's
					// lock.
					Thread.sleep(5);
					TableView table = Game.table();
					synchronized (table) {
						String shown = shown();
						// A message is noted only when it differs from the last one noted, so one
						// message held on screen is noted once.
						if (shown != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))) {
							seen.add(shown);
						}
						if (!table.isShown() || !Game.myTurn()) {
							turn = 0;
							if (table.isShown() && !(Boolean) Game.get(table, "canAct")) {
								table.keyReleased(Game.FIRE);
							}
							continue;
						}
					}
					// The turn is timed from when it is first seen; after a second FIRE acts on it
					// and the timer starts over.
					if (turn == 0) {
						turn = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - turn > 1000) {
						Game.tableKey(Game.FIRE);
						turn = 0;
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon, so the endless loop does not keep the JVM running; exceptions inside it are
		// swallowed so it outlives any one test.
		player.setDaemon(true);
		player.start();
	}

	/** Whether the table showed this message ("name:text", or only the text). */
	static boolean seen(String message) {
		// Each loader has its own list and only the second game's thread fills one, so this is
		// asked through twin. Iterating a synchronized list needs its lock held.
		synchronized (seen) {
			for (String s : seen) {
				// Matches the whole entry, or only its text after the name.
				if (s.equals(message) || s.endsWith(":" + message)) {
					return true;
				}
			}
		}
		return false;
	}

	static void logIn(int port, String name) throws Exception {
		Connection.getInstance().setGameServer("socket://localhost:" + port);
		Game.createAccount(name);
		assertTrue(Connection.getInstance().isLoggedIn());
	}

	/** Goes to Multiplayer > Tables, leaving any table. */
	static void tables() throws Exception {
		if (Game.table().isShown()) {
			Game.toMenu();
		}
		if (Game.screen() == 18) {
			Game.choose("Leave Table");
		}
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Tables");
	}

	/** Sits at a $100-$1,000 heads-up table, with or without an AI player. */
	static void headsUp(String ai) throws Exception {
		tables();
		Game.choose("Heads Up");
		Game.choose(ai);
		Game.choose("$100-$1,000");
		sit();
	}

	static void sit() throws Exception {
		Game.choose("Sit");
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.table().isShown(), 10000);
	}

	/** The message the table shows now, as "name:text" (the name of the seat it points at). */
	static String shown() {
		TableView table = Game.table();
		int count = (Integer) Game.get(table, "messageCount");
		// No message shown gives null, which is never noted.
		if (count < 1) {
			return null;
		}
		String[] lines = (String[]) Game.get(table, "messageLines");
		int seat = (Integer) Game.get(table, "highlightSeat");
		// With no highlighted seat the name is empty, as in ":jon has been kicked".
		StringBuilder text = new StringBuilder(seat < 0 ? "" : table.getPlayerName(seat)).append(':');
		for (int i = 0; i < count; i++) {
			text.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Lines are joined by spaces and lowercased: seat jon with lines "Good" and "luck" gives
		// "jon:good luck", so every expected message is written in lowercase.
		return text.toString().toLowerCase();
	}

	/** The table's seat (relative) of this player. */
	static int seatOf(String name) {
		for (int i = 0; i < 6; i++) {
			if (name.equals(Game.table().getPlayerName(i))) {
				return i;
			}
		}
		// -1 when the name is at no seat; avatar and seatIcon then index out of range, so callers
		// wait for a seat first.
		return -1;
	}

	static int screen() {
		return Game.screen();
	}

	static Object avatar(String name) {
		return ((Object[]) Game.get(Game.table(), "playerAvatars"))[seatOf(name)];
	}

	static int seatIcon(String name) {
		return ((int[]) Game.get(Game.table(), "seatIcons"))[seatOf(name)];
	}

	/** Both players sit at one heads-up table without AI players. */
	private static void pair() throws Exception {
		// Already at one table: nothing to do, so a job may run alone or after any other.
		if (Game.table().isShown() && dealer.seated && Game.tableOf(server, "ivy") != null && Game.tableOf(server, "ivy") == Game.tableOf(server, "jon")) {
			return;
		}
		// The second game leaves its table, and the server must show it gone before ivy sits, so
		// that jon then comes to ivy's table.
		twin("tables");
		Game.waitFor(() -> Game.tableOf(server, "jon") == null, 10000);
		headsUp("No AI Players");
		Game.play(() -> dealer.seated, null);
		twin("headsUp", "No AI Players");
		// Relative seat 0 is the player's own, so above 0 means jon sits with ivy; ivy folds
		// meanwhile.
		Game.play(() -> seatOf("jon") > 0, Game::fold);
	}

	@Test
	public void job1Chat() throws Exception {
		pair();
		Game.tableKey(35); // #
		Game.multiTap(Game.table(), "ok");
		Game.tableKey(Game.FIRE);
		Game.play(() -> "ivy:ok".equals(shown()), Game::fold);
		Game.waitFor(() -> (Boolean) twin("seen", "ivy:ok"), 10000);
	}

	@Test
	public void job2ChatShortcuts() throws Exception {
		tables();
		Game.choose("Chat Shortcuts");
		assertEquals(42, Game.screen());
		Game.press(Game.FIRE);
		assertEquals(43, Game.screen());
		Game.type(0, "gl");
		Game.type(1, "good luck");
		Game.choose("Submit");
		// a new start loads the shortcuts from the settings record
		canvas.saveAll();
		// Emptied so the lookup below can succeed only from the record.
		Game.set(canvas, "aliasKeys", new String[10]);
		Method load = PokerCanvas.class.getDeclaredMethod("loadRecord", int.class);
		load.setAccessible(true);
		load.invoke(canvas, 0);
		// Looked up as GL though entered as gl.
		assertEquals("good luck", canvas.resolveAlias("GL"));
		pair();
		Game.tableKey(35);
		Game.multiTap(Game.table(), "gl");
		Game.tableKey(Game.FIRE);
		Game.play(() -> "ivy:good luck".equals(shown()), Game::fold);
		Game.waitFor(() -> (Boolean) twin("seen", "ivy:good luck"), 10000);
	}

	@Test
	public void job3ActionChosenAhead() throws Exception {
		pair();
		TableView table = Game.table();
		// on the button the other seat acts first on every street: choose while it thinks
		Game.play(() -> dealer.dealerSeat == 0 && (Boolean) Game.get(table, "canAct") && (Boolean) twin("myTurn"),
				Game::fold);
		Game.tableKey(Game.FIRE);
		for (int i = 0; i < 4; i++) {
			Game.tableKey(Game.DOWN);
		}
		Game.tableKey(Game.UP);
		Game.tableKey(Game.UP); // Check, Call Any
		Game.tableKey(Game.FIRE);
		Object seat = seatAt("ivy");
		// The server notes the choice made ahead; the pick above is stored as 5.
		Game.waitFor(() -> (Integer) Game.get(seat, "preHand") != -1, 5000);
		assertEquals(5, Game.get(seat, "preAct"));
		// the stand-in plays it on the player's turn: the client waits for no key
		Game.play(() -> (Integer) Game.get(seat, "preHand") == -1, () -> {
			throw new AssertionError("the turn waited for a key");
		});
	}

	@Test
	public void job4Avatars() throws Exception {
		pair();
		// Download Avatars is on: the table asked for jon's picture in its icon size
		assertTrue((Boolean) Game.get(Game.table(), "downloadAvatars"));
		Game.waitFor(() -> avatar("jon") != null, 10000);
		// The picture is scaled to the table's chip width.
		assertEquals(Game.get(Game.table(), "chipWidth"), ((Image) avatar("jon")).getWidth());
		// jon turns it off and sits down again: his table shows a seat icon for ivy
		twin("avatarsOff");
		Game.waitFor(() -> Game.tableOf(server, "jon") == null, 10000);
		twin("headsUp", "No AI Players");
		Game.waitFor(() -> (Integer) twin("seatOf", "ivy") > 0, 10000);
		assertNull(twin("avatar", "ivy"));
		assertTrue((Integer) twin("seatIcon", "ivy") >= 0);
	}

	@Test
	public void job5RateOpponents() throws Exception {
		pair();
		Game.toMenu();
		Game.choose("Rate Opponents");
		assertEquals(21, Game.screen());
		Game.choose("jon");
		Game.choose("Good");
		assertTrue(Game.table().isShown());
		// Good is stored as 3 both on the table and in ivy's account at the server.
		assertEquals(3, ((int[]) Game.get(Game.table(), "playerRatings"))[seatOf("jon")]);
		Map<?, ?> ratings = (Map<?, ?>) Game.get(((Map<?, ?>) Game.get(server, "accounts")).get("ivy"), "ratings");
		Game.waitFor(() -> Integer.valueOf(3).equals(ratings.get("jon")), 5000);
	}

	@Test
	public void job6TableSettingsAndKick() throws Exception {
		tables();
		Game.choose("Private Tables");
		Game.choose("Create Table");
		Game.type(0, "den");
		Game.type(1, "key");
		if (!dealer.aiPlayers) {
			Game.choose("No AI Players");
		}
		Game.choose("Next");
		Game.digits(0, "100");
		// Limits 100 and 1,000 with a blind of 10 make the $100-$1,000 table chosen next.
		Game.digits(1, "1000");
		Game.digits(2, "10");
		Game.choose("Create Table");
		Game.choose("$100-$1,000");
		sit();
		Game.play(() -> dealer.seated, Game::fold);
		twin("findPrivate");
		Game.play(() -> seatOf("jon") > 0, Game::fold);
		Object den = Game.tableOf(server, "ivy");
		Game.toMenu();
		Game.choose("Table Settings");
		Game.choose("AI Players");
		assertEquals("No AI Players", Game.rows().get(0));
		// The AI setting reaches the server's table.
		Game.waitFor(() -> !(Boolean) Game.get(den, "ai"), 5000);
		Game.choose("Kick Player");
		assertEquals(28, Game.screen());
		Game.choose("jon");
		Game.press(Game.BACK);
		Game.press(Game.BACK);
		Game.choose("Return To Table");
		Game.play(() -> ":jon has been kicked".equals(shown()), Game::fold);
		for (Object seat : (Object[]) Game.get(den, "seats")) {
			// With AI turned off, no AI seat remains.
			assertFalse(seat != null && (Boolean) Game.get(seat, "ai"));
		}
		Game.waitFor(() -> (Boolean) twin("seen", "you have been kicked"), 10000);
		Game.waitFor(() -> (Integer) twin("screen") == 35, 10000);
		// the banned player's sit is refused and the buy-in goes back to cash
		long cash = (Long) twin("cash");
		twin("findPrivate");
		Game.waitFor(() -> (Boolean) twin("seen", "you are banned from the table"), 10000);
		Game.waitFor(() -> (Integer) twin("screen") == 35, 10000);
		assertEquals(cash, twin("cash"));
	}

	@Test
	public void job7Buddies() throws Exception {
		// jon sits at an AI table so Find has a table to list.
		twin("headsUp", "AI Players");
		tables();
		Game.choose("Buddies");
		Game.choose("Find Player");
		Game.type(0, "nobody");
		Game.choose("Find");
		assertEquals("Player not found", Game.status());
		Game.press(Game.BACK);
		Game.press(Game.BACK);
		Game.choose("List Buddies");
		assertEquals("No names in the list", Game.status());
		Game.press(Game.BACK);
		Game.choose("Add Buddy");
		Game.type(0, "jon");
		Game.choose("Add Buddy");
		// the type that sends no request leaves the stream fit for the next one
		TableClient.getInstance().listBuddies((byte) 1);
		Game.choose("List Buddies");
		assertEquals(Arrays.asList("jon"), Arrays.asList(TableClient.getInstance().names));
		// Find lists the table jon sits at, and the player joins it
		Game.press(Game.FIRE);
		Game.choose("Find");
		Game.choose("$100-$1,000");
		Game.choose("Watch");
		Object me = ((Map<?, ?>) Game.get(server, "online")).get("ivy");
		// Watching puts ivy at jon's table on the server.
		Game.waitFor(() -> Game.get(me, "table") == Game.tableOf(server, "jon"), 5000);
		tables();
		Game.choose("Buddies");
		Game.choose("Add Banned");
		Game.type(0, "jon");
		Game.choose("Add Banned");
		Game.choose("List Buddies");
		// Banning jon also takes him off the buddy list.
		assertEquals("No names in the list", Game.status());
		Game.press(Game.BACK);
		Game.choose("List Banned");
		assertEquals(Arrays.asList("jon"), Arrays.asList(TableClient.getInstance().names));
		Game.press(Game.FIRE);
		Game.choose("Remove");
		Game.press(Game.BACK);
		Game.choose("List Banned");
		assertEquals("No names in the list", Game.status());
	}

	@Test
	public void job8TimeOut() throws Exception {
		twin("tables");
		int limit = server.timeLimitMs;
		// A one-second limit for this job only; restored in finally so later jobs keep the usual
		// one.
		server.timeLimitMs = 1000;
		try {
			headsUp("AI Players");
			Game.play(Game::myTurn, null);
			// the player lets the time run out; the client reads the stand-in's 16 on the next key
			Game.waitFor(() -> seatAt("ivy") == null || (Boolean) Game.get(seatAt("ivy"), "leaving"), 10000);
		} finally {
			server.timeLimitMs = limit;
		}
		Game.tableKey(Game.FIRE);
		Game.play(() -> ":you have timed out".equals(shown()), null);
		Game.tableKey(Game.FIRE);
		Game.waitFor(() -> canvas.isShown() && Game.screen() == 35, 10000);
	}

	@Test
	public void job9WaitingList() throws Exception {
		// ivy and an AI player fill a heads-up table; jon finds ivy and sits: he waits for the AI seat
		headsUp("AI Players");
		Game.play(() -> dealer.seated, Game::fold);
		twin("findAndSit", "ivy");
		Game.waitFor(() -> (Boolean) twin("seen", "you are #1 on the waiting list"), 10000);
		// while the sit waits, the table menu offers no second Sit
		assertFalse((Boolean) twin("sitOffered"));
		// The waiting sit completes during play: jon appears at ivy's table.
		Game.play(() -> seatOf("jon") > 0, Game::fold);
		Game.waitFor(() -> (Boolean) twin("seated"), 10000);
	}

	static boolean myTurn() {
		return Game.myTurn();
	}

	static long cash() {
		return Game.cash();
	}

	/** From the table: whether the table menu offers Sit; then back to the table. */
	static boolean sitOffered() throws Exception {
		Game.toMenu();
		boolean offered = Game.rows().contains("Sit");
		Game.choose("Return To Table");
		return offered;
	}

	static boolean seated() {
		return Game.dealer().seated;
	}

	static void avatarsOff() throws Exception {
		tables();
		Game.home();
		Game.choose("Options");
		Game.choose("Download Avatars");
		// The option toggles; Default Avatars is its other state.
		assertEquals("Default Avatars", Game.rows().get(2));
		Game.press(Game.BACK);
	}

	static void findPrivate() throws Exception {
		tables();
		Game.choose("Private Tables");
		Game.choose("Find Private");
		Game.type(0, "den");
		Game.type(1, "key");
		Game.choose("Find Table");
		// The private table made in job6, found with its password.
		Game.choose("$100-$1,000");
		sit();
	}

	static void findAndSit(String name) throws Exception {
		tables();
		Game.choose("Buddies");
		Game.choose("Find Player");
		Game.type(0, name);
		Game.choose("Find");
		Game.choose("$100-$1,000");
		sit();
	}

	private static Object seatAt(String name) {
		Object table = Game.tableOf(server, name);
		// A name at no table yields no seat.
		for (Object seat : table == null ? new Object[0] : (Object[]) Game.get(table, "seats")) {
			if (seat != null && name.equals(Game.get(seat, "name"))) {
				return seat;
			}
		}
		return null;
	}
}
