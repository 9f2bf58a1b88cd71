package com.ralvidor.poker;

import app.cards.Card;
import java.util.Random;

/**
 * Evaluation shares the static count arrays below, so each call overwrites the counts of the last
 * and calls must not overlap.
 */
public class CardUtil 
{
	/**
	 * Helper array to store how many of each suit are in a hand.
	 */
	private static byte[] suitCount = new byte[4];

	/**
	 * Helper array to store how many of each rank are in a hand.
	 */
	private static byte[] rankCount = new byte[15];

	/**
	 * Helper array to store how many of each suit are in the second hand compared
	 * by <code>evaluateDraw</code>.
	 */
	private static byte[] otherSuitCount = new byte[4];

	/**
	 * Helper array to store how many of each rank are in the second hand compared
	 * by <code>evaluateDraw</code>.
	 */
	private static byte[] otherRankCount = new byte[15];

	private static Random random = new Random(System.currentTimeMillis());
	
	/**
	 * @return A random number from 0 to <code>max</code> inclusive.
	 */
	public static int randomUpTo(int max)
	{ 
		int r = random.nextInt();
		if (r < 0)
		{
			r *= -1;
		}
		// max must be at least 0; with max of -1 the modulo divides by zero.
		return r % (max + 1);
	}

	/**
	 * @return A random number from 0 to <code>n - 1</code>.
	 */
	public static int random(int n)
	{
		return randomUpTo(n - 1);
	}
	
