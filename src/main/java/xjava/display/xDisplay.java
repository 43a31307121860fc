package xjava.display;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.function.IntFunction;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
* Shows images and volumes slice by slice in Swing windows.
*/
public class xDisplay {

// ===========================================================================
/**
* Shows a grey volume in a window, one slice at a time; a slider pages through the slices.  Grey
* values are mapped from the smallest value (black) to the largest (white).  Returns at once.
*
* @param  nx           x-dimension of the volume
* @param  ny           y-dimension of the volume
* @param  nz           z-dimension of the volume
* @param  maxWidth     largest width of the picture
* @param  maxHeight    largest height of the picture
* @param  zoom         magnification of each pixel; the picture is scaled down to fit maxWidth x maxHeight
* @param  volume       voxels int[nz][nx*ny]
* @param  title        title of the window
* @param  exitOnClose  true (= closing the window ends the program), false (= it closes the window only)
* @param  axis         2 (= xy-slices), 1 (= xz-slices), 0 (= yz-slices)
*/
 public static void DispVol(int nx, int ny, int nz, int maxWidth, int maxHeight, int zoom, int[][] volume, 
       String title, boolean exitOnClose, int axis) {
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (int[] slice : volume) {
       for (int v : slice) {
          min = Math.min(min, v);
          max = Math.max(max, v);
       }
    }
    // min is reassigned in the loop, so a final copy is needed for the lambda below.
    final int low = min;
    // When every voxel has the same value the scale is 0 and all pixels come out black, with no
    // division by zero. For example, min 0 and max 127 give 255/127, which maps 127 to 255.
    final double scale = max > min ? 255. / (max - min) : 0;
    // width, height and number of the slices along the axis
    int w = axis == 0 ? ny : nx;
    int h = axis == 2 ? ny : nz;
    // Number of slices: axis 2 steps through z (nz), axis 1 through y (ny), axis 0 through x (nx).
    int n = axis == 2 ? nz : (axis == 1 ? ny : nx);
    show(w, h, n, maxWidth, maxHeight, zoom, title, exitOnClose, s -> {
       BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
       for (int j = 0; j < h; j++) {
          for (int i = 0; i < w; i++) {
             // Axis 2: the slice is z and the pixel is (x, y). Axis 1: the slice is y, i is x and
             // j is z. Axis 0: the slice is x, i is y and j is z.
             int v = axis == 2 ? volume[s][i + j*nx] : (axis == 1 ? volume[j][i + s*nx] : volume[j][s + i*nx]);
             int g = (int) Math.round((v - low) * scale);
             // The grey value g lies in 0 - 255 and is copied into red, green and blue.
             image.setRGB(i, j, g << 16 | g << 8 | g);
          }
       }
       return image;
    });
 }

// ===========================================================================
/**
* Shows a colour volume of packed 0xRRGGBB voxels in a window, one xy-slice at a time; a slider
* pages through the slices.  Returns at once.
*
* @param  nx           x-dimension of the volume
* @param  ny           y-dimension of the volume
* @param  maxWidth     largest width of the picture
* @param  maxHeight    largest height of the picture
* @param  zoom         magnification of each pixel; the picture is scaled down to fit maxWidth x maxHeight
* @param  volume       voxels int[nz][nx*ny]
* @param  title        title of the window
* @param  exitOnClose  true (= closing the window ends the program), false (= it closes the window only)
*/
 public static void DispRgbVol(int nx, int ny, int maxWidth, int maxHeight, int zoom, int[][] volume, 
       String title, boolean exitOnClose) {
    show(nx, ny, volume.length, maxWidth, maxHeight, zoom, title, exitOnClose, s -> {
       BufferedImage image = new BufferedImage(nx, ny, BufferedImage.TYPE_INT_RGB);
       // A scan width of nx takes row y from volume[s][y*nx] onward, the same x + y*nx order that
       // nreadVol gives.
       image.setRGB(0, 0, nx, ny, volume[s], 0, nx);
       return image;
    });
 }

// ===========================================================================
/**
* Opens the window on the event dispatch thread, showing slice 0 and, for more than one slice,
* a slider that shows the others.
*/
 private static void show(int w, int h, int n, int maxWidth, int maxHeight, int zoom, String title, 
       boolean exitOnClose, IntFunction<BufferedImage> slice) {
    // Uses zoom unless the picture would be larger than maxWidth x maxHeight. For example, w =
    // 200, maxWidth 400 and zoom 4 give f = 2. f may be below 1, which shrinks the picture.
    double f = Math.min(zoom, Math.min(maxWidth / (double) w, maxHeight / (double) h));
    // At least one pixel, so a tiny f cannot produce a zero-sized image.
    int width = Math.max(1, (int) Math.round(w * f));
    int height = Math.max(1, (int) Math.round(h * f));
    // A slice is drawn anew each time it is shown; nothing is cached.
    IntFunction<ImageIcon> picture = s -> {
       BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
       Graphics2D g = image.createGraphics();
       // Nearest neighbour keeps each voxel a sharp block of its exact colour, which xDisplayTest
       // checks pixel by pixel.
       g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
       g.drawImage(slice.apply(s), 0, 0, width, height, null);
       g.dispose();
       return new ImageIcon(image);
    };
    // The window is built on the event dispatch thread, so the method returns before it appears.
    SwingUtilities.invokeLater(() -> {
       JFrame frame = new JFrame(title);
       frame.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
       JLabel label = new JLabel(picture.apply(0));
       frame.add(label, BorderLayout.CENTER);
       // One slice needs no slider.
       if (n > 1) {
          JSlider slider = new JSlider(0, n - 1, 0);
          slider.addChangeListener(e -> label.setIcon(picture.apply(slider.getValue())));
          frame.add(slider, BorderLayout.SOUTH);
       }
       frame.pack();
       frame.setVisible(true);
    });
 }
}
