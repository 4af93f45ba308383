package MILE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MILEENTRY extends MIDlet implements CommandListener {

	private Display display;

	GameScreen gameScreen;

	static MILEENTRY instance;

	/**
	 * startApp can run again after a pause, so the screen and thread are created only once and
	 * just shown again.
	 */
	public final void startApp() {
		
		instance = this;
		// Do not recreate if already running
		if (gameScreen == null) {
			// Create a new game screen
			gameScreen = new GameScreen();
			gameScreen.addCommand(new Command("Exit", Command.EXIT, 1));
			gameScreen.setCommandListener(this);
			// Start the game screen thread
			gameScreen.startThread();
		}
		// Show the game screen on the display
		display = Display.getDisplay(this);
		display.setCurrent(gameScreen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean destroy) {
		// stopThread only nulls the field; the loop does not check it, so this alone does not end
		// the thread.
		gameScreen.stopThread();
		gameScreen = null;
		
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable disp) {
		// If an exit command
		if (command.getCommandType() == Command.EXIT) {
			// Destroy the application normally
			destroyApp(true);
			// destroyApp already calls notifyDestroyed, so on exit it is signalled twice.
			notifyDestroyed();
			return;
		}
	}
	
	/**
	 * Called from the game thread when the loop ends; instance is set in startApp, so it must have
	 * run before this.
	 */
	public static final void shutdown(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
