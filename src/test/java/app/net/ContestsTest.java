/*
 * Drives the Multiplayer contest and score menus through the Game helpers against a GameServer on
 * a free local port, then checks screen numbers, the names and numbers TableClient received, the
 * cash and the dealer's state. The canvas, the client and the one account, cleo, are set up once
 * and shared by every test. Before each test any contest left open is quit, so the tests start
 * outside a contest whatever order they run in.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.poker.view.Game;
import app.poker.view.PokerCanvas;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.GameServer;

/** The contest and score jobs from Multiplayer > Contests and Send/View Scores against the stand-in. */
public class ContestsTest {

	/**
	 * Both are set once in start() and reused by every test.
	 */
	private static PokerCanvas canvas;
	private static TableClient client;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so the
		// server can listen on that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GameServer.start(port);
		canvas = Game.start();
		client = TableClient.getInstance();
		// This must come before createAccount, because the account request opens its socket to
		// this address.
		Connection.getInstance().setGameServer("socket://localhost:" + port);
		// The ranking lists in the score tests expect this name.
		Game.createAccount("cleo");
		assertTrue(Connection.getInstance().isLoggedIn());
	}

	@Before
	public void leaveContest() throws Exception {
		// A joined contest carries over between tests, so it is quit here through the same menu a
		// player would use.
		if (inContest()) {
			contests();
			if (!onlineMode()) {
				Game.select(4);
				Game.press(Game.FIRE);
			}
			Game.choose("Quit");
			Game.choose("Yes");
		}
	}

	private static boolean inContest() {
		// Read by reflection from the canvas's own field.
		return (Boolean) Game.get(canvas, "inContest");
	}

	private static boolean onlineMode() {
		return (Boolean) Game.get(canvas, "onlineMode");
	}

	private static void contests() throws Exception {
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Contests");
		assertEquals(30, Game.screen());
	}

	/** Opens the list row and chooses one of its actions. */
	private static void openRow(int row, String action) throws Exception {
		// Each DOWN moves one row, so row 0 opens the top row with FIRE alone.
		for (int i = 0; i < row; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.choose(action);
	}

	private static void joinPublic(int row) throws Exception {
		contests();
		Game.choose("Join Public");
		openRow(row, "Join");
		// 48 is the screen that shows the joined message.
		assertEquals(48, Game.screen());
	}

	/** Buys in at the first cash table and leaves the table for the menu, the game left running. */
	private static void playCashTable(String game) throws Exception {
		Game.home();
		Game.choose(game);
		Game.choose("Casino Floor");
		Game.choose("$200-$1000");
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.table().isShown(), 10000);
		Game.tableKey(Game.BACK);
		Game.waitFor(() -> canvas.isShown() && Game.screen() == 0, 10000);
		assertFalse(Game.dealer().isIdle());
	}

	@Test
	public void joinPublicStopsTheLocalGameAndStartsContestPlay() throws Exception {
		// A local cash game is left running, so the test can check that joining idles the dealer
		// and swaps in the contest's cash.
		playCashTable("Single Player");
		contests();
		Game.choose("Join Public");
		assertEquals(32, Game.screen());
		assertEquals(Arrays.asList("daily", "weekly"), Arrays.asList(client.names));
		// up from the opened row's actions and FIRE closes the row: nothing is joined
		Game.press(Game.FIRE);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(32, Game.screen());
		assertFalse(inContest());
		openRow(1, "Join");
		assertEquals(48, Game.screen());
		assertTrue(Game.status().startsWith("You just joined the weekly contest!"));
		assertTrue(Game.dealer().isIdle());
		// 10000 is the weekly contest's starting cash as the server sends it.
		assertEquals(10000L, Game.cash());
		Game.home();
		assertEquals(Arrays.asList("Reset Bankroll", "Contest Play", "Multiplayer", "Options", "Quit"), Game.rows());
	}

	@Test
	public void privateContestNeedsItsPassword() throws Exception {
		// the server's error shows, not that of a refused account request before it
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Tell Friend");
		Game.type(0, "zz");
		Game.choose("Submit");
		assertEquals("Invalid Email", Game.status());
		contests();
		Game.choose("Private Contest");
		Game.type(0, "club");
		Game.type(1, "xx");
		Game.choose("Find");
		assertEquals("Invalid name/password combination", Game.status());
		Game.press(Game.BACK);
		Game.type(0, "club");
		Game.type(1, "club");
		Game.choose("Find");
		assertEquals(32, Game.screen());
		assertEquals(Arrays.asList("club"), Arrays.asList(client.names));
		Game.press(Game.FIRE);
		assertEquals(Arrays.asList("Join"), Game.rows());
		Game.choose("Join");
		assertTrue(Game.status().startsWith("You just joined the club contest!"));
		// The club contest starts with 5000, unlike the 10000 of the weekly one.
		assertEquals(5000L, Game.cash());
	}

	@Test
	public void prizesFromTheListAndOfTheContest() throws Exception {
		contests();
		Game.choose("Join Public");
		openRow(0, "Prizes");
		assertEquals(41, Game.screen());
		// Row 0 is the daily contest; after joining the weekly one, Prizes & Dates shows that
		// contest's larger prizes.
		assertEquals(Arrays.asList("1st: 5000", "2nd: 2000", "3rd: 1000"), Arrays.asList(client.names));
		Game.press(Game.BACK);
		assertEquals(32, Game.screen());
		assertEquals(Arrays.asList("daily", "weekly"), Arrays.asList(client.names));
		Game.press(Game.BACK);
		Game.press(Game.BACK);
		joinPublic(1);
		contests();
		Game.choose("Prizes & Dates");
		assertEquals(41, Game.screen());
		assertEquals(Arrays.asList("1st: 50000", "2nd: 20000", "3rd: 10000"), Arrays.asList(client.names));
	}

	@Test
	public void submitSendsTheContestCashAndShowsTheRanking() throws Exception {
		joinPublic(0);
		contests();
		Game.choose("Submit");
		assertEquals(31, Game.screen());
		// names holds the rank label and the player; intValues holds rank 1 and the score 1000
		// reported back.
		assertEquals(Arrays.asList("Your Rank: ", "cleo"), Arrays.asList(client.names));
		assertEquals(1, client.intValues[0]);
		assertEquals(1000, client.intValues[1]);
	}

	@Test
	public void pauseAndResumeSwapContestAndLocalGames() throws Exception {
		// Recorded before joining, so pausing the contest can be checked to bring back exactly
		// this game.
		long local = Game.cash();
		boolean localIdle = Game.dealer().isIdle();
		joinPublic(1);
		playCashTable("Contest Play");
		long contest = Game.cash();
		contests();
		// The row's label carries the contest's name after the colon, and it turns into Resume
		// once paused.
		Game.choose("Pause:weekly");
		assertEquals(Arrays.asList("Resume:weekly"), Game.rows());
		assertEquals(local, Game.cash());
		assertEquals(localIdle, Game.dealer().isIdle());
		Game.choose("Resume:weekly");
		assertEquals(contest, Game.cash());
		assertFalse(Game.dealer().isIdle());
		Game.home();
		// With a contest resumed, the main menu's third row is Contest Play.
		assertEquals("Contest Play", Game.rows().get(2));
	}

	@Test
	public void quitBringsTheLocalGameBack() throws Exception {
		long local = Game.cash();
		boolean localIdle = Game.dealer().isIdle();
		joinPublic(0);
		contests();
		Game.choose("Quit");
		assertEquals(37, Game.screen());
		Game.choose("Yes");
		assertEquals(30, Game.screen());
		assertFalse(inContest());
		assertEquals(local, Game.cash());
		assertEquals(localIdle, Game.dealer().isIdle());
		assertEquals(Arrays.asList("Join Public", "Private Contest"), Game.rows());
	}

	@Test
	public void sendScoresShowsTheRanking() throws Exception {
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Send/View Scores");
		assertEquals(33, Game.screen());
		assertEquals(Arrays.asList("Your Rank: ", "cleo"), Arrays.asList(client.names));
		assertEquals(1L, client.longValues[0]);
		// The score sent counts the cash plus the chips at the table while the dealer is running,
		// as long values rather than ints.
		assertEquals(Game.cash() + (Game.dealer().isIdle() ? 0 : Game.dealer().getChips()), client.longValues[1]);
	}
}
