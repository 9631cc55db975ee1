/*
 * Checks the title that start-up reaches, with a 176x220 full-screen canvas, Start and Exit
 * softkeys and the title tune, then that Exit ends the game thread and the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startsToTheTitleAndExitEndsTheMidlet() throws Exception
	{
		Game game = Midlet.start();
		Midlet.waitFor(game, 1);
		assertSame(game, Gradius.display.getCurrent());
		assertEquals(176, game.getWidth());
		assertEquals(220, game.getHeight());
		assertEquals("Start", uSpriteCanvas.ucmds[0].getLabel());
		assertEquals("Exit", uSpriteCanvas.ucmds[1].getLabel());
		assertTrue(game.tracks.isPlaying(Game.BGM_TITLE));

		// Here -7 is the right softkey, which holds Exit.
		game.keyPressed(-7);
		Gradius.thread.join(2000);
		assertTrue(!Gradius.thread.isAlive());
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof Gradius));
	}
}
