package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.poker.view.BetSlider;
import app.poker.view.Game;
import app.poker.view.PokerCanvas;
import com.ralvidor.poker.PokerDealer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubs.GameServer;

/**
 * The online table jobs from Multiplayer > Tables against the stand-in game server, logged in.
 * Jobs 4 and 5 use the private table that job 3 creates.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTablesTest {

	/**
	 * Jobs run in name order and share this server and this login; the names sort correctly only
	 * while job numbers stay single digits.
	 */
	private static GameServer server;
	private static PokerCanvas canvas;
	private static PokerDealer dealer;
	private static boolean raised, called, folded, showdown;

	@BeforeClass
	public static void logIn() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = GameServer.start(port);
		server.delayMs = 50;
		canvas = Game.start();
		dealer = Game.dealer();
		Connection.getInstance().setGameServer("socket://localhost:" + port);
		Game.createAccount("tess");
		assertTrue(Connection.getInstance().isLoggedIn());
	}

	/** Each job starts from Multiplayer > Tables. */
	@Before
	public void toTables() throws Exception {
		home();
		Game.choose("Multiplayer");
		Game.choose("Tables");
	}

	/** Leaves any table (the table menu has no Back) for the main menu. */
	private static void home() throws Exception {
		if (Game.table().isShown()) {
			Game.toMenu();
		}
		if (Game.screen() == 18) {
			Game.choose("Leave Table");
		}
		Game.home();
	}

	@Test
	public void job1HeadsUp() throws Exception {
		Game.choose("Heads Up");
		Game.choose("AI Players");
		assertEquals(Arrays.asList("$100-$1,000", "$1,000-$10,000", "$10,000-$100,000"), labels());
		Game.choose("$100-$1,000");
		boolean[] seated = new boolean[1];
		sit(2, () -> seated[0] |= "Take a seat".equals(Game.message(0)));
		assertTrue(seated[0]);
		raised = called = folded = showdown = false;
		// raise, then call or check, and fold once called: the AI seat only checks or calls
		Game.play(() -> {
			// A showdown counts only once both seats' cards are shown at a hand's end.
			showdown |= ended() && count((boolean[]) Game.get(Game.table(), "showdown")) == 2;
			return raised && called && folded && showdown;
		}, () -> {
			assertChipsMatch();
			int call = (Integer) Game.get(Game.table(), "betLimit");
			if (!raised) {
				raised = true;
				Game.tableKey(Game.UP);
			} else if (call > 0 && called) {
				folded = true;
				Game.tableKey(Game.LEFT);
			} else {
				called |= call > 0;
			}
			Game.tableKey(Game.FIRE);
			return true;
		});
		// on the player's turn both sides wait, so the chips stay as they are until it leaves
		Game.play(Game::myTurn, null);
		leave();
	}

	@Test
	public void job2PublicTables() throws Exception {
		Game.choose("Public Tables");
		assertEquals(17, Game.screen());
		assertEquals("$100-$1,000", labels().get(0));
		assertTrue(Game.status(), Game.status().matches("P:[3-6] Q:0 Bl:\\$10"));
		Game.choose("$100-$1,000");
		sit(0, null);
		Game.play(Game::myTurn, null);
		int seats = 0;
		for (int i = 0; i < 6; i++) {
			seats += dealer.seats[i].ready ? 1 : 0;
		}
		// Others already hold seats: at least four are taken by the player's turn.
		assertTrue(seats >= 4);
		assertChipsMatch();
		leave();
	}

	@Test
	public void job3CreatePrivateTable() throws Exception {
		Game.choose("Private Tables");
		Game.choose("Create Table");
		Game.type(0, "den");
		Game.type(1, "key");
		if (!dealer.aiPlayers) {
			Game.choose("No AI Players");
		}
		assertEquals("AI Players", labels().get(2));
		Game.choose("Next");
		Game.choose("Create Table");
		assertEquals("Please fill in all fields", Game.status());
		Game.press(Game.BACK);
		Game.digits(0, "200");
		Game.digits(1, "50");
		Game.digits(2, "300");
		Game.choose("Create Table");
		assertEquals(15, Game.screen());
		assertTrue(Game.status().startsWith("The big blind must be less"));
		Game.press(Game.BACK);
		// digits appends: field 1 goes from 50 to 500, and field 2 is cleared and set to 20,
		// giving $200-$500 with a $20 blind.
		Game.digits(1, "0");
		Game.clear(2);
		Game.digits(2, "20");
		Game.choose("Create Table");
		assertEquals(Arrays.asList("$200-$500"), labels());
		assertEquals("P:0 Q:0 Bl:$20", Game.status());
		Game.choose("$200-$500");
		// Table Settings is offered only once the player sits at the table it created.
		assertFalse(menu().contains("Table Settings"));
		sit(0, null);
		Game.toMenu();
		assertTrue(menu().contains("Table Settings"));
	}

	@Test
	public void job4FindPrivateTable() throws Exception {
		Game.choose("Private Tables");
		Game.choose("Find Private");
		// A wrong password finds nothing.
		findPrivate("den", "nope");
		assertEquals("No tables found", Game.status());
		Game.press(Game.BACK);
		findPrivate("den", "key");
		assertEquals(Arrays.asList("$200-$500"), labels());
		// back in the Tables menu, Heads Up lists heads-up tables, not the search's
		Game.backTo(7);
		Game.choose("Heads Up");
		Game.choose("AI Players");
		Game.choose("$100-$1,000");
		sit(0, null);
		// The table joined is a heads-up table at the server too.
		assertTrue((Boolean) Game.get(Game.tableOf(server, "tess"), "hu"));
	}

	@Test
	public void job5Bookmarks() throws Exception {
		Game.choose("Private Tables");
		Game.choose("Find Private");
		findPrivate("den", "key");
		Game.choose("$200-$500");
		Game.choose("Bookmark Table");
		// A bookmarked table is not offered for bookmarking again.
		assertFalse(menu().contains("Bookmark Table"));
		Game.choose("Leave Table");
		// The bookmark must survive a save and a reload of the settings record.
		restart();
		Game.choose("Tables");
		Game.choose("Private Tables");
		Game.choose("Bookmarks");
		List<String> marks = Arrays.asList((String[]) Game.get(canvas, "bookmarkNames"));
		int at = marks.indexOf("den");
		assertTrue(at >= 0);
		// The entry is reached by its index in the loaded names.
		pick(at);
		Game.choose("Find Private");
		assertEquals(Arrays.asList("$200-$500"), labels());
		Game.press(Game.BACK);
		pick(at);
		Game.choose("Remove");
		restart();
		assertFalse(Arrays.asList((String[]) Game.get(canvas, "bookmarkNames")).contains("den"));
	}

	@Test
	public void job6Watch() throws Exception {
		Game.choose("Public Tables");
		Game.choose("$100-$1,000");
		Game.choose("Watch");
		assertTrue(Game.table().isShown());
		Game.play(OnlineTablesTest::ended, null);
		// Watching leaves the player unseated.
		assertFalse(dealer.seated);
		Game.toMenu();
		assertEquals(Arrays.asList("Sit", "Rate Opponents", "Return To Table", "Leave Table"), menu());
		Game.choose("Return To Table");
		assertTrue(Game.table().isShown());
		int hand = (Integer) Game.get(TableClient.getInstance(), "handId");
		// After returning to the table, a whole new hand is played to its end.
		Game.play(() -> (Integer) Game.get(TableClient.getInstance(), "handId") != hand && ended(), null);
	}

	@Test
	public void job7StandUp() throws Exception {
		Game.choose("Heads Up");
		Game.choose("AI Players");
		Game.choose("$100-$1,000");
		sit(1, null);
		long cash = Game.cash();
		Game.play(Game::myTurn, null);
		assertChipsMatch();
		// The seat's chips on the player's turn, when both sides agree on them.
		int chips = dealer.seats[0].limit;
		Game.toMenu();
		Game.choose("Watch");
		assertEquals(19, Game.screen());
		// Watch leads to screen 19, where Immediate is chosen.
		Game.choose("Immediate");
		assertTrue(Game.table().isShown());
		// Waits until the server has removed the seat and the client shows it empty.
		Game.play(() -> !seated("tess") && !dealer.seats[0].ready, null);
		// Standing up keeps the table running, now watched.
		assertTrue(dealer.isRunning());
		Game.toMenu();
		// The chips came back: cash at the turn plus the seat's chips.
		assertEquals(cash + chips, Game.cash());
		assertEquals(0, dealer.getChips());
		// the AI seat alone plays no hands, and the watcher sits again from the table menu
		sit(0, null);
	}

	@Test
	public void job8LeaveTable() throws Exception {
		// heads-up without AI players: the player waits for another
		Game.choose("Heads Up");
		Game.choose("No AI Players");
		Game.choose("$100-$1,000");
		sit(0, null);
		Game.play(() -> "Waiting for".equals(Game.message(0)) && "Players".equals(Game.message(1)), null);
		Game.toMenu();
		assertTrue(dealer.isRunning());
		leave();
		// The local dealer stops at once, while the server removes the seat a little later.
		assertTrue(dealer.isIdle());
		Game.waitFor(() -> !seated("tess"), 10000);
		// a disconnect while a reply is awaited ends the wait as a lost connection
		TableClient client = TableClient.getInstance();
		client.listBuddies((byte) 1);
		Throwable[] thrown = new Throwable[1];
		Thread waiter = new Thread(() -> {
			try {
				client.awaitResponse(-2);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		waiter.start();
		// The sleep lets the waiter block in awaitResponse before the socket is closed; the join
		// gives up after 5 seconds so a hung wait fails the assertion instead of stalling the run.
		Thread.sleep(300);
		client.disconnect();
		waiter.join(5000);
		// String.valueOf shows what, if anything, was thrown when the assertion fails.
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
	}

	@Test
	public void job9OutOfChips() throws Exception {
		Game.choose("Heads Up");
		Game.choose("AI Players");
		Game.choose("$100-$1,000");
		sit(0, null);
		long cash = Game.cash();
		// all in on every turn until the seat has lost its chips
		Game.play(() -> "You're Out!".equals(Game.message(0)), () -> {
			Game.tableKey(Game.RIGHT);
			Game.tableKey(Game.RIGHT);
			Game.tableKey(Game.RIGHT);
			Game.tableKey(Game.FIRE);
			return true;
		});
		// Any chips left at the seat come back to cash.
		int left = dealer.getChips();
		// the message is up before the dealer waits for the key: a key pressed earlier is lost
		Game.waitFor(() -> {
			if (!canvas.isShown()) {
				Game.tableKey(Game.FIRE);
			}
			return canvas.isShown() && Game.screen() == 18;
		}, 10000);
		assertEquals(cash + left, Game.cash());
	}

	/** Sits with the buy-in raised by ups steps and waits for the seat; returns the buy-in. */
	private static int sit(int ups, Game.Condition meanwhile) throws Exception {
		long cash = Game.cash();
		Game.choose("Sit");
		assertEquals(11, Game.screen());
		for (int i = 0; i < ups; i++) {
			Game.press(Game.UP);
		}
		// Read after the ups, so it is the buy-in actually chosen.
		int buyIn = ((BetSlider) Game.get(canvas, "buyInDialog")).getValue();
		Game.press(Game.FIRE);
		// The buy-in leaves cash as soon as it is confirmed, before the seat is taken.
		assertEquals(cash - buyIn, Game.cash());
		Game.waitFor(() -> Game.table().isShown(), 10000);
		Game.play(() -> {
			if (meanwhile != null) {
				meanwhile.met();
			}
			// meanwhile is polled on each round until the server seats the player.
			return dealer.seated;
		}, null);
		return buyIn;
	}

	/** Leave Table: the seat's chips return to cash and the menu goes back to Multiplayer. */
	private static void leave() throws Exception {
		if (Game.table().isShown()) {
			Game.toMenu();
		}
		long cash = Game.cash();
		int chips = dealer.getChips();
		Game.choose("Leave Table");
		assertEquals(35, Game.screen());
		assertEquals(cash + chips, Game.cash());
	}

	private static void findPrivate(String name, String password) throws Exception {
		Game.type(0, name);
		Game.type(1, password);
		Game.choose("Find Table");
	}

	/** Quit saves all records (PokerCanvas.saveAll) and a new start loads the settings again. */
	private static void restart() throws Exception {
		canvas.saveAll();
		// Emptied first so the checks see what the record held, not what stayed in memory.
		Game.set(canvas, "bookmarkNames", new String[10]);
		Game.set(canvas, "bookmarkPasswords", new String[10]);
		Method load = PokerCanvas.class.getDeclaredMethod("loadRecord", int.class);
		load.setAccessible(true);
		load.invoke(canvas, 0);
	}

	/** Moves down the list to this entry and opens its rows. */
	private static void pick(int entry) throws Exception {
		for (int i = 0; i < entry; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	/** The rows the table menu shows: those not hidden or disabled. */
	private static List<String> menu() {
		List<String> rows = new java.util.ArrayList<String>();
		boolean[] enabled = (boolean[]) Game.get(canvas, "enabled");
		for (int i = 0; i < (Integer) Game.get(canvas, "itemCount"); i++) {
			if (enabled[i]) {
				// labels and enabled share the menu's indexes.
				rows.add(labels().get(i));
			}
		}
		return rows;
	}

	/** The hand's end is shown: the pots are paid on both sides. */
	private static boolean ended() {
		return (Integer) Game.get(Game.table(), "round") == 4;
	}

	/** On the player's turn the server waits for it, so both sides hold the same chips. */
	private static void assertChipsMatch() {
		// rotation maps client seats to server seats: with rotation 2, client seat 0 is server
		// seat 2 and client seat 5 is server seat 1.
		int rotation = (Integer) Game.get(TableClient.getInstance(), "rotation");
		// Read under the server's lock so the seats cannot change between checks.
		synchronized (server) {
			Object[] seats = (Object[]) Game.get(Game.tableOf(server, "tess"), "seats");
			for (int i = 0; i < 6; i++) {
				Object seat = seats[(i + rotation) % 6];
				// A client seat is ready exactly where the server has a player.
				assertEquals(seat != null, dealer.seats[i].ready);
				if (seat != null) {
					assertEquals(Game.get(seat, "chips"), dealer.seats[i].limit);
				}
			}
		}
	}

	private static boolean seated(String name) {
		synchronized (server) {
			return Game.tableOf(server, name) != null;
		}
	}

	private static int count(boolean[] flags) {
		int n = 0;
		for (boolean f : flags) {
			// Counts the true flags.
			n += f ? 1 : 0;
		}
		return n;
	}

	private static List<String> labels() {
		return Arrays.asList((String[]) Game.get(canvas, "labels"));
	}

}
