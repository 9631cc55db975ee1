import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game loop and its screens on the uSpriteCanvas engine. Step 100 prepares the patterns
 * behind the black Clear canvas, step 1 is the title and step 10 is play.
 */
class Game extends uSpriteCanvas implements Runnable
{
	public int step = 0;
	// bool[0]: the game may advance (set by startApp); bool[4]: the game thread was started.
	public boolean[] bool = new boolean[5];
	public boolean bHideNotify = false;
	public int phraseBGM = 0;

	// Tunes, in the order of the music resource.
	static final int BGM_TITLE = 0;
	static final int BGM_PLAY = 1;
	// The ship's 12 dots stay inside the 176x180 play area (positions in 8-dot units).
	static final int SHIP_MAX_X = 109;
	static final int SHIP_MAX_Y = 112;

	private static final String PROMPT = "PUSH START";
	// Placeholder patterns: 0 is an empty tile, 1 and 2 are ground tiles and 3 is the ship.
	private static final byte[] SHIP = {
		0, 0, 0, 0, 0, 0, 0, 0,
		3, 3, 0, 0, 0, 0, 0, 0,
		0, 3, 3, 3, 0, 0, 0, 0,
		0, 3, 3, 3, 3, 3, 3, 0,
		0, 3, 3, 3, 3, 3, 3, 3,
		0, 3, 3, 3, 0, 0, 0, 0,
		3, 3, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};

	Tracks tracks;
	private Gradius midlet;
	private boolean bExit = false;
	private Command cmdStart = new Command("Start", Command.SCREEN, 1);
	private Command cmdExit = new Command("Exit", Command.EXIT, 1);
	private short[] tiles = new short[3];
	private short ship;
	int shipX, shipY;
	// The laser's x in 8-dot units, or -1 while there is none.
	private int laserX = -1, laserY;
	// The ground column that the next column drawn at the VRAM's far edge shows.
	private int nColumn;

	Game(Gradius midlet)
	{
		// The canvas is 176x220 dots; StartTest expects exactly these sizes.
		super(176, 220);
		this.midlet = midlet;
		setFullScreenMode(true);
		CheckForCheatCodeTimeOut();
		tracks = new SingleTrack(this, "/music.dat");
	}

	public void run()
	{
		while (!bExit)
		{
			// Every change to game state runs under the Game's lock, so commandAction, pause,
			// hideNotify and the tests never see half a frame.
			synchronized (this)
			{
				if (step == 100)
				{
					prepare();
				}
				else if (bool[0])
				{
					if (!bHideNotify)
					{
						advance();
					}
					else if ((keyState & ((1 << 16) | (1 << 5))) != 0)
					{
						endPause();
					}
				}
			}
			// Painting runs every frame, paused or not, so the PAUSE text appears.
			repaint();
			serviceRepaints();
			try
			{
				// 50 ms a frame, about 20 frames a second.
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
			}
		}
	}

	// Shows the black Clear canvas while the palette and the patterns are set, then the title.
	private void prepare()
	{
		Gradius.display.setCurrent(Gradius.clear);
		// Palette entries 1 to 3 are the dot values the ground tiles and SHIP use.
		setPalette(1, 0x806040);
		setPalette(2, 0x40a040);
		setPalette(3, 0xffffff);
		byte[] ptn = new byte[8 * 8];
		setPattern(0, ptn);
		for (int n = 1; n <= 2; n++)
		{
			for (int i = 0; i < ptn.length; i++)
			{
				ptn[i] = (byte)n;
			}
			setPattern(n, ptn);
		}
		setPattern(3, SHIP);
		for (int n = 0; n < tiles.length; n++)
		{
			tiles[n] = createCharacterCommand(0, false, 0, false, false, n);
		}
		ship = createCharacterCommand(0, false, 0, false, false, 3);
		Gradius.display.setCurrent(this);
		addCommand(cmdStart);
		addCommand(cmdExit);
		sdPlayBGM(BGM_TITLE);
		step = 1;
	}

