/*
 * Shows a modal dialog with a message and either Yes/No or a single Ok button, owned by a new
 * hidden Frame. show blocks until a button is pressed. action then disposes the dialog and its
 * frame, and getAnswer reports whether Yes was pressed.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

public class almdlg extends Dialog {
    private Button cmdYes = new Button ("Yes");
    private Button cmdNo = new Button ("No");
    private Button cmdOk = new Button ("Ok");
    /**
     * Reset to false on every action event, so only a Yes press leaves it true.
     */
    private boolean bAnswer;

    public almdlg (String title, String message, boolean answer) {
        super(new Frame(), title, true);
        Container buttons  = new Panel (); // Panel to add the buttons to
        Container text  = new Panel (); // Panel for the message label
        if (answer) {
            buttons.add(cmdYes);
            buttons.add(cmdNo);
        } else {
            buttons.add (cmdOk);
        }
        text.add( new Label(message));
        add(text, "Center");
        add (buttons, "South");
        pack();
    }

    public boolean action (Event evt, Object arg) {
        bAnswer = false;
        if (evt.target == cmdYes || evt.target == cmdNo || evt.target == cmdOk ) {
            this.dispose();
            // the hidden owner frame made for this dialog goes with it
            ((Frame) getParent()).dispose();
        }
        if (evt.target == cmdYes) bAnswer = true;
        return true;
    }

    public boolean getAnswer() {
        return bAnswer;
    }
}
