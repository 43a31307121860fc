/*
 * Round-trips data through xImageVolIO: writeVol followed by nreadVol on the same directory, a
 * colour PNG read as packed RGB, and the two IllegalArgumentException cases of nreadVol. The
 * expected array lengths follow nreadVol's layout: 12 slots when the voxel-size file adds dx, dy
 * and dz at [4]-[6], and 9 without it.
 */
package xjava.file;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xImageVolIOTest {

 @Rule public TemporaryFolder tmp = new TemporaryFolder();

 @Test public void writtenVolumeReadsBackWithVoxelSizes() throws Exception {
    // Two slices of 3 x 2 whose values lie within 0-255, so writeIma's clipping to 8-bit grey
    // leaves them unchanged and they read back exactly.
    int[][] volume = {{0, 10, 20, 30, 40, 50}, {60, 70, 80, 90, 100, 255}};
    String dir = new File(tmp.getRoot(), "vol").getPath();
    xImageVolIO.writeVol(dir, "v", false, volume, new int[] {3, 2, 2}, new double[] {0.5, 0.25, 2});
    new File(dir, "notes.txt").createNewFile();             // not an image: skipped
    Object[] r = xImageVolIO.nreadVol(dir, 'i', false);
    // Slots: nx, ny, nz, voxels, dx, dy, dz, names, min, max, bits, bands.
    assertEquals(12, r.length);
    assertArrayEquals(new Object[] {3, 2, 2}, new Object[] {r[0], r[1], r[2]});
    assertArrayEquals(volume, (int[][]) r[3]);
    // assertArrayEquals compares with equals, so dz must be written as the Double 2. to match the
    // value nreadVol parses.
    assertArrayEquals(new Object[] {0.5, 0.25, 2.}, new Object[] {r[4], r[5], r[6]});
    assertArrayEquals(new String[] {"v0000.png", "v0001.png"}, (String[]) r[7]);
    // Bits per pixel (r[10]) is not checked; the grey PNGs give one band.
    assertArrayEquals(new Object[] {0, 255, 1}, new Object[] {r[8], r[9], r[11]});
 }

 @Test public void colourImageGivesPackedRgb() throws Exception {
    BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
    rgb.setRGB(0, 0, 0x102030);
    rgb.setRGB(1, 0, 0xA0B0C0);
    File f = tmp.newFile("c.png");
    ImageIO.write(rgb, "png", f);
    Object[] r = xImageVolIO.nreadVol(f.getPath(), 'i', false);
    // A single file has no voxel-size slots, so r[8] is the band count: 3 for RGB.
    assertEquals(9, r.length);
    assertArrayEquals(new int[][] {{0x102030, 0xA0B0C0}}, (int[][]) r[3]);
    assertEquals(3, r[8]);
 }

 /**
  * Covers a name that does not exist and an existing directory with no image in it; both messages
  * quote the name given.
  */
 @Test public void missingOrImagelessNameThrows() throws Exception {
    String missing = new File(tmp.getRoot(), "nothere.png").getPath();
    try {
       xImageVolIO.nreadVol(missing, 'i', false);
       fail();
    } catch (IllegalArgumentException e) {
       assertTrue(e.getMessage().contains(missing));
    }
    File empty = tmp.newFolder("empty");
    try {
       xImageVolIO.nreadVol(empty.getPath(), 'i', false);
       fail();
    } catch (IllegalArgumentException e) {
       assertTrue(e.getMessage().contains(empty.getPath()));
    }
 }
}
