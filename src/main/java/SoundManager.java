/*
 * Plays one of four bundled MIDI tunes at a time through MIDP players, using a single lazily
 * created instance. playSound refuses to start while any row of playStates is marked playing.
 * Otherwise it tears down every player through stopAllSounds and builds a fresh one for the
 * requested index. As each player's listener, playerUpdate maps events back to that index and
 * updates the same state column.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener {

//===========================================================================
	
	private static SoundManager instance = null;
	/**
	 * Column of each playStates row that holds 1 while that tune plays and 0 otherwise.
	 */
	private static int stateColumn = 0;
	private static int spareColumn = 1;
	private int[][] playStates;
	
//===========================================================================

	private Player[] players; 
	private String[] midiFiles = 
	{
		"0.mid",
		"1.mid",
		"2.mid",
		"3.mid"
	};
	private byte[][] soundData = null;
	
//===========================================================================
	
	public static SoundManager getInstance() 
	{
		if( instance == null )
		{
			instance = new SoundManager();
		}
		return instance;
	}
	
	private SoundManager() 
	{
		players = new Player[midiFiles.length];
		playStates = new int[ midiFiles.length ][ 2 ];
	}
	
//===========================================================================
	
	public void playerUpdate(Player player, String event, Object eventData) 
	{
		try
		{
			// When no player matches, the event is applied to row 0.
			int soundID = 0;
			for( int i = 0; i < players.length; i++ ) 
			{
				if( players[ i ] == null )
					continue;
				
				if( players[ i ].equals( player ) )
				{
					soundID = i;
				}
				
			}
			
			// Events are compared by reference against the PlayerListener constants.
			if( event == PlayerListener.STARTED )
			{
				playStates[ soundID ][ stateColumn ] = 1;
			}
			
			else if( event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA )
			{
				playStates[ soundID ][ stateColumn ] = 0;
			}
			
			else if( event == PlayerListener.DEVICE_UNAVAILABLE )
			{
				try
				{
					stopAllSounds();
					// After stopping everything, the listener thread pauses three seconds before
					// returning.
					Thread.sleep( 3000 );
				}
				catch( Exception e ) {}
			}
			
		}
		catch( Exception e )
		{
			System.out.println( "Error: playerUpdate()" );
			e.printStackTrace();
		}
	}
	
//===========================================================================
	
	public void playSound( int id, int loop )
	{
		try
		{
			// Only one sound plays at a time; ignore requests while one is playing
			for( int i = 0; i < players.length; i++ )
			{
				if( playStates[ i ][ stateColumn ] == 1 )
				{
					return;
				}
			}
			
			stopAllSounds();

			// The id indexes midiFiles, so valid values are 0 to 3.
			InputStream reading = getClass().getResourceAsStream( midiFiles[ id ] );
			players[ id ] = Manager.createPlayer( reading, "audio/midi" );
			players[ id ].realize();
			players[ id ].prefetch();
			// The stream is closed only after realize and prefetch have run on it.
			reading.close();
			players[ id ].setLoopCount( loop );
			// The listener lets STOPPED or END_OF_MEDIA clear this tune's state so later requests
			// are accepted.
			players[ id ].addPlayerListener( this );
			players[ id ].start();
			
			// The state is set at once rather than on STARTED, so an immediate second call is
			// refused.
			playStates[ id ][ stateColumn ] = 1;
		}
		catch( Exception e )
		{
			System.out.println( "Error: playSound()" );
			e.printStackTrace();
		}

	}

//===========================================================================
	
	public void stopAllSounds()
	{
		try
		{
			for( int i = 0; i < players.length; i++ )
			{
				if( players[ i ] != null )
				{
					// The listener is removed first so events from the stop and close do not reach
					// playerUpdate during teardown.
					players[ i ].removePlayerListener( this );
					if( players[ i ].getState() == Player.STARTED )
						players[ i ].stop();
					players[ i ].deallocate();
					players[ i ].close();
					players[ i ] = null;	
					playStates[ i ][ stateColumn ] = 0;
				}
			}
		}
		catch( Exception e )
		{
			System.out.println( "Error: stopAllSounds()" );
			e.printStackTrace();
		}
	
		// The loop runs outside the try, so all states are reset even if teardown threw partway.
		for( int i = 0; i < players.length; i++ )
		{
			playStates[ i ][ stateColumn ] = 0;
		}
	}
	
//===========================================================================
	
}
