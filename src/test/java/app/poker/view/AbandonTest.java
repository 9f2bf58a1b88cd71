/*
 * Checks that choosing a cash table while a game is still in progress brings up an abandon prompt.
 * Answering No keeps the running game, with the menu cash still 0 and the dealer busy. Answering
 * Yes returns the dealer's chips to cash and leaves the dealer idle.
 */
package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbandonTest {

	@Test
	public void anotherGameAsksToAbandonTheOneInProgress() throws Exception {
		PokerCanvas canvas = Game.start();
		Game.buyInAndLeave("Single Player", "Casino Floor", "$200-$1000");
		// The chips held at the table are read before the prompt, so the test can check that Yes
		// moves exactly this amount into cash.
		long chips = Game.dealer().getChips();
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("$200-$1000");
		assertEquals(12, Game.screen());
		assertEquals("Abandon the game in progress?", Game.status());
		Game.choose("No");
		// No leaves the prompt for an earlier menu screen, not the buy-in screen.
		assertTrue(Game.screen() < 12);
		assertEquals(0L, Game.get(canvas, "cash"));
		assertFalse(Game.dealer().isIdle());
		Game.home();
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("$200-$1000");
		Game.choose("Yes");
		assertEquals(11, Game.screen());
		assertEquals(chips, Game.get(canvas, "cash"));
		assertTrue(Game.dealer().isIdle());
		// a tournament's chips are not money: abandoning it leaves the cash after the buy-in
		Game.set(canvas, "cash", 2000L);
		Game.home();
		Game.buyInAndLeave("Single Player", "Casino Floor", "Tournaments", "15 Tables");
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("$200-$1000");
		Game.choose("Yes");
		assertEquals(1000L, Game.get(canvas, "cash"));
	}
}
