/*
 * Runs a six-seat hold'em table as a state machine on its own thread: run() steps through set-up,
 * blinds, dealing and betting on each street and the pot split, then loops to the next hand until
 * the local stack or the table runs out. Mode 0 plays at fixed stakes. Mode 1 raises the stakes
 * every 24 hands and tracks a shrinking playersLeft count. Mode 2 takes cards and every turn from
 * a TableClient instead of the deck and the AI seats. All methods share the seat, card and pot
 * arrays of the single instance, with seat 0 as the local player. initReaders must run before any
 * start method, since prepareGame uses the model and view; a start method sets state 0 before
 * run() is started.
 */
package com.ralvidor.poker;

import app.net.TableClient;
import app.poker.view.PokerCanvas;
import app.poker.view.TableView;
import app.cards.Card;
import app.cards.CardDeck;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class PokerDealer implements Runnable {
	/**
	 * Stake per level, indexed by levelIndex in mode 1; extraBets at the same index is what every
	 * seat posts on top of the blinds. Both hold 20 entries, and setUpHand stops advancing at the
	 * last one.
	 */
	private static final int[] stakeLevels = { 50, 100, 200, 300, 400, 500,
			600, 800, 1000, 1200, 1600, 2000, 2400, 4000, 8000, 10000, 20000,
			40000, 50000, 100000 };
	private static final int[] extraBets = { 0, 0, 0, 0, 50, 50, 75, 100, 100,
			200, 200, 300, 400, 500, 1000, 2000, 3000, 5000, 5000, 10000 };
	/**
	 * Created eagerly, but the constructor only fills the seats, so initReaders is still needed
	 * before the first game.
	 */
	private static PokerDealer instance = new PokerDealer();
	private PokerCanvas canvas;
	private OpponentModel model;
	private TableView view;
	/**
	 * Index 0 is the local player; indices 1 to 5 are opponents, driven by the AI in modes 0 and
	 * 1.
	 */
	public BettingStrategy[] seats = new BettingStrategy[6];
	public CardDeck deck = CardDeck.create(1, 0);
	public Card[][] holeCards = new Card[6][2];
	public Card[] boardCards = new Card[5];
	public int mode;
	private int minStake;
	private int maxPot;
	private int startingChips;
	private int halfStake;
	public int currentStake;
	private int extraBet;
	/**
	 * Step of run()'s state machine; 11 means no game, which isIdle reports and save uses to skip
	 * the hand data.
	 */
	private int state = 11;
	/**
	 * -1 until a dealer is chosen; prepareGame resets it for each new game.
	 */
	public int dealerSeat = -1;
	public int secondSeat = -1;
	public int firstSeat = -1;
	/**
	 * Chips in each pot, index 0 being the main pot; only indices 0 to potCount are in use.
	 */
	public int[] potAmounts = new int[6];
	public int potCount;
	/**
	 * Sorted caps of the pots: pot p holds each seat's chips between potLevels[p-1] and
	 * potLevels[p].
	 */
	private int[] potLevels = new int[7]; // up to six all-in levels and the top one
	/**
	 * Chips each seat has put in during the current hand, across all streets.
	 */
	private int[] contributions = new int[6];
	/**
	 * Highest pot index each seat can win; -1 after folding.
	 */
	private int[] potLevel = new int[6];
	public int actingSeat = -1;
	/**
	 * Seat whose turn closes the betting round; each raise makes the raiser the new closing seat.
	 */
	private int lastSeat;
	/**
	 * Turns left before everyone has acted since the last raise; passed to the AI's decide.
	 */
	private int roundsLeft;
	/**
	 * Chips each seat still has to add to match the current bet.
	 */
	int[] pending = new int[6];
	private int activeCount;
	/**
	 * Volatile because stopWorker clears it from another thread to end run()'s loop.
	 */
	public volatile boolean running = false;
	private int entrants;
	public int playersLeft;
	/**
	 * Amount playersLeft still has to drop by, spread over the remaining bonusCountdown hands.
	 */
	private int pendingBonus;
	private int bonusCountdown;
	public int variant;
	public int tableType;
	private int levelIndex;
	private int minLevel;
	private int levelTicks;
	TableClient protocol;
	public boolean seated = false;
	public boolean joining = false;
	public boolean isHost = false;
	public boolean aiPlayers = false;
	/**
	 * Local stack kept while the online player is not seated, so rotateSeats can give it back.
	 */
	private int savedChips;
	private Thread worker;

	public static PokerDealer getInstance() {
		return instance;
	}

	private PokerDealer() {
		for (int i = 0; i < 6; i++)
			seats[i] = new BettingStrategy(0);
	}

	public void initReaders() {
		canvas = PokerCanvas.getInstance();
		model = OpponentModel.getInstance();
		view = TableView.getInstance();
	}

	/**
	 * Mode 0 start: the small blind is half the stake, e.g. 100 gives 50, and no extra bet is
	 * posted.
	 */
	public void startWithStakes(int minStake, int maxPot, int startingChips,
			int stake) {
		extraBet = 0;
		currentStake = stake;
		halfStake = stake >> 1;
		this.minStake = minStake;
		this.maxPot = maxPot;
		this.startingChips = startingChips;
		prepareGame(0);
	}

	/**
	 * Mode 1 start: every seat begins with 1500 chips at stake level 0 (stake 50, small blind 25,
	 * no extra bet); minStake and maxPot are set to 1500 too.
	 */
	public void startTable(int entrants, int variant) {
		this.entrants = entrants;
		playersLeft = entrants;
		this.variant = variant;
		tableType = variant;
		bonusCountdown = 0;
		pendingBonus = 0;
		levelTicks = (levelIndex = 0);
		maxPot = (minStake = (startingChips = 1500));
		currentStake = stakeLevels[0];
		halfStake = (stakeLevels[0] >> 1);
		extraBet = extraBets[0];
		prepareGame(1);
	}

	/**
	 * Mode 2 start: clears all cards and stacks without dealing, since the server supplies them.
	 * The small blind is kept at least 1, so a stake of 1 still gives 1 rather than 0.
	 */
	public void startOnline(int stake) {
		currentStake = stake;
		halfStake = (stake >> 1);
		if (halfStake < 1)
			halfStake = 1;
		extraBet = 0;
		seated = false;
		if (protocol == null)
			protocol = TableClient.getInstance();
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 2; j++)
				holeCards[i][j] = null;
			seats[i].setup(0);
			seats[i].ready = false;
		}
		for (int i = 0; i < 5; i++)
			boardCards[i] = null;
		prepareGame(2);
	}

	/**
	 * Common reset before run(); in modes 0 and 1 it also gives every seat startingChips, seats
	 * all six players and shuffles a deck, while mode 2 leaves seating to the server.
	 */
	private void prepareGame(int newMode) {
		state = 0;
		mode = newMode;
		dealerSeat = -1;
		potCount = 0;
		potAmounts[0] = 0;
		seated = false;
		if (mode != 2) {
			for (int i = 1; i < 6; i++)
				model.clearRow(i);
			for (int i = 0; i < 6; i++)
				seats[i].setup(startingChips);
			view.showNextHand();
			view.setAlternateFelt((newMode == 1) && (tableType == 7));
			for (int i = 0; i < 6; i++)
				seatPlayer(i, null, seats[i].limit, -1, true);
			clearCards();
		}
	}

	public void stopGame() {
		seated = false;
		isHost = false;
		stopWorker();
		state = 11;
	}

	/**
	 * Wakes the view so a thread blocked on the player's action sees that running is false, then
	 * waits for the worker to finish. The join is skipped when called from the worker itself,
	 * which would otherwise wait on its own end.
	 */
	public void stopWorker() {
		if (running) {
			running = false;
			if (view != null)
				view.wakeThread();
			if ((mode == 2) && (protocol != null))
				protocol.disconnect();
			Thread thread = worker; // run() clears worker as it ends
			if ((Thread.currentThread() != thread) && (thread != null))
				try {
					thread.join();
				} catch (InterruptedException ie) {
				}
		}
	}

	/**
	 * A null error means the connection timed out rather than failed; the local stack is kept in
	 * savedChips before leaving the table.
	 */
	public void onError(IOException error) {
		if (seated)
			savedChips = seats[0].limit;
		seated = false;
		joining = false;
		if (error == null)
			view.showTimedOut();
		else
			view.showError(error);
		canvas.backToOnlineMenu();
	}

	/**
	 * Shifts seats left by offset so that seat offset becomes local seat 0. For example, offset 2
	 * moves seat 2 to 0, seat 0 to 4 and seat 1 to 5; then the local seat gets its saved stack.
	 */
	public void rotateSeats(int offset) {
		BettingStrategy[] rotated = new BettingStrategy[6];
		joining = false;
		for (int j = 0; j < 6; j++)
			rotated[(j < offset ? 6 + j - offset : j - offset)] = seats[j];
		System.arraycopy(rotated, 0, seats, 0, 6);
		seated = true;
		seats[0].setup(savedChips);
		view.rotateSeats(offset);
	}

	/**
	 * Kicking the seated local player sends it back to the menu; any other seat is just removed.
	 */
	public void onKicked(int seat) {
		view.showKicked(seat);
		if ((seat == 0) && (seated)) {
			savedChips = seats[0].limit;
			seated = false;
			canvas.backToOnlineMenu();
		} else
			removePlayer(seat);
	}

	/**
	 * In mode 2 the local seat is only updated while the player is seated; otherwise the value is
	 * only kept in savedChips.
	 */
	public void setChips(int chips) {
		savedChips = chips;
		if ((mode != 2) || (seated))
			seats[0].limit = chips;
	}

	public int getChips() {
		if (mode == 2) {
			if (seated)
				return seats[0].limit;
			return savedChips;
		}
		return seats[0].limit;
	}

	/**
	 * Picks a starting chip count for a new opponent. In mode 0 it is the average stack of the
	 * seats above the stake, moved by -minStake up to +minStake as random(100) scales, and
	 * capped at maxPot. For example, an average of 2000 with a minStake of 500 gives roughly 1500
	 * to 2500. With no such seat it uses startingChips. In mode 1 it is scaled by entrants/playersLeft
	 * and never drops below currentStake + extraBet.
	 */
	private int computeTarget() {
		int target = 0;
		if (mode == 0) {
			int j = 0;
			int k = 0;
			for (int m = 0; m < 6; m++)
				if (seats[m].limit > currentStake) {
					j += seats[m].limit;
					k++;
				}
			if (k < 1)
				target = startingChips;
			else
				target = j / k - minStake + (minStake << 1)
						* CardUtil.random(100) / 100;
			if (target > maxPot)
				target = maxPot;
		} else if (mode == 1) {
			// Ranges from ten stakes up to twice the starting chips per remaining entrant. For
			// example, 36 entrants, 18 left and a stake of 100 give 6000 - 1000 = 5000, so a
			// random 50 yields 2500 + 1000 = 3500.
			target = ((1500 * entrants / playersLeft << 1) - currentStake * 10)
					* CardUtil.random(100) / 100 + currentStake * 10;
			// At least enough to post the stake and extra bet, so setUpHand does not remove the
			// new seat at once.
			if (target < currentStake + extraBet)
				target = currentStake + extraBet;
		}
		return target;
	}

	/**
	 * Each pass runs one state; the betting states only move on while running is still true, so a
	 * stop mid-round leaves state at the unfinished step.
	 */
	public void run() {
		worker = Thread.currentThread();
		running = true;
		try {
			while (running)
				switch (state) {
				case 0:
					view.showIntro(mode);
					if (mode == 1) {
						view.setPlayersLeft(playersLeft);
						configureLevel(false);
						view.showLevel(levelIndex + 1, halfStake, currentStake,
								extraBet);
					}
					state = 1;
					break;
				// In mode 2 a local stack below the stake only unseats the player; mode 0 ends the
				// game below the stake, mode 1 below stake plus extra bet.
				case 1:
					if ((mode == 2) && (seated)
							&& (seats[0].limit < currentStake)) {
						savedChips = seats[0].limit;
						seated = false;
						view.showGameOver(false);
						canvas.endGame();
					}
					if ((mode == 0) && (seats[0].limit < currentStake)
							|| ((mode == 1) && (seats[0].limit < (currentStake + extraBet)))) {
						state = 11;
					} else {
						clearCards();
						setUpHand();
						// setUpHand can raise the mode 1 level, so the stack is checked again
						// against the new stake.
						if ((mode == 1)
								&& (seats[0].limit < (currentStake + extraBet))) {
							state = 11;
						} else {

							if (mode != 2)
								advanceDealer();
							// Mode 2 waits for the server's message 14 before blinds; other modes
							// end the game when fewer than two players remain.
							if (mode == 2) {
								view.showNextHand();
								protocol.awaitResponse(14);
								state = 2;
							} else
								state = ((activeCount < 2) ? 11 : 2);
							view.showNextHand();
						}
					}
					break;
				// Blinds and two hole cards per ready seat, followed by the first betting round in
				// state 3.
				case 2:
					postBlinds();
					dealCards(2, false);
					if (mode == 1)
						decayLevel();
					notifySeats(0);
					view.startRound(0);

					state = 3;
					break;
				case 3:
					bettingRound();
					if (running)
						state = ((activeCount < 2) ? 10 : 4);
					break;
				case 4:
					// Flop of three board cards; the turn and river in states 6 and 8 add one
					// each.
					dealCards(3, true);
					if (mode == 1)
						decayLevel();
					notifySeats(1);
					view.startRound(1);

					state = 5;
					break;
				case 5:
					bettingRound();
					if (running)
						state = ((activeCount < 2) ? 10 : 6);
					break;
				case 6:
					dealCards(1, true);
					if (mode == 1)
						decayLevel();
					notifySeats(2);
					view.startRound(2);

					state = 7;
					break;
				case 7:
					bettingRound();
					if (running)
						state = ((activeCount < 2) ? 10 : 8);
					break;
				case 8:
					dealCards(1, true);
					if (mode == 1)
						decayLevel();
					notifySeats(3);
					view.startRound(3);

					state = 9;
					break;
				case 9:
					bettingRound();
					if (running)
						state = 10;
					break;
				// Showdown; afterwards the next hand begins at state 1.
				case 10:
					view.startRound(4);
					distributePots();
					if (running)
						state = 1;
					break;
				// Game over: clears the table flags and stops the loop.
				case 11:
					joining = false;
					seated = false;
					isHost = false;
					running = false;
					canvas.finishGame(playersLeft);
				}
		} catch (EOFException e) {
		} catch (InterruptedException e) {
		} catch (IOException e) {
			// Only I/O failures reach onError; EOFException and InterruptedException are caught
			// first and, like every other throwable, just end the loop.
			onError(e);
		} catch (NullPointerException e) {
		} catch (Exception e) {
		} catch (Throwable e) {
		}
		// Cleared here so stopWorker does not join a finished thread.
		worker = null;
		running = false;
	}

	/**
	 * Resets pots and folds for a new hand, applies mode 1 level and bonus changes, then removes
	 * broke opponents and refills empty seats.
	 */
	private void setUpHand() {
		// j marks hands where the bonus countdown is skipped: the table's very first hand, or one
		// where the level was just reconfigured.
		int j = ((playersLeft == entrants) && (levelTicks == 0) ? 1 : 0);
		potCount = 0;
		for (int k = potAmounts.length - 1; k > -1; k--)
			potAmounts[k] = 0;
		for (int m = 0; m < 6; m++) {
			seats[m].resetFolded();
			potLevel[m] = 0;
			contributions[m] = 0;
		}
		countActive();
		if (mode == 1) {
			levelTicks += 1;
			// Once playersLeft falls to minLevel, variant steps down and configureLevel sets the
			// next threshold and restocks the opponents.
			if (playersLeft <= minLevel) {
				variant -= 1;
				j = 1;
				configureLevel(true);
			}
			// Every 24 hands the stake rises one level, e.g. from index 0 to 1 the stake goes from
			// 50 to 100 and the small blind from 25 to 50; the last level is kept.
			if ((levelIndex < stakeLevels.length - 1) && (levelTicks == 24)) {
				levelTicks = 0;
				levelIndex += 1;
				halfStake = (stakeLevels[levelIndex] >> 1);
				currentStake = stakeLevels[levelIndex];
				extraBet = extraBets[levelIndex];
				view.showLevel(levelIndex + 1, halfStake, currentStake,
						extraBet);
			}
			// Re-arms the bonus when its countdown runs out. The bonus range grows with playersLeft,
			// and the countdown is kept from passing the next tier boundary (36 or 6).
			if (j == 0) {
				bonusCountdown -= 1;
				if (bonusCountdown < 1) {
					if (playersLeft > 77) {
						pendingBonus = CardUtil
								.random((playersLeft / 6 / 12 << 1));
						bonusCountdown = 5;
					} else if (playersLeft > 36) {
						pendingBonus = CardUtil
								.random(playersLeft / 6 / 6 * 3);
						bonusCountdown = 15;
						// For example, 50 left gives random(8 / 6 * 3) = random(3) and a countdown
						// cut from 15 to 14, so it ends as 36 is reached.
						if (playersLeft - bonusCountdown < 36)
							bonusCountdown = (playersLeft - 36);
					} else if (playersLeft > 6) {
						pendingBonus = CardUtil
								.random(playersLeft / 6 << 1);
						bonusCountdown = 20;
						if (playersLeft - bonusCountdown < 6)
							bonusCountdown = (playersLeft - 6);
					} else {
						pendingBonus = 0;
						bonusCountdown = 1000;
					}
				}
				decayLevel();
			}
		}
		if (mode != 2) {
			// Opponents who can no longer post the stake plus extra bet leave before seats are
			// refilled; seat 0 is checked by run() instead.
			activeCount = 6;
			for (int m = 1; m < 6; m++)
				if ((seats[m].limit < currentStake + extraBet)
						&& (seats[m].ready)) {
					removePlayer(m);
				}
			countActive();
			if (activeCount < 6)
				fillSeats();
		}
	}

	/**
	 * In mode 1 every departing opponent lowers playersLeft by one.
	 */
	public void removePlayer(int seat) {
		if (mode == 1)
			view.setPlayersLeft(--playersLeft);
		else if ((mode == 2) && (seat == 0) && (seated)) {
			savedChips = seats[0].limit;
			seated = false;
		}
		seats[seat].ready = false;
		view.showPlayerLeft(seat);
	}

	/**
	 * Outside mode 2 the seat's opponent model row is cleared before the new stack is set.
	 */
	public void seatPlayer(int seat, String name,
			int chips, int status, boolean visible) {
		if (mode != 2)
			model.clearRow(seat);
		seats[seat].setup(chips);
		view.playerJoined(seat, name, status, visible);
	}

	/**
	 * When a bonus is pending, playersLeft drops by one with a chance of
	 * pendingBonus*100/bonusCountdown percent. Whatever is left is applied at once when the
	 * countdown falls below 2.
	 */
	private void decayLevel() {
		if (pendingBonus > 0) {
			if (bonusCountdown < 2) {
				playersLeft -= pendingBonus;
				pendingBonus = 0;
				view.setPlayersLeft(playersLeft);
			} else if (CardUtil.random(100) < pendingBonus * 100
					/ bonusCountdown) {
				playersLeft -= 1;
				pendingBonus -= 1;
				view.setPlayersLeft(playersLeft);
			}
		}
	}

	/**
	 * Sets minLevel, the playersLeft count that triggers the next change, per variant; the default
	 * uses 40 percent of playersLeft, e.g. 100 gives 40. Variants 1 and 2 also reset playersLeft
	 * to 6 and 36.
	 */
	private void configureLevel(boolean reseed) {
		levelTicks = 0;
		switch (variant) {
		case 0:
			break;
		case 1:
			playersLeft = 6;
			minLevel = 1;
			break;
		case 2:
			playersLeft = 36;
			minLevel = 6;
			break;
		case 3:
			minLevel = 36;
			break;
		default:
			minLevel = (playersLeft * 10 / 25);
		}
		// Reseeding happens before the variant 1 adjustment, so the fixed total takes the new
		// stacks into account.
		if (reseed)
			for (int j = 1; j < 6; j++)
				seats[j].setup(computeTarget());
		// In variant 1 one random opponent seat, from 1 to 4, gets entrants*1500 minus all other
		// stacks, so the table total stays fixed.
		if (variant == 1) {
			int k = CardUtil.random(4) + 1;
			seats[k].limit = (entrants * 1500);
			for (int m = 0; m < 6; m++)
				if (m != k)
					seats[k].limit -= seats[m].limit;
		}
		// The first number rises by one each time variant is decremented.
		view.showDay(tableType - variant + 1, tableType);
	}

	/**
	 * Mode 0 adds a random number of players while the local stack is below five times maxPot.
	 * Mode 1 with more than six left fills every empty seat at once, more likely the more seats
	 * are empty: 10 percent for one, always for five. Empty seats are filled from the lowest
	 * index.
	 */
	private void fillSeats() {
		boolean addPlayers = false;
		int j = 0;
		if (mode == 0) {
			addPlayers = seats[0].limit < 5 * maxPot;
			j = CardUtil.random(6 - activeCount);
		} else if ((mode == 1) && (playersLeft > 6)) {
			j = 6 - activeCount;
			switch (j) {
			case 1:
				addPlayers = CardUtil.random(100) < 10;
				break;
			case 2:
				addPlayers = CardUtil.random(100) < 20;
				break;
			case 3:
				addPlayers = CardUtil.random(100) < 30;
				break;
			case 4:
				addPlayers = CardUtil.random(100) < 50;
				break;
			case 5:
				addPlayers = true;
			}
		}
		if (addPlayers)
			for (int k = 0; k < 6; k++)
				if ((!seats[k].ready) && (j > 0)) {
					seatPlayer(k, null,
							computeTarget(), -1, true);
					activeCount += 1;
					j--;
				}
	}

	/**
	 * The first dealer is random; after that the button moves to the next seat that can act.
	 */
	private void advanceDealer() {
		if (dealerSeat == -1)
			dealerSeat = CardUtil.random(5);
		else
			dealerSeat = nextSeat(dealerSeat, true);
	}

	/**
	 * Mode 2 only forgets the cards. Otherwise every dealt card goes back to the deck, which is
	 * reset if all 52 returned and replaced by a new deck if not, then shuffled once or, half the
	 * time, twice.
	 */
	private void clearCards() {
		if (mode == 2) {
			for (int j = 0; j < 5; j++)
				boardCards[j] = null;
			for (int j = 0; j < 6; j++)
				for (int k = 0; k < 2; k++)
					holeCards[j][k] = null;
		} else {
			for (int j = 0; j < 6; j++)
				for (int k = 0; k < 2; k++)
					if (holeCards[j][k] != null) {
						deck.putBack(holeCards[j][k]);
						holeCards[j][k] = null;
					}
			for (int j = 0; j < 5; j++) {
				if (boardCards[j] != null) {
					deck.putBack(boardCards[j]);
					boardCards[j] = null;
				}
			}
			if (deck.remaining() == 52)
				deck.reset(true);
			else
				deck = CardDeck.create(1, 0);
			deck.shuffle();
			if (CardUtil.random(100) < 50)
				deck.shuffle();
		}
	}

	/**
	 * Every seat first owes the full stake. With stake 100 and extra 50, the seat after the dealer
	 * pays 50 and owes 50, the next pays 100 and owes 0, and each ready seat adds 50 that does not
	 * count toward the call. Action starts at the following seat, which also closes the round
	 * unless someone raises.
	 */
	private void postBlinds() {
		for (int j = 0; j < 6; j++)
			pending[j] = currentStake;
		actingSeat = nextSeat(dealerSeat, false);
		firstSeat = actingSeat;
		seats[actingSeat].recordBet(halfStake, true);
		potAmounts[0] += halfStake;
		contributions[actingSeat] = halfStake;
		pending[actingSeat] = (currentStake - halfStake);
		actingSeat = nextSeat(actingSeat, false);
		secondSeat = actingSeat;
		seats[actingSeat].recordBet(currentStake, true);
		potAmounts[0] += currentStake;
		contributions[actingSeat] = currentStake;
		pending[actingSeat] = 0;
		for (int j = 0; j < 6; j++)
			if (seats[j].ready) {
				seats[j].recordBet(extraBet, false);
				contributions[j] += extraBet;
				potAmounts[0] += extraBet;
			}
		// Pot 0 is capped at the stake plus extra bet until betting rebuilds the levels.
		potLevels[0] = (currentStake + extraBet);
		actingSeat = nextSeat(actingSeat, false);
		lastSeat = actingSeat;
	}

	/**
	 * Hole cards go out one per seat per pass, starting left of the dealer; in mode 2 each card
	 * comes from the protocol, and each board card only after message 15.
	 */
	private void dealCards(int count, boolean board)
			throws IOException {
		if (mode == 2) {
			if (board) {
				for (int j = 0; j < count; j++) {
					protocol.awaitResponse(15);
					view.dealCard(-1,
							protocol.communityCards[protocol.slotIndex - 1]);
					boardCards[(protocol.slotIndex - 1)] = protocol.communityCards[(protocol.slotIndex - 1)];
				}
			} else
				for (int j = 0; j < count; j++) {
					int k = dealerSeat + 1;
					if (k == 6)
						k = 0;
					int m = k;
					do {
						if (seats[m].ready) {
							view.dealCard(m,
									protocol.seatCards[m][j]);
							holeCards[m][j] = protocol.seatCards[m][j];
						}
						m++;
						if (m == 6)
							m = 0;
					} while (m != k);
				}
		} else {
			if (board) {
				for (int j = 0; (j < 5) && (count > 0); j++)
					if (boardCards[j] == null) {
						// The top card is shown through peek(0) before deal() takes it.
						view.dealCard(-1, deck.peek(0));
						boardCards[j] = deck.deal();
						count--;
					}
			} else {
				int j = dealerSeat + 1;
				if (j == 6)
					j = 0;
				for (int k = 0; k < count; k++) {
					int m = j;
					do {
						if (seats[m].ready) {
							view.dealCard(m, deck.peek(0));
							holeCards[m][k] = deck.deal();
						}
						m++;
						if (m == 6)
							m = 0;
					} while (m != j);
				}
			}
		}
	}

	/**
	 * Gives each live AI seat its hole cards and the board for the new street; mode 2 has no local
	 * AI.
	 */
	private void notifySeats(int street) {
		if (mode != 2) {
			model.updateStats(street, null);
			for (int j = 1; j < 6; j++)
				if ((!seats[j].folded) && (seats[j].ready))
					seats[j].beginRound(street,
							holeCards[j], boardCards);
		}
	}

	/**
	 * Runs one betting round until action returns to lastSeat, one player remains or no seat can
	 * act. Actions are 0 fold, 1 call and 2 raise; any value other than 1 or 2 is handled as a
	 * fold.
	 */
	private void bettingRound() throws IOException, InterruptedException {
		int[] strengths = new int[6];
		int m = 6;
		int minBet = currentStake;
		int potTotal = 0;
		countActive();
		if (activeCount < 2)
			return;
		// actingSeat is -1 on every street after the first: action starts left of the dealer, and
		// the round is skipped when fewer than two seats still have chips.
		if (actingSeat == -1) {
			for (int j = 0; j < 6; j++)
				if ((!seats[j].ready) || (seats[j].folded)
						|| (seats[j].limit < 1))
					m--;
			if (m < 2)
				return;
			actingSeat = nextSeat(dealerSeat, false);
			if (actingSeat == -1)
				return;
			lastSeat = actingSeat;
			roundsLeft = (activeCount - 1);
		}
		// Strengths from the opponent model feed the AI's decide calls; folded and empty seats
		// count 0.
		if (mode != 2)
			for (int j = 0; j < 6; j++)
				strengths[j] = ((seats[j].folded) || (!seats[j].ready) ? 0
						: model.predictStrength(j));
		for (int j = potCount; j > -1; j--) {
			potTotal += potAmounts[j];
		}
		do {
			if (mode == 2)
				view.pause(0);
			int raiseAmount = 0;
			int toCall = 0;

			// toCall, as shown to the view, is capped at the seat's stack for an all-in call.
			if (seats[actingSeat].limit < pending[actingSeat])
				toCall = seats[actingSeat].limit;
			else
				toCall = pending[actingSeat];
			// If the closing seat has folded, the current seat takes over closing the round.
			if (seats[lastSeat].folded)
				lastSeat = actingSeat;
			int action;
			if (mode == 2) {
				// In mode 2 the local choice is sent to the server, and every turn, the local one
				// included, is then read back from message 21; a turn for another seat raises an
				// IOException.
				if ((actingSeat == 0) && (seated)) {
					int choice = view.awaitAction(pending[0], minBet, potTotal);
					int amount = 0;
					if (choice == 2)
						amount = view.getBetAmount();
					else if (choice == 1)
						amount = pending[0];


					if ((seated) && (choice != -1)) {
						protocol.sendTurn((byte) choice, amount);
					}
				}
				protocol.awaitResponse(21);
				if (actingSeat != protocol.turnSeat)
					throw new IOException("Data Error");
				action = protocol.turnAction;
				raiseAmount = protocol.turnAmount;
			} else if (actingSeat == 0) {
				action = view.awaitAction(pending[0], minBet, potTotal);
				if (!running)
					return;
				if (action == 2)
					raiseAmount = view.getBetAmount();
			} else {
				action = seats[actingSeat].decide(actingSeat,
						roundsLeft, activeCount, pending[actingSeat],
						minBet, potTotal, strengths, holeCards[actingSeat]);
				if (action == 2)
					raiseAmount = seats[actingSeat].getRaiseAmount();
			}
			if (mode != 2) {
				model.recordAction(actingSeat, action,
						action == 0 ? 0 : pending[actingSeat] + raiseAmount,
						seats[actingSeat].limit);
				strengths[actingSeat] = model
						.predictStrength(actingSeat);
			}
			// A raise adds raiseAmount on top of the call and reopens the round; owing 100 and
			// raising 200 pays 300 and adds 200 to every other seat's debt.
			if ((action == 2) || (action == 1)) {
				int swap = 0;
				int paid;
				if (pending[actingSeat] > seats[actingSeat].limit)
					paid = seats[actingSeat].limit;
				else
					paid = pending[actingSeat];
				pending[actingSeat] = 0;
				if (action == 2) {
					paid += raiseAmount;
					if (raiseAmount > minBet)
						minBet = raiseAmount;
					lastSeat = actingSeat;
					roundsLeft = (activeCount - 1);
					for (int p = 0; p < 6; p++)
						if (p != actingSeat)
							pending[p] += raiseAmount;
				}
				contributions[actingSeat] += paid;
				potTotal += paid;
				seats[actingSeat].limit -= paid;
				// rebuild the side pot levels from the all-in contributions
				potCount = 0;
				for (int p = 0; p < 6; p++)
					if ((seats[p].ready) && (!seats[p].folded)
							&& (seats[p].limit == 0))
						potLevels[(potCount++)] = contributions[p];
				// The top level is the largest contribution; the all-in levels below it are sorted
				// ascending, and copies of the top level are dropped. For example, A all-in for
				// 100 while B and C each put in 300 gives levels 100 and 300.
				potLevels[potCount] = 0;
				for (int p = 0; p < 6; p++)
					if (contributions[p] > potLevels[potCount])
						potLevels[potCount] = contributions[p];
				for (int p = 0; p < potCount; p++)
					for (int l = potCount - 1; l > p; l--) {
						if (potLevels[l] < potLevels[(l - 1)]) {
							swap = potLevels[l];
							potLevels[l] = potLevels[(l - 1)];
							potLevels[(l - 1)] = swap;
						}
					}
				while ((potCount > 0)
						&& (potLevels[potCount] == potLevels[(potCount - 1)]))
					potCount -= 1;
				// Pot p takes each seat's chips between level p-1 and level p. In the example pot
				// 0 gets 100 from each seat (300) and pot 1 gets 200 from B and C (400), and
				// potLevel becomes 0 for A and 1 for B and C.
				for (int p = 0; p <= potCount; p++) {
					potAmounts[p] = 0;
					for (int l = 0; l < 6; l++) {
						if ((p == 0) && (contributions[l] <= potLevels[0]))
							potAmounts[0] += contributions[l];
						else if (p == 0)
							potAmounts[0] += potLevels[0];
						else if (contributions[l] > potLevels[(p - 1)])
							if (contributions[l] <= potLevels[p])
								potAmounts[p] += contributions[l]
										- potLevels[(p - 1)];
							else
								potAmounts[p] += potLevels[p]
										- potLevels[(p - 1)];
						if ((p == 0)
								|| (contributions[l] > potLevels[(p - 1)]))
							potLevel[l] = p;
					}
				}
			} else {
				// Folding removes the seat from every pot.
				potLevel[actingSeat] = -1;
				seats[actingSeat].folded = true;
				activeCount -= 1;
			}
			view.showAction(actingSeat, action, raiseAmount, toCall);
			pending[actingSeat] = 0;
			// allowLast lets action land on an all-in lastSeat, so the loop can see the round is
			// closed.
			actingSeat = nextSeat(actingSeat, true);
			roundsLeft -= 1;
		} while ((running) && (lastSeat != actingSeat) && (activeCount > 1)
				&& (actingSeat > -1));
		// Reset only on a normal finish, so the next street picks its own first actor.
		if (running)
			actingSeat = -1;
	}

	private void countActive() {
		activeCount = 0;
		for (int j = 0; j < 6; j++)
			if ((seats[j].ready) && (!seats[j].folded))
				activeCount += 1;
	}

	/**
	 * Walks clockwise and returns the first live, ready seat with chips, or -1 after a full
	 * circle; a seat without chips qualifies only when it is lastSeat and allowLast is true. The
	 * starting seat itself is never returned.
	 */
	private int nextSeat(int seat, boolean allowLast) {
		int k = seat;
		while (true) {
			seat += 1;
			if (seat == 6)
				seat = 0;
			if (seat == k)
				return -1;
			if ((!seats[seat].folded) && (seats[seat].ready)
					&& ((seats[seat].limit >= 1) || (lastSeat == seat))
					&& ((seats[seat].limit >= 1) || (seat != lastSeat)
							|| (allowLast)))
				break;
		}
		return seat;
	}

	/**
	 * Pays the pots from the highest index down to the main pot; each goes to the eligible live
	 * seats holding the best place.
	 */
	private void distributePots() throws IOException {
		int[] ranks = new int[6];
		int[] places = new int[6];
		boolean[] winners = new boolean[6];
		boolean[] eligible = new boolean[6];
		int i = 0;
		if (mode == 2)
			protocol.awaitResponse(17);
		// With one player left there is no showdown: that seat takes the pot at potCount.
		if (activeCount == 1) {
			for (int j = 0; j < 6; j++)
				if ((!seats[j].folded) && (seats[j].ready)) {
					ranks[j] = -1;
					winners[j] = true;
					seats[j].limit += potAmounts[potCount];
					eligible[j] = true;
					break;
				}
			view.showShowdown(potCount, ranks, winners,
					eligible);
			potAmounts[potCount] = 0;
			return;
		}
		for (int j = 0; j < 6; j++) {
			if ((!seats[j].folded) && (seats[j].ready))
				ranks[j] = CardUtil.evaluate(holeCards[j],
						boardCards, false);
			places[j] = 6;
		}
		// places[j] counts opponents with a higher rank, or an equal rank that evaluateDraw scores
		// as 2, so 0 is the best hand and equal hands share a place.
		for (int j = 0; j < 6; j++) {
			if ((!seats[j].folded) && (seats[j].ready)) {
				int k = 0;
				for (int m = 0; m < 6; m++)
					if (j != m) {
						if (ranks[j] < ranks[m])
							k++;
						else if ((ranks[j] == ranks[m])
								&& (CardUtil.evaluateDraw(ranks[j],
										boardCards, holeCards[j],
										holeCards[m]) == 2))
							k++;
					}
				places[j] = k;
			}
		}
		while ((potCount > -1) && (running)) {
			if (potAmounts[potCount] > 0) {
				for (int j = 0; j < 6; j++) {
					winners[j] = false;
					eligible[j] = ((potCount <= potLevel[j]) && (!seats[j].folded) && (seats[j].ready));
				}
				i = 0;
				// Finds the lowest place held by a seat that can win this pot; every seat with
				// that place gets a share.
				for (int j = 0; j < 6; j++) {
					for (int m = 0; m < 6; m++) {
						if ((!seats[m].folded)
								&& (potCount <= potLevel[m])
								&& (places[m] == j)) {
							i++;
							winners[m] = true;
						}
					}
					if (i > 0)
						break;
				}
				// For example, 301 chips and two winners give 150 each, with one chip left over.
				int k = potAmounts[potCount] / i;
				int m = potAmounts[potCount] % i;
				for (int j = 0; j < 6; j++)
					if (winners[j])
						seats[j].limit += k;
				// the odd chips go to the first winner after the dealer
				if (m > 0) {
					int j = dealerSeat;
					do {
						j++;
						if (j == 6)
							j = 0;
					} while (!winners[j]);
					seats[j].limit += m;
				}
				view.showShowdown(potCount, ranks, winners,
						eligible);
				potAmounts[potCount] = 0;
			}
			potCount -= 1;
		}
		if (mode != 2)
			model.updateStats(4, ranks);
	}

	public boolean isIdle() {
		return state == 11;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The hand is written only while a game is active, and restore reads the fields back in this
	 * order. The deck goes from its last card to its top, and each seat's hole cards as a count of
	 * 0 or 2.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(state);
		if (state != 11) {
			out.writeInt(deck.remaining());
			for (int m = deck.remaining() - 1; m > -1; m--)
				out.write(deck.peek(m).getValue());
			for (int m = 0; m < 6; m++) {
				int k = holeCards[m][0] == null ? 0 : 2;
				out.writeInt(k);
				for (int n = 0; n < k; n++)
					out.write(holeCards[m][n].getValue());
			}
			int k;
			for (k = 0; (k < 5)
					&& (boardCards[k] != null); k++) {
			}

			out.writeInt(k);
			for (int m = 0; m < k; m++)
				out.write(boardCards[m].getValue());
			out.writeInt(mode);
			out.writeInt(minStake);
			out.writeInt(maxPot);
			out.writeInt(startingChips);
			out.writeInt(halfStake);
			out.writeInt(currentStake);
			out.writeInt(extraBet);
			out.writeInt(dealerSeat);
			// pot amounts and the pot count are stored bit-inverted
			for (int m = 0; m < 6; m++) {
				out.writeInt(~potAmounts[m]);
				out.writeInt(potLevels[m]);
				out.writeInt(contributions[m]);
				out.writeInt(potLevel[m]);
				out.writeInt(pending[m]);
			}
			out.writeInt(~potCount);
			out.writeInt(actingSeat);
			out.writeInt(lastSeat);
			out.writeInt(roundsLeft);
			out.writeInt(activeCount);
			out.writeInt(entrants);
			out.writeInt(playersLeft);
			out.writeInt(pendingBonus);
			out.writeInt(bonusCountdown);
			out.writeInt(variant);
			out.writeInt(levelIndex);
			out.writeInt(minLevel);
			out.writeInt(levelTicks);
			out.writeInt(tableType);
			for (int m = 0; m < 6; m++)
				seats[m].save(out);
		}
		// Written even when idle; restore reads these two only for versions above 3.
		out.writeInt(secondSeat);
		out.writeInt(firstSeat);
		model.save(out);
		view.save(out);
	}

	public void restore(DataInputStream in, int version)
			throws IOException {
		state = in.readInt();
		if (state != 11) {
			deck.empty();
			for (int k = in.readInt(); k > 0; k--) {
				deck.putBack(new Card(in.readByte()));
			}
			// The restored deck is shuffled, so its draw order is not kept across a save.
			if (deck.remaining() > 0)
				deck.shuffle();
			for (int k = 0; k < 6; k++) {
				int m = in.readInt();
				for (int n = 0; n < m; n++)
					holeCards[k][n] = new Card(in
							.readByte());
			}
			int k = in.readInt();
			for (int m = 0; m < k; m++)
				boardCards[m] = new Card(in.readByte());
			mode = in.readInt();
			minStake = in.readInt();
			maxPot = in.readInt();
			startingChips = in.readInt();
			halfStake = in.readInt();
			currentStake = in.readInt();
			extraBet = in.readInt();
			dealerSeat = in.readInt();
			for (int m = 0; m < 6; m++) {
				potAmounts[m] = (~in.readInt());
				potLevels[m] = in.readInt();
				contributions[m] = in.readInt();
				potLevel[m] = in.readInt();
				pending[m] = in.readInt();
			}
			potCount = (~in.readInt());
			actingSeat = in.readInt();
			lastSeat = in.readInt();
			roundsLeft = in.readInt();
			activeCount = in.readInt();
			entrants = in.readInt();
			playersLeft = in.readInt();
			pendingBonus = in.readInt();
			bonusCountdown = in.readInt();
			variant = in.readInt();
			levelIndex = in.readInt();
			minLevel = in.readInt();
			levelTicks = in.readInt();
			tableType = in.readInt();
			for (int m = 0; m < 6; m++)
				seats[m].load(in, version);
		}
		if (version > 3) {
			secondSeat = in.readInt();
			firstSeat = in.readInt();
		}
		OpponentModel.getInstance().load(in);
		TableView.getInstance().restore(in);
		// Mode 1 shows the stage and players left again after the view is restored.
		if (mode == 1) {
			TableView.getInstance().showDay(tableType - variant + 1,
					tableType);
			TableView.getInstance().setPlayersLeft(playersLeft);
		}
	}
}
