/*
 * Tests SunGrid by starting it through main, finding its frame, and waiting until the display
 * panel has painted itself black. Each test then moves a slider or sends a click, paints the panel
 * into an off-screen image and checks pixels or labels. Every touch of Swing goes through onSwing,
 * so it runs on the event thread. The pixel helpers rely on the width, height, centre and radius
 * that start records, and stop disposes the frame so the next test finds a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives SunGrid as SunGrid.main builds it, on a desktop with window opacity (see the README). */
public class SunGridTest
{
   static final int BLACK = Color.BLACK.getRGB();
   static final int RED = new Color(127,0,0).getRGB(); // the starting brightness, 0.5

   /**
    * Set once per test by start and read by the pixel helpers and by the expected-position
    * arithmetic.
    */
   SunGrid grid;
   int width, height, cx, cy;
   double radius;

   @Before
   public void start() throws Exception
   {
      SunGrid.main(new String[0]);
      // The isDisplayable check passes over SunGrid frames that an earlier test's stop has already
      // disposed.
      grid = onSwing(() -> {
         for ( Frame f : Frame.getFrames() )
            if ( f instanceof SunGrid && f.isDisplayable() ) return (SunGrid)f;
         return null;
      });
      // the panel turns black in its first paint, once the window is shown
      for ( int i=0; !onSwing(() -> Color.BLACK.equals(grid.display.getBackground())); i++ )
      {
         assertTrue("the window was never painted", i < 200);
         Thread.sleep(50);
      }
      width = grid.display.getWidth();
      height = grid.display.getHeight();
      cx = width/2;
      cy = height/2;
      // The expected disk radius is half the panel's shorter side less 5 pixels, so a 500 by 460
      // panel gives 225.
      radius = Math.min(width,height)*0.5 - 5.0;
   }

   @After
   public void stop() throws Exception
   {
      onSwing(() -> { grid.dispose(); return null; });
   }

   @Test
   public void startOpensTranslucentWindowWithRedGridOnBlack() throws Exception
   {
      assertTrue(grid.isVisible());
      assertEquals("SunGrid", grid.getTitle());
      assertEquals(600, grid.getWidth());
      assertEquals(600, grid.getHeight());
      assertEquals(0.6f, grid.getOpacity(), 1e-6);
      int sliders = 0;
      for ( Component c : grid.getContentPane().getComponents() )
         if ( c instanceof JSlider ) sliders++;
      assertEquals(4, sliders);
      assertEquals(grid.getContentPane(), grid.display.getParent());

      BufferedImage img = paint();
      // Exactly two colours means every mark, labels included, is drawn in one solid red with no
      // blended edge pixels.
      assertEquals(Set.of(BLACK,RED), colours(img));
      assertTrue("grid through the centre", lit(img,cx,cy));
      assertTrue("disk's rim", lit(img,cx+(int)radius,cy));
   }

   @Test
   public void bottomSliderSetsOpacityOnRelease() throws Exception
   {
      onSwing(() -> {
         grid.transparency.setValueIsAdjusting(true);
         grid.transparency.setValue(80);
         // While the slider is still adjusting, the opacity keeps its starting 0.6 and changes
         // only on release.
         assertEquals(0.6f, grid.getOpacity(), 1e-6);
         grid.transparency.setValueIsAdjusting(false);
         return null;
      });
      assertEquals(0.8f, grid.getOpacity(), 1e-6);
   }

   @Test
   public void topSliderSetsTheRedOfDiskGridAndLabels() throws Exception
   {
      release(grid.brightness, 40);
      BufferedImage img = paint();
      // A value of 40 gives red 102, which is 0.4 of 255, just as 0.5 of 255 truncates to RED's
      // 127.
      assertEquals(Set.of(BLACK,new Color(102,0,0).getRGB()), colours(img));
      assertTrue(lit(img,cx,cy));
   }

