import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser's Java plug-in, which hosts the applets of a controller page:
 *   java --limit-modules java.se,jdk.httpserver -cp target/classes appletviewer <page URL>...
 * Reads each page, creates the class of each <applet> tag with a stub for its parameters and one
 * context for the page, puts the applets in one window at their sizes, shows it, then calls init()
 * and start() on each. Closing the window, by the user or through JSObject's self.close(), calls
 * stop() and destroy(); the program ends when no page is left open. showDocument and showStatus
 * are printed on standard output.
 */
public class appletviewer implements AppletContext {
        private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
        private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

        private Vector applets = new Vector();
        private boolean active = false;

        public static void main(String[] args) throws Exception {
                Frame[] pages = new Frame[args.length];
                for (int i = 0; i < args.length; i++) pages[i] = open(new URL(args[i]));
                for (int i = 0; i < args.length; i++)
                        while (pages[i].isDisplayable()) Thread.sleep(200);
                System.exit(0);
        }

        /**
         * Opens one page in its own window and starts its applets, as a browser does.
         */
        public static Frame open(URL page) throws Exception {
                final appletviewer context = new appletviewer();
                final Frame window = new Frame(page.toString());
                window.setLayout(null);
                Matcher m = APPLET.matcher(read(page));
                while (m.find()) {
                        Hashtable params = attributes(m.group(1));
                        Matcher p = PARAM.matcher(m.group(2));
                        while (p.find()) {
                                Hashtable a = attributes(p.group(1));
                                if (a.get("name") != null)
                                        params.put(((String) a.get("name")).toLowerCase(), a.get("value") != null ? a.get("value") : "");
                        }
                        String code = (String) params.get("code");
                        Applet applet = (Applet) Class.forName(code.replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
                        String cb = (String) params.get("codebase");
                        URL codebase = cb == null ? new URL(page, ".") : new URL(page, cb.endsWith("/") ? cb : cb + "/");
                        applet.setStub(context.new tag(params, page, codebase));
                        applet.setSize(Integer.parseInt((String) params.get("width")), Integer.parseInt((String) params.get("height")));
                        context.applets.addElement(applet);
                        window.add(applet);
                }
                // one applet under the other, each at its own size
                window.addNotify();
                Insets in = window.getInsets();
                int y = in.top, w = 200;
                for (Iterator i = context.applets.iterator(); i.hasNext(); ) {
                        Applet a = (Applet) i.next();
                        a.setLocation(in.left, y);
                        y += a.getSize().height;
                        w = Math.max(w, a.getSize().width);
                }
                window.setSize(w + in.left + in.right, y + in.bottom);
                window.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                                context.active = false;
                                for (Iterator i = context.applets.iterator(); i.hasNext(); ) {
                                        Applet a = (Applet) i.next();
                                        a.stop();
                                        a.destroy();
                                }
                                window.dispose();
                        }
                });
                window.setVisible(true);
                for (Iterator i = context.applets.iterator(); i.hasNext(); ) {
                        Applet a = (Applet) i.next();
                        a.init();
                        a.validate();
                }
                context.active = true;
                for (Iterator i = context.applets.iterator(); i.hasNext(); ) ((Applet) i.next()).start();
                return window;
        }

        private static String read(URL url) throws IOException {
                InputStream in = url.openStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
                in.close();
                return buf.toString("ISO-8859-1");
        }

        // A tag's attributes, names in lower case, as getParameter answers them.
        private static Hashtable attributes(String tag) {
                Hashtable h = new Hashtable();
                Matcher m = ATTR.matcher(tag);
                while (m.find()) {
                        String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
                        h.put(m.group(1).toLowerCase(), v);
                }
                return h;
        }

        // The stub of one applet tag.
        class tag implements AppletStub {
                private Hashtable params;
                private URL document, codebase;

                tag(Hashtable p, URL doc, URL cb) {
                        params = p;
                        document = doc;
                        codebase = cb;
                }

                public boolean isActive() { return active; }
                public URL getDocumentBase() { return document; }
                public URL getCodeBase() { return codebase; }
                public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
                public AppletContext getAppletContext() { return appletviewer.this; }
                // The applet has already taken its new size; the page keeps its layout.
                public void appletResize(int width, int height) { }
        }

        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }

        public Applet getApplet(String name) {
                for (Iterator i = applets.iterator(); i.hasNext(); ) {
                        Applet a = (Applet) i.next();
                        if (name.equalsIgnoreCase(a.getParameter("name"))) return a;
                }
                return null;
        }

        public Enumeration getApplets() { return applets.elements(); }

        public void showDocument(URL url) { showDocument(url, "_self"); }
        public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
        public void showStatus(String status) { System.out.println("showStatus " + status); }

        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator getStreamKeys() { return null; }
}
