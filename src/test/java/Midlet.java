import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts the MIDlet headless, as the platform does, and waits on the game loop. */
class Midlet
{
	static Game start()
	{
		// The system class loader keeps Gradius.game the same static the tests read.
		Headless.main(new String[] {"--usesystemclassloader", "Gradius"});
		return Gradius.game;
	}

	static void waitFor(Game game, int step) throws InterruptedException
	{
		// Up to 100 x 50 ms, 5 s.
		for (int i = 0; i < 100 && game.step != step; i++)
		{
			Thread.sleep(50);
		}
		if (game.step != step)
		{
			throw new AssertionError("step " + game.step + ", not " + step);
		}
	}

	// The player that SingleTrack holds for tune n, or null.
	static Player player(Game game, int n) throws Exception
	{
		Field f = SingleTrack.class.getDeclaredField("mplrs");
		f.setAccessible(true);
		// The slot is null while the tune has no player.
		return ((Player[])f.get(game.tracks))[n];
	}
}
