package app.poker.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cards.Card;
import app.cards.CardDeck;

import com.ralvidor.poker.BettingStrategy;
import com.ralvidor.poker.CardUtil;
import com.ralvidor.poker.OpponentModel;
import com.ralvidor.poker.PokerDealer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ai* cases run first, by name: once the game runs, its thread shares the evaluator's counts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CashTableTest {

	private PokerDealer dealer;
	private TableView table;
	/**
	 * -2 matches no dealer seat, so showdown() counts nothing until a turn of the current hand has
	 * recorded its dealer; it goes back to -2 after each counted showdown, so each hand is counted
	 * at most once.
	 */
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
		// The starting cash of 500, less the 400 buy-in, leaves 100.
		assertEquals(100L, Game.get(canvas, "cash"));
		Game.play(Game::myTurn, null);
		assertEquals(0, dealer.mode);
		for (int seat = 0; seat < 6; seat++) {
			assertTrue(dealer.seats[seat].ready && dealer.holeCards[seat][1] != null);
		}
		// Raise: Up moves the bet by its step, a typed amount below the minimum is clamped to it;
		// turns where the chips left after the call can't cover two steps are folded
		BetSlider bet = (BetSlider) Game.get(table, "betSlider");
		// Only turns that can take a bet of twice the minimum end this loop, so that the Up press
		// below has room.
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
		// Read before FIRE so that the wait can check that the stack dropped by exactly the call
		// plus the minimum bet: for example, 400 chips, a call of 10 and a minimum of 20 leave
		// 370.
		int chips = dealer.seats[0].limit, call = ((int[]) Game.get(dealer, "pending"))[0];
		Game.tableKey(Game.FIRE);
		Game.waitFor(() -> dealer.seats[0].limit == chips - call - bet.minValue, 5000);
		// small bets are called, larger ones folded, until both were done and hands were shown down
		Game.play(() -> showdown() && calls > 0 && folds > 0, () -> {
			int toCall = ((int[]) Game.get(dealer, "pending"))[0];
			handDealer = dealer.dealerSeat;
			// Recorded on each own turn, with the top pot included, and checked at the showdown
			// against the total without it.
			total = chipsInPlay(true);
			if (toCall > 30) {
				folds++;
				Game.fold();
				Game.waitFor(() -> dealer.seats[0].folded, 5000);
			} else {
				// A check has nothing to call, so it counts as neither a call nor a fold.
				calls += toCall > 0 ? 1 : 0;
				Game.tableKey(Game.FIRE);
			}
			return true;
		});
		Game.tableKey(Game.BACK);
		Game.waitFor(canvas::isShown, 20000);
		// After leaving, "Continue" is the first row, and choosing it below must bring the running
		// table back.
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

	/** Hand ratings: suited ace to five, a low straight with a hole ace, a flopped royal flush. */
	@Test
	public void aiRatesHands() throws Exception {
		assertEquals(CardUtil.STRAIGHT_FLUSH | 5, CardUtil.evaluate(cards(0x0e, 0x02), cards(0x03, 0x04, 0x05, 0x1d, 0x29), false));
		// with hole card restrictions: the hole ace is in the low straight, and with a hole three both are
		assertEquals(CardUtil.STRAIGHT | 5 | 1 << 8, CardUtil.evaluate(cards(0x1e, 0x2d), cards(0x02, 0x13, 0x24, 0x35, 0x09), true));
		assertEquals(CardUtil.STRAIGHT | 5 | 2 << 8, CardUtil.evaluate(cards(0x1e, 0x23), cards(0x02, 0x14, 0x25, 0x39, 0x0d), true));
		// no turn card beats a royal flush
		BettingStrategy ai = create(BettingStrategy.class.getDeclaredConstructor(int.class), 500);
		ai.beginRound(1, cards(0x0e, 0x0d), cards(0x0c, 0x0b, 0x0a, 0, 0));
		assertEquals(0, Game.get(ai, "expectedValue"));
	}

	/** Opponent stats: a seat's path ends at the first round it did not act in; they load from short reads. */
	@Test
	public void aiKeepsOpponentStats() throws Exception {
		OpponentModel model = create(OpponentModel.class.getDeclaredConstructor());
		// seat 1 calls before the flop, the others are all in, and its hand ranks 20; the next hand it
		// calls on every street and ranks 40; a call before the flop then predicts their mean
		for (int hand = 1; hand <= 3; hand++) {
			for (int street = 0; street < (hand == 2 ? 4 : 1); street++) {
				model.updateStats(street, null);
				model.recordAction(1, 1, 10, 100);
			}
			model.updateStats(hand == 3 ? 1 : 4, new int[] { 0, hand * 20, 0, 0, 0, 0 });
		}
		assertEquals(30, model.predictStrength(1));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		model.save(new DataOutputStream(saved));
		OpponentModel loaded = create(OpponentModel.class.getDeclaredConstructor());
		// Reads of at most one byte make load cope with short reads; the round trip must then give
		// the same bytes.
		loaded.load(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(saved.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		loaded.save(new DataOutputStream(again));
		assertArrayEquals(saved.toByteArray(), again.toByteArray());
	}

	@Test
	public void decksShuffleApartAndDealAgainAfterReset() {
		// two decks shuffled in the same millisecond still come out in different orders
		CardDeck one = CardDeck.create(1, 0), two = CardDeck.create(1, 0);
		one.shuffle();
		two.shuffle();
		boolean apart = false;
		// One position that differs in all 52 is enough to show the orders differ.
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

	private static <T> T create(Constructor<T> constructor, Object... args) throws Exception {
		// These constructors are not public.
		constructor.setAccessible(true);
		return constructor.newInstance(args);
	}

	/** Cards from their values (suit in bits 4-5, rank in 0-3); 0 for none. */
	private static Card[] cards(int... values) {
		Card[] cards = new Card[values.length];
		for (int i = 0; i < values.length; i++) {
			// Zero becomes null, as for board cards not yet dealt.
			cards[i] = values[i] == 0 ? null : new Card((byte) values[i]);
		}
		return cards;
	}

	/** At a showdown of two or more hands: each hand is named, the best wins, the pot is paid. */
	private boolean showdown() throws Exception {
		Thread worker = (Thread) Game.get(dealer, "worker");
		// A hand is checked only at round 4, with two or more hands shown, while the dealer's
		// thread pauses in a timed wait, and only if a turn of this hand recorded its dealer.
		if ((Integer) Game.get(table, "round") != 4 || !(Boolean) Game.get(table, "multiShowdown")
				|| worker == null || worker.getState() != Thread.State.TIMED_WAITING || handDealer != dealer.dealerSeat) {
			return false;
		}
		handDealer = -2;
		String[] labels = (String[]) Game.get(table, "playerBets");
		boolean[] shown = (boolean[]) Game.get(table, "showdown");
		boolean[] winners = (boolean[]) Game.get(table, "winners");
		int best = 0;
		for (int seat = 0; seat < 6; seat++) {
			// Only seats still in the game and shown are named and ranked.
			if (shown[seat] && dealer.seats[seat].ready) {
				int rank = CardUtil.evaluate(dealer.holeCards[seat], dealer.boardCards, false);
				StringBuffer name = new StringBuffer();
				CardUtil.describe(rank, name, true);
				assertEquals(name.toString(), labels[seat]);
				best = Math.max(best, rank);
			}
		}
		for (int seat = 0; seat < 6; seat++) {
			// Winners may tie, but each must hold the best rank.
			assertTrue(!winners[seat] || CardUtil.evaluate(dealer.holeCards[seat], dealer.boardCards, false) == best);
		}
		// the pot on show is paid to its winners and not yet cleared: count it once
		assertEquals(total, chipsInPlay(false));
		// True only from the second counted showdown on.
		return ++showdowns > 1;
	}

	private long chipsInPlay(boolean topPot) {
		long sum = 0;
		for (int seat = 0; seat < 6; seat++) {
			sum += dealer.seats[seat].ready ? dealer.seats[seat].limit : 0;
		}
		// With topPot false the loop starts one below potCount, so the pot being paid is not
		// counted twice.
		for (int pot = topPot ? dealer.potCount : dealer.potCount - 1; pot >= 0; pot--) {
			sum += dealer.potAmounts[pot];
		}
		return sum;
	}
}
