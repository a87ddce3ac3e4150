import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class implements a Virtual Applet (VA) Output Dual applet. 
 * This applet displays data for two tags.
 */
public class vaoutput extends Applet
{
    // Timeout state
    private final String timeout = "Time Out"; 				

    // The applet's data items to display
    private String data1 = "Loading";				// 1st tag's value
    private String data2 = "Loading";				// 2nd tag's value
    private String file1 = "";						// 1st tag name
    private String file2 = "";						// 2nd tag name
    private String file = "";						// data file to GET
    private int w=0,h=0;
    private int x = 2, y = 5;
    // Applet's command and output buttons
    private Button cmdResetButton = new Button("Reset Timeout");
    private Panel pnOutput = new Panel();
    private boolean bShowReset = false;
	private Graphics vag;
	private boolean paint_called = false;


    /**
    * action(Event e, Object o) calls to handle button or menu events.
    * @param		e the event
    * @param		o the object that was connected to the event.
    */
    public boolean action (Event e, Object o)
    {
		// Every action fetches and parses the data file, whether or not it came from the reset
		// button.
		Hashtable hp = parseData (getData ());
		// Check VA responds to ACK
		String value;
		// For a Button event the object is the button's label, so this only matches
		// cmdResetButton.
		if (o.equals ("Reset Timeout"))
		{
			if ("ACK".equals (hp.get ("RESULT"))) 
			{
				value = (String) hp.get ("MESSAGE");
			}
		}
		// Returns true for every action, marking it handled so it is not passed further up.
		return true;
    }


    /**
    * getAppletInfo is supposed to return a string that describes an applet. 
    * This method is called by the AppletViewer's "info" command. 
    * @returns a string describing the applet
    */
    public String getAppletInfo ()
    {
	    return "Output Dual Status Applet by Alex Sample";
    }


    /** 
     * Returns data read from URL passed as a string.  If file is null, the URL
     * passed is the applet's codebase.
     * @return the applet's data
     */
    public synchronized String getData()
    {
	    URL URLObj;							// The URL of the file to GET
	    InputStream in=null;				// Input stream of the GET
	    String results = "";				// The request results
	    int cbRead;							// Count of bytes read

	    try
	    { 
		    // file comes from the "FileName" parameter; if that is missing, file is null and the
		    // codebase itself is fetched.
		    URLObj = new URL(getURL(file)); // Open a URL to our filename
		    try
		    { 
			    in = URLObj.openStream();   // Open a stream to our filename
			    byte [] buf = new byte[4096]; // Use 4K buf for GET stream
			    while ((cbRead = in.read (buf)) != -1)
			    { 
			    	results = results + new String (buf, 0, cbRead);
			    } // while

		    } // try
		    catch (Exception e)
		    { 
			    // On a read failure the exception text replaces any partial data, so callers
			    // receive it in place of a reply.
			    results = e.toString ();
		    } // catch
	    } // try
	    catch (MalformedURLException e )
	    { 
		    results = e.toString ();
	    } // catch
        finally
        {
            // in is still null when openStream failed, so close is only tried on a stream that was
            // opened.
            if (in != null) 
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                { 
                    // meant to close old stream, ignore if can't
                } // catch
            } // if
        } // finally

