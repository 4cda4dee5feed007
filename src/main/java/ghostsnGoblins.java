import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 
 * MIDlet entry point of the game.
 */
public final class ghostsnGoblins extends MIDlet {

	/** Display of the device. */
	private Display display;

	/** Game for GhostnGoblins. */
	private GameScreen game;

	/** Thread responsible for the course of the game. */
	private Thread gameThread = null;
	
	/**
	 * The thread can be started only once, so later startApp calls must resume instead of starting
	 * again.
	 */
	private boolean started = false;

	/** Initializes the interface. */
	public ghostsnGoblins() {
		display = Display.getDisplay(this);
		game = new GameScreen(this);
		gameThread = new Thread(game);
	}

	/** Starts the game and its thread on first launch, otherwise resumes it. */
	public void startApp() {
		if( !started )
		{
			started = true;
			display.setCurrent(game);
			gameThread.start();
		}
		
		else
		{
			game.resumeGame();
		}
		
	}

	/** Stops all sounds and switches state 12 to state 18. */
	public void pauseApp() {
		
		game.soundManager.stopAllSounds();
		
		// Only state 12 is switched on pause; every other game state is left as it is.
		if( GameScreen.gameState == 12 )
			GameScreen.gameState = 18;
		
	}

	
	public void destroyApp(boolean unconditional) {
	}

}
