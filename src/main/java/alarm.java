/*
 * Polls a text file beside the applet's code base every ten seconds. It parses the file into
 * semicolon-separated key=value pairs and shows the comma-separated alarm list under the
 * configured tag in a drop-down, with a light that turns red when any alarm is listed. init reads
 * the parameters and builds the panels, start launches the thread that runs run, and stop clears
 * that thread field so the loop exits. The restart and logoff buttons, and a timeout warning that
 * the polled data can request, ask through a modal yes/no dialog. On yes they fetch a command file
 * named by an applet parameter.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class alarm extends Applet implements Runnable {
	/*Variable Declarations for all the applet.*/
	private volatile Thread dataThread = null;

    /**
     * Latest polled text, cut before the first <E> marker; written by getData() and read by run
     * and updateAlarms.
     */
    private String alarmString = "";
	private String file = null;
    private String alarmtag = null;
    private String date = null;
    String exceptionStr = "";

	private int w = 0;
	private int h = 0;

    private almcan ac; // Alarm Status Light
    private Button cmdReset;
    private Button cmdLogoff;
	private Choice lstChoice; // List Box
	private Label lblAlarm, lblRemote, lblDate; // Display alarm date
    private String sCmd;
    private Panel pnCmd, pnAlarm, pnList;
    private Hashtable decodedData;  // alarm data stuff.
    private boolean bZeroAlarms = true;
    private boolean bWarnTimeout = false;
    private almdlg dlgYesNo;
    private Point loc;
    /**
     * Set in init when the timeout_warn parameter is present; only then does run react to a <WARN>
     * marker.
     */
    private boolean pTimeOutWarn = false;
    /**
     * True when the LOGOFF parameter exists; it gates both adding the Log Off button and handling
     * it in action.
     */
    private boolean EnableLogoff = false;
    /**
     * Page shown in the parent frame after a confirmed restart or logoff; stays null if icod_url
     * is malformed.
     */
    private URL icodurl;
    private String icod_url;

    /**
     * Handles button presses through the AWT 1.0 event model: returns true to consume events from
     * the two buttons and false otherwise so they propagate. The dialog is modal, so show blocks
     * until the user answers.
     */
    public boolean action (Event evt, Object arg) {
        if (evt.target == cmdReset || (EnableLogoff && evt.target == cmdLogoff)) {
            String command = evt.target == cmdReset ? "Controller Restart" : "LogOff";
            if (command == "Controller Restart") {
                dlgYesNo = new almdlg("Confirm Controller Restart.", "Are you sure you want to 'Restart the Controller'?." +
                                    "This will reboot your controller similar to a power cycle.", true);
                loc = cmdReset.getLocationOnScreen();
                dlgYesNo.setLocation(loc.x-20, loc.y+40);
        		dlgYesNo.show();
                if(dlgYesNo.getAnswer()) {
                    // Requests /cmd_<REBOOT>.txt before redirecting, e.g. REBOOT=rb fetches
                    // /cmd_rb.txt; the reply only replaces decodedData.
                    decodedData = parseData(getData("/cmd_"+getParameter("REBOOT")+".txt"));
                    // redirect to icod
                    getAppletContext().showDocument(icodurl, "_parent");
                }
            } else if(EnableLogoff && command == "LogOff") {
                dlgYesNo = new almdlg("Logoff Confirm.","Are you sure you want to 'logoff'?", true);
                loc = cmdLogoff.getLocationOnScreen();
                dlgYesNo.setLocation(loc.x+10, loc.y+10);
        		dlgYesNo.show();
                if (dlgYesNo.getAnswer()) {
                    decodedData = parseData(getData("/cmd_"+getParameter("LOGOFF")+".txt"));
                    getAppletContext().showDocument(icodurl, "_parent");
                }
            }
            return true;
        } else return false;
    }
	/**
	 * Clears lstChoice, not the argument, and puts back one blank item, so index 0 is the
	 * placeholder and real alarms start at index 1.
	 */
	private void emptyChoice(Choice c ) {
		lstChoice.removeAll();
		lstChoice.addItem( "                                 " );
	}
	/**
	 * Reads the polled file line by line, joining lines with no separator and stopping at the
	 * first line that contains <E>. On any error the light is forced to idle green and the message
	 * goes to the status bar. alarmString then gets whatever was read so far, which is empty on a
	 * bad URL. Synchronized with the other getData, so a poll and a command fetch never overlap.
	 */
	public synchronized void getData() {
		BufferedReader httpData = null;
		String rawAlarmString = "";
		try {
            URL url = new URL(getURL(file));
			try {
                httpData = new BufferedReader( new InputStreamReader( url.openStream() ) );
                String line;
                while ((line = httpData.readLine()) != null) {
  				   rawAlarmString = new StringBuffer(rawAlarmString).append(line).toString();
				   if ( line.indexOf("<E>") != -1 ) {
					  // The first <E> in the joined text marks the end, e.g. a last line
					  // A=1;<E>rest leaves the text ending in A=1;.
					  rawAlarmString = rawAlarmString.substring( 0, rawAlarmString.indexOf("<E>") );
  					  break;  // Don't read anymore
				   }
                }
			} catch (IOException ex) {
                exceptionStr = ex.toString();
                showStatus(exceptionStr);
                ac.bAlarm = false;
                ac.clrFill = Color.green;
  			} finally {
				try {
                   if (httpData != null) {
				      httpData.close();
                   }
               } catch( IOException ex ) {
                 exceptionStr = ex.toString();
                 ac.bAlarm = false;
                 ac.clrFill = Color.green;
                 showStatus(exceptionStr);
               }
            }
       } catch (MalformedURLException ex) {
           exceptionStr = ex.toString();
           ac.bAlarm = false;
           ac.clrFill = Color.green;
           showStatus(exceptionStr);
       }
       alarmString = rawAlarmString;
	}

    /**
     * Returns the whole body of the file at the code base plus the given path. On a bad URL or a
     * read failure it returns the exception's text in place of content. Bytes are turned into text
     * per 4096-byte chunk with the platform default charset.
     */
    public synchronized String getData(String file) {
        InputStream ins = null;
        String data = "";
        try {
            URL url = new URL(getURL(file));
            try {
                ins = url.openStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = ins.read(buf)) != -1) {
                  data = new StringBuffer(data).append(new String(buf, 0, len)).toString();
                }
            } catch (Exception ex) {
                  data = ex.toString();
            }
        } catch (MalformedURLException ex) {
            data = ex.toString();
        } finally {
            if (ins != null) try { ins.close(); } catch (Exception ex) {}
        }
        return data;
    }

    /**
     * Drops the code base's last character, its trailing slash for a directory URL, then appends
     * the path. For example, a code base ending in /app/ plus /cmd_alarm.txt gives a URL ending in
     * /app/cmd_alarm.txt. A null file returns the code base unchanged.
     */
    private String getURL(String file) {
        String urlbase = getCodeBase().toString();
        String urlstr = urlbase;
        if (file != null) {
            urlbase = urlbase.substring(0,urlbase.length()-1);
            urlstr = new StringBuffer(urlbase).append(file).toString();
        }
        return urlstr;
    }

	/**
	 * Reads the parameters, applying defaults where they are absent. It then builds three panels
	 * placed side by side in one grid-bag row: status label with light, alarm list with date
	 * label, and the command buttons.
	 */
	public void init() {
        icod_url = getParameter("icod_url");
        if (icod_url == null) {
            icod_url="http://icod.example/portal/frontdoor.asp";  // Default
        }
        try {
            icodurl = new URL(icod_url);
        } catch (MalformedURLException me) {
            System.out.println("Invalid icod url.");
        }

        // Getting the parameters
        file = getParameter("file");
        if(file == null) {
           file="/cmd_alarm.txt";
        }
        alarmtag = getParameter("AlarmTag");
        if (alarmtag == null) {
            alarmtag = "Alarms";
        }
        // Only the presence of timeout_warn and LOGOFF matters here; LOGOFF's value also names the
        // command file used for logoff.
        pTimeOutWarn = (getParameter("timeout_warn") != null);
        EnableLogoff = (getParameter("LOGOFF") != null);
        // Locate each control on the screen.
		w = size().width;
		h = size().height;
		resize(w+2, h+2);
		setBackground( Color.white );
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;

  		/* Design Alarm Light */
        //  Make another panel and put the light and label in it.
        GridBagLayout gblAlarm = new GridBagLayout();
        GridBagConstraints gbcAlarm = new GridBagConstraints();
        pnAlarm = new Panel();
        pnAlarm.setLayout(gblAlarm);
        gbcAlarm.fill = GridBagConstraints.HORIZONTAL;
        gbcAlarm.gridwidth = 1;
        gbcAlarm.anchor = GridBagConstraints.WEST;
		lblAlarm = new Label( "Alarm Status:" );
		lblAlarm.setFont(new Font("Helvetica", Font.BOLD, 12));
        lblAlarm.setForeground(Color.black);
        // Negative insets let neighbours overlap by a couple of pixels, pulling the label and
        // light closer together.
        gbcAlarm.insets = new Insets (0,0,-2,0);
        pnAlarm.add( lblAlarm, gbcAlarm);
        // REMAINDER ends the row after the light.
        gbcAlarm.gridwidth = GridBagConstraints.REMAINDER;
        gbcAlarm.insets = new Insets (0,-2,0,0);
        // This class later switches the light by writing ac.bAlarm and ac.clrFill directly.
        ac = new almcan( Color.blue, Color.red, Color.red );
        pnAlarm.add( ac, gbcAlarm );
        pnAlarm.setBackground( Color.white );

        // Make another panel and put the Choice List in it.
        GridBagLayout gblList = new GridBagLayout();
        GridBagConstraints gbcList = new GridBagConstraints();
        pnList = new Panel();
        pnList.setLayout(gblList);
        gbcList.fill = GridBagConstraints.BOTH;
        gbcList.insets = new Insets(0,0,0,0);
        // The list takes its own row; the date label goes in the next row once gridwidth is set
        // back to 1.
        gbcList.gridwidth = GridBagConstraints.REMAINDER;
        gbcList.anchor = GridBagConstraints.NORTH;

        lstChoice = new Choice(); // List of Alarms
        // The blank-padded placeholder gives the Choice its width before any alarms arrive;
        // emptyChoice restores the same string.
        lstChoice.addItem("                                 ");
        lstChoice.setForeground(Color.red);
        pnList.add(lstChoice,gbcList);
        lblDate = new Label("                                       ");
        gbcList.gridwidth = 1;
        lblDate.setFont(new Font("Times-Roman", Font.PLAIN,12));
        lblDate.setForeground(Color.red);
        pnList.add(lblDate,gbcList);

        // Create a panel and put the buttons in it.
        pnCmd = new Panel(new FlowLayout());
        pnCmd.setBackground(Color.white);
        cmdReset = new Button("Controller Restart");
        pnCmd.add(cmdReset);
        // Always created so action can compare event targets against it, but only added when
        // LOGOFF is given.
        cmdLogoff = new Button("Log Off");
        // Set and add Logoff only IF enabled via parameter.
        if (EnableLogoff) {
            // This anchor is on the applet's constraints, not the button panel's, so with logoff
            // enabled all three panels added below are anchored east instead of west.
            gbc.anchor = GridBagConstraints.EAST;
            pnCmd.add(cmdLogoff);
        }
        // add stuff to applet
        gbc.insets = new Insets(-5, 0, 10, 2);
		add( pnAlarm, gbc );
        gbc.insets = new Insets(5, 0, 0, 0);
		add( pnList, gbc);
        gbc.insets = new Insets(-5, 1, 10, 0);
		add( pnCmd, gbc);
		// Show the Applet.
		show();
	}
    // Need a Hash table for data stuff.
    public static Hashtable parseData(String sdata)
    {
        // Returning the delimiters lets each pair be read as key, '=', value, ';'. A token not
        // followed by '=' is stored as an empty key with an empty value, e.g. Tag;A=1 gives
        // {""="", A="1"}. Both A=; and a trailing A= give A="". A repeated key keeps its last
        // value.
        Hashtable rv = new Hashtable();

        // Create the tokenizer.
        // Turn 'return all delimiters' on so we can differentiate
        // between keys and values.
        StringTokenizer st = new StringTokenizer(sdata, ";=", true);

        String key;
        String value;
        while (st.hasMoreElements())
        {
            value = null;
            key = null;

            key = st.nextToken();

            if (key!= null) {
              // If the next token is '=' the token after it is the value, empty at the end or
              // before a ';'. Otherwise it's just a tag, and the token read was its ';', so make
              // the key and the value empty.
              if (st.hasMoreElements() && (st.nextToken()).equals("=")) {
                value = st.hasMoreElements() ? st.nextToken() : "";
                if (value.equals(";")) value = "";
                else if ( st.hasMoreElements() ) { st.nextToken(); }  // Get rid of the ';'.
              } else {
                key = new String(""); // Empty string as token
                value = new String("");  //  Empty String as value.
              }
              // Store data in the hashtable.
              rv.put(key,value);  // ascii data
            }
        }
        return rv;
    }
