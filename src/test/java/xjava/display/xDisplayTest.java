/*
 * Runs xDijkstra's main with '-d' on a 2 x 1 mask written by xImageVolIO.writeIma, then looks up
 * each window by its title among the AWT frames and checks the picture shown by its first JLabel.
 * The empty invokeAndWait returns only after the window setup queued earlier on the event dispatch
 * thread has run, so the frames exist when they are searched. The finally block disposes every
 * frame, so no window outlives the test.
 */
package xjava.display;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;
import xjava.morph.xDijkstra;

/**
* xDijkstra with '-d' shows the original and the masked image (needs a display, e.g. Xvfb).
*/
public class xDisplayTest {

 @Rule public TemporaryFolder tmp = new TemporaryFolder();

 // the picture of the window with that title
 static BufferedImage picture(String title) {
    // Only displayable frames count, because Frame.getFrames() can still list frames disposed by
    // earlier runs; the cast holds because xDisplay builds each ImageIcon from a BufferedImage.
    for (Frame f : Frame.getFrames()) {
       if (f.isDisplayable() && title.equals(f.getTitle())) return (BufferedImage) ((ImageIcon) label(f).getIcon()).getImage();
    }
    // fail throws, so the return below is never reached and only satisfies the compiler.
    fail("no window '" + title + "'");
    return null;
 }

 /**
  * Searches depth-first, because a JFrame's label sits inside nested panes rather than directly in
  * the frame.
  */
 static JLabel label(Container c) {
    for (Component k : c.getComponents()) {
       if (k instanceof JLabel) return (JLabel) k;
       JLabel l = k instanceof Container ? label((Container) k) : null;
       if (l != null) return l;
    }
    return null;
 }

 @Test public void showsTheOriginalAndTheMaskedImage() throws Exception {
    // 2 x 1 pixels: x = 0 pore (0), x = 1 solid (255)
    String in = new File(tmp.getRoot(), "mask.png").getPath();
    xImageVolIO.writeIma(in, new int[] {0, 255}, 2, 1);
    try {
       xDijkstra.main(new String[] {"-i", in, "-d"});
       SwingUtilities.invokeAndWait(() -> { });
       BufferedImage original = picture("original image");
       BufferedImage masked = picture("masked image");
       assertEquals(4, original.getWidth());                      // zoom 2
       // With zoom 2 and nearest-neighbour scaling, the 2 x 1 mask becomes 4 x 2: columns 0-1 show
       // pixel x = 0 and columns 2-3 show x = 1.
       assertEquals(0x000000, original.getRGB(1, 1) & 0xFFFFFF);
       assertEquals(0xFFFFFF, original.getRGB(2, 1) & 0xFFFFFF);
       // masked: pore 127 is the largest value, white; solid 0 black
       assertEquals(0xFFFFFF, masked.getRGB(1, 1) & 0xFFFFFF);
       assertEquals(0x000000, masked.getRGB(2, 1) & 0xFFFFFF);
    } finally {
       for (Frame f : Frame.getFrames()) f.dispose();
    }
 }
}