	void advance()
	{
		if (step == 1)
		{
			if ((keyState & (1 << 16)) != 0)
			{
				startPlay();
			}
		}
		else if (step == 10)
		{
			copyFullScreen(-1, 0);
			// Each time the origin has moved a whole tile, the column that comes into view next
			// is drawn over the one that has just left it.
			if (virtualOrgX % tileWidth == 0)
			{
				// Only k's parity is read, so nColumn may wrap past the int range and the check
				// still alternates.
				drawColumn(getVirtualWidth() / tileWidth - 1, nColumn++);
			}
			// Bits 12 to 15 are up, left, right and down; the ship moves 2 units a frame.
			if ((keyState & (1 << 12)) != 0) shipY -= 2;
			if ((keyState & (1 << 15)) != 0) shipY += 2;
			if ((keyState & (1 << 13)) != 0) shipX -= 2;
			if ((keyState & (1 << 14)) != 0) shipX += 2;
			shipX = (shipX < 0) ? 0 : (shipX > SHIP_MAX_X) ? SHIP_MAX_X : shipX;
			shipY = (shipY < 0) ? 0 : (shipY > SHIP_MAX_Y) ? SHIP_MAX_Y : shipY;
			if (laserX >= 0)
			{
				laserX += 8;
				// 118 is the right edge of the area upaint copies; past it the laser is gone.
				if (laserX >= 118) laserX = -1;
			}
			// One laser at a time. The test comes after the move, so a held FIRE fires again in
			// the frame the last laser leaves.
			if (laserX < 0 && (keyState & (1 << 16)) != 0)
			{
				laserX = shipX + 8;
				laserY = shipY + 4;
			}
		}
	}

	private void startPlay()
	{
		removeCommand(cmdStart);
		// drawColumn counts from the origin, so the offset is reset before the VRAM is filled.
		resetVirtualBufferOffset();
		// The VRAM is filled with ground columns 0 to nColumn-1, so nColumn is the next column
		// drawn.
		nColumn = getVirtualWidth() / tileWidth;
		for (int dx = 0; dx < nColumn; dx++)
		{
			drawColumn(dx, dx);
		}
		shipX = 16;
		shipY = 56;
		// Kept so that endPause can restart this tune.
		phraseBGM = BGM_PLAY;
		sdPlayBGM(phraseBGM);
		step = 10;
	}

	// Draws ground column k at tile column dx, counted from the VRAM's origin: a checked strip of
	// two rows at the bottom of the play area, empty tiles above and below it.
	private void drawColumn(int dx, int k)
	{
		for (int dy = 0; dy < getVirtualHeight() / tileHeight; dy++)
		{
			drawBackground((dy == 13 || dy == 14) ? tiles[1 + ((k + dy) & 1)] : tiles[0], (short)dx, (short)dy);
		}
	}

	public void sdPlayBGM(int n)
	{
		tracks.play(n, true, 100);
	}

	public synchronized void pause()
	{
		// With bool[0] false the loop neither advances nor looks for the key that ends a pause.
		bool[0] = false;
		tracks.pause();
	}

	protected synchronized void hideNotify()
	{
		tracks.pause();
		bHideNotify = true;
	}

	// FIRE or 5 ends the pause: the music that pause stopped plays again, and step 10's tune
	// starts where it is not playing.
	private void endPause()
	{
		bHideNotify = false;
		resetKeys();
		tracks.resume();
		// resume can leave the tune stopped, as when its player was closed; then it starts again.
		if (step == 10 && !tracks.isPlaying(phraseBGM))
		{
			sdPlayBGM(phraseBGM);
		}
	}

	protected void upaint(Graphics g)
	{
		if (step == 1)
		{
			fbg.setColor(0x000000);
			fbg.fillRect(0, 0, 176, 180);
			drawSKW(20);
			drawTM();
			// Centred in 117 units: (117 - 10 * 8) / 2 = 18.
			drawString(PROMPT, (117 - PROMPT.length() * 8) / 2, 90);
		}
		else if (step == 10)
		{
			// A width of 8 here spans 12 dots (see EngineTest), so 120 units are the 180 dots of
			// the play area.
			copyArea(0, 0, 118, 120, 0, 0);
			drawSpriteChar(ship, (short)shipX, (short)shipY);
			if (laserX >= 0)
			{
				drawLaserToFrameBuffer(0xffff00, laserX, laserY, 16);
			}
		}
		if (bHideNotify)
		{
			drawString("PAUSE", 39, 56);
		}
	}

	// Draws a line of font characters, 8 dots apart.
	private void drawString(String s, int px, int py)
	{
		for (int i = 0; i < s.length(); i++)
		{
			drawFontChar(s.charAt(i), px + i * 8, py);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdExit)
		{
			// The loop stops at its next check; the music is reset before the MIDlet is destroyed.
			bExit = true;
			tracks.reset();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
		else if (c == cmdStart)
		{
			// Under the lock so play never starts in the middle of a frame of run.
			synchronized (this)
			{
				startPlay();
			}
		}
	}
}
