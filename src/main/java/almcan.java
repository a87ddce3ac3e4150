import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * Status light with its own thread. It repaints every 200 ms when idle and shrinks the circle
 * every 500 ms while bAlarm is set.
 */
class almcan extends Canvas implements Runnable {

        public Color clrRect; // Color of Rectangle
        public Color clrCir; // Color of the circle
        public Color clrFill;  // Fill color of Circle
        private int xRect = 0;  // Coordinates of the Rectangle
        private int yRect = 0;
        private int wRect = 0;
        private int hRect = 0;
        private int xCir = 0; // Coordinates of circle
        private int yCir = 0;
        private int wCir = 0;
        private int hCir = 0;
        volatile Thread animator; // The animation thread
        public volatile boolean bAlarm = false; // No Alarms Condition First

   // Public methods
        public almcan(Color r, Color c, Color f) {
                clrRect = r;
                clrCir = c;
                clrFill = f;

                // The size is fixed before the geometry below is derived from it. The circle
                // starts 2 pixels inside on each side, at 21 by 18.
                resize(25,22);
                xRect = 0;
                yRect = 0;
                wRect = this.size().width;
                hRect = this.size().height;
                xCir = xRect + 2;  // Make some space between the surrounding rectangle and the circle
                yCir = yRect + 2;
                wCir = wRect-4;
                hCir = hRect-4;
                setBackground( Color.white );
                start();
        }
   // Private Methods
        private void ChangeDimensions() {
             // Shrink the circle by 2 pixels on each side and
             // reset it once it gets too small
             xCir += 2;
             yCir += 2;
             wCir -= 4;
             hCir -= 4;
             // With the 25 by 22 size, widths step 21, 17, 13. At x 8 and width 9 the gap of 1 is
             // under 3, so the circle resets, and the pulse repeats every three 500 ms ticks.
             if ( (wCir - xCir) < 3 ) {
                 xCir = xRect + 2;
                 yCir = yRect + 2;
                 wCir = wRect-4;
                 hCir = hRect-4;
                 // getGraphics is null while the light is not displayable
                 Graphics gra = this.getGraphics();
                 // only clear a valid rectangle
                 if ( gra != null && (xCir > 0) &&  (yCir > 0) && (wCir > 0) && (hCir > 0) ) {
                     gra.clearRect( xCir, yCir, wCir, hCir );
                 }
                 if ( gra != null ) gra.dispose();
           }
    }

        /**
         * Paint - Redraws the Canvas
 *@param g      Graphics
        **/

   public void paint( Graphics g ) {
              // Clear the area if an alarm exists
                if ( bAlarm == true ) {
                     // update() does not clear, so the larger circle drawn earlier must be wiped
                     // here.
                     g.clearRect( xRect, yRect, wRect-1, hRect-1 );
                 }
              // Use the idle colors if no alarm exists; clrCir and clrFill are kept for alarms.
                 Color cir = clrCir, fill = clrFill;
                 if ( bAlarm == false ) {
                     cir = Color.gray;
                     fill = Color.green;
                 }
                 g.setColor( cir );
                 g.drawOval( xCir, yCir, wCir, hCir );
                 g.setColor( fill );
                 g.fillOval( xCir, yCir, wCir, hCir );
    }

    /**
     * Animates the alarm light until the animator thread is stopped.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
  		while( animator == thisThread ) {
              if ( bAlarm == true ) {
                     ChangeDimensions();
                     repaint();
                     try {
                             Thread.sleep(500);
                     } catch (InterruptedException ex) { continue; }
              } else {
                     repaint();
                     try {
                             Thread.sleep(200);
                     } catch (InterruptedException ex) { }
              }
          }
   }

        public void start() {
                 animator = new Thread( this, "AlarmPanel" );
                 animator.start();
        }

   public void stop() {
                // The thread exits after its current sleep, once it sees that animator no longer
                // matches.
                animator = null;
       }

        public void update( Graphics g ) {
                 // overriding the update for flicker-free drawing
                 paint( g );
        }

}
