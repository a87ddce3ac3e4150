import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class graph extends Applet implements Runnable
{
    //variables for html code
    private String file = new String("");
    private String vurl = new String("");
    private String data, defaultMessage = " ";
    private String STimeFrame;
    private String dateString, dateString2, dateString3;
    private long TIMET;
    private byte PERIOD, SCALE;
    private float MIN, MAX;
    private short DMin, DMax;
    private double RngMin, RngMax;     //range min and max for the current y axis scale
    private int COUNTT, TimeFrame;
    private long MinusTime, StartingDate; //date points from which to draw dates
    private double TFDiv, TFMult; //variables to correctly draw data depending on which button is clicked ('hour', 'day', etc)
    private int NewDMax, NewDMin;      //to limit the amount of data out of bounds of scale
    private float Range, TRange, YPointsPerPixel, XPointsPerPixel; //This point values are relative to a scale
    private boolean DatToDisp = true;
    short[] DataChannel = new short [9232];
    int[] MidArray = new int [9250];
    float[] FloatArray = new float [2];
    long[] LongArray = new long [1];
    int[] YAxis = new int [400];
    int[] XAxis = new int [400];
    short [] HdrBytes = new short [9250];
    private int NewCOUNT;
    private double ZMin, ZMax, ZRange;
    private Thread me = null;
    private String Invalid = "I";
    private int InvalidValue = -32768;
    //variables for array data
    final int max_array = 4617;
    private String my_data;
    private int[] my_array;
    private boolean ThereIsData = false;
    private int delay;
    double x_val;  // epoch milliseconds need a double's precision
    float y_val;
    String Units;  // Units parameter
    SimpleDateFormat formatter;
    Thread runner;
    //	[ For graph image to JPEG converter ] -------------------------------------------------
    private BufferedImage 		graph_image;		// variable used to get image data and convert it to JPEG.
    private Graphics		gBuffer;		// off-screen buffer for graphics operations.
    //	[ For streaming socket connection ] -------------------------------------------------
    private Socket stream_soc         		= null;	// socket for stream connection
    private DataInputStream stream_in 		= null;	// input stream.
    private DataOutputStream stream_out 	= null;	// output stream.
    private int			preamble_size;  		// holds the size of the preamble string.
    private int			postamble_size;			// holds the size of the postamble string.
    private int			message_size;				// holds the size of the message string.
    private String	preamble_string;	// string for preamble.
    private String	postamble_string;	// string for postamble.
    private String	message_string;	// string for message.
    ByteArrayOutputStream graph_image_stream;
    //	[ For connection to server ] -------------------------------------------------
    String HostAddr;		// string to hold host address.
    int    HostPort;		// integer to hold port number.
    String graph_image_name;	// string to hold name of graph image file.
    //	[ For Export Graph Button ] ---------------------------------------------------
    int    x1_exbtn     = 516;	// x1-coordinate of export button
    int    y1_exbtn     = 255;	// y1-coordinate of export button
    int    w_exbtn      =  78;	// width of export button
    int    h_exbtn      =  16;	// height of export button
    int    x2_exbtn;    			// x2-coordinate of export button
    int    y2_exbtn;    			// y2-coordinate of export button
    //	[ For Coordinates Box ] ---------------------------------------------------
    int    x_coord_rect =  418;	// x-coordinate of coordinates box
    int    y_coord_rect =  2;		// y-coordinate of coordinates box
    int    w_coord_rect =  180;	// box width of coordinates box
    int    h_coord_rect =  19;	// box height of coordinates box
    boolean NoCoordinates = false;
    //	[ For image background color ] ---------------------------------------------------
    Color back_color;			// to hold background image color.
    /* ----------------------------------------------------------------------------------
     * Purpose:  To attempt to connect to port on V-Server.
     * Input:    Host address, port number.
     * Output:   Boolean result (successful == true, unsuccessful == false)
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    private boolean ConnectToServer(String host, int port)
    {
        //	[ Open stream socket to be able to send and receive data ] ---------------------------------------------
        System.out.println("Establishing connection. Please wait ...");
        // A socket left from an earlier export must not count as this connection.
        stream_soc = null;
        try
        {
            stream_soc = new Socket(host, port);
            System.out.println("Connected: " + stream_soc);

            try
            {
                if (stream_soc != null)
                {
                    stream_in  = new DataInputStream(stream_soc.getInputStream());
                    stream_out = new DataOutputStream(stream_soc.getOutputStream());
                }
            }
            catch (IOException ioexception)
            {
                System.out.println("Unexpected exception: " + ioexception.getMessage());
            }
        }

        catch (UnknownHostException unknownhostexception)
        {
            System.out.println("Host unknown: " + unknownhostexception.getMessage());
        }

        catch (IOException ioexception)
        {
            System.out.println("Unexpected exception: " + ioexception.getMessage());
        }

        // Returns true whenever stream_soc is non-null after the attempt, even if opening the data
        // streams threw.
        if (stream_soc != null)
            return true;
        else
            return false;
    }
    /* ------------------------------------------------------------------------------------
     * Purpose:  Converts image to JPEG for use with streaming control.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    private void convertImageToJPEG()
    {
        try
        {
            try
            {
                graph_image_stream = new ByteArrayOutputStream();
                JPEGImageEncoder encoder =
                        JPEGCodec.createJPEGEncoder(graph_image_stream);
                encoder.encode(graph_image);
                // On an encoder failure this line is skipped, so message_size keeps its previous
                // value.
                message_size = graph_image_stream.size();
            }
            catch (IOException e)
            {
                System.out.println("JPEG IOException");
            }
        }
        catch (ImageFormatException e)
        {
            System.out.println("JPEG ImageFormatException");
        }
    }
    /* ---------------------------------------------------------------------------------------
     * Purpose:  Displays image model on the screen.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * --------------------------------------------------------------------------------------- */
    private void displayImage()
    {
        try
        {
            // Build the full address of the exported image
            URL url = new URL(getURL(graph_image_name));
            // call the appletContext's show document function
            getAppletContext().showDocument(url, "_blank");
        }
        catch (MalformedURLException e)
        {
            showStatus(e.toString());
        }
    }
    /* ----------------------------------------------------------------------------------
     * Purpose:  Draws export button onto graph.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    public void drawExportButton()
    {
        gBuffer.setColor(Color.red);
        gBuffer.fill3DRect(x1_exbtn, y1_exbtn, w_exbtn, h_exbtn, true);
        Font f_exb = new Font("Arial", Font.BOLD, 11);
        gBuffer.setFont(f_exb);
        gBuffer.setColor(Color.white);
        gBuffer.drawString("Export Graph", 520, 267);
    }
    /* ---------------------------------------------------------------------------------------
     * Purpose:  Erases coordinates.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * --------------------------------------------------------------------------------------- */
    private void eraseCoordinates()
    {
        gBuffer.setColor(back_color);
        // Matches the area mouseMove clears and draws, so the readout is fully removed.
        gBuffer.fillRect(x_coord_rect, y_coord_rect, w_coord_rect, (h_coord_rect + 5));
        repaint();
    }
    /* ----------------------------------------------------------------------------------
     * Purpose:  Erases export button from graph.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    public void eraseExportButton()
    {
        gBuffer.setColor(back_color);
        gBuffer.fillRect(x1_exbtn - 1, y1_exbtn - 1, w_exbtn, h_exbtn + 1);
        repaint();
    }
    /* ---------------------------------------------------------------------------------------
     * Purpose:  To get the (x,y) coordinate values.
     * Input:    (int) x coordinate, (int) y coordinate
     * Output:   Sets x_val (time) and y_val (data value).
     * Remarks:  None.
     * --------------------------------------------------------------------------------------- */
    private void find_xy_values(int x, int y) {
        // Outside the x range only x_val is set, and y_val keeps its previous value. mouseMove
        // tests x_val first.
        if ((x < 50)||(x > 554)){
            x_val = -1;
            return;
        }
        // Index 0 is the newest sample at x 554, and indexes grow leftward. dc counts kept samples
        // from the right edge.
        int dc = (int) ((554 - x) / TFMult);
        try{
            switch (TimeFrame){
                case 60:
                    // One-minute samples. For example, x 494 with TFMult 8.4 gives 60/8.4 ≈ 7.14
                    // steps, about 428,571 ms before TIMET.
                    x_val = TIMET - ((554 - x) / TFMult * 60000.0);
                    break;
                case 1:
                    // Ten-minute samples at 3.5 px each, so every pixel is 600000/3.5 ms.
                    x_val = TIMET - ((554 - x) / TFMult * 600000.0);
                    break;
                case 7:
                case 14:
                case 32:
                    // Each pixel is one kept sample standing for TFDiv ten-minute samples. For
                    // example, TimeFrame 7 and x 454 give 100 × 2 × 600000 = 120,000,000 ms before
                    // TIMET.
                    x_val = TIMET - ((554 - x)*TFDiv * 600000.0);
                    break;
            }
            // -1401 marks a point past the kept data. It sits just under the -1400 limit that
            // mouseMove accepts.
            if(dc > NewCOUNT)
                y_val = -1401; //technically -1400 is valid, we have to jump up a number to use -1401
            else{
                y_val= DataChannel[dc];
                // Raw values are scaled by 10^SCALE. For example, 2345 with SCALE -2 reads 23.45.
                y_val = (float)(y_val*Math.pow(10.0,SCALE));
            }
        } catch (Exception e){
            // Any exception, such as an index past the array, sets both values to -1, which
            // mouseMove shows as invalid.
            y_val = -1;//normal times will never be this period so we'll test on it
            x_val = -1;
        }
    }
    public String getAppletInfo()
    {
        return "Draws graphs for channels of WebMaster data.";
    }
    /**
     * Reads the binary channel data from vurl into HdrBytes.
     * Returns the number of bytes read, or -1 if none were read.
     */
    public synchronized int getData()
    {
        // Stays -1 only when not a single byte was read.
        int dcount = -1; // byte count


        try {
            URL url = new URL(vurl);

            System.out.println("My applet path was " + vurl);
            System.out.println("I got my path: " + url);

            try {
                url.openConnection();

                // Get the URL, this gets the stream
                InputStream urlStream = url.openStream();
                DataInputStream dataStream = new DataInputStream(urlStream);

                System.out.println("I got my input stream");
                System.out.println("I got my path: full header");

                try {
                    int count = 0;
                    COUNTT = 9250;
                    // Reads at most 9250 bytes. An EOF ends the loop early, and dcount keeps the
                    // number read so far.
                    while (count < COUNTT) {
                        HdrBytes[count] = (short) (dataStream.readUnsignedByte() & 0xFF);
                        dcount = ++count;
                    }
                    System.out.println("dcount: " + dcount);
                } catch (IOException e) {
                    // EOF or a read error: either way the streams are closed below.
                    System.out.println(e.toString());
                }

                try {
                    if (urlStream != null) {
                        urlStream.close();

                    }
                } catch (IOException e) {
                    System.out.println("Unable to input stream:");
                    e.printStackTrace();

                }

                try {
                    dataStream.close();
                } catch (Exception e) {
                    System.out.println("Unable to close data input stream:");
                    e.printStackTrace();

                }
            } catch (IOException e) {
                System.out.println("Unable to open url stream");
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            System.out.println("MalformedURLException");
            e.printStackTrace();
        }

        return dcount;
    }

    private String getURL(String new_file) {
        String full_url = getCodeBase().toString();
        if (new_file != null)
        {
            // Drops the code base's trailing slash because new_file starts with one. For example,
            // "base/" plus "/x.bin" gives "base/x.bin". A null name returns the code base
            // unchanged.
            String short_url = full_url.substring(0, full_url.length()-1);
            full_url = short_url + new_file;
        }
        return full_url;
    }

    public void init()
    {
        // Must run first: it creates gBuffer and back_color, which later drawing and event
        // handlers use.
        init_graph_export();
        //	[ Get host address information ] -----------------------------------------------------
        URL url = getCodeBase();
        HostAddr = url.getHost();
        HostPort = url.getPort();
        // URL.getPort returns -1 when the code base names no port, so the HTTP default of 80 is
        // used.
        if (HostPort <= 0) HostPort = 80;
        System.out.println("Host IP Address" + ":" + HostAddr + "\n" + "Port"
                + ": " + HostPort);


        my_array = new int[max_array];
        STimeFrame = getParameter("TimeSelection");
        if (STimeFrame == null) //default to 1 hour
            STimeFrame = "60";
        // A non-numeric TimeSelection throws NumberFormatException here.
        TimeFrame = Integer.valueOf(STimeFrame).intValue();

        file = getParameter("ChannelData");  //This gets the binary url
        vurl = getURL(file);
        // The data flows in as an HTTP stream, so try up to three times,
        // waiting between attempts, until enough bytes have arrived.
        for (int i = 0; i < 3; i++) {
            // Up to three attempts. The 3 s wait also follows the last failed attempt.
            if (!ThereIsData) {
                int received = getData();
                System.out.println("Data received count:" + received);

                // A short read still counts if it passed 20 bytes. Bytes past the read stay as
                // they were in HdrBytes.
                if (received > 20) {
                    //data is in, parse it now
                    ThereIsData = true;
                    System.out.println("URL for data:" + file);
                    parse_bin_data();
                    break;
                }
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                }
            }
        }



        // TIMET stays 0 unless parse_bin_data ran, so scaling, decimation and the time-step setup
        // are skipped when no data arrived, and there is nothing to display.
        if (TIMET != 0) { // Gone through array processing if TIMET != 0
        init_array();

        System.out.println("parsed binary data complete");
        Range= DMax - DMin;
        if(COUNTT < 1) DatToDisp = false;
        // -32768 in either bound marks the header range as unusable. Zeroing both also stops run()
        // from drawing points, because it requires both to be nonzero.
        if ((DMin == InvalidValue) || (DMax == InvalidValue)) {
            DMin = 0;
            DMax = 0;
            DatToDisp = false;  // If the range is set to invalid, then there is nothing to display
            System.out.println("DMin and/or DMax is invalid");
        } else {
            if (DMin==DMax){
                // Widens a flat range. With a negative SCALE, 10^SCALE and 20^SCALE fall below 1
                // and cast to 0, so nothing changes, which the next check catches.
                DMin += -(short) (Math.pow(10,SCALE));
                DMax += (short) (Math.pow(20,SCALE));
                if(DMin==DMax){
                    // 1^SCALE is always 1, so DMin drops by 10. DMax grows by 10/2^SCALE. For
                    // example, SCALE -1 with DMin = DMax = 50 gives 40 and 70.
                    DMin=(short)(DMin - 10.0/(Math.pow(1,SCALE)));
                    DMax=(short)(DMax + 10.0/(Math.pow(2,SCALE)));
                }
            } else{

                // Margins of 2% below and 3% above, truncated by the short cast. For example,
                // 100..200 becomes 98..203.
                DMin = (short) (DMin-(Range*0.02)); //for margin
                DMax = (short) (DMax+(Range*0.03)); //for margin
            }
        }

        float scaledSpan = 0.0F;
        boolean scaleIt = true;
        // Always runs at least once. Each pass widens the raw span by 6 until the scaled span
        // reaches 4.0 (top label over 999) or 0.04. For example, SCALE -2 with 98..203 needs one
        // pass and gives 94..205.
        while (scaleIt){  // widen the range until it is large enough to label
            RngMax = DMax*Math.pow(10,SCALE);
            if(RngMax > 999.0){
                DMax+=2;
                DMin+=-4;
                scaledSpan=(float)((DMax-DMin)*Math.pow(10,SCALE));
                if(scaledSpan >= 4.0F) scaleIt=false;
            } else{
                DMax+=2;
                DMin+=-4;
                scaledSpan=(float)((DMax-DMin)*Math.pow(10,SCALE));
                if(scaledSpan  >= 0.04)scaleIt=false; // smaller ranges are shown with decimal places
            }
        }

        Range= DMax - DMin;

        // The plot is 200 pixels tall (y 25 to 225), so a sample at DMax lands on y 25 and one at
        // DMin on y 225.
        YPointsPerPixel=Range/200f;
        TRange=COUNTT;

        XPointsPerPixel =TRange/400f;

        System.out.println(TIMET +" is TIMET");

        System.out.println("TimeFrame= " + TimeFrame);

        // A TimeFrame that matches no case leaves NewCOUNT at 0 and TFDiv at 0.
        TFMult = 1;  //defaults for scale
        switch (TimeFrame)  //sets the data step and the time between date labels
        {
            /*
   TimeFrame comes from the TimeSelection parameter (the button selected by the user, like 'hour', 'day', etc).
   Dates are drawn at TIMET, TIMET-MinusTime and (TIMET-MinusTime)-MinusTime.
   */


            case 60://all graphs which display MM/dd/yy hh:mm go in here
            {
                NewCOUNT=COUNTT;
                // A full hour of one-minute samples spans the plot width: 60 × 8.4 = 504 px, from
                // x 554 to 50.
                TFMult = 8.4;  //how much space mult btw data points
                TFDiv = 1;  //data rate displayed dps 1=every single point
                StartingDate = TIMET - 1*60000;  //position at start of plot
                // 2 × 15 × 60000 = 1,800,000 ms, so the labels read now, minus 30 min and minus 60
                // min.
                MinusTime=(long)(TFDiv*2*15*60000);  //half hour between date labels
                System.out.println(NewCOUNT+" IS NEWCOUNT in case 60");
                break;
            }
            case 1://24 hour
            {
                // 144 ten-minute samples × 3.5 px = 504 px, the full width. This is why NewCOUNT
                // is capped at 144.
                TFMult=3.5;
                TFDiv = 1; //make use of every data point
                StartingDate = TIMET - 1*60000*24;  //posn of starting point of plot
                // 12 × 60 × 60000 = 43,200,000 ms between the three labels.
                MinusTime=(long)(12*TFDiv*60*60000);  //every 12 hours
                if(COUNTT > 144) NewCOUNT=144;
                else NewCOUNT=COUNTT;
                System.out.println(NewCOUNT+" IS NEWCOUNT in case 1");
                break;
            }
            case 7:
            {
                TFDiv = 2; //change number of data points made use of to 1 every 2 data points
                // 604,800,000 ms / 2 = 3.5 days per label step. The product still fits an int.
                MinusTime=7*24*60*60000/2;
                // At one pixel per kept sample, 503 points end at x 51, just right of the y axis.
                // 1007/2 also gives 503.
                if(COUNTT > 1007) NewCOUNT=503;
                else NewCOUNT=(int)(COUNTT/TFDiv);
                System.out.println(NewCOUNT+" IS NEWCOUNT in case 7");
                break;
            }
            case 14:
            {
                TFDiv = 4; //change number of data points made use of to 1 every 4 data points
                // The leading long cast makes the product long. For 14 this is 7 days =
                // 604,800,000 ms.
                MinusTime=(long)(TimeFrame/2)*24*60*60000; //half the time frame gives the proper interval btw labels
                // 2015/4 gives the same 503-point cap as the 7-day case.
                if(COUNTT > 2015) NewCOUNT=503;
                else NewCOUNT=(int)(COUNTT/TFDiv);
                System.out.println(NewCOUNT+" IS NEWCOUNT in case 14");
                break;
            }
            case 32:
            {
                TFDiv = 9.15; //make use of about 1 of every 9 data points
                MinusTime=(long)(TimeFrame/2)*24*60*60000;
                // Uncapped. The largest count boundedCount allows, 4614, gives (int)(4614/9.15) =
                // 504.
                NewCOUNT=(int)(COUNTT/TFDiv);
                System.out.println(NewCOUNT+" IS NEWCOUNT in case 32");
                break;
            }
        }

        // NewCOUNT is the last kept index, so it must stand for a real sample, below COUNTT.
        if (NewCOUNT > 0 && (int)(NewCOUNT*TFDiv) >= COUNTT) NewCOUNT--;

        // Compacts the kept samples 0..NewCOUNT in place, NewCOUNT included, since run() and
        // find_xy_values read DataChannel[NewCOUNT]. This is only correct in ascending order: j =
        // (int)(i*TFDiv) is never less than i, so each source has not yet been overwritten. With
        // TFDiv 9.15, i = 1, 2, 3 read j = 9, 18, 27.
        for(int i=0; i<=NewCOUNT; i++)
        {
            int j=(int)(i*TFDiv);
            DataChannel[i]=DataChannel[j];
        }
    }
    else DatToDisp = false;

    }
    /**
     * Purpose: To initialize the array that holds received data.
     * Input  : None.
     * Output : None.
     * Remarks: None.
     */
    private void init_array ()
    {
        for (int i = 0; i < max_array; ++i)
        {
            // -1 marks each of the 4617 slots as not yet filled.
            my_array[i] = -1;
        }
    }
    /**
    * Initialize image and switches.
    */
    public void init_graph_export()
    {
        //	[ Create the form preamble ] ---------------------------------------------
        preamble_string = new String("-----------------------------7d42bc6c000298\r\n");
        preamble_string += "Content-Disposition: form-data; name=\"FILE\"; filename=\"graph.jpg\"\r\n";
        preamble_string += "Content-Type: image/pjpeg\r\n\r\n";
        preamble_size = preamble_string.length();
        //	[ Create the form postamble ] --------------------------------------------
        postamble_string = new String("\r\n-----------------------------7d42bc6c000298\r\n");
        postamble_string += "Content-Disposition: form-data; name=\"BUTTON\"\r\n\r\n";
        postamble_string += "Export Graph\r\n";
        postamble_string += "-----------------------------7d42bc6c000298--\r\n";
        postamble_size = postamble_string.length();
        //	[ Create the form message ] ----------------------------------------------
        message_string = new String("My test message 1\r\n");
        message_string += "My test message 2\r\n";
        message_string += "My test message 3";
        // This length is replaced by the JPEG byte count in convertImageToJPEG before any send.
        message_size = message_string.length();
        //	[ Create the off-screen image and its graphics buffer ] --------------------------------------
        graph_image = new BufferedImage(this.size().width, this.size().height, BufferedImage.TYPE_INT_RGB);
        gBuffer = graph_image.getGraphics();
        //	[ Create the name of the returning image model ] -----------------------------
        graph_image_name = new String("/grex_datetime.jpg");
        //	[ Set coordinates of export button for mouse click detection ] ----------------
        x2_exbtn = x1_exbtn + w_exbtn;
        y2_exbtn = y1_exbtn + h_exbtn;
        back_color = new Color(223,223,223);
    }
    /* ----------------------------------------------------------------------------------
     * Purpose:  Mouse down clicked.  If mouse coordinates are in range of Export
     *           Graph button, process it.
     * Input:    Event, (int) x coordinate, (int) y coordinate
     * Output:   true
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    public synchronized boolean mouseDown(Event event, int x, int y)
    {
        eraseCoordinates();
        //	[ If mouse coordinates within Export Graph button then do ... ] ---------------
        if (onExportButton(x,y))
        {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            //	[ Connect to port on V-Server.
            if (ConnectToServer (HostAddr, HostPort))
            {
                // The image must be encoded before sendStream, which uses graph_image_stream and
                // message_size.
                convertImageToJPEG();
                sendStream();
            }
        }
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return(true);
    }
    /* ---------------------------------------------------------------------------------------
     * Purpose:  Mouse moved.
     * Input:    Event, (int) x coordinate, (int) y coordinate
     * Output:   true
     * Remarks:  None.
     * --------------------------------------------------------------------------------------- */
    public synchronized boolean mouseMove(Event event, int x, int y)
    {
        if (onExportButton(x,y))
            setCursor(new Cursor(Cursor.HAND_CURSOR));


        if (NoCoordinates == false)     // only display coordinates if not the 'no data' graph
        {
            find_xy_values(x, y);
            formatter = new SimpleDateFormat ("MM/dd/yy hh:mm a");
            SimpleTimeZone utc=new SimpleTimeZone(0,"UTC");
            formatter.setTimeZone(utc);

            gBuffer.setColor(back_color);
            // The extra 5 px clears text drawn at baseline y_coord_rect + h_coord_rect + 1,
            // including its descenders.
            gBuffer.fillRect(x_coord_rect, y_coord_rect, w_coord_rect, (h_coord_rect + 5));

            //	[ Draw "Coordinates" over coordinate display box. ] ---------------------------------------------
            gBuffer.setColor(Color.blue);
            Font f_coord = new Font("Arial", Font.PLAIN, 9);
            gBuffer.setFont(f_coord);
            gBuffer.drawString("Coordinates", (x_coord_rect+55), 9);
            gBuffer.setColor(Color.black);
            Font f_coord2 = new Font("Arial", Font.PLAIN, 10);
            gBuffer.setFont(f_coord2);
            // Only readings with x_val above -1 and y_val of at least -1400 print as coordinates.
            // Anything else prints the INVALID DATA text.
            if((x_val > -1) && (y_val >= -1400)){
                if (!onExportButton(x,y))
                    setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
                Date dateobject = new Date((long)x_val);
                String dateString = formatter.format(dateobject);
                gBuffer.setColor(Color.black);
                dateString = "( "+dateString+" , "+y_val+" "+Units+")";
                gBuffer.drawString(dateString, (x_coord_rect+1), (y_coord_rect+h_coord_rect+1));
            }else {
                if (!onExportButton(x,y))
                {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    gBuffer.setColor(Color.black);
                    gBuffer.drawString("   (        INVALID DATA        )  ", (x_coord_rect+1), (y_coord_rect+h_coord_rect+1));
                }
            }
            repaint();
        }


        return(true);
    }
    /* ----------------------------------------------------------------------------------
     * Purpose:  Checks to see if the coordinates of the mouse are on the export button.
     * Input:    (int) x coordinate, (int) y coordinate
     * Output:   Boolean result: true == on button, false == not on button.
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    private boolean onExportButton(int x, int y)
    {
        // Bounds are inclusive on both ends, so the hit area runs from x 516 to 594 and y 255 to
        // 271.
        if ((x >= x1_exbtn) && (x <= x2_exbtn) && (y >= y1_exbtn) && (y <= y2_exbtn))
            return (true);
        else
            return (false);
    }
    /**
     * Paint screen graphics.
     */
    public void paint(Graphics g)
    {
        // Actually paint the graphic
        g.drawImage(graph_image, 0, 0, this);
    }
    /**
     * Converts binary data to floats and
     * then puts the channel data into an int.
     */
    public void parse_bin_data()
    {
        int rcount = 0;
        // The count is read before the loop because it fixes hdrlen: 22 header bytes plus two per
        // sample, e.g. 100 samples give 222 bytes to walk.
        COUNTT = boundedCount( (HdrBytes[20+1]*256) + HdrBytes[20] );
        int hdrlen=20 + (COUNTT * 2) + 2;
        while (rcount < hdrlen)
        {
            switch (rcount)
            {
                case 0:
                    // The header starts with a little-endian 4-byte count of seconds, turned into
                    // milliseconds. For example, bytes 0x10 0x0E 0x00 0x00 give 3600 s, so TIMET
                    // is 3,600,000.
                    TIMET = ( (long) ( (HdrBytes[rcount+3]*16777216) + (HdrBytes[rcount+2]*65536) + (HdrBytes[rcount+1]*256) + HdrBytes[0]) ) * 1000;  //little-endian 4 byte seconds value, converted to milliseconds
                    System.out.println("TIMET= " + TIMET);
                    rcount += 4;
                    break;
                case 4:
                    PERIOD = (byte) HdrBytes[4];
                    System.out.println("PERIOD= " + PERIOD);
                    rcount += 1;
                    break;
                case 5:
                    SCALE = (byte) HdrBytes[5];
                    System.out.println("SCALE= " + SCALE);
                    // Skipping three bytes passes over bytes 6 and 7, so the next case to match is
                    // the 4-byte MIN at byte 8.
                    rcount += 3;
                    break;
                case 8:
                    MIN = ( (HdrBytes[rcount+3]*16777216) + (HdrBytes[rcount+2]*65536) + (HdrBytes[rcount+1]*256) + HdrBytes[rcount]);
                    System.out.println("MIN= " + MIN);
                    rcount += 4;
                    break;
                case 12:
                    MAX = ( (HdrBytes[rcount+3]*16777216) + (HdrBytes[rcount+2]*65536) + (HdrBytes[rcount+1]*256) + HdrBytes[rcount]);
                    System.out.println("MAX= " + MAX);
                    rcount += 4;
                    break;
                case 16:
                    // The short cast makes the 16-bit value signed. For example, low byte 0x00 and
                    // high byte 0x80 give -32768, which is InvalidValue.
                    DMin = ( (short) ( (HdrBytes[rcount+1]*256) + HdrBytes[rcount]) );
                    System.out.println("Dmin= " + DMin);
                    rcount += 2;
                    break;
                case 18:
                    DMax = ( (short) ( (HdrBytes[rcount+1]*256) + HdrBytes[rcount]) );
                    System.out.println("DMax= " + DMax);
                    rcount += 2;
                    break;
                case 20:
                    COUNTT = boundedCount( (HdrBytes[rcount+1]*256) + HdrBytes[rcount] );
                    System.out.println("COUNTT= " + COUNTT);
                    rcount += 2;
                    break;
                default:
                {
                    //THEN GET ALL THE DATA
                    int dcount = rcount/2-11;
                    // Samples start at byte 22, so byte offset 22 maps to index 0, 24 to 1, 26 to
                    // 2 (rcount/2 - 11).
                    DataChannel[dcount] = ( (short) ( (HdrBytes[rcount+1]*256) + HdrBytes[rcount]) );
                    rcount += 2;
                    break;
                }
            }

        }
    }
    /**
     * Limits a data point count to what the header buffer can hold.
     */
    private int boundedCount(int count)
    {
        // With the shown sizes the cap is min((9250-22)/2, 9231) = 4614. Then hdrlen is at most
        // 9250, the size of HdrBytes, and the run() lookahead at index NewCOUNT stays inside
        // DataChannel. A negative count becomes 0.
        int maxCount = Math.min((HdrBytes.length - 22) / 2, DataChannel.length - 1);
        if (count < 0) return 0;
        return Math.min(count, maxCount);
    }
    /**
     * Draw the graph into the off-screen buffer. Synchronized, like the mouse handlers, since all
     * of them set the color and font of gBuffer.
     */
    public synchronized void run()
    {
        Units = getParameter("Units");
        if (Units == null)
            Units = defaultMessage;
        // F or C gets the degree sign in front, so "F" reads as °F.
        if ((Units.equalsIgnoreCase("F")) || (Units.equalsIgnoreCase("C")))
            Units = '\u00b0' + Units;

        //  Fill the background
        gBuffer.setColor(back_color);
        gBuffer.fillRect(0, 0, this.size().width, this.size().height);
        gBuffer.setColor(Color.black);
        //Draw Border around window that was cleared
        gBuffer.drawRect(0,0, this.size().width - 2, this.size().height - 2);

        gBuffer.setColor(Color.black);
        gBuffer.drawString(Units, 15,15);


        //Draw in X Axes
        gBuffer.setColor(Color.black);
        gBuffer.drawLine(50, 225, 554, 225);
        //Grid Ruler For Y Axes
        for (int ticker=0; ticker<4; ++ticker)
        {
            gBuffer.drawLine(48,(50+(ticker*50)),52,(50+(ticker*50)));
            //these lines make a grid
            gBuffer.drawLine(48,(75+(ticker*50)),554,(75+(ticker*50)));
        }
        //draw in Y Axes
        gBuffer.drawLine(50, 25, 50, 225);
        //Grid Ruler For X Axes
        for (int ti=0; ti<11; ++ti){
            gBuffer.drawLine(50+(50*ti),223,50+(50*ti),227);
        }

        NewDMax = DMax;
        NewDMin = DMin;

        NumberFormat format = new DecimalFormat("#,##0.0");
        NumberFormat format2 = new DecimalFormat("#,##0.00");
        NumberFormat format3 = new DecimalFormat("#,##0.000");
        RngMin= DMin*Math.pow(10,SCALE);
        RngMax= DMax*Math.pow(10,SCALE);
        // calculates number of decimal places to display
        double RngMid=RngMax - ((RngMax-RngMin)/4);
        double RngMidMid=RngMax - (2*((RngMax-RngMin)/4));
        double RngMidMidMid=RngMax - (3*((RngMax-RngMin)/4));
        String SRngMid;
        String SRngMidMid;
        String SRngMidMidMid;
        String SRngMax;
        String SRngMin;
        // Decimal places shrink as the top label grows: none from 1000, one from 100, two from 10,
        // else three.
        if (RngMax>=1000.0) {
            SRngMid=Integer.toString((int)RngMid);
            SRngMidMid=Integer.toString((int)RngMidMid);
            SRngMidMidMid=Integer.toString((int)RngMidMidMid);
            SRngMax=Integer.toString((int)RngMax);
            SRngMin=Integer.toString((int)RngMin);
        } else {
            if (RngMax>=100.0){
                SRngMid=format.format(RngMid);
                SRngMidMid=format.format(RngMidMid);
                SRngMidMidMid=format.format(RngMidMidMid);
                SRngMax=format.format(RngMax);
                SRngMin=format.format(RngMin);
            }  else {
                if (RngMax>=10.0){
                    SRngMid=format2.format(RngMid);
                    SRngMidMid=format2.format(RngMidMid);
                    SRngMidMidMid=format2.format(RngMidMidMid);
                    SRngMax=format2.format(RngMax);
                    SRngMin=format2.format(RngMin);
                } else {
                    SRngMid=format3.format(RngMid);
                    SRngMidMid=format3.format(RngMidMid);
                    SRngMidMidMid=format3.format(RngMidMidMid);
                    SRngMax=format3.format(RngMax);
                    SRngMin=format3.format(RngMin);
                }
            }
        }
        // Label baselines sit 5 px below the grid lines at y 25, 75, 125, 175 and 225.
        gBuffer.drawString(SRngMax,4,30);
        gBuffer.drawString(SRngMid,4,80);
        gBuffer.drawString(SRngMidMid,4,130);
        gBuffer.drawString(SRngMidMidMid,4,180);
        gBuffer.drawString(SRngMin,4,230);

        Font f = new Font("Arial", Font.BOLD, 14);
        gBuffer.setFont(f);
        String cust_name = getParameter("CustName");
        if(cust_name == null)
            cust_name = defaultMessage;
        gBuffer.drawString(cust_name+" Data",250,15);

        Font f2 = new Font("Arial", Font.BOLD, 10);
        gBuffer.setFont(f2);
        gBuffer.setColor(Color.blue);

        if (DatToDisp)
        {
            if (TFDiv != 1)
            {
                int DMinNotZero = (DMin == 0)?0:1;
                int DMaxNotZero = (DMax == 0)?0:1;
                // Points are drawn only when neither DMin nor DMax is exactly 0.
                if ((DMinNotZero & DMaxNotZero) != 0)
                {
                    int COUNT = 0;
                    while(COUNT < NewCOUNT)
                    {
                        // 1 means the test passes and 0 means it fails, so the AND of all six is
                        // nonzero only when both points are valid and inside NewDMin..NewDMax.
                        int NextDataPointValid   = (DataChannel[COUNT + 1] <= InvalidValue)?0:1;
                        int DataPointValid       = (DataChannel[COUNT + 0] <= InvalidValue)?0:1;
                        int NextDataPointMax     = (DataChannel[COUNT + 1] >  NewDMax)?0:1;
                        int DataPointMax         = (DataChannel[COUNT + 0] >  NewDMax)?0:1;
                        int NextDataPointMin     = (DataChannel[COUNT + 1] <  NewDMin)?0:1;
                        int DataPointMin         = (DataChannel[COUNT + 0] <  NewDMin)?0:1;

                        if ((NextDataPointValid & DataPointValid & NextDataPointMax & DataPointMax & NextDataPointMin & DataPointMin) != 0)
                        {
                            // One pixel per kept sample, newest at x 554. y = 225 - (v -
                            // DMin)/YPointsPerPixel. For example, DMin 0 and DMax 400 give 2 per
                            // pixel, so v = 100 lands on y 175.
                            gBuffer.drawLine(554-COUNT, (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)),
                                    553-COUNT, (int)(225 - ((DataChannel[COUNT+1] - DMin) / YPointsPerPixel)));
                            COUNT += 1;
                        }
                        else
                        {
                            // When only the next point fails, a zero-length line marks the current
                            // point on its own.
                            if (((DataPointValid) & (DataPointMax & DataPointMin)) != 0)
                            {
                                gBuffer.drawLine(554-COUNT, (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)),
                                        554-COUNT, (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)));
                            }
                            else
                            {
                                // skip the point after an invalid one
                                COUNT += 1;
                            }
                            COUNT += 1;
                        }
                    }
                }


                formatter = new SimpleDateFormat ("MM/dd/yy");
                SimpleTimeZone utc=new SimpleTimeZone(0,"UTC");
                formatter.setTimeZone(utc);

                Date dateobject = new Date(TIMET);

                dateString = formatter.format(dateobject);

                // The three labels are TIMET, one MinusTime earlier and two MinusTime earlier.
                // They are drawn right, middle and left, all formatted in UTC.
                long TimeMinus1 = TIMET - MinusTime;
                Date dateobject2=new Date(TimeMinus1);

                dateString2 = formatter.format(dateobject2);

                long TimeMinus2 = TimeMinus1 - MinusTime;
                Date dateobject3=new Date(TimeMinus2);

                dateString3 = formatter.format(dateobject3);

                gBuffer.drawString("DATE:"+"MM/dd/yy",270,270);
                gBuffer.drawString(dateString,534,250);
                gBuffer.drawString(dateString2,280,250);
                gBuffer.drawString(dateString3,30,250);
            } else
            {
                int DMinNotZero = (DMin == 0)?0:1;
                int DMaxNotZero = (DMax == 0)?0:1;

                if ((DMinNotZero & DMaxNotZero) != 0)
                {
                    int COUNT = 0;
                    while(COUNT < NewCOUNT)
                    {
                        int NextDataPointValid   = (DataChannel[COUNT + 1] <= InvalidValue)?0:1;
                        int DataPointValid       = (DataChannel[COUNT + 0] <= InvalidValue)?0:1;
                        int NextDataPointMax     = (DataChannel[COUNT + 1] >  NewDMax)?0:1;
                        int DataPointMax         = (DataChannel[COUNT + 0] >  NewDMax)?0:1;
                        int NextDataPointMin     = (DataChannel[COUNT + 1] <  NewDMin)?0:1;
                        int DataPointMin         = (DataChannel[COUNT + 0] <  NewDMin)?0:1;

                        if ((NextDataPointValid & DataPointValid & NextDataPointMax & DataPointMax & NextDataPointMin & DataPointMin) != 0)
                        {
                            // Points are TFMult pixels apart. For TimeFrame 1, COUNT 10 runs from
                            // x 519 to 516, which is where COUNT 11 starts.
                            gBuffer.drawLine(554-((int)(COUNT*TFMult)), (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)),
                                    (554-((int)TFMult)-((int)(COUNT*TFMult))), (int)(225 - ((DataChannel[COUNT+1] - DMin) / YPointsPerPixel)));
                            COUNT += 1;
                        }
                        else
                        {
                            if (((DataPointValid) & (DataPointMax & DataPointMin)) != 0)
                            {
                                gBuffer.drawLine(554-((int)(COUNT*TFMult)), (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)),
                                        (554-((int)TFMult)-((int)(COUNT*TFMult))), (int)(225 - ((DataChannel[COUNT] - DMin) / YPointsPerPixel)));
                            }
                            else
                            {
                                // skip the point after an invalid one
                                COUNT += 1;
                            }

                            COUNT += 1;
                        }
                    }
                }

                formatter = new SimpleDateFormat ("MM/dd/yy hh:mm a");
                SimpleTimeZone utc=new SimpleTimeZone(0,"UTC");
                formatter.setTimeZone(utc);

                Date dateobject = new Date(TIMET);

                dateString = formatter.format(dateobject);

                long TimeMinus1 = TIMET - MinusTime;
                Date dateobject2=new Date(TimeMinus1);

                dateString2 = formatter.format(dateobject2);

                long TimeMinus2 = TimeMinus1 - MinusTime;
                Date dateobject3=new Date(TimeMinus2);

                dateString3 = formatter.format(dateobject3);

                gBuffer.drawString("DATE:"+"MM/dd/yy hh:mm",250,270);
                gBuffer.drawString(dateString,504,250);
                gBuffer.drawString(dateString2,257,250);
                gBuffer.drawString(dateString3,20,250);

            }
            NoCoordinates = false;
        } else
        {
            Font f3 = new Font("Arial", Font.BOLD, 24);
            gBuffer.setFont(f3);
            gBuffer.setColor(Color.red);
            gBuffer.drawString("THERE IS NO VALID DATA TO DISPLAY",60,150);
            NoCoordinates = true;
        } //	if (DatToDisp)

        // draws export button at end
        drawExportButton();
        repaint();

    }
    /* ----------------------------------------------------------------------------------
     * Purpose:  Send stream of data to server.
     * Input:    None.
     * Output:   None.
     * Remarks:  None.
     * ---------------------------------------------------------------------------------- */
    public void sendStream()
    {
        String my_string = new String("POST ");
        my_string += graph_image_name;
        my_string += " HTTP/1.1\r\n";
        my_string += "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, */*\r\n";
        my_string += "Referer: http://10.0.100.160";
        my_string += graph_image_name;
        my_string += "\r\n";
        my_string += "Accept-Language: en-us\r\n";
        my_string += "Content-Type: multipart/form-data; boundary=---------------------------7d42bc6c000298\r\n";
        my_string += "Accept-Encoding: gzip, deflate\r\n";
        my_string += "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; FunWebProducts-MyWay; .NET CLR 1.1.4322; .NET CLR 1.0.3705)\r\n";
        my_string += "Host: " + HostAddr + "\r\n";
        my_string += "Content-Length:";
        // message_size holds the JPEG byte count only after convertImageToJPEG, so it must run
        // first. String lengths equal byte counts here only because the form strings are ASCII.
        my_string += (preamble_size + postamble_size + message_size);
        my_string += "\r\n";
        my_string += "Connection: Keep-Alive\r\n";
        my_string += "Cache-Control: no-cache\r\n\r\n";
        System.out.println(my_string);

        //	[ copy the request header ] ---------------------------------------------------
        String	my_string2;
        String	reply_string;
        my_string2 = new String(my_string);
        //	[ add preamble, then send header, image and postamble ] -------------------
        my_string2 += preamble_string;
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(stream_out));
        boolean sent = false;  // set once the whole request is written

        try
        {
            writer.write( my_string2, 0, my_string2.length());
            reply_string = new String("");
            // The writer must be flushed before the image bytes go straight to stream_out.
            // Otherwise the buffered header would follow the image on the wire.
            writer.flush();
            graph_image_stream.writeTo(stream_out);
            graph_image_stream.flush();
            writer.write( postamble_string, 0, postamble_string.length());
            // The postamble is flushed before close so it ends the body.
            writer.flush();
            sent = true;
            System.out.println(reply_string);
        }
        catch (IOException e)
        {
            System.out.println(e);
        }

        try {
            if (graph_image_stream != null)
            {
                graph_image_stream.close();
            }
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
        try
        {
            if (writer != null)
            {
                // Closing the writer also closes stream_out. displayImage runs only if the whole
                // request was written and that close does not throw.
                writer.close();
            }
            if (sent) displayImage();
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
    }
    /**
     * Start the applet by forking the drawing thread.
     */
    public void start()
    {
        // Only one drawing thread at a time. The thread draws once and ends, and runner stays set
        // until stop().
        if (runner == null)
        {
            runner = new Thread(this);
            runner.start();
        }
    }
    /**
     * Stop the applet and its drawing thread.
     */
    public void stop()
    {
        if (runner != null)
        {
            runner.stop();
            // Clearing runner lets a later start() draw again.
            runner = null;
        }
    }
    /**
     * update() is modified so that it doesn't
     * paint the background which would cause
     * flickering.  Instead, paint() is called and
     * paint() is responsible for repainting the
     * background
     */
    public void update(Graphics g)
    {
        // Skips the background clear, since paint copies the whole off-screen image each time.
        paint(g);
    }
}
