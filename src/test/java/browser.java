import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;

/**
 * Test helper: the stand-in controller serving a copy of stubs/www, pages opened in the stand-in
 * host, and a person's mouse and keys through java.awt.Robot. What the controller and the host
 * print (requests, showDocument) is kept for the tests to read.
 */
public class browser {
        static File www;
        static int port;
        static final StringBuffer out = new StringBuffer();
        static Robot robot;
        private int mark;

        static synchronized void serve() throws Exception {
                if (www != null) return;
                final PrintStream console = System.out;
                System.setOut(new PrintStream(new OutputStream() {
                        public void write(int b) { console.write(b); synchronized (out) { out.append((char) b); } }
                }, true));
                www = Files.createTempDirectory("www").toFile();
                ServerSocket s = new ServerSocket(0);
                port = s.getLocalPort();
                s.close();
                controller.main(new String[] { www.getPath(), "" + port });
                robot = new Robot();
                robot.setAutoDelay(20);
        }

        // Each test starts from the pages and data files of stubs/www.
        @Before
        public void reset() throws Exception {
                serve();
                for (File f : new File("stubs/www").listFiles()) write(f.getName(), Files.readAllBytes(f.toPath()));
        }

        // Opens a page of the served folder, as a person opens it in the browser.
        Frame open(String page) throws Exception {
                serve();
                mark = log().length();
                Frame f = appletviewer.open(new URL("http://localhost:" + port + "/" + page));
                robot.waitForIdle();
                return f;
        }

        // Writes a page or data file into the served folder.
        static void write(String name, String content) throws IOException {
                write(name, content.getBytes("ISO-8859-1"));
        }

        static void write(String name, byte[] content) throws IOException {
                File tmp = new File(www, name + ".tmp");
                FileOutputStream f = new FileOutputStream(tmp);
                f.write(content);
                f.close();
                tmp.renameTo(new File(www, name));
        }

        // A page holding one applet with the given parameters.
        static void page(String name, String code, int w, int h, String... params) throws IOException {
                String s = "<html><body><applet code=\"" + code + ".class\" width=\"" + w + "\" height=\"" + h + "\">\n";
                for (int i = 0; i < params.length; i += 2)
                        s += "<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n";
                write(name, s + "</applet></body></html>\n");
        }

        // What was printed since the page was opened.
        String log() {
                synchronized (out) { return out.substring(mark); }
        }

        boolean sent(String request) {
                return log().indexOf(request + "\n") != -1;
        }

        static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
                long end = System.currentTimeMillis() + millis;
                while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        }

        void waitSent(String request) throws InterruptedException {
                waitFor(() -> sent(request), 8000);
        }

        static Component find(Container c, Predicate<Component> p) {
                for (Component k : c.getComponents()) {
                        if (p.test(k)) return k;
                        if (k instanceof Container) {
                                Component f = find((Container) k, p);
                                if (f != null) return f;
                        }
                }
                return null;
        }

        // The showing button, check box or label of that text, in any window.
        static Component labelled(String text) {
                for (Window w : Window.getWindows()) {
                        if (!w.isShowing()) continue;
                        Component c = find(w, k -> k.isShowing() && text.equals(
                                k instanceof Button ? ((Button) k).getLabel()
                                : k instanceof Checkbox ? ((Checkbox) k).getLabel()
                                : k instanceof Label ? ((Label) k).getText() : null));
                        if (c != null) return c;
                }
                return null;
        }

        static void click(Component c) {
                Point p = c.getLocationOnScreen();
                click(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        }

        static void click(int x, int y) {
                robot.mouseMove(x, y);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                // not waitForIdle: a click that opens a modal dialog holds the event thread
                robot.delay(300);
        }

        // Clicks the showing button of that label, waiting for it to show.
        static void click(String label) throws InterruptedException {
                waitFor(() -> labelled(label) != null, 8000);
                Component c = labelled(label);
                if (c == null) throw new AssertionError("no " + label + " showing");
                // a dialog is showing before its window is on the screen, and a click there is lost
                robot.delay(300);
                click(c);
        }

        // Clicks into a field and types digits and points.
        static void type(Component field, String text) {
                click(field);
                for (char ch : text.toCharArray()) {
                        int key = ch == '.' ? KeyEvent.VK_PERIOD : KeyEvent.VK_0 + (ch - '0');
                        robot.keyPress(key);
                        robot.keyRelease(key);
                }
                robot.waitForIdle();
        }

        // The showing dialog of that title (any dialog for null), after waiting for it.
        static Dialog dialog(String title, int millis) throws InterruptedException {
                waitFor(() -> showing(title) != null, millis);
                return showing(title);
        }

        static Dialog showing(String title) {
                for (Window w : Window.getWindows())
                        if (w instanceof Dialog && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle()))) return (Dialog) w;
                return null;
        }

        // A private field of an applet, as the person sees it drawn.
        static Object field(Object o, String name) throws Exception {
                Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
        }

        // The card showing in a wizard's card panel.
        static int card(Object wizard) throws Exception {
                Container cp = (Container) field(wizard, "cp");
                for (int i = 0; i < cp.getComponentCount(); i++) if (cp.getComponent(i).isVisible()) return i;
                return -1;
        }

        // Waits for the page window to close.
        static void closed(Frame f) throws InterruptedException {
                waitFor(() -> !f.isDisplayable(), 8000);
                if (f.isDisplayable()) throw new AssertionError("the window stayed open");
        }

        static Object applet(Frame f) {
                return f.getComponent(0);
        }

        // Closes what the test left open, as the person closes the windows.
        @After
        public void closeAll() throws Exception {
                for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing()) w.dispose();
                }
                // the applets end their threads with Thread.stop: close only while each run() of theirs sleeps, so none dies holding the EventQueue's lock
                waitFor(() -> {
                        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                                for (StackTraceElement e : t.getValue())
                                        if (e.getMethodName().equals("run") && e.getClassName().indexOf('.') == -1
                                                        && t.getKey().getState() != Thread.State.TIMED_WAITING) return false;
                        return true;
                }, 8000);
                for (Window w : Window.getWindows()) {
                        if (w instanceof Frame && w.isShowing())
                                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
                waitFor(() -> { for (Window w : Window.getWindows()) if (w.isShowing()) return false; return true; }, 8000);
        }
}
