import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This implements a solar Stonyhurst disk display for use in solar imaging.
 *  It allows the user to view the grid on top of a desktop background
 *  and provides a simple method for the user to view the heliocentric longitude
 *  (Lambda) and latitude (Phi) at any clicked on "point" on the solar disk.
 * 
 */


public class SunGrid extends JFrame implements ChangeListener
{

DisplayPanel display;

JSlider transparency;
JSlider brightness;
JSlider pppangle;
JSlider bb0angle;

float bright = 0.5f;
float opacity = 0.6f;
double ppp = 0.0;
double bb0 = 0.0;
double scale = 600.0;

double lon=0.0, lat=0.0;
boolean showlocation = false;
int xloc=0, yloc=0;

public SunGrid()
{
   super("SunGrid");

   // check to see if there is support for translucency 
   GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
   GraphicsDevice gd = ge.getDefaultScreenDevice();
   // setOpacity throws when per-window translucency is unsupported, so the program exits before
   // reaching it.
   if ( !gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT) )
   {
      JOptionPane.showMessageDialog(this,"Transparency is not available on this device");
      System.exit(0);
   }

   // set up the overall display
   setLayout(new GridBagLayout());
   setOpacity(opacity);          // set the window transparency
   setSize((int)scale,(int)scale); // default size
   setLocationRelativeTo(null);  // centre the window
   setDefaultCloseOperation(EXIT_ON_CLOSE);
   setVisible(true);

   // add the components
    Container pane = getContentPane();
    pane.setLayout(new BorderLayout());

    display = new DisplayPanel();
    // Sliders hold integers. Opacity is stored in hundredths, so 20..100 gives 0.2..1.0 and the
    // window is never fully transparent.
    transparency = new JSlider(JSlider.HORIZONTAL,20,100,(int)(opacity*100));
    brightness = new JSlider(JSlider.HORIZONTAL,10,100,(int)(bright*100));
    // P and B0 are stored in tenths of a degree, so 300 is 30.0 degrees and 80 is 8.0 degrees.
    pppangle = new JSlider(JSlider.VERTICAL,-300,300,(int)(10.0*ppp));
    bb0angle = new JSlider(JSlider.VERTICAL,-80,80,(int)(10.0*bb0));

    transparency.addChangeListener(this);
    brightness.addChangeListener(this);
    pppangle.addChangeListener(this);
    bb0angle.addChangeListener(this);

    pane.add(brightness,BorderLayout.NORTH);
    pane.add(transparency,BorderLayout.SOUTH);
    pane.add(bb0angle,BorderLayout.WEST);
    pane.add(pppangle,BorderLayout.EAST);

    pane.add(display,BorderLayout.CENTER);
}

public static void main(String[] args)
{
   // Must run before the frame is built: Frame.setOpacity throws unless the window is undecorated
   // or uses look-and-feel decorations.
   JFrame.setDefaultLookAndFeelDecorated(true);
   SwingUtilities.invokeLater(new Runnable() { public void run() { new SunGrid(); }});
}


