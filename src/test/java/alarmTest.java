/*
 * Drives the selftest and alarm applets through pages of the served folder with real mouse clicks,
 * then checks the requests they sent, the text and colours they show and the dialogs they raise.
 * Each test writes any reply files it needs, opens a page, acts through click and waits with
 * waitFor or waitSent before asserting, because the applets fetch and update on their own threads.
 * reset in browser copies stubs/www back before every test. log and sent only see output printed
 * since the last open.
 */
import static org.junit.Assert.*;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Label;

import org.junit.Test;

/**
 * selftest.html and alarm.html.
 */
public class alarmTest extends browser {

        @Test
        public void selfTestFillsTheFieldsAfterYes() throws Exception {
                // applet returns the page window's first component, and the cast lets the test
                // read the applet's text fields directly.
                selftest s = (selftest) applet(open("selftest.html"));
                click("Perform Self Test");
                // Asserting the dialog first separates a dialog that never opened from a Yes
                // button that is missing.
                assertNotNull(dialog("Self Test", 5000));
                click("Yes");
                // waitFor returns quietly at its deadline, so if the reply never arrives it is the
                // asserts below that fail.
                waitFor(() -> s.txtTestTemp.getText().length() > 0, 5000);
                // sent looks for the request followed by a newline, so a request with a query
                // string after selftest.txt would not match.
                assertTrue(sent("GET /selftest.txt"));
                assertEquals("Passed", s.txtTest.getText());
                assertEquals("59.2 mV", s.txtTestmV.getText());
                assertEquals("25.0 C", s.txtTestTemp.getText());
        }

        @Test
        public void selfTestSendsNothingOnNoAndDefaultsItsFile() throws Exception {
                // The page carries no param tags, so the request checked below shows which file
                // selftest reads without its file parameter.
                page("selftest2.html", "selftest", 420, 40);
                open("selftest2.html");
                click("Perform Self Test");
                click("No");
                // No must send nothing; the pause gives a request sent by mistake time to reach
                // the log before the check.
                Thread.sleep(500);
                assertFalse(log().contains("applet_data"));
                click("Perform Self Test");
                click("Yes");
                waitSent("GET /applet_data.txt");
                assertTrue(sent("GET /applet_data.txt"));
        }

        @Test
        public void selfTestKeepsThePairsAroundABareKeyOrAnEmptyValue() throws Exception {
                // A bare key (Remote) and empty values (k2=, Note=) sit around the pairs; k1 and
                // k3 must still reach their fields, while the empty k2 leaves the mV field blank.
                write("selftest.txt", "Remote;k1=Passed;k2=;k3=25.0 C;Note=");
                selftest s = (selftest) applet(open("selftest.html"));
                click("Perform Self Test");
                click("Yes");
                waitFor(() -> s.txtTestTemp.getText().length() > 0, 5000);
                assertEquals("Passed", s.txtTest.getText());
                assertEquals("", s.txtTestmV.getText());
                assertEquals("25.0 C", s.txtTestTemp.getText());
        }

        @Test
        public void alarmListsTheAlarmsAndTurnsGreenWithout() throws Exception {
                // The list should show the entries after the first comma-separated one as items 1
                // and 2, numbered from 1, with item 0 ahead of them.
                write("cmd_alarm.txt", "Alarms=X,Door open,Low flow;Date=12/17/26 10:15;<E>\n");
                alarm a = (alarm) applet(open("alarm.html"));
                Choice list = (Choice) field(a, "lstChoice");
                almcan light = (almcan) field(a, "ac");
                // Both conditions are waited on together, so neither of the asserts below races
                // the other update.
                waitFor(() -> list.getItemCount() == 3 && light.clrFill == Color.red, 5000);
                assertEquals("1) Door open", list.getItem(1));
                assertEquals("2) Low flow", list.getItem(2));
                assertEquals(1, list.getSelectedIndex());
                assertEquals("12/17/26 10:15", ((Label) field(a, "lblDate")).getText());
                assertTrue(light.bAlarm);
                assertEquals(Color.red, light.clrFill);
                // With no Alarms entry, the list should shrink to one blank item and the fill
                // should turn green; the longer wait lets the applet poll again.
                write("cmd_alarm.txt", "Date=12/17/26 10:25;<E>\n");
                waitFor(() -> list.getItemCount() == 1 && light.clrFill == Color.green, 15000);
                assertEquals(0, list.getSelectedIndex());
                assertEquals("", list.getItem(0).trim());
                assertFalse(light.bAlarm);
                assertEquals(Color.green, light.clrFill);
                assertEquals("12/17/26 10:25", ((Label) field(a, "lblDate")).getText());
        }

