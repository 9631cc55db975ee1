/*
 * Checks the sprite engine and the music player through the one Game that the headless MIDlet
 * builds, once the game loop has reached the title. Each test holds the game's monitor, which run
 * also takes for each frame, so the loop cannot prepare or advance while a test sets the engine's
 * shared static fields and reads them back. Tests draw into the VRAM image or into fresh white
 * screen images and compare dots, so each result depends on the palettes and patterns that the
 * test sets first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, through the Game as the MIDlet builds it; each test holds the game loop. */
public class EngineTest
{
	/**
	 * Bits of keyState that advance reads for the four directions; FIRE is bit 16.
	 */
	static final int UP = 1 << 12, LEFT = 1 << 13, RIGHT = 1 << 14, DOWN = 1 << 15;
	static Game game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Midlet.start();
		// Step 1 is the title, set once prepare has loaded the palette and patterns; waitFor gives
		// up after about 5 seconds.
		Midlet.waitFor(game, 1);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so that dots compare as plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void copyFullScreenCarriesHalfSteps()
	{
		synchronized (game)
		{
			// From origin 0 with no carried fraction, two calls with 1 must move the origin back
			// three dots in all: 0 to 203 (one dot, wrapping at the VRAM width of 204) and then to
			// 201 (two dots), with the half dot carried in fmX back at 0.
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
			// Blacks out the whole 204x204 VRAM so that any dot the tile sets reads non-zero.
			uSpriteCanvas.vbg.fillRect(0, 0, 204, 204);
			uSpriteCanvas.virtualOrgX = 198;
			uSpriteCanvas.virtualOrgY = 0;
			// Pattern 1 is a solid ground tile from prepare; at tile (0, 0) with the origin at
			// 198, its 12x12 dots must cover x 198..203 and wrap to x 0..5, leaving x 6 and x 197
			// black.
			game.drawBackground(game.createCharacterCommand(0, false, 0, false, false, 1), (short)0, (short)0);
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 198, 0));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 203, 11));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 0, 0));
			assertNotEquals(0, pixel(uSpriteCanvas.virtualBuffer, 5, 11));
			assertEquals(0, pixel(uSpriteCanvas.virtualBuffer, 6, 0));
			assertEquals(0, pixel(uSpriteCanvas.virtualBuffer, 197, 0));

			// A new mutable image starts white, so any dot that copyArea does not reach stays
			// 0xffffff.
			Image screen = Image.createImage(176, 180);
			uSpriteCanvas.fbg = screen.getGraphics();
			// An 8x8 area in pattern dots comes out as 12 screen dots, read from the origin and
			// wrapping at 204: screen x 11 comes from VRAM x (198 + 11) % 204 = 5, and screen x 12
			// is left white.
			game.copyArea(0, 0, 8, 8, 0, 0);
			for (int x = 0; x < 12; x++)
			{
				assertEquals(pixel(uSpriteCanvas.virtualBuffer, (198 + x) % 204, 11), pixel(screen, x, 11));
			}
			assertEquals(0xffffff, pixel(screen, 12, 11));
		}
	}

	// Every rotation and mirror of a four-colour tile, split at the right, bottom and corner edges,
	// must show the same dots as the tile drawn whole.
	@Test
	public void turnedTilesKeepTheirShapeAcrossTheVramEdge()
	{
		synchronized (game)
		{
			byte[] ptn = new byte[8 * 8];
			for (int i = 0; i < ptn.length; i++)
			{
				// Gives each quarter of the tile its own colour (4 top left, 5 top right, 6 bottom
				// left, 7 bottom right), so that any turn or mirror shows.
				ptn[i] = (byte)(4 + (i % 8) / 4 + (i / 32) * 2);
			}
			int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
			for (int i = 0; i < 4; i++)
			{
				game.setPalette(4 + i, colours[i]);
			}
			game.setPattern(10, ptn);
			// These origins split the tile at the right edge, at the bottom edge and at both.
			int[][] origins = {{198, 0}, {0, 198}, {198, 198}};
			for (int t = 0; t < 8; t++)
			{
				// t & 3 gives the four turns and t > 3 adds the mirror, so all eight orientations
				// are tried.
				short command = game.createCharacterCommand(0, false, t & 3, false, t > 3, 10);
				for (int o = 0; o < origins.length; o++)
				{
					// The copy drawn at 24, 24, clear of every edge, is the reference.
					uSpriteCanvas.virtualOrgX = 24;
					uSpriteCanvas.virtualOrgY = 24;
					game.drawBackground(command, (short)0, (short)0);
					uSpriteCanvas.virtualOrgX = origins[o][0];
					uSpriteCanvas.virtualOrgY = origins[o][1];
					game.drawBackground(command, (short)0, (short)0);
					for (int i = 0; i < 144; i++)
					{
						// Compares all 144 dots of the 12x12 tile, mapping each split dot back
						// with % 204.
						assertEquals(pixel(uSpriteCanvas.virtualBuffer, 24 + i % 12, 24 + i / 12),
							pixel(uSpriteCanvas.virtualBuffer, (origins[o][0] + i % 12) % 204, (origins[o][1] + i / 12) % 204));
					}
				}
			}
		}
	}

	@Test
	public void theShipStaysInsideThePlayArea()
	{
		synchronized (game)
		{
			int step = game.step;
			game.step = 10;
			// One short of each limit, so a 2-dot step would pass it and advance must clamp to
			// exactly the maximum.
			game.shipX = Game.SHIP_MAX_X - 1;
			game.shipY = Game.SHIP_MAX_Y - 1;
			game.keyState = RIGHT | DOWN;
			game.advance();
			assertEquals(Game.SHIP_MAX_X, game.shipX);
			assertEquals(Game.SHIP_MAX_Y, game.shipY);
			// From 1, a 2-dot step reaches -1, which must clamp to 0.
			game.shipX = 1;
			game.shipY = 1;
			game.keyState = LEFT | UP;
			game.advance();
			assertEquals(0, game.shipX);
			assertEquals(0, game.shipY);
			// Restores the keys and the step so that the running loop does not go on moving the
			// ship once the monitor is released.
			game.keyState = 0;
			game.step = step;
		}
	}

	// Draws the command's sprite at the top left of a white screen and reads dot (x, 0) back.
	static int drawn(short command, int x)
	{
		// Points the engine's frame buffer at a fresh white image, so transparent dots read
		// 0xffffff.
		Image screen = Image.createImage(176, 180);
		uSpriteCanvas.fbg = screen.getGraphics();
		game.drawSpriteChar(command, (short)0, (short)0);
		return pixel(screen, x, 0);
	}

	static byte[] pattern(int left, int right)
	{
		byte[] ptn = new byte[8 * 8];
		for (int i = 0; i < ptn.length; i++)
		{
			// Columns 0..3 of each row take the left colour and 4..7 the right; dot 11 of a drawn
			// 12-dot row lies in the right half.
			ptn[i] = (byte)((i % 8 < 4) ? left : right);
		}
		return ptn;
	}

	@Test
	public void spritesUseTheirOwnSetAndItsPalette()
	{
		synchronized (game)
		{
			assertEquals((short)0xb712, game.createCharacterCommand(5, true, 1, true, true, 0x12));
			// Each set owns 32 palette entries, so colour 4 of set 1 is entry 36, and dot 0 of a
			// set-1 sprite of pattern 10 must come out red.
			game.setPalette(32 + 4, 0xff0000);
			game.setPattern(10, pattern(4, 4));
			assertEquals(0xff0000, drawn(game.createCharacterCommand(1, false, 0, false, false, 10), 0));
		}
	}

	@Test
	public void setPatternMarksTransparencyAndDropsEverySetsImage()
	{
		synchronized (game)
		{
			game.setPattern(10, pattern(4, 4));
			// Sets colour 5 of every set to green and makes a command for pattern 10 in each set
			// while that pattern is still solid colour 4.
			for (int set = 0; set < 8; set++)
			{
				game.setPalette((set << 5) + 5, 0x00ff00);
				game.createCharacterCommand(set, false, 0, false, false, 10);
			}
			// After the change each set must show the new dots: green colour 5 on the left and,
			// for colour 0, the white screen beneath on the right.
			game.setPattern(10, pattern(5, 0));
			for (int set = 0; set < 8; set++)
			{
				short command = game.createCharacterCommand(set, false, 0, false, false, 10);
				assertEquals(0x00ff00, drawn(command, 0));
				assertEquals(0xffffff, drawn(command, 11));
			}
			game.setPattern(10, pattern(0, 0));
			// A pattern of colour 0 alone draws nothing.
			assertEquals(0xffffff, drawn(game.createCharacterCommand(0, false, 0, false, false, 10), 0));
		}
	}

	@Test
	public void softkeysHandTheirSidesCommandToCommandAction()
	{
		synchronized (game)
		{
			// Slot 0 is the left softkey and slot 1 the right; prepare put Start on the left.
			Command start = uSpriteCanvas.ucmds[0];
			// These types must land in the right slot and SCREEN, OK and ITEM in the left, each
			// new command replacing the slot's previous one.
			int[] right = {Command.BACK, Command.CANCEL, Command.HELP, Command.STOP, Command.EXIT};
			for (int i = 0; i < right.length; i++)
			{
				game.addCommand(new Command("R", right[i], 1));
				assertEquals(right[i], uSpriteCanvas.ucmds[1].getCommandType());
			}
			int[] left = {Command.SCREEN, Command.OK, Command.ITEM};
			for (int i = 0; i < left.length; i++)
			{
				game.addCommand(new Command("L", left[i], 1));
				assertEquals(left[i], uSpriteCanvas.ucmds[0].getCommandType());
			}
			game.addCommand(start);
			// A different Command with the same label and type must not remove Start, so removal
			// goes by identity.
			game.removeCommand(new Command("Start", Command.SCREEN, 1));
			assertSame(start, uSpriteCanvas.ucmds[0]);

			// Here -6 is the left softkey: its press and release hand Start to commandAction,
			// which starts play, and startPlay removes Start, so a second press finds an empty
			// slot and changes nothing.
			game.keyPressed(-6);
			game.keyReleased(-6);
			assertEquals(10, game.step);
			assertNull(uSpriteCanvas.ucmds[0]);
			game.keyPressed(-6);
			assertEquals(10, game.step);
		}
	}

	@Test
	public void keysSetAndClearTheirKeyStateBits()
	{
		synchronized (game)
		{
			// A number key sets the bit of its digit and a game-action key its own bit; releasing
			// clears each.
			game.keyState = 0;
			game.keyPressed(Canvas.KEY_NUM7);
			game.keyPressed(game.getKeyCode(Canvas.UP));
			assertEquals((1 << 7) | UP, game.keyState);
			game.keyReleased(Canvas.KEY_NUM7);
			game.keyReleased(game.getKeyCode(Canvas.UP));
			assertEquals(0, game.keyState);
		}
	}

	@Test
	public void theCheatCodeStaysClosedAfterItsWindow()
	{
		synchronized (game)
		{
			// The constructor opened the code's window and the title has long been reached, so the
			// digits entered now must change neither the cheat mode nor the flash.
			boolean active = uSpriteCanvas.isCheatModeActive;
			int[] code = {1, 1, 6, 4, 2, 6, 5, 3, 1, 1};
			for (int i = 0; i < code.length; i++)
			{
				game.keyPressed(Canvas.KEY_NUM0 + code[i]);
				game.keyReleased(Canvas.KEY_NUM0 + code[i]);
			}
			assertEquals(active, uSpriteCanvas.isCheatModeActive);
			assertFalse(game.flashScreen);
		}
	}

	@Test
	public void singleTrackPlaysPausesResumesAndResets() throws Exception
	{
		synchronized (game)
		{
			Tracks tracks = game.tracks;
			// Reset first so that tunes from the game loop do not count; the game uses tunes 0 and
			// 1, and asking for tune 2 must start nothing.
			tracks.reset();
			tracks.play(2, false, 0);
			assertFalse(tracks.isPlaying(2));

			tracks.play(Game.BGM_TITLE, false, 0);
			assertTrue(tracks.isPlaying(Game.BGM_TITLE));
			// Without looping, the title tune ends by itself; the loop waits up to 10 seconds for
			// that.
			for (int i = 0; i < 100 && tracks.isPlaying(Game.BGM_TITLE); i++)
			{
				Thread.sleep(100);
			}
			assertFalse(tracks.isPlaying(Game.BGM_TITLE));

			tracks.play(Game.BGM_TITLE, true, 0);
			// Pausing closes the players, leaving the slot null, and resume must build and start
			// the paused tune again.
			tracks.pause();
			assertNull(Midlet.player(game, Game.BGM_TITLE));
			tracks.resume();
			assertEquals(Player.STARTED, Midlet.player(game, Game.BGM_TITLE).getState());

			// Reset forgets the paused tune, so a later resume has nothing to restart.
			tracks.reset();
			tracks.resume();
			assertNull(Midlet.player(game, Game.BGM_TITLE));
		}
	}

	// A tune whose bytes are not MIDI fails to start; the player must still take the next tune.
	@Test(timeout = 20000)
	public void aTuneThatFailsToStartLeavesTheOthersPlayable() throws Exception
	{
		// A separate player, so the broken tune leaves the game's own player alone.
		Tracks tracks = new SingleTrack(game, "/music.dat");
		Field sounds = SingleTrack.class.getDeclaredField("sounds");
		sounds.setAccessible(true);
		((Vector)sounds.get(tracks)).setElementAt(new byte[] {1, 2, 3}, Game.BGM_TITLE);
		tracks.play(Game.BGM_TITLE, false, 0);
		assertFalse(tracks.isPlaying(Game.BGM_TITLE));
		tracks.play(Game.BGM_PLAY, false, 0);
		assertTrue(tracks.isPlaying(Game.BGM_PLAY));
		tracks.reset();
	}
}
