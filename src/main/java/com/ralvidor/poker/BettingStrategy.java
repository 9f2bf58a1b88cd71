package com.ralvidor.poker;

import app.cards.Card;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-seat betting brain: fixed bluff/tight temperament rolled at setup, strength and commitment
 * recomputed each round, and an action chosen as 0=fold, 1=call, 2=raise.
 */
public class BettingStrategy {
	public int bluffRoll; // shifts weight from folding to calling
	public int tightRoll; // shifts weight from calling to raising
	public int limit;
	private int adjustedStrength;
	private int handRank;           // strength of my current hand
	private int holeCardsUsed;
	private int expectedValue;      // estimated strength of hands that would beat mine
	private int confidence;
	private int phase;              // the current betting round
	private int raiseAmount;
	private int committed;
	private int aggressionCount = 0;
	public boolean folded = false;

	public boolean ready = false;

	BettingStrategy(int limit) {
		this.setup(limit);
	}

	public void setup(int limit) {
		bluffRoll = CardUtil.random(5);
		tightRoll = CardUtil.random(5);
		this.limit = limit;
		folded = false;

		ready = true;
	}

	public void resetFolded() {
		folded = false;
	}

	/**
	 * Phase 0 rates only the two hole cards with rankHand; later phases evaluate against the
	 * board, split out the hole cards used, and blend in the odds of being beaten.
	 */
	public void beginRound(int phase, Card[] holeCards, Card[] board) {
		this.phase = phase;
		committed = 0; // I start off with nothing in for the round
		aggressionCount = 0;
		if (this.phase == 0) {
			handRank = rankHand(holeCards);
		} else {
			handRank = CardUtil.evaluate(holeCards, board, true);
			// The evaluator packs the hole cards used in bits 8-11 and the hand in the low byte; the
			// category sits in the high nibble of that byte, so 0x34 is category 3 with rank 4.
			holeCardsUsed = (handRank >> 8) & 0xf;
			handRank = handRank & 0xff;
			estimateEquity(phase, holeCards, board);
			adjustStrength();
		}
	}

	/**
	 * Tries every card for the next board slot and tallies, per category, the cards that would
	 * leave my hand beaten; board must hold 5 entries even when some are not dealt yet.
	 */
	private void estimateEquity(int phase, Card[] holeCards, Card[] board) {
		int[] buckets = new int[9]; // counts of better hands per hand category
		// Phase 1 leaves 2 cards to come, so slot 3 is sampled; phase 2 leaves 1, so slot 4.
		int cardsToCome = 3 - phase;
		int boardSlot = 5 - cardsToCome;
		int samples = 0;
		int maxCount = 0;
		int spare = 0;

		if (phase == 3) { // no more cards will come
			expectedValue = 0;
			confidence = 0;
			return;
		}

		// make a copy of the current board; replace next card with one I can
		// change
		Card[] sample = new Card[5];
		System.arraycopy(board, 0, sample, 0, 5);
		// Placeholder whose value is overwritten by setSuitRank() on each pass through the loop.
		sample[boardSlot] = new Card((byte) 0, (byte) 1);

		expectedValue = 0;
		confidence = 0;
		if (cardsToCome > 0) {
			for (byte suit = 0; suit < 4; suit++) {
				// Suits are stored as multiples of 16, the same nibble layout the evaluator uses.
				byte suitBase = (byte) (suit * 16);
				for (byte rank = 2; rank <= 14; rank++) {
					sample[boardSlot].setSuitRank(suitBase, rank);
					boolean clash = false;
					for (int k = 0; k < 2; k++) { // watch for duplicates in
													// hole cards,
						if (sample[boardSlot].sameAs(holeCards[k])) {
							clash = true;
							break;
						}
					}
					if (!clash) {
						// Only slots before boardSlot are dealt; later ones are skipped.
						for (int k = 0; k < boardSlot; k++) { // and in board
																// cards
							if (sample[boardSlot].sameAs(sample[k])) {
								clash = true;
								break;
							}
						}
					}
					if (!clash) {
						int score = CardUtil.evaluate(holeCards, sample, true);
						if ((score & 0xff) > handRank) { // handRank is masked to the low byte too
							// The high nibble picks the bucket, so 0x52 lands in bucket 5.
							buckets[(score & 0xf0) / 16]++; // bucketize
															// result
							samples++;
						}
					}
				}
			}
			// weight each category by its share of the better hands
			if (samples > 0) {
				// Bucket 0 is skipped; no better hand can fall in the lowest category.
				for (int bucket = buckets.length - 1; bucket > 0; bucket--) {
					// Example: 10 better hands out of 40 in bucket 5 give 25% of 80 = 20 points.
					expectedValue += ((buckets[bucket] * 100) / samples)
							* (bucket * 16) / 100;
					if (buckets[bucket] > maxCount)
						maxCount = buckets[bucket];
				}
				// use sampleSize 45+cardsToCome and allocate as percentage
				confidence = (maxCount * 100) / (45 + cardsToCome);
			}
		}
		// Reaches zero only when nothing is left to come, so the early phase-3 return and this
		// line agree.
		confidence = confidence * cardsToCome; // scaled by the cards still to come
	}

