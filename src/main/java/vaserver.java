import java.applet.Applet;
import java.applet.AppletContext;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The VA-Server is an HTTP server-side applet that keeps the other VA applets
 * current. 
 */
public class vaserver extends Applet implements Runnable
{
	// Used to speed up reloading
	private boolean reload = false;
    
    /**
     * Used when RefreshRate is missing, not numeric, or below 1000 ms.
     */
    final int defaultRefreshRate=5000;
    
	// The speed in milliseconds that the VA-Server runs at (loops)
	private int refreshRate = 0;

	/**
	 * The loop thread. run keeps looping only while this still refers to it, so replacing it in
	 * init ends the old loop.
	 */
	private Thread me = null;

	private String file="";		// file of data to GET
	private String vurl="";		// URL of data file

    /** 
     * Sleeps for the given number of milliseconds.
     */
	private void delay (int iTime)
	{
	    try 
		{ 
			Thread.sleep(iTime);
		}
		catch(InterruptedException e)
		{
			System.out.println("InterruptedException..in delay");
			e.printStackTrace();
		}
	}

	// Stops the server thread without marking it for restart.
	public void destroy()
	{
	    reload = false;
		try
		{ 
			// me is null if init failed before creating the thread; the exception is caught and
			// printed.
			me.stop();
		} 
		catch (Exception e)
		{ 
			System.out.println ("Error destroying VA Server: ");
			e.printStackTrace ();
		}
	}


	/**
	 * getAppletInfo() is supposed to return a string that describes an 
	 * applet.  This method is called by the AppletViewer's "info" command. 
	 * @returns	a string describing the applet
	 */
    public String getAppletInfo()
    {
		return ("Virtual Applet Server by Alex Sample");
    }


    /** 
     * Returns the data read from the server's data URL, up to the "<E>" marker.
     * @return the applet's data
     */
    public synchronized String getData()
    {
		URL URLObj = null;							// The URL of the file to GET
		DataInputStream din;				// Data stream over the GET stream

		InputStream in = null;

		String results = "";				// The request results
		String linetext;					// the line read
		
		try { 
			URLObj = new URL(vurl); 
			try
			{ 
			    URLObj.openConnection();
				in = URLObj.openStream();   // Open a stream to our filename
				din = new DataInputStream (in);
				// Read the contents
				while ((linetext = din.readLine ()) != null)
				{
					results = results + linetext ;
					if (linetext.indexOf("<E>") != -1)
					{
						results = results.substring(0, results.indexOf("<E>"));
						break;
					} // if
				} // while
		    	if (in != null)
				{
					try {
						in.close ();
					} catch (IOException e) {
						System.out.println ("Unable to input stream:" );
						e.printStackTrace ();
					}
				} // if
				try {
					din.close ();
				} catch (Exception e) {
					System.out.println ("Unable to data input stream:" );
					e.printStackTrace ();
				}
			} // try
			catch (IOException e ) { 
				System.out.println("Unable to open url stream");
				e.printStackTrace ();
				// a read that failed partway leaves the stream open
				if (in != null)
					try { in.close (); } catch (IOException ce) {}
			}
		} // try
		catch (MalformedURLException e) {
			System.out.println("MalformedURLException");
			e.printStackTrace ();
		}
		// On an error this returns whatever was read before it, often "".
		return (results);
    }


