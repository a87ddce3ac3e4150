/*
 * Panel that centres buttons in a row inside its BorderLayout centre; the add(Button) overload
 * puts each button into that inner panel instead of this one.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;

// Button Panel Class

class bpanel extends Panel {
        Panel buttonPanel = new Panel();

        public bpanel() {
                buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
                setLayout(new BorderLayout(0,5));
                add(buttonPanel, "Center");
        }

        public void add(Button button) {
                buttonPanel.add(button);
        }

}
