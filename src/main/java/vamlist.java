/*
 * Lists comma-separated entries as a numbered list in a read-only text area that fills the applet.
 * init builds the text area and shows a loading line. Each refreshData call clears it and rewrites
 * it from the new string, then vapaint asks for a repaint. paint only sets paint_called, so the
 * direct paint call in vapaint draws nothing itself.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;
import java.util.StringTokenizer;

public class vamlist extends Applet
{
    private String data = "Loading";
    private String file = "";
    private int w = 0;
    private int h = 0;
    private int x = 2;
    private int y = 5;

    private TextArea status;

    private Graphics vag;

    private boolean paint_called = false;

    public vamlist() {
    };

    public String getFileTag() { return file; }

    public void init() 
    {
        file = getParameter("FileName");

        w = size().width + 2;
        h = size().height + 2;

        resize(w,h);

        setBackground(Color.white);

	// Declare an instance of the GridBagLayout manager
	GridBagLayout gbl=new GridBagLayout();
	GridBagConstraints gc=new GridBagConstraints();
	
	this.setLayout(gbl);

	status = new TextArea(5,60);
	status.setEditable(false);
	
	gc.anchor=GridBagConstraints.CENTER;
	gc.fill=GridBagConstraints.BOTH;
	gc.weightx=1;
	gc.weighty=1;
	gbl.setConstraints(status,gc);
	this.add(status);
	status.setForeground(Color.red);
	status.appendText("Loading current alarms ..\n");

	// keep a graphics handle for direct painting
	vag = getGraphics();

	if (vag == null) System.out.println("unable to create graphics");
    }

    public synchronized void paint(Graphics g)
    {
	paint_called = true;
    }

    public void refreshData(String ndata)  
    {
	// prepare for the new wave
	System.gc();
	System.runFinalization();

	data = ndata;

	int count = 0;
         
	status.setBackground(Color.white);
	status.setForeground(Color.red);

	// clear text area
	status.setText("");

	if (data != null)
	{
	    
	    StringTokenizer st = new StringTokenizer(data, ",", false);
	    while (st.hasMoreElements())
	    {
		String key = st.nextToken();
		// Tokens of one character or fewer are skipped and not numbered. For example, "High
		// pH,x,Low flow" lists "1) High pH." and "2) Low flow.".
		if (key != null && key != "," && key.length() > 1) 
		{
		    count++;
		    status.appendText(new Integer(count).toString() + ") " + key + ".\n");
		}
	    }
	}
	
	// A null string, an empty one, or one with no entry longer than one character shows None in
	// green.
	if (count == 0) 
	{
	    status.setForeground(Color.green);
	    status.appendText("None\n");
	}
	 
	paint_called = false;
	vapaint();
	getParent().validate();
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
