/*
 * Checks the graph applet end to end. openGraph packs a little-endian channel file, a 22-byte
 * header and then 16-bit samples, and serves it with a page that hosts graph at 610 by 280. It
 * opens the page and waits for the applet's runner thread to end. Each test then reads the drawn
 * image through graph_image, counting pixels of one colour in a box, or reads the applet's public
 * fields, moving the real mouse with moveTo where hovering matters.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The trend graph drawn from a binary channel file.
 */
public class graphTest extends browser {
        /**
         * Written as an int into the header, which holds because the value is below 2^31; the
         * tests multiply it by 1000 to compare with the applet's millisecond times.
         */
        static final long TIMET = 1797508800L;  // 12/17/26 12:00 UTC, in seconds
        graph g;

        // A channel file: the header, then samples 200, 201, ... scaled by 10^-1.
        void openGraph(String time, short dmin, int count) throws Exception {
                short[] samples = new short[count];
                for (int i = 0; i < count; i++) samples[i] = (short) (200 + i);
                openGraph(time, dmin, samples);
        }

        // The header's range runs from dmin to 200 + the number of samples.
        void openGraph(String time, short dmin, short[] samples) throws Exception {
                int count = samples.length;
                // The buffer holds 22 header bytes plus 2 per sample, so 30 samples give 82 bytes.
                ByteBuffer b = ByteBuffer.allocate(22 + 2 * count).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt((int) TIMET).put((byte) 1).put((byte) -1).putShort((short) 0);
                // With count 30 the upper bound is 230, one above the last sample 229, so all
                // samples lie inside the range when dmin is 200.
                b.putInt(200).putInt(200 + count).putShort(dmin).putShort((short) (200 + count)).putShort((short) count);
                for (short v : samples) b.putShort(v);
                write("g.bin", b.array());
                page("g.html", "graph", 610, 280, "ChannelData", "/g.bin", "TimeSelection", time, "Units", "C", "CustName", "Plant");
                g = (graph) applet(open("g.html"));
                // Pixels and fields are read only after the runner thread has ended, within 5 s.
                waitFor(() -> !g.runner.isAlive(), 5000);
        }

        BufferedImage image() throws Exception {
                return (BufferedImage) field(g, "graph_image");
        }

        // The leftmost column of the plot holding a point of the trend (blue).
        int leftmostPoint() throws Exception {
                BufferedImage img = image();
                // Columns are scanned left to right over rows 26 to 224 only, and the alpha byte
                // is masked off before comparing.
                for (int x = 0; x < img.getWidth(); x++)
                        for (int y = 26; y < 225; y++)
                                if ((img.getRGB(x, y) & 0xffffff) == 0x0000ff) return x;
                return -1;
        }

        /**
         * Counts pixels of one colour in the half-open box x0 to x1-1, y0 to y1-1, ignoring alpha.
         */
        int count(int rgb, int x0, int y0, int x1, int y1) throws Exception {
                int n = 0;
                for (int x = x0; x < x1; x++)
                        for (int y = y0; y < y1; y++)
                                if ((image().getRGB(x, y) & 0xffffff) == rgb) n++;
                return n;
        }

        void moveTo(int x, int y) throws Exception {
                Point p = g.getLocationOnScreen();
                robot.mouseMove(p.x + x, p.y + y);
                robot.waitForIdle();
                // After the robot's events are processed, 300 ms more pass before the test reads
                // what the applet did with the move.
                Thread.sleep(300);
        }

        @Test
        public void drawsTheHourOfTheChannel() throws Exception {
                openGraph("60", (short) 200, 30);
                assertFalse(g.NoCoordinates);
                assertEquals("\u00b0C", g.Units);
                // one point per 8.4 pixels from x 554: 30 samples end at 554 - (int) (29 * 8.4)
                int left = leftmostPoint();
                // 29 * 8.4 = 243.6 truncates to 243, and 554 - 243 = 311; a few pixels either way
                // are allowed.
                assertTrue("leftmost " + left, left >= 309 && left <= 312);
                assertTrue(sent("GET /g.bin"));
        }

