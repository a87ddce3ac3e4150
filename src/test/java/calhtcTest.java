/*
 * Drives the calhtc calibration applet card by card and checks the calibration requests it sends,
 * each of which starts with ASK followed by the output, type, step and sensor number. openCal
 * writes a page holding the applet's parameters, opens it, and keeps the frame, the applet and its
 * htspan array for the checks. card and waitCard report which card is visible. Files written
 * before openCal decide what the controller answers to the status and calibration requests.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowListener;

import org.junit.Test;

/**
 * The HTC calibration wizard of calhtc over its htspan cards.
 */
public class calhtcTest extends browser {
        /**
         * Prefix shared by every calibration request, followed by the output number.
         */
        static final String ASK = "GET /app_dd_Calib.txt?OUTPOUT=";
        Frame frame;
        calhtc cal;
        htspan[] sp;

        void openCal(int type, int output, String timeout) throws Exception {
                // Timeout is passed as text; with 0 the wizard is expected to cancel and close
                // without a click, as the timeout tests check.
                page("htc.html", "calhtc", 420, 200, "CalType", "" + type, "Output", "" + output,
                        "FileName", "/app_dd_Calib.txt", "FileTag", "/calhtc_data.txt", "mVTag", "HTC1",
                        "StatusTag", "HTCStatus", "SnrNum", "1", "temp_unit", "C", "sensor_unit", "mS/cm",
                        "Out420Num", "0", "Out420Type", "1", "Timeout", timeout);
                frame = open("htc.html");
                cal = (calhtc) applet(frame);
                sp = (htspan[]) field(cal, "sp");
        }

        int card() throws Exception {
                return card(cal);
        }

        void waitCard(int i) throws Exception {
                // card() can throw while reading fields by reflection, so the lambda treats that
                // as not yet; the assert then reports the card that is actually showing.
                waitFor(() -> { try { return card() == i; } catch (Exception e) { return false; } }, 7000);
                assertEquals(i, card());
        }

        void closed() throws InterruptedException {
                closed(frame);
        }

        @Test
        public void conductivityCalibrationWaitsForTheControllerThenSendsTheNewValue() throws Exception {
                // While the status reads Rinsing, the first card stays; writing Calibrate below is
                // what moves the wizard to card 1.
                write("calhtc_data.txt", "HTCStatus=Rinsing;HTC1=12.5;");
                openCal(0, 9, "10");
                assertTrue(sent(ASK + "9&CALTYPE=0&STEP=0&SENNUM=1"));
                assertNotNull(labelled("1 Point HTC Cond Process Cal.: Step 1"));
                // Values are shown with a leading space, as the compared text shows.
                waitFor(() -> sp[0].lblMvValue.getText().equals(" Rinsing"), 5000);
                assertEquals(0, card());
                write("calhtc_data.txt", "HTCStatus=Calibrate;HTC1=12.5;");
                waitCard(1);
                waitFor(() -> sp[1].lblMvValue.getText().equals(" 12.5"), 7000);
                // type sends key presses, so only digits and points are typed.
                type(sp[1].txtField, "13.0");
                click("Continue");
                waitCard(2);
                assertTrue(sent(ASK + "9&CALTYPE=0&STEP=1&SENNUM=1&NEW_VALUE=13.0"));
                // The last card's read-only field keeps the old reading 12.5, while 13.0 was the
                // value sent.
                assertEquals("12.5", sp[2].txtField.getText());
                assertNotNull(labelled("Calibration was successful."));
                click("Close");
                closed();
                // Close on the success card still sends a step 3 request, ending right after the
                // sensor number.
                assertTrue(sent(ASK + "9&CALTYPE=0&STEP=3&SENNUM=1"));
        }

        @Test
        public void refusalAtLoadShowsTheErrorCardAndStopsTheCancelRequest() throws Exception {
                // A RESULT other than OK on the load request should go straight to card 3, the
                // error card, with the text after RESULT= in its text area.
                write("app_dd_Calib.txt", "RESULT=DENIED controller busy;");
                openCal(0, 1, "10");
                assertTrue(sent(ASK + "1&CALTYPE=0&STEP=0&SENNUM=1"));
                assertEquals(3, card());
                assertEquals("DENIED controller busy", sp[3].erMsg.getText());
                assertNotNull(labelled("1 Point Temp Process Cal.: ERROR"));
                click("Close");
                closed();
                // Equal first and last positions mean the load request was the only calibration
                // request, so Close on the error card sent none.
                assertEquals(log().indexOf(ASK), log().lastIndexOf(ASK));
        }

