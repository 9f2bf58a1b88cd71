/*
 * Stand-in for the game server, which cannot be had here: a plain in-memory server for the
 * protocol of app.net.TableClient. No persistence, no extras.
 * Start: java -cp target/classes:target/test-classes stubs.GameServer [PORT [TIMEOUT_SECONDS]]
 * (port 7700, time limit 30 s; also -Dstubs.timeout=SECONDS, -Dstubs.delay=MS for the AI's pace).
 *
 * Choices where the protocol left one:
 * - Accounts: byte 25 + code + n strings; tell a friend answers with the socket's current session
 *   id; n other than 1-3 gives status 3. Logging in under another name leaves the socket's table.
 *   A login from a new socket takes over the old socket's table and seat and closes the old one.
 * - Table packets use the key of the socket's login at the time the packet arrives.
 * - Seats change only between hands (after 17, before 14): sits, stand-ups, leaves, kicks, busts
 *   and AI seats; a new watcher or re-joiner gets 13 (if seated) and 12 for every seat there.
 *   Hand replies (15, 21, 17) go only to viewers that got that hand's 14.
 * - Stand up "now", leave, disconnect, kick and time-out fold the seat on its turn; the seat is
 *   freed after the hand. Kick (host of a private table only): 5 to the table, 11 to the kicked
 *   player, who is then banned from that table (sit: status 4).
 * - A human needs at least the big blind to be dealt in, else is stood up (11); AI seats buy in
 *   again for the maximum. AI players always check or call, after stubs.delay ms.
 * - AI players on: up to 3 AI seats (heads-up: 1) fill a table to 4 players (heads-up: 2); they
 *   give way to waiters, and all leave when the host turns AI off. Hands run only while some
 *   human is at the table; 3 x stubs.delay (default 300 ms) between hands. Heads-up: seats 0, 3.
 * - Join by kind (29): heads-up without AI pairs humans on one table, with AI makes a table with
 *   one AI seat; ring: a public table of that kind with a seat free (any one when watching).
 * - Sit: reply 6 with the place (0 when a seat is free by the hand's end); status 1 when not
 *   logged in, not at a table or the buy-in is outside the range, 4 when banned. Stand/leave get
 *   no reply. Raises are capped at the stack (smaller: a call); there is no minimum raise.
 * - 12: rating = the one the viewer gave that player (5 none), waiting always false.
 * - 28 (join by id) answers the seated names (count 0: no such table); the host also gets 18.
 * - 0 (find a player): status 1 unless that player is at a table; the boolean = seated.
 * - 4: status 1 no such private table, 2 wrong password. 3: status 1 bad values, 3 name in use.
 * - 8/9: status 1 when not logged in or the name is no account; remove (1) clears both lists.
 * - Chat from a watcher goes out under the seat byte it sent.
 * - Contests: public "daily" (1000, id 1) and "weekly" (10000, id 2), private "club" password
 *   "club" (5000, id 3); 23 keeps the last score sent, ranks the top 10; 24 the same for cash.
 * - Heads-up kinds (min, max, blind): 100/1000/20, 1000/10000/200, 10000/100000/2000; public
 *   tables: three ring tables with AI players; a join by kind with no table to fit makes one.
 * - Avatar (32): a PNG made here, w x h capped at 128, colour from the name; empty seat: size 0.
 */
package stubs;

import app.crypto.ArrayUtil;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;

public class GameServer {
	public volatile int timeLimitMs = Integer.getInteger("stubs.timeout", 30) * 1000;
	public volatile int delayMs = Integer.getInteger("stubs.delay", 300);
	volatile boolean stopped;
	final Random rnd = new Random();
	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Conn> online = new HashMap<>();
	final Map<String, Long> cashScores = new HashMap<>();
	final List<Conn> conns = new ArrayList<>();
	final List<Table> tables = new ArrayList<>();
	final List<Contest> contests = new ArrayList<>();
	int nextTable = 1, nextHand = 1;
	private ServerSocket server;

