/*
 * Drives the calib calibration wizard card by card and checks the calibration requests it sends
 * for each calibration type and output. openCal writes a page with the wizard's parameters, opens
 * it and keeps the frame, the applet and its spanel array. next clicks Continue and returns the
 * card that follows. Files written before openCal set the controller's reply, and each test
 * asserts both the card index reached and the exact request text, including which optional fields
 * it carries.
 */
import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.Test;

/**
 * The calibration wizard of calib, card by card, from pages served by the controller.
 */
public class calibTest extends browser {
        /**
         * Prefix shared by every calibration request, followed by the output number.
         */
        static final String ASK = "GET /app_dd_Calib.txt?OUTPOUT=";
        Frame frame;
        calib cal;
        spanel[] sp;

        void openCal(int type, int output) throws Exception {
                page("cal.html", "calib", 420, 200, "CalType", "" + type, "Output", "" + output,
                        "FileName", "/app_dd_Calib.txt", "FileTag", "/calib_data.txt", "mVTag", "pH1Raw",
                        "sensor_name", "pH", "sensor_num", "1", "temp_unit", "C", "sensor_unit", "pH",
                        "Out420Num", "0", "Out420Type", "1");
                frame = open("cal.html");
                cal = (calib) applet(frame);
                sp = (spanel[]) field(cal, "sp");
        }

        int card() throws Exception {
                return card(cal);
        }

        // Continue on the card showing, then the card that follows.
        int next() throws Exception {
                // The card is taken before the click, so the wait can tell when it changes.
                int was = card();
                click("Continue");
                waitFor(() -> { try { return card() != was; } catch (Exception e) { return false; } }, 3000);
                // If the card never changes within three seconds, the same number comes back, and
                // the caller's assert reports the card that stayed.
                return card();
        }

        void closed() throws InterruptedException {
                closed(frame);
        }

        @Test
        public void processCalibrationSendsTheNewValueWithTheLiveReading() throws Exception {
                openCal(0, 0);
                assertNotNull(labelled("1 Point pH Process Cal.: Step 1"));
                waitFor(() -> sp[0].lblMvValue.getText().equals(" 7.02"), 5000);
                assertEquals(" 7.02", sp[0].lblMvValue.getText());
                assertTrue(sent("GET /calib_data.txt"));
                // type sends key presses, so only digits and points are typed.
                type(sp[0].txtField, "7.10");
                assertEquals(1, next());
                // NEW_VALUE carries the text exactly as typed, trailing zero included.
                assertTrue(sent(ASK + "0&CALTYPE=0&STEP=0&SENNUM=1&NEW_VALUE=7.10"));
                // The next card's field holds the reading without the leading space it had on card
                // 0.
                assertEquals("7.02", sp[1].txtField.getText());
                assertNotNull(labelled("Calibration was successful."));
        }

        @Test
        public void cancelSendsTheCancelRequestAndClosesTheWindow() throws Exception {
                openCal(1, 2);
                click("Cancel");
                closed();
                // For type 1 with output 2, Cancel sends step 5.
                assertTrue(sent(ASK + "2&CALTYPE=1&STEP=5&SENNUM=1"));
        }

        @Test
        public void emptyNewValueKeepsTheCardAndSendsNothing() throws Exception {
                openCal(0, 0);
                click("Continue");
                Thread.sleep(500);
                assertEquals(0, card());
                assertFalse(log().contains(ASK));
                click("Cancel");
                closed();
                // Cancel from card 0 of type 0 with output 0 sends no request either.
                assertFalse(log().contains(ASK));
        }

        @Test
        public void bufferCalibrationWalksEveryCard() throws Exception {
                openCal(2, 0);
                assertEquals(1, next());
                // On card 0 the buffer calibration sends step 0 with no value.
                assertTrue(sent(ASK + "0&CALTYPE=2&STEP=0&SENNUM=1"));
                // Continue with the buffer temperature empty must leave card 1.
                click("Continue");
                assertEquals(1, card());
                type(sp[1].txtField, "25");
                assertEquals(2, next());
                assertNotNull(labelled("Please rinse the electrode."));
                assertEquals(3, next());
                type(sp[3].txtField, "4");
                assertEquals(4, next());
                waitFor(() -> sp[4].lblMvValue.getText().equals(" 7.02"), 7000);
                assertEquals(" 7.02", sp[4].lblMvValue.getText());
                assertEquals(5, next());
                // Leaving card 4 sends step 4 with both the buffer temperature and the first
                // buffer value.
                assertTrue(sent(ASK + "0&CALTYPE=2&STEP=4&SENNUM=1&BUFFER_TEMP=25&BUFFER_VALUE1=4"));
                assertEquals(6, next());
                type(sp[6].txtField, "7");
                assertEquals(7, next());
                assertEquals(8, next());
                // Leaving card 7 sends the temperature again along with the second buffer value.
                assertTrue(sent(ASK + "0&CALTYPE=2&STEP=7&SENNUM=1&BUFFER_TEMP=25&BUFFER_VALUE2=7"));
                click("Close");
                closed();
                // Close on the last card sends step 8.
                assertTrue(sent(ASK + "0&CALTYPE=2&STEP=8&SENNUM=1"));
        }