	    return (results);
    }


    public String getFileTag1 ()
    {
    	return file1;
    }


    public String getFileTag2 ()
    {
    	return file2;
    }


    /** 
     * Returns the URL of the file to GET assuming it's in the same directory 
     * as the applet's codebase.
     * @param file the filename of the applet's data
     * @return the full filename
     */
    private String getURL (String file)
    {
    	String str = getCodeBase().toString();
        if (file != null)
        {
            // Drops the last character of the codebase (its trailing "/") before appending, so
            // file must begin with "/"; a codebase ending in "app/" and a file of "/d.txt" give
            // "app/d.txt".
            str = str.substring(0, str.length()-1) + file;
        } // if
    	return str;
    }


    public void init ()
    {
		file  = getParameter ("FileName");
		file1 = getParameter ("FileName1");
		file2 = getParameter ("FileName2");
		// set the initial state of the applet
		w = size().width + 2;
		h = size().height + 2;
		resize(w,h);
		this.setBackground(Color.white);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		// the applet's main panel
		setLayout (gridbag);
	    c.anchor = GridBagConstraints.EAST;
		// With the EAST anchor and a 130-pixel left inset, the button is kept to the right of the
		// drawn values.
		c.insets = new Insets (0,130,0,0);
	    c.gridwidth = GridBagConstraints.REMAINDER;
		// Hidden at start; refreshData shows it only while the second value contains "Time Out".
		cmdResetButton.setVisible (bShowReset);
		add (cmdResetButton, c);
		show();
		// getGraphics gives null until the component can be displayed, which is why show() comes
		// first.
		vag = this.getGraphics();
		if (vag == null)
		{ 
			System.out.println ("unable to create graphics");
		}
    }


    /**
    * vaoutput's paint method clears the applet to white and draws both
    * tag values separated by " | ".
    * @param		g the graphics context
    */
    public void paint (Graphics g)
    {
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		// Tells vapaint that a real paint has run since the last refresh.
		paint_called = true;
	    FontMetrics fm = g.getFontMetrics();
	    g.setColor(Color.red);
	    // The baseline is the font ascent plus y, so the top of the text sits y pixels down; with
	    // an ascent of 12 the baseline is 17.
	    g.drawString(data1,x,fm.getAscent()+y);
	    g.setColor(Color.blue);
	    // Each piece starts at x plus the measured width of what comes before it, so the pieces
	    // follow one another without gaps.
	    g.drawString(" | ",x+fm.stringWidth(data1),fm.getAscent()+y);
	    g.setColor(Color.red);
	    g.drawString(data2,x+fm.stringWidth(data1 + " | "),fm.getAscent()+y);
        // A trailing separator is drawn only in the timeout state, the same test refreshData uses
        // to show the reset button.
        if (data2 != null && data2.indexOf(timeout) != -1)
        {
		    g.setColor(Color.blue);
		    g.drawString(" | ",x+fm.stringWidth(data1 + " | " + data2), fm.getAscent()+y);
        } // if
    }


    /** 
     * Returns a Hashtable of the data parsed based upon delimiters 
     * ";" (semicolon) and "=" (equals sign).
     * @param data the stream of data to be parsed
     * @return the hastable of parsed data
     */
    public static Hashtable parseData (String data)
    {
        Hashtable 	h = new Hashtable ();
        
        // Delimiters come back as tokens, so "A=1;B=2" yields A, =, 1, ;, B, =, 2 and builds {A=1,
        // B=2}. Empty data gives an empty table.
        StringTokenizer st = new StringTokenizer (data, ";=", true);
        while (st.hasMoreElements())
        {
            String key = null, value = null;
            String token = st.nextToken ();
            if (token != null)
            {
				// A token not followed by "=" is stored as the pair "" -> "", so every such token
				// overwrites the same empty key.
				if (st.hasMoreElements () && st.nextToken ().equals ("="))
				{
					// empty at the end or before a ";"
					value = st.hasMoreElements () ? st.nextToken () : "";
					if (value.equals (";"))
						value = "";
					else if (st.hasMoreElements ())
					{ 
						st.nextToken ();		// skip ";"
					}
				} // if
				else
				{
					// the token read after it was its ";"
					token = new String ("");	// empty key and value if no '='
					value = new String ("");
				} // else
                key = token;
                h.put (key, value);
            } // if
        } // while

        return (h);
    }

    /**
     * This method is called by the updateDataApplets method of the vaserver 
     * for every refresh cycle of the vaserver.
     * @param	d1 1st tag data loaded
     * @param	d2 2nd tag data loaded
     * @returns	nothing 
     */
    public void refreshData(String d1, String d2 ) 
    {
    	// Either value is "" when its tag was missing from the server data.
    	data1 = d1 ;
    	data2 = d2;
        if (data1 != null)
        {
    	    // These are substring matches, so any value containing one of these numbers is
    	    // replaced by display text. The first number is checked first.
    	    if (data1.indexOf("-1000000") != -1)
    		    data1 = "INVALID";
    	    else if (data1.indexOf("-1000001") != -1)
 			    data1 = "N/A";
        } // if

        if (data2 != null)
        {
    	    if (data2.indexOf("-1000000") != -1)
    		    data2 = "INVALID";
    	    else if (data2.indexOf("-1000001") != -1)
 			    data2 = "N/A";
        } // if
        
      	// Only the second tag is checked for the timeout state.
      	if (data2 != null && data2.indexOf(timeout) != -1)
        {
		    bShowReset = true;
		} // if
		else
		{
		    bShowReset = false;
		} // else	    
		cmdResetButton.setVisible (bShowReset);
		// Cleared before vapaint so that it can tell whether a paint has run since this refresh.
		paint_called = false;
		vapaint();
		// Validating the parent lays the panel out again after the button's visibility changes.
		getParent().validate();
    }


	private synchronized void vapaint()
	{ 
		// repaint only schedules a paint. If none has run yet, the values are drawn at once on the
		// Graphics saved in init.
		this.repaint ();
		if (!paint_called && vag != null) 
		{ 
			 paint (vag); 
		} // if
	}

                       
} // class vaoutput