/*  All the update code is placed in the run method, which
 *  refreshes the alarms every 10 seconds.
 */
   public void run() {
     // An empty file parameter skips polling entirely; each round fetches, refreshes the list,
     // maybe warns, then sleeps.
     if (!file.equals("")) {
			Thread thisThread = Thread.currentThread();
			while( dataThread == thisThread ) {
				System.gc();
				System.runFinalization();
				getData();
				updateAlarms( alarmString );
                // issue a timeout warning if the controller requested one
                if(pTimeOutWarn && alarmString.indexOf("<WARN>") != -1) {
                    // Title and text come from timeout_title and timeout_msg. Being modal, the
                    // dialog pauses polling until answered, and yes fetches /cmd_<RESUME>.txt.
                    dlgYesNo = new almdlg(getParameter("timeout_title"), getParameter("timeout_msg"), true);
                    loc = lstChoice.getLocationOnScreen();
                    dlgYesNo.setLocation(loc.x-40, loc.y+10);
                    dlgYesNo.show();
                    if(dlgYesNo.getAnswer()) {
                        parseData(getData("/cmd_"+getParameter("RESUME")+".txt"));
                    }
                }
				try {
					// refresh in 10 seconds
					Thread.sleep( 10000 );
				} catch( InterruptedException ex ) {
                    exceptionStr = ex.toString();
                    showStatus(exceptionStr);
				}
            }
        }
    }
    /**
     * Creates a poller only when none is recorded, so repeated start calls without stop don't add
     * a second thread.
     */
    public void start() {
    	  if( dataThread == null ) {
			dataThread = new Thread(this,"Alarm Notification Thread");
			dataThread.start();
      }
    }

    public void stop() {
		// Sets the light to idle green before ending polling.
		ac.bAlarm = false;
		ac.clrFill = Color.green;
        // run() ends its loop once dataThread no longer refers to it, after its update.
        dataThread = null;
    }

	/**
	 * Parses the polled text and shows its Date value if present. It refills the list from the
	 * comma-separated value under alarmtag, numbering entries from 1, e.g. Alarms=Fan,Door gives
	 * 1) Fan and 2) Door. Tokens of one character or less are skipped. With no alarms the
	 * placeholder is selected and the light goes green; otherwise the first alarm at index 1 is
	 * selected and the light goes red.
	 */
	public void updateAlarms( String alarmString ) {
		String theAlarm = null;
		int alarmCount = 0;
        decodedData = parseData(alarmString);
        String alarms = (String)decodedData.get(alarmtag);
        date = (String)decodedData.get("Date");
        // Update the Date field
        if (date != null) lblDate.setText(date);
		lstChoice.setBackground( Color.white );
        lstChoice.setForeground( Color.red );  // This is the alarm color

		emptyChoice( lstChoice );
		lstChoice.setVisible( true );
		if ( alarms != null ) {
			StringTokenizer  st = new StringTokenizer( alarms, ",", false );
			while ( st.hasMoreElements() ) {
				theAlarm = st.nextToken();
				if ( theAlarm != null && theAlarm!=(",")  && theAlarm.length() > 1) {
					alarmCount++;
					lstChoice.addItem( new StringBuffer(new Integer(alarmCount).toString()).append(") ").append(theAlarm).toString());
				}
			}
		}
		if ( alarmCount == 0 ) {
			bZeroAlarms= true;
			lstChoice.select( 0 );
			ac.bAlarm = false;
			ac.clrFill = Color.green;
		} else {
			lstChoice.select(1);
			bZeroAlarms = false;
			ac.bAlarm = true;
			ac.clrFill = Color.red;
		}

		// Relayout lets the Choice resize to its new items.
		lstChoice.invalidate();
        getParent().validate();
        // decodedData is emptied after each update; action also replaces it with command replies.
        if (decodedData != null && !decodedData.isEmpty()) {
                decodedData.clear();
        }

    }

}