	static final int[][] HEADS_UP = { { 100, 1000, 20 }, { 1000, 10000, 200 }, { 10000, 100000, 2000 } };
	// payload of each request opcode: U string, I int, B byte, Z boolean, L long (null: unknown)
	static final String[] FMT = { "U", "", "I", "UUIIIZ", "UU", "BB", "BBI", "BB", "UB", "B", null, null,
			null, null, null, null, null, null, null, null, "BU", "BBI", "", "II", "L", null, null, "UU",
			"I", "IIIZZZ", "", "IBBB", "BIII" };

	static class Account {
		String name, pass, email, session;
		final List<String> buddies = new ArrayList<>(), banned = new ArrayList<>();
		final Map<String, Integer> ratings = new HashMap<>(); // player name -> rating given

		Account(String n, String p, String e) { name = n; pass = p; email = e; }
	}

	static class Contest {
		String name, pass;
		int cash, id;
		final Map<String, Integer> scores = new HashMap<>();

		Contest(String n, String p, int c, int i) { name = n; pass = p; cash = c; id = i; }
	}

	/** Builds replies: p(format, values) with b byte, I int, L long, U string, z boolean, R bytes. */
	static class Buf extends ByteArrayOutputStream {
		Buf p(String f, Object... a) {
			DataOutputStream o = new DataOutputStream(this);
			try {
				for (int i = 0; i < f.length(); i++)
					switch (f.charAt(i)) {
					case 'b': o.write((Integer) a[i]); break;
					case 'I': o.writeInt((Integer) a[i]); break;
					case 'L': o.writeLong((Long) a[i]); break;
					case 'U': o.writeUTF((String) a[i]); break;
					case 'z': o.writeBoolean((Boolean) a[i]); break;
					default: o.write((byte[]) a[i]);
					}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return this;
		}

		Buf info(Table t) {
			return p("IbbIII", t.id, t.occupied(), t.waiting(), t.min, t.max, t.bb);
		}
	}

	static byte[] pack(String f, Object... a) {
		return new Buf().p(f, a).toByteArray();
	}

	/** Decrypts a packet as it arrives: ArrayUtil.decrypt over the last nine ciphertext bytes. */
	static class Dec extends InputStream {
		final InputStream src;
		final byte[] c = new byte[9];
		byte[] key;
		int n;

		Dec(InputStream src) { this.src = src; }

		public int read() throws IOException {
			int b = src.read();
			if (b < 0) return -1;
			if (n < 9) c[n] = (byte) b;
			else {
				System.arraycopy(c, 1, c, 0, 8);
				c[8] = (byte) b;
			}
			int len = Math.min(++n, 9);
			byte[] t = Arrays.copyOf(c, len);
			ArrayUtil.decrypt(key, t, 0, len);
			return t[len - 1] & 255;
		}
	}

	class Conn implements Runnable {
		final Socket sock;
		final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
		Account acc;
		byte[] key = new byte[8];
		Table table;
		boolean synced; // has been sent the table's seats
		int hand = -1; // the hand whose 14 it got

		Conn(Socket s) {
			sock = s;
			daemon(() -> {
				try {
					OutputStream o = s.getOutputStream();
					for (byte[] b; (b = out.take()).length > 0;) {
						o.write(b);
						o.flush();
					}
				} catch (Exception e) {
				}
				close();
			});
			daemon(this);
		}

