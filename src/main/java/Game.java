import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game loop and its screens on the uSpriteCanvas engine. Step 100 prepares the patterns
 * behind the black Clear canvas and step 1 is the title.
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

	Game(Gradius midlet)
	{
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
			synchronized (this)
			{
				if (step == 100)
				{
					prepare();
				}
				else if (bool[0])
				{
					advance();
				}
			}
			repaint();
			serviceRepaints();
			try
			{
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
		Gradius.display.setCurrent(this);
		addCommand(cmdStart);
		addCommand(cmdExit);
		sdPlayBGM(BGM_TITLE);
		step = 1;
	}

	private void advance()
	{
		if (step == 1)
		{
			if ((keyState & (1 << 16)) != 0)
			{
				startPlay();
			}
		}
	}

	private void startPlay()
	{
	}

	public void sdPlayBGM(int n)
	{
		tracks.play(n, true, 100);
	}

	public void pause()
	{
	}

	protected void hideNotify()
	{
	}

	protected void upaint(Graphics g)
	{
		if (step == 1)
		{
			fbg.setColor(0x000000);
			fbg.fillRect(0, 0, 176, 180);
			drawSKW(20);
			drawTM();
			drawString(PROMPT, (117 - PROMPT.length() * 8) / 2, 90);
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
			bExit = true;
			tracks.reset();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
		else if (c == cmdStart)
		{
			synchronized (this)
			{
				startPlay();
			}
		}
	}
}
