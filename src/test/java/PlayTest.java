/*
 * Starts the MIDlet, presses FIRE on the title and checks that play begins with its own tune and
 * only Exit left, then that a held RIGHT moves the ship and scrolls the view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void fireStartsPlayThatScrollsAndMovesTheShip() throws Exception
	{
		Game game = Midlet.start();
		Midlet.waitFor(game, 1);
		int fire = game.getKeyCode(Canvas.FIRE);
		game.keyPressed(fire);
		Midlet.waitFor(game, 10);
		game.keyReleased(fire);
		assertEquals(Game.BGM_PLAY, game.phraseBGM);
		assertEquals(Player.STARTED, Midlet.player(game, Game.BGM_PLAY).getState());
		assertNull(uSpriteCanvas.ucmds[0]);
		assertEquals("Exit", uSpriteCanvas.ucmds[1].getLabel());

		int x = game.shipX;
		int org = uSpriteCanvas.virtualOrgX;
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		// About ten 50 ms frames, each moving the ship 2 dots right and scrolling the origin.
		Thread.sleep(500);
		assertTrue(game.shipX > x);
		assertNotEquals(org, uSpriteCanvas.virtualOrgX);
	}
}
