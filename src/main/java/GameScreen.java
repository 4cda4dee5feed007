/*
 * Runs a small arcade game on a canvas whose loop thread polls the keys, advances a state machine
 * and redraws about twenty times a second. From the title, a new FIRE press resets the knight,
 * lance, zombies and kills and enters the stage, where updateStage moves everything and may switch
 * to stage clear or game over. Whenever the state differs from musicState, the loop swaps the
 * SoundManager track, so resumeGame can force a restart by setting musicState to -1. commandAction
 * stops the loop and the music and ends the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and its loop. States: 0 title, 12 stage, 14 stage clear, 16 game over, 18 paused.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener {

//===========================================================================

	// The MIDlet's thread writes it too
	public static volatile int gameState = 0;
	public SoundManager soundManager = SoundManager.getInstance();

	private MIDlet midlet;
	private Random random = new Random();
	private boolean running = true;
	/**
	 * Key bits seen on the previous pass, used to find new presses.
	 */
	private int lastKeys;
	// The state whose track was started; -1 has the loop start it again
	private volatile int musicState = -1;

//===========================================================================

	private int knightX;
	/**
	 * Either -1 or 1, steering the knight, the thrown lance and the drawn visor.
	 */
	private int facing;
	/**
	 * The first zombie touch strips it, the second ends the game.
	 */
	private boolean armour;
	// The way the lance flies, 0 while none is thrown
	private int lance;
	private int lanceX;
	// 0 where none walks, as the knight keeps them off the edge
	private int[] zombieX = new int[ 3 ];
	private int kills;

//===========================================================================

	public GameScreen( MIDlet midlet )
	{
		// Suppresses key events, so getKeyStates is the only input.
		super( true );
		this.midlet = midlet;
		addCommand( new Command( "Exit", Command.EXIT, 1 ) );
		setCommandListener( this );
	}

	public void resumeGame()
	{
		// Only a paused stage resumes; other states are kept.
		if( gameState == 18 )
			gameState = 12;
		musicState = -1;
	}

	public void commandAction( Command c, Displayable d )
	{
		running = false;
		soundManager.stopAllSounds();
		midlet.notifyDestroyed();
	}

//===========================================================================

	public void run()
	{
		Graphics g = getGraphics();
		while( running )
		{
			int keys = getKeyStates();
			// Only a new press of FIRE counts
			boolean fire = ( keys & ~lastKeys & FIRE_PRESSED ) != 0;
			lastKeys = keys;

			// FIRE pressed on the same pass is not passed on, so the stage starts before any lance
			// is thrown.
			if( gameState == 0 && fire )
			{
				knightX = getWidth() / 2;
				facing = 1;
				armour = true;
				lance = 0;
				zombieX = new int[ 3 ];
				kills = 0;
				gameState = 12;
			}
			else if( gameState == 12 )
				updateStage( keys );
			else if( ( gameState == 14 || gameState == 16 ) && fire )
				gameState = 0;

			// Read once so the choice of track and musicState agree even if the other thread
			// writes gameState meanwhile.
			int state = gameState;
			if( state != musicState )
			{
				musicState = state;
				// SoundManager refuses a new track while one is marked playing
				soundManager.stopAllSounds();
				if( state != 18 )
					soundManager.playSound( state == 0 ? 0 : state == 12 ? 1 : state == 16 ? 2 : 3, -1 );
			}
			draw( g );
			flushGraphics();
			try
			{
				Thread.sleep( 50 );
			}
			catch( InterruptedException e )
			{
				return;
			}
		}
	}

//===========================================================================

	private void updateStage( int keys )
	{
		int width = getWidth();
		if( ( keys & LEFT_PRESSED ) != 0 )
			facing = -1;
		else if( ( keys & RIGHT_PRESSED ) != 0 )
			facing = 1;
		// Steps 3 pixels, clamped so the 12-pixel body stays on screen: width 176 gives 6 to 170.
		if( ( keys & ( LEFT_PRESSED | RIGHT_PRESSED ) ) != 0 )
			knightX = Math.max( 6, Math.min( width - 6, knightX + 3 * facing ) );

		// Unlike the title, a held FIRE throws again as soon as the previous lance ends.
		if( lance == 0 && ( keys & FIRE_PRESSED ) != 0 )
		{
			lance = facing;
			lanceX = knightX;
		}
		// The lance moves 6 pixels on the pass it is thrown; with none in flight lanceX stays put.
		lanceX += 6 * lance;
		if( lanceX < 0 || lanceX > width )
			lance = 0;

		for( int i = 0; i < zombieX.length; i++ )
		{
			if( zombieX[ i ] == 0 )
			{
				// About one pass in 40 per empty slot, appearing at 1 rather than 0 so the slot
				// reads as taken.
				if( random.nextInt( 40 ) == 0 )
					zombieX[ i ] = random.nextBoolean() ? 1 : width - 1;
				continue;
			}
			// One pixel toward the knight; a zombie level with him steps left.
			zombieX[ i ] += zombieX[ i ] < knightX ? 1 : -1;
			// A lance within 8 pixels is used up, so it kills at most one zombie.
			if( lance != 0 && Math.abs( lanceX - zombieX[ i ] ) < 8 )
			{
				lance = 0;
				zombieX[ i ] = 0;
				kills++;
			}
			else if( Math.abs( knightX - zombieX[ i ] ) < 12 )
			{
				zombieX[ i ] = 0;
				if( !armour )
					gameState = 16;
				armour = false;
			}
		}
		// Checked after all zombies, so a tenth kill on the pass of a fatal touch still clears the
		// stage.
		if( kills >= 10 )
			gameState = 14;
	}

//===========================================================================

	private void draw( Graphics g )
	{
		int width = getWidth();
		int ground = getHeight() - 20;
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, width, getHeight() );
		g.setColor( 0xFFFFFF );
		String words = gameState == 0 ? "PRESS FIRE" : gameState == 14 ? "STAGE CLEAR" : gameState == 16 ? "GAME OVER" : gameState == 18 ? "PAUSED" : "";
		g.drawString( words, width / 2, ground / 2, Graphics.HCENTER | Graphics.TOP );
		if( gameState == 0 )
			return;

		g.drawString( "KILLS " + kills, 2, 2, Graphics.LEFT | Graphics.TOP );
		g.setColor( armour ? 0xC0C0C0 : 0xFFCCAA );
		g.fillRect( knightX - 6, ground - 20, 12, 20 );
		g.setColor( 0xFF0000 );
		// A 4 by 3 visor shifted 3 pixels to the side the knight faces.
		g.fillRect( knightX + 3 * facing - 2, ground - 16, 4, 3 );
		g.setColor( 0x66AA33 );
		for( int i = 0; i < zombieX.length; i++ )
		{
			if( zombieX[ i ] != 0 )
				g.fillRect( zombieX[ i ] - 6, ground - 20, 12, 20 );
		}
		g.setColor( 0xFFFF00 );
		if( lance != 0 )
			g.fillRect( lanceX - 5, ground - 12, 10, 2 );
	}

//===========================================================================

}
