import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

/**
 * Panel for one step of the HTC calibration dialog (calhtc). Like spanel, whose frame it draws,
 * it is laid out once, in the constructor, from the calibration type and the step number.
 * Types 0 and 2 have three steps and the error step 4; type 4 has two steps and the error step 3.
 */
class htspan extends spanel
{
	private String sTitle;
	private int iCalibration;
	private int iStep;
	private int piOutput;       // Output type
	private String sOutput;
	private Panel pButtonPanel; // handle to panel to be used for command button
	private String temp_unit;
	private String sensor_unit;

	public htspan(int ical_type, int ical_step, bpanel pbpButton, int pouttype, String temperature_unit, String sUnit, String sensorNumber)
	{
		// For output type 8 these two arguments carry the zero-based loop index and the loop
		// setting rather than units.
		temp_unit = temperature_unit;
		sensor_unit = sUnit;
		setBackground(Color.blue);
		if (pouttype == 9) sOutput = "HTC Cond";
		else if (pouttype == 1) sOutput = "Temp";
		else if (pouttype == 8)
			sOutput = "4-20mA Output " + new Integer(new Integer(temp_unit).intValue()+1).toString();

		if (ical_type == 4) {
			sTitle = sOutput + (pouttype == 8 ? " Loop" : " Air") + " Calibration:";
			iErrPanel = 3;
		}
		else {
			sTitle = (ical_type == 2 ? "2 Point " : "1 Point ") + sOutput + " Process Cal.:";
			iErrPanel = 4;
		}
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
		calibStep();
	}

	/**
	 * Empties the shared button panel and leaves only a Close button, for the last and error steps.
	 */
	private void CreateCloseButton()
	{
		pButtonPanel.removeAll();
		pButtonPanel.setLayout(new FlowLayout());
		pButtonPanel.add(new Button("Close"));
	}

	// Adds one label/value/unit row, as spanel does: 1, 1, REMAINDER.
	private void addRow(GridBagConstraints gc, String sLabel, Component value, String sUnit)
	{
		Label lblLabel = new Label(sLabel);
		lblLabel.setForeground(Color.white);
		lblLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
		gc.anchor=GridBagConstraints.WEST;
		gc.gridwidth=1;
		gc.insets=new Insets(0,0,0,0);
		add(lblLabel,gc);
		add(value,gc);
		Label lblUnit = new Label(sUnit != null ? sUnit : "   ");
		lblUnit.setForeground(Color.white);
		lblUnit.setFont(new Font("Helvetica", Font.BOLD, 12));
		gc.gridwidth=GridBagConstraints.REMAINDER;
		add(lblUnit,gc);
	}

	public void calibStep()
	{
		Font fontUsr=new Font("Times-Roman", Font.BOLD, 12);
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints gc=new GridBagConstraints();
		setLayout(gbl);

		Label lblTitle=new Label(sTitle);
		lblTitle.setFont(fontUsr);
		lblTitle.setBackground(Color.white);
		lblTitle.setForeground(Color.black);

		lblMvValue=new Label("  Loading..  ");
		lblMvValue.setFont(new Font("Helvetica", Font.PLAIN, 10));
		lblMvValue.setBackground(Color.white);
		lblMvValue.setForeground(Color.red);

		lblFeedMsg=new Label("");
		lblFeedMsg.setFont(fontUsr);
		lblFeedMsg.setBackground(Color.white);
		lblFeedMsg.setForeground(Color.red);

		txtField=new TextField(8);
		txtField.setBackground(Color.white);
		txtField.setForeground(Color.red);

		erMsg = new TextArea(3,28);
		erMsg.setEditable(false);
		erMsg.setBackground(Color.white);
		erMsg.setForeground(Color.red);

		gc.anchor=GridBagConstraints.NORTH;
		gc.insets=new Insets(0,0,5,0);
		gc.gridwidth=GridBagConstraints.REMAINDER;
		add(lblTitle,gc);

		if (iStep == iErrPanel) {
			// calhtc appends the controller's reply
			add(erMsg,gc);
		}
		else if (iCalibration == 4) {
			// The air or loop layout of spanel. Output 8 shows only the message.
			if (iStep == 1) {
				if (piOutput == 8) {
					// sensor_unit carries the loop setting here: 1 means 20mA
					lblFeedMsg.setText("4-20mA Output will be set to " + (new Integer(sensor_unit).intValue() == 1 ? "20" : "4") + "mA.");
				}
				else {
					addRow(gc, "  Current mV:", lblMvValue, null);
					lblFeedMsg.setText("Please place the sensor in air.");
				}
			}
			else if (piOutput == 8) {
				lblFeedMsg.setText("Press close to return to Automatic Mode.");
			}
			gc.anchor=GridBagConstraints.NORTH;
			gc.gridwidth=GridBagConstraints.REMAINDER;
			add(lblFeedMsg,gc);
		}
		else if (iStep == 1 && iCalibration == 0) {
			// calhtc shows the controller's status here and moves on when it reads Calibrate
			addRow(gc, "Status:", lblMvValue, null);
		}
		else if (iStep < 3) {
			addRow(gc, "Current value:", lblMvValue, sensor_unit);
			addRow(gc, "New value   :", txtField, sensor_unit);
		}
		else {
			// Last step: the old value read-only in txtField and the new reading in lblMvValue.
			txtField.setEditable(false);
			addRow(gc, "Old value   :", txtField, sensor_unit);
			addRow(gc, "New value  :", lblMvValue, sensor_unit);
			Label lblSuccess = new Label("Calibration was successful.");
			lblSuccess.setFont(fontUsr);
			lblSuccess.setForeground(Color.white);
			gc.anchor=GridBagConstraints.NORTH;
			gc.gridwidth=GridBagConstraints.REMAINDER;
			add(lblSuccess,gc);
		}

		if (iStep == iErrPanel || iStep == iErrPanel - 1) {
			CreateCloseButton();
		}
		else{
			gc.insets=new Insets(5,0,0,0);
			gc.fill=GridBagConstraints.HORIZONTAL;
			gc.gridwidth=4;
		}
		gc.anchor=GridBagConstraints.SOUTH;
		add(pButtonPanel,gc);
	}
}
