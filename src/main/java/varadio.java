import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class implements a Virtual Applet (VA) Radio. This applet sends 
 * commands to the server-side VA using an HTTP GET command. This applet is 
 * designed to be part of a layout that will be used by the vaserver to update 
 * it's state.
 */
public class varadio extends Applet 
{
	/**
	 * These are the numeric codes exchanged with the server. getMode turns a label into a code for
	 * the MODE value, and setMode turns a received code back into a selection.
	 */
	final int iHand = 0;
	final int iOff = 1;
	final int iAuto = 2;
	final int iUnknown = -1;

	final String sHand = "Hand";
	final String sOff = "Off";
	final String sAuto = "Auto";

	// The applet command
	private CheckboxGroup cbg;

	private Checkbox cbAuto; 
	private Checkbox cbOff; 
	private Checkbox cbHand; 
	private String sFileTag;

	private String file = "";				// command string to send to server
	private volatile boolean bUserAction = false;	// user clicked on radio button

	private Graphics vag;
	private boolean paint_called = false;

    /**
    * action(Event e, Object o) calls to handle button or menu events.
    * @param	e the event
    * @param	o the object that was connected to the event.
    * @returns	FALSE if the command is not applicable, TRUE overwise
    */
    public boolean action (Event e, Object o)
    {
		// file holds the "command" parameter; if it is missing, clicks are ignored.
		if (file != null)
		{ 
			this.bUserAction = true;	// ignore server refreshes while the command is pending
			// Builds a fresh query from the parameter on each click; choosing Auto with a command
			// of "cmd?T=1" sends "cmd?T=1&MODE=2".
			file = getParameter ("command") + "&MODE=" + 
								new Integer (getMode (cbg.getSelectedCheckbox ().getLabel ())).toString ();
			// The server's reply is an integer code; anything else leaves the selection as it is.
			boolean rc = setMode (getData ());
			// The 5-second wait runs with bUserAction set, so server refreshes in that window
			// cannot overwrite the user's choice. It runs on its own thread, so the page stays
			// responsive.
			new Thread ()
			{
				public void run ()
				{
					delay (5000);
					bUserAction = false;
				}
			}.start ();
			return (rc);
		} // if

		return true;
    }


	private void delay (int iTime)
	{
	    try 
		{ 
			// An interrupt ends the wait early; it is printed, not rethrown.
			Thread.sleep(iTime);
		}
		catch(InterruptedException e)
		{
			System.out.println("InterruptedException..in delay");
			e.printStackTrace();
		}
	}


    /** 
     * Returns data read from URL passed as a string.  If file is null, the URL
     * passed is the applet's codebase.
     * @return the applet's data
     */
    public synchronized String getData ()
    {
		URL URLObj;							// The URL of the file to GET
		InputStream in=null;				// Input stream of the GET
		String results = "";				// The request results
		int cbRead=0;						// Count of bytes read

		try
		{ 
			URLObj = new URL (getURL(file)); // Open a URL to our filename
			try
			{ 
				in = URLObj.openStream ();   // Open a stream to our filename
				byte [] buf = new byte[4096]; // Use 4K buf for GET stream
				while ((cbRead = in.read (buf)) != -1)
				{
					results = results + new String (buf, 0, cbRead);
				} // while
			} // try
			catch (Exception e)
			{
				results = e.toString ();
				showStatus (results);
			} // catch
		} // try
		catch (MalformedURLException e )
		{
			results = e.toString ();
		} // catch
		finally
		{
			if (in != null)
			{
				try
				{
					in.close ();
				}
				catch (Exception e)
				{
					// meant to close old stream, ignore if can't
				} // catch
			} // if
		} // finally
		return (results);
    }


    public String getFileTag ()
    {
    	return (this.sFileTag);
    }


	int getMode (String sMode)
	{
		if (sMode != null)
		{ 
			// Uses substring tests in the order Auto, Off, Hand. Null or unmatched text gives
			// iUnknown (-1).
			if (sMode.indexOf (sAuto) != -1)
				return iAuto;
			else
				if (sMode.indexOf (sOff) != -1)
					return iOff;
				else
					if (sMode.indexOf (sHand) != -1)
						return iHand;
		}
		return iUnknown;							// invalid, 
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
            str = str.substring(0, str.length()-1) + file;
        } // if
    	return str;
    }


    public void init()
    {
		this.setBackground(Color.white);
		this.setForeground(Color.blue);
		Font f = new Font("Helvetica", Font.PLAIN, 12);
		this.setFont(f);
		file  = getParameter ("command");
		// vaserver uses this tag, through getFileTag, to pick this applet's value.
		sFileTag = getParameter ("FileName1");

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout (gridbag);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0,0,0,0);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST ;

		// add buttons to the radio group
		cbg = new CheckboxGroup ();
		// create all radio buttons for a radio group; the order of
		// creation/addition determines how the buttons are displayed
		cbHand = new Checkbox(sHand, false, cbg);
		cbOff = new Checkbox(sOff, false, cbg);
		cbAuto = new Checkbox(sAuto, false, cbg);
		// add them to the panel
		add (cbHand, c);
		add (cbOff, c);
		add (cbAuto, c);

		// If this is null, vapaint relies on repaint alone.
		vag = this.getGraphics();
		if (vag == null)
		{ 
			System.out.println ("unable to create graphics");
		}

    }


    /**
    * varadio's paint method only records that a paint has happened.
    * @param	g the graphics context
    */
    public synchronized void paint (Graphics g)
    {
		// Nothing is drawn here; the checkboxes draw themselves, and this only records that a
		// paint happened.
		paint_called = true;
    }


	/**
	 * This method is called by the updateDataApplets method of the vaserver 
	 * for every refresh cycle of the vaserver.
	 * @param	str	tag data loaded
	 * @returns	nothing 
	 */
	public void refreshData (String str)
	{
		System.gc(); System.runFinalization();
		paint_called = false;
		System.out.println( "rD:" + sFileTag);
		// This compares references. The literal "" that vaserver passes for a missing tag is the
		// same interned object, so a missing tag leaves the selection as it is.
		if (!this.bUserAction && str != "")
			setMode (str);
		this.vapaint ();
		// getCurrent is null until some box has been selected.
		Component c = cbg.getCurrent ();
		if (c != null)
			c.getParent ().validate ();
		getParent ().validate ();
	}


	boolean setMode (String str)
	{
		System.gc();
		System.runFinalization();
		Integer i;
		if (str != null && str != "")
		{
			// Non-numeric text and numbers other than 0, 1 and 2 leave the selection unchanged
			// and return false. A reply's trailing newline is ignored.
			try
			{
				i = new Integer (str.trim ());
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			if (i.intValue () == iAuto)
			{ 
				cbg.setSelectedCheckbox (cbAuto);
				return true;
			}
			else
				if (i.intValue () == iOff)
				{ 
					cbg.setSelectedCheckbox (cbOff);
					return true;
				}
				else
					if (i.intValue () == iHand)
					{ 
						cbg.setSelectedCheckbox (cbHand);
						return true;
					}
		} // if
		return false;
	}


	private synchronized void vapaint()
	{ 
		this.repaint();
		if (!paint_called && vag != null) 
		{ 
			 paint(vag); 
		} // if
	}

} // varadio
