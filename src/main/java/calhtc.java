/*
 * Runs a multi-step calibration wizard as a browser applet, one card panel per step plus a final
 * card for errors. Each step is sent as a GET query in the shared sFile to the server the applet
 * came from, and the reply is parsed as "key=value;" pairs whose RESULT entry decides whether the
 * wizard advances or shows the error card. A background thread started by start() polls the
 * FileTag page every five seconds while bShowmV is set, shows the live reading on the current
 * card, and sends the cancel request once the timeout passes. init() must run first, because it
 * reads the parameters, sets iMaxStep and builds the cards that action() and refreshData() index
 * into.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class calhtc extends Applet implements Runnable
{
    /**
     * Identifies the live polling thread; run() loops only while this still refers to it, so
     * clearing or replacing it ends the old loop.
     */
    private volatile Thread dataThread = null;

    /**
     * Card indexes of the wizard steps, matched against iCurStep in action() and refreshData().
     */
    private final int STEP1 = 0;
    private final int STEP2 = 1;
    private final int STEP3 = 2;
    private final int STEP4 = 3;
    private final int STEP5 = 4;
    private final int STEP6 = 5;
    private final int STEP7 = 6;
    private final int STEP8 = 7;
    private final int STEP9 = 8;
    /**
     * Index of the error card; init() sets it to iMaxStep, so it is the last of the iMaxStep + 1
     * cards.
     */
    private int iErrPanel = -1;

    private htspan sp[];
    private bpanel bp[];
    private Button cmdb[];
    private Button cmdc[];
    private Button lcmdgo;
    private Panel cp = new Panel();
    private CardLayout card = new CardLayout(0,0);

    private String sCalType;
    private String sOutput;
    private int iCalType = -1;
    /**
     * Index of the card on show, advanced only after a reply containing OK or a "Calibrate"
     * reading.
     */
    private int iCurStep = 0;
    private int iNumStep = 0;
    private int iMaxStep = 0;
    private int iOutput = -1;
    /**
     * Step number sent for air calibration (type 4), incremented before each request, so the first
     * request sends STEP=1.
     */
    private int iAircalStep = 0;
    private String sData;
    private String sData1;
    private String sFile;
    private String sRawMilliVolt;
    private String sStatusTag;
    private String sSnrNum;
    private String sNewValue;
    private String sBufferTemp;
    private String sBufferValue1;
    private String sBufferValue2;
    private String sQuery;
    private String sCommand;
    private Choice lstCalib;
    private Label lblCalib;
    private Label lblStatus;
    private Panel pnCalib;
    private TextArea taInfo;
    private boolean bShowmV = false;
    private Hashtable decodedData;
    /**
     * Set once the server refuses the calibration, after which cancels send no request and only
     * close the window.
     */
    private boolean bDenyCal = false;
    private String sTimeout;
    /**
     * Absolute deadline in epoch milliseconds, compared in run() against the current time.
     */
    private long iTimeout;

    /**
     * Sends the cancel request used by the timeout, then closes the window; synchronized because
     * it overwrites the shared sFile.
     */
    private synchronized void CancelCalibration() {
	sFile = sCommand + "?OUTPOUT=" + new Integer(iOutput).toString() +
			"&CALTYPE=" + sCalType + "&STEP=";
	if (iCalType == 4)
		sFile += new Integer(++iAircalStep).toString() + "&SENNUM=" + sSnrNum;
	else
		sFile += new Integer(iCurStep).toString() + "&SENNUM=" + sSnrNum;
	// For type 0 the step is swapped for STEP=3, for example "&STEP=1&SENNUM=5" becomes
	// "&STEP=3&SENNUM=5"; for type 4 off output 8 the query is rebuilt as STEP=2 with no sensor
	// number.
	if (!bDenyCal) {
            if (iCalType == 0 || iCalType == 4)
            {
		if (iOutput == 8)
			sFile += "&OUTPUT_420_NUM=" + getParameter("Out420Num")
				+ "&OUTPUT_420_TYPE=" + getParameter("Out420Type");
            else
            {
            	if (iCalType == 4)
            	{
			sFile = sCommand + "?OUTPOUT=" +
				new Integer(iOutput).toString() +
					"&CALTYPE=4&STEP=2";
            	}
            	else
            	{
			// the cancel step replaces the current one
			sFile = sFile.substring(0, sFile.indexOf("&STEP=")) + "&STEP=3" +
				sFile.substring(sFile.indexOf("&SENNUM="));
		}
		}
		parseData(getData());
            }
	}
	CloseBrowserWindow();
}

