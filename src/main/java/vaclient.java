/*
 * Shows one line of text in red on a white applet and updates it through refreshData. refreshData
 * replaces three numeric codes with words, stores the text and asks for a repaint. vapaint then
 * draws straight onto the Graphics handle kept since init, unless a paint has already run since
 * the refresh. paint and vapaint both synchronize on the applet, and paint_called records whether
 * a paint has happened.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class vaclient extends Applet
{
    private String data = "Loading";
    private String file = "";
    private int w = 0;
    private int h = 0;
    private int x = 2;
    private int y = 5;
    private Graphics vag;

    private boolean paint_called = false;

    public vaclient() {
    };

    public String getAppletInfo()
    {
        return "Virtual Client (named " + getParameter("name") + ") by Alex Sample";
    }

    public String getFileTag() { return file; }

    public String getName(){ 
	return getParameter("name");
    }

    public void init() 
    {
        file = getParameter("FileName");

        w = size().width + 2;
        h = size().height + 2;

        resize(w,h);

        setBackground(Color.white);

	// keep a graphics handle for direct painting
	vag = getGraphics();
	if (vag == null) System.out.println("unable to create graphics");
    }

    public synchronized void paint(Graphics g)
    {
	g.setColor(Color.white);
	g.fillRect(0, 0, w, h);

	paint_called = true;

        FontMetrics fm = g.getFontMetrics();

        int mywidth = fm.stringWidth(data);
        int myheight = fm.getHeight();

        if( mywidth > w) w = mywidth + 1;
        if( myheight > h) h = myheight + 1;

        g.setColor(Color.red);
        g.drawString(data, x + 2, fm.getAscent() + y); }

    public void refreshData(String ndata)  {

	// free some memory
	System.gc();
	System.runFinalization();

	data = ndata;
	if (data != null)
	{
		// The codes are matched anywhere in the text and checked in this order, so "-1000001"
		// becomes "N/A".
		if (data.indexOf("-1000000") != -1) 
		{
			data = "INVALID";
		}
		else if (data.indexOf("-1000001") != -1) 
		{
			data = "N/A";
		}
		else if (data.indexOf("-1000002") != -1) 
		{
			data = "Over Range";
		}
	}

	paint_called = false;
	vapaint();
    }

    private synchronized void vapaint()
    {
	repaint();
	if (paint_called == false && vag != null)
	{
	    paint(vag);
	}
    }
}
