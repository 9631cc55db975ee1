import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, through the Game as the MIDlet builds it; each test holds the game loop. */
public class EngineTest
{
	static final int UP = 1 << 12, LEFT = 1 << 13, RIGHT = 1 << 14, DOWN = 1 << 15;
	static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Midlet.start();
		Midlet.waitFor(game, 1);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void copyFullScreenCarriesHalfSteps()
	{
		synchronized (game)
		{
			uSpriteCanvas.virtualOrgX = 0;
			uSpriteCanvas.fmX = 0;
			game.copyFullScreen(1, 0);
			assertEquals(203, uSpriteCanvas.virtualOrgX);
			game.copyFullScreen(1, 0);
			assertEquals(201, uSpriteCanvas.virtualOrgX);
			assertEquals(0, uSpriteCanvas.fmX);
		}
	}

	@Test
	public void drawBackgroundAndCopyAreaWrapAtTheVramEdge()
	{
		synchronized (game)
		{
			uSpriteCanvas.vbg.setColor(0);
			uSpriteCanvas.vbg.fillRect(0, 0, 204, 204);
			uSpriteCanvas.virtualOrgX = 198;
			uSpriteCanvas.virtualOrgY = 0;
			game.drawBackground(game.createCharacterCommand(0, false, 0, false, false, 1), (short)0, (short)0);
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 198, 0));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 203, 11));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 0, 0));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 5, 11));
			assertEquals(0, pixel(uSpriteCanvas.virtualBuffer, 6, 0));
			assertEquals(0, pixel(uSpriteCanvas.virtualBuffer, 197, 0));

			Image screen = Image.createImage(176, 180);
			uSpriteCanvas.fbg = screen.getGraphics();
			game.copyArea(0, 0, 8, 8, 0, 0);
			for (int x = 0; x < 12; x++)
			{
				assertEquals(pixel(uSpriteCanvas.virtualBuffer, (198 + x) % 204, 11), pixel(screen, x, 11));
			}
			assertEquals(0xffffff, pixel(screen, 12, 11));
		}
	}

	@Test
	public void theShipStaysInsideThePlayArea()
	{
		synchronized (game)
		{
			int step = game.step;
			game.step = 10;
			game.shipX = Game.SHIP_MAX_X - 1;
			game.shipY = Game.SHIP_MAX_Y - 1;
			game.keyState = RIGHT | DOWN;
			game.advance();
			assertEquals(Game.SHIP_MAX_X, game.shipX);
			assertEquals(Game.SHIP_MAX_Y, game.shipY);
			game.shipX = 1;
			game.shipY = 1;
			game.keyState = LEFT | UP;
			game.advance();
			assertEquals(0, game.shipX);
			assertEquals(0, game.shipY);
			game.keyState = 0;
			game.step = step;
		}
	}
}