		void send(byte[] b) {
			if (b.length > 0) out.add(b);
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
			out.add(new byte[0]);
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				Dec dec = new Dec(in);
				DataInputStream d = new DataInputStream(dec);
				for (int b; (b = in.read()) >= 0;) {
					in.read(); // the code byte, 2
					if (b == 25) {
						String[] s = new String[in.read() & 7];
						for (int i = 0; i < s.length; i++) s[i] = in.readUTF();
						synchronized (GameServer.this) {
							account(this, s);
						}
					} else if (b == 26) {
						synchronized (GameServer.this) {
							dec.key = key;
						}
						dec.n = 0;
						List<Object[]> recs = new ArrayList<>();
						for (int op; (op = d.read()) != 19;) {
							if (op == 33) {
								for (int k = d.read(); k > 0; k--) d.read();
								continue;
							}
							String f = op >= 0 && op < FMT.length ? FMT[op] : null;
							if (f == null) throw new IOException("bad opcode " + op);
							Object[] r = new Object[f.length() + 1];
							r[0] = op;
							for (int i = 0; i < f.length(); i++) {
								char t = f.charAt(i);
								r[i + 1] = t == 'U' ? d.readUTF() : t == 'I' ? (Object) d.readInt()
										: t == 'B' ? (Object) d.readUnsignedByte() : t == 'Z' ? (Object) d.readBoolean()
										: (Object) d.readLong();
							}
							recs.add(r);
						}
						synchronized (GameServer.this) {
							for (Object[] r : recs) request(this, r);
						}
					} else break;
				}
			} catch (IOException e) {
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			synchronized (GameServer.this) {
				leave(this);
				if (acc != null && online.get(acc.name) == this) online.remove(acc.name);
				conns.remove(this);
			}
			close();
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		GameServer g = start(a.length > 0 ? Integer.parseInt(a[0]) : 7700);
		if (a.length > 1) g.timeLimitMs = Integer.parseInt(a[1]) * 1000;
		System.out.println("stand-in game server on 127.0.0.1:" + g.getPort());
		while (!g.stopped) Thread.sleep(1000);
	}

	public static GameServer start(int port) throws IOException {
		GameServer g = new GameServer();
		g.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		synchronized (g) {
			g.table("Table 1", null, 100, 1000, 10, false, true, true, null);
			g.table("Table 2", null, 1000, 10000, 100, false, true, true, null);
			g.table("Table 3", null, 5000, 50000, 500, false, true, true, null);
			g.contests.add(new Contest("daily", null, 1000, 1));
			g.contests.add(new Contest("weekly", null, 10000, 2));
			g.contests.add(new Contest("club", "club", 5000, 3));
		}
		daemon(() -> {
			try {
				while (!g.stopped) {
					Socket s = g.server.accept();
					s.setTcpNoDelay(true);
					synchronized (g) {
						g.conns.add(g.new Conn(s));
					}
				}
			} catch (IOException e) {
			}
		});
		return g;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		stopped = true;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : new ArrayList<>(conns)) c.close();
		notifyAll();
	}

	Table table(String name, String pass, int min, int max, int bb, boolean hu, boolean ai, boolean preset,
			String host) {
		Table t = new Table(this, nextTable++, name, pass, min, max, bb, hu, ai, pass != null, preset, host);
		tables.add(t);
		daemon(t);
		return t;
	}

	// ---- accounts ----

	void account(Conn c, String[] s) {
		int st = 0;
		Account a = null;
		if (s.length == 3) {
			st = s[0].isEmpty() ? 3 : accounts.containsKey(s[0]) ? 5 : s[2].indexOf('@') < 0 ? 8 : 0;
			if (st == 0) accounts.put(s[0], a = new Account(s[0], s[1], s[2]));
		} else if (s.length == 2) {
			a = accounts.get(s[0]);
			if (a == null || !a.pass.equals(s[1])) {
				a = null;
				st = 4;
			}
		} else if (s.length == 1) st = c.acc == null ? 7 : s[0].indexOf('@') < 0 ? 8 : 0;
		else st = 3;
		if (a != null) login(c, a);
		Buf b = new Buf().p("b", st);
		if (st == 0) b.p("U", c.acc.session);
		c.send(b.toByteArray());
	}

