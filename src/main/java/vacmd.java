import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Single-button applet. After the user confirms, it requests the command URL and shows MESSAGE
 * when the reply has RESULT=ACK.
 */
public class vacmd extends Applet
{
    private Button bCommand;            // sCmdName

    private String sCmd = null;         // tag: command

    private String sCmdName = null;     // tag: cmdname
    private String sMsg = null;         // tag: message
    private String sTitle = null;       // tag: title

    private Graphics vag;

    private boolean paint_called = false;


    public boolean action(Event evt, Object arg)   
    {
	almdlg   		dlgYesNo; 
	String msg = "";

	// Only events whose argument equals the button label run the command. Returning true consumes
	// every action event.
	if(arg.equals(sCmdName)) 
	{
	    dlgYesNo  = new almdlg(sTitle,sMsg,true);
	    Point locbCommand = bCommand.getLocationOnScreen();
	    dlgYesNo.setLocation(locbCommand.x-20,locbCommand.y+40);
	    dlgYesNo.show();
	    boolean ans = dlgYesNo.getAnswer();

	    if (ans)
	    {
		// For example, the reply "RESULT=ACK;MESSAGE=Done" shows "Done" padded with spaces. Any
		// other RESULT shows nothing.
		Hashtable ht = vacmd.parseData(this.getData());
		String res = (String) ht.get("RESULT");
		if ("ACK".equals(res))
		{
    
		    String fill = "           ";
		    msg = fill;
		    msg += ht.get("MESSAGE");
		    msg += fill;

		    almdlg  thankyou = new almdlg ("Result",msg,false);
		    Point locbCommand1 = bCommand.getLocationOnScreen();
		    thankyou.setLocation(locbCommand1.x-20,locbCommand1.y+40);
		    thankyou.show();
		}
	    } 
	}
	return true;
    }

    /**
     * Busy-wait by counting down. inner is not reset, so the nested loops cost about 2×10000×count
     * steps, plus two more runs of 10000×count.
     */
    private void delay(int count) {
	int outer, inner, spin1, spin2;
	outer = inner = 10000*count;
	spin1 = inner;
	spin2 = inner;

	while (--outer > 0) {
	    while (--inner > 0) {
	    }
	}

	while (--spin1 > 0) {
	}
	while (--spin2 > 0) {
	}
    }

    /**
     * Returns the whole reply as text. On failure it shows and returns the exception text, which
     * never parses to RESULT=ACK.
     */
    public synchronized String getData()
    {           
	URL url;
	InputStream in = null;
	String nurl = getURL(sCmd);
	String s = "";
	String ns = "";

	try
	{
	    url = new URL(nurl);
	    try 
	    {
		in = url.openStream();           
		byte buf[] = new byte[4096];
		int n;          
		while((n = in.read(buf)) != -1) 
		{               
		    ns = new String(buf,0,n);
		    s += ns;                   
		}
	    } catch(Exception exc) { 
		s = exc.toString(); 
		showStatus(s);	// the command failed: say so
	    }  
	} 
	catch(MalformedURLException me) 
	{
	    s  = me.toString();
	}
	finally 
	{     
	    if (in != null) {                   
		try { in.close(); } 
		catch (Exception ce) {}        
	    } 
	}

	return s;
    }

    private  String getURL(String dir)
    {
	String base_url = getCodeBase().toString();
    
	if (dir != null)
	{
	    // The code base ends in a separator, which is cut off. dir must start with one, so
	    // ".../app/" with "/run.txt" gives ".../app/run.txt".
	    base_url = base_url.substring(0,base_url.length()-1); // -1 to kill dir separator
	    base_url += dir;
	}
	return base_url;
    }

    public void init() 
    {
	setBackground(Color.white);

	sCmdName = getParameter("cmdname");
	sCmd = getParameter("command");
	sMsg = getParameter("message");
	sTitle  = getParameter("title");
	if (sCmd == null) sCmd = "/cmd_default.txt";
	if (sCmdName == null) sCmdName = "Command";

	// Declare an instance of the GridBagLayout manager
	GridBagLayout gbl=new GridBagLayout();
	GridBagConstraints gc=new GridBagConstraints();
	
	this.setLayout(gbl);
	gc.fill=GridBagConstraints.HORIZONTAL;

	gc.insets=new Insets(0,0,2,0);
	gc.gridwidth=1;  
	bCommand=new Button(sCmdName);
	this.add(bCommand,gc);

	// keep a graphics handle for direct painting
	vag = getGraphics();

	if (vag == null) System.out.println("unable to create graphics");
    }

    public synchronized void paint(Graphics g)
    {
	paint_called = true;
    }



    /**
     * Parses "KEY=VALUE;KEY=VALUE" into a table, with delimiters returned as tokens. A later
     * duplicate key overwrites the earlier one. A token not followed by "=" is stored as an empty
     * key with an empty value.
     */
    public static Hashtable parseData(String ndata)
    {
	Hashtable h = new Hashtable();
	
	StringTokenizer st = new StringTokenizer(ndata, ";=", true);
	
	while (st.hasMoreElements())
	{
	    String key = null;
	    String data = null;
	    
	    String token = st.nextToken();
	    if (token != null)
	    {
		// but wait, does it have a value?
		if (st.hasMoreElements() && st.nextToken().equals("="))
		{
		    key = token;
		    // empty at the end or before a ";"
		    data = st.hasMoreElements() ? st.nextToken() : "";
		    if (data.equals(";"))
			data = "";
		    // eat eol, but only if there is one
		    else if (st.hasMoreElements()) 
		    {
			st.nextToken();
		    }
		}
		else
		{
		    // the token read after it was its eol
		    key = "";
		    data = "";
		}
		
		h.put(key,data);
	    }
	}

	return h;
    }

    public void refreshData(String data)  
    {
	// prepare for the new wave
	System.gc();
	System.runFinalization();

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