public void CloseBrowserWindow() {
  try {
    // If the Java Runtime environment isn't setup then this statement
    // causes an exception but is otherwise okay...
    JSObject jso = JSObject.getWindow(this);
    if (jso != null)
    jso.eval("self.close()"); // Ask the browser to close this window
  } catch (Exception e) {
  }
}

/**
 * A non-null reply without OK stops the mV polling, blocks later cancel requests and shows the
 * error card; a null reply shows a generic error but leaves bDenyCal unset.
 */
public void DenyMessage(String sResult) {
    if (sResult != null)
    {
	if (sResult.indexOf("OK") == -1)
        {
        	bShowmV = false;
		bDenyCal = true;
		sp[iErrPanel].erMsg.appendText(sResult);
		card.show(cp, new Integer(iErrPanel).toString());
	}
    }
    else
    {
    	sp[iErrPanel].erMsg.appendText("Unknown error occured.");
	card.show(cp, new Integer(iErrPanel).toString());
    }
}

// Synchronized with run(), whose poll points the shared sFile at FileTag and may advance iCurStep.
public synchronized boolean action(Event evt, Object arg)
{
    // Rebuilds sFile on every button press, so each request starts from the command path and the
    // current step.
    String sResult = "";
    sFile = sCommand;
    if (sFile == null)
        sFile = "/app_dd_Calib.txt";
    sFile += "?OUTPOUT=" + new Integer(iOutput).toString()
			+ "&CALTYPE=" + sCalType + "&STEP=";
    if (iCalType == 4)
	sFile += new Integer(++iAircalStep).toString() + "&SENNUM=" + sSnrNum;
    else
	sFile += new Integer(iCurStep).toString() + "&SENNUM=" + sSnrNum;

    if (arg.equals("Continue"))
    {
        // Continue does nothing on the last card or beyond.
        if (iCurStep < iMaxStep)
        {
            switch(iCurStep)
            {
                // Steps 0 and 1 both send the step to the server, including the typed value for
                // types 0 and 2.
                case STEP1:
                case STEP2:
                    if (iCalType == 0 || iCalType == 2)
                    {
                    	sNewValue = sp[iCurStep].txtField.getText();
                    	// An empty entry re-shows the same card and sends nothing.
                    	if (sNewValue == null || sNewValue.length() < 1) {
                    		card.show(cp, new Integer(iCurStep).toString());
                    		break;
                    	}
			// URL-encoded, so a space, '&' or '=' stays in the value
			sFile += "&NEW_VALUE=" + URLEncoder.encode(sNewValue);
                    }
		    if (iOutput == 8)
		    {
			sFile += "&OUTPUT_420_NUM=" + getParameter("Out420Num")
					+ "&OUTPUT_420_TYPE=" + getParameter("Out420Type");
                    }
                    decodedData = parseData(getData());
		    sResult = (String)decodedData.get("RESULT");
			// Moves to the next card only when the reply contains OK; for air calibration off
			// output 8 the next card first gets the success message.
			if (sResult != null && sResult.indexOf("OK") != -1)
			{
				if (iOutput != 8 && iCalType == 4)
					sp[iCurStep+1].lblFeedMsg.setText("Air Calibration was successful.");
				card.show(cp, new Integer(++iCurStep).toString());
			}
			else
			{
				if (sResult != null)
				{
					sp[iErrPanel].erMsg.appendText(sResult);
				}
				else
				{
					sp[iErrPanel].erMsg.appendText("Unknown error occured.");
				}
				card.show(cp, new Integer(iErrPanel).toString());
			}
			// Puts the last polled reading back into the entry field of the card now shown.
			if (iCalType == 0 || iCalType == 2)
                    	sp[iCurStep].txtField.setText(sData);
                    break;
                // Step 2 only moves to the next card and sends nothing.
                case STEP3:
                    card.show(cp, new Integer(++iCurStep).toString());
                    break;
                default:
                    break;
            }
        }
    }
    else if (arg.equals("Cancel") || arg.equals("Close"))
    {
	// Cancel and Close share this path, which follows the same rules as CancelCalibration() but
	// builds its query from scratch.
	if (!bDenyCal)
	{
            if (iCalType == 0 || iCalType == 4)
            {
            	if (iOutput == 8)
            		sFile += "&OUTPUT_420_NUM=" + getParameter("Out420Num")
				+ "&OUTPUT_420_TYPE=" + getParameter("Out420Type");
            	else
            	{
            		if (iCalType == 4)
            		{
				sFile = sCommand + "?OUTPOUT=" +
					new Integer(iOutput).toString() +
					"&CALTYPE=4&STEP=2";
            		}
            		else
            		{
				// the cancel step replaces the current one
				sFile = sFile.substring(0, sFile.indexOf("&STEP=")) + "&STEP=3" +
					sFile.substring(sFile.indexOf("&SENNUM="));
			}
		}
		parseData(getData());
            }
	}
        // Close the browser window.
    	CloseBrowserWindow();
    }
    // Returning false leaves the event unhandled, so the AWT 1.0 event model passes it on to the
    // container.
    return false;
}