	/**
	 * Returns the "name" parameter of this applet
	 * @returns The applet's name
	 */
	public String getName()
	{
		return getParameter("name");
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


    /**
     * Initializes this applet.
     */
    public void init()
    {
		try
		{ 
			file  = getParameter("FileName");
			String sRefr = getParameter ("RefreshRate");
			try
			{
				// A missing parameter leaves 0 and text that is not a number gives the default.
				// Either way, a value below 1000 is replaced by 5000, not raised to 1000.
				if (sRefr != null)
					refreshRate = new Integer (sRefr).intValue();
			} 
			catch (Exception e)
			{
				refreshRate = defaultRefreshRate;
			}
			// Set before the thread starts, which reads them from its first cycle on.
			if (refreshRate < 1000)
				refreshRate  = defaultRefreshRate;		// minimum of 1000 (1 sec)
			vurl = getURL(file);

		    me = new Thread (this);
			me.start ();
			// Kept false so the browser's first start() call does not run init a second time.
			reload = false;
		}
		catch (Exception e)
		{
			System.out.println("Error initializing VA Server:");
			e.printStackTrace ();
		}
    }


    /** 
     * Fills a Hashtable with the data parsed based upon delimiters 
     * ";" (semicolon) and "=" (equals sign).
     * @param h Hashtable to be filled
     * @param data the stream of data to be parsed
     */
    public static void parseData (Hashtable h, String data)
    {
        StringTokenizer st = new StringTokenizer(data, ";=", true);
        while (st.hasMoreElements())
        {
            String key = null, value = null;
            String token = st.nextToken ();
            if (token != null)
            {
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
    }


    /** 
     * Updates the data applets spawned by this VA Server each time it runs.
     */
    public void run ()
    {
		try
		{ 
    		if (file != null && file.length () > 0)
    		{ 
                Thread me = Thread.currentThread();
		        // stop() and destroy() halt this thread directly, and a re-run of init starts a
		        // new one.
		        while (this.me == me)
		        {
		    		System.gc ();
		    		System.runFinalization () ;
		            updateDataApplets();
		            // Pauses refreshRate milliseconds (at least 1000) between fetches.
		            delay(refreshRate);
		        } // while
		    } // if
		}
		catch (Exception e) { 
			System.out.println("Error during run: ");
			e.printStackTrace();
		}
    } // run
                       
	// Restarts the Applet after a Stop.
	public void start()
	{
		try { 
	    	// Only after a stop(); the browser's first start() finds reload false.
	    	if (reload) init ();
		}
		catch (Exception e)
		{ 
			System.out.println("Error starting VA Server: ");
			e.printStackTrace();
		}
	}


	/**
	 * stop() gets called every time the applet is put in the background.
	 * It stops the server thread and marks the applet for a restart.
	 */
	public void stop()
	{
		// Marks the applet so the next start() re-runs init, which starts a new thread.
		reload = true;	// Indicate we need to be restarted

		try { 
    		me.stop();
		} 
		catch (Exception e) { 
			System.out.println("Error stopping VA Server: ");
			e.printStackTrace();
		}
	}


    /** 
	 * Updates the data applets spawned by this VA Server each time it runs.
     */
    public void updateDataApplets ()
    {
		try
		{ 
			// A single fetch per cycle feeds every applet on the page.
			String str = getData(); 
			Applet applet;
	        	Hashtable h = new Hashtable ();

	        if (str != null && str.length () > 0)
	        {
	             parseData (h, str);
		     if (!h.isEmpty ())
			{
	    			String value;

				AppletContext ac = getAppletContext ();
		    		// Visits every applet in this applet's context and dispatches on its class.
		    		Enumeration ape = ac.getApplets ();
		    		if (ape != null)
				{
					while (ape.hasMoreElements ())
					{
						applet = (Applet) ape.nextElement ();
						if (applet != null)
			                	{ 
                        					if (applet instanceof vaclient)
							{ 
								// maybe some data fetching was needed
								// but each client must decide that.
								value = (String) h.get (((vaclient) applet).getFileTag ());
		            					((vaclient) applet).refreshData (value != null ? value : "");
							}
							else if (applet instanceof varadio)
							{ 
								// maybe some data fetching was needed
								// but each client must decide that.
								value = (String) h.get (((varadio) applet).getFileTag ());
		            					((varadio) applet).refreshData (value != null ? value : "");
							}
				    			else if (applet instanceof vacmd)
							{ 
								// maybe some data fetching was needed
								// but each client must decide that.
		            					((vacmd) applet).refreshData ("");
							}
				    			else if (applet instanceof vamlist)
							{ 
								// A missing tag is passed as "" to every applet.
								value = (String) h.get (((vamlist) applet).getFileTag ());
		            					((vamlist) applet).refreshData (value != null ? value : "");
							}
				    			else if (applet instanceof vaoutput)
							{
				    				String sTag1 = ((vaoutput) applet).getFileTag1();
				    				String sTag2 = ((vaoutput) applet).getFileTag2();
				    				String value1 = (String) h.get (sTag1);
				    				value = (String) h.get (sTag2);
		            					((vaoutput) applet).refreshData (value1 != null ? value1 : "", value != null ? value : "");
							} // if
		                    	} // if
					} // while
				} // 
			} // if
		} // if
		if (h != null && ! h.isEmpty())
		{ 
    			h.clear ();
		} // if
		} // try
		catch (Exception e)
		{
			System.out.println("Exception in updateDataApplets.");
			e.printStackTrace();
		}
    } // updateDataApplets

} // class vaserver
