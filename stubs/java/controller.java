import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

/**
 * Stand-in for the process controller's HTTP server: serves the files of one folder to the
 * applets and keeps what they post.
 *   java -cp target/classes controller <folder> [port]     (port 80 when none is given)
 * GET returns the file that the path names, the query ignored, or 404. A multipart/form-data POST
 * keeps its file part under the path, so that a later GET returns it. Every request's method,
 * path and query is printed on standard output.
 */
public class controller implements HttpHandler {
        private File folder;
        private Hashtable posted = new Hashtable();  // path -> bytes of a posted file

        public controller(File dir) {
                folder = dir;
        }

        public static void main(String[] args) throws IOException {
                int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
                server.createContext("/", new controller(new File(args[0])));
                server.start();
                System.out.println("controller: serving " + args[0] + " on port " + port);
        }

        public void handle(HttpExchange ex) throws IOException {
                String method = ex.getRequestMethod();
                String path = ex.getRequestURI().getPath();
                String query = ex.getRequestURI().getRawQuery();
                System.out.println(method + " " + path + (query != null ? "?" + query : ""));
                byte[] body = readAll(ex.getRequestBody());
                byte[] reply = null;
                if (method.equals("POST")) {
                        byte[] file = filePart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                        if (file != null) posted.put(path, file);
                        reply = (file != null ? "RESULT=OK" : "RESULT=NO FILE").getBytes();
                } else if (posted.get(path) != null) {
                        reply = (byte[]) posted.get(path);
                } else {
                        File f = new File(folder, path);
                        if (f.isFile()) reply = readAll(new FileInputStream(f));
                }
                try {
                        if (reply == null) {
                                ex.sendResponseHeaders(404, -1);
                        } else {
                                ex.sendResponseHeaders(200, reply.length);
                                OutputStream out = ex.getResponseBody();
                                out.write(reply);
                                out.close();
                        }
                } catch (IOException e) {
                        // the applet may close its socket before reading the reply (graph does)
                }
                ex.close();
        }

        private static byte[] readAll(InputStream in) throws IOException {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
                in.close();
                return buf.toByteArray();
        }

        /**
         * The content of the first part that carries a filename, or null. The boundary comes from
         * the Content-Type; bytes are handled as ISO-8859-1 so that binary content survives.
         */
        private static byte[] filePart(byte[] body, String type) throws IOException {
                if (type == null || type.indexOf("boundary=") == -1) return null;
                String delim = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
                String s = new String(body, "ISO-8859-1");
                int part = s.indexOf(delim);
                while (part != -1) {
                        int next = s.indexOf("\r\n" + delim, part + delim.length());
                        int head = s.indexOf("\r\n\r\n", part);
                        if (next == -1 || head == -1 || head > next) return null;
                        if (s.substring(part, head).indexOf("filename=") != -1)
                                return s.substring(head + 4, next).getBytes("ISO-8859-1");
                        part = next + 2;
                }
                return null;
        }
}
