/*
 * Checks the four VA applets on va.html through their private fields and AWT widgets. data()
 * rewrites va_data.txt with key=value pairs closed by <E>, and each test polls until the applets
 * show the new values. Commands are driven by clicking buttons by their label and checking with
 * sent() which requests reached the server. Reply files such as cmd_mode.txt and cmd_start.txt are
 * rewritten to steer the answers, and pages used on their own, such as cmd.html, are built with
 * page().
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextArea;

import org.junit.Test;

/**
 * The VA page: vaserver hands each client on va.html the value of its tag.
 */
public class vaTest extends browser {
        vaclient client;
        vamlist list;
        vaoutput output;
        varadio radio;

        void openVa() throws Exception {
                Frame f = open("va.html");
                // The indices follow the order of the applet tags, since the viewer adds the
                // applets to the window in that order; index 0 is not used here.
                client = (vaclient) f.getComponent(1);
                list = (vamlist) f.getComponent(2);
                output = (vaoutput) f.getComponent(3);
                radio = (varadio) f.getComponent(4);
        }

        void data(String s) throws Exception {
                // The pairs are followed by the <E> marker and a newline.
                write("va_data.txt", s + "<E>\n");
        }

        void waitShown(Object applet, String field, String value) throws Exception {
                // Reflection errors count as not yet shown; the assertion repeats the check so
                // that a timeout fails with the value actually shown.
                waitFor(() -> { try { return value.equals(field(applet, field)); } catch (Exception e) { return false; } }, 8000);
                assertEquals(value, field(applet, field));
        }

        @Test
        public void serverHandsEachClientItsTagAndFollowsTheFile() throws Exception {
                openVa();
                // 12.5 comes from the data file the page starts with.
                waitShown(client, "data", "12.5");
                // Level feeds client, Pump feeds output's data1 and PumpState feeds its data2.
                data("Level=13.75;Pump=Stopped;PumpState=Idle;Mode=1;");
                waitShown(client, "data", "13.75");
                waitShown(output, "data2", "Idle");
                assertEquals("Stopped", field(output, "data1"));
        }

        @Test
        public void serverKeepsThePairsAroundABareKeyOrAnEmptyValue() throws Exception {
                openVa();
                waitShown(client, "data", "12.5");
                // A bare key, an empty Pump and a trailing Mode= with no semicolon must not shift
                // the pairs between them.
                data("Remote;Level=13.75;Pump=;PumpState=Idle;Mode=");
                waitShown(client, "data", "13.75");
                waitShown(output, "data2", "Idle");
                assertEquals("", field(output, "data1"));
        }

        @Test
        public void clientShowsTheSentinelsAsWords() throws Exception {
                openVa();
                // Each sentinel level is shown as a word instead of a number.
                data("Level=-1000000;");
                waitShown(client, "data", "INVALID");
                data("Level=-1000001;");
                waitShown(client, "data", "N/A");
                data("Level=-1000002;");
                waitShown(client, "data", "Over Range");
        }

        @Test
        public void listNumbersTheAlarmsAndShowsNoneInGreen() throws Exception {
                openVa();
                TextArea t = (TextArea) field(list, "status");
                waitFor(() -> t.getText().equals("1) High level.\n2) Low flow.\n"), 8000);
                assertEquals("1) High level.\n2) Low flow.\n", t.getText());
                // Only the text after the comma is listed, numbered from 1 and shown in red.
                data("Alarms=X,Pump off;");
                waitFor(() -> t.getText().equals("1) Pump off.\n"), 8000);
                assertEquals("1) Pump off.\n", t.getText());
                assertEquals(Color.red, t.getForeground());
                // Without an Alarms tag the list reads None, in green.
                data("Level=1;");
                waitFor(() -> t.getText().equals("None\n"), 8000);
                assertEquals(Color.green, t.getForeground());
        }

        @Test
        public void outputShowsBothValuesAndResetsTheTimeout() throws Exception {
                openVa();
                // The starting file has PumpState Time Out with Pump Running, which makes the
                // reset button visible.
                waitShown(output, "data2", "Time Out");
                assertEquals("Running", field(output, "data1"));
                Button reset = (Button) field(output, "cmdResetButton");
                assertTrue(reset.isVisible());
                click(reset);
                waitSent("GET /cmd_reset.txt");
                assertTrue(sent("GET /cmd_reset.txt"));
                // A state other than Time Out hides the button again.
                data("Pump=Running;PumpState=Idle;");
                waitFor(() -> !reset.isVisible(), 8000);
                assertFalse(reset.isVisible());
        }