   @Test
   public void rightSliderTurnsGridAboutLineOfSight() throws Exception
   {
      // Slider values are tenths of a degree, so 300 turns the grid by 30 degrees.
      release(grid.pppangle, 300);
      BufferedImage img = paint();
      // the central meridian leans 30 degrees anticlockwise
      for ( int lat=0; lat<=80; lat+=5 )
      {
         double up = radius*Math.sin(Math.toRadians(lat));
         // A meridian point at height up, turned 30 degrees anticlockwise, moves left by up·sin 30
         // and up by up·cos 30 on a screen whose y grows downwards.
         assertTrue("meridian at latitude "+lat, lit(img,(int)(cx-up*0.5),(int)(cy-up*Math.sqrt(0.75))));
      }
      assertTrue(shows(img,"P   = 30.0",5,height-10));
   }

   @Test
   public void leftSliderTiltsGrid() throws Exception
   {
      release(grid.bb0angle, 50);
      BufferedImage img = paint();
      // the north pole leans towards the viewer, so the equator bows below the centre
      double down = radius*Math.sin(Math.toRadians(5.0));
      for ( int lon=-80; lon<=80; lon+=5 )
      {
         double l = Math.toRadians(lon);
         assertTrue("equator at longitude "+lon, lit(img,(int)(cx+radius*Math.sin(l)),(int)(cy+down*Math.cos(l))));
      }
      assertTrue(shows(img,"B0   = 5.0",5,height-30));
   }

   @Test
   public void clickOnDiskShowsLatLonAndCrossHairUntilNextRepaint() throws Exception
   {
      release(grid.pppangle, 200);
      release(grid.bb0angle, 50);
      BufferedImage plain = paint();

      // With B0 = 5 the disk's centre lies at latitude 5 and longitude 0, whatever the 20 degree
      // turn.
      BufferedImage img = click(cx,cy);
      assertTrue(shows(img,"Lat = 5.0",width-100,height-20));
      assertTrue(shows(img,"Lon = 0.0",width-100,height-5));
      // The cross-hair's arms are diagonal, so the four points 4 pixels off the centre must be
      // red.
      for ( int d : new int[] {-4,4} )
      {
         assertEquals(RED, img.getRGB(cx+d,cy+d));
         assertEquals(RED, img.getRGB(cx+d,cy-d));
      }
      assertEquals("gone at the next repaint", 0, differences(plain,paint()));
      assertEquals("no readout off the disk", 0, differences(plain,click(3,3)));
      // Checks that painting more than once still leaves a single mouse listener on the panel.
      assertEquals("one listener after many paints", 1, grid.display.getMouseListeners().length);
   }

   @Test
   public void clickUndoesTheTurnAndTiltOfTheDrawing() throws Exception
   {
      release(grid.pppangle, -200);
      release(grid.bb0angle, 70);
      BufferedImage img = paint();
      double p = Math.toRadians(-20.0), b = Math.toRadians(7.0);
      for ( int[] point : new int[][] {{30,40},{-50,-20},{60,-50}} )
      {
         // where the drawing puts this grid crossing
         double lat = Math.toRadians(point[0]), lon = Math.toRadians(point[1]);
         // Orthographic projection: the sphere is tilted by b about the horizontal axis, then
         // turned by p, and the screen y is negated.
         double x = radius*Math.cos(lat)*Math.sin(lon);
         double y = radius*(Math.sin(lat)*Math.cos(b) - Math.cos(lat)*Math.cos(lon)*Math.sin(b));
         int px = (int)Math.round(cx + x*Math.cos(p) - y*Math.sin(p));
         int py = (int)Math.round(cy - x*Math.sin(p) - y*Math.cos(p));
         assertTrue("grid crossing "+point[0]+","+point[1], lit(img,px,py));
         click(px,py);
         // The click must invert that projection to within half a degree.
         assertEquals(point[0], grid.lat, 0.5);
         assertEquals(point[1], grid.lon, 0.5);
      }
   }

