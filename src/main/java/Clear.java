/*
 * Canvas that paints its whole area black, using the width and height read once when it is
 * constructed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Clear extends Canvas
{

    public int width = 0;
    public int height = 0;

    public Clear()
    {
        width = getWidth();
        height = getHeight();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }
}