	/**
	 * Evaluates the strength of a hand made of the hole cards and the community cards.
	 * 
	 * Returned value is an integer that contains both the category of the hand
	 * (generally, higher value means better hand), and the rank that defines it.
	 * 
	 * Bits 4 through 7 hold the hand category (see the constants below, from
	 * HIGHCARD 0x00 up to STRAIGHT_FLUSH 0x80).
	 * 
	 * Bits 0 through 3 hold the rank of the deciding card (Ace is 14).
	 * 
	 * When hole card restrictions are used, the number of hole cards taking part
	 * in the hand is stored from bit 8 upwards.
	 * 
	 * @return The strength rating of the hand.
	 */
	public static int evaluate(Card[] holeCards, Card[] communityCards, boolean allowHoleCardRestrictions)
	{
		
		// holeCards needs non-null cards at 0 and 1; nulls in communityCards are skipped. With
		// restrictions on, mask results with 0xFF before comparing them, since the hole count in
		// bits 8 and up outweighs the category. Example: a pair of kings using one hole king gives
		// 0x10 | 13 | 1 << 8 = 0x11D.
		
		boolean flushFound = false;
		boolean straightFound = false;
	
		int straightValue = -1;
		int flushValue = -1;
		int flushSuit = -1;
		
		int hole1CardSuit = holeCards[0].getSuit();
		int hole2CardSuit = holeCards[1].getSuit();
		
		int hole1CardRank = holeCards[0].getRank();
		int hole2CardRank = holeCards[1].getRank();
		
		int numHighestFullHoleCards = 0;
		int numSuited = 0;
		int numStraight = 0;
		
		byte suitDelta;
		byte startRank;
		byte endRank;
		
		countCards(holeCards, communityCards, suitCount, rankCount);

		// Check for flushes and if a flush is found, get the highest card.
		for (int suitNum = 0; suitNum < suitCount.length; suitNum++)
		{
			if (suitCount[suitNum] > 4)	// if we have a flush
			{
				// Matches the shifted form from getSuit, so suit index 2 becomes 0x20.
				suitDelta = (byte)(suitNum * 0x10);
				
				// If using hole cards, make sure they're a part of the flush.
				if (!allowHoleCardRestrictions || (hole1CardSuit == suitDelta || hole2CardSuit == suitDelta))
				{
					flushFound = true;
					// Example for numSuited: six cards of this suit including both hole cards
					// gives 2 - 1 = 1.
					flushSuit = suitDelta;
					
					// Hole cards of the flush suit, less the suited cards beyond five
					numSuited = (hole1CardSuit == suitDelta ? 1 : 0) + (hole2CardSuit == suitDelta ? 1 : 0)
							- (int)(suitCount[suitNum] - 5);
					
					// flushValue becomes the highest rank of this suit across both arrays, with
					// ace as 14.
					for (int j = 0; j < 2; j++)
					{
						Card[] cardsHolder;
						
						if (j == 0)
						{
							cardsHolder = holeCards; // hole cards first
						}
						else
						{
							cardsHolder = communityCards; // now the community cards
						}
						
						for (int i = cardsHolder.length - 1; i > -1; i--)	// scan from the last card down
						{
							if (cardsHolder[i] != null)
							{
								if (cardsHolder[i].getSuit() == suitDelta)
								{
									if (cardsHolder[i].getRank() > flushValue)
									{
										flushValue = cardsHolder[i].getRank();
									}
								}
							}
						}
						
					} // end looking through all the cards.
				} // end allowed hole card restriction check
			} // end if five or more of a suit are found
		} // end check for flushes

		// Check for Straights.
		startRank = 14;
		endRank = 14;

		// Scans from ace high down to the ace-low copy in slot 1. endRank is the top of the
		// current run and startRank its lowest rank so far; a gap drops endRank below it. A
		// difference above 3 means five ranks in a row. Example: A-2-3-4-5 ends with endRank 5,
		// startRank 1, so the straight is valued 5.
		for (int i = 14; i > 0 && !straightFound; i--)
		{
			byte iCount = rankCount[i];
			
			if (iCount == 0)
			{
				 endRank = (byte)(i - 1);
			}
			else
			{
               startRank = (byte)i;
			}
            if( endRank - startRank > 3 )
            {
                // find out if this is really a qualified straight
                for( int j = 0; j < holeCards.length; j++ )
                {
                    // With restrictions, at least one hole card must fall inside the run, a hole
                    // ace as rank 1 in a run down to slot 1; numStraight counts how many do. A
                    // longer run down to slot 1 was refused at slot 2, so there it is five high.
                    if( !allowHoleCardRestrictions || (holeCards[j].getRank() <= endRank && holeCards[j].getRank() >= startRank) || (startRank == 1 && holeCards[j].getRank() == 14) )
                    {
                        numStraight = (hole1CardRank <= endRank && hole1CardRank >= startRank || startRank == 1 && hole1CardRank == 14 ? 1 : 0) +
                                (hole2CardRank <= endRank && hole2CardRank >= startRank || startRank == 1 && hole2CardRank == 14 ? 1 : 0);
                        straightFound = true;
                        straightValue = (startRank == 1 ? 5 : endRank);
                        break;
                    }
                }
            }
		}

		// Checks run from the strongest category down and each returns at its first match, so
		// their order sets precedence.
		if (straightFound && flushFound)
		{
			// Counts, by rank, only the cards of the flush suit across both arrays.
			int[] suitCount2 = new int[15];
			int firstCard=-1;
			int lastCard=-1;

			// Check for suited straights.
			for( int j = 0; j < 2; j++ )
			{
				Card[] cardsHolder;
				
				if (j == 0)
				{
					cardsHolder = holeCards; // hole cards first
				}
				else
				{
					cardsHolder = communityCards; // now the community cards
				}

				for ( int i = cardsHolder.length - 1; i > -1; i-- )
				{
					if ( cardsHolder[i] != null )
					{
						if (cardsHolder[i].getSuit() == flushSuit)
						{
							suitCount2[cardsHolder[i].getRank()]++;
						}
					}
				}
				
			} // end looking through all the cards for suited cards to check for Straight Flush
			suitCount2[1] = suitCount2[14]; // the suited ace also counts as rank 1
			
			firstCard = lastCard=suitCount2.length-1;
			
			for (int i=14;i>=0;i--)
			{
				// The test runs before slot i is read, so a run ending at rank 2 is caught on the
				// i == 1 pass, and one ending at the ace-low slot 1 on the i == 0 pass. Example:
				// suited 6 down to 2 gives firstCard 6, lastCard 2.
				if ((firstCard-lastCard)>=4)	// five consecutive suited ranks from firstCard down to lastCard
				{
					// The hole count reported is the smaller of numSuited and numStraight.
					return STRAIGHT_FLUSH | firstCard | (allowHoleCardRestrictions ? ( ((numSuited < numStraight) ? numSuited : numStraight) << 8 ) : 0);
				}
				
				if (suitCount2[i]<1)
				{
					firstCard=lastCard = i-1;
				}
				else
				{
					lastCard=i;
				}
			} // End checking for Straight Flush
			
		} // END: Checks for Straight Flushes

		// Four of a Kind?
		for ( int i = 14; i > 1; i-- )
		{
			// Loops stop above 1, so the ace-low copy in slot 1 is never taken as a rank, and the
			// highest qualifying rank wins.
			if ( rankCount[i] > 3 && (!allowHoleCardRestrictions || hole1CardRank == i || hole2CardRank == i))
			{
				return FOUR_KIND | i | (allowHoleCardRestrictions ? (( hole1CardRank == i ? 1 : 0 ) + 
																		(hole2CardRank == i ? 1 : 0)) << 8 : 0);
			}
		} // end check for Four of a Kind

		// Full House?
		for (int i = 14; i > 1; i--)
		{
			if (rankCount[i] > 2 && (!allowHoleCardRestrictions || (hole1CardRank == i || hole2CardRank == i)))
			{
				// Any other rank with two or more cards fills the house, a second set of three
				// included; only the three-card rank is encoded, so evaluateDraw must compare the
				// pair part.
				for (int j = 14; j > 1; j--)
				{
					if (j != i) 
					{
						if ( rankCount[j] > 1 )
						{
							return FULL_HOUSE | i | (allowHoleCardRestrictions ? ((hole1CardRank == i ? 1 : 0) + (hole2CardRank == i ? 1 : 0)
							  + ((hole1CardRank == j ? 1 : 0) + (hole2CardRank == j ? 1 : 0))) << 8
							  : 0);
						}
					}
				}
			}
		} // End: Full Houses

        // Flush?  Note: suited straights already done
        if( flushFound )
        {
            // Reached only when no straight flush, four of a kind or full house returned above.
            return FLUSH | flushValue | (allowHoleCardRestrictions ? numSuited << 8 : 0);
        }
		
		if (straightFound)
		{
			return STRAIGHT | straightValue | (allowHoleCardRestrictions ? (numStraight << 8) : 0);
		}

		// Three of a Kind?
		for( int i = 14; i > 1; i-- )
		{
			if ( rankCount[i]  > 2 && (!allowHoleCardRestrictions || (hole1CardRank == i || hole2CardRank == i)))
			{
				return THREE_KIND | i | (allowHoleCardRestrictions ? (( hole1CardRank == i ? 1 : 0 ) + 
						(hole2CardRank == i ? 1 : 0)) << 8 : 0);
			}
		} // end check for Three of a Kind
		
		// Pairs?
		int firstHighPair = -1;

		for( int i = 14; i > 1; i-- )
		{
			if ( rankCount[i] > 1 )
			{
				if ( firstHighPair < 0 )
				{
					// firstHighPair keeps the highest pair; the next lower pair makes two pair,
					// and only the higher rank is encoded.
					firstHighPair = i;
				}
				else if(!allowHoleCardRestrictions || (hole1CardRank == firstHighPair || hole2CardRank == firstHighPair ||
						hole1CardRank == i || hole2CardRank == i))
				{
					return TWO_PAIR | firstHighPair | (allowHoleCardRestrictions ? (( hole1CardRank == firstHighPair ? 1 : 0 ) + 
							(hole2CardRank == firstHighPair ? 1 : 0) + (hole1CardRank == i ? 1 : 0) +
							(hole2CardRank == i ? 1 : 0)) << 8 : 0);
				}
			}
		} // end check for Two Pair

		// firstHighPair still set here means one pair, or two pairs that failed the hole card
		// rule.
		if (firstHighPair > 0 && (!allowHoleCardRestrictions || (hole1CardRank == firstHighPair || hole2CardRank == firstHighPair)))
		{
		    return (OPAIR | firstHighPair | (allowHoleCardRestrictions ? (( hole1CardRank == firstHighPair ? 1 : 0 ) + 
		    		(hole2CardRank == firstHighPair ? 1 : 0)) << 8 : 0 ));
		}

		int rank = -1;

		// High Card?
		for (int i=14;i>1;i--)
		{
			if ((rankCount[i] > 0) && (!allowHoleCardRestrictions || (hole1CardRank == i || hole2CardRank == i)))
			{
				// With restrictions this is the higher hole card rank, and the hole count is
				// always 1.
				rank = i;
				break;
			}
		} // End high card

		return HIGHCARD | rank | (allowHoleCardRestrictions ? (1 << 8) : 0);
	}

