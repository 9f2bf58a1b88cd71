package app.poker.view;

import app.cards.Card;
import app.net.TableClient;
import app.ui2.BaseScreen;
import app.ui.BitmapFont;
import app.ui.MultiTapTextField;
import com.ralvidor.poker.CardUtil;
import com.ralvidor.poker.PokerDealer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the main game screen for texas hold'em
 * 
 */
public class TableView extends BaseScreen implements Runnable {

	/** Rating abbreviations shown under each seat, indexed by player rating */
	private static final String[] ratingLabels = {
		"VB", "B", "AV", "G", "VG", ""
	};

	private static TableView instance = new TableView();

	private Display display;
	private PokerDealer dealer;
	private PokerCanvas canvas;
	private Image tableImage;
	private boolean animatingClip = false;
	private Graphics bufferGraphics;
	private Image tableBackground;
	private Image pendingAvatar;
	private Image iconSheet;
	private Image cardSheet;
	private Image emptyCard;
	private Image dealerButton;
	private Image winnerBanner;
	private Image feltStandard;
	private Image feltAlternate;
	private Image secondSeatIcon;
	private Image firstSeatIcon;
	private int textFont;
	private int mainFont;
	private int bigFont;
	private int titleFont;
	private int bodyFont;
	private int width;
	private int height;

	private int seatSpacing;
	private int nameOffset;
	private int chipWidth;
	private int chipHeight;
	private int seatInset;
	private int seatTop;
	private int lineHeight;
	private int cardWidth;
	private int cardHeight;
	private int nameCardX;
	private int holeCardX;
	private int messageY;
	private int buttonSize;
	private int boardY;
	private int boardX;
	private int animX;
	private int animY;
	private int prevAnimX;
	private int prevAnimY;
	private boolean animatingMove = false;
	private boolean animatingWinner = false;

	public boolean animations = true;
	public boolean turbo = false;
	public boolean downloadAvatars = true;
	public boolean useSmallImages = false;

	StringBuffer textBuffer = new StringBuffer();

	// avatar info
	private String[] playerNames = new String[6];
	private int[] seatIcons = new int[6];
	private int[] playerRatings = new int[6];
	private String[] playerActions = new String[6];
	private String[] playerBets = new String[6];
	public boolean[] playerWaiting = new boolean[6];
	private Image[] playerAvatars = new Image[6];
	private String[] messageLines = new String[4];
	private int[] messageFonts = new int[4];
	private int highlightSeat = -1;
	private int messageCount;

	// action state
	private BetSlider betSlider;
	private int actionIndex;
	private int betLimit;
	private int maxRaise;
	private int round = -1;
	private boolean playerTurn = false;
	private boolean[] winners = new boolean[6];
	private boolean[] showdown = new boolean[6];

	// tournament info and overlays
	private int playersLeft = 0;
	private int dayNumber = 0;
	private int dayTotal = 0;
	private boolean showingNotice = false;
	private boolean chatOpen = false;
	private MultiTapTextField chatField;
	private boolean raiseOpen = false;
	private MultiTapTextField raiseField;
	private boolean gameOverShown = false;

	// options
	public int cardBack = 10;
	private boolean alternateFelt = false;
	private boolean seatPrompt = true;
	private boolean firstDeal = true;
	private boolean quiet = false;
	private int lastActor = 1;
	private int labelOffset = 0;

	private final Object lock = new Object();
	private int pendingCommand;

	private byte pendingAction = -1;
	private boolean preselecting = false;
	private boolean canAct = false;
	private boolean endingGame = false;
	private boolean flushing;

	/**
	 * Forces a full UI repaint and screen flush.
	 */
	public void flushGraphics() {
		// Guards against re-entry, since serviceRepaints() can call back into code that flushes
		// again.
		if (flushing) {
			return;
		}

		flushing = true;
		repaint();
		serviceRepaints();
		flushing = false;
	}

	/**
	 * Returns singleton instance of TableView
	 * 
	 * @return
	 */
	public static TableView getInstance() {
		return instance;
	}

	/**
	 * Loads resources and starts the command thread.
	 */
	private TableView() {
		// The thread starts before width, height and the images are set, so run() must do nothing
		// until queueCommand() notifies the lock.
		new Thread(this).start();

		width = getWidth();
		height = getHeight();

		seatSpacing = width / 5;
		nameOffset = seatSpacing >> 1;

		loadResources();
	}

	/**
	 * Resets board to a clean state
	 */
	private void resetState() {
		// controller state
		round = -1;
		alternateFelt = false;
		animatingClip = false;

		// player info
		highlightSeat = -1;
		messageCount = 0;
		playerTurn = false;
		endingGame = false;
		for (int i = 0; i < 6; ++i) {
			playerActions[i] = null;
			playerBets[i] = null;
			playerNames[i] = null;
			playerRatings[i] = 5;
			playerAvatars[i] = null;
		}

		// screen state
		playersLeft = 0;
		dayNumber = 0;
		dayTotal = 0;
		seatPrompt = true;
		firstDeal = true;
		quiet = true;
		lastActor = 1;
	}

