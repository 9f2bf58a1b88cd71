// Stand-in for the game server, which cannot be had here: one table, its seats and the hands it
// deals. The hand is kept exactly the way PokerDealer (mode 2) keeps it, so chip counts match.
package stubs;

import app.cards.Card;
import app.cards.CardDeck;
import com.ralvidor.poker.CardUtil;
import java.util.*;

class Table implements Runnable {
	static class Seat {
		String name;
		GameServer.Conn conn; // null for an AI seat, or once its player has gone
		boolean ai, folded, leaving, foldNow, kicked;
		int chips, act = -1, amount, preHand = -1, preStreet, preAct;

		Seat(String name, GameServer.Conn conn, int chips) {
			this.name = name;
			this.conn = conn;
			this.chips = chips;
			ai = conn == null;
		}
	}

	static final String[] AI_NAMES = { "Ann", "Bob", "Cleo", "Dave", "Edna", "Finn", "Gus", "Hal" };

	final GameServer g;
	final int id, min, max, bb;
	final String name, pass, host;
	final boolean hu, priv, preset;
	boolean ai, used, dead;
	final Seat[] seats = new Seat[6];
	final List<GameServer.Conn> viewers = new ArrayList<>();
	final List<Seat> queue = new ArrayList<>(); // sitters waiting for the hand's end or a free seat
	final Set<String> banned = new HashSet<>();

	// the running hand, named as in PokerDealer (two spare slots: six all-ins would overflow it)
	int handId = -1, street, dealer = -1, acting = -1, last, roundsLeft, active, potCount;
	final int[] pending = new int[6], contrib = new int[6], potLevel = new int[6];
	final int[] potLevels = new int[8], potAmounts = new int[8];
	final Card[][] hole = new Card[6][2];
	final Card[] board = new Card[5];

	Table(GameServer g, int id, String name, String pass, int min, int max, int bb, boolean hu,
			boolean ai, boolean priv, boolean preset, String host) {
		this.g = g; this.id = id; this.name = name; this.pass = pass; this.min = min; this.max = max;
		this.bb = bb; this.hu = hu; this.ai = ai; this.priv = priv; this.preset = preset; this.host = host;
	}

	int[] slots() {
		return hu ? new int[] { 0, 3 } : new int[] { 0, 1, 2, 3, 4, 5 };
	}

	int occupied() {
		int n = 0;
		for (Seat s : seats) if (s != null) n++;
		return n;
	}

	int free() { // seats empty now or at the hand's end
		int n = 0;
		for (int i : slots()) if (seats[i] == null || seats[i].leaving || seats[i].kicked) n++;
		return n;
	}

	int waiting() {
		return Math.max(0, queue.size() - free());
	}

	int seatNo(GameServer.Conn c) {
		for (int i = 0; i < 6; i++) if (seats[i] != null && seats[i].conn == c) return i;
		return -1;
	}

	Seat seatOf(GameServer.Conn c) {
		int i = seatNo(c);
		return i < 0 ? null : seats[i];
	}

	void bcast(byte[] b) { // table news, to viewers that have the table's picture
		for (GameServer.Conn c : viewers) if (c.synced) c.send(b);
	}

	void bcastHand(byte[] b) { // hand news, to viewers that saw this hand's 14
		for (GameServer.Conn c : viewers) if (c.hand == handId) c.send(b);
	}

	void send12(GameServer.Conn c, int i) {
		Seat s = seats[i];
		Integer r = c.acc == null ? null : c.acc.ratings.get(s.name);
		c.send(GameServer.pack("bbUIbz", 12, i, s.name, s.chips, r == null ? 5 : r, false));
	}

	void bcast12(int i) {
		for (GameServer.Conn c : viewers) if (c.synced) send12(c, i);
	}

