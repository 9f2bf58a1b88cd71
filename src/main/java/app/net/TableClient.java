/*
 * Sends requests to a card-table server and decodes its replies into public fields, seat arrays
 * and calls on the dealer and table view. Each request calls openStreams, writes an opcode and its
 * arguments into a buffer, then calls flushPacket, which appends the end byte, encrypts the buffer
 * with a key taken from the session id and writes it after two plain header bytes. Requests that
 * expect a reply then call awaitResponse, which keeps handling pushed messages (seating, cards,
 * chat, turns) until the reply code matches the request code. Seats are stored relative to
 * rotation, so the client's own seat is always 0 on screen.
 */
package app.net;

import app.poker.view.TableView;
import com.ralvidor.poker.CardUtil;
import com.ralvidor.poker.PokerDealer;
import app.cards.Card;
import app.crypto.ArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
* This is the middle layer between the socket connection and the rest
* of the application.  Data input and output to/from the server is
* routed through here.
*/
public class TableClient extends ClientBase
{
	private static TableClient instance;

	/**
	 * Account requests go through connection.request, and their failures show up in
	 * connection.lastError rather than errorCode.
	 */
	private Connection connection;
	private PokerDealer dealer;
	private TableView view;

	private OutputStream out;
	private DataOutputStream output;
	private ByteArrayOutputStream buffer;
	private DataInputStream input;

	public int errorCode;
	/**
	 * Absolute server seat that appears as relative seat 0; readSeat, absoluteSeat and the
	 * outgoing chat and turn packets depend on it.
	 */
	private int rotation;

	public int turnSeat;
	public int turnAction;
	public int turnAmount;
	public int waitingPosition;

	/**
	 * Number of filled entries in the table-listing arrays after the last listing, find or create
	 * reply.
	 */
	public int count = 0;

	/**
	 * Parallel arrays with one entry per listed table, filled by readSeatInfo; readSeatCount caps
	 * a listing at their length of 10.
	 */
	public int[] tableIds = new int[10];
	public int[] playerCounts = new int[10];
	public int[] queueSizes = new int[10];
	public int[] minBuyIns = new int[10];
	public int[] maxBuyIns = new int[10];
	public int[] bigBlinds = new int[10];

	public boolean settled = false;

	/**
	 * Result slots that different replies reuse, so callers read them right after the request that
	 * filled them.
	 */
	public String[] names;
	public int[] intValues;
	public long[] longValues;
	public int slotIndex = 0; //index of next slot to fill
	public Card[] communityCards = new Card[5];

	/**
	 * The last action sent; reply 6 shows the waiting position only when it is 0.
	 */
	private byte pendingAction = -1;

	/**
	 * Relative seat 0 is the client's own seat, the only one whose cards arrive with a new hand.
	 */
	public Card[][] seatCards = new Card[6][2]; //holecards for each player

	private int handId;

	private byte[] seatKey;