	/**
	 * Helper method that calculates how many of each card suit 
	 * and rank (2, 3, 4, 5, etc) are represented between the two card arrays.
	 * 
	 * Null entries are skipped.  The ace count at rank 14 is copied to slot 1
	 * so that low straights can be found.
	 * 
	 * @param cards1 Array of cards to be added to a count.
	 * @param cards2 Additional array of cards to be added.
	 * @param suitCount2 Receives the suit counts.
	 * @param rankCount2 Receives the rank counts.
	 */
	private static void countCards(Card[] cards1, Card[] cards2, byte[] suitCount2, byte[] rankCount2)
	{
		
		// Reset counters
		for (int i = 0; i < suitCount.length; i++)
		{
			// Both targets are cleared first so counts never carry over; they need at least 4 and
			// 15 slots.
			suitCount2[i] = 0;
		}

		for (int i = 0; i < rankCount.length; i++)
		{
			rankCount2[i] = 0;
		}
		
		for (int j = 0; j < 2; j++)
		{
			Card[] cardsHolder;
			
			if (j == 0)
			{
				cardsHolder = cards1;
			}
			else
			{
				cardsHolder = cards2;
			}
			
			for (int i=0;i<cardsHolder.length;i++)
			{
				if (cardsHolder[i] != null)
				{
					// getSuit gives 0x00 to 0x30, so dividing by 0x10 yields an index of 0 to 3;
					// the rank, 2 to 14, indexes its slot directly.
					suitCount2[cardsHolder[i].getSuit() / 0x10]++;
					rankCount2[cardsHolder[i].getRank()]++;
				}
			}
		}
		
		// Aces also count as rank 1.
		rankCount2[1] = rankCount2[14];
    }

	
	/**
     * Breaks a tie between two hands of the same value by comparing the
     * remaining cards of each hand.
     *
     * @param handValue Value shared by both hands, as returned by <code>evaluate</code>.
     * @param allCards Five cards shared by both hands.
     * @param cards1 Hole cards of the first hand.
     * @param cards2 Hole cards of the second hand.
     * @return 1 if the first hand wins, 2 if the second hand wins, 0 if still tied.
     */
    public static int evaluateDraw( int handValue, Card[] allCards, Card[] cards1, Card[] cards2 )
    {
        // allCards must hold five non-null cards and each hand two. The first hand goes into
        // suitCount and rankCount, the second into the other arrays, both with the shared cards.
        // keptCardsToConsider is how many further cards decide the tie.
        int keptCardsToConsider = 0;
        // Rank of the cards that make the hand
        int bestCardRankToDiscard = handValue & 0xf;
        boolean foundBreak = false;

        countCards(allCards, cards1, suitCount, rankCount);
        countCards(cards2, allCards, otherSuitCount, otherRankCount);

        // Only category and deciding rank are used; hole count bits from evaluate are masked off.
        switch( handValue & 0xF0 )
        {
            case FULL_HOUSE:
                // compare the pairs below the trips
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                // The highest remaining rank where either hand has two or more is the pair part;
                // if only one hand has it, that hand wins, else it is a tie.
                for( int j = 14; j > 1; j-- )
                {
                    if( rankCount[j] > 1 || otherRankCount[j] > 1 )
                    {
                        if( (rankCount[j] > 1) ^ (otherRankCount[j] > 1) )
                        {
                            return (rankCount[j] > 1 ? 1 : 2 );
                        }
                        return 0;
                    }
                }
                break;

            case THREE_KIND:
                foundBreak = true;
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                // Three of a kind leaves two kickers, four of a kind one, a pair three.
                keptCardsToConsider = 2;
                break;

            case FOUR_KIND:
                foundBreak = true;
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                keptCardsToConsider = 1;
                break;

            case OPAIR:
                foundBreak = true;
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                keptCardsToConsider = 3;
                break;

            case FLUSH:
                int flushSuit = 0;

                // find flush suit
                while( flushSuit < suitCount.length && suitCount[flushSuit] <= 4 )
                {
                    flushSuit++;
                }

                // Turns the suit index into the 0x00 to 0x30 form used by getSuit.
                flushSuit *= 0x10;

                // remove shared cards not of flush suit
                for( int j = 0; j < 5; j++ )
                {
                    if( allCards[j].getSuit() != flushSuit )
                    {
                        rankCount[allCards[j].getRank()]--;
                        otherRankCount[allCards[j].getRank()]--;
                    }
                }

                // remove hole cards of non-flush suit
                for( int j = 0; j < 2; j++ )
                {
                    if( cards1[j].getSuit() != flushSuit )
                        rankCount[cards1[j].getRank()]--;

                    if( cards2[j].getSuit() != flushSuit )
                        otherRankCount[cards2[j].getRank()]--;
                }

                foundBreak = true;
                // With off-suit cards and the top flush rank removed, the next four flush ranks
                // decide.
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                keptCardsToConsider = 4;
                break;

            case STRAIGHT_FLUSH:
            case STRAIGHT:
                // Equal values here mean the same top rank, which is a tie.
                return 0;

            case TWO_PAIR:
                // compare the low pair first
                for( int j = bestCardRankToDiscard - 1; j > 1; j-- )
                {
                    // Exactly two cards counts as the low pair; starting below
                    // bestCardRankToDiscard skips the high pair.
                    if( rankCount[j] == 2 || otherRankCount[j] == 2 )
                    {
                        if( (rankCount[j] == 2) ^ (otherRankCount[j] == 2) )
                        {
                            return (rankCount[j] == 2 ? 1 : 2 );
                        }
                        rankCount[j] = otherRankCount[j] = 0;
                        break;
                    }
                }
                foundBreak = true;
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                // One kicker remains once both pairs are removed.
                keptCardsToConsider = 1;
                break;

            case HIGHCARD:
                foundBreak = true;
                rankCount[bestCardRankToDiscard] = otherRankCount[bestCardRankToDiscard] = 0;
                // The top card has the same rank for both, so four more cards are compared.
                keptCardsToConsider = 4;
                break;

            default:
                break;
        }

        if( foundBreak )
        {
        	rankCount[1] = otherRankCount[1] = 0; // aces are only counted as 14 here
            for( int i = 14; i > 1 && keptCardsToConsider > 0; i-- )
            {
                // see which one (if either) set of cards has at least one of this rank
                if( (rankCount[i] > 0) ^ (otherRankCount[i] > 0) )
                {
                    // Only one hand holds this rank, so it has the higher kicker.
                    return (rankCount[i] > 0 ? 1 : 2 );
                }

                // both sets of cards have a card of this rank, remove one from each
                if( rankCount[i] > 0 )
                {
                    keptCardsToConsider--;
                    rankCount[i]--;
                    otherRankCount[i]--;
                    // The loop's i-- cancels this, so a hand with two cards of this rank is
                    // compared again. Example: both hold two 9s with two kickers wanted; both are
                    // used up at 9.
                    i++;	// check this rank again
                }
            }
        }

        return 0;
    }    
    