private void delay(int delaytime) {
    try {
        Thread.sleep(delaytime);
    } catch (InterruptedException e) {}
}

public String getAppletInfo()
{
    return "Calibration Applet("+getParameter("name")+") by Jordan Example";
}

/**
 * Fetches the page named by sFile and returns its whole body as one string; a failure returns the
 * exception's text in place of the body, and callers parse it like any reply.
 */
public synchronized String getData()
{
    InputStream in = null;
    byte buf[] = new byte[4096];
    int read;
    String result = "";

    try {
    	// Requests always go to the protocol, host and port the applet was loaded from; sFile
    	// supplies the path and query.
    	URL url = new URL(getCodeBase().getProtocol(), getCodeBase().getHost(), getCodeBase().getPort(), sFile);
	try {
            in = url.openStream();
            // Reads in 4096-byte chunks and appends each one until the end of the stream.
            while ((read = in.read(buf)) != -1) {
            	result +=  new String(buf, 0, read);
            }
        }
        catch (Exception e)
        {
            result = e.toString();
        }
    }
    catch(MalformedURLException e)
    {
    	result = e.toString();
    }
    finally
    {
        try
        {
            if (in != null) in.close();
        }
        catch (Exception en)
        {
        }
    }
    return result;
}

/**
 * Reads the applet parameters, sizes the wizard from CalType, computes the timeout deadline and
 * builds the cards. For type 0 on outputs 9 or 1 it also asks the server for step 0 and may switch
 * straight to the error card.
 */
