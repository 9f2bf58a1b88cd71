/*
 * Checks Reset Bankroll twice. After a buy-in and leave, both record stores exist, and the reset
 * asks for confirmation. Yes goes to screen 0 with cash 500, no Continue row and no stores. In the
 * second part a 1 Table tournament takes all the money, and the reset happens without the
 * question.
 */
package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResetBankrollTest {

	@Test
	public void resetPutsCashBackToFiveHundredAndDeletesTheRecords() throws Exception {
		PokerCanvas canvas = Game.start();
		Game.choose("Options");
		Game.press(Game.BACK);
		Game.buyInAndLeave("Single Player", "Casino Floor", "$200-$1000");
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives the names in no set order, so they are sorted before the
		// comparison.
		Arrays.sort(stores);
		assertEquals(Arrays.asList("local_game", "settings"), Arrays.asList(stores));
		Game.choose("Reset Bankroll");
		assertEquals("All games will be lost! Start Over?", Game.status());
		Game.choose("Yes");
		assertEquals(0, Game.screen());
		assertEquals(500L, Game.get(canvas, "cash"));
		assertFalse(Game.rows().contains("Continue"));
		// MIDP's listRecordStores returns null, not an empty array, when the suite has no stores
		// left.
		assertNull(RecordStore.listRecordStores());
		// with no money left (all of it paid as a tournament's entry) it resets at once
		Game.set(canvas, "cash", 2000L);
		Game.buyInAndLeave("Single Player", "Casino Floor", "Tournaments", "1 Table");
		assertEquals("Continue", Game.rows().get(0));
		// With no cash left, no confirmation screen comes up; the canvas goes straight to screen
		// 0.
		Game.choose("Reset Bankroll");
		assertEquals(0, Game.screen());
		assertEquals(500L, Game.get(canvas, "cash"));
		assertFalse(Game.rows().contains("Continue"));
	}
}