	public void run() {
		synchronized (g) {
			try {
				while (!dead && !g.stopped) {
					boundary();
					if (!dead && occupied() >= 2 && !viewers.isEmpty()) {
						playHand();
						pause(3L * g.delayMs);
					} else g.wait(1000);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0 && !g.stopped; left = end - System.currentTimeMillis())
			g.wait(left);
		if (g.stopped) throw new InterruptedException();
	}

	/** Between hands: seats change only here, so every client's seats match the hand. */
	void boundary() {
		for (int i = 0; i < 6; i++) {
			Seat s = seats[i];
			if (s == null) continue;
			if (s.ai && !s.kicked) {
				if (s.chips < bb) { // AI seats buy in again
					s.chips = max;
					bcast12(i);
				}
			} else if (s.leaving || s.kicked || s.conn == null || s.chips < bb) {
				seats[i] = null;
				if (s.kicked) {
					bcast(GameServer.pack("bbb", 5, 1, i));
					if (s.conn != null && s.conn.synced) s.conn.send(GameServer.pack("bb", 11, i));
				} else bcast(GameServer.pack("bb", 11, i));
			}
		}
		queue.removeIf(q -> q.conn == null || q.conn.table != this);
		for (int i = 0; i < 6; i++)
			if (seats[i] != null && seats[i].ai && (!ai || queue.size() > free())) {
				seats[i] = null;
				bcast(GameServer.pack("bb", 11, i));
			}
		int target = hu ? 2 : 4, ais = 0;
		for (Seat s : seats) if (s != null && s.ai) ais++;
		for (int i : slots())
			if (ai && seats[i] == null && occupied() + queue.size() < target && ais++ < target - 1) {
				seats[i] = new Seat(aiName(), null, max);
				bcast12(i);
			}
		for (int i : slots())
			if (seats[i] == null && !queue.isEmpty()) {
				Seat s = seats[i] = queue.remove(0);
				if (s.conn.synced) s.conn.send(GameServer.pack("bb", 13, i));
				bcast12(i);
			}
		for (GameServer.Conn c : viewers)
			if (!c.synced) {
				c.synced = true;
				int me = seatNo(c);
				if (me >= 0) c.send(GameServer.pack("bb", 13, me));
				for (int i = 0; i < 6; i++) if (seats[i] != null) send12(c, i);
			}
		if (!preset && !priv && used && viewers.isEmpty()) {
			dead = true;
			g.tables.remove(this);
		}
	}

	String aiName() {
		for (String n : AI_NAMES) {
			boolean taken = false;
			for (Seat s : seats) taken |= s != null && s.name.equals(n);
			if (!taken) return n;
		}
		return "AI";
	}

	/** One hand, "One hand in mode 2" of protocol.md. */
	void playHand() throws InterruptedException {
		int d = dealer < 0 ? g.rnd.nextInt(6) : dealer;
		do d = (d + 1) % 6; while (seats[d] == null);
		dealer = d;
		handId = g.nextHand++;
		CardDeck deck = CardDeck.create(1, 0);
		deck.shuffle(); // seeded by the clock: a random burn keeps hands in the same millisecond apart
		for (int k = g.rnd.nextInt(20); k > 0; k--) deck.deal();
		Arrays.fill(board, null);
		Arrays.fill(potAmounts, 0);
		potCount = 0;
		for (int i = 0; i < 6; i++) {
			contrib[i] = potLevel[i] = 0;
			pending[i] = bb;
			if (seats[i] != null) {
				seats[i].folded = seats[i].foldNow = false;
				seats[i].act = -1;
			}
		}
		for (int j = 0; j < 2; j++)
			for (int k = 1; k <= 6; k++)
				if (seats[(d + k) % 6] != null) hole[(d + k) % 6][j] = deck.deal();
		for (GameServer.Conn c : viewers)
			if (c.synced) {
				int me = seatNo(c);
				c.hand = handId;
				c.send(GameServer.pack("bIbbb", 14, handId, d, me < 0 ? 0 : (int) hole[me][0].getValue(),
						me < 0 ? 0 : (int) hole[me][1].getValue()));
			}
		// PokerDealer.postBlinds
		int half = Math.max(1, bb >> 1);
		acting = nextSeat(d, false);
		blind(acting, half);
		pending[acting] = bb - half;
		acting = nextSeat(acting, false);
		blind(acting, bb);
		pending[acting] = 0;
		potLevels[0] = bb;
		acting = nextSeat(acting, false);
		last = acting;
		street = 0;
		round();
		for (int nb = 0; ++street < 4 && active >= 2;) {
			for (int k = street == 1 ? 3 : 1; k > 0; k--) {
				board[nb] = deck.deal();
				bcastHand(GameServer.pack("bb", 15, (int) board[nb++].getValue()));
			}
			round();
		}
		GameServer.Buf b = new GameServer.Buf();
		int n = 0;
		for (int i = 0; i < 6; i++)
			if (active > 1 && in(i)) {
				n++;
				b.p("bbb", i, (int) hole[i][0].getValue(), (int) hole[i][1].getValue());
			}
		pay(); // before 17: a client in the same JVM evaluates after 17, and CardUtil is not thread-safe
		bcastHand(new GameServer.Buf().p("bb", 17, n).p("R", b.toByteArray()).toByteArray());
		handId = -1;
	}

	boolean in(int i) {
		return seats[i] != null && !seats[i].folded;
	}

	void blind(int i, int x) {
		seats[i].chips -= x;
		potAmounts[0] += x;
		contrib[i] = x;
	}

	/** PokerDealer.nextSeat */
	int nextSeat(int seat, boolean allowLast) {
		for (int k = seat;;) {
			if (++seat == 6) seat = 0;
			if (seat == k) return -1;
			Seat s = seats[seat];
			if (s != null && !s.folded && (s.chips >= 1 || last == seat) && (s.chips >= 1 || seat != last || allowLast))
				return seat;
		}
	}

	void countActive() {
		active = 0;
		for (int i = 0; i < 6; i++) if (in(i)) active++;
	}

	/** PokerDealer.bettingRound, with the actions taken from the seats. */
	void round() throws InterruptedException {
		countActive();
		if (active < 2) return;
		if (acting == -1) {
			int m = 6;
			for (int j = 0; j < 6; j++) if (!in(j) || seats[j].chips < 1) m--;
			if (m < 2) return;
			acting = nextSeat(dealer, false);
			if (acting == -1) return;
			last = acting;
			roundsLeft = active - 1;
		}
		do {
			Seat s = seats[acting];
			if (seats[last] != null && seats[last].folded) last = acting;
			int[] a = decide(acting);
			int j = a[0], r = a[1];
			if (j > 0) {
				int paid = Math.min(pending[acting], s.chips);
				pending[acting] = 0;
				if (j == 2) {
					paid += r;
					last = acting;
					roundsLeft = active - 1;
					for (int p = 0; p < 6; p++) if (p != acting) pending[p] += r;
				}
				contrib[acting] += paid;
				s.chips -= paid;
				pots();
			} else {
				potLevel[acting] = -1;
				s.folded = true;
				active--;
			}
			bcastHand(GameServer.pack("bbbI", 21, acting, j, r));
			pending[acting] = 0;
			acting = nextSeat(acting, true);
			roundsLeft--;
		} while (last != acting && active > 1 && acting > -1);
		acting = -1;
	}

	/** The side pots, rebuilt as PokerDealer.bettingRound does after each call or raise. */
	void pots() {
		potCount = 0;
		for (int p = 0; p < 6; p++) if (in(p) && seats[p].chips == 0) potLevels[potCount++] = contrib[p];
		potLevels[potCount] = 0;
		for (int p = 0; p < 6; p++) if (contrib[p] > potLevels[potCount]) potLevels[potCount] = contrib[p];
		for (int p = 0; p < potCount; p++)
			for (int l = potCount - 1; l > p; l--)
				if (potLevels[l] < potLevels[l - 1]) {
					int t = potLevels[l];
					potLevels[l] = potLevels[l - 1];
					potLevels[l - 1] = t;
				}
		while (potCount > 0 && potLevels[potCount] == potLevels[potCount - 1]) potCount--;
		for (int p = 0; p <= potCount; p++) {
			potAmounts[p] = 0;
			for (int l = 0; l < 6; l++) {
				if (p == 0) potAmounts[0] += Math.min(contrib[l], potLevels[0]);
				else if (contrib[l] > potLevels[p - 1]) potAmounts[p] += Math.min(contrib[l], potLevels[p]) - potLevels[p - 1];
				if (p == 0 || contrib[l] > potLevels[p - 1]) potLevel[l] = p;
			}
		}
	}

	/** An action {0 fold / 1 check or call / 2 raise, raise amount}: AI seats check or call. */
	int[] decide(int i) throws InterruptedException {
		Seat s = seats[i];
		if (s.ai) {
			pause(g.delayMs);
			return new int[] { 1, 0 };
		}
		long end = System.currentTimeMillis() + g.timeLimitMs;
		while (true) {
			if (g.stopped) throw new InterruptedException();
			int a = -1, r = 0;
			if (s.conn == null || s.foldNow) a = 0;
			else if (s.act >= 0) {
				a = s.act;
				r = s.amount;
				s.act = -1;
			} else if (s.preHand == handId && s.preStreet == street) { // an action chosen ahead (31)
				s.preHand = -1;
				if (s.preAct == 3) a = pending[i] > 0 ? 0 : 1;
				else if (s.preAct == 4 && pending[i] == 0 || s.preAct == 5) a = 1;
				else if (s.preAct == 6) {
					a = 2;
					r = s.chips;
				}
			}
			if (a >= 0) {
				if (a == 2) r = Math.min(r, s.chips - Math.min(pending[i], s.chips));
				if (a != 0 && (a != 2 || r <= 0)) a = 1;
				return new int[] { a, a == 2 ? r : 0 };
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) { // time-out: 16, a fold, and the seat stands up after the hand
				s.conn.send(GameServer.pack("b", 16));
				s.leaving = s.foldNow = true;
				return new int[] { 0, 0 };
			}
			g.wait(left);
		}
	}

	/** PokerDealer.distributePots, with CardUtil. */
	void pay() {
		int[] ranks = new int[6], places = new int[6];
		boolean[] win = new boolean[6];
		if (active == 1) { // the last seat in takes the top pot only, as the client does
			for (int j = 0; j < 6; j++)
				if (in(j)) {
					seats[j].chips += potAmounts[potCount];
					break;
				}
			potAmounts[potCount] = 0;
			return;
		}
		for (int j = 0; j < 6; j++) {
			if (in(j)) ranks[j] = CardUtil.evaluate(hole[j], board, false);
			places[j] = 6;
		}
		for (int j = 0; j < 6; j++)
			if (in(j)) {
				int k = 0;
				for (int m = 0; m < 6; m++)
					if (j != m && (ranks[j] < ranks[m] || ranks[j] == ranks[m]
							&& CardUtil.evaluateDraw(ranks[j], board, hole[j], hole[m]) == 2))
						k++;
				places[j] = k;
			}
		for (; potCount > -1; potCount--) {
			if (potAmounts[potCount] <= 0) continue;
			int n = 0;
			Arrays.fill(win, false);
			for (int j = 0; j < 6 && n == 0; j++)
				for (int m = 0; m < 6; m++)
					if (in(m) && potCount <= potLevel[m] && places[m] == j) {
						n++;
						win[m] = true;
					}
			if (n > 0) {
				for (int j = 0; j < 6; j++) if (win[j]) seats[j].chips += potAmounts[potCount] / n;
				if (potAmounts[potCount] % n > 0) { // odd chips: first winner after the dealer
					int j = dealer;
					do if (++j == 6) j = 0; while (!win[j]);
					seats[j].chips += potAmounts[potCount] % n;
				}
			}
			potAmounts[potCount] = 0;
		}
	}
}
