/*
 * Launches the poker game on a MIDP device once enough heap is free. On the first start it shows a
 * splash image, creates the shared dealer, opponent model and view objects, and then switches the
 * display to the game canvas. Later calls to startApp only check memory again.
 */
package com.ralvidor.poker;

import app.net.Connection;
import app.poker.view.PokerCanvas;
import app.poker.view.TableView;
import app.ui.ImageScreen;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PokerMidlet extends MIDlet {

	private boolean firstStart = true;

	private boolean hasMemory = false;

	PokerCanvas canvas = null;

	/**
	 * Records whether at least 200 KB was free at construction; the first startApp refuses to
	 * launch when it was not.
	 */
	public PokerMidlet() {
		if (Runtime.getRuntime().freeMemory() < 200 * 1024) {
			hasMemory = false;
		} else {
			hasMemory = true;
		}
	}

	protected void startApp() {
		// Garbage is collected first so the free-memory figure is not understated by unreachable
		// objects.
		System.gc();

		if (Runtime.getRuntime().freeMemory() < 200 * 1024) {
			Alert alert = new Alert("Cannot launch!",
					"Not enough memory available. Please close other " +
							"applications and try again.", null,
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);
			return;
		}

		// only the first start sets the game up
		if (!firstStart) {
			return;
		}

		// Cleared before the remaining checks, so a launch refused for low construction-time
		// memory is never retried.
		firstStart = false;

		if (!hasMemory) {
			Alert alert = new Alert("Cannot launch!",
					"Not enough memory available. Please close other " +
							"applications and try again.", null,
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);
			return;

		}

		Display display = Display.getDisplay(this);
		long splashtime = 0L;
		try {
			// If the image fails to load, splashtime stays 0 and the wait below is skipped.
			Image splashImage = Image.createImage("/splash.jpg");
			ImageScreen screen = new ImageScreen(splashImage);
			splashtime = System.currentTimeMillis();
			display.setCurrent(screen);
		} catch (IOException ex) {
		}

		// Instantiate singletons
		PokerDealer.getInstance();
		OpponentModel.getInstance();
		TableView.getInstance();

		// Set up the UI
		TableView.getInstance().setDisplay(display);

		// The canvas keeps this midlet, presumably to call quit.
		canvas = PokerCanvas.getInstance();
		canvas.setMidlet(this);

		PokerDealer.getInstance().initReaders();

		// keep the splash screen up for at least three seconds
		long now = System.currentTimeMillis();
		// Sleeps only for whatever remains of three seconds since the splash appeared.
		if (now - splashtime < 3 * 1000) {
			try {
				Thread.sleep(3000 - (now - splashtime));
			} catch (InterruptedException ex) {
			}
		}

		canvas.setDisplay(display);
		// Optional application property; without it the connection keeps its own server setting.
		String gameServer = getAppProperty("X-Ralvidor-GameServer");
		if (gameServer != null) {
			Connection.getInstance().setGameServer(gameServer);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean conditional) {
	}

	public void quit() {
		notifyDestroyed();
	}

}
