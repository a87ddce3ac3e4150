/*
 * Builds one page of a step-by-step calibration dialog as a blue AWT panel. The constructor works
 * out the output name, the title and which step is the error page from the calibration type,
 * output type and step, then calls calibStep once. calibStep reads those fields, picks the rows
 * for that page and lays them out with GridBagLayout. It ends by adding the caller's button panel
 * at the bottom. On the error page and on the final pages it first empties that shared panel and
 * gives it a single Close button.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

class spanel extends Panel
{
	private String sTitle;
    	private Label lblTitle;
	private String sFeedMsg;
    	public Label lblFeedMsg;
	private Label lblLabel;
	private String sLabel;
	private Label lblLabel1;
	private String sLabel1;
	private Label lblUnit;
	private Label lblUnit0;
	public Label lblMvValue;
	private int iCalibration;
	/**
	 * Page number within the calibration. For type 2: 1 intro, 2 buffer temperature, 3 rinse, 4
	 * first buffer, 5 mV, 6 rinse, 7 second buffer, 8 mV, 9 success. For type 1: steps 1 to 3 are
	 * the same, then 4 buffer, 5 mV, 6 success. Types 0, 4 and 5 have pages 1 and 2.
	 */
	private int iStep;
	private int piOutput;       // Output type
	private String sOutput;
	private String sBufNum;     // 1st 2nd ...

    	private Panel pButtonPanel; // handle to panel to be used for command button
	public TextField txtField;
	private TextArea taMsg;
	public TextArea erMsg;
	private String temp_unit;
	private String sensor_unit;
	/**
	 * Step shown as the error page: 7 for type 1, 10 for type 2, 3 for types 0, 4 and 5; that
	 * page's title ends in ERROR and erMsg takes the place of the feedback label.
	 */
	public int iErrPanel = -1;

	
	public spanel()
	{  
	}

	/**
	 * temperature_unit and sUnit are unit strings on most pages, but for output 8 they carry the
	 * loop index and the loop setting. Only output types 0 to 8, 10 and 11 set sOutput.
	 */
	public spanel(int ical_type, int ical_step, bpanel pbpButton, int pouttype, String temperature_unit, String sUnit, String outputname )
	{	
		temp_unit = temperature_unit;
		sensor_unit = sUnit;
		setBackground(Color.blue);
		//embed this panel with the output type:
		if( (pouttype >= 0 && pouttype <= 7) || pouttype == 10 || pouttype == 11) {
			sOutput = outputname;
		}
		else if ( pouttype == 8 ) {
			// temp_unit carries the zero-based loop index here
			sOutput = "4-20mA Output " + new Integer(new Integer(temp_unit).intValue()+1).toString();
		}

		// Only types 0, 4 and 5 take the else branch. Types other than 0, 1, 2, 4 and 5 set no
		// title here and leave iErrPanel at -1, so no step counts as the error step.
		if (ical_type != 0 && ical_type != 4 && ical_type != 5) {
			if (ical_type == 1) {
				sTitle = "1 Point " + sOutput +" Buffer Cal.:";
				iErrPanel = 7;
			}
			else if (ical_type == 2) {
				sTitle = "2 Point " + sOutput +" Buffer Cal.:";
				iErrPanel = 10;
			}
		}
		else {
			// Output types 0 and 1 always get a process title. Types 10 and 11 get a process title
			// for type 0 and a zero title for types 4 and 5. Other outputs get "<output> [Loop|Air]
			// Calibration:", and Loop takes precedence over Air.
			if (pouttype != 0 && pouttype != 1) {
				if (pouttype != 10 && pouttype != 11) {
					sTitle = sOutput;
					if (pouttype == 8) {
						sTitle += " Loop";
					}
					else if (ical_type == 4) {
						sTitle += " Air";
					}
					sTitle += " Calibration:";
				}
				else if (ical_type == 0) {
					sTitle = "1 Point " + sOutput + " Process Cal.:";
				}
				else if (ical_type == 4 || ical_type == 5) {
					sTitle = sOutput + " Zero Calibration:";
				}
			}
			else {
				sTitle = "1 Point " + sOutput + " Process Cal.:";
			}
			iErrPanel = 3;
		}
		// Example: type 2, step 4, output name pH gives "2 Point pH Buffer Cal.: Step 4"; type 2,
		// step 10 gives "2 Point pH Buffer Cal.: ERROR".
		if (ical_step != iErrPanel) {
			sTitle += " Step " + new Integer(ical_step).toString();
		}
		else{
			sTitle += " ERROR";
		}

		iCalibration = ical_type;
		iStep = ical_step;
		pButtonPanel = pbpButton;
		piOutput = pouttype;
		// Must come after the fields above are assigned, since calibStep reads all of them to
		// build the page.
		calibStep();
	}

	/**
	 * Removes every button the caller put in the shared button panel and leaves only Close, laid
	 * out with FlowLayout.
	 */
	private void CreateCloseButton()
	{
		pButtonPanel.removeAll();

		// Layout this panel
		pButtonPanel.setLayout(new FlowLayout());

		// Create the command buttons
		Button bClose=new Button("Close");
		pButtonPanel.add(bClose);
	}

	/**
	 * Creates fresh components and adds them in row order. GridBagLayout starts a new row after a
	 * component added with gridwidth REMAINDER, so each row ends with such an add. Which rows
	 * appear depends only on iCalibration, iStep and piOutput.
	 */
	public void calibStep()
	{	
		Font fontUsr=new Font("Times-Roman", Font.BOLD, 12);
		Font fontUsr0=new Font("Helvetica", Font.BOLD, 12);

		// Declare an instance of the GridBagLayout manager
		GridBagLayout gbl=new GridBagLayout();

		// and the GridBagConstraints
		GridBagConstraints gc=new GridBagConstraints();

		setLayout(gbl);

		lblTitle=new Label(sTitle);
		lblLabel=new Label(sLabel);
		lblLabel1=new Label(sLabel1);
		lblMvValue=new Label("  Loading..  ");

		lblLabel.setForeground(Color.white);
		lblLabel1.setForeground(Color.white);
		
		lblUnit=new Label("   ");
		lblUnit.setForeground(Color.white);
		lblUnit0=new Label("   ");
		lblUnit0.setForeground(Color.white);

		// Created from sFeedMsg as it stands now; the branches below call setText on it when they
		// have a message.
		lblFeedMsg=new Label(sFeedMsg);
		lblFeedMsg.setFont(fontUsr);
		lblLabel.setFont(fontUsr0);
		lblLabel1.setFont(fontUsr0);
		lblUnit.setFont(fontUsr0);
		lblUnit0.setFont(fontUsr0);
		lblFeedMsg.setBackground(Color.white);
		lblFeedMsg.setForeground(Color.red);

		lblMvValue.setFont(new Font("Helvetica", Font.PLAIN, 10));
		lblMvValue.setBackground(Color.white);
		lblMvValue.setForeground(Color.red);

		txtField=new TextField(8); 
		txtField.setBackground(Color.white);
		txtField.setForeground(Color.red);

		lblTitle.setText(sTitle);
		lblTitle.setFont(fontUsr);
		lblTitle.setBackground(Color.white);
		lblTitle.setForeground(Color.black);

		taMsg = new TextArea(4,28);
		taMsg.setEditable(false);
		taMsg.setBackground(Color.white);
		taMsg.setForeground(Color.red);

		erMsg = new TextArea(3,28);
		erMsg.setEditable(false);
		erMsg.setBackground(Color.white);
		erMsg.setForeground(Color.red);

		gc.anchor=GridBagConstraints.NORTH;
		if((iCalibration == 2 && iStep == 9) || (iCalibration == 1 && iStep == 6)) {
			gc.insets=new Insets(0,0,10,0);
		}
		else{
			gc.insets=new Insets(0,0,5,0);
		}
		gc.gridwidth=GridBagConstraints.REMAINDER;
		add(lblTitle,gc);

		// sBufNum is set only on the two buffer pages of type 2. For type 1 it stays null, so the
		// buffer label falls back to the output name.
		if( iCalibration == 2 ){
			// Add the buffer label
			if(iStep == 4) sBufNum = "1st";
			else if(iStep == 7)  sBufNum =  "2nd";
		}
		// Step 1 has two rows: the live value with its unit, then an editable new value with its
		// unit. Step 2 shows the old value in a read-only field, the live new value, a success
		// line and the Close button.
		if( iCalibration == 0 ) {
			if(iStep == 1) {
                		sLabel="Current value:";
                		lblLabel.setText(sLabel);
                		gc.anchor=GridBagConstraints.WEST;
                		gc.gridwidth=1;
                		gc.insets=new Insets(0,0,0,0);
                		add(lblLabel,gc);

                		gc.gridwidth=1;
                		add(lblMvValue,gc);

				// Add the units label
                		lblUnit.setText(sensor_unit);
                		gc.gridwidth=GridBagConstraints.REMAINDER;
                		add(lblUnit,gc);

                		sLabel1="New value   :";
                		lblLabel1.setText(sLabel1);
                		gc.anchor=GridBagConstraints.WEST;
                		gc.gridwidth=1;
                		gc.insets=new Insets(0,0,0,0);
                		add(lblLabel1,gc);
                
                		gc.gridwidth=1;
                		add(txtField,gc);
				lblUnit0.setText(sensor_unit);
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblUnit0,gc);
			}
			else if(iStep == 2) {
 				sLabel1="Old value   :";
                		lblLabel1.setText(sLabel1);
                		gc.anchor=GridBagConstraints.WEST;
                		gc.gridwidth=1;
                		gc.insets=new Insets(0,0,0,0);
                		add(lblLabel1,gc);
                
				gc.gridwidth=1;
                		add(txtField,gc);
				txtField.setEditable(false);
                		lblUnit.setText(sensor_unit);
                		gc.gridwidth=GridBagConstraints.REMAINDER;
                		add(lblUnit,gc);
					
                		sLabel = "New value  :";
				lblLabel.setText(sLabel);
                		gc.anchor=GridBagConstraints.WEST;
                		gc.gridwidth=1;
                		gc.insets=new Insets(0,0,0,0);
                		add(lblLabel,gc);

                		gc.gridwidth=1;
                		add(lblMvValue,gc);
				lblUnit0.setText(sensor_unit);
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblUnit0,gc);
				
				// Add the success label
				gc.anchor=GridBagConstraints.NORTH;
				gc.gridwidth=GridBagConstraints.REMAINDER;
				Component lblSuccess = new Label("Calibration was successful.");

				lblSuccess.setFont(fontUsr);
				lblSuccess.setForeground(Color.white);

				add(lblSuccess,gc);

				CreateCloseButton();
			}
		}
		// On step 1, output 8 shows only the loop message. Outputs 10 and 11 show the value with
		// its unit and ask for pure water. Other outputs show the mV reading and ask for air.
		if( iCalibration == 4 || iCalibration == 5 ) {
			if(iStep == 1) {
				if (piOutput == 8) {
					// sensor_unit carries the loop setting here: 1 means 20mA
					sFeedMsg = "4-20mA Output will be set to " + (new Integer(sensor_unit).intValue() == 1 ? "20" : "4") + "mA.";
				}
				else if (piOutput != 10 && piOutput != 11) {
					sLabel="  Current mV:";
					lblLabel.setText(sLabel);
					gc.anchor=GridBagConstraints.WEST;
					gc.gridwidth=1;
					gc.insets=new Insets(0,0,5,0);
					add(lblLabel,gc);

					gc.gridwidth=GridBagConstraints.REMAINDER;
					add(lblMvValue,gc);
					gc.anchor=GridBagConstraints.WEST;
					gc.gridwidth=GridBagConstraints.REMAINDER;
					sFeedMsg="Please place the sensor in air.";
				}
				else {
					sLabel="Current Value:";
					lblLabel.setText(sLabel);
					gc.anchor=GridBagConstraints.WEST;
					gc.gridwidth=1;
					gc.insets=new Insets(0,0,0,0);
					add(lblLabel,gc);

					gc.gridwidth=1;
					add(lblMvValue,gc);

					// Add the units label
					lblUnit.setText(sensor_unit);
					gc.gridwidth=GridBagConstraints.REMAINDER;
					add(lblUnit,gc);
					gc.anchor=GridBagConstraints.WEST;
					gc.gridwidth=GridBagConstraints.REMAINDER;
					sFeedMsg="Please place the sensor in pure water.";
				}
				lblFeedMsg.setText(sFeedMsg);
				gc.anchor=GridBagConstraints.NORTH;
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblFeedMsg,gc);
			}
			else if(iStep == 2) {
				if (piOutput == 8) {
					sFeedMsg="Press close to return to Automatic Mode.";
					lblFeedMsg.setText(sFeedMsg);
				}
				gc.anchor=GridBagConstraints.NORTH;
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblFeedMsg,gc);
				CreateCloseButton();
			}
		}
		// Buffer types 1 and 2 share step 1 (control notice and Continue prompt) and step 2
		// (buffer temperature entry). The "Deg." unit label is skipped when temp_unit is null.
		if( iCalibration == 1 || iCalibration == 2 ){
			if(iStep == 1) {
				sFeedMsg = sOutput + " Control will be disabled during Calibration.";
				lblFeedMsg.setText(sFeedMsg);
				gc.anchor=GridBagConstraints.NORTH;
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblFeedMsg,gc);
				lblLabel1.setText("Press 'Continue' to start the calibration.");
				gc.anchor=GridBagConstraints.NORTH;
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblLabel1,gc);
			}
			if(iStep == 2) {
                		sLabel="Buffer Temp:";
                		lblLabel.setText(sLabel);
                		gc.anchor=GridBagConstraints.WEST;
                		gc.gridwidth=1;
                		gc.insets=new Insets(0,0,0,0);
                		add(lblLabel,gc);
                
				gc.gridwidth=1;
                		add(txtField,gc);

				if(temp_unit != null) {
					String tempVal = new StringBuffer("Deg. ").append(temp_unit).toString();
					lblUnit.setText(tempVal);
					gc.gridwidth=GridBagConstraints.REMAINDER;
					add(lblUnit,gc);
				}
			}
		}
		// Rinse pages (type 1 step 3, type 2 steps 3 and 6) show the rinse message. The error page
		// shows the erMsg text area instead; for types 0, 4 and 5, step 3 is that error page.
		if(iStep == iErrPanel || (iCalibration == 1 && (iStep == 3)) || (iCalibration == 2 && (iStep == 3 || iStep == 6))) {

			// Add the feedback message
			if (iStep != iErrPanel) {
				sFeedMsg="Please rinse the electrode.";
				lblFeedMsg.setText(sFeedMsg);
			}
			gc.anchor=GridBagConstraints.NORTH;
			gc.gridwidth=GridBagConstraints.REMAINDER;
			if (iStep != iErrPanel) {
				add(lblFeedMsg,gc);
			}
			else{
				add(erMsg,gc);
			}
		}
		// Buffer value entry. Type 2 labels steps 4 and 7 as 1st and 2nd; type 1 step 4 uses the
		// output name, so pH gives "pH buffer value:".
		if( (iCalibration == 2 && (iStep == 4 || iStep == 7) )|| (iCalibration == 1 && iStep == 4)) {
			// Add the buffer label
			if (sBufNum != null) sLabel = sBufNum + " buffer value:";
			else sLabel = sOutput + " buffer value:";
			lblLabel.setText(sLabel);
			gc.anchor=GridBagConstraints.WEST;
			gc.gridwidth=1;
			gc.insets=new Insets(0,0,0,0);
			add(lblLabel,gc);
			
			gc.gridwidth=1;
			add(txtField,gc);	// Display Buffer Value

			// Add the units label
			lblUnit0.setText(sensor_unit);
			gc.gridwidth=GridBagConstraints.REMAINDER;
			add(lblUnit0,gc);
		}
		if ((iCalibration == 2 && (iStep == 5 || iStep == 8)) || (iCalibration == 1 && iStep == 5)) {
			// Add the mV Measurement label
			sLabel="mV Measurement:";
			lblLabel.setText(sLabel);
			gc.anchor=GridBagConstraints.WEST;
			gc.gridwidth=1;
			gc.insets=new Insets(0,0,0,0);
			add(lblLabel,gc);
			
			// For output type 0 the mV value ends the row with no unit. Other outputs add
			// sensor_unit after the value.
			if (piOutput != 0) gc.gridwidth=1;
			else gc.gridwidth=GridBagConstraints.REMAINDER;
			add(lblMvValue,gc);	// Display mV Value
			if (piOutput != 0) {
				// Add the units label
				lblUnit0.setText(sensor_unit);
				gc.gridwidth=GridBagConstraints.REMAINDER;
				add(lblUnit0,gc);
			}
		}
		// Final success page: a fixed four-line message, then the buttons become a single Close
		// button.
		if (((iCalibration == 2) && (iStep == 9)) || ((iCalibration == 1)  && (iStep == 6))) {
			// Add the success label
			taMsg.appendText("Calibration was successful.\n");
			taMsg.appendText("Return electrode to process.\n");
			taMsg.appendText("Press Close When you are ready\n");
			taMsg.appendText("to return to Control Mode.\n");
			gc.anchor=GridBagConstraints.NORTH;
			gc.gridwidth=GridBagConstraints.REMAINDER;
			add(taMsg,gc);
			CreateCloseButton();
		}

		// On the error page the Close button panel is placed with the constraints the error branch
		// left (full row width). Otherwise the caller's buttons span four columns, are stretched
		// horizontally and sit 5 pixels below the content.
		if (iStep == iErrPanel) {
			CreateCloseButton();
		}else{
			// Add the button panel
			gc.insets=new Insets(5,0,0,0);

			// Make sure the buttonpanel is added to fill 4 grids horizontal
			gc.fill=GridBagConstraints.HORIZONTAL;
			gc.gridwidth=4;
		}
		gc.anchor=GridBagConstraints.SOUTH;
		add(pButtonPanel,gc);
	}

	/**
	 * Draws two white raised 3D outlines, 1 and 4 pixels in from the edges, as a bevelled frame;
	 * it does not call super.paint.
	 */
	public void paint(Graphics g)
	{

		// Draw two rectangles, making the 3D effect
		g.setColor(Color.white);
		g.draw3DRect(1,1,this.getSize().width-3,this.getSize().height-3,true);
		g.draw3DRect(4,4,this.getSize().width-8,this.getSize().height-8,true);
		return;
	}
}
