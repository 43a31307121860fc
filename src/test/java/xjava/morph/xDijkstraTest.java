/*
 * Drives xDijkstra through main, with options parsed by xArgs, and through its static shortestPath
 * methods, on masks built from '#'/'.' rows and written by xImageVolIO. run swaps the static
 * stream xDijkstra.ps for an in-memory one to capture the report, and restores it in finally so
 * later tests print normally. Printed lengths and tortuosity means are checked against values
 * worked out by hand. Masked outputs are read back, where the tests expect 255 on a path, 127 for
 * pore and 0 for solid.
 */
package xjava.morph;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

/**
* The jobs of xDijkstra, run through its main on small masks ('#' solid = 255, '.' pore = 0) and
* through its public static methods.
*/
public class xDijkstraTest {

 @Rule public TemporaryFolder tmp = new TemporaryFolder();

 /**
  * Length of one diagonal step on a unit grid, used in the expected lengths.
  */
 static final double R2 = Math.sqrt(2);

 // runs main and returns what it printed
 static String run(String... argv) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = xDijkstra.ps;
    xDijkstra.ps = new PrintStream(out, true);
    try {
       xDijkstra.main(argv);
    } finally {
       xDijkstra.ps = old;
    }
    return out.toString();
 }

 // one slice from rows of '#' and '.'
 static int[] slice(String... rows) {
    // Takes nx from the first row, so all rows must be equally long; index i + j*nx matches
    // nreadVol's layout.
    int nx = rows[0].length();
    int[] s = new int[nx * rows.length];
    for (int j = 0; j < rows.length; j++)
       for (int i = 0; i < nx; i++) s[i + j*nx] = rows[j].charAt(i) == '#' ? 255 : 0;
    return s;
 }

 String image(String name, String... rows) {
    String f = new File(tmp.getRoot(), name).getPath();
    xImageVolIO.writeIma(f, slice(rows), rows[0].length(), rows.length);
    return f;
 }

 /**
  * nz is the number of slices passed; dxyz goes into the voxel-size file, so the stack reads back
  * with voxel sizes.
  */
 String stack(String name, int nx, int ny, double[] dxyz, int[]... slices) {
    String dir = new File(tmp.getRoot(), name).getPath();
    xImageVolIO.writeVol(dir, "s", false, slices, new int[] {nx, ny, slices.length}, dxyz);
    return dir;
 }

 static double mean(String out) {
    // Takes the text between "tortuosity mean = " and the next comma; passing out to assertTrue
    // shows the whole report if it is missing.
    Matcher m = Pattern.compile("tortuosity mean = (\\S+),").matcher(out);
    assertTrue(out, m.find());
    return Double.parseDouble(m.group(1));
 }

 static int[][] read(String name) {
    return (int[][]) xImageVolIO.nreadVol(name, 'i', false)[3];
 }

 @Test public void pointToPoint2DGoesAroundTheWallAndDrawsThePath() {
    String in = image("wall.png", ".....#....", ".....#....", ".....#....", ".....#....", ".....#....", "..........");
    String outFile = new File(tmp.getRoot(), "out/wall.png").getPath();
    String out = run("-i", in, "-ia", "0", "0", "-ie", "9", "0", "-v", "-o", outFile);
    // The wall at x = 5 leaves only row 5 open: 9 diagonal steps and 1 straight step give 9 *
    // 1.414 + 1 = 13.73, against a direct distance of 9.
    assertTrue(out, out.contains("direct 9.00, shortest 13.73"));
    int[] masked = read(outFile)[0];
    int path = 0;
    for (int v : masked) if (v == 255) path++;
    assertEquals(11, path);                    // 10 steps, 9 of them diagonal
    assertEquals(255, masked[0]);
    // Index 5 + 5*10 is (5,5), the gap; index 5 is (5,0) on the wall; (1,5) is pore off the path,
    // so it stays 127.
    assertEquals(255, masked[5 + 5*10]);       // the gap
    assertEquals(0, masked[5]);                // the wall
    assertEquals(127, masked[1 + 5*10]);
 }

 @Test public void pointToPoint3DPathLongerThanASlice() {
    int[][] pore = new int[20][9];
    // Twenty all-pore 3 x 3 slices: the path runs straight along z over 19 steps, so direct and
    // shortest are equal.
    String in = stack("in", 3, 3, new double[] {1, 1, 1}, pore);
    String out = run("-i", in, "-ia", "0", "0", "0", "-ie", "0", "0", "19", "-v");
    assertTrue(out, out.contains("direct 19.00, shortest 19.00"));
 }

 @Test public void faceToFace2DAllPairsAndNearestPairs() {
    String in = image("faces.png", ".....", ".###.", "#####", ".####");
    // mode 0: starts (0,0), (0,1), (0,3) to ends (4,0), (4,1); (0,3) is cut off
    String out = run("-i", in, "-fa", "3", "-fe", "1", "-m", "0");
    assertTrue(out, out.contains("# connected paths: 4 (") && out.contains("# non-connected paths: 2 ("));
    // Each connected pair adds its shortest length over its straight distance: (0,0)-(4,0) gives
    // 4/4. (0,0)-(4,1) and (0,1)-(4,0) give 3 + R2 over sqrt(17). (0,1)-(4,1) must climb around
    // the blocked row 1, giving (2 + 2 R2)/4.
    double oblique = (3 + R2) / Math.sqrt(17), around = (2 + 2*R2) / 4;
    assertEquals((1 + 2*oblique + around) / 4, mean(out), 1e-9);
    // mode 1: start k to end k; (0,3) takes the nearest defined end (4,1) and is not connected
    out = run("-i", in, "-fa", "3", "-fe", "1", "-m", "1");
    assertTrue(out, out.contains("# connected paths: 2 (") && out.contains("# non-connected paths: 1 ("));
    assertEquals((1 + around) / 2, mean(out), 1e-9);
 }

 @Test public void faceToFace3DUsesVoxelSizes() {
    // 3 x 1 x 3 voxels, dz = 2: the middle slice is open at x = 2 only
    String in = stack("in", 3, 1, new double[] {1, 1, 2}, slice("..."), slice("##."), slice("..."));
    String out = run("-i", in, "-fa", "0", "-fe", "3", "-m", "1");
    assertTrue(out, out.contains("# connected paths: 3 ("));
    double r5 = Math.sqrt(5);
    assertEquals(((2 + 2*r5) / 4 + 2*r5 / 4 + 1) / 3, mean(out), 1e-9);
 }

 @Test public void thresholdsActOnTheGreyOfAColourImage() throws Exception {
    BufferedImage rgb = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 3; i++) {
       rgb.setRGB(i, 0, 250 << 16 | 40);               // grey 96
       rgb.setRGB(i, 1, 90 << 16 | 150 << 8 | 210);    // grey 150
    }
    File in = tmp.newFile("colour.png");
    ImageIO.write(rgb, "png", in);
    // Thresholds 100-200 keep only row 1 (grey 150) as pore; row 0 (grey 96) and the black row 2
    // fall outside, leaving one connected pair.
    String out = run("-i", in.getPath(), "-fa", "3", "-fe", "1", "-t", "100", "200");
    assertTrue(out, out.contains("# connected paths: 1 (") && out.contains("# non-connected paths: 0 ("));
 }

 @Test public void maskedStackCarriesThePreambleAndReadsBack() {
    String in = stack("in", 2, 2, new double[] {0.5, 0.5, 2}, slice("..", ".."), slice("..", ".#"));
    String outDir = new File(tmp.getRoot(), "out").getPath();
    run("-i", in, "-o", outDir, "-p", "abc");
    assertTrue(new File(outDir, "abc0000.png").isFile() && new File(outDir, "abc0001.png").isFile());
    Object[] back = xImageVolIO.nreadVol(outDir, 'i', false);
    // The voxel-size file is written to the output as well, so dz comes back in slot [6].
    assertArrayEquals(new int[][] {{127, 127, 127, 127}, {127, 127, 127, 0}}, (int[][]) back[3]);
    assertEquals(2., (Double) back[6], 0);
 }

 @Test public void booleanMaskCalls() {
    // slice 0 open, slice 1 cut by a wall: 4 of 8 pairs connect
    boolean[][] mask = {{true, true, true, true, true, true}, {true, false, true, true, false, true}};
    Object[] r = xDijkstra.shortestPath2D(3, 2, 2, mask, 1, 1, 1, 3, 1, 1, 0, false);
    assertArrayEquals(new int[] {4, 4}, (int[]) r[2]);
    assertEquals((2 + 2 * (1 + R2) / Math.sqrt(5)) / 4, ((double[]) r[3])[0], 1e-9);

    // around the middle row, blocked but for x = 2
    boolean[][] mask2 = {{true, true, true, false, false, true, true, true, true}};
    // From (0,0) to (0,2) around the blocked row: (1,0) straight, (2,1) and (1,2) diagonal, then
    // (0,2) straight, giving 2 + 2 R2.
    r = xDijkstra.shortestPath(3, 3, 1, mask2, 1, 1, 1, new int[] {0}, new int[] {6}, false, true, false);
    assertEquals(2 + 2*R2, ((double[][]) r[1])[0][0], 1e-9);
    assertArrayEquals(new int[] {0, 1, 5, 7, 6}, ((int[][][]) r[2])[0][0]);
 }

 @Test public void pairWithoutPathPaintsNoPath() {
    String in = image("cut.png", "#.#..", "..#..", "..#..");
    String outFile = new File(tmp.getRoot(), "cut-out.png").getPath();
    String out = run("-i", in, "-ia", "1", "1", "-ie", "4", "1", "-v", "-o", outFile);
    assertTrue(out, out.contains("no path"));
    // Column x = 2 is solid in every row, so no path exists, yet the start (1,1) and end (4,1), at
    // indices 6 and 9, are still painted 255.
    assertArrayEquals(new int[] {0, 127, 0, 127, 127, 127, 255, 0, 127, 255, 127, 127, 0, 127, 127}, read(outFile)[0]);
 }

 @Test public void endPointOutsideTheMaskStaysNaN() {
    int[][] mask = {slice("...", ".#.")};
    // End index 4 is (1,1), a solid voxel: end 2 gets a length of 2, while end 4 keeps NaN and a
    // null path.
    Object[] r = xDijkstra.shortestPath(3, 2, 1, mask, 1, 1, 1, new int[] {0}, new int[] {2, 4}, 0, 128, true, true, false);
    double[][] shortest = (double[][]) r[1];
    assertEquals(2, shortest[0][0], 1e-9);
    assertTrue(Double.isNaN(shortest[0][1]));
    assertNull(((int[][][]) r[2])[0][1]);
 }
}