public void init()
{
    sCalType = getParameter("CalType");
    if (sCalType != null)
        iCalType = new Integer(sCalType).intValue();

    // Types 0 and 2 get steps 0 to 3 and type 4 gets 0 to 2; any other type keeps iMaxStep at 0,
    // builds no cards and never polls.
    if (iCalType == 0 || iCalType == 4 || iCalType == 2)
    {
        iMaxStep = 3;
	if (iCalType == 4)
		iMaxStep = 2;
        bShowmV = true;
    }
    iErrPanel = iMaxStep;

    sOutput = getParameter("Output");
    if (sOutput != null)
        iOutput = new Integer(sOutput).intValue();
    sTimeout = getParameter("Timeout");
    if (sTimeout == null) {
    	iTimeout = 600000;
    }
    else {
    	// Timeout is given in minutes, so "5" becomes 300000 ms; without it the default of 600000
    	// ms is ten minutes.
    	iTimeout = new Integer(sTimeout).intValue() * 60000;
    }
    // Adds the current time to turn the length into an absolute deadline.
    iTimeout += new Date().getTime();
        if (iOutput == 9)
        {
            sOutput = "HTC Cond ";
        }
        else if (iOutput == 1)
        {
            sOutput = "Temp ";
        }
        else if (iOutput == 8)
                sOutput = "4-20mA Output.";
        sRawMilliVolt = getParameter("mVTag");
        sStatusTag = getParameter("StatusTag");
        sSnrNum = getParameter("SnrNum");
        makeCalibPanel();
    sQuery = "?FileName=" + getParameter("FileName")
                + "&FileTag=" + getParameter("FileTag")
                + "&mVTag=" + getParameter("mVTag")
                + "&StatusTag=" + getParameter("StatusTag")
                + "&Output=" + getParameter("Output")
                + "&OutputName=" + getParameter("OutputName")
                + "&SENNUM=" + sSnrNum
                + "&RLYNUM=" + getParameter("RlyNum")
                + "&temp_unit=" + getParameter("temp_unit")
                + "&sensor_unit=" + getParameter("sensor_unit");
    sCommand = getParameter("FileName");
    // The cancel requests, the timeout's too, go to the same default as action()'s.
    if (sCommand == null)
        sCommand = "/app_dd_Calib.txt";
	if (iCalType == 0) {
		if (iOutput == 9 || iOutput == 1) {
			sFile = sCommand + "?OUTPOUT=" +
				new Integer(iOutput).toString() +
					"&CALTYPE=0&STEP=0&SENNUM=" + sSnrNum;
    		decodedData = parseData(getData());
			String sResult = (String)decodedData.get("RESULT");
            DenyMessage(sResult);
		}
	}
}

/**
 * Creates one Continue and one Cancel button per card, error card included, each pair in its own
 * button panel.
 */
public void makeButtonPanels()
{
    int i = -1;

    cmdb = new Button[iMaxStep+1];
    cmdc = new Button[iMaxStep+1];
    for (i = 0; i < iMaxStep + 1; i++)
        cmdb[i] = new Button("Continue");
    for (i = 0; i < iMaxStep + 1; i++)
        cmdc[i] = new Button("Cancel");
    bp = new bpanel[iMaxStep+1];
    for (i = 0; i < iMaxStep + 1; i++)
        bp[i] = new bpanel();
    for (i = 0; i < iMaxStep + 1; i++)
    {
        bp[i].add(cmdb[i]);
        bp[i].add(cmdc[i]);
    }
}

public void makeCalibPanel()
{
    cp.setLayout(card);
    cp.setBackground(Color.white);
    setLayout(new BorderLayout());
    if (iMaxStep > 0)
        makeStepPanels();
    add(cp, "Center");
}

/**
 * For output 8 the cards receive the 4-20mA output number and type, otherwise the temperature and
 * sensor units in the same two argument slots.
 */
public void makeStepPanels()
{
    int i = -1;
    String sOut420Num = new String((iOutput == 8) ? getParameter("Out420Num") : getParameter("temp_unit"));
    String sOut420Type = new String((iOutput == 8) ? getParameter("Out420Type") : getParameter("sensor_unit"));

    makeButtonPanels();
    sp = new htspan[iMaxStep+1];
    for (i = 0; i < iMaxStep + 1; i++)
        sp[i] = new htspan(iCalType, i+1, bp[i], iOutput, sOut420Num, sOut420Type, sSnrNum);
    for (i = 0; i < iMaxStep + 1; i++)
        cp.add(new Integer(i).toString(), sp[i]);
}

