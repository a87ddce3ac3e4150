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
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class calib extends Applet implements Runnable {

  private volatile Thread dataThread = null;                         

  /**
   * These values are the panel indexes 0 to 8, which are also the card names used with card.show.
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

  private int iErrPanel = -1;                             // Error panel number 
  private spanel[] sp;                            // Calibration step panels
  private bpanel[] bp;                            // Buttons panels.
  private Button[] cmdb;                          // Continue buttons
  private Button[] cmdc;                          // Cancel buttons
  private Button   lcmdgo;                        // Go button
  private Panel cp = new Panel();                 // Main calibration panel
  private CardLayout card = new CardLayout(0, 0); // Layout manager

  private String sCalType; // Calibration type
  private String sOutput;  // Message being displayed on title panel.

  private int iCalType = -1;   // Calibration type
  private int iCurStep = 0;    // Current active calibration step
  private int iNumStep = 0;    // Total steps required for calibration
  private int iMaxStep = 0;    // Maximum steps required for calibration
  private int iOutput = -1;    // Calibration output
  private int iAircalStep = 0; // Air calibration step number

  private String sData;        
  private String sFile;        // Calibration file
  private String sRawMilliVolt;
  private String sNewValue;    
  private String sBufferTemp;
  private String sBufferValue1;
  private String sBufferValue2;
  private String sQuery;
  private String sCommand;

  private Choice lstCalib;
  private Label  lblCalib;
  private Label  lblStatus;
  private Panel  pnCalib;
  private TextArea taInfo;

  private int iSensorNumber = 0;
  private boolean bShowmV = false;

  public void CloseBrowserWindow() {
    try {
      // JavaScript access can fail; the exception is swallowed and the window then stays open.
      JSObject win = JSObject.getWindow(this);
      if (win != null) win.eval("self.close()");
    }
    catch (Exception e) {
      return;
    } 
  }

  // Synchronized with run(), which points the shared sFile at FileTag for its poll.
  public synchronized boolean action(Event e, Object o) {

    String Value = "";
    // run() points the shared sFile at FileTag between events, so the request URL is rebuilt from
    // sCommand on every event.
    sFile = sCommand;  // default
    if (sFile == null) sFile = "/app_dd_Calib.txt";

    // append query string to the file
    sFile = new StringBuffer(sFile).append("?OUTPOUT=")
                                   .append(new Integer(iOutput).toString())
                                   .append("&CALTYPE=")
                                   .append(sCalType)
                                   .append("&STEP=")
                                   .append((iCalType==4)?(new Integer(iAircalStep++).toString()):
                                                         (new Integer(iCurStep).toString()))
                                   .append("&SENNUM=")
                                   .append(new Integer(iSensorNumber).toString())
                                   .toString();

    // Continue
    if (o.equals("Continue")) {

      // current page is not last page 
      if (iCurStep < iMaxStep) {
        switch (iCurStep) {

          case STEP1: {
            // Value for user entry
            if (iCalType == 0) {
              sNewValue = sp[iCurStep].txtField.getText();
              // An empty new value keeps the card and sends nothing.
              if ((sNewValue == null) || (sNewValue.length() < 1)) {
                card.show(cp, new Integer(iCurStep).toString());
                break;
              }

              // Typed values are URL-encoded, so a space, '&' or '=' stays in the value.
              sFile = new StringBuffer(sFile).append("&NEW_VALUE=")
                                             .append(URLEncoder.encode(sNewValue)).toString();
            }
                                        
            if (iOutput == 8) {
              sFile = new StringBuffer(sFile).append("&OUTPUT_420_NUM=")
                                             .append(getParameter("Out420Num"))
                                             .append("&OUTPUT_420_TYPE=")
                                             .append(getParameter("Out420Type"))
                                              .toString();  
            }
            // Write to file
            Hashtable ht = parseData(getData());
            Value = (String) ht.get("RESULT");
            if ((Value != null) && (Value.indexOf("OK") != -1)) {
              // The feedback text goes on the next panel, so at least two step panels must exist.
              // Output 8 gets no message.
              if (iCalType == 4 && (iOutput == 10 || iOutput == 11)) 
                sp[iCurStep+1].lblFeedMsg.setText("Zero Calibration was successful.");
              else if (iCalType == 4 && iOutput != 8) {
                sp[iCurStep+1].lblFeedMsg.setText("Air Calibration was successful.");
              }
              // Output 1, when the type is not 0, skips one panel: iCurStep moves by two, for
              // example from 0 to 2.
              if (iOutput == 1 && iCalType != 0) {
                iCurStep = iCurStep + 1;
                card.show(cp, new Integer(++iCurStep).toString());
              }
              else card.show(cp, new Integer(++iCurStep).toString());
            }
            else {
              if (Value != null)
                sp[iErrPanel].erMsg.appendText(Value);
              else
                sp[iErrPanel].erMsg.appendText("Unknown error occured.");
              card.show(cp, new Integer(iErrPanel).toString());
            }

            // Display calibration form data
            if (iCalType == 0)
              sp[iCurStep].txtField.setText(sData);

            break;
          }

          case STEP2:
            if ((iCalType == 0) || (iCalType == 4)) {
              bShowmV = false;
            }
            if (iCalType != 0 && iCalType != 4) {
              // Types other than 0 and 4 require the buffer temperature. An empty entry re-shows
              // the same panel.
              sBufferTemp = sp[iCurStep].txtField.getText();
              if ((sBufferTemp == null) || (sBufferTemp.length() <= 0))
                card.show(cp, new Integer(iCurStep).toString());
              else
                card.show(cp, new Integer(++iCurStep).toString());
            }
            
            // For air calibration this step is only reported to the server, and the reply is
            // ignored.
            if (iCalType == 4) 
              parseData(getData());
            break;

          case STEP3:
            card.show(cp, new Integer(++iCurStep).toString());
            break;

          case STEP4:
            // The next panel shows the live reading, so polling turns on only after a buffer value
            // is entered. An empty field keeps the same panel.
            sBufferValue1 = sp[iCurStep].txtField.getText();
            if ((sBufferValue1 == null) || (sBufferValue1.length() <= 0) )
              card.show(cp, new Integer(iCurStep).toString());
            else {
              card.show(cp, new Integer(++iCurStep).toString());
              bShowmV = true;
            }
            break;

          case STEP5: {
            // Polling stops here, as the cards that follow show no reading.
            bShowmV = false;
            // sBufferTemp is still null where output 1 skipped its card, and goes as "null".
            sFile = new StringBuffer(sFile).append("&BUFFER_TEMP=")
                                           .append(URLEncoder.encode(String.valueOf(sBufferTemp)))
                                           .append("&BUFFER_VALUE1=")
                                           .append(URLEncoder.encode(sBufferValue1))
                                           .toString();
            // Write to file
            Hashtable ht = parseData(getData());

            Value = (String) ht.get("RESULT");

            if ((Value != null) && (Value.indexOf("OK") != -1))
              card.show(cp, new Integer(++iCurStep).toString());
            else {
              if (Value != null)
                sp[iErrPanel].erMsg.appendText(Value);
              else
                sp[iErrPanel].erMsg.appendText("Unknown error occured.");
              card.show(cp, new Integer(iErrPanel).toString());
            }
            break;
          }

          case STEP6:
            card.show(cp, new Integer(++iCurStep).toString());
            // Type 1 ends here. The window is closed and the buffer values are cleared, so they
            // are not reused.
            if (iCalType == 1) {
              CloseBrowserWindow();
          
              sBufferTemp = null;
              sBufferValue1 = null;
              sBufferValue2 = null;
            }
            break;

          case STEP7:
            sBufferValue2 = sp[iCurStep].txtField.getText();
            if ((sBufferValue2 == null) || (sBufferValue2.length() <= 0))
              card.show(cp, new Integer(iCurStep).toString());
            else {
              card.show(cp, new Integer(++iCurStep).toString());
              bShowmV = true;
            }
            break;

          case STEP8: {
            bShowmV = false;
            sFile = new StringBuffer(sFile).append("&BUFFER_TEMP=")
                                           .append(URLEncoder.encode(String.valueOf(sBufferTemp)))
                                           .append("&BUFFER_VALUE2=")
                                           .append(URLEncoder.encode(sBufferValue2))
                                           .toString();
            // Write to file
            Hashtable ht = parseData(getData());

            Value = (String) ht.get("RESULT");
            if ((Value != null) && (Value.indexOf("OK") != -1))
              card.show(cp, new Integer(++iCurStep).toString());
            else {
              if (Value != null)
                sp[iErrPanel].erMsg.appendText(Value);
              else
                sp[iErrPanel].erMsg.appendText("Unknown error occured.");
              card.show(cp, new Integer(iErrPanel).toString());
            }
            break;
          }

          case STEP9: {
            // Write to file
            Hashtable ht = parseData(getData());
            Value = (String) ht.get("RESULT");
            if ((Value != null) && (Value.indexOf("OK") != -1))
              card.show(cp, new Integer(++iCurStep).toString());
            else {
              if (Value != null)
                sp[iErrPanel].erMsg.appendText(Value);
              else
                sp[iErrPanel].erMsg.appendText("Unknown error occured.");
              card.show(cp, new Integer(iErrPanel).toString());
            }
            // The buffers are cleared whether the final request succeeded or failed.
            sBufferTemp = null;
            sBufferValue1 = null;
            sBufferValue2 = null;
            break;
          }
        }
      }
    }
    // Cancel or Close the Browser window
    else if (o.equals("Cancel") || o.equals("Close")) {
      if (iCalType == 1 || iCalType == 2 || iCalType == 4) { 
        boolean bSend = true;
        if (iOutput == 8) {                         // 4-20mA calibration
          // For 4-20mA output, Cancel sends nothing, but Close still sends the request.
          if (o.equals("Cancel")) bSend = false;
          sFile = new StringBuffer(sFile).append("&OUTPUT_420_NUM=")
                                         .append(getParameter("Out420Num"))
                                         .append("&OUTPUT_420_TYPE=")
                                         .append(getParameter("Out420Type"))
                                          .toString();  
        }
        else if (iCalType == 4)  {
          // Cancel air Calibration step
          sFile = new StringBuffer(String.valueOf(sCommand)).append("?OUTPOUT=")
                                            .append(new Integer(iOutput).toString())
                                            .append("&CALTYPE=4&STEP=2&")
                                            .append("SENNUM=")
                                            .append(new Integer(iSensorNumber).toString())
                                            .toString();
        }
        else  // Cancel button clicked: the cancel step replaces the current one
          sFile = new StringBuffer(sFile.substring(0, sFile.indexOf("&STEP=")))
                                         .append("&STEP=")
                                         .append(new Integer(iMaxStep-1).toString())
                                         .append(sFile.substring(sFile.indexOf("&SENNUM=")))
                                         .toString();
        if (bSend) {
          // Write to file
          parseData(getData());
        }
      }

      this.CloseBrowserWindow();
    }
    // Returning false leaves the event unhandled, so AWT passes it on to the parent container.
    return false;
  }

  private void delay(int msecs) {
       // An interrupt only ends the sleep early.
       try { Thread.sleep(msecs);} catch (InterruptedException e ) {}
  }

  public String getAppletInfo() {
    return new StringBuffer("Calibration Applet(")
                  .append(getParameter("name"))
                  .append(") by Alex Sample")
                  .toString();
  }

  // Read data from file or CGI program
  public synchronized String getData() {
    InputStream is = null;       
    String  str = "";
    try {
      URL url = new URL(getURL(sFile));
      try {
        is = url.openStream();

        byte[] tmp = new byte[4096];
        int n;

        // Read the whole response into the string
        while ((n = is.read(tmp)) != -1) {
          String s = new String(tmp, 0, n);
          str = new StringBuffer(str).append(s).toString();
        }
        return str;
      }    
      catch (Exception e) {
        str = e.toString();
      } 
    }

    catch (MalformedURLException ex) {
      // URL error
       str = ex.toString();
    }

    finally {
      if (is != null)
        try {
          is.close();
        } catch (Exception e1) { }
    }
    return str;
  }

  private String getURL(String f) {
    // Get the applet code base
    String codebase = getCodeBase().toString();
    if (f != null)  {
      // Drop the trailing slash and append the file path
      codebase  =  new StringBuffer(codebase.substring(0, (codebase.length() - 1))) 
                         .append(f)
                         .toString();
    }
    
    // Return the new file url
    return codebase;
  }

  public void init() {
    sCalType = getParameter("CalType");
    if (sCalType != null) iCalType = new Integer(sCalType).intValue();

    // Types 0, 4 and 5 have 2 steps, type 1 has 6 and type 2 has 9. Any other type leaves iMaxStep
    // at 0, and then no step panels are built.
    if ((iCalType == 0) || (iCalType == 4) || (iCalType == 5)) {
      iMaxStep = 2;
      if (iCalType == 0 || iCalType == 4) bShowmV = true;
    }
    else if (iCalType == 1) iMaxStep = 6;
    else if (iCalType == 2) iMaxStep = 9;

    // The error panel is the extra card at index iMaxStep, since sp and the button arrays hold
    // iMaxStep+1 entries.
    iErrPanel = iMaxStep;

    sOutput = getParameter("Output");       // Calibration Output
    if (sOutput != null) iOutput = new Integer(sOutput).intValue();

    if ((iOutput >= 0 && iOutput <= 7) || (iOutput == 10) || (iOutput == 11)) {
      sOutput = getParameter("sensor_name"); 
      // Sensor outputs need the sensor_num parameter. A missing value makes the Integer
      // constructor throw NumberFormatException.
      iSensorNumber = new Integer(getParameter("sensor_num")).intValue();
    }
    else if (iOutput == 8)
      sOutput = "4-20mA Output.";

    sRawMilliVolt = getParameter("mVTag");  // millivolt parameter
    // Without mVTag the reading key is derived from the sensor name. For example, "pH1" gives
    // "pH1Raw".
    if (sRawMilliVolt == null)
      sRawMilliVolt = new StringBuffer(String.valueOf(sOutput))
                                 .append("Raw")
                                 .toString();
 
    // Make panel for calibration
    makeCalibPanel();

     // Query string containing the calibration variables
    sQuery = new StringBuffer("?FileName=")
                 .append(getParameter("FileName"))   // Applet variable FileName
                 .append("&FileTag=")
                 .append(getParameter("FileTag"))    // Applet variable FileTag
                 .append("&mVTag=")
                 .append(getParameter("mVTag"))      // Millivolt raw variable
                 .append("&Output=")
                 .append(getParameter("Output"))     // Calibration Output
                 .append("&OutputName=")
                 .append(getParameter("OutputName"))
                 .append("&temp_unit=")
                 .append(getParameter("temp_unit"))  // Temperature unit
                 .append("&sensor_unit=")
                 .append(getParameter("sensor_unit"))
                 .append("&sensor_name=")            // Sensor name
                 .append(getParameter("sensor_name"))
                 .append("&sensor_num=")
                 .append(getParameter("sensor_num"))
                 .toString(); 

    // Retrieve the calibration file name first
    sCommand = getParameter("FileName");
    
    // Air calibration on outputs 2 and 3 sends STEP=0 at load and then moves iAircalStep to 1, so
    // the first Continue sends STEP=1. Other outputs send STEP=0 first.
    if (iCalType == 4 && (iOutput == 2 || iOutput == 3)) {
      // Check command variable and assign default cgi program
      if (sCommand == null) sCommand = "/app_dd_Calib.txt";
  
      // Append query to the file
      sFile = new StringBuffer(sCommand).append("?OUTPOUT=")
                                        .append(new Integer(iOutput).toString())
                                        .append("&CALTYPE=4&STEP=0")
                                        .append("&SENNUM=")
                                        .append(new Integer(iSensorNumber).toString())
                                        .toString();

      parseData(getData());
      iAircalStep += 1;
    }
  }

  // Make Button Panels
  public void makeButtonPanels() {

    // Allocate space for buttons and make each of them
    cmdb = new Button[iMaxStep+1];
    cmdc = new Button[iMaxStep+1];
    // The labels must stay "Continue" and "Cancel", because action() compares the event argument
    // with them. There is one pair per card, including the error panel.
    for (int i = 0; i < iMaxStep+1; i++) cmdb[i] = new Button("Continue");
    for (int i = 0; i < iMaxStep+1; i++) cmdc[i] = new Button("Cancel");

    // Allocate space for panels and make each of them
    bp = new bpanel[iMaxStep+1];
    for (int i = 0; i < iMaxStep+1; i++) bp[i] = new bpanel();

    // Add buttons to its respective panels
    for (int i = 0; i < iMaxStep+1; i++) {
      bp[i].add(cmdb[i]);
      bp[i].add(cmdc[i]);
    }
  }

  // Make Main Calib Panel
  public void makeCalibPanel() {
    // Set card layout manager to that panel
    cp.setLayout(card);
    cp.setBackground(Color.white);
    
    // set border layout manger to applet
    setLayout(new BorderLayout());
    
    // Make panels for each step
    if (iMaxStep > 0)
      makeStepPanels();

    // Add calibration panel to applet
    this.add(cp, "Center");
  }

  // Make step Panels
  public void makeStepPanels() {

    // For output 8 these slots carry Out420Num and Out420Type instead of units. The chosen
    // parameter must be present, or the String constructor throws NullPointerException.
    String Temp = new String(iOutput == 8 ? getParameter("Out420Num") : getParameter("temp_unit"));
    String Volt = new String(iOutput == 8 ? getParameter("Out420Type") : getParameter("sensor_unit"));
   
    // Make  button panels
    makeButtonPanels(); 

    // Allocate for calib steps
    sp = new spanel[iMaxStep+1];

    // Make each panels
    for (int i = 0; i < iMaxStep+1; i++) 
      sp[i] = new spanel(iCalType, i+1, bp[i], iOutput, Temp, Volt, sOutput); 

    // Add spanels to card layout
    for (int i = 0; i < iMaxStep+1; i++)
      cp.add(new Integer(i).toString(), sp[i]);
  }

  // user method to paint applet background 
  public void paint(Graphics g) {
    g.setColor(Color.white);
    // Two nested frames inset by 1 and 4 pixels. On a 200x100 applet they are 197x97 at (1,1) and
    // 192x92 at (4,4).
    g.draw3DRect(1, 1, getSize().width-3, getSize().height-3, true);
    g.draw3DRect(4, 4, getSize().width-8, getSize().height-8, true);
  }

  /*
   * Method Name : parseData(String str)
   * Description : Parse the contents in the form of name=value into a hash table 
   */
  public static Hashtable parseData(String str) {

    Hashtable hash = new Hashtable();

    // The tokenizer returns the ';' and '=' delimiters as tokens, so each pair is read as key,
    // '=', value, ';'. Example: "RESULT=OK;mV=12" gives {RESULT=OK, mV=12}. A later duplicate key
    // replaces the earlier value.
    StringTokenizer st = new StringTokenizer(str, ";=", true);

    while (st.hasMoreElements()) {
      Object key = null;
      Object value = null;

      key = st.nextToken();
      if (key != null) {
        if (st.hasMoreElements() && st.nextToken().equals("=")) {
          // A value is empty at the end or before a ';'.
          value = st.hasMoreElements() ? st.nextToken() : "";
          if (value.equals(";")) value = "";
          else if (st.hasMoreElements())
            st.nextToken(); // consume ';' delimiter
        }
        else {
          // A key not followed by '=' is stored as an empty key with an empty value, so the entry
          // never carries a null value into the Hashtable. The token read after it was its ';'.
          key = new String("");
          value = new String("");
        }
        hash.put(key, value);
      }
    }
    return hash;
  }

  // Refresh the mV reading shown on the current step panel
  public void refreshData() {

    sData = (String) parseData(getData()).get(sRawMilliVolt);
    // These are substring tests, not equality. A reading holding either pattern is shown as text
    // instead of a number.
    if ((sData != null) && (sData.indexOf("-1000000") != -1))
      sData = "INVALID";
    else if  ((sData != null) && (sData.indexOf("-1000001") != -1))
      sData =  "N/A";

    // Display on appropriate step
    if (((iCalType == 0) || (iCalType == 4)) && (iCurStep == STEP1) || (iCurStep  == STEP2) ||
        (iCalType == 1 && iCurStep  == STEP5) || 
        (iCalType == 2 && (iCurStep  == STEP5 || iCurStep == STEP8))) {
      sp[iCurStep].lblMvValue.validate();
      sp[iCurStep].lblMvValue.setText(new  StringBuffer(" ").append(sData).toString());
      sp[iCurStep].lblMvValue.repaint();
    }
  }

  // Poll the mV reading while it is shown
  public void run() {
    Thread current = Thread.currentThread();
    // The loop ends once stop() or start() replaces dataThread. It polls every 5 seconds while a
    // reading is shown and checks the flag every 100 ms otherwise.
    while (dataThread == current) {
      System.gc();
      System.runFinalization();
      // Check if thread must show or hide data
      if (bShowmV) {
        // This overwrites the shared sFile, which action() rebuilds before each request, so the
        // two never run at once.
        synchronized (this) {
          sFile = getParameter("FileTag");
          if (sFile != null) refreshData();
        }
        // Give a delay of 5 seconds
        delay(5000); 
      }
      else
        delay(100);
    }
  }
  
 /*
  * Method Name : start()  
  * Method Description : Starts the thread that polls the mV reading.
  */
  public void start() {

    // Make sure current thread is not running -- the applet thread
    if (dataThread != null) {
      dataThread.stop();
      dataThread = null;
    }
    if (dataThread == null) {
      dataThread = new Thread(this, "Calibration");
      dataThread.start();
    }
  }
  
  public void stop() {
    // run() ends its loop once dataThread no longer refers to it.
    dataThread = null;
  }

}
