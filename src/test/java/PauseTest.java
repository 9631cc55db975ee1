/*
 * Checks that pausing holds the game: after pauseApp the music stops and the ship and scrolling
 * freeze, even after startApp, until key 5 ends the pause, and a DEVICE_UNAVAILABLE event from the
 * music listener also pauses. The two tests share one game, so the step that the second finds
 * depends on whether the first ran before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
	static Game game;
	static Gradius midlet;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Midlet.start();
		midlet = (Gradius)MIDletBridge.getCurrentMIDlet();
		Midlet.waitFor(game, 1);
	}

	// Ends the pause with the 5 key, as a player would.
	static void endPause() throws Exception
	{
		// Key 5 sets bit 5, which the loop reads while paused; it stays held until the loop clears
		// bHideNotify, for up to 2 seconds.
		game.keyPressed(Canvas.KEY_NUM5);
		for (int i = 0; i < 40 && game.bHideNotify; i++)
		{
			Thread.sleep(50);
		}
		game.keyReleased(Canvas.KEY_NUM5);
		assertFalse(game.bHideNotify);
	}

	@Test
	public void pauseAppHoldsPlayUntilTheKeyAfterStartApp() throws Exception
	{
		int fire = game.getKeyCode(Canvas.FIRE);
		game.keyPressed(fire);
		Midlet.waitFor(game, 10);
		game.keyReleased(fire);
		Player player = Midlet.player(game, Game.BGM_PLAY);
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));

		// With RIGHT held, the ship and the scroll origin must not move for 300 ms after pauseApp,
		// and the play tune's player must be closed.
		midlet.pauseApp();
		int x = game.shipX;
		int org = uSpriteCanvas.virtualOrgX;
		assertEquals(Player.CLOSED, player.getState());
		Thread.sleep(300);
		assertEquals(x, game.shipX);
		assertEquals(org, uSpriteCanvas.virtualOrgX);

		// startApp restarts the music at once, but the loop keeps waiting for the key, so the
		// origin still holds.
		midlet.startApp();
		assertEquals(Player.STARTED, Midlet.player(game, Game.BGM_PLAY).getState());
		Thread.sleep(300);
		assertEquals(org, uSpriteCanvas.virtualOrgX);

		endPause();
		Thread.sleep(300);
		assertNotEquals(org, uSpriteCanvas.virtualOrgX);
		assertEquals(Player.STARTED, Midlet.player(game, Game.BGM_PLAY).getState());
	}

	@Test
	public void deviceUnavailableReachesHideNotify() throws Exception
	{
		// SoundPlayerListener is an inner class, so its constructor takes the SingleTrack as its
		// outer instance.
		Constructor c = Class.forName("SingleTrack$SoundPlayerListener").getDeclaredConstructors()[0];
		c.setAccessible(true);
		PlayerListener listener = (PlayerListener)c.newInstance(game.tracks);
		listener.playerUpdate(null, PlayerListener.DEVICE_UNAVAILABLE, null);
		assertTrue(game.bHideNotify);
		assertNull(Midlet.player(game, game.step == 10 ? Game.BGM_PLAY : Game.BGM_TITLE));
		endPause();
	}
}