        @Test
        public void replyWithoutOkShowsTheErrorCard() throws Exception {
                write("app_dd_Calib.txt", "RESULT=FAIL sensor not ready;");
                openCal(2, 0);
                // The failure reply to the first Continue sends the wizard from card 0 to card 9,
                // the error card.
                assertEquals(9, next());
                assertEquals("FAIL sensor not ready", sp[9].erMsg.getText());
                assertNotNull(labelled("2 Point pH Buffer Cal.: ERROR"));
        }

        @Test
        public void replyWithABareKeyOrAnEmptyValueStillCarriesTheResult() throws Exception {
                write("app_dd_Calib.txt", "Busy;Note=;RESULT=OK;Extra=");
                openCal(2, 0);
                // Reaching card 1 shows the OK was read despite the bare key and the empty values.
                assertEquals(1, next());
        }

        @Test
        public void outputOneSkipsTheBufferTemperature() throws Exception {
                openCal(1, 1);
                // With output 1 the wizard goes from card 0 straight to card 2, skipping card 1.
                assertEquals(2, next());
        }

        @Test
        public void airAndZeroCalibrationReportSuccess() throws Exception {
                openCal(4, 2);
                // For the air calibration, step 0 is sent as the page opens, before any click.
                assertTrue(sent(ASK + "2&CALTYPE=4&STEP=0&SENNUM=1"));
                assertNotNull(labelled("Please place the sensor in air."));
                assertEquals(1, next());
                assertTrue(sent(ASK + "2&CALTYPE=4&STEP=1&SENNUM=1"));
                assertEquals("Air Calibration was successful.", sp[1].lblFeedMsg.getText());
                click("Close");
                closed();
                assertTrue(sent(ASK + "2&CALTYPE=4&STEP=2&SENNUM=1"));
                openCal(4, 10);
                assertNotNull(labelled("pH Zero Calibration: Step 1"));
                assertEquals(1, next());
                assertTrue(sent(ASK + "10&CALTYPE=4&STEP=0&SENNUM=1"));
                // With output 10 the success text names the zero calibration instead of the air
                // calibration.
                assertEquals("Zero Calibration was successful.", sp[1].lblFeedMsg.getText());
        }

        @Test
        public void loopCancelSendsNothingWhileCloseSends() throws Exception {
                openCal(4, 8);
                assertNotNull(labelled("4-20mA Output will be set to 20mA."));
                click("Cancel");
                closed();
                // For the loop calibration, Cancel on its first card sends no request.
                assertFalse(log().contains(ASK));
                openCal(4, 8);
                assertEquals(1, next());
                // For output 8 the sensor number is sent as 0, even though the page passes
                // sensor_num 1.
                assertTrue(sent(ASK + "8&CALTYPE=4&STEP=0&SENNUM=0&OUTPUT_420_NUM=0&OUTPUT_420_TYPE=1"));
                assertNotNull(labelled("Press close to return to Automatic Mode."));
                click("Close");
                closed();
                assertTrue(sent(ASK + "8&CALTYPE=4&STEP=1&SENNUM=0&OUTPUT_420_NUM=0&OUTPUT_420_TYPE=1"));
        }

        @Test
        public void typeFiveHasItsTitleAndErrorText() throws Exception {
                write("app_dd_Calib.txt", "RESULT=BUSY;");
                openCal(5, 0);
                assertNotNull(labelled("1 Point pH Process Cal.: Step 1"));
                assertEquals(2, next());
                assertTrue(sent(ASK + "0&CALTYPE=5&STEP=0&SENNUM=1"));
                // For type 5 the error card is card 2, and it holds the text after RESULT=.
                assertEquals("BUSY", sp[2].erMsg.getText());
                // isShowing shows the text area is on screen, not merely filled.
                assertTrue(sp[2].erMsg.isShowing());
                // Reopening with output 10 checks only the title of the first card.
                openCal(5, 10);
                assertNotNull(labelled("pH Zero Calibration: Step 1"));
        }
}