        @Test
        public void alarmKeepsThePairsAroundABareKeyOrAnEmptyValue() throws Exception {
                // The reply opens with a bare key, has an empty Note, and ends with an Extra whose
                // value is only the end mark.
                write("cmd_alarm.txt", "Remote;Alarms=Door open;Note=;Date=12/17/26 10:15;Extra=<E>\n");
                alarm a = (alarm) applet(open("alarm.html"));
                Choice list = (Choice) field(a, "lstChoice");
                Label date = (Label) field(a, "lblDate");
                // Two items means item 0 plus the one alarm.
                waitFor(() -> list.getItemCount() == 2 && date.getText().equals("12/17/26 10:15"), 5000);
                assertEquals("1) Door open", list.getItem(1));
                assertEquals("12/17/26 10:15", date.getText());
        }

        @Test
        public void stoppedTwiceThenStartedItPollsAgainAndTheLightKeepsItsAlarmColors() throws Exception {
                write("cmd_alarm.txt", "Date=12/17/26 10:15;<E>\n");
                alarm a = (alarm) applet(open("alarm.html"));
                almcan light = (almcan) field(a, "ac");
                Label date = (Label) field(a, "lblDate");
                waitFor(() -> date.getText().equals("12/17/26 10:15"), 5000);
                Thread.sleep(500);  // the idle light paints
                // The file changes before stop, so only a poll made after start can show the
                // alarm.
                write("cmd_alarm.txt", "Alarms=Low flow;Date=12/17/26 10:25;<E>\n");
                // as a browser does when the page is left and shown again
                a.stop();
                // A second stop in a row must not prevent start from polling again.
                a.stop();
                a.start();
                waitFor(() -> light.bAlarm, 5000);
                assertEquals("12/17/26 10:25", date.getText());
                // Both the circle colour and the fill colour must be red after the restart.
                assertEquals(Color.red, light.clrCir);
                assertEquals(Color.red, light.clrFill);
        }

        @Test
        public void restartAsksThenRebootsAndLeavesForTheFrontDoor() throws Exception {
                open("alarm.html");
                click("Controller Restart");
                assertNotNull(dialog("Confirm Controller Restart.", 5000));
                click("No");
                Thread.sleep(500);
                // After No, nothing is rebooted and no page is shown.
                assertFalse(log().contains("REBOOT") || log().contains("showDocument"));
                click("Controller Restart");
                click("Yes");
                waitFor(() -> log().contains("showDocument"), 5000);
                assertTrue(sent("GET /cmd_REBOOT.txt"));
                // The front door page is opened in the _parent frame.
                assertTrue(sent("showDocument http://localhost/frontdoor.html _parent"));
        }

        @Test
        public void logOffAsksThenLogsOffAndLeavesForTheFrontDoor() throws Exception {
                open("alarm.html");
                click("Log Off");
                assertNotNull(dialog("Logoff Confirm.", 5000));
                click("Yes");
                waitFor(() -> log().contains("showDocument"), 5000);
                assertTrue(sent("GET /cmd_LOGOFF.txt"));
                assertTrue(sent("showDocument http://localhost/frontdoor.html _parent"));
        }

        @Test
        public void warnAsksToResume() throws Exception {
                // <WARN> ahead of <E> in the reply should raise the Session Timeout dialog.
                write("cmd_alarm.txt", "Alarms=Low flow;Date=12/17/26 10:15;<WARN><E>\n");
                open("alarm.html");
                assertNotNull(dialog("Session Timeout", 5000));
                assertNotNull(labelled("Your session is about to time out. Stay logged on?"));
                click("Yes");
                waitSent("GET /cmd_RESUME.txt");
                assertTrue(sent("GET /cmd_RESUME.txt"));
        }

        @Test
        public void withoutItsParametersThereIsNoLogOffAndNoWarning() throws Exception {
                write("cmd_alarm.txt", "Alarms=Low flow;Date=12/17/26 10:15;<WARN><E>\n");
                // The page passes no parameters, so there must be no Log Off button and no dialog,
                // even though the reply carries <WARN>.
                page("alarm2.html", "alarm", 520, 110);
                open("alarm2.html");
                assertNotNull(labelled("Controller Restart"));
                assertNull(labelled("Log Off"));
                // A null title waits two seconds for any dialog at all, and none may appear.
                assertNull(dialog(null, 2000));
                // This request shows the reply was fetched, so the missing dialog cannot be put
                // down to an unread file.
                assertTrue(sent("GET /cmd_alarm.txt"));
        }
}
