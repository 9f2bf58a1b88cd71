package app.poker.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cards.Card;
import app.cards.CardDeck;

import com.ralvidor.poker.CardUtil;
import com.ralvidor.poker.PokerDealer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CashTableTest {

	private PokerDealer dealer;
	private TableView table;
	private int calls, folds, showdowns, handDealer = -2;
	private long total;

	@Test
	public void buysInPlaysHandsToShowdownAndLeaves() throws Exception {
		PokerCanvas canvas = Game.start();
		dealer = Game.dealer();
		table = Game.table();
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		assertEquals(Arrays.asList("$200-$1000"), Game.rows());
		assertEquals("High Score: $0", Game.status());
		Game.choose("$200-$1000");
		BetSlider buyIn = (BetSlider) Game.get(canvas, "buyInDialog");
		assertEquals(Arrays.asList(200, 500, 500), Arrays.asList(buyIn.minValue, buyIn.maxValue, buyIn.value));
		Game.press(Game.LEFT);
		assertEquals(400, buyIn.value);
		Game.press(Game.FIRE);
		assertEquals(100L, Game.get(canvas, "cash"));
		Game.play(Game::myTurn, null);
		assertEquals(0, dealer.mode);
		for (int seat = 0; seat < 6; seat++) {
			assertTrue(dealer.seats[seat].ready && dealer.holeCards[seat][1] != null);
		}
		// Raise: Up moves the bet by its step, a typed amount below the minimum is clamped to it;
		// turns where the chips left after the call can't cover two steps are folded
		BetSlider bet = (BetSlider) Game.get(table, "betSlider");
		Game.play(() -> Game.myTurn() && bet.minValue > 0 && bet.maxValue >= bet.minValue * 2, () -> {
			Game.fold();
			Game.waitFor(() -> dealer.seats[0].folded, 5000);
			return true;
		});
		Game.tableKey(Game.RIGHT);
		Game.tableKey(Game.UP);
		assertEquals(bet.minValue * 2, bet.value);
		Game.tableKey(Canvas.KEY_STAR);
		Game.tableKey(Canvas.KEY_NUM1);
		Game.tableKey(Canvas.KEY_STAR);
		assertEquals(bet.minValue, bet.value);
		int chips = dealer.seats[0].limit, call = ((int[]) Game.get(dealer, "pending"))[0];
		Game.tableKey(Game.FIRE);
		Game.waitFor(() -> dealer.seats[0].limit == chips - call - bet.minValue, 5000);
		// small bets are called, larger ones folded, until both were done and hands were shown down
		Game.play(() -> showdown() && calls > 0 && folds > 0, () -> {
			int toCall = ((int[]) Game.get(dealer, "pending"))[0];
			handDealer = dealer.dealerSeat;
			total = chipsInPlay(true);
			if (toCall > 30) {
				folds++;
				Game.fold();
				Game.waitFor(() -> dealer.seats[0].folded, 5000);
			} else {
				calls += toCall > 0 ? 1 : 0;
				Game.tableKey(Game.FIRE);
			}
			return true;
		});
		Game.tableKey(Game.BACK);
		Game.waitFor(canvas::isShown, 20000);
		assertEquals("Continue", Game.rows().get(0));
		Game.choose("Single Player");
		Game.choose("Casino Floor");
		StringBuffer high = new StringBuffer("High Score: ");
		ImageUtil.appendAmount(high, dealer.getChips());
		assertEquals(high.toString(), Game.status());
		Game.home();
		Game.choose("Continue");
		Game.waitFor(() -> table.isShown() && dealer.running, 20000);
	}

	/** At a showdown of two or more hands: each hand is named, the best wins, the pot is paid. */
	private boolean showdown() throws Exception {
		Thread worker = (Thread) Game.get(dealer, "worker");
		if ((Integer) Game.get(table, "turnSeat") != 4 || !(Boolean) Game.get(table, "multiShowdown")
				|| worker == null || worker.getState() != Thread.State.TIMED_WAITING || handDealer != dealer.dealerSeat) {
			return false;
		}
		handDealer = -2;
		String[] labels = (String[]) Game.get(table, "playerBets");
		boolean[] shown = (boolean[]) Game.get(table, "showdown");
		boolean[] winners = (boolean[]) Game.get(table, "winners");
		int best = 0;
		for (int seat = 0; seat < 6; seat++) {
			if (shown[seat] && dealer.seats[seat].ready) {
				int rank = CardUtil.evaluate(dealer.holeCards[seat], dealer.boardCards, false);
				StringBuffer name = new StringBuffer();
				CardUtil.describe(rank, name, true);
				assertEquals(name.toString(), labels[seat]);
				best = Math.max(best, rank);
			}
		}
		for (int seat = 0; seat < 6; seat++) {
			assertTrue(!winners[seat] || CardUtil.evaluate(dealer.holeCards[seat], dealer.boardCards, false) == best);
		}
		// the pot on show is paid to its winners and not yet cleared: count it once
		assertEquals(total, chipsInPlay(false));
		return ++showdowns > 1;
	}

	@Test
	public void decksShuffleApartAndDealAgainAfterReset() {
		// two decks shuffled in the same millisecond still come out in different orders
		CardDeck one = CardDeck.create(1, 0), two = CardDeck.create(1, 0);
		one.shuffle();
		two.shuffle();
		boolean apart = false;
		for (int card = 0; card < 52; card++) {
			apart |= one.deal().getValue() != two.deal().getValue();
		}
		assertTrue(apart);
		// a used-up deck reset for a new round deals all 52 cards again, each once
		one.reset(true);
		assertEquals(52, one.remaining());
		Set<Byte> dealt = new HashSet<>();
		for (Card card = one.deal(); card != null; card = one.deal()) {
			dealt.add(card.getValue());
		}
		assertEquals(52, dealt.size());
	}

	private long chipsInPlay(boolean topPot) {
		long sum = 0;
		for (int seat = 0; seat < 6; seat++) {
			sum += dealer.seats[seat].ready ? dealer.seats[seat].limit : 0;
		}
		for (int pot = topPot ? dealer.potCount : dealer.potCount - 1; pot >= 0; pot--) {
			sum += dealer.potAmounts[pot];
		}
		return sum;
	}
}