	private void adjustStrength() { // blend the better hands into mine by
									// confidence
		if (expectedValue > handRank) {
			// Linear blend, e.g. expectedValue 80, confidence 25, handRank 40 gives
			// (2000+3000)/100 = 50.
			adjustedStrength = ((expectedValue * confidence) + (handRank * (100 - confidence))) / 100;
		} else
			adjustedStrength = handRank;
	}

	/**
	 * contributions must hold 6 seats, and activePlayers must be at least 2, or the averages
	 * divide by zero; a zero maxOther or avgOther does the same.
	 */
	public int decide(int seat, int raises, int activePlayers, int toCall,
			int minBet, int pot, int[] contributions, Card[] holeCards) {
		int roll;
		int action;
		int maxOther = 0;
		int avgOther = 0;
		int[] weights = new int[3]; // weights[0]=fold;weights[1]=call;weights[2]=raise

		if (phase == 0) {
			// Preflop uses fixed thresholds; a higher tightRoll lowers the raise bar and each
			// raise this round raises it by one.
			if (handRank <= -1 && toCall >= 1)
				action = 0;
			else if (toCall >= limit && toCall > committed
					&& handRank < 5 - tightRoll)
				action = 0;
			else if (handRank >= (5 - tightRoll << 1) + aggressionCount
					&& aggressionCount < 2)
				// we raise max twice in each round
				action = 2;
			else
				action = 1;
		} else {
			// weigh my adjusted strength against the other players
			int total = 0;
			for (int p = 0; p < 6; p++) {
				if (p != seat) {
					if (contributions[p] > maxOther)
						maxOther = contributions[p];
					total += contributions[p];
				}
			}
			avgOther = total / (activePlayers - 1);
			// Raise weight is my margin over the strongest other player in percent; call weight
			// uses the average instead.
			weights[2] = 100 * (adjustedStrength - maxOther)
					/ maxOther;
			weights[2] -= aggressionCount * 10; // discourage
												// raising
			if (weights[2] < 0)
				weights[2] = 0;
			else if (weights[2] > 100)
				weights[2] = 100 - aggressionCount * 10;
			weights[1] = 100
					* (adjustedStrength - avgOther)
					/ avgOther;
			weights[1] += aggressionCount * 10;
			if (weights[1] < 0)
				weights[1] = 0;
			// Call and raise together are capped at 100, leaving the remainder for fold.
			if (weights[2] + weights[1] > 100)
				weights[1] = 100
						- weights[2];
			if (weights[2] + weights[1] > 100)
				weights[2] = 100
						- weights[1];
			weights[0] = 100 - weights[1]
					- weights[2];
			// shift fold weight to call according to bluffRoll
			roll = bluffRoll * 3;
			if (roll > weights[0]) {
				weights[1] += weights[0];
				weights[0] = 0;
			} else {
				weights[1] += roll;
				weights[0] -= roll;
			}
			// now we adjust weights according to standing tightRoll
			roll = tightRoll * 3;
			if (roll > weights[1]) {
				weights[2] += weights[1];
				weights[1] = 0;
			} else {
				weights[2] += roll;
				weights[1] -= roll;
			}
			if (weights[0] > 0) {
				// call instead of folding when the hand beats the pot odds
				int potOdds = 100 * (toCall + committed) / (toCall + pot);
				// handRank over 112 as a percentage, compared with that share.
				roll = handRank * 100 / 112;
				if (roll >= potOdds) { // we can afford to call
					weights[1] += weights[0];
					weights[0] = 0;
				}
			}
			// Having raised already this round makes folding less likely, 10 points per raise.
			if (weights[0] > 0 && aggressionCount > 0) {
				roll = aggressionCount * 10;
				if (roll > weights[0]) {
					weights[1] += weights[0];
					weights[0] = 0;
				} else {
					weights[1] += roll;
					weights[0] -= roll;
				}
			}
			if (toCall == 0) {
				if (tightRoll > 1 && raises < 2 && aggressionCount < 1
						&& handRank > CardUtil.OPAIR) {
					weights[2] += weights[1];
					weights[1] = 0;
				}
			}
			if (handRank > CardUtil.OPAIR && holeCardsUsed > 1) {
				if (weights[0] > 0) {
					weights[1] += (weights[0] >> 1);
					weights[0] >>= 1;
				}
				if (tightRoll > 2) {
					weights[2] += weights[1] >> 1;
					weights[1] >>= 1;
				}
			}
			// Applied last so no earlier shift can restore a raise weight.
			if (toCall >= limit) { // no raising once the call reaches my limit
				weights[1] += weights[2];
				weights[2] = 0;
			}
			// select action at random
			roll = CardUtil.random(100); // roll play dice, percentage based
			// roll is 0..99 against cumulative weights that sum to 100.
			if (roll < weights[0]) {
				action = 0;
			} else if (roll < weights[0]
					+ weights[1]) {
				action = 1;
			} else {
				action = 2;
			}
		}
		if (action == 0) {
			folded = true;
		} else if (action == 1) {
			committed += toCall;
		} else { // this may sometimes turn into a call instead!
			committed += toCall;
			raiseAmount = computeBet(maxOther, toCall, holeCards);
			if (raiseAmount < minBet) {
				// Within 80% of the minimum it is rounded up; below that it falls back to a call.
				if (raiseAmount > (minBet * 80 / 100)) {
					raiseAmount = minBet;
				} else {
					raiseAmount = 0; // toCall is already in committed
					return 1;
				}
			}
			if (raiseAmount < 5)
				raiseAmount = 5; // minimum bet of 5
			if (limit - toCall < raiseAmount) {
				if (toCall >= limit) {
					action = 1;
					raiseAmount = 0;
					committed += (limit - toCall); // the call puts in all of limit, not toCall
					return action;
				} else {
					raiseAmount = limit - toCall;
				}
			}
			aggressionCount++;
			committed += raiseAmount;
		}
		return action;
	}