        @Test
        public void eachDrawingBranchSpacesItsPoints() throws Exception {
                // TFDiv 1: one point per TFMult (3.5) pixels, the last at 554 - (int) (99 * 3.5)
                openGraph("1", (short) 200, 100);
                int left = leftmostPoint();
                // 99 * 3.5 = 346.5 truncates to 346, and 554 - 346 = 208.
                assertTrue("leftmost " + left, left >= 206 && left <= 209);
                closeAll();
                // TFDiv 2: one pixel per kept sample, 50 of the 100
                openGraph("7", (short) 200, 100);
                left = leftmostPoint();
                // 50 kept samples one pixel apart end at 554 - 49 = 505.
                assertTrue("leftmost " + left, left >= 503 && left <= 506);
                closeAll();
                // a flat channel of 103: NewCOUNT is 51, and raw sample 51, which the view skips,
                // stands far above; the leftmost segment ends at kept sample 51 (raw 102) instead
                short[] flat = new short[103];
                Arrays.fill(flat, (short) 200);
                flat[51] = 300;
                openGraph("7", (short) 200, flat);
                // No blue in this upper band shows that the spike is left out: a value of 300 in a
                // range reaching 303 would be drawn here.
                assertEquals(0, count(0x0000ff, 50, 26, 555, 100));
        }

        @Test
        public void invalidRangeShowsThatThereIsNoData() throws Exception {
                // -32768, the smallest short, as the lower bound leaves the applet without
                // coordinates.
                openGraph("60", (short) -32768, 30);
                assertTrue(g.NoCoordinates);
                assertEquals(-1, leftmostPoint());
                // More than 100 red pixels in this band are taken as the no-data notice.
                assertTrue(count(0xff0000, 60, 125, 500, 155) > 100);
                closeAll();
                // no data arrives at all: the file is missing
                page("g.html", "graph", 610, 280, "ChannelData", "/none.bin", "TimeSelection", "60");
                g = (graph) applet(open("g.html"));
                waitFor(() -> !g.runner.isAlive(), 5000);
                assertTrue(g.NoCoordinates);
                assertTrue(count(0xff0000, 60, 125, 500, 155) > 100);
        }

        @Test
        public void mouseOverThePlotShowsTheCoordinates() throws Exception {
                openGraph("60", (short) 200, 30);
                // The top right band starts with no black pixels, and the hover readout fills it
                // after the move.
                assertEquals(0, count(0x000000, 420, 3, 598, 25));
                moveTo(466, 100);
                // (554 - 466) / 8.4 = 10.48 samples back: sample 10, 10.48 minutes before TIMET
                assertEquals(21.0f, g.y_val, 0.001f);
                // 88 / 8.4 = 10.476 minutes, which is about 628571 ms before TIMET in
                // milliseconds.
                assertEquals(TIMET * 1000 - 88 / 8.4 * 60000, g.x_val, 1);
                assertTrue(count(0x000000, 420, 3, 598, 25) > 20);
                moveTo(100, 100);
                // Left of the first point, near x 311, y_val is expected to be exactly -1401.
                assertEquals(-1401f, g.y_val, 0f);
        }

        @Test
        public void exportPostsTheGraphAsJpegAndOpensIt() throws Exception {
                openGraph("60", (short) 200, 30);
                // The point 555, 263 of the applet is where the export control is expected.
                click(g.getLocationOnScreen().x + 555, g.getLocationOnScreen().y + 263);
                String doc = "showDocument http://localhost:" + port + "/grex_datetime.jpg _blank";
                waitFor(() -> sent(doc), 8000);
                assertTrue(sent("POST /grex_datetime.jpg"));
                assertTrue(sent(doc));
                // controller keeps the posted file under its path and returns it on a later GET,
                // so the JPEG can be read back and checked against the applet's size.
                BufferedImage jpeg = ImageIO.read(new URL("http://localhost:" + port + "/grex_datetime.jpg"));
                assertEquals(610, jpeg.getWidth());
                assertEquals(280, jpeg.getHeight());
        }
}