	/**
	 * Provide string describing the strength of the given hand rating value (described in the 
	 * <code>evaluate</code> method description).
	 * 
	 * @param value	Value of hand rating, where bits 4-7 represent the hand category
	 * and bits 0-3 represent the deciding rank.
	 * @param retSB StringBuffer to put data in (out param).
	 * @param shortDescr Whether or not to just provide a short descriptor (to save space) or long descriptor.
	 */
	public static void describe( int value, StringBuffer retSB, boolean shortDescr)
	{
		// Hole count bits above bit 7 are ignored.
		int valueStrength = value & 0xF0;
		int rank = value & 0x0f;
	
        // Any earlier text in retSB is discarded.
        retSB.setLength(0);
        
		switch( valueStrength )
		{
			// Straight, Flush, Two Pair, etc
			case STRAIGHT_FLUSH:
				// A straight flush topped by an ace is named a royal flush.
				retSB.append(rank == 14 ? (shortDescr ? "RlFl" : "Royal Flush") : (shortDescr ? "StFl" : "Straight Flush"));
				break;
			case FOUR_KIND:
				retSB.append(shortDescr ? "4" : "4 of a Kind");
				break;
			case FULL_HOUSE:
				retSB.append(shortDescr ? "FH" : "Full House");
				break;
			case FLUSH:
				retSB.append(shortDescr ? "Fl" : "Flush");
				break;
			case STRAIGHT:
				retSB.append(shortDescr ? "St" : "Straight");
				break;
			case THREE_KIND:
				retSB.append(shortDescr ? "Trip" : "3 of a Kind");
				break;
			case TWO_PAIR:
				retSB.append(shortDescr ? "2P" : "2 Pair");
				break;
			case OPAIR:
				retSB.append(shortDescr ? "Pair" : "Pair");
				break;
			case HIGHCARD:
				retSB.append(shortDescr ? "Card" : "High Card");
				break;
			default:
				break;
		}
		
		// High card value or pair rank, etc
		switch (rank)
		{
			// Ranks outside 2 to 14 append nothing.
			case 14:	
				retSB.append("(A)");
				break;
			case 13:
				retSB.append("(K)");
				break;
			case 12:
				retSB.append("(Q)");
				break;
			case 11:
				retSB.append("(J)");
				break;
			case 10:
				retSB.append("(10)");
				break;
			case 9:
				retSB.append("(9)");
				break;
			case 8:
				retSB.append("(8)");
				break;
			case 7:
				retSB.append("(7)");
				break;
			case 6:
				retSB.append("(6)");
				break;
			case 5:
				retSB.append("(5)");
				break;
			case 4:
				retSB.append("(4)");
				break;
			case 3:
				retSB.append("(3)");
				break;
			case 2:
				retSB.append("(2)");
				break;
		}
    } 
	
	/**
	 * Represents the value of a straight flush.
	 */
    public static final int STRAIGHT_FLUSH = 0x80;
    
    /**
	 * Represents the value of four of a kind.
	 */
	public static final int FOUR_KIND = 0x70;
	
	/**
	 * Represents the value of a full house.
	 */
	public static final int FULL_HOUSE = 0x60;

	/**
	 * Represents the value of a flush.
	 */
	public static final int FLUSH = 0x50;
	
	/**
	 * Represents the value of a straight.  
	 */
	public static final int STRAIGHT = 0x40;
	
	/**
	 * Represents the value of three of a kind.  
	 */
	public static final int THREE_KIND = 0x30;
	
	/**
	 * Represents the value of two pair.
	 */
	public static final int TWO_PAIR = 0x20;
	
	/**
	 * Represents the value of a single pair.
	 */
	public static final int OPAIR = 0x10;
	
	/**
	 * Represents the value of a high card.
	 */
	public static final int HIGHCARD = 0x0;

	
	
}