	/**
	 * Goes all the way to limit for strong made hands that use a hole card, top-category hands, or
	 * strong preflop when tight; otherwise sizes by tightRoll times holeCardsUsed plus half the margin
	 * over maxOther, floored to a multiple of 5.
	 */
	private int computeBet(int maxOther, int toCall, Card[] holeCards) {
		int bet = 0;
		int decidingRank = handRank & 0xf;
		int handKind = handRank & 0xf0;
		int card0 = holeCards[0].getRank();
		int card1 = holeCards[1].getRank();
		if (tightRoll > 1
				&& ((handKind == CardUtil.STRAIGHT
						|| handKind == CardUtil.FULL_HOUSE
						|| handKind == CardUtil.FOUR_KIND) && (decidingRank == card0 || decidingRank == card1))
				|| handKind == CardUtil.STRAIGHT_FLUSH) {
			return (limit - toCall); // bet the rest of my limit
		} else if (handKind == CardUtil.FLUSH && decidingRank == 14 &&
				(card0 == 14 || card1 == 14))
			return (limit - toCall);
		else if (phase == 0 && tightRoll > 2
				&& handRank + tightRoll > 10) {
			return (limit - toCall);
		} else if (tightRoll > 3 && CardUtil.random(100) < 2) {
			return (limit - toCall);
		} else {
			// Example: limit 200, tightRoll 3, holeCardsUsed 2 gives 200*6/100 = 12.
			bet = (limit * (tightRoll * holeCardsUsed) / 100);
			if (handKind != CardUtil.TWO_PAIR
					|| (handKind == CardUtil.TWO_PAIR && (decidingRank == card0 || decidingRank == card1))) {
				if (handRank > maxOther) {
					bet += (((handRank - maxOther) >> 1) * limit / 100); // add
																				// half
																				// the
																				// difference
				}
			}
			bet -= bet % 5; // round to the nearest
									// lower 5
			return (bet);
		}
	}

