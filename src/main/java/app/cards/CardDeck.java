package app.cards;

import java.util.Random;

public class CardDeck
{

	/**
	 * Array of cards in this deck.
	 * 
	 * Note that internally, the cards are managed in such a way that the first card dealt off 
	 * the deck is actually located at position 0.  We progress through the array to deal cards,
	 * dealt cards remain in the array, but are considered removed from the deck.
	 * 
	 */
	private Card[] cards;


	/**
	 * Position in <code>cards</code> array.  This is the index into the array of the first card
	 * that has not been dealt so far (i.e., it's this deck's next card).
	 * 
	 * The dealt cards are those cards with indeces less than the current value of this variable.
	 */
	private int position;

	/**
	 * Random number generator used when shuffling the deck. It is seeded once and shared by all
	 * decks, so one shuffle's order does not follow from the time it was made.
	 */
	private static Random random = new Random();

	public CardDeck(Card[] cards)
	{
		// The array is kept, not copied, so outside changes to it show in the deck.
		this.cards = cards;
		position = 0;
	}
	
	/**
	 * Put a card back on top of the deck, growing the array if no dealt slot is free.
	 */
	public void putBack(Card card)
	{
		if (card != null)
		{
			if (position == 0)
			{
				// expand(1) shifts the undealt cards one place right and sets position to 1, so
				// the card still lands in front of them.
				expand(1);
			}
			position--;
			cards[position] = card;
		}
	}


	/**
	 * Deal out a card.  Return null if there are no cards left in the array.
	 * @return The card dealt from the deck.
	 */
	public Card deal()
	{
		if (position < cards.length)
		{
			// Null slots from create are dealt as null too, so null does not always mean the deck
			// is used up.
			return cards[position++];
		}
		else
		{
			return null;
		}

	}

	/**
	 * Look at a card some offset to the right of the next (not yet dealt) card, without
	 * actually dealing it.
	 * 
	 * @param offset Offset of card to reveal.
	 * @return Requested card.  
	 */
	public Card peek(int offset)
	{
		// No bounds check: offset 0 is the next card, and reading past the end throws.
		return cards[position + offset];
	}


	/**
	 * Mark all cards as having been dealt.
	 */
	public void empty()
	{
		position = cards.length;
	}

	/**
	 * Shuffle the cards in the remaining deck.
	 */
	public void shuffle()
	{
		for (int j = 0; j < 2; j++)
		{
			for (int i = position; i < cards.length; i++)
			{
				// Picks a slot from i to the last, so dealt cards below position never move.
				int randomPos = i + random.nextInt(cards.length - i);
				Card randomCard = cards[randomPos];
				cards[randomPos] = cards[i];
				cards[i] = randomCard;
			}
		}

	}


	/**
	 * Retrieve number of cards in the deck that have not yet been dealt.
	 * The deck may be empty.
	 * 
	 * @return Number of cards not yet dealt.
	 */
	public int remaining()
	{
		return cards.length - position;
	}

	/**
	 * Expand the number of cards the deck holds by this number.
	 */
	private void expand(int size)
	{
		Card[] newCards = new Card[cards.length + size];
		// Example: 52 slots, position 0, size 1 gives 53 slots with cards at 1 to 52 and position
		// 1; dealt slots come back null.
		System.arraycopy(cards, position, newCards, position + size, cards.length - position);
		cards = newCards;
		position += size;
	}

	/**
	 * Reset the first 52 cards to the state of a brand new deck, in order.
	 * 
	 * @param shuffle Whether or not to shuffle the deck after resetting it.
	 */
	public void reset(boolean shuffle)
	{
		int i = 0;

		position = 0;
		for (byte b = 2; b <= 14; b++)
		{
			// Needs 52 non-null slots; cards are rewritten in place, so ones already dealt change
			// too.
			cards[i++].setSuitRank((byte)0x00, b);
			cards[i++].setSuitRank((byte)0x10, b);
			cards[i++].setSuitRank((byte)0x20, b);
			cards[i++].setSuitRank((byte)0x30, b);
		}

		if (shuffle)
		{
			shuffle();
		}
	}

	/**
	 * Create a card deck with the specified number of complete decks,
	 * plus an arbitrary number of slots not part of those complete decks.
	 * The additional slots are left empty (null).
	 * 
	 * @param completeDecks Number of "complete decks" in the deck (a complete deck has 52 cards).
	 * @param additionalCardSlots Additional number of card slots in the deck that
	 * 		are not part of the complete deck described by the first parameter.
	 * @return The created CardDeck.
	 */
	public static CardDeck create(int completeDecks, int additionalCardSlots)
	{
		Card[] tempCards = new Card[52 * completeDecks + additionalCardSlots];

		int cardPos = 0;

		for (int c = 0; c < completeDecks; c++)
		{
			for (byte b = 2; b <= 14; b++)
			{
				tempCards[cardPos++] = new Card((byte)0x00, b);
				tempCards[cardPos++] = new Card((byte)0x10, b);
				tempCards[cardPos++] = new Card((byte)0x20, b);
				tempCards[cardPos++] = new Card((byte)0x30, b);
			}
		}

		return new CardDeck(tempCards);
	}


}
