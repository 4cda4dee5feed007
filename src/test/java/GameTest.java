/*
 * Starts the MIDlet in a headless MicroEmulator, waits for its canvas and drives it through the
 * emulator's display access, reading and writing the screen's private fields by reflection. The
 * game loop runs on its own thread, so every check polls with await for up to about three seconds.
 * tap waits until the loop has seen the key up and then down, giving exactly one new press. The
 * tests cover stage rules, music across pause and resume, exit, and SoundManager's one-track rule.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.*;
import javax.microedition.media.*;

import org.junit.*;
import org.microemu.*;
import org.microemu.app.Headless;

public class GameTest
{
	private MIDletAccess host;
	private DisplayAccess display;
	private Canvas game;

	@Before
	public void launch() throws Exception
	{
		Headless.main( new String[] { "ghostsnGoblins" } );
		host = MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() );
		display = host.getDisplayAccess();
		// Up to 60 polls 50 ms apart until the canvas is shown.
		for( int i = 0; i < 60 && game == null; i++, Thread.sleep( 50 ) )
			game = (Canvas) display.getCurrent();
	}

	static Field field( Object o, String name ) throws Exception
	{
		// Looks only at the object's own class, so inherited fields are not found.
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		return f;
	}

	Object get( String name ) throws Exception
	{
		return field( game, name ).get( game );
	}

	// The track that has a player, -1 for none
	static Object track( Object sounds ) throws Exception
	{
		// The players array is indexed by track id.
		Object[] players = (Object[]) field( sounds, "players" ).get( sounds );
		for( int i = 0; i < players.length; i++ )
			if( players[ i ] != null )
				return i;
		return -1;
	}

	// The loop runs on its own thread
	void await( Object expected, Callable<Object> actual ) throws Exception
	{
		for( int i = 0; i < 60 && !expected.equals( actual.call() ); i++ )
			Thread.sleep( 50 );
		assertEquals( expected, actual.call() );
	}

	void awaitTrack( int id ) throws Exception
	{
		await( id, () -> track( get( "soundManager" ) ) );
	}

	// Up, then down, as the loop sees them: a new press
	void tap( int action ) throws Exception
	{
		await( 0, () -> get( "lastKeys" ) );
		display.keyPressed( game.getKeyCode( action ) );
		// In GameCanvas each action's bit is 1 shifted by its game action, as for FIRE_PRESSED.
		await( 1 << action, () -> get( "lastKeys" ) );
		display.keyReleased( game.getKeyCode( action ) );
	}

	void zombie( int i, int distance ) throws Exception
	{
		( (int[]) get( "zombieX" ) )[ i ] = (Integer) get( "knightX" ) + distance;
	}

	@Test
	public void stageRules() throws Exception
	{
		// No zombie rises but those placed here
		field( game, "random" ).set( game, new Random() { public int nextInt( int n ) { return 1; } } );
		tap( Canvas.FIRE );
		zombie( 0, -20 );
		// The knight starts facing right at the centre; a zombie 20 pixels left touches him and
		// takes the armour, not the game.
		await( false, () -> get( "armour" ) );
		assertEquals( 12, get( "gameState" ) );

		await( 0, () -> get( "lance" ) );
		// A lance thrown right meets the zombie 60 pixels away, giving the tenth kill and the
		// stage-clear track 3.
		field( game, "kills" ).set( game, 9 );
		zombie( 1, 60 );
		tap( Canvas.FIRE );
		awaitTrack( 3 );

		// A press that leaves a screen does not count again on the next
		tap( Canvas.FIRE );
		// Long enough for the loop to start a stage had the press counted twice.
		Thread.sleep( 200 );
		assertEquals( 0, get( "gameState" ) );
		tap( Canvas.FIRE );
		awaitTrack( 1 );
		zombie( 0, -20 );
		zombie( 1, -40 );
		// Fresh armour absorbs the nearer zombie; the one 40 pixels away then ends the game,
		// bringing track 2.
		awaitTrack( 2 );
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		awaitTrack( 0 );
		// Pausing the title leaves state 0, and starting again brings its track back.
		host.pauseApp();
		assertEquals( 0, get( "gameState" ) );
		host.startApp();
		awaitTrack( 0 );

		tap( Canvas.FIRE );
		awaitTrack( 1 );
		host.pauseApp();
		Thread.sleep( 200 );
		// A paused stage plays no track, and starting again resumes the stage and its track 1.
		assertEquals( 18, get( "gameState" ) );
		awaitTrack( -1 );
		host.startApp();
		awaitTrack( 1 );
		assertEquals( 12, get( "gameState" ) );
	}

	@Test
	public void exitStopsMusicAndEndsMidlet() throws Exception
	{
		awaitTrack( 0 );
		display.commandAction( new Command( "Exit", Command.EXIT, 1 ), game );
		awaitTrack( -1 );
		assertNotSame( host.midlet, MIDletBridge.getCurrentMIDlet() );
	}

	@Test
	public void soundManagerPlaysOneTrackAtATime() throws Exception
	{
		SoundManager sounds = SoundManager.getInstance();
		sounds.playSound( 0, -1 );
		sounds.playSound( 1, -1 );
		// The second request is refused while track 0 is playing.
		assertEquals( 0, track( sounds ) );
		sounds.stopAllSounds();
		sounds.playSound( 1, -1 );
		assertEquals( 1, track( sounds ) );

		// A STOPPED event from its player, or the end of a track played once, lets another start
		Player[] players = (Player[]) field( sounds, "players" ).get( sounds );
		// A STOPPED event from the playing player clears the way, as does the end of track 2
		// played once.
		sounds.playerUpdate( players[ 1 ], PlayerListener.STOPPED, null );
		sounds.playSound( 2, 1 );
		assertEquals( 2, track( sounds ) );
		Thread.sleep( 4000 );
		sounds.playSound( 3, -1 );
		assertEquals( 3, track( sounds ) );

		sounds.stopAllSounds();
		sounds.playSound( 9, -1 );
		// An id with no track leaves no player.
		assertEquals( -1, track( sounds ) );
	}
}