	void login(Conn c, Account a) {
		if (c.acc != a) leave(c);
		Conn old = online.get(a.name);
		if (old != null && old != c) {
			Table t = old.table;
			if (t != null && c.table == null) { // the new socket takes the old one's place
				t.viewers.set(t.viewers.indexOf(old), c);
				for (Table.Seat s : t.seats) if (s != null && s.conn == old) s.conn = c;
				for (Table.Seat s : t.queue) if (s.conn == old) s.conn = c;
				c.table = t;
				c.synced = false;
				c.hand = -1;
				old.table = null;
			} else leave(old);
			old.acc = null;
			old.close();
			notifyAll();
		}
		c.acc = a;
		online.put(a.name, c);
		StringBuilder sb = new StringBuilder("S");
		for (int i = 0; i < 12; i++) sb.append(rnd.nextInt(10));
		a.session = sb.toString();
		byte[] sid = a.session.getBytes();
		c.key = Arrays.copyOfRange(sid, sid.length - 9, sid.length - 1);
	}

	// ---- tables ----

	void leave(Conn c) {
		Table t = c.table;
		if (t == null) return;
		t.viewers.remove(c);
		t.queue.removeIf(q -> q.conn == c);
		for (Table.Seat s : t.seats)
			if (s != null && s.conn == c) {
				s.conn = null;
				s.leaving = true;
			}
		c.table = null;
		c.synced = false;
		c.hand = -1;
		notifyAll();
	}

	void join(Conn c, Table t) {
		if (c.table != t) {
			leave(c);
			c.table = t;
			t.viewers.add(c);
			t.used = true;
		}
		c.synced = false;
		c.hand = -1;
		notifyAll();
	}

	Table byId(int id) {
		for (Table t : tables) if (t.id == id) return t;
		return null;
	}

	Table privateTable(String name) {
		for (Table t : tables) if (t.priv && t.name.equals(name)) return t;
		return null;
	}

	Contest contest(int id) {
		for (Contest k : contests) if (k.id == id) return k;
		return null;
	}

	static <T extends Comparable<T>> List<Map.Entry<String, T>> ranking(Map<String, T> m) {
		List<Map.Entry<String, T>> l = new ArrayList<>(m.entrySet());
		l.sort((x, y) -> y.getValue().compareTo(x.getValue()));
		return l;
	}

	static int rankOf(List<? extends Map.Entry<String, ?>> l, String name) {
		for (int i = 0; i < l.size(); i++) if (l.get(i).getKey().equals(name)) return i + 1;
		return 0;
	}

