/*
 * A full-screen game canvas whose getGameAction maps three device key codes itself and can stop
 * digit, '*' and '#' keys from giving game actions; the other key methods just call the
 * superclass.
 */
package app.ui2;

import javax.microedition.lcdui.game.GameCanvas;

public class BaseScreen extends GameCanvas
{
	private boolean keypadActionsEnabled = true;
	public BaseScreen()
	{
		// Passing false leaves key events delivered to keyPressed and the other key callbacks.
		super(false);
		setFullScreenMode(true);
	}

	public void setKeypadActions(boolean enable)
	{
		keypadActionsEnabled = enable;
	}

	public int getGameAction(int keyCode)
	{
		// Stays 0 (no action) when a keypad key is filtered out; for example, '5' with keypad
		// actions disabled returns 0.
		int action = 0;

		// Map device-specific key codes to custom actions
		if( keyCode == -20 )
			action = 30;
		if( keyCode == -21 )
			action = 31;
		if( keyCode == -23 )
			action = FIRE;

		// Digit, '*' and '#' keys only map to game actions while keypad actions are enabled
		if( action == 0 && (keypadActionsEnabled || (
				(keyCode < '0' || keyCode > '9') &&
				keyCode != '*' && keyCode != '#') ) )
			action = super.getGameAction(keyCode);

		return action;
	}

	public int getKeyStates()
	{
		return super.getKeyStates();
	}

	public void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		super.keyRepeated(keyCode);
	}

}