        @Test
        public void outputGetsEmptyValuesForMissingTags() throws Exception {
                openVa();
                waitShown(output, "data2", "Time Out");
                // With both tags missing, both values are empty strings and the button stays
                // hidden.
                data("Level=1;");
                waitShown(output, "data2", "");
                assertEquals("", field(output, "data1"));
                assertFalse(((Button) field(output, "cmdResetButton")).isVisible());
        }

        @Test
        public void radioFollowsTheModeAndSelectsWhatTheReplySays() throws Exception {
                openVa();
                Checkbox auto = (Checkbox) field(radio, "cbAuto");
                waitFor(() -> auto.getState(), 8000);
                assertTrue(auto.getState());
                // Mode 0 selects Hand, while the starting file's mode selects Auto.
                data("Mode=0;");
                Checkbox hand = (Checkbox) field(radio, "cbHand");
                waitFor(() -> hand.getState(), 8000);
                assertTrue(hand.getState());
                // the controller answers 1 (Off) whatever was asked
                click("Auto");
                // Auto is requested as MODE=2 for PUMP 1.
                waitSent("GET /cmd_mode.txt?PUMP=1&MODE=2");
                assertTrue(sent("GET /cmd_mode.txt?PUMP=1&MODE=2"));
                Checkbox off = (Checkbox) field(radio, "cbOff");
                waitFor(() -> off.getState(), 4000);
                assertTrue(off.getState());
        }

        @Test
        public void radioTakesAReplyEndingInANewlineAndKeepsThePageResponsive() throws Exception {
                openVa();
                Checkbox auto = (Checkbox) field(radio, "cbAuto");
                waitFor(() -> auto.getState(), 8000);
                // The reply now carries a trailing newline, which must still be read as 1.
                write("cmd_mode.txt", "1\n");
                click("Hand");
                long t = System.currentTimeMillis();
                // An empty task on the event thread returns within 2 s only if the click did not
                // block that thread.
                EventQueue.invokeAndWait(() -> { });
                assertTrue("the page froze", System.currentTimeMillis() - t < 2000);
                Checkbox off = (Checkbox) field(radio, "cbOff");
                waitFor(() -> off.getState(), 4000);
                assertTrue(off.getState());
                // once the reply's 5 s are over, the mode follows the controller again
                waitFor(() -> auto.getState(), 10000);
                assertTrue(auto.getState());
        }

        @Test
        public void commandAsksThenSendsAndShowsTheResult() throws Exception {
                openVa();
                click("Start Pump");
                // A confirmation dialog titled after the button asks before anything is sent.
                assertNotNull(dialog("Start Pump", 5000));
                assertNotNull(labelled("Do you want to start the pump?"));
                click("Yes");
                Dialog result = dialog("Result", 5000);
                // Yes sends the request, and an ACK reply opens the Result dialog with the MESSAGE
                // text.
                assertTrue(sent("GET /cmd_start.txt"));
                assertNotNull(result);
                assertEquals("Pump started", ((Label) find(result, c -> c instanceof Label)).getText().trim());
                click("Ok");
        }

        @Test
        public void commandSendsNothingOnNoAndShowsNoResultWithoutAck() throws Exception {
                openVa();
                click("Start Pump");
                click("No");
                // 500 ms gives a wrongly sent request time to arrive.
                Thread.sleep(500);
                assertFalse(sent("GET /cmd_start.txt"));
                // A NAK reply must open no Result dialog within 1.5 s.
                write("cmd_start.txt", "RESULT=NAK;MESSAGE=Pump locked;");
                click("Start Pump");
                click("Yes");
                waitSent("GET /cmd_start.txt");
                assertNull(dialog("Result", 1500));
        }

        @Test
        public void commandReadsTheResultPastABareKeyOrAnEmptyValue() throws Exception {
                // Written before the page opens so that the first command gets this reply, with
                // RESULT and MESSAGE placed among a bare key and empty values.
                write("cmd_start.txt", "Pump;Note=;RESULT=ACK;MESSAGE=Pump started;Extra=");
                openVa();
                click("Start Pump");
                click("Yes");
                Dialog result = dialog("Result", 5000);
                assertNotNull(result);
                assertEquals("Pump started", ((Label) find(result, c -> c instanceof Label)).getText().trim());
                click("Ok");
        }

        @Test
        public void commandWithoutCommandRequestsTheDefault() throws Exception {
                // A vacmd applet with only cmdname set and no command parameter.
                page("cmd.html", "vacmd", 150, 30, "cmdname", "Go");
                open("cmd.html");
                click("Go");
                click("Yes");
                waitSent("GET /cmd_default.txt");
                assertTrue(sent("GET /cmd_default.txt"));
        }
}