public void stateChanged(ChangeEvent e)
{
   Object origin = e.getSource();
   // The cast holds because only the four sliders register this listener.
   JSlider slider = (JSlider)origin;

   // Settings change only once a drag is released, so the grid is not redrawn for every
   // intermediate value.
   if ( !slider.getValueIsAdjusting() )
   {
      if ( origin == transparency )
      {
         opacity = slider.getValue()/100.0f;
         setOpacity(opacity);
      }
      else if ( origin == brightness )
         bright = slider.getValue()/100.0f;
      else if ( origin == bb0angle )
         bb0 = slider.getValue()/10.0;
      else if ( origin == pppangle )
         ppp = slider.getValue()/10.0;

      display.repaint();
   }
}

  
class DisplayPanel extends JPanel implements MouseListener
{
   public void paintComponent(Graphics comp)
   {
      super.paintComponent(comp);

      Graphics2D comp2D = (Graphics2D)comp;
      // Drop the last paint's registration first, so the panel listens once however often it paints.
      removeMouseListener(this);
      addMouseListener(this);

      int width = getSize().width;
      int height = getSize().height;
      // The smaller panel dimension sets the scale, so the disk always fits.
      scale = width<height ? width : height;

      // circle's diameter
      double diameter = scale-10.0;
      // Equals diameter/2, leaving a 5 pixel margin. A 600 pixel panel gives diameter 590 and
      // radius 295.
      double radius = scale*0.5 - 5.0;

      // set the background to black
      setBackground(Color.BLACK);

      // draw the red outline of the disk
      comp2D.setColor(new Color((int)(255f*bright),0,0));
      Ellipse2D.Float ring = new Ellipse2D.Float((int)((width-diameter)/2.0),(int)((height-diameter)/2.0),(int)diameter,(int)diameter);
      comp2D.draw(ring);

      // draw a spherical grid system over this
      int nrings = 18; // number of rings (Phi)
      int npoints = 200; // number of points around each ring (Lambda)
      int hrings = nrings/2;
      int hpoints = npoints/2;
      
      double sinbb0 = Math.sin(bb0 * Math.PI / 180.0);
      double cosbb0 = Math.cos(bb0 * Math.PI / 180.0);
      double sinppp = Math.sin(ppp * Math.PI / 180.0);
      double cosppp = Math.cos(ppp * Math.PI / 180.0);

      double xa=0, ya=0, za=0, zz, xx, yy, y1;
      double x0, y0, z0, radxy;
      double delthe, delphi, theta, phi;
      double sinthe, sinphi, costhe, cosphi;

      // go round the rings in Lambda (longitude)
      delthe = Math.PI / nrings;
      delphi = 2.0*Math.PI / npoints;
      for ( int j=0; j<nrings; j++ )
      {
         // Meridians run from -90 to 80 degrees in 10 degree steps. Each one is a full great
         // circle, so together they also cover 90 to 260.
         theta = delthe*(j-hrings);
         sinthe = Math.sin(theta);
         costhe = Math.cos(theta);
         for ( int i=0; i<npoints; i++ )
         {
            phi = delphi*(i-hpoints);
            cosphi = Math.cos(phi);

            x0 = radius*sinthe*cosphi;
            y0 = radius*Math.sin(phi);
            z0 = radius*costhe*cosphi;

            // Tilt by B0 about the horizontal axis, then turn by P about the line of sight. zz > 0
            // means the point faces the viewer.
            y1 = y0*cosbb0 - z0*sinbb0;
            zz = y0*sinbb0 + z0*cosbb0;
            xx = width/2.0 + (x0*cosppp-y1*sinppp);
            // Screen y grows downward, so the vertical offset is subtracted.
            yy = height/2.0 - (x0*sinppp+y1*cosppp);
         
            // plot if "on the front"
            if ( i>0 && zz>0.0 && za>0.0 )
               comp2D.drawLine((int)xa,(int)ya,(int)xx,(int)yy);

            // The previous point is kept so a segment is drawn only when both ends are on the
            // front. The i>0 test stops a segment joining the previous circle's end.
            xa = xx;
            ya = yy;
            za = zz;
         }
      }

      // go round the spokes in Phi (latitude)
      nrings = 18; // number of rings (Lambda)
      hrings = nrings/2;
      delphi = Math.PI / nrings;
      delthe = 2.0*Math.PI / npoints;
      // Starting at j=1 gives latitudes -80..80 and skips the degenerate -90 pole circle.
      for ( int j=1; j<nrings; j++ )
      {
         phi = delphi*(j-hrings);
         sinphi = Math.sin(phi);
         cosphi = Math.cos(phi);
         for ( int i=0; i<npoints; i++ )
         {
            theta = delthe*(i-hpoints);

            x0 = radius*cosphi*Math.sin(theta);
            y0 = radius*sinphi;
            z0 = radius*cosphi*Math.cos(theta);

            y1 = y0*cosbb0 - z0*sinbb0;
            zz = y0*sinbb0 + z0*cosbb0;
            xx = width/2.0 + (x0*cosppp-y1*sinppp);
            yy = height/2.0 - (x0*sinppp+y1*cosppp);
         
            // plot if "on the front"
            if ( i>0 && zz>0.0 && za>0.0 )
               comp2D.drawLine((int)xa,(int)ya,(int)xx,(int)yy);

            xa = xx;
            ya = yy;
            za = zz;
         }
      }

      comp2D.setFont(new Font("Dialog", Font.BOLD, 16));
      comp2D.drawString("\u00A9 Jane Doe 2012",5,15);
      comp2D.drawString("P   = "+ppp,5,height-10);
      comp2D.drawString("B0   = "+bb0,5,height-30);

      
      if ( showlocation )
      {
         // show the latitude and longitude of the clicked on point

         // find position w.r.t. centre as (x0,y0,z0)
         x0 = xloc - width/2.0;
         // Flipped because screen y grows downward.
         y0 = height/2.0 - yloc;
         radxy = Math.sqrt(x0*x0+y0*y0);

         // is this on the disk
         if ( radxy < radius )
         {
            // now calculate z0 using sphere equation
            z0 = Math.sqrt(radius*radius-radxy*radxy);
         
            // rotate P and B0
            xx = x0*cosppp + y0*sinppp;
            // This is the inverse of the drawing transform: P is undone first, then B0.
            y1 = y0*cosppp - x0*sinppp;
            yy = y1*cosbb0 + z0*sinbb0;
            zz = z0*cosbb0 - y1*sinbb0;
         
            // Longitude is 0 on the central meridian, range -180..180.
            lon = 180.0*Math.atan2(xx,zz)/Math.PI;
            lat = 180.0*Math.atan2(yy,Math.sqrt(xx*xx+zz*zz))/Math.PI;
            // Truncates toward zero to one decimal: 12.37 becomes 12.3 and -12.37 becomes -12.3.
            // The float cast first drops rounding noise, so 4.9999999999 reads 5.0, not 4.9.
            lat = (int)(float)(10.0*lat)/10.0;
            lon = (int)(float)(10.0*lon)/10.0;
            comp2D.drawString("Lat = "+lat,width-100,height-20);
            comp2D.drawString("Lon = "+lon,width-100,height-5);
         
            // draw the cross-hairs on the image
            comp2D.drawLine(xloc+5,yloc+5,xloc-5,yloc-5);
            comp2D.drawLine(xloc+5,yloc-5,xloc-5,yloc+5);
         }
         
         // The readout and cross-hairs last only until the next repaint, such as a slider change.
         showlocation = false;
      }     
   }


   public void mouseClicked(MouseEvent e)
   {
      showlocation = true;
      xloc = e.getX();
      yloc = e.getY();
      repaint();
   }

   public void mousePressed(MouseEvent e) {}
   public void mouseReleased(MouseEvent e) {}
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}
}


}
