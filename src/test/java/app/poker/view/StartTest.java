/*
 * Checks a fresh start: screen 0 with five rows and 500 cash, Options on screen 2, its help on
 * screen 4, and two Back presses leading to the main menu.
 */
package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheMainMenuAndMovesThroughIt() throws Exception {
		PokerCanvas canvas = Game.start();
		assertEquals(0, Game.screen());
		assertEquals(Arrays.asList("Reset Bankroll", "Single Player", "Multiplayer", "Options", "Quit"), Game.rows());
		assertEquals(500L, Game.get(canvas, "cash"));
		Game.choose("Options");
		assertEquals(2, Game.screen());
		Game.press(Game.HELP);
		assertEquals(4, Game.screen());
		assertTrue(Game.status().startsWith("Options"));
		Game.press(Game.BACK);
		Game.press(Game.BACK);
		assertEquals(0, Game.screen());
	}
}
