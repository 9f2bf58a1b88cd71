/*
 * Walks from the main menu through Options, Single Player, Casino Floor and a buy-in. On each
 * screen it presses the help key and checks that the shown text equals a classpath resource. At
 * the table the help key goes through tableKey instead, and the test expects the canvas to come
 * back on screen 38 with the table's help. help() saves the current screen before pressing, so it
 * must run while the screen that Back should restore is showing.
 */
package app.poker.view;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;

import org.junit.Test;

public class HelpTest {

	@Test
	public void rightSoftKeyOpensTheScreensHelpAndTheTablesHelp() throws Exception {
		PokerCanvas canvas = Game.start();
		help("/help_main");
		Game.choose("Options");
		help("/help_options");
		Game.press(Game.BACK);
		Game.choose("Single Player");
		help("/help_games");
		Game.choose("Casino Floor");
		help("/help_ring");
		Game.choose("$200-$1000");
		help("/help_buyIn");
		Game.press(Game.FIRE);
		Game.play(Game::myTurn, null);
		Game.tableKey(Game.HELP);
		// The table's help is drawn on the canvas, not the table view, so the test waits for the
		// canvas to be shown.
		Game.waitFor(canvas::isShown, 20000);
		assertEquals(38, Game.screen());
		assertEquals(text("/help_table"), Game.status());
		Game.press(Game.BACK);
		Game.waitFor(() -> Game.table().isShown() && Game.myTurn(), 20000);
	}

	private static void help(String file) throws Exception {
		int screen = Game.screen();
		Game.press(Game.HELP);
		// Every help page is expected on screen 4, whichever screen opened it, and Back must
		// restore the saved screen.
		assertEquals(4, Game.screen());
		assertEquals(text(file), Game.status());
		Game.press(Game.BACK);
		assertEquals(screen, Game.screen());
	}

	private static String text(String file) throws Exception {
		StringBuilder text = new StringBuilder();
		// getResourceAsStream gives null for a missing resource, so a missing help file fails here
		// with a NullPointerException; bytes are decoded with the platform default charset.
		Reader in = new InputStreamReader(HelpTest.class.getResourceAsStream(file));
		for (int c; (c = in.read()) != -1;) {
			text.append((char) c);
		}
		return text.toString();
	}
}
