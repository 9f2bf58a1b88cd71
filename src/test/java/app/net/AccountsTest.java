package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.poker.view.Game;
import app.poker.view.PokerCanvas;
import app.ui.MultiTapTextField;
import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.GameServer;

/** The account jobs from the Multiplayer menu against the stand-in game server. */
public class AccountsTest {

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binds a free port and releases it at once, so GameServer can listen on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		GameServer.start(port);
		// One game for the class: every test drives the same screens and the same Connection.
		Game.start();
	}

	private static void useServer(int serverPort) {
		Connection.getInstance().setGameServer("socket://localhost:" + serverPort);
	}

	@Test
	public void createLogoutLoginAndTellAFriend() throws Exception {
		// Set in each test, because another test points the shared Connection at a closed port.
		useServer(port);
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Login");
		Game.choose("Create Account");
		assertEquals(34, Game.screen());
		Game.type(0, "bob");
		Game.type(1, "pw");
		Game.type(2, "bob@home");
		Game.choose("Create Account");
		assertEquals(35, Game.screen());
		assertEquals("Logout", Game.rows().get(3));
		assertTrue(Connection.getInstance().isLoggedIn());
		assertEquals(17, headsUpList());

		// A tell-a-friend request carries one string, so the login made above stays in place.
		Game.choose("Tell Friend");
		Game.type(0, "ann");
		Game.choose("Submit");
		assertEquals("Invalid Email", Game.status());
		Game.press(Game.BACK);
		Game.type(0, "@x");
		Game.choose("Submit");
		assertEquals(35, Game.screen());

		Game.choose("Logout");
		Game.choose("Yes");
		assertEquals(35, Game.screen());
		assertEquals("Login", Game.rows().get(0));
		assertFalse(Connection.getInstance().isLoggedIn());

		// the login screen shows the saved name and password; a wrong password is refused
		Game.choose("Login");
		Game.type(1, "x");
		Game.choose("Login");
		assertEquals("Invalid name/password combination", Game.status());
		Game.press(Game.BACK);
		// back on the login screen the saved password stands again
		Game.choose("Login");
		assertEquals(35, Game.screen());
		assertTrue(Connection.getInstance().isLoggedIn());
		// table requests reach the server after logging in again
		assertEquals(17, headsUpList());
	}

	/** Multiplayer > Tables > Heads Up > AI Players, back to Multiplayer: the list's screen. */
	private static int headsUpList() throws Exception {
		Game.choose("Tables");
		Game.choose("Heads Up");
		Game.choose("AI Players");
		int list = Game.screen();
		Game.backTo(35);
		return list;
	}

	@Test
	public void loginWithNoServerCannotConnect() throws Exception {
		int closed;
		// A port just released, with nothing listening on it.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		useServer(closed);
		// Without this an open socket would be reused and no connect attempted.
		Connection.getInstance().close();
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Login");
		Game.choose("Login");
		assertEquals("Unable to connect to the server, please try again", Game.status());
	}

	@Test
	public void aNameFilledByItsLastTapsEndsInTheCycledLetter() throws Exception {
		Game.home();
		Game.choose("Multiplayer");
		Game.choose("Login");
		Game.choose("Create Account");
		// The field may still hold text from an earlier test.
		Game.clear(0);
		// 16 letters fill the field: the last, e, is the second tap on key 3
		Game.type(0, "adadadadadadadae");
		// Read before the field is cleared again for the tests that follow.
		String name = ((MultiTapTextField[]) Game.get(PokerCanvas.getInstance(), "actionButtons"))[0].getText();
		Game.clear(0);
		assertEquals("adadadadadadadae", name);
	}
}