	/**
	 * Loads images and fonts and lays out the table.
	 */
	public void loadResources() {
		try {
			iconSheet = ImageUtil.loadImage(8);
			tableBackground = ImageUtil.loadImage(5);
			dealerButton = ImageUtil.loadImage(7);
			winnerBanner = ImageUtil.loadImage(9);
			feltStandard = ImageUtil.loadImage(17);
			pendingAvatar = ImageUtil.loadImage(21);
			secondSeatIcon = ImageUtil.loadImage(23);
			firstSeatIcon = ImageUtil.loadImage(22);

			setUseSmallImages(useSmallImages);
			setCardBack(cardBack);

			mainFont = ImageUtil.loadFont(5, -2, 0);
			titleFont = ImageUtil.loadFont(2, -5, 0);
			bodyFont = ImageUtil.loadFont(6, -5, 0);
			bigFont = ImageUtil.loadFont(7, 0, 0);
			textFont = ImageUtil.loadFont(0, 0, 0);
			betSlider = new BetSlider(this, bigFont);

			chipWidth = iconSheet.getWidth() / 3;
			chipHeight = iconSheet.getHeight() / 3;
			lineHeight = BitmapFont.getFontHeight(mainFont);
			seatInset = (seatSpacing - chipWidth) >> 1;
			seatTop = lineHeight + 6;

			cardHeight = cardSheet.getHeight() / 4;
			cardWidth = cardSheet.getWidth() / 13;
			nameCardX = (seatSpacing - (cardWidth + (cardWidth >> 2))) >> 1;
			holeCardX = (seatSpacing - (cardWidth + (cardWidth >> 1))) >> 1;
			messageY = ((lineHeight << 2) + 24) + cardHeight + chipHeight;

			buttonSize = dealerButton.getWidth() / 3;
			boardY = (height >> 1) + cardHeight;
			boardX = (width >> 1) - (cardWidth * 3);

			chatField = new MultiTapTextField("", 256, width >> 2, height - lineHeight - 6, width >> 1, lineHeight + 2, mainFont, 1);
			chatField.setBackground(0);
			raiseField = new MultiTapTextField("", 9, width >> 1, height - lineHeight - 6, width >> 2, lineHeight + 2, mainFont, 2);
			raiseField.setBackground(0);

			if (tableImage == null) {
				tableImage = Image.createImage(width, height);
				bufferGraphics = tableImage.getGraphics();
				drawBackground();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Paints the table background picture
	 */
	private void drawBackground() {
		bufferGraphics.drawImage(tableBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawImage(alternateFelt ? feltAlternate : feltStandard, 0, height, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Sets current display object
	 */
	public void setDisplay(Display display) {
		this.display = display;
		this.dealer = PokerDealer.getInstance();
		this.canvas = PokerCanvas.getInstance();
	}

	/**
	 * Loads the face-down card image with the given index, falling back to
	 * index 10 when it cannot be loaded.
	 * 
	 * @param index
	 */
	public void setCardBack(int index) {
		this.cardBack = index;
		try {
			emptyCard = ImageUtil.loadImage(this.cardBack);
		} catch (IOException e) {
			if (index != 10)
				setCardBack(10);
		}
	}

	/**
	 * Selects which card sprite sheet to use.
	 * 
	 * @param useSmall
	 *            boolean
	 */
	public void setUseSmallImages(boolean useSmall) {
		if (useSmallImages != useSmall || cardSheet == null) {
			this.useSmallImages = useSmall;
			try {
				cardSheet = useSmallImages ? ImageUtil.loadImage(24) : ImageUtil.loadImage(6);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Pauses current thread for a specified time. Used to slow down game play.
	 * A delay of -1 waits until the thread is notified.
	 * 
	 * @param delay
	 */
	public void pause(int delay) {
		// Waiting happens only while the game runs (or is ending) and this screen is shown;
		// otherwise a non-zero delay just clears the message box without blocking.
		if ((dealer.running || endingGame) && display != null && display.getCurrent() == this) {
			flushGraphics();
			try {
				synchronized (this) {
					if (delay > 0) {
						this.wait(delay);
					} else if (delay == -1) {
						this.wait();
					}
				}
			} catch (InterruptedException e) {
			}

			// clear message box
			if (messageCount > 0 && delay != 0) {
				messageCount = 0;
				flushGraphics();
			}
		} else if (delay != 0) {
			messageCount = 0;
		}
	}

	/**
	 * Changes current state and updates button label. The state must be: 0 -
	 * fold, 1 - check/call, 2 - bet/raise, 3 - bet pot, 4 - all in
	 * 
	 * @param state
	 */
	private void setState(int state) {
		// When the player cannot cover maxRaise after calling, "bet pot" is swapped for state 4 or
		// 2, and nothing changes when the call uses all the chips.
		if (state == 3 && dealer.seats[0].limit - betLimit < maxRaise) {
			if ((dealer.seats[0].limit - betLimit) <= 0) {
				return;
			}
			state = actionIndex > 3 ? 2 : 4;
		}

		// State 2 needs chips left after the call, and state 0 (fold) is refused when there is
		// nothing to call.
		if (state >= 0 && state <= 4 && (state != 2 || (state >= 2 && betLimit < dealer.seats[0].limit)) && (state != 0 || betLimit != 0)) {
			// Moving into the slider from a lower state or from state 3 resets it to its minimum.
			if ((actionIndex < 2 && state == 2) || (actionIndex == 3 && state == 2)) {
				betSlider.setValue(betSlider.minValue);
			}

			actionIndex = state;
		}
	}

	/**
	 * Sets number of players remaining in game
	 * 
	 * @param numPlayers
	 */
	public void setPlayersLeft(int numPlayers) {
		playersLeft = numPlayers;
		pause(0);
	}

	/**
	 * Displays current blind level, blinds and ante
	 * 
	 * @param level
	 */
	public void showLevel(int level, int smallBlind, int bigBlind, int ante) {
		textBuffer.setLength(0);
		textBuffer.append("Level").append(' ').append(level);
		messageLines[0] = textBuffer.toString();
		messageFonts[0] = titleFont;

		textBuffer.setLength(0);
		textBuffer.append("Blinds").append(' ').append(smallBlind).append('/').append(bigBlind);
		messageLines[1] = textBuffer.toString();
		messageFonts[1] = bodyFont;

		textBuffer.setLength(0);
		textBuffer.append("Ante").append(' ').append(ante);
		messageLines[2] = textBuffer.toString();
		messageFonts[2] = bodyFont;
		messageCount = 3;
		highlightSeat = -1;
		pause(2000);
	}

	/**
	 * Displays the tournament day
	 * 
	 * @param day
	 */
	public void showDay(int day, int total) {
		dayNumber = day;
		dayTotal = total;

		textBuffer.setLength(0);
		textBuffer.append("Day").append(' ').append(day);
		messageLines[0] = textBuffer.toString();
		messageFonts[0] = titleFont;
		messageCount = 1;
		highlightSeat = -1;
		pause(2000);
	}

	/**
	 * Shows the final tournament place and the prize won.
	 * 
	 * @param place
	 * @param prize
	 */
	public void showPlace(int place, int prize) {
		messageLines[0] = "You Win!";
		messageFonts[0] = titleFont;
		textBuffer.setLength(0);
		textBuffer.append(place);
		switch (place) {
			case 1:
				textBuffer.append("st");
				break;
			case 2:
				textBuffer.append("nd");
				break;
			case 3:
				textBuffer.append("rd");
				break;
			default:
				textBuffer.append("th");
				break;
		}
		textBuffer.append(' ').append("Place");
		messageLines[1] = textBuffer.toString();
		messageFonts[1] = bodyFont;

		textBuffer.setLength(0);
		textBuffer.append('$').append(prize);
		messageLines[2] = textBuffer.toString();
		messageFonts[2] = bodyFont;
		highlightSeat = -1;
		messageCount = 3;
		showingNotice = true;
		endingGame = true;
		pause(-1);
		endingGame = false;
		showingNotice = false;
	}

	/**
	 * Resets the table and shows the intro message for the game type.
	 */
	public void showIntro(int type) {
		resetState();
		if (type == 2) {
			actionIndex = 3;
		} else if (type == 0) {
			messageLines[0] = "Good Luck!";
			messageFonts[0] = titleFont;
			messageCount = 1;
		} else if (type == 1) {
			if (dealer.tableType == 1) {
				messageLines[0] = "1 Table";
				messageLines[1] = "Tournament";
			} else if (dealer.tableType == 3) {
				messageLines[0] = "15 Tables";
				messageLines[1] = "Tournament";
			} else {
				setAlternateFelt(true);
				messageLines[0] = "World Series";
				messageLines[1] = "Tournament";
			}
			messageLines[2] = "Good Luck!";
			messageFonts[0] = messageFonts[1] = titleFont;
			messageFonts[2] = bodyFont;
			messageCount = 3;
		}

		drawBackground();
		while (display.getCurrent() != this) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		highlightSeat = -1;
		if (type != 2) {
			pause(2000);
		}
	}

	/**
	 * Loads alternate background image.
	 */
	public void setAlternateFelt(boolean alternateTable) {
		this.alternateFelt = alternateTable;

		if (feltAlternate == null) {
			try {
				feltAlternate = ImageUtil.loadImage(18);
			} catch (IOException e) {
			}
		}
		drawBackground();
	}

	/**
	 * Updates screen when a player has left the game
	 * 
	 * @param seat
	 */
	public void showPlayerLeft(int seat) {
		if (!quiet) {
			if (playerNames[seat] == null || playerNames[seat].length() == 0) {
				textBuffer.setLength(0);
				textBuffer.append("Player ").append(seat);
				messageLines[0] = textBuffer.toString();
			} else {
				messageLines[0] = playerNames[seat];
			}
			messageLines[1] = "has left";
			messageFonts[0] = bodyFont;
			messageFonts[1] = bodyFont;
			messageCount = 2;
			highlightSeat = -1;
			playerActions[seat] = null;
			playerBets[seat] = null;
			playerAvatars[seat] = null;
			pause(750);
		} else {
			pause(0);
		}
		showWaitingFor();
	}

	/**
	 * Shows a waiting notice when too few players are ready
	 */
	private void showWaitingFor() {
		if (dealer.mode == 2) {
			if (!canvas.headsUp || !canvas.aiPlayers || !dealer.seated) {
				int count = 0;
				int readyCount = 0;
				messageCount = 0;
				messageLines[0] = null;
				messageLines[1] = null;

				for (int i = 0; i < 6; i++) {
					if (dealer.seats[i].ready) {
						++count;
						if (!playerWaiting[i]) {
							++readyCount;
						}
					}
				}
				if (quiet && count == 0) {
					messageLines[1] = "next hand";
				} else if (readyCount < 1 || (readyCount < 2 && count < 2)) {
					messageLines[1] = "Players";
				}

				if (messageLines[1] != null) {
					messageLines[0] = "Waiting for";
					messageFonts[0] = bodyFont;
					messageFonts[1] = bodyFont;
					messageCount = 2;
					highlightSeat = -1;
					pause(0);
				}
			}
		}
	}

	/**
	 * Updates screen when a new player has joined the game and requests the
	 * player's avatar
	 * 
	 * @param seat
	 * @param name
	 */
	public void playerJoined(int seat, String name, int rating, boolean waiting) {
		playerAvatars[seat] = null;

		if (!downloadAvatars || dealer.mode != 2 || waiting || (seat == 0 && dealer.seated)) {
			assignSeatIcon(seat);
		} else {
			// -1 marks a pending avatar, and paint() draws the card back for that seat until
			// setAvatar() supplies an image.
			seatIcons[seat] = -1;

			try {
				TableClient.getInstance().requestAvatar(seat, chipWidth, chipHeight);
			} catch (IOException e) {
				assignSeatIcon(seat);
			}
		}

		playerNames[seat] = name;
		playerRatings[seat] = rating;
		playerActions[seat] = null;
		playerBets[seat] = null;
		playerWaiting[seat] = waiting;

		if (!quiet) {
			if (playerNames[seat] == null || playerNames[seat].length() == 0) {
				textBuffer.setLength(0);
				textBuffer.append("Player ").append(seat);
				messageLines[0] = textBuffer.toString();
			} else {
				messageLines[0] = playerNames[seat];
			}
			messageLines[1] = "has joined";
			messageFonts[0] = bodyFont;
			messageFonts[1] = bodyFont;
			messageCount = 2;
			highlightSeat = -1;
			pause(750);
		} else if (dealer.mode == 2) {
			pause(0);
		}
		showWaitingFor();
	}

	private void assignSeatIcon(int seat) {
		// The result is compared against icons 0 to 8, and the wrap at 9 keeps it inside the nine
		// cells of the 3x3 chip sheet.
		int icon = CardUtil.randomUpTo(8);

		// pick the next icon not used by another seat
		for (int i = 1; i < 6; ++i) {
			if (seatIcons[i] == icon) {
				if (++icon >= 9) {
					icon = 0;
				}
				i = 0;
			}
		}
		seatIcons[seat] = icon;
	}

	/**
	 * Sets avatar image for player seat
	 * 
	 * @param seat
	 * @param size
	 * @param imgData
	 */
	public void setAvatar(int seat, int size, byte[] imgData) {
		if (size > 0) {
			try {
				playerAvatars[seat] = Image.createImage(imgData, 0, size);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prepares removing results from table display for next hand.
	 */
	public void showNextHand() {
		playerTurn = false;
		multiShowdown = false;
		startRound(-1);
		showWaitingFor();
		pause(0);
	}

	/**
	 * Clears the seat labels and sets the betting round: 0 to 3 for the streets, 4 for the
	 * showdown, -1 between hands
	 */
	public void startRound(int round) {
		messageCount = 0;
		for (int i = 0; i < 6; i++) {
			playerActions[i] = null;
			playerBets[i] = null;
		}
		this.round = round;
		updateCanAct(true);
	}

	/**
	 * Allows pre-selection of next turn action when there is a bet
	 * 
	 * @param reset -
	 *            true to reset selection
	 */
	private void updateCanAct(boolean reset) {
		if (reset) {
			pendingAction = -1;
			preselecting = false;
		}

		canAct = dealer.mode == 2 && pendingAction == -1 && !playerTurn && dealer.seated &&
				!dealer.seats[0].folded && dealer.seats[0].limit > 0 && round >= 0 && round < 4;
	}

	/**
	 * Animate a card being dealt to screen
	 * 
	 * @param seat
	 * @param card
	 */
	public void dealCard(int seat, Card card) {
		firstDeal = false;
		quiet = false;

		if (turbo == false || (turbo && dealer.seats[0].folded == false) || dealer.mode == 2) {
			// Animation positions are fixed point with 8 fractional bits, so x << 8 is x pixels
			// and >> 8 turns it back.
			prevAnimX = animX = -cardWidth << 8;
			animY = boardY << 8;
			prevAnimY = animY;

			// calculate coords to animate to
			int endX, endY;
			if (seat == -1) {
				int cardCount = 0;
				for (int i = 0; i < 5; i++) {
					if (dealer.boardCards[i] != null) {
						cardCount++;
					}
				}
				// Board slots are half a card apart, so the third card (cardCount 2) lands at
				// boardX + cardWidth, given in 24.8 form.
				endX = (boardX + ((cardCount * cardWidth) >> 1)) << 8;
				endY = (boardY) << 8;
			} else if (seat == 0) {
				// width << 7 is half the screen width in 24.8 form; the first hole card sits half
				// a card left of centre and the second at centre.
				endX = (width << 7) - (dealer.holeCards[0][0] == null ? cardWidth << 7 : 0);
				endY = (height - cardHeight) << 8;
			} else {
				endX = ((seat - 1) * seatSpacing + nameCardX) << 8;
				// cardWidth << 6 is a quarter card in 24.8 form, matching the quarter-card overlap
				// paint() uses for the second hole card.
				endX += dealer.holeCards[seat][0] == null ? 0 : cardWidth << 6;
				endY = ((seatTop + chipHeight + lineHeight * 3) + 12) << 8;
			}
			animatingMove = true;
			animateTo(endX, endY);
			animatingMove = false;
		}
	}

	/**
	 * Animate drawing from current x,y location to x2,y2 endpoints
	 * 
	 * @param x2
	 * @param y2
	 */
	private void animateTo(int x2, int y2) {
		if (animations && dealer.isRunning()) {
			paint(bufferGraphics);
			pause(0);

			// draw/animate card motion
			animatingClip = true;
			boolean xIncrease = x2 > prevAnimX;
			boolean yIncrease = y2 > prevAnimY;
			long updateTime = System.currentTimeMillis();

			do {
				// The loop runs until both axes are within one pixel (256) of the target, and each
				// step covers half the remaining distance, so the motion slows toward the end.
				if ((xIncrease && animX + 256 < x2) || (xIncrease == false && animX - 256 > x2) || (yIncrease && animY + 256 < y2) ||
						(!yIncrease && animY - 256 > y2)) {
					long nextUpdate = updateTime;
					prevAnimX = animX;
					prevAnimY = animY;
					animX += (x2 - animX) >> 1;
					animY += (y2 - animY) >> 1;

					// flush to screen and pause before next update
					flushGraphics();
					// Only the winning chips animation is throttled, to at least 5 ms a step; card
					// deals run at flush speed.
					if (animatingWinner) {
						updateTime = System.currentTimeMillis();
						if (updateTime - nextUpdate < 5) {
							try {
								Thread.sleep(5 - (updateTime - nextUpdate));
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					break;
				}
			} while (display.getCurrent() == this);
		}
		// The background is repainted into the buffer after the animation finishes, and the clip
		// flag is cleared afterward.
		drawBackground();
		animatingClip = false;
	}

	/**
	 * Shows a seat's action next to it and flags an all in
	 * 
	 * @param seat
	 * @param action
	 * @param chipCount
	 */
	public void showAction(int seat, int action, int chipCount, int callAmount) {
		if (seat == 0) {
			updateCanAct(true);
			actionIndex = 3;
		}

		recordLastActor(seat);
		playerBets[seat] = null;
		if (turbo == false || (turbo && dealer.seats[0].folded == false) || dealer.mode == 2) {
			messageCount = 0;

			// update action message
			switch (action) {
				case 0:
					playerActions[seat] = "Fold";
					break;
				case 1:
					if (callAmount == 0) {
						playerActions[seat] = "Check";
					} else {
						playerActions[seat] = "Call";
					}
					break;
				case 2:
					if (callAmount == 0) {
						playerActions[seat] = "Bet";
					} else {
						playerActions[seat] = "Raise";
					}
					textBuffer.setLength(0);
					ImageUtil.appendNumber(textBuffer, chipCount);
					playerBets[seat] = textBuffer.toString();
					break;
			}

			// a seat left without chips has gone all in
			if (dealer.seats[seat].limit == 0) {
				playerActions[seat] = "All In!";
				playerBets[seat] = null;
				textBuffer.setLength(0);
				textBuffer.append("All In!");
				playerActions[seat] = "All In!";
				messageLines[0] = textBuffer.toString();
				messageFonts[0] = titleFont;
				highlightSeat = seat;
				messageCount = 1;
				pause(750);
			} else {
				pause(300);
			}
		}
	}

	/**
	 * Records the seat that acted last
	 */
	private void recordLastActor(int seat) {
		if ((!turbo || (turbo && (dealer.seats[0].folded == false || round == 4)) || dealer.mode == 2) && seat != lastActor) {
			if (seat > 0) {
				lastActor = seat;
			}
		}
	}

	/**
	 * Waits for the user to choose a bet/check/fold action
	 * 
	 * @param callAmount
	 * @param minRaise
	 * @param maxBet
	 * @return state
	 * @throws InterruptedException
	 */
	public int awaitAction(int callAmount, int minRaise, int maxBet) throws InterruptedException {
		canAct = false;
		// A preselection that was armed but never confirmed is dropped, with a short delay so the
		// panel visibly closes before the turn begins.
		if (preselecting && pendingAction == -1) {
			preselecting = false;
			Thread.sleep(500);
			pause(0);
		}
		playerTurn = true;

		// A preselected "Check" (state 4) no longer applies once there is a bet to call.
		if (pendingAction == 4 && callAmount > 0) {
			pendingAction = -1;
		}

		// A valid preselection skips the wait and returns -1, and the queued command then sends
		// the choice.
		if (pendingAction == -1) {
			playerActions[0] = null;
			playerBets[0] = null;
			maxRaise = maxBet;
			betLimit = callAmount < dealer.seats[0].limit ? callAmount : dealer.seats[0].limit;

			// add range to slider and default bet button action
			textBuffer.setLength(0);
			textBuffer.append(callAmount == 0 ? "Bet" : "Raise").append(' ');
			betSlider.setLabel(textBuffer.toString());

			// With no chips past the call the slider range collapses to 0; with fewer than
			// minRaise it is capped at what remains.
			if ((dealer.seats[0].limit - callAmount) < 1) {
				minRaise = 0;
			}
			if ((dealer.seats[0].limit - callAmount) < minRaise) {
				minRaise = dealer.seats[0].limit - callAmount;
			}
			betSlider.setRange(minRaise, dealer.seats[0].limit - callAmount, -1, minRaise);

			// setup controller state and wait
			highlightSeat = -1;
			setState(1);
			pause(0);

			// wait for user to press a key
			if (dealer.isRunning()) {
				synchronized (this) {
					this.wait();
				}
			}

			// termination of thread
			if (!dealer.isRunning()) {
				playerTurn = false;
				throw new InterruptedException();
			}
			// States 3 and 4 are shortcuts that become a state 2 bet at pot size or at the slider
			// maximum.
			if (actionIndex > 2) {
				applyBetShortcut();
			}

			// In mode 2, when seated is false the returned action is forced to 0.
			if (dealer.mode == 2 && !dealer.seated) {
				actionIndex = 0;
			}
		} else {
			actionIndex = -1;
		}

		playerTurn = false;

		return actionIndex;
	}

	/**
	 * Gets the amount the player chose to bet, or 0 when not betting.
	 * 
	 * @return betAmount
	 */
	public int getBetAmount() {
		return actionIndex == 2 ? betSlider.getValue() : 0;
	}

	/**
	 * Get a seated player's name, or an empty string
	 * 
	 * @param seat
	 *            int
	 * @return String
	 */
	public String getPlayerName(int seat) {
		return dealer.seats[seat].ready && playerNames[seat] != null ? playerNames[seat] : "";
	}

	/**
	 * Sets rating of player seated at position.
	 * 
	 * @param seat
	 *            int
	 * @param rating
	 *            int
	 */
	public void setPlayerRating(int seat, int rating) {
		playerRatings[seat] = rating;
	}

	/**
	 * Displays hole cards for player, shows pot winnings and messages
	 * 
	 * @param totalPot
	 * @param cardTypes
	 * @param winners
	 * @param activePlayers
	 */
	public void showShowdown(int totalPot, int cardTypes[], boolean[] winners, boolean[] activePlayers) {
		// show players cards and winning player(s)
		int cardCount = 0;
		int winnerCount = 0;
		int winnerIndex = 0;
		round = 4;

		showdown = activePlayers;
		this.winners = winners;
		highlightSeat = -1;
		for (int i = 0; i < 6; i++) {
			playerBets[i] = playerActions[i] = null;
			if (showdown[i]) {
				// show active player's cards
				cardCount++;
				CardUtil.describe(cardTypes[i], textBuffer, true);
				playerBets[i] = textBuffer.toString();
			}

			if (winners[i]) {
				// show winner
				playerActions[i] = "Winner";
				winnerIndex = i;
				winnerCount++;
			}
		}

		// only 1 active player remains
		if (cardCount == 1 && totalPot > 0) {
			return;
		}

		// pause at the end of the cinematic display
		multiShowdown = cardCount > 1;
		if (!multiShowdown) {
			messageCount = 0;
		}
		// The showdown stays up for up to 10 s unless a key wakes the thread first.
		pause(10000);

		// Chips fly from the board centre to the winning seat only when totalPot is 0 and there is
		// exactly one winner.
		if (totalPot == 0 && winnerCount == 1) {
			prevAnimX = animX = width << 7;
			prevAnimY = animY = boardY << 8;
			int endX, endY;
			if (winnerIndex == 0) {
				endX = width << 7;
				endY = (height - cardHeight - buttonSize) << 8;
			} else {
				endX = ((winnerIndex - 1) * seatSpacing) << 8;
				endY = ((seatTop + chipHeight + lineHeight * 3) + 12 + cardHeight) << 8;
			}

			animatingWinner = true;
			animateTo(endX, endY);
			animatingWinner = false;
		}
	}

	private boolean multiShowdown;

	/**
	 * Show game over message and wait for a key
	 * 
	 * @param tooMuch
	 */
	public void showGameOver(boolean tooMuch) {
		System.out.println("PokerView.gameOver");

		endingGame = true;
		for (int i = 0; i < 6; i++) {
			playerActions[i] = null;
			playerBets[i] = null;
		}

		if (tooMuch) {
			messageLines[0] = "you have too much";
			messageLines[1] = "money go to higher";
			messageLines[2] = "stakes table";
			messageFonts[0] = bodyFont;
			messageFonts[1] = bodyFont;
			messageFonts[2] = bodyFont;
			highlightSeat = -1;
			messageCount = 3;
		} else {
			messageLines[0] = "You're Out!";
			messageFonts[0] = titleFont;
			highlightSeat = -1;
			messageCount = 1;
		}
		gameOverShown = true;
		pause(-1);
		gameOverShown = false;
		endingGame = false;
	}

	/**
	 * Resumes current thread when it is waiting for user action
	 */
	public void wakeThread() {
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Writes the table state to a stream
	 * 
	 * @param output
	 * @throws IOException
	 */
	public void save(DataOutputStream output) throws IOException {
		// table felt and seat icons
		output.writeBoolean(alternateFelt);
		for (int i = 0; i < 6; i++) {
			output.writeInt(seatIcons[i]);
		}
	}

	/**
	 * Reads the table state from a stream
	 * 
	 * @param input
	 * @throws IOException
	 */
	public void restore(DataInputStream input) throws IOException {
		resetState();
		alternateFelt = input.readBoolean();
		for (int i = 0; i < 6; i++) {
			seatIcons[i] = input.readInt();
		}
		setAlternateFelt(alternateFelt);
	}

	/**
	 * Displays text in a message box above the location with tail pointing at
	 * seat icon
	 * 
	 * @param seat
	 * @param text
	 */
	public void showMessage(int seat, String text) {
		this.highlightSeat = seat;

		// calculate # lines and create text array
		int[] linesArray = BitmapFont.getLineBreaks(text, textFont, width - 12, true);
		this.messageCount = linesArray.length;
		// The arrays only grow, so a long message enlarges them and they stay large; showError()
		// later puts a 4-line array back.
		if (messageLines.length < messageCount) {
			messageLines = new String[messageCount];
			messageFonts = new int[messageCount];
		}

		// split into individual lines
		for (int i = 0; i < messageCount; ++i) {
			if ((i + 1) == messageCount) {
				messageLines[i] = text.substring(linesArray[i], text.length());
			} else {
				messageLines[i] = text.substring(linesArray[i], linesArray[i + 1]);
			}
			messageFonts[i] = textFont;
		}
		pause(3000);
	}

	/**
	 * Shows out timed out message
	 */
	public void showTimedOut() {
		endingGame = true;
		highlightSeat = -1;
		messageCount = 2;

		messageLines[0] = "You have";
		messageLines[1] = "Timed Out";
		messageFonts[0] = bodyFont;
		messageFonts[1] = bodyFont;
		pause(-1);
		endingGame = false;
	}

	/**
	 * Shows a connection error and waits for a key.
	 * 
	 * @param exception
	 */
	public void showError(IOException exception) {
		endingGame = true;
		highlightSeat = -1;

		// use the exception's message, else the client's last error
		if (exception.getMessage() != null) {
			messageLines[0] = exception.getMessage();
		} else {
			messageLines[0] = TableClient.getInstance().getErrorMessage();
		}

		// calculate # lines and create text array
		int[] linesArray = BitmapFont.getLineBreaks(messageLines[0], bodyFont, width - 6, true);
		messageLines = BitmapFont.splitLines(messageLines[0], linesArray);
		// At most four lines are shown, matching the size of messageFonts.
		messageCount = 4 < messageLines.length ? 4 : messageLines.length;
		for (int i = 0; i < messageCount; ++i) {
			messageFonts[i] = bodyFont;
		}

		pause(-1);
		messageCount = 0;
		messageLines = new String[4];
		endingGame = false;
	}

	/**
	 * Shifts the seats so the given seat becomes seat 0 and asks the player
	 * to take a seat.
	 * 
	 * @param offset
	 */
	public void rotateSeats(int offset) {
		// build new seat arrays
		String[] newNames = new String[6];
		int[] newIcons = new int[6];
		int[] newRatings = new int[6];
		boolean[] newActive = new boolean[6];
		Image[] newAvatars = new Image[6];
		seatPrompt = false;

		for (int i = 0; i < 6; ++i) {
			// Rotates seats left by offset, wrapping at 6: with offset 2, seat 2 lands in slot 0
			// and seat 1 lands in slot 5.
			int shiftIndex = i < offset ? 6 + i - offset : i - offset;
			newNames[shiftIndex] = playerNames[i];
			newIcons[shiftIndex] = seatIcons[i];
			newRatings[shiftIndex] = playerRatings[i];
			newActive[shiftIndex] = playerWaiting[i];
			newAvatars[shiftIndex] = playerAvatars[i];
		}

		// copy shifted players/player infos to seats
		System.arraycopy(newNames, 0, playerNames, 0, 6);
		// Seat 0 is the local player's chair, so its old occupant's name is dropped rather than
		// carried over.
		playerNames[0] = null;
		System.arraycopy(newIcons, 0, seatIcons, 0, 6);
		System.arraycopy(newRatings, 0, playerRatings, 0, 6);
		System.arraycopy(newActive, 0, playerWaiting, 0, 6);
		System.arraycopy(newAvatars, 0, playerAvatars, 0, 6);

		// display message and pause a sec
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		playerWaiting[0] = false;
		highlightSeat = -1;
		messageCount = 1;
		messageLines[0] = "Take a seat";
		messageFonts[0] = bodyFont;
		pause(1000);
		showWaitingFor();
	}

	/**
	 * Show kick player action on screen
	 * 
	 * @param seat
	 */
	public void showKicked(int seat) {
		if (seat == 0 && dealer.seated) {
			messageLines[0] = "You have";
		} else if (playerNames[seat] == null) {
			textBuffer.setLength(0);
			textBuffer.append("Player ").append(seat).append(" has");
			messageLines[0] = textBuffer.toString();
		} else {
			textBuffer.setLength(0);
			textBuffer.append(playerNames[seat]).append(" has");
			messageLines[0] = textBuffer.toString();
		}
		messageLines[1] = "been kicked";
		messageFonts[0] = bodyFont;
		messageFonts[1] = bodyFont;
		messageCount = 2;
		highlightSeat = -1;
		pause(seat == 0 && dealer.seated ? -1 : 500);
	}

	/**
	 * Shows position current player is on waiting list.
	 * 
	 * @param position
	 */
	public void showWaitingPosition(int position) {
		if (position > 0) {
			seatPrompt = false;
			textBuffer.setLength(0);
			textBuffer.append("You are #").append(position);
			messageLines[0] = textBuffer.toString();
			messageLines[1] = "on the waiting list";
			messageFonts[0] = bodyFont;
			messageFonts[1] = bodyFont;
			messageCount = 2;
			pause(750);
			showWaitingFor();
		}
	}

	/**
	 * Handles a key press
	 * 
	 * @param keyCode
	 */
	public void keyPressed(int keyCode) {
		int gameCode = getGameAction(keyCode);

		if (raiseOpen) {
			if (keyCode != Canvas.KEY_STAR) {
				raiseField.keyPressed(gameCode, keyCode);
			}
		} else if (chatOpen) {
			if (keyCode != Canvas.KEY_POUND) {
				chatField.keyPressed(gameCode, keyCode);
			}
		} else if (playerTurn) {
			// change action or bet amount using up and down buttons
			if (gameCode == Canvas.UP) {
				if (actionIndex > 2) {
					applyBetShortcut();
				} else if (actionIndex < 2) {
					setState(actionIndex + 1);
				} else {
					betSlider.keyPressed(gameCode);
				}
			} else if (gameCode == Canvas.DOWN) {
				if (actionIndex > 2) {
					applyBetShortcut();
				} else if (actionIndex < 2) {
					setState(actionIndex - 1);
				} else if (betSlider.value == betSlider.minValue) {
					setState(1);
				} else {
					betSlider.keyPressed(gameCode);
				}
			}

			// change selected action using left and right buttons
			else if (gameCode == Canvas.RIGHT) {
				if (playerTurn) {
					setState(actionIndex + 1);
				}
			} else if (gameCode == Canvas.LEFT && playerTurn) {
				setState(actionIndex - 1);
			}
		} else {
			if (canAct && preselecting) {
				if (gameCode == Canvas.UP) {
					actionIndex++;
				} else if (gameCode == Canvas.DOWN) {
					actionIndex--;
				}
				// Before the turn, preselection cycles only through states 3 to 6.
				if (actionIndex < 3) {
					actionIndex = 3;
				} else if (actionIndex > 6) {
					actionIndex = 6;
				}
			}
		}
		repaint();
	}

	/**
	 * Handles a key release
	 * 
	 * @param keyCode
	 */
	public void keyReleased(int keyCode) {
		int gameCode = getGameAction(keyCode);

		// any key dismisses the message while the game is ending
		if (endingGame) {
			// While a game-ending message is up, any key release wakes the waiting thread and is
			// not handled further.
			synchronized (this) {
				this.notify();
			}
			return;
		}

		if (keyCode == Canvas.KEY_STAR) {
			if (playerTurn && betLimit < dealer.seats[0].limit) {
				raiseOpen = !raiseOpen;
				if (raiseOpen) {
					raiseField.setText("");
				}

				// Closing the field with star applies the typed amount, the same as FIRE does.
				if (!raiseOpen) {
					commitBet();
				}
			}
		} else if (keyCode == Canvas.KEY_POUND) {
			if (dealer.seated) {
				chatOpen = !chatOpen;
			}
		} else if (gameCode == Canvas.FIRE) {
			if (raiseOpen) {
				raiseOpen = false;
				commitBet();
			} else if (chatOpen) {
				chatOpen = false;
				queueCommand(3);
			} else if (canAct && !preselecting && pendingAction == -1) {
				preselecting = true;
			} else if (canAct && preselecting) {
				pendingAction = (byte) actionIndex;
				preselecting = false;
				queueCommand(4);
			} else {
				synchronized (this) {
					this.notify();
				}
			}
		} else if (gameCode == 30) {
			// 30 and 31 are the screen's own action codes, not Canvas ones
			if (dealer.running) {
				queueCommand(1);
			}
		} else if (gameCode == 31) {
			queueCommand(2);
		} else if (playerTurn && actionIndex == 2) {
			betSlider.keyReleased(gameCode);
		}
		repaint();
	}

	private void commitBet() {
		if (!raiseOpen) {
			try {
				// Typed amounts are clamped to the slider range, and unparsable text leaves the
				// slider value unchanged.
				int raiseAmount = Integer.parseInt(raiseField.getText());
				if (raiseAmount > betSlider.maxValue) {
					betSlider.setValue(betSlider.maxValue);
				} else if (raiseAmount < betSlider.minValue) {
					betSlider.setValue(betSlider.minValue);
				} else {
					betSlider.setValue(raiseAmount);
				}
			} catch (Exception e) {
			}

			// mark up as bet/raise action
			actionIndex = 2;
		}
	}

	private void applyBetShortcut() {
		switch (actionIndex) {
			case 3:
				actionIndex = 2;
				// "Bet pot" uses the smaller of the slider maximum and maxRaise.
				betSlider.setValue(betSlider.maxValue < maxRaise ? betSlider.maxValue : maxRaise);
				break;
			case 4:
				actionIndex = 2;
				betSlider.setValue(betSlider.maxValue);
				break;
		}
	}

	/**
	 * Queues a menu command to background thread for processing
	 * 
	 * @param command
	 */
	private void queueCommand(int command) {
		synchronized (lock) {
			pendingCommand = command;
			lock.notify();
		}
	}

	public void run() {
		// wait to process commands until needed
		synchronized (lock) {
			// The lock is given up only while waiting, so a queueCommand() that arrives while a
			// command is still being processed overwrites pendingCommand, and that notify is
			// missed.
			while (true) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}

				switch (pendingCommand) {
					case 1:
						canvas.endGame();
						break;
					case 2:
						canvas.leaveTable();
						break;
					case 3:
						// send the chat text after the canvas resolves it
						try {
							TableClient.getInstance().sendMessage(canvas.resolveAlias(chatField.getText()));
						} catch (IOException e) {
						}
						chatField.setText("");
						break;
					case 4:
						if (pendingAction != -1) {
							try {
								TableClient.getInstance().sendPendingAction(round, pendingAction);
							} catch (IOException e) {
								// When the send fails, the preselection is cleared so the next
								// turn waits for input again.
								pendingAction = -1;
							}
						}
						break;
				}
				pendingCommand = 0;
			}
		}
	}

	/**
	 * Paints the ui components to canvas
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {
		int x = 0;
		int y = 0;
		int w = width;
		int h = height;
		int currentX = 0;
		StringBuffer textBuffer = new StringBuffer();

		// only paint clipped region as animation progresses
		if (animatingClip) {
			// draw table background in region card is in motion
			g.setClip(((prevAnimX < animX ? prevAnimX : animX) >> 8) - 2, ((prevAnimY < animY ? prevAnimY : animY) >> 8) -
					(animatingMove ? 2 : 10 * (chipHeight >> 2)), ((prevAnimX < animX ? animX - prevAnimX : prevAnimX - animX) >> 8) +
					(animatingMove ? cardWidth + 3 : 4 * chipHeight), ((prevAnimY < animY ? animY - prevAnimY : prevAnimY - animY) >> 8) +
					(animatingMove ? cardHeight : (4 * chipHeight) + 10 * (chipHeight >> 2)) + 4);
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// draw current card or chips getting animated
			if (animatingMove) {
				drawCard(g, null, animX >> 8, animY >> 8);
			} else if (animatingWinner) {
				drawChips(g, dealer.potAmounts[0], animX >> 8, animY >> 8);
			}
		} else {
			g.setClip(x, y, w, h);
			g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (showingNotice) {
				g.drawImage(winnerBanner, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				BitmapFont.drawString(g, mainFont, "Help", width, height - 3, Graphics.RIGHT | Graphics.BOTTOM);

				// show day/total players when tournament is enabled
				if (dealer.mode == 1) {
					textBuffer.setLength(0);
					textBuffer.append("Day #").append(dayNumber).append('/').append(dayTotal);
					BitmapFont.drawString(g, mainFont, textBuffer.toString(), 3, 3, Graphics.LEFT | Graphics.TOP);

					// show players left when more than a table remains
					if (playersLeft > 6) {
						textBuffer.setLength(0);
						textBuffer.append("Players Left:").append(playersLeft);
						BitmapFont.drawString(g, mainFont, textBuffer.toString(), width - 3, 3, Graphics.RIGHT | Graphics.TOP);
					}
				}

				// show other players' seats and cards
				currentX = 0;
				for (int i = 1; i < 6; i++) {
					boolean drawBorder = false;

					if (i > 0 && i < 6 && dealer.seats[i].ready) {
						// player name
						if (playerNames[i] != null) {
							BitmapFont.drawString(g, mainFont, playerNames[i].length() < 8 ? playerNames[i] : playerNames[i].substring(0, 7), currentX +
									nameOffset + labelOffset, 3, Graphics.HCENTER | Graphics.TOP);
						}

						int iconY = seatTop;

						// highlight winner of showdown
						if (round == 4 && winners[i]) {
							g.setColor(0x00BBBBFF);
							g.fillRoundRect(currentX + seatInset - 2 + labelOffset, iconY - 2,
									chipWidth + 4, chipHeight + 4, 5, 5);
						}

						// show avatar, pending avatar image or seat icon
						if (playerAvatars[i] != null) {
							g.drawImage(playerAvatars[i], currentX + seatInset, iconY, Graphics.TOP | Graphics.LEFT);
						} else {
							if (seatIcons[i] == -1) {
								g.drawImage(pendingAvatar, currentX + seatInset, iconY, Graphics.TOP | Graphics.LEFT);
							} else {
								g.setClip(currentX + seatInset + labelOffset, iconY, chipWidth, chipHeight);
								// Icons are cells of a 3-column sheet: icon 4 is at column 1, row
								// 1.
								g.drawImage(iconSheet, currentX - (seatIcons[i] % 3) * chipWidth + seatInset + labelOffset, iconY -
										(seatIcons[i] / 3) * chipHeight, Graphics.TOP | Graphics.LEFT);
								g.setClip(x, y, width, height);
							}
						}

						// draw rating abbreviation in multiplayer mode
						if (dealer.mode == 2) {
							// playerRatings must be in 0..5, where 5 is the blank label that
							// resetState() assigns.
							BitmapFont.drawString(g, mainFont, ratingLabels[playerRatings[i]], currentX + seatInset +
									labelOffset, iconY + chipHeight, Graphics.BOTTOM | Graphics.LEFT);
						}

						// show chip count
						iconY += chipHeight + 3;
						textBuffer.setLength(0);
						ImageUtil.appendNumber(textBuffer, dealer.seats[i].limit);
						BitmapFont.drawString(g, mainFont, textBuffer.toString(), currentX + nameOffset +
								labelOffset, iconY, Graphics.HCENTER | Graphics.TOP);
						iconY += lineHeight + 3;

						// show player's current action
						if (playerActions[i] != null) {
							BitmapFont.drawString(g, mainFont, playerActions[i], currentX + nameOffset +
									labelOffset, iconY, Graphics.HCENTER | Graphics.TOP);
						}

						// show bet amount or hand
						iconY += lineHeight + 3;
						if (playerBets[i] != null) {
							BitmapFont.drawString(g, mainFont, playerBets[i], currentX + nameOffset + labelOffset,
									iconY, Graphics.HCENTER | Graphics.TOP);
						}

						// show dealer button or blind icons
						iconY += lineHeight + 3;
						if (!gameOverShown) {
							if (dealer.dealerSeat == i) {
								g.setClip(currentX + labelOffset, iconY - (buttonSize >> 1) + cardHeight,
										buttonSize, buttonSize);
								g.drawImage(dealerButton, currentX - (2 * buttonSize) + labelOffset, iconY + cardHeight -
										(2 * buttonSize) - (buttonSize >> 1), Graphics.TOP | Graphics.LEFT);
								g.setClip(x, y, width, height);
							} else if (dealer.secondSeat == i || dealer.firstSeat == i) {
								Image icon = dealer.secondSeat == i ? secondSeatIcon : firstSeatIcon;
								g.drawImage(icon, currentX + labelOffset, iconY + cardHeight - (icon.getHeight() >> 1),
										Graphics.TOP | Graphics.LEFT);
							}

							// show hole cards of players still in the hand
							if (!dealer.seats[i].folded) {
								// highlight winners at showdown and the seat to act
								if (round == 4 && winners[i]) {
									g.setColor(0x00BBBBFF);
									drawBorder = true;
								} else if (round >= 0 && dealer.actingSeat == i) {
									g.setColor(0x0000CC00);
									drawBorder = true;
								}

								if (drawBorder && dealer.holeCards[i][0] != null) {
									g.fillRoundRect(currentX + (multiShowdown ? holeCardX : nameCardX) - 2 + labelOffset,
											iconY - 2, cardWidth + (multiShowdown ? cardWidth >> 1 : cardWidth >> 2) + 4, cardHeight + 4, 5, 5);
								}

								for (int j = 0; j < 2; j++) {
									if (dealer.holeCards[i][j] != null) {
										if (round == 4 && showdown[i] && multiShowdown) {
											drawCard(g, dealer.holeCards[i][j], currentX + holeCardX + (cardWidth >> 1) * j +
													labelOffset, iconY);
										} else {
											drawCard(g, null, currentX + nameCardX + (cardWidth >> 2) * j + labelOffset, iconY);
										}
									}
								}
							}
						}
					}
					currentX += seatSpacing;
				}

				// community cards and pots
				if (!gameOverShown) {
					int x2;
					int y2;
					int cardCount = 0;
					for (int i = 0; i < 5; i++) {
						if (dealer.boardCards[i] != null) {
							cardCount++;
						}
					}
					x2 = boardX;
					y2 = boardY;
					for (int i = 0; i < cardCount; i++) {
						drawCard(g, dealer.boardCards[i], x2, y2);
						x2 += cardWidth >> 1;
					}
					// The loop runs through potCount inclusive, so potAmounts holds potCount + 1
					// entries; the last one is drawn with the highlight colours.
					for (int i = 0; i <= dealer.potCount; i++) {
						// show pot chips next to community card spaces
						if (i == 0 && !animatingWinner) {
							drawChips(g, dealer.potAmounts[i], width >> 1, y2);
						}

						// show pot amounts in boxes at the right edge
						textBuffer.setLength(0);
						ImageUtil.appendNumber(textBuffer, dealer.potAmounts[i]);
						// Box width assumes a fixed-width font, measured with the width of 'a'.
						int boxWidth = BitmapFont.getCharWidth(mainFont, 'a') * textBuffer.length() + 6;
						g.setColor(i == dealer.potCount ? 0x00B0B0B0 : 0x00626262);
						g.fillRect(width - boxWidth - 3, y2 - 1, boxWidth, lineHeight + 2);
						g.setColor(i == dealer.potCount ? 0x00FED86A : 0x00B0B0B0);
						g.drawRect(width - boxWidth - 3, y2 - 1, boxWidth, lineHeight + 2);
						BitmapFont.drawString(g, mainFont, textBuffer.toString(), width - 3 - (boxWidth >> 1), y2,
								Graphics.HCENTER | Graphics.TOP);
						y2 += 3 + lineHeight;
					}
				}

				// show players chip count in bottom-left of screen
				textBuffer.setLength(0);
				ImageUtil.appendNumber(textBuffer, dealer.seats[0].limit);
				BitmapFont.drawString(g, bigFont, textBuffer.toString(), 3, height - 3, Graphics.LEFT | Graphics.BOTTOM);
				int x2 = (width >> 1) - (cardWidth >> 1);
				int y2 = height - cardHeight;

				// show own dealer button, name and hole cards
				if (!gameOverShown) {
					if (dealer.dealerSeat == 0) {
						g.setClip(x2 - (buttonSize >> 1), y2 - (buttonSize >> 1), buttonSize, buttonSize);
						g.drawImage(dealerButton, x2 - (2 * buttonSize) - (buttonSize >> 1), y2 -
								(2 * buttonSize) - (buttonSize >> 1), Graphics.TOP | Graphics.LEFT);
						g.setClip(x, y, width, height);
					} else if (dealer.secondSeat == 0 || dealer.firstSeat == 0) {
						Image icon = dealer.secondSeat == 0 ? secondSeatIcon : firstSeatIcon;
						g.drawImage(icon, x2 - (icon.getWidth() >> 1), y2 - (icon.getHeight() >> 1), Graphics.TOP |
								Graphics.LEFT);
					}

					if (playerNames[0] != null) {
						BitmapFont.drawString(g, mainFont, playerNames[0].length() < 8 ? playerNames[0] : playerNames[0].substring(0, 7), width >> 1, y2 -
								3, Graphics.HCENTER | Graphics.BOTTOM);
					}

					// show player hole cards
					if (!dealer.seats[0].folded) {
						// highlight behind cards at showdown, and green if
						// player is to act
						boolean drawBorder = false;
						if (round == 4 && winners[0]) {
							g.setColor(0x00BBBBFF);
							drawBorder = true;
						} else if (dealer.mode == 2 && !dealer.seated && round >= 0 &&
								dealer.actingSeat == 0) {
							g.setColor(0x0000CC00);
							drawBorder = true;
						}

						if (drawBorder && dealer.holeCards[0][0] != null) {
							g.fillRoundRect(x2 - 2, y2 - 2, cardWidth + (cardWidth >> 1) + 4,
									cardHeight + 4, 5, 5);
						}

						for (int i = 0; i < 2; i++) {
							// In mode 2, while seated is false, the player's own cards are
							// drawn face down except in a multi-way showdown.
							if (dealer.mode == 2 && !dealer.seated && dealer.holeCards[0][i] != null &&
									(round != 4 || round == 4 && !multiShowdown)) {
								drawCard(g, null, x2, y2);
								x2 += cardWidth >> 1;
							} else if (dealer.holeCards[0][i] != null) {
								drawCard(g, dealer.holeCards[0][i], x2, y2);
								x2 += cardWidth >> 1;
							}
						}
					}
				}

				// show action panel on the player's turn or when an action can
				// be chosen in advance
				if (playerTurn || canAct) {
					textBuffer.setLength(0);
					switch (actionIndex) {
						case 0:
							// fold action
							textBuffer.append("Fold");
							break;
						case 1:
							// check or call
							textBuffer.append(betLimit > 0 ? "Call" : "Check");
							if (betLimit > 0) {
								textBuffer.append(' ');
								ImageUtil.appendNumber(textBuffer, betLimit);
							}
							break;
						case 3:
							// bet pot or check/fold
							textBuffer.append(playerTurn ? "Bet Pot" : "Check/Fold");
							break;
						case 4:
							// all in or check
							textBuffer.append(playerTurn ? "All In!" : "Check");
							break;
						case 5:
							// call any
							textBuffer.append("Call Any");
							break;
						case 6:
							// all in
							textBuffer.append("All In!");
							break;
					}

					// draw player bottom-left ui components, chips, etc
					int cX = 3;
					int cY = height - BitmapFont.getFontHeight(bigFont) - betSlider.getHeight() - 12;
					int cWidth = actionIndex == 2 ? betSlider.getWidth() : BitmapFont.getCharWidth(bigFont, 'a') *
							textBuffer.length();
					cWidth += 6;
					int cHeight = betSlider.getHeight() + 6;

					// draw action panel background and slider
					g.setColor(playerTurn ? 0x0000CC00 : (pendingAction == -1) ? 0x00B0B0B0 : 0x00626262);
					g.fillRect(cX, cY, cWidth + 3, cHeight);
					g.setColor((preselecting && !playerTurn) ? 0x00F5FFD1 : 0);
					g.drawRect(cX, cY, cWidth + 3, cHeight);
					if (actionIndex == 2) {
						betSlider.paint(g, cX + 3, cY + 3, Graphics.TOP | Graphics.LEFT);
					} else {
						BitmapFont.drawString(g, bigFont, textBuffer.toString(), cX + 3, cY + 3, Graphics.TOP |
								Graphics.LEFT);
					}
				}

				// draw player's own action and bet
				x2 = (width >> 1) + cardWidth + 3;
				y2 = height - lineHeight - 6;
				if (playerActions[0] != null) {
					BitmapFont.drawString(g, mainFont, playerActions[0], x2, y2, Graphics.BOTTOM | Graphics.LEFT);
				}
				y2 += 3;
				if (playerBets[0] != null) {
					BitmapFont.drawString(g, mainFont, playerBets[0], x2, y2, Graphics.LEFT | Graphics.TOP);
				}
			}

			// draw message overlay, centered above message location
			if (messageCount > 0) {
				int bWidth = 0;
				// The block height is the sum of the line heights plus 3 px between lines; for
				// example, two 10 px lines give 23.
				int blockHeight = (messageCount - 1) * 3;
				for (int i = 0; i < messageCount; ++i) {
					int lineWidth = BitmapFont.getStringWidth(messageFonts[i], messageLines[i]);
					if (lineWidth > bWidth) {
						bWidth = lineWidth;
					}
					blockHeight += BitmapFont.getFontHeight(messageFonts[i]);
				}
				int bX = (width >> 1) - (bWidth >> 1);
				int bY = messageY;

				// draw context highlight
				if (!showingNotice && highlightSeat > -1) {
					drawResultBox(g, bX - 2, bY, bWidth + 4, blockHeight, highlightSeat);
				}

				for (int i = 0; i < messageCount; i++) {
					BitmapFont.drawString(g, messageFonts[i], messageLines[i], width >> 1, bY, Graphics.HCENTER | Graphics.TOP);
					bY += 3 + BitmapFont.getFontHeight(messageFonts[i]);
				}
			}

			// show user bet field if open
			if (raiseOpen) {
				g.setColor(0x00000000);
				g.fillRect((width >> 1) - BitmapFont.getStringWidth(mainFont, "Raise") -
						3, height - lineHeight - 6, BitmapFont.getStringWidth(mainFont, "Raise") + 3, raiseField.getHeight());
				BitmapFont.drawString(g, mainFont, "Raise", width >> 1, height - lineHeight - 6 + 1, Graphics.TOP |
						Graphics.RIGHT);
				raiseField.paint(g);
			} else if (chatOpen) {
				chatField.paint(g);
			}
		}
	}

	/**
	 * Draw a card image from spritesheet
	 * 
	 * @param g
	 * @param card
	 * @param dX
	 * @param dY
	 */
	private void drawCard(Graphics g, Card card, int dX, int dY) {
		int sX = 0;
		int sY = 0;
		if (card == null) {
			g.drawImage(emptyCard, dX, dY, Graphics.TOP | Graphics.LEFT);
		} else {
			// locate the card on the spritesheet
			int cardValue = card.getRank();
			// Aces (rank 14) use the first column of the sheet, so columns run A, 2 up to K.
			if (cardValue == 14) {
				cardValue = 1;
			}

			cardValue--;
			// The suit value's high nibble selects the row, so the sheet rows follow the suit
			// codes shifted right by 4.
			int suitIndex = card.getSuit() >> 4;

			// draw card image clipped to its cell
			g.setClip(dX, dY, cardWidth, cardHeight);
			g.drawImage(cardSheet, dX - (cardValue * cardWidth), dY - (suitIndex *
					cardHeight), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, width, height);
		}
	}

	// draws stacks of chips adding up to the amount
	private void drawChips(Graphics g, int amount, int X, int Y) {
		int cellSize = buttonSize >> 1;
		int stackSize = cellSize >> 1;
		int cellWidth = cellSize + stackSize;
		int[] values = {
			1, 5, 25, 100, 500, 5000, 50000, 1000000
		};
		int[] counts = new int[8];
		int currentX = X;
		int currentY = Y;
		int stackCount = 0;
		int currentStackY = Y;
		int totalCount = 0;

		// count denominations
		for (int i = 7; i > -1 && amount > 0; i--) {
			counts[i] = amount / values[i];
			amount %= values[i];
			if (counts[i] > 0) {
				// Each denomination takes one stack plus one more for every 10 chips; stackCount
				// is never read afterward.
				stackCount += counts[i] / 10;
				stackCount++;
			}
		}

		// draw it
		for (int i = 7; i > -1; i--) {
			// set up clipping region from chip graphic
			int chipX = (i % 3) * buttonSize;
			int chipY = (i / 3) * buttonSize;

			while (counts[i] > 0) {
				// Stacks are laid out three per row, with odd rows shifted right by a cell so that
				// rows interleave.
				currentX = X + (totalCount % 3) * buttonSize;
				if (((totalCount / 3) % 2) == 1) {
					currentX += cellWidth;
				}

				// at most four rows of three stacks
				if ((totalCount / 3) > 3) {
					break;
				}

				currentY = Y + (totalCount / 3) * cellWidth;
				totalCount++;
				int currentStackCount = 0;

				while (currentStackCount < 10 && counts[i] > 0) {
					g.setClip(currentX, currentY, buttonSize, buttonSize);
					g.drawImage(dealerButton, currentX - chipX, currentY - chipY, Graphics.TOP | Graphics.LEFT);
					currentY -= stackSize;
					currentStackCount++;
					counts[i]--;
				}
			}
		}

		g.setClip(0, 0, width, height);
	}

	private void drawResultBox(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight, int seat) {
		int convergeX = 0;
		int convergeY = 0;

		// extend border to accommodate tracers
		boxX -= 3;
		boxY -= 6;
		boxHeight += 12;
		boxWidth += 6;

		// draw outer border and inner shading
		g.setColor(0x00F5FFD1);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
		if (seat > 0) {
			// For another seat, the tracer starts at a point on the box that depends on the seat
			// and converges at that seat's icon; seat 0 points down toward its own cards.
			boxX = (width >> 1) + (boxWidth >> 3) * (seat - 3);
			convergeX = (seat * seatSpacing) - (seatSpacing >> 1);
			convergeY = 12 + (lineHeight << 1) + chipHeight;
		} else if (seat == 0) {
			boxX += (boxWidth >> 2) * 3;
			boxY += boxHeight;
			convergeX = width >> 1;
			convergeY = height - cardHeight - 3;
		}

		// draw tracers from the box toward the seat
		g.setColor(0x00F5FFD1);
		if (seat > -1) {
			for (int i = 0; i < 3; i++) {
				g.drawLine(boxX - i, boxY, convergeX - i, convergeY);
			}
		}
	}
}