	public int getRaiseAmount() {
		return raiseAmount;
	}

	/**
	 * limit is the remaining stack; a blind also counts as this round's first raise.
	 */
	public void recordBet(int amount, boolean blind) {
		limit -= amount;
		if (blind) {
			raiseAmount = amount;
			committed = amount;
			aggressionCount = 1;
		}
	}

	/**
	 * Field order here must match load exactly.
	 */
	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(bluffRoll);
		stream.writeInt(tightRoll);
		stream.writeInt(limit);
		stream.writeInt(adjustedStrength);
		stream.writeInt(handRank);
		stream.writeInt(expectedValue);
		stream.writeInt(confidence);
		stream.writeInt(phase);
		stream.writeInt(raiseAmount);
		stream.writeInt(committed);
		stream.writeInt(aggressionCount);
		stream.writeBoolean(folded);
		stream.writeBoolean(ready);
	}

	public void load(DataInputStream stream, int version) throws IOException {
		bluffRoll = stream.readInt();
		tightRoll = stream.readInt();
		if (version < 4) {
			// Streams before version 4 store limit bit-inverted, so it is flipped back here.
			limit = ~stream.readInt();
		} else {
			limit = stream.readInt();
		}
		adjustedStrength = stream.readInt();
		handRank = stream.readInt();
		expectedValue = stream.readInt();
		confidence = stream.readInt();
		phase = stream.readInt();
		raiseAmount = stream.readInt();
		committed = stream.readInt();
		aggressionCount = stream.readInt();
		folded = stream.readBoolean();
		ready = stream.readBoolean();
	}

	/**
	 * Unlisted pairs of cards, including any hand whose high card is 2, fall through to -1.
	 */
	private int rankHand(Card[] cards) { // rates two hole cards from -1 (not
											// worth playing) up to 19
		boolean sameColor = (cards[0].getSuit() == cards[1].getSuit());
		int hc;
		int lc;
		if (cards[0].getRank() > cards[1].getRank()) {
			hc = cards[0].getRank();
			lc = cards[1].getRank();
		} else {
			hc = cards[1].getRank();
			lc = cards[0].getRank();
		}
		switch (hc) {
		case 3:
			switch (lc) {
			case 3:
				return 0;
			default:
				break;
			}
			break;
		case 4:
			switch (lc) {
			case 4:
				return 1;
			default:
				break;
			}
			break;
		case 5:
			switch (lc) {
			case 5:
				return 1;
			default:
				break;
			}
			break;
		case 6:
			switch (lc) {
			case 6:
				return 2;
			default:
				break;
			}
			break;
		case 7:
			switch (lc) {
			case 6:
				if (sameColor)
					return 1;
				break;
			case 7:
				return 3;
			default:
				break;
			}
			break;
		case 8:
			switch (lc) {
			case 6:
				if (sameColor)
					return 0;
				break;
			case 7:
				if (sameColor)
					return 1;
				break;
			case 8:
				return 5;
			default:
				break;
			}
			break;
		case 9:
			switch (lc) {
			case 6:
				if (sameColor)
					return 1;
				break;
			case 7:
				if (sameColor)
					return 2;
				break;
			case 8:
				return ((sameColor) ? 3 : 0);
			case 9:
				return 7;
			default:
				break;
			}
			break;
		case 10:
			switch (lc) {
			case 6:
				if (sameColor)
					return 0;
				break;
			case 7:
				if (sameColor)
					return 2;
				break;
			case 8:
				return ((sameColor) ? 2 : 0);
			case 9:
				return ((sameColor) ? 4 : 2);
			case 10:
				return 8;
			default:
				break;
			}
			break;
		case 11:
			switch (lc) {
			case 4:
				if (sameColor)
					return 1;
				break;
			case 5:
				if (sameColor)
					return 0;
				break;
			case 6:
				if (sameColor)
					return 1;
				break;
			case 7:
				if (sameColor)
					return 1;
				break;
			case 8:
				if (sameColor)
					return 3;
				break;
			case 9:
				return ((sameColor) ? 4 : 2);
			case 10:
				return ((sameColor) ? 5 : 3);
			case 11:
				return 11;
			default:
				break;
			}
			break;
		case 12:
			switch (lc) {
			case 3:
				if (sameColor)
					return 0;
				break;
			case 4:
				if (sameColor)
					return 1;
				break;
			case 5:
				if (sameColor)
					return 1;
				break;
			case 6:
				if (sameColor)
					return 1;
				break;
			case 7:
				if (sameColor)
					return 1;
				break;
			case 8:
				if (sameColor)
					return 2;
				break;
			case 9:
				return ((sameColor) ? 4 : 1);
			case 10:
				return ((sameColor) ? 6 : 3);
			case 11:
				return ((sameColor) ? 6 : 4);
			case 12:
				return 13;
			default:
				break;
			}
			break;
		case 13:
			switch (lc) {
			case 2:
				if (sameColor)
					return 1;
				break;
			case 3:
				if (sameColor)
					return 0;
				break;
			case 4:
				if (sameColor)
					return 1;
				break;
			case 5:
				if (sameColor)
					return 1;
				break;
			case 6:
				if (sameColor)
					return 2;
				break;
			case 7:
				if (sameColor)
					return 2;
				break;
			case 8:
				return ((sameColor) ? 2 : 0);
			case 9:
				return ((sameColor) ? 4 : 2);
			case 10:
				return ((sameColor) ? 5 : 3);
			case 11:
				return ((sameColor) ? 7 : 4);
			case 12:
				return ((sameColor) ? 7 : 5);
			case 13:
				return 16;
			default:
				break;
			}
			break;
		case 14:
			switch (lc) {
			case 2:
				if (sameColor)
					return 3;
				break;
			case 3:
				return ((sameColor) ? 3 : 0);
			case 4:
				return ((sameColor) ? 3 : 0);
			case 5:
				return ((sameColor) ? 3 : 0);
			case 6:
				return ((sameColor) ? 3 : 0);
			case 7:
				return ((sameColor) ? 3 : 1);
			case 8:
				return ((sameColor) ? 4 : 1);
			case 9:
				return ((sameColor) ? 4 : 2);
			case 10:
				return ((sameColor) ? 6 : 4);
			case 11:
				return ((sameColor) ? 6 : 4);
			case 12:
				return ((sameColor) ? 7 : 5);
			case 13:
				return ((sameColor) ? 9 : 6);
			case 14:
				return 19;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return -1;
	}
}
