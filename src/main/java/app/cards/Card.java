package app.cards;

/**
 * Class Card--hold information about a card, such as its suit and value.
 * 
 */
public class Card 
{

	/**
	 * private variable storing suit and rank information.
	 * 
	 * 
	 * Suit bits 4 and 5 give the suit.
	 * 
	 * Rank bits 0 through 3 give the value.
	 * 	Ace is 14.
	 * 	Jack is 11.  Queen is 12.  King is 13.
	 * 
	 */
	private byte value;


	/**
	 * Card constructor.
	 * 
	 * Initial value of the card object is set according to the suit and rank parameters.
	 * 
	 * @param suit	Suit of the card, in bits 4 and 5.
	 * @param rank	Rank (value) of the card, in bits 0-3.  If an ace, rank is 14.
	 */
	public Card(byte suit, byte rank)
	{
		setSuitRank(suit, rank); 
	}

	/**
	 * Card constructor.
	 * 
	 * Create the new card object with specified initial value.
	 * 
	 * @param initialValue	Suit and value of card, where bits 4 and 5 represent the suit
	 * 				and bits 0-3 represent the rank.  If an ace, rank is 14.
	 */
	public Card(byte initialValue)
	{
		setValue(initialValue); 
	}

	/**
	 * Set suit and rank information for this card.
	 * 
	 * @param suit	Suit of the card, in bits 4 and 5.
	 * @param rank	Rank (value) of the card, in bits 0-3.  If an ace, rank is 14.
	 */
	public void setSuitRank(byte suit, byte rank)
	{
		// Neither part is masked, so suit must be 0x00, 0x10, 0x20 or 0x30 and rank at most 15, or
		// the bits run together. Example: suit 0x20, rank 12 gives 0x2C.
		value = (byte) (suit | rank);
	}

	/**
	 * Method to retrieve the suit of this card.
	 * 
	 * @return Suit of this card.
	 */
	public int getSuit()
	{
		// Returns the suit still shifted (0x00 to 0x30), not 0 to 3; divide by 0x10 for an index.
		return (value) & 0x30;
	}

	/**
	 * Method to retrieve the full value of the suit and rank of this card.
	 *
	 * @return Value of the card, with suit represented in bits 4 and 5 and rank
	 * represented in bits 0 through 3.
	 */
	public byte getValue()
	{
		return value;
	}

	/**
	 * Method to set the full value of the suit and rank of this card.
	 *
	 * @param value Value of the card, with suit represented in bits 4 and 5 and rank
	 * represented in bits 0 through 3.
	 */
	public void setValue(byte value)
	{
		this.value = value;
	}

	/**
	 * Method to retrieve the rank of this card.
	 * 
	 * @return Rank of this card.  If an ace, it is 14.
	 */
	public int getRank()
	{
		return (value) & 0x0f;
	}

	/**
	 * Compare this Card's value to another card's value.  Return true if they are the same.
	 * 
	 * @param other Other card to compare this card's value to.
	 * @return Whether or not the other card has the exact same suit and rank.
	 */
	public boolean sameAs(Card other)
	{
		// Compares the packed byte, so suit and rank must both match; a null other throws.
		return value == other.value;
	}


}