public void paint(Graphics g)
{
    g.setColor(Color.white);
    // Draws two nested raised frames, inset 1 and 4 pixels from the applet's edges.
    g.draw3DRect(1, 1, getSize().width - 3, getSize().height - 3, true);
    g.draw3DRect(4, 4, getSize().width - 8, getSize().height - 8, true);
}

/**
 * Turns "key=value;" text into a table; the delimiters come back as tokens, so "=" and ";" can be
 * told apart. For example "RESULT=OK;mV=12;" gives RESULT to OK and mV to 12, while "a;" stores an
 * empty key with an empty value.
 */
public static Hashtable parseData(String data)
{
    Hashtable packet = new Hashtable();
    String value = null;
    String key = null;
    StringTokenizer st = new StringTokenizer(data, ";=", true);

    while (st.hasMoreElements())
    {
        key = st.nextToken();
        if (key != null)
        {
            // Reading this token uses it up, so when it is not "=" it was the key's own
            // semi-colon.
            if (st.hasMoreElements() && st.nextToken().equals("="))
            {
                // A value is empty at the end or before a semi-colon.
                value = st.hasMoreElements() ? st.nextToken() : "";
                if (value.equals(";"))
                    value = "";
                else if ( st.hasMoreElements() )
                    st.nextToken(); // get rid of the semi-colon           
            }
            else
            {
                // The token read after the key was its semi-colon.
                key = new String("");
                value = new String("");
            }
            // A repeated key overwrites the earlier value.
            packet.put(key, value);
        }
    }
    return packet;
}

/**
 * Reads the polled page and shows the relevant value on the current card: the status tag on step 0
 * of type 0, otherwise the raw mV tag.
 */
public void refreshData()
{
    Hashtable decodedData = parseData(getData());

	if (iCalType == 0 && iCurStep == STEP1)
		sData = (String)decodedData.get(sStatusTag);
	else
		sData = (String)decodedData.get(sRawMilliVolt);
	if (sData != null && sData.indexOf("-1000000") != -1)
	{
        sData = "INVALID";
	}
	else if (sData != null && sData.indexOf("-1000001") != -1)
	{
        sData = "N/A";
	}
	else if (sData != null && sData.indexOf("Calibrate") != -1)
	{
		card.show(cp, new Integer(++iCurStep).toString());
        sData = "Loading..";
	}
	// Writes to the label only while on one of the first three cards, so the error card is never
	// given a reading.
	if ((iCalType == 0 || iCalType == 4 || iCalType == 2) &&
			(((iCurStep == STEP1) || (iCurStep == STEP2) ||
            (iCurStep == STEP3))))
	{
		sp[iCurStep].lblMvValue.validate();
		sp[iCurStep].lblMvValue.setText(" " + sData);
		sp[iCurStep].lblMvValue.repaint();
	}
}

public void run()
{
    Thread thisThread = Thread.currentThread();

    while (dataThread == thisThread)
    {
	// Forces garbage collection and finalization on each pass, every 5 seconds while polling and
	// every 100 ms otherwise.
	System.gc();
        System.runFinalization();
        if (bShowmV)
        {
            // Never while action() builds and sends its request on the shared sFile.
            synchronized (this)
            {
                sFile = getParameter("FileTag");
                if (sFile != null)
                    refreshData();
            }
            delay(5000);
        }
        else
        {
            delay(100);
        }
	// Once, and not after stop(): the window may stay open.
	if (dataThread == thisThread && new Date().getTime() >= iTimeout) {
		// Pushing the deadline to the maximum value keeps the cancel from being sent again.
		iTimeout = Long.MAX_VALUE;
		CancelCalibration();
	}
    }
}

/**
 * Stops any running poll thread and starts a new one, so only one thread polls at a time.
 */
public void start()
{
    if (dataThread != null)
    {
        dataThread.stop();
        dataThread = null;
    }
    if (dataThread == null)
    {
        dataThread = new Thread(this, "Calibration");
        dataThread.start();
    }
}

public void stop()
{
    // run() ends its loop once dataThread no longer refers to it.
    dataThread = null;
}

}