	/**
	 * Every seat card exists from the start, so the reply cases can call setValue without null
	 * checks, and reply 17 can hand the same Card objects to the dealer.
	 */
	private TableClient()
	{
		connection = Connection.getInstance();
		dealer = PokerDealer.getInstance();
		view = TableView.getInstance();

		//initialize cards
		for (int i = 0; i<6; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				seatCards[i][j] = new Card((byte)0);
			}
		}
	}

	public static TableClient getInstance()
	{
		if (instance == null)
		{
			instance = new TableClient();
		}
		return instance;
	}

	/**
	 * Closes the streams without holding the monitor, then calls notify so a thread blocked in
	 * awaitResponse wakes up, finds no input and throws EOFException.
	 */
	public void disconnect() {
		if(input != null)
		{
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
		if(out != null)
		{
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
			buffer.reset();
		}
		synchronized (this){
			notify();
		}
	}

	/**
	* Input/output streams are acquired on demand and dropped when the
	* connection is no longer up.
	*/
	private void openStreams() throws IOException
	{
		// an account request's error is not this request's: getErrorMessage reads it first
		connection.lastError = 0;
		// After a dropped connection the cached streams and key belong to the old socket, so they
		// are cleared and taken again from the new one.
		if(!connection.isConnected())
		{
			seatKey = null;
			out = null;
			input = null;
		}

		if(input == null)	input = new DataInputStream(connection.getInputStream());
		if(out == null)		out = connection.getOutputStream();
		// The packet buffer and its DataOutputStream are created only once and then reused for
		// every request.
		if(output == null)
		{
			buffer = new ByteArrayOutputStream(128);
			output = new DataOutputStream(buffer);
		}
		if (seatKey == null)
		{
			seatKey = readSeatKey();
		}

		// Any bytes left over from a packet that failed halfway are discarded before the new one
		// starts.
		buffer.reset();

		// These header bytes go straight to the socket unencrypted, ahead of the encrypted packet
		// that flushPacket writes.
		out.write(26);
		out.write(2);
	}

	/**
	 * Throws away any bytes already buffered from the server, so stale replies are not taken for
	 * the answer to the next request.
	 */
	public synchronized void drainInput() {
		if(input != null) {
			try{
				while(input.available() > 0) {
					input.read();
				}
			} catch (IOException ioe) {
			}
		}
	}

	public synchronized void createAccount(String username, String password, String email)
		throws IOException
	{
		// Lowercases all three fields; a failure is reported through connection.lastError and read
		// back by getErrorMessage.
		connection.request(2,username.toLowerCase(),password.toLowerCase(),email.toLowerCase());
	}

	public synchronized void login(String username, String password) throws IOException
	{
		connection.request(2,username.toLowerCase(),password.toLowerCase());
	}

	/**
	* Reset connection and stream
	*/
	public synchronized void logout(){
		if(input != null){
			try {
				input.close();
				input = null;
			} catch (IOException e) {
			}
		}
		if(out != null){
			try {
				out.close();
				out = null;
			} catch (IOException e) {
			}
		}
		// Clearing the key makes the next openStreams derive it again from the new session id.
		seatKey = null;
		connection.close();
	}
	
	public synchronized void tellFriend(String email) throws IOException
	{
		connection.request(2,email.toLowerCase());
	}

	public synchronized void findPlayer(String name)
	{
		try {
			openStreams();
			output.write(0);
			output.writeUTF(name.toLowerCase());
			flushPacket();
			awaitResponse(0);
		} catch (Exception e) {
			// Lookup failures are swallowed, and count 0 tells the caller that nothing was found.
			count = 0;
		}
	}

	public synchronized void listPublicTables() throws IOException
	{
		openStreams();
		output.write(1);
		flushPacket();
		awaitResponse(1);
	}

	public synchronized void listHeadsUpTables() throws IOException
	{
		openStreams();
		output.write(30);
		flushPacket();
		awaitResponse(30);
	}

	public synchronized void requestPrizes(int contest) throws IOException
	{
		openStreams();
		output.write(2);
		output.writeInt(contest);
		flushPacket();
		awaitResponse(2);
	}

	public synchronized void joinTableByStakes(int minBuyIn, int maxBuyIn,
		int bigBlind, boolean headsUp, boolean sit, boolean aiPlayers)
		throws IOException
	{
		openStreams();
		output.write(29);
		output.writeInt(minBuyIn);
		output.writeInt(maxBuyIn);
		output.writeInt(bigBlind);
		output.writeBoolean(headsUp);
		output.writeBoolean(sit);
		output.writeBoolean(aiPlayers);
		flushPacket();
		awaitResponse(29);
	}

	public synchronized void createTable(String tableName, String password, int minBuy,
		int maxBuy, int bigBlind, boolean aiPlayers) throws IOException
	{
		openStreams();

		// Reply 3 carries only the new table id, so the rest of entry 0 is filled in here from the
		// request.
		minBuyIns[0] = minBuy;
		maxBuyIns[0] = maxBuy;
		bigBlinds[0] = bigBlind;
		// the new table has no players or queue yet (the reply gives only its id)
		playerCounts[0] = queueSizes[0] = 0;

		output.write(3);
		output.writeUTF(tableName.toLowerCase());
		output.writeUTF(password.toLowerCase());
		output.writeInt(minBuy);
		output.writeInt(maxBuy);
		output.writeInt(bigBlind);
		output.writeBoolean(aiPlayers);

		flushPacket();

		awaitResponse(3);
	}

	public synchronized void findTable(String name, String password)
		throws IOException
	{
		openStreams();
		output.write(4);
		output.writeUTF(name.toLowerCase());
		output.writeUTF(password.toLowerCase());
		flushPacket();

		awaitResponse(4);
	}

	public synchronized void setAIPlayers(boolean aiPlayers) throws IOException
	{
		openStreams();
		// Opcode 5 is shared with kickPlayer; the second byte picks the subcommand (0 for AI
		// players, 1 for kick), and no reply is awaited.
		output.write(5);
		output.write(0);
		output.write((aiPlayers)?1:0);
		flushPacket();
	}

	public synchronized void kickPlayer(int seat) throws IOException
	{
		openStreams();
		output.write(5);
		output.write(1);
		// Seats on screen are relative; the server expects absolute seats, e.g. relative 3 with
		// rotation 4 becomes 1.
		output.writeByte(absoluteSeat(seat));
		flushPacket();
	}

	public synchronized void sendAction(byte action, boolean immediately, int amount)
		throws IOException
	{
		pendingAction = action;
		// Action 2 clears the local host flag before the packet is sent.
		if(action == 2) {
			dealer.isHost = false;
		}

		openStreams();
		output.write(6);
		output.write(action);
		// The flag is sent inverted: immediately=true is sent as 0.
		output.write((immediately) ? 0 : 1);
		output.writeInt(amount);
		flushPacket();
	}

	public synchronized void ratePlayer(int seat, int rating)
		throws IOException
	{
		openStreams();
		output.write(7);
		output.write(absoluteSeat(seat));
		output.write(rating);
		flushPacket();
	}

	public synchronized void requestAvatar(int seat, int width, int height)
		throws IOException
	{
		openStreams();
		output.write(32);
		output.write(absoluteSeat(seat));
		output.writeInt(1000);
		output.writeInt(width);
		output.writeInt(height);
		flushPacket();
	}

	public synchronized void editBuddyList(String name, byte type)
		throws IOException
	{
		openStreams();
		output.write(8);
		output.writeUTF(name.toLowerCase());
		output.write(type);
		flushPacket();
		awaitResponse(8);
	}

	public synchronized void listBuddies(byte type)
		throws IOException
	{
		openStreams();

		// Type 1 sends only the header and an empty packet, then returns without waiting for a
		// reply.
		if(type == 1) {
			errorCode = 0;
			flushPacket(); // the header just sent needs its packet: an empty one is a poll
		} else {
			output.write(9);
			output.write(type);
			flushPacket();
			awaitResponse(9);
		}
	}

	public synchronized void sendMessage(String message) throws IOException
	{
		if(message == null || message.length() < 1)
		{
			return;
		}
		openStreams();
		output.write(20);
		output.write(rotation);
		output.writeUTF(message);
		flushPacket();
	}

	public synchronized void sendTurn(byte action, int amount)
		throws IOException
	{
		openStreams();
		output.write(21);
		output.write(rotation);
		output.write(action);
		output.writeInt(amount);
		flushPacket();
	}

	public synchronized void sendPendingAction(int street, byte action)
		throws IOException
	{
		openStreams();
		output.write(31);
		// handId comes from the last new-hand message (reply 14).
		output.writeInt(handId);
		output.write(street);
		output.write(rotation);
		output.write(action);
		flushPacket();
	}

	public synchronized void listContests() throws IOException
	{
		openStreams();
		output.write(22);
		flushPacket();
		awaitResponse(22);
	}

	public synchronized void submitScore(int contest, int cash)
		throws IOException
	{
		openStreams();
		// The score body is wrapped in two filler blocks whose lengths come from the low and high
		// nibbles of cash.
		writeCardCount(cash, true);
		output.write(23);
		output.writeInt(contest);
		output.writeInt(cash);
		writeCardCount(cash, false);
		flushPacket();
		awaitResponse(23);
	}

	public synchronized void findContest(String name,
		String password) throws IOException
	{
		openStreams();
		output.write(27);
		output.writeUTF(name);
		output.writeUTF(password);
		flushPacket();
		awaitResponse(27);

		// After the reply, names holds only the contest name that was searched for, replacing
		// whatever the reply left there.
		names = new String[1];
		names[0] = name;
	}

	public synchronized void joinTableById(int tableId) throws IOException
	{
		openStreams();
		output.write(28);
		output.writeInt(tableId);
		flushPacket();
		awaitResponse(28);
	}

	public synchronized void sendScores(long cash) throws IOException
	{
		openStreams();

		// Only the low three bytes of the cast value affect the filler lengths.
		writeCardCount((int)cash, true);
		output.write(24);
		output.writeLong(cash);
		writeCardCount((int)cash, false);
		flushPacket();
		awaitResponse(24);
	}

	/**
	* Writes a block of filler bytes whose length is derived from the
	* low or high nibbles of the first three bytes of num.
	*/
	private void writeCardCount(int num, boolean lower) throws IOException
	{
		// Example for num 0x123: lower sums nibbles 3+1+0 giving 4 filler bytes; upper sums
		// 0x20+0+0 and shifts to 2. Each sum is at most 45, so it fits in the count byte.
		int mask = (lower) ? 0x0F : 0xF0;
		int count = ((num & (mask)) + ((num>>8) & (mask)) + ((num>>16) & (mask)));
		if (!lower)
			count >>= 4;

		output.write(33);
		output.write(count);
		for (int i=0; i<count; i++)
		{
			output.write(CardUtil.random(255));
		}
	}

	private synchronized void flushPacket() throws IOException
	{
		// The end byte is written before encryption, so it is encrypted along with the rest of the
		// packet.
		output.write(19); //end of packet indicator
		output.flush();
		byte[] packet = buffer.toByteArray();
		// The whole buffer is encrypted in place with seatKey before it is written.
		ArrayUtil.encrypt(seatKey, packet, 0, packet.length);
		out.write(packet);
		out.flush();
		buffer.reset();
	}

	/***
	* Receives data from the server and dispatches the appropriate action.
	*/
	public synchronized void awaitResponse(int requestCode) throws IOException
	{
		// Messages with any other code are handled and the loop goes on, so pushed table events
		// are processed while the caller waits.
		int response = -1;
		while(response != requestCode) {
			while (input != null && input.available() < 1) {
				// When the connection deadline is more than a second away, waits until then; wait
				// releases the monitor, and disconnect's notify ends it early.
				if(System.currentTimeMillis() + 1000 < (connection.deadline)) {
					try {
						wait(connection.deadline - System.currentTimeMillis());
					} catch(InterruptedException ie) {
					}
				}
				if (input != null) {
					// With still no data, sends an empty packet (header and end byte only) as a
					// poll, then waits briefly.
					openStreams();
					flushPacket();
					// waits for the reply without holding the client, so other threads can send
					try {
						wait(50);
					} catch(InterruptedException ie) {
					}
				}
			}
			// a disconnect while waiting leaves no input: the reply is lost as at the end of stream
			response = input == null ? -1 : input.read();

			switch (response)
			{
				case -1: //end of stream
					throw new EOFException();
				case 0:
					checkStatus();
					readSeatInfo(0,true);
					// count 1 marks that one player result is in entry 0.
					settled = input.readBoolean();
					count = 1;
					break;
				case 1:
					try {
						checkStatus();
						// A malformed listing is logged and ends with count 0, and the loop still
						// returns because code 1 matches.
						count = readSeatCount();
						for(int i = 0; i < count; ++i)
							readSeatInfo(i, true);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						count = 0;
					}
					break;
				case 2:
					checkStatus();
					rotation = 0;
					break;
				case 3:
					checkStatus();
					count = 1;
					tableIds[0] = input.readInt();
					break;
				case 4:
					try {
						checkStatus();
						count = 1;
						readSeatInfo(0, true);
					} catch (IOException ioe) {
						count = 0;
					}
					break;
				case 5:
					// Only subcommand 1 (kick) carries a seat; other subcommands are consumed and
					// ignored.
					if (input.readByte() == 1) {
						int seat = readSeat();
						dealer.onKicked(seat);
					}
					break;
				case 6: //action
					checkStatus();
					waitingPosition =  input.read();
					if(pendingAction == 0) {
						view.showWaitingPosition(waitingPosition);
					}
					break;
				case 8:
					checkStatus();
					break;
				case 9: {
					checkStatus();
					int total = input.readInt();
					if (total < 0) {
						throw new IOException();
					}
					Vector list = new Vector();
					for(int i = 0; i < total; i++) {
						list.addElement(input.readUTF());
					}
					names = new String[list.size()];
					list.copyInto(names);
				}
					break;
				case 11:
					dealer.removePlayer(readSeat());
					break;
				case 12: {
					int seat = readSeat();
					dealer.seatPlayer(seat, input.readUTF(), input.readInt(), input.read(), input.readBoolean());
				}
					break;
				case 13:
					setRotation(input.read());
					break;
				case 14:
					// A new hand restarts the community-card slots; old cards are overwritten as
					// reply 15 arrives.
					slotIndex = 0;
					handId = input.readInt();
					dealer.dealerSeat = readSeat();
					for (int i = 0; i<6; i++){
						for (int j = 0; j < 2; j++){
							seatCards[i][j].setValue((i == 0) ? input.readByte() : (byte)0);
						}
					}
					break;
				case 15:
					// Guards against more than five community cards in one hand.
					if (slotIndex < 0 || slotIndex >= communityCards.length) {
						throw new IOException();
					}
					if (communityCards[slotIndex] == null) communityCards[slotIndex] = new Card((byte) 0);
					communityCards[slotIndex].setValue(input.readByte());
					slotIndex++;
					break;
				case 16:
					dealer.isHost = false;
					dealer.onError((IOException) null);
					break;
				case 17: {
					// The first byte counts the seats revealed; each revealed seat is followed by
					// two card bytes.
					for (int i=input.read(); i>0; i--) {
						int seat = readSeat();
						seatCards[seat][0].setValue(input.readByte());
						seatCards[seat][1].setValue(input.readByte());
						// The dealer keeps references to the same Card objects, not copies.
						dealer.holeCards[seat][0] = seatCards[seat][0];
						dealer.holeCards[seat][1] = seatCards[seat][1];
					} }
					break;
				case 18:
					dealer.isHost = true;
					dealer.aiPlayers = input.readBoolean();
					break;
				case 20:
					view.showMessage(readSeat(),input.readUTF());
					break;
				case 21:
					turnSeat = readSeat();
					turnAction = input.read();
					turnAmount = input.readInt();
					break;
				case 22: {
					// Each entry is a name and two 4-byte ints, the second widened into
					// longValues.
					int num = input.read();
					names = new String[num];
					intValues = new int[num];
					longValues = new long[num];
					for(int i = 0; i < num; i++) {
						names[i] = input.readUTF();
						intValues[i] = input.readInt();
						longValues[i] = input.readInt();
					}
				}
					break;
				case 23: {
					checkStatus();
					int rank = input.readInt();
					int wTot = input.read();

					// Slot 0 holds the caller's rank and a null name; the winners fill slots 1
					// through wTot.
					names = new String[wTot+1];
					intValues = new int[wTot+1];

					names[0] = null;
					intValues[0] = rank;

					for(int i = 1; i <= wTot; i++) {
						names[i] = input.readUTF();
						intValues[i] = input.readInt();
					}
				}
					break;
				case 24: {
					int rank = input.readInt();
					int winnerTotal = input.read();

					names = new String[winnerTotal+1];
					longValues = new long[winnerTotal+1];

					names[0] = null;
					longValues[0] = rank;

					for(int i = 1; i <= winnerTotal; i++) {
						names[i] = input.readUTF();
						longValues[i] = input.readLong();
					}
				}
					break;
				case 25:
					// The six ints are read only to keep the stream aligned and are not stored.
					for (int i=0; i<6; i++)
						input.readInt();
					break;
				case 27:
					checkStatus();
					intValues = new int[1];
					longValues = new long[1];
					intValues[0] = input.readInt();
					// A 4-byte int is widened into the long slot.
					longValues[0] = input.readInt();
					break;
				case 28: {
					int num = input.read();
					names = new String[num];
					for(int i = 0; i < num; i++) {
						names[i] = input.readUTF();
					}
				}
					break;
				case 29:
					checkStatus();
					tableIds[0] = input.readInt();
					break;
				case 30:
					checkStatus();
					count = readSeatCount();
					for(int i = 0; i < count; ++i)
						readSeatInfo(i, false);
					break;
				case 32:
					try {
						int seat = readSeat();

						int size = input.readInt();
						byte[] message = readMessage(size);

						view.setAvatar(seat, size, message);
					} catch(Exception e) {
						// A bad avatar message ends only this case; awaitResponse keeps reading.
						break;
					}
					break;
				default:
					break;
			}
		}
	}

	private void checkStatus() throws IOException
	{
		// The status byte stays in errorCode for getErrorMessage; any non-zero value aborts the
		// reply with an IOException.
		errorCode = input.read();
		if(errorCode != 0)
		{
			throw new IOException();
		}
	}

	private int readSeat() throws IOException
	{
		// End of stream (-1) fails the range check as well, so it is reported as an IOException.
		int seat = input.read();
		if (seat < 0 || seat >= 6)
		{
			throw new IOException();
		}
		return relativeSeat(seat);
	}

	private int readSeatCount() throws IOException
	{
		int num = input.read();
		// Keeps readSeatInfo's index within the 10-entry table arrays.
		if (num < 0 || num > tableIds.length)
		{
			throw new IOException();
		}
		return num;
	}

	private byte[] readMessage(int size) throws IOException
	{
		if (size < 0)
		{
			throw new IOException();
		}
		// Capacities are capped so that a large declared size does not allocate everything up
		// front; size 0 returns an empty array.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, 128));
		byte[] chunk = new byte[Math.min(size, 1024)];
		while (data.size() < size)
		{
			// Reads until exactly size bytes are collected, at most one chunk at a time.
			int n = input.read(chunk, 0, Math.min(chunk.length, size - data.size()));
			if (n < 0)
			{
				throw new EOFException();
			}
			data.write(chunk, 0, n);
		}
		return data.toByteArray();
	}

	/**
	* Stores the new rotation and passes the seat offset to the dealer.
	* @param seat
	*/
	private void setRotation(int seat) {
		// The offset passed on is forward and modulo 6, e.g. rotation 4 to seat 1 gives 1-4+6=3;
		// an unchanged seat passes 0.
		int diff = 0;
		if (seat != rotation) {
			diff = seat - rotation;
			if (diff < 0) {
				diff += 6;
			}
			rotation = seat;
		}
		dealer.rotateSeats(diff);
	}

	/**
	* Converts an absolute seat number to the relative seat number
	* on the client's screen.
	*
	* @param seat the absolute seat number
	* @return the relative seat number to use in the client
	*/
	private int relativeSeat(int seat)
	{
		int pos = seat - rotation;
		// Example: absolute seat 1 with rotation 4 gives -3+6=3; absoluteSeat reverses this.
		return (pos < 0) ? pos + 6 : pos ;
	}

	/**
	* Converts a relative seat to an absolute seat based on the rotation
	* @param seat
	* @return int
	*/
	private int absoluteSeat(int seat) {
		int pos = seat + rotation;
		if(pos >= 6) return pos - 6;
		return pos;
	}

	/***
	* Reads the seat info.
	*/
	private void readSeatInfo(int seat, boolean full) throws IOException
	{
		// Heads-up listings (reply 30) omit the id, player count and queue size, so only the
		// stakes are read.
		if(full)
		{
			tableIds[seat] = input.readInt();
			playerCounts[seat] = input.read();
			queueSizes[seat] = input.read();
		}
		minBuyIns[seat] = input.readInt();
		maxBuyIns[seat] = input.readInt();
		bigBlinds[seat] = input.readInt();
	}

	private byte[] readSeatKey()
	{
		// Without a session the key stays all zeros.
		byte[] key = new byte[8];
		String session = connection.getSessionId();
		if (session != null)
		{
			byte[] sessionStr = session.getBytes();
			// Copies the 8 characters that end one before the last; for a 20-character id that is
			// indices 11 through 18.
			System.arraycopy(sessionStr, sessionStr.length - 9, key, 0, 8);
		}
		return key;
	}

	public String getErrorMessage()
	{
		// Errors from account requests are checked first; openStreams resets them so a table
		// request's errorCode is not hidden.
		switch(connection.lastError)
		{
			case 3:
				return "Invalid name";
			case 5:
				return "Name already in use";
			case 1:
				return "Username Override";
			case 4:
				return "Invalid name/password combination";
			case 6:
				return "Unable to connect to the server, please try again";
			case 7:
				return "Not logged in";
			case 8:
				return "Invalid Email";
		}

		// Any unlisted status, 0 included, falls through to the connection-failure message.
		switch(errorCode)
		{
			case 1:
				return "Request Not Possible";
			case 2:
				return "Invalid name/password combination";
			case 3:
				return "Name already in use";
			case 4:
				return "You are banned from the table";
			case 5:
				return "The tournament has ended";
			default:
				return "Unable to connect to the server, please try again";
		}
	}
}
