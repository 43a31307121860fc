package xjava.file;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
* Reads 2D images and 3D image stacks (a directory of slice images) and writes masked images and
* volumes.  The formats are those of javax.imageio: PNG, BMP, GIF, JPEG and TIFF.
*/
public class xImageVolIO {

/**
* Name of the file in a volume directory that holds the voxel sizes "dx dy dz".
*/
 public static final String VOXEL_SIZE_FILE = "voxelsize.txt";

// ===========================================================================
/**
* Reads one image file (nz = 1) or a directory whose image files, sorted by name, are the slices
* of a volume.  Files that are not images are skipped.
*
* @param  name     image file or directory
* @param  type     'i' (= voxels as int, the only type)
* @param  verbose  true (= print what is read)
* @return          Object array containing
*                  <ul>
*                  <li> [0] nx, [1] ny, [2] nz, [3] voxels int[nz][nx*ny] (index x + y*nx, y = 0 top row),
*                       grey values or packed 0xRRGGBB
*                  <li> without voxel-size file: [4] slice file names, [5] smallest and [6] largest
*                       voxel value, [7] bits per pixel, [8] number of colour bands (1 grey, 3 RGB)
*                  <li> with voxel-size file: [4] dx, [5] dy, [6] dz, then the slots above from [7] on
*                  </ul>
*/
 public static Object[] nreadVol(String name, char type, boolean verbose) {
    File file = new File(name);
    if (!file.exists()) throw new IllegalArgumentException("'" + name + "' does not exist");
    // Sorting gives name order, so the zero-padded names from writeVol come back in slice order.
    File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
    Arrays.sort(files);

    ArrayList<String> sliceNames = new ArrayList<String>();
    ArrayList<int[]> slices = new ArrayList<int[]>();
    int nx = 0, ny = 0, bits = 0, bands = 0;
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (File f : files) {
       // Directories are skipped, and ImageIO.read returns null for files it cannot decode, such
       // as VOXEL_SIZE_FILE.
       BufferedImage image = f.isFile() ? read(f) : null;
       if (image == null) continue;                   // not an image
       ColorModel cm = image.getColorModel();
       // The first image fixes nx, ny, bits and bands. Later slices are checked only for size.
       if (slices.isEmpty()) {
          nx = image.getWidth();
          ny = image.getHeight();
          bits = cm.getPixelSize();
          bands = cm.getNumColorComponents();
       } else if (image.getWidth() != nx || image.getHeight() != ny) {
          throw new IllegalArgumentException("slice '" + f + "' is " + image.getWidth() + " x " + 
                image.getHeight() + ", not " + nx + " x " + ny);
       }
       if (verbose) System.out.println("read " + f + " (" + nx + " x " + ny + ")");
       // grey images give their grey values, colour and palette images packed RGB
       int[] voxels = new int[nx*ny];
       for (int y = 0; y < ny; y++) {
          for (int x = 0; x < nx; x++) {
             // With one band the raw sample is kept, so 16-bit grey can reach 65535. Otherwise
             // getRGB converts to RGB and the alpha byte is masked off. The band count of the
             // first slice decides this for every slice.
             int v = bands == 1 ? image.getRaster().getSample(x, y, 0) : image.getRGB(x, y) & 0xFFFFFF;
             voxels[x + y*nx] = v;
             // min and max run over the whole volume, not per slice.
             min = Math.min(min, v);
             max = Math.max(max, v);
          }
       }
       slices.add(voxels);
       sliceNames.add(f.getName());
    }
    // Reached for an empty directory or one without any readable image.
    if (slices.isEmpty()) throw new IllegalArgumentException("'" + name + "' holds no image");

    Object[] head = {nx, ny, slices.size(), slices.toArray(new int[0][])};
    Object[] tail = {sliceNames.toArray(new String[0]), min, max, bits, bands};
    File sizes = new File(file, VOXEL_SIZE_FILE);
    // A single file never has voxel sizes, so the result has 9 slots; a directory with the file
    // gives 12.
    if (!file.isDirectory() || !sizes.isFile()) return concat(head, tail);
    String[] dxyz;
    try {
       // trim stops a leading empty token. The first three numbers are taken as dx, dy and dz.
       dxyz = new String(Files.readAllBytes(sizes.toPath())).trim().split("\\s+");
    } catch (IOException e) {
       throw new UncheckedIOException(e);
    }
    // The voxel sizes go between the voxels and the slice names, shifting those slots by 3.
    return concat(concat(head, new Object[] {Double.valueOf(dxyz[0]), Double.valueOf(dxyz[1]), 
          Double.valueOf(dxyz[2])}), tail);
 }

// ===========================================================================
/**
* Writes an image as 8-bit grey; values are clipped to 0 - 255.  The format follows the
* extension of the file name, PNG where it has none.  Missing parent directories are made.
*
* @param  file   name of the image file
* @param  image  pixels, index x + y*nx
* @param  nx     x-dimension of the image
* @param  ny     y-dimension of the image
*/
 public static void writeIma(String file, int[] image, int nx, int ny) {
    BufferedImage out = new BufferedImage(nx, ny, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < ny; y++) {
       for (int x = 0; x < nx; x++)
          out.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, image[x + y*nx])));
    }
    File f = new File(file);
    String name = f.getName();
    // The text after the last dot, e.g. "a.b.bmp" gives "bmp". A name starting with its only dot,
    // like ".png", counts as having no extension.
    String format = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "png";
    try {
       // The absolute path gives a bare file name a parent directory to create.
       Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
       // ImageIO.write returns false when no writer fits the format.
       if (!ImageIO.write(out, format, f)) throw new IOException("no image writer for '" + file + "'");
    } catch (IOException e) {
       throw new UncheckedIOException(e);
    }
 }

// ===========================================================================
/**
* Writes a volume into a directory: one 8-bit grey PNG per slice, named preamble + slice number
* (4 digits) + ".png", and the voxel sizes in the file VOXEL_SIZE_FILE.
*
* @param  dir       output directory; it is made if missing
* @param  preamble  start of the slice file names
* @param  verbose   true (= print what is written)
* @param  volume    voxels int[nz][nx*ny]
* @param  nxyz      nx, ny, nz
* @param  dxyz      dx, dy, dz
*/
 public static void writeVol(String dir, String preamble, boolean verbose, int[][] volume, int[] nxyz, double[] dxyz) {
    for (int k = 0; k < nxyz[2]; k++) {
       // %04d gives, for example, k = 7 as "0007", so names sort in slice order.
       String file = dir + "/" + preamble + String.format("%04d", k) + ".png";
       if (verbose) System.out.println("write " + file);
       writeIma(file, volume[k], nxyz[0], nxyz[1]);
    }
    try {
       // Written as Java doubles, e.g. "0.5 0.25 2.0", which nreadVol splits on white space.
       Files.write(new File(dir, VOXEL_SIZE_FILE).toPath(), 
             (dxyz[0] + " " + dxyz[1] + " " + dxyz[2] + "\n").getBytes());
    } catch (IOException e) {
       throw new UncheckedIOException(e);
    }
 }

// ===========================================================================
/**
* Reads an image file, or returns null if it is no image that javax.imageio can read.
*/
 private static BufferedImage read(File f) {
    try {
       return ImageIO.read(f);
    } catch (IOException e) {
       // Read errors become unchecked; non-images come back as null.
       throw new UncheckedIOException("cannot read '" + f + "'", e);
    }
 }

// ===========================================================================
/**
* Joins two arrays.
*/
 private static Object[] concat(Object[] a, Object[] b) {
    Object[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
 }
}
