package netscape.javascript;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * Stand-in for the browser Java plug-in's JSObject: the window of the host page that holds the
 * applet, as the stand-in appletviewer shows it. Only self.close() is understood; like a browser
 * it closes the page afterwards, through the window's own closing event.
 */
public class JSObject {
        private Window window;

        private JSObject(Window w) {
                window = w;
        }

        // The page window holding the applet, or null while the applet is in none.
        public static JSObject getWindow(Applet applet) {
                Component c = applet;
                while (c != null && !(c instanceof Window)) c = c.getParent();
                return c == null ? null : new JSObject((Window) c);
        }

        public Object eval(String script) {
                if (script.equals("self.close()")) {
                        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                                new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }
                return null;
        }
}
