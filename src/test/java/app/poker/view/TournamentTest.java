/*
 * Plays tournaments from a 3000 bankroll. World Series is refused below 10000. A 1 Table
 * tournament is won by forcing the five opponents out, and its prize is checked. A 15 Tables
 * tournament is then played until the blinds rise. Last, a new 1 Table tournament puts all six
 * players all in and checks that the hand still deals the whole board.
 */
package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvidor.poker.PokerDealer;

import java.util.Arrays;

import org.junit.Test;

public class TournamentTest {

	@Test
	public void winsAOneTableTournamentThenPlaysFifteenTables() throws Exception {
		PokerCanvas canvas = Game.start();
		PokerDealer dealer = Game.dealer();
		TableView table = Game.table();
		Game.set(canvas, "cash", 3000L);
		Game.choose("Options");
		Game.choose("Animations On");
		Game.choose("Turbo Off");
		Game.home();
		Game.choose("Single Player");
		Game.choose("World Series");
		assertEquals(15, Game.screen());
		assertEquals("You need $10,000 to join the World Series", Game.status());
		Game.press(Game.BACK);
		Game.choose("Casino Floor");
		Game.choose("Tournaments");
		Game.choose("1 Table");
		Game.press(Game.FIRE);
		// 3000 less the 1 Table entry leaves 1000, so that entry costs 2000.
		assertEquals(1000L, Game.get(canvas, "cash"));
		Game.play(Game::myTurn, null);
		assertEquals(1, dealer.mode);
		assertEquals(Arrays.asList(1, 1), Arrays.asList(Game.get(table, "dayNumber"), Game.get(table, "dayTotal")));
		// the five opponents run out of chips: the player takes the pot and first place
		for (int seat = 1; seat < 6; seat++) {
			// A zero limit with folded set takes each opponent out; seats 1 to 5 are the others.
			dealer.seats[seat].limit = 0;
			dealer.seats[seat].folded = true;
		}
		// The second argument presses Fire each time play calls it, which clears the notices until
		// showingNotice is set.
		Game.play(() -> (Boolean) Game.get(table, "showingNotice"), () -> {
			Game.tableKey(Game.FIRE);
			return true;
		});
		assertEquals(Arrays.asList("You Win!", "1st Place", "$8000"), Arrays.asList(Game.message(0), Game.message(1), Game.message(2)));
		Game.play(canvas::isShown, null);
		// The 8000 prize plus the 1000 left gives 9000.
		assertEquals(9000L, Game.get(canvas, "cash"));
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("Tournaments");
		assertEquals("High Score: Day #1 Place 1", Game.status());
		// 15 tables: 90 players; one leaves; the blinds rise after 24 hands
		Game.choose("15 Tables");
		Game.press(Game.FIRE);
		// 9000 less a 1000 entry.
		assertEquals(8000L, Game.get(canvas, "cash"));
		Game.play(Game::myTurn, null);
		assertEquals(Arrays.asList(90, 1, 3), Arrays.asList(Game.get(table, "playersLeft"), Game.get(table, "dayNumber"),
				Game.get(table, "dayTotal")));
		dealer.seats[1].limit = 0;
		dealer.seats[1].folded = true;
		// The player folds each hand until the first message reads Level 2.
		Game.play(() -> "Level 2".equals(Game.message(0)), Game::fold);
		assertEquals("Blinds 50/100", Game.message(1));
		assertTrue((Integer) Game.get(table, "playersLeft") < 90);
		// a new 1 table tournament where all six are all in: the five others have no chips left and
		// the player calls with his last; the hand is played out
		Game.play(Game::myTurn, null);
		Game.tableKey(Game.BACK);
		Game.waitFor(canvas::isShown, 20000);
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		Game.choose("Tournaments");
		Game.choose("1 Table");
		Game.choose("Yes");
		Game.press(Game.FIRE);
		Game.play(Game::myTurn, null);
		for (int seat = 1; seat < 6; seat++) {
			dealer.seats[seat].limit = 0;
			// Unlike before, these seats stay in the hand, so with no chips left they are all in.
			dealer.seats[seat].folded = false;
		}
		// The player's limit becomes pending[0], so his call on Fire spends exactly his last
		// chips.
		dealer.seats[0].limit = ((int[]) Game.get(dealer, "pending"))[0];
		Game.tableKey(Game.FIRE);
		// A non-null fifth board card shows the hand was dealt to the river, although no one could
		// act.
		Game.play(() -> dealer.boardCards[4] != null, null);
	}
}
