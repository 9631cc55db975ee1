/*
 * MIDlet entry point that creates the display, a blank canvas and the Game, then runs the Game on
 * its own thread, while startApp and pauseApp pass lifecycle changes on to the Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Gradius extends MIDlet
{
    public static Display display;
    public static Clear clear;
    public static Game game;
    public static Thread thread;

    public Gradius()
    {
        display = Display.getDisplay(this);
        clear = new Clear();
        game = new Game(this);
        game.step = 100;
        thread = new Thread(game);
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        synchronized(game)
        {
            game.bool[0] = true;
        }
        // bool[4] records that the thread was started, so a startApp after a pause does not start
        // the same Thread twice, which Thread forbids.
        if(!game.bool[4])
        {
            thread.start();
            game.bool[4] = true;
        }
        if(game.step == 10)
            game.sdPlayBGM(game.phraseBGM);
    }

    public void pauseApp()
    {
        game.pause();
        game.bHideNotify = true;
        super.notifyPaused();
    }

    public void destroyApp(boolean flag)
    {
    }
}