	void request(Conn c, Object[] r) {
		int op = (Integer) r[0];
		Table t = c.table;
		String me = c.acc == null ? null : c.acc.name;
		Buf b = new Buf();
		switch (op) {
		case 0: { // find a player
			Conn o = online.get(r[1]);
			Table x = o == null ? null : o.table;
			if (x == null) b.p("bb", 0, 1);
			else b.p("bb", 0, 0).info(x).p("z", x.seatNo(o) >= 0);
			break;
		}
		case 1: { // public tables
			List<Table> l = new ArrayList<>();
			for (Table x : tables) if (!x.priv && !x.hu && l.size() < 10) l.add(x);
			b.p("bbb", 1, 0, l.size());
			for (Table x : l) b.info(x);
			break;
		}
		case 2: { // contest prizes
			Contest k = contest((Integer) r[1]);
			if (k != null) c.send(pack("bbUUU", 28, 3, "1st: " + k.cash * 5, "2nd: " + k.cash * 2, "3rd: " + k.cash));
			b.p("bb", 2, k == null ? 1 : 0);
			break;
		}
		case 3: { // create a private table
			String nm = (String) r[1];
			int mn = (Integer) r[3], mx = (Integer) r[4], bb = (Integer) r[5];
			int st = nm.isEmpty() || bb < 1 || bb > mn || mn > mx ? 1 : privateTable(nm) != null ? 3 : 0;
			if (st != 0) b.p("bb", 3, st);
			else b.p("bbI", 3, 0, table(nm, (String) r[2], mn, mx, bb, false, (Boolean) r[6], false, me).id);
			break;
		}
		case 4: { // find a private table
			Table x = privateTable((String) r[1]);
			if (x == null || !x.pass.equals(r[2])) b.p("bb", 4, x == null ? 1 : 2);
			else b.p("bb", 4, 0).info(x);
			break;
		}
		case 5: // host: AI players / kick
			if (t != null && t.priv && me != null && me.equals(t.host)) {
				int v = (Integer) r[2];
				if ((Integer) r[1] == 0) t.ai = v != 0;
				else if (v < 6 && t.seats[v] != null) {
					Table.Seat s = t.seats[v];
					s.kicked = s.leaving = s.foldNow = true;
					if (!s.ai) t.banned.add(s.name);
				}
				notifyAll();
			}
			return;
		case 6: { // sit / stand up / leave
			int a = (Integer) r[1];
			if (a == 2) leave(c);
			if (a == 2 || t == null && a != 0) return;
			Table.Seat s = t == null ? null : t.seatOf(c);
			if (a == 1) {
				if (s != null) {
					s.leaving = true;
					s.foldNow |= (Integer) r[2] == 0;
				}
				t.queue.removeIf(q -> q.conn == c);
				notifyAll();
				return;
			}
			int amt = (Integer) r[3];
			int st = t == null || me == null || amt < t.min || amt > t.max ? 1 : t.banned.contains(me) ? 4 : 0;
			if (st != 0) b.p("bb", 6, st);
			else if (s != null && !s.leaving) b.p("bbb", 6, 0, 0);
			else {
				int qi = 0;
				while (qi < t.queue.size() && t.queue.get(qi).conn != c) qi++;
				if (qi == t.queue.size()) t.queue.add(new Table.Seat(me, c, amt));
				b.p("bbb", 6, 0, Math.max(0, qi + 1 - t.free()));
				notifyAll();
			}
			break;
		}
		case 7: { // rate a player
			int v = (Integer) r[1];
			if (t != null && c.acc != null && v < 6 && t.seats[v] != null)
				c.acc.ratings.put(t.seats[v].name, Math.min((Integer) r[2], 5));
			return;
		}
		case 8: { // buddies and banned players
			String nm = (String) r[1];
			int ty = (Integer) r[2];
			int st = c.acc == null || ty > 2 || ty != 1 && !accounts.containsKey(nm) ? 1 : 0;
			if (st == 0) {
				List<String> l = ty == 0 ? c.acc.buddies : c.acc.banned;
				c.acc.buddies.remove(nm);
				c.acc.banned.remove(nm);
				if (ty != 1) l.add(nm);
			}
			b.p("bb", 8, st);
			break;
		}
		case 9: {
			int ty = (Integer) r[1];
			List<String> l = c.acc == null ? null : ty == 0 ? c.acc.buddies : ty == 2 ? c.acc.banned : null;
			if (l == null) b.p("bb", 9, 1);
			else {
				b.p("bbI", 9, 0, l.size());
				for (String n : l) b.p("U", n);
			}
			break;
		}
		case 20: // chat
			if (t != null) {
				int seat = t.seatNo(c);
				t.bcast(pack("bbU", 20, seat >= 0 ? seat : Math.min((Integer) r[1], 5), r[2]));
			}
			return;
		case 21: // own action, on the seat's turn only
			if (t != null && t.handId >= 0 && t.acting >= 0 && t.seats[t.acting] != null
					&& t.seats[t.acting].conn == c) {
				t.seats[t.acting].act = (Integer) r[2];
				t.seats[t.acting].amount = (Integer) r[3];
				notifyAll();
			}
			return;
		case 22: { // public contests
			List<Contest> l = new ArrayList<>();
			for (Contest k : contests) if (k.pass == null) l.add(k);
			b.p("bb", 22, l.size());
			for (Contest k : l) b.p("UII", k.name, k.cash, k.id);
			break;
		}
		case 23: { // submit a contest score
			Contest k = contest((Integer) r[1]);
			if (k == null || me == null) b.p("bb", 23, 1);
			else {
				k.scores.put(me, (Integer) r[2]);
				List<Map.Entry<String, Integer>> l = ranking(k.scores);
				int n = Math.min(10, l.size());
				b.p("bbIb", 23, 0, rankOf(l, me), n);
				for (int i = 0; i < n; i++) b.p("UI", l.get(i).getKey(), l.get(i).getValue());
			}
			break;
		}
		case 24: { // send scores
			if (me != null) cashScores.put(me, (Long) r[1]);
			List<Map.Entry<String, Long>> l = ranking(cashScores);
			int n = Math.min(10, l.size());
			b.p("bIb", 24, rankOf(l, me), n);
			for (int i = 0; i < n; i++) b.p("UL", l.get(i).getKey(), l.get(i).getValue());
			break;
		}
		case 27: { // find a private contest
			Contest k = null;
			for (Contest x : contests) if (x.pass != null && x.name.equalsIgnoreCase((String) r[1])) k = x;
			if (k == null || !k.pass.equals(r[2])) b.p("bb", 27, k == null ? 1 : 2);
			else b.p("bbII", 27, 0, k.cash, k.id);
			break;
		}
		case 28: { // join a table by id
			Table x = byId((Integer) r[1]);
			List<String> l = new ArrayList<>();
			if (x != null) {
				join(c, x);
				for (Table.Seat s : x.seats) if (s != null) l.add(s.name);
			}
			b.p("bb", 28, l.size());
			for (String n : l) b.p("U", n);
			if (x != null && x.priv && me != null && me.equals(x.host)) b.p("bz", 18, x.ai);
			break;
		}
		case 29: { // join a table by its kind
			int mn = (Integer) r[1], mx = (Integer) r[2], bb = (Integer) r[3];
			boolean hu = (Boolean) r[4], sit = (Boolean) r[5], ai = (Boolean) r[6], ok = false;
			Table x = null;
			for (Table y : tables)
				if (x == null && !y.priv && y.hu == hu && y.min == mn && y.max == mx && y.bb == bb
						&& !y.banned.contains(me) && (!sit || (hu ? y.ai == ai && y.occupied() + y.queue.size() < 2
								: y.free() > y.queue.size())))
					x = y;
			for (int[] k : HEADS_UP) ok |= k[0] == mn && k[1] == mx && k[2] == bb;
			if (x == null && (hu ? ok : bb >= 1 && bb <= mn && mn <= mx))
				x = table(hu ? "Heads-up" : "Table", null, mn, mx, bb, hu, ai, false, null);
			if (x == null) b.p("bb", 29, 1);
			else {
				join(c, x);
				b.p("bbI", 29, 0, x.id);
			}
			break;
		}
		case 30: // heads-up kinds
			b.p("bbb", 30, 0, HEADS_UP.length);
			for (int[] k : HEADS_UP) b.p("III", k[0], k[1], k[2]);
			break;
		case 31: { // action chosen ahead
			Table.Seat s = t == null ? null : t.seatOf(c);
			if (s != null) {
				s.preHand = (Integer) r[1];
				s.preStreet = (Integer) r[2];
				s.preAct = (Integer) r[4];
				notifyAll();
			}
			return;
		}
		case 32: { // avatar
			int seat = Math.min((Integer) r[1], 5);
			Table.Seat s = t == null ? null : t.seats[seat];
			byte[] png = s == null ? new byte[0] : avatar(s.name, (Integer) r[3], (Integer) r[4]);
			b.p("bbI", 32, seat, png.length).p("R", png);
			break;
		}
		default:
			return;
		}
		c.send(b.toByteArray());
	}

	static byte[] avatar(String name, int w, int h) {
		w = Math.max(1, Math.min(w, 128));
		h = Math.max(1, Math.min(h, 128));
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = im.createGraphics();
		gr.setColor(new Color(name.hashCode() | 0x404040));
		gr.fillRect(0, 0, w, h);
		gr.setColor(Color.WHITE);
		gr.fillOval(w / 4, h / 8, w / 2, h / 2);
		gr.fillOval(w / 8, h * 5 / 8, w * 3 / 4, h);
		gr.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", bo);
		} catch (IOException e) {
		}
		return bo.toByteArray();
	}
}