   @Test
   public void readoutTruncatesTowardZero() throws Exception
   {
      // left of and below the centre, so Lat and Lon are both negative
      int dx = (int)(-0.3*radius), dy = (int)(0.4*radius);
      BufferedImage img = click(cx+dx,cy+dy);
      // Screen y points down, so it is negated. With no tilt or turn, lat = asin(y) and lon =
      // atan2(x, z), where z is the sphere's depth.
      double x = dx/radius, y = -dy/radius;
      double lat = Math.toDegrees(Math.asin(y));
      double lon = Math.toDegrees(Math.atan2(x,Math.sqrt(1-x*x-y*y)));
      // Math.ceil on a negative number moves it towards zero. For roughly x = -0.3 and y = -0.4,
      // lat = -23.58 becomes -23.5 and lon = -19.11 becomes -19.1.
      assertTrue(shows(img,"Lat = "+Math.ceil(10*lat)/10,width-100,height-20));
      assertTrue(shows(img,"Lon = "+Math.ceil(10*lon)/10,width-100,height-5));
   }

   static <T> T onSwing(Callable<T> task) throws Exception
   {
      // Runs inline when already on the event thread, which click needs because it calls paint
      // inside its own onSwing task. A failing assertion inside the task reaches the caller
      // wrapped by future.get.
      if ( SwingUtilities.isEventDispatchThread() ) return task.call();
      FutureTask<T> future = new FutureTask<>(task);
      SwingUtilities.invokeLater(future);
      return future.get();
   }

   /** A drag of the slider to value, and its release. */
   static void release(JSlider slider, int value) throws Exception
   {
      // The value set while adjusting, followed by the release, lets listeners that act only on a
      // settled slider see the final value.
      onSwing(() -> {
         slider.setValueIsAdjusting(true);
         slider.setValue(value);
         slider.setValueIsAdjusting(false);
         return null;
      });
   }

   /** A click on the panel, painted before any other repaint can take the readout away. */
   BufferedImage click(int x, int y) throws Exception
   {
      return onSwing(() -> {
         // Dispatched and painted in one event-thread task, so no queued repaint can run between
         // them.
         grid.display.dispatchEvent(new MouseEvent(grid.display,MouseEvent.MOUSE_CLICKED,0,0,x,y,1,false));
         return paint();
      });
   }

   BufferedImage paint() throws Exception
   {
      return onSwing(() -> {
         BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
         Graphics2D g = img.createGraphics();
         // Paints the panel itself, so the window's opacity doesn't affect the captured pixels.
         grid.display.paint(g);
         g.dispose();
         return img;
      });
   }

   static Set<Integer> colours(BufferedImage img)
   {
      Set<Integer> seen = new HashSet<>();
      for ( int rgb : img.getRGB(0,0,img.getWidth(),img.getHeight(),null,0,img.getWidth()) )
         seen.add(rgb);
      return seen;
   }

   /** Whether anything is drawn at (x,y) or a pixel beside it. */
   static boolean lit(BufferedImage img, int x, int y)
   {
      // The 3 by 3 neighbourhood allows for rounding, so (x,y) must lie at least one pixel inside
      // the image.
      for ( int dy=-1; dy<=1; dy++ )
         for ( int dx=-1; dx<=1; dx++ )
            if ( img.getRGB(x+dx,y+dy) != BLACK ) return true;
      return false;
   }

   static int differences(BufferedImage a, BufferedImage b)
   {
      int n = 0;
      // Walks a's size, so b must be at least as large.
      for ( int y=0; y<a.getHeight(); y++ )
         for ( int x=0; x<a.getWidth(); x++ )
            if ( a.getRGB(x,y) != b.getRGB(x,y) ) n++;
      return n;
   }

   /** Whether text already stands at (x,y) in the starting red: drawing it again changes nothing. */
   static boolean shows(BufferedImage img, String text, int x, int y)
   {
      BufferedImage copy = new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_RGB);
      Graphics2D g = copy.createGraphics();
      g.drawImage(img,0,0,null);
      g.setFont(new Font("Dialog",Font.BOLD,16));
      // Text that stands there in any other red, such as 102 after a brightness change, makes this
      // return false.
      g.setColor(new Color(RED));
      g.drawString(text,x,y);
      g.dispose();
      return differences(img,copy) == 0;
   }
}