        @Test
        public void loadAnswerWithABareKeyOrAnEmptyValueStillCarriesTheOk() throws Exception {
                write("app_dd_Calib.txt", "Busy;Note=;RESULT=OK;Extra=");
                openCal(0, 9, "10");
                assertTrue(sent(ASK + "9&CALTYPE=0&STEP=0&SENNUM=1"));
                // An empty error text and a card below 3 show the OK was read despite the bare key
                // and the empty values.
                assertEquals("", sp[3].erMsg.getText());
                assertTrue(card() < 3);
        }

        @Test
        public void twoPointCalibrationSendsEachValueAndKeepsTheCardWhenEmpty() throws Exception {
                openCal(2, 9, "10");
                // Continue with an empty field must keep card 0 and send nothing.
                click("Continue");
                Thread.sleep(500);
                assertEquals(0, card());
                assertFalse(log().contains(ASK));
                type(sp[0].txtField, "10");
                click("Continue");
                waitCard(1);
                assertTrue(sent(ASK + "9&CALTYPE=2&STEP=0&SENNUM=1&NEW_VALUE=10"));
                // The field is cleared first so the typed digits make up the whole value.
                sp[1].txtField.setText("");
                type(sp[1].txtField, "20");
                click("Continue");
                waitCard(2);
                assertTrue(sent(ASK + "9&CALTYPE=2&STEP=1&SENNUM=1&NEW_VALUE=20"));
        }

        @Test
        public void airAndLoopCalibrationSendTheirStepsAndTheCancel() throws Exception {
                openCal(4, 9, "10");
                assertNotNull(labelled("Please place the sensor in air."));
                click("Continue");
                waitCard(1);
                assertTrue(sent(ASK + "9&CALTYPE=4&STEP=1&SENNUM=1"));
                assertEquals("Air Calibration was successful.", sp[1].lblFeedMsg.getText());
                click("Close");
                closed();
                // sent needs a newline right after the text, so this close request must end at
                // STEP=2, with no sensor number.
                assertTrue(sent(ASK + "9&CALTYPE=4&STEP=2"));
                openCal(4, 8, "10");
                assertNotNull(labelled("4-20mA Output will be set to 20mA."));
                click("Continue");
                waitCard(1);
                // Output 8 adds the 4-20mA output number and type, taken from the Out420Num and
                // Out420Type parameters.
                assertTrue(sent(ASK + "8&CALTYPE=4&STEP=1&SENNUM=1&OUTPUT_420_NUM=0&OUTPUT_420_TYPE=1"));
                assertNotNull(labelled("Press close to return to Automatic Mode."));
                click("Close");
                closed();
                assertTrue(sent(ASK + "8&CALTYPE=4&STEP=2&SENNUM=1&OUTPUT_420_NUM=0&OUTPUT_420_TYPE=1"));
        }

        @Test
        public void timeoutCancelsAndClosesTheWindow() throws Exception {
                openCal(0, 9, "0");
                closed();
                assertTrue(sent(ASK + "9&CALTYPE=0&STEP=3&SENNUM=1"));
        }

        @Test
        public void timeoutCancelsOnceWhenTheWindowStaysOpen() throws Exception {
                openCal(0, 9, "0");
                // a browser that does not close the window on self.close()
                WindowListener[] host = frame.getWindowListeners();
                for (WindowListener l : host) frame.removeWindowListener(l);
                waitFor(() -> log().contains("&STEP=3"), 8000);
                Thread.sleep(6000);
                // A split with limit -1 keeps trailing empty pieces, so the piece count minus one
                // is the exact number of &STEP=3 matches; one match gives two pieces.
                assertEquals(1, log().split("&STEP=3", -1).length - 1);
                // The listeners are put back so the WINDOW_CLOSING that closeAll posts can still
                // close the frame.
                for (WindowListener l : host) frame.addWindowListener(l);
        }
}
