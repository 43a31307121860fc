package xjava.morph;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

import edu.princeton.cs.algorithms.DijkstraSP;
import edu.princeton.cs.algorithms.DirectedEdge;
import edu.princeton.cs.algorithms.EdgeWeightedDigraph;

/**
* <p style="color:black; text-decoration:underline; background-color:orange;">Calculates shortest paths by using the Dijstra algorithm.  
* From a 2D or 3D image mask, this program searches for the shortest path from a starting point to an ending point, and / or for 
* all shortest paths between two bounding faces (either edges in 2D or areas in 3D) of the mask.  The faces are calculated within a
* grid that can be adjusted such that the calculation time is remaining in reasonable limits.</div> </p>
*/
public class xDijkstra {

/**
* Prints messages to a standard output stream.
*/
public static PrintStream ps = System.out;

// ===========================================================================
/**
* Performs the pre- / post-processing for the Dijkstra algorithm.  Gets a name of a directory containing
* a binary mask from input arguments ('-i').  The mask can be a 2D image (one image) or a 3D image 
* (a sequence of images or a volume readable by xImageVolIO.nreadVol()).
* <br><br>
* Parameters describing the paths to be investigated can be given in input arguments.
* The program identifies one or more paths, depending on the chosen settings.
* <br>
* <ul>
*   <li> For a direct shortest-path analysis, the starting point (option '-ia') and the ending point 
*        (option '-ie') are given.  The shortest path is calculated, resulting in a sequence of points 
*        (xyz-indices) that in turn can be displayed in the mask.</li>
*   <li> For a distance analysis, one can specify a starting face (either to one edge in 2D, or to one
*        of the six faces in 3D) by giving its edge ID or face ID, and respectively for an ending face.
*        Then, a set of points on the starting face as well as a set of points on the ending face are
*        picked-up, and the shortest path along many combinations of point pairs, one pair chosen
*        from the starting set and one from the ending set, are estimated.  These distances can be used
*        to estimate tortuosity from a 2D or 3D image.  The starting and ending points are spread along
*        the respective face using a "gridSize" that can be chosen in order to maintain the calculation
*        time in reasonable limits.</li>
* </ul>
* The program outputs several pieces of information:
* <br>
* <ul>
*   <li> Shows information on the DOS console (standard output): number of vertices and edges for the
*        shortest path analysis and the distance analysis, number of connected and non-connected
*        connections, mean and standard deviation of the tortuosity.</li>
*   <li> Produces output images when 'outPutDir' is given, containing a masked image for a good 
*        visibility of the shortest paths (found from a direct analysis) and starting points 
*        (identified by a distance analysis) within a mask.</li>
* </ul>
* <br>
* @param  argv  Arguments, "-i" can be one file name or a directory.
*/
 public static void main(String argv[]) {
    
// Initialization
   long startTime = -System.currentTimeMillis();
   String  imageDir = null;     // input arguments
   String      outDir  = null;
   String    preamble = "x";
   int[]    startIdx = null;    // start index for direct analysis
   int[]      endIdx = null;    // end index for direct analysis in a mask
   int        startFace = -1;    // start edge ID for distance analysis
   int          endFace = -1;    // end edge ID for distance analysis
   int     gridSize = 1;         // grid size to define points on an edge
   int lowThres        = 0;      // lowest threshold to be considered in a mask
   int highThres     = 128;      // highest threshold to be considered in a mask
   int mode          = 0;           // analysis mode between edges
   boolean dispImages = false;    // display images yes/no?
   boolean verbose = false;

// *** arguments
    if (argv.length == 0)
       argv = new String[] {"-u"};
    // xArgs returns one slot per option, in the order the options are put below; the unpacking
    // that follows reads the slots by position, so the two lists must stay in the same order.
    Object[] args = xArgs.getArgs(argv, "xjava.morph.xDijkstra",
    "Calculates shortest paths by using the Dijstra algorithm.  " + 
    "From a 2D or 3D image mask, this program searches for the shortest path " +
    "from a starting point to an ending point, and / or for all shortest paths " +
    "between two bounding faces (either edges in 2D or areas in 3D) of the mask.  " +
    "The faces are calculated within a grid that can be adjusted such that the " +
    "calculation time is remaining in reasonable limits.",
    
    new xArgs()    
    
    // general parameters  
    .put("-i  < file>"  , 's', "Image directory containing mask images.  (Default: '" + imageDir + "')") 
    .put("-o  < file>"  , 's', "Directory for output.  (Default: '" + outDir + "')") 
    .put("-p  <preamble>"  , 's', "Preamble for new image(s).  (Default: " + preamble + ")")

    // parameters specific for the program
    .put("-ia <start1 [start2 [start3]]>"  , 'i', "Starting point(s), xyz-indices " + 
        "(x + y * mx + z * mx * my).  (Default: '" + startIdx + "')", 0)    
    .put("-ie <end1 [end2 [end3]]>"  , 'i', "Ending point(s), xyz-indices " + 
        "(x + y * mx + z * mx * my).  (Default: '" + endIdx + "')", 0)    
    .put("-fa <startface>"  , 'i', "Starting face (2D: edge ID 0-3, 3D: face ID 0-5).  \n(Default: '" + startFace + "')")    
    .put("-fe <endface>"  , 'i', "Ending face (2D: edge ID 0-3, 3D: face ID 0-5).  (Default: '" + endFace + "')\n" + 
        "code for 2D starting or ending edges:\n" + 
        "0 - edge in x-direction at upper y\n" + 
        "1 - edge in y-direction at upper x\n" + 
        "2 - edge in x-direction at lower y\n" + 
        "3 - edge in y-direction at lower x\n" + 
        "\n" + 
        "code for 3D starting or ending faces:\n" + 
        "0 - face in xy-plane at lower z\n" + 
        "1 - face in xz-plane at upper y\n" + 
        "2 - face in yz-plane at lower x\n" + 
        "3 - face in xy-plane at upper z\n" + 
        "4 - face in xz-plane at lower y\n" + 
        "5 - face in yz-plane at upper x\n" + 
        ".\n" + 
        ".\n" + 
        "Code for 2D starting or starting edges surfaces:\n" + 
        ".\n" + 
        ".        y\n" + 
        ".\n" + 
        ".        ^\n" + 
        ".        |\n" + 
        ".        |        0\n" + 
        ".        |       ---\n" + 
        ".        |    3 |   | 1\n" + 
        ".        |       ---\n" + 
        ".        |        2\n" + 
        ".        |\n" + 
        ".         -------------->  x\n" + 
        ".\n" + 
        ".\n" + 
        "Code for 3D starting or starting edge surfaces:\n" + 
        ".\n" + 
        ".     ----------------                z ^\n" +
        ".    |\\               |\\                |\n" + 
        ".    | \\              | \\               |\n" + 
        ".    |  \\             |  \\      x <-----\n" + 
        ".    |   \\-           |   \\              \\\n" + 
        ".    |   |\\3\\         |    \\              \\\n" + 
        ".    |    5 ----------------             y v\n" + 
        ".    |    \\|1|       -|     |\n" + 
        ".    |     |-       |4|\\    |\n" + 
        ".     -----|---------- 2    |\n" +
        ".     \\    |         \\0\\|   |\n" + 
        ".      \\   |           -\\   |\n" + 
        ".       \\  |             \\  |\n" + 
        ".        \\ |              \\ |\n" + 
        ".         \\|               \\|\n" + 
        ".           ----------------\n" +
        ".\n" + 
        ".\n" + 
        ".        z\n" + 
        ".\n" + 
        ".        ^\n" + 
        ".        |\n" + 
        ".        |\n" + 
        ".        |         -------\n" + 
        ".        |       /|  3   /|\n" + 
        ".        |       -----2-  |\n" + 
        ".        |      |4|     |1|\n" + 
        ".        |      |  -5---|-\n" + 
        ".        |      |/   0  |/\n" + 
        ".        |       -------\n" + 
        ".        |\n" + 
        ".        |\n" + 
        ".         --------------------> y\n" + 
        ".       /\n" + 
        ".      /\n" + 
        ".     /\n" + 
        ".    x\n" + 
        ".\n")

    // general parameters  
    .put("-g <gridsiz>"  , 'i', "Grid distance of pixels of voxels that should be considered " + 
        "for evaluation.  (Default: '" + gridSize + "')")    
    .put("-t  <lthres hthres>"  , 'i', "Lower and upper threshold for pores.  (Default: " + 
        lowThres + ", " + highThres + ")", 2)    
    .put("-m <mode>"  , 'i', "Operation mode when connecting faces for tortuosity calculations " + 
        "(0 = all connections from starting to ending face, 1 = from all starting points, " + 
        "take direct edges only).  (Default: '" + mode + "')")    
    .put("-d"       , 'b', "Display images?  (Default: '" + dispImages + "')")    
    .put("-v"       , 'b', "Verbose?  (Default: '" + verbose + "')")    
    ); 

    // Each slot is null when its option was not given, so the default above stays in force.
    int j = 0;
    if (args[j++] != null) imageDir = ((String) args[j-1]).replace('\\', '/');
    if (args[j++] != null) outDir   = ((String) args[j-1]).replace('\\', '/');
    if (args[j++] != null) preamble  = (String) args[j-1];
    if (args[j++] != null) startIdx  = (int[]) args[j-1];
    if (args[j++] != null) endIdx      = (int[]) args[j-1];
    if (args[j++] != null) startFace  = (Integer) args[j-1];
    if (args[j++] != null) endFace      = (Integer) args[j-1];
    if (args[j++] != null) gridSize = (Integer) args[j-1];
    // The threshold option takes exactly two integers: the lower bound first, then the upper
    // bound. Both bounds are inclusive.
    if (args[j++] != null) {int[] thres = (int[]) args[j-1]; lowThres = thres[0]; highThres = thres[1];}
    if (args[j++] != null) mode = (Integer) args[j-1];
    // Boolean flags toggle the default, so giving the option turns a false default into true.
    if (args[j++] != null) dispImages     = ! dispImages;
    if (args[j++] != null) verbose = ! verbose;

// *** generate a string for console calling
    String cmd = "java xjava.morph.xDijkstra";
    // Rebuilds the command line only so it can be echoed in verbose mode.
    for (int jj = 0; jj < argv.length; jj++) {
      cmd = cmd + " " + argv[jj];
    }
    if (verbose) ps.println("Call: " + cmd);

    // Read volume mask image
    if (verbose) ps.println("Start at " + Calendar.getInstance().getTime());
    if (verbose) ps.println("read volume");
    // The returned array holds nx, ny, nz and the voxel data first. Longer arrays also carry voxel
    // sizes, which shifts the image type from slot 8 to slot 11.
    Object[] volData = xImageVolIO.nreadVol(imageDir, 'i', false);
    int nx = (Integer) volData[0];
    int ny = (Integer) volData[1];
    int nz = (Integer) volData[2];
    int[][] volume =  (int[][]) volData[3];
    double dx = 1;
    double dy = 1;
    double dz = 1;
    int imageType;
    // Without the extra slots the voxel sizes stay 1, so every distance is measured in pixel or
    // voxel units.
    if (volData.length > 9) {
       dx = (Double) volData[4]; 
       dy = (Double) volData[5]; 
       dz = (Double) volData[6]; 
       imageType = (Integer) volData[11];
    } else {
       imageType = (Integer) volData[8];
    }
    if (verbose) ps.println("mxyz: (" + nx + ", " + ny + ", " + nz + ")");
    if (dispImages) {
      // Type 1 is shown as a grey volume and anything else as RGB; only type 3 is converted to
      // grey further down.
      if (imageType == 1)
          xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, volume, "original image", true, 2);
      else
          xDisplay.DispRgbVol(nx, ny, 1024, 1024, 2, volume, "original image", true);
    }
    if (startIdx != null) {
       if (verbose) {
          ps.print("start position: ");
          for (int ii = 0; ii < startIdx.length; ii++) {
             if (ii < startIdx.length - 1) 
                ps.print(startIdx[ii] + ", ");
             else
                ps.print(startIdx[ii]);
          }
          ps.println();
       }
       // In 2D the start coordinates are read in pairs (x, y) and folded into linear indices x + y
       // * nx. For example, with nx = 100 the pair (3, 4) gives 403. A trailing single value is
       // taken as an index that is already linear.
       if (nz == 1) {
          // The array gets one entry per pair, rounding up so that a trailing single value has a
          // slot: 5 values give 3 points.
          int[] points = new int[(int)(Math.ceil(startIdx.length/2.))];
          int k = 0;
          for (int l = 0; l < startIdx.length; l += 2) {
             if (startIdx.length > l+1)
                points[k] = startIdx[l] + startIdx[l+1] * nx;
             else if (startIdx.length > l)
                points[k] = startIdx[l];
             k++;
          }
          startIdx = points;
       } else {
          // In 3D the values are read in triples (x, y, z) and folded as x + y*nx + z*nx*ny. For
          // example, with nx = 100 and ny = 50 the triple (3, 4, 2) gives 3 + 400 + 10000 = 10403.
          // Leftover pairs or single values are folded as far as they go.
          int[] points = new int[(int)(Math.ceil(startIdx.length/3.))];
          int k = 0;
          for (int l = 0; l < startIdx.length; l += 3) {
             if (startIdx.length > l+2)
                points[k] = startIdx[l] + startIdx[l+1] * nx + startIdx[l+2] * nx * ny;
             else if (startIdx.length > l+1)
                points[k] = startIdx[l] + startIdx[l+1] * nx;
             else if (startIdx.length > l)
                points[k] = startIdx[l];
             k++;
          }
          startIdx = points;
       }
    }
    if (endIdx !=null) {
       if (verbose) {
          ps.print("end position: ");
          for (int ii = 0; ii < endIdx.length; ii++) {
             if (ii < endIdx.length - 1)
                ps.print(endIdx[ii] + ", ");
             else
                ps.print(endIdx[ii]);
          }
          ps.println();
       }
       // End points are folded exactly like the start points, so both are given in the same
       // coordinate convention.
       if (nz == 1) {
          int[] points = new int[(int)(Math.ceil(endIdx.length/2.))];
          int k = 0;
          for (int l = 0; l < endIdx.length; l += 2) {
             if (endIdx.length > l+1)
                points[k] = endIdx[l] + endIdx[l+1] * nx;
             else if (endIdx.length > l)
                points[k] = endIdx[l];
             k++;
          }
          endIdx = points;
       } else {
          int[] points = new int[(int)(Math.ceil(endIdx.length/3.))];
          int k = 0;
          for (int l = 0; l < endIdx.length; l += 3) {
             if (endIdx.length > l+2)
                points[k] = endIdx[l] + endIdx[l+1] * nx + endIdx[l+2] * nx * ny;
             else if (endIdx.length > l+1)
                points[k] = endIdx[l] + endIdx[l+1] * nx;
             else if (endIdx.length > l)
                points[k] = endIdx[l];
             k++;
          }
          endIdx = points;
       }
    }

    // convert to grey level if image is RGB image
    if (verbose) ps.println("convert to gray level if necessary");
    // RGB voxels (type 3) are reduced to the plain mean of red, green and blue, so the thresholds
    // act on a 0-255 grey value; for example, (30, 60, 90) becomes 60. Color(int) ignores the
    // alpha byte.
    if (imageType == 3) {
       int[][] grey = new int[volume.length][volume[0].length];
       for (int k = 0; k < volume.length; k++) {
          for (int l = 0; l < volume[k].length; l++) {
             Color cc = new Color(volume[k][l]);
             grey[k][l] = (cc.getRed() + cc.getGreen() + cc.getBlue()) / 3;
          }
       }
       volume = grey;
    }
    
    // *** calculate shortest paths and tortuosity between edges / faces of an image / volume
    Object[] returnObject = shortestPath(nx, ny, nz, volume, dx, dy, dz, 
          startIdx, endIdx, startFace, endFace, gridSize, 
          lowThres, highThres, mode, outDir, 
          false, dispImages, verbose);

    int[][] maskedImage          = (int[][])   returnObject[7];
   
   if (dispImages) { 
      xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, maskedImage, "masked image", true, 2);
   }

   // write the masked image (2D) or volume (3D)
   if (outDir != null) {
      // A single slice is written as one image; otherwise the whole masked volume is written with
      // its voxel sizes.
      if (nz == 1) {
        if (verbose) ps.println("write image to " + outDir);
        xImageVolIO.writeIma(outDir, maskedImage[0], nx, ny);
      } else {
        if (verbose) ps.println("write volume to " + outDir);
        int[] nxyz = new int[3]; nxyz[0] = nx; nxyz[1] = ny; nxyz[2] = nz;
        double[] dxyz = new double[3]; dxyz[0] = dx; dxyz[1] = dy; dxyz[2] = dz;
        xImageVolIO.writeVol(outDir, preamble, false, maskedImage, nxyz, dxyz);      
      }
   }

   // Some final words
   if (verbose) ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() + startTime));
 }
// ==============================================================================
/**
* Calculates all shortest paths and tortuosity between different bounding edges in 2D images or volumes.<br>
* The tortuosity \f$\tau\f$ is defined as <br>
* <br>
*    \f$\tau = \frac{<L>}{h}\f$ <br>
* <br>
* where <br>
* <br>
*    \f$\tau:\f$&nbsp;&nbsp;&nbsp;&nbsp;tortuosity <br> 
*    \f$<L>:\f$&nbsp;&nbsp;&nbsp;&nbsp;average path length <br>
*    \f$h:\f$&nbsp;&nbsp;&nbsp;&nbsp;thickness of the volume of the 2D slice. <br>
* <br>
* The program calls other versions of the 'shortestPath' program depending on the 
* received input parameters.
*
* @param nx                 x-dimension of the image / volume
* @param ny                 y-dimension of the image / volume
* @param nz                 z-dimension of the image / volume
* @param mask               2-dimensional mask
* @param dx                 x-dimension of the voxel
* @param dy                 y-dimension of the voxel
* @param dz                 z-dimension of the voxel
* @param startIndex1        indices of the starting points
* @param endIndex1          indices of the end points
* @param startEdge          ID of the start edge
* @param endEdge            ID of the end edge
* @param gridSize           grid size to define points on edges
* @param lowThres           lowest threshold to be considered in a mask
* @param highThres          highest threshold to be considered in a mask
* @param meth               method to consider valid connections between starting points and ending points 
* @param outDir             output directory; if not null, the masked image is created
* @param takeUndef          true (= keep starting / ending points outside the mask as -1)
* @param dispImages         true (= create the masked image for display)
* @param printConn          true (= print direct and shortest paths). 
* return                    Object array containing direct paths, shortest paths, paths, tortuosities and the masked image
*
*************************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, int[][] mask, double dx, double dy, double dz,
          int[] startIndex1, int[] endIndex1, int startEdge, int endEdge, int gridSize, 
          int lowThres, int highThres, int meth, String outDir, boolean takeUndef, boolean dispImages, boolean printConn) {

   // Every result stays null, -1 or NaN unless its analysis runs, and the caller must handle each
   // of these cases.
   double[][] direct = null;
   double[][] shortest = null;
   int[][][] pathIndices = null;
   double[] direct2 = null;
   double[] shortest2 = null;
   int connectedNumber = -1;
   int notConnectedNumber = -1;
   double meanTortuosity = Double.NaN;
   double stdNormtortuosity = Double.NaN;
   int[][] maskPlus = null;

   Object[] returnObject;
   // The point-to-point analysis and the face-to-face analysis are independent; either, both or
   // neither run, depending on which inputs are set.
   if (startIndex1 != null && endIndex1 != null) {
      // Path indices are always requested here (returnPaths = true) so that the paths can be drawn
      // into the masked image.
      returnObject = shortestPath(nx, ny, nz, mask, dx, dy, dz, startIndex1, endIndex1, 
           lowThres, highThres, takeUndef, true, printConn);
      direct = (double[][])     returnObject[0];
      shortest = (double[][])   returnObject[1];
      pathIndices = (int[][][]) returnObject[2];
   }
   // A negative face ID switches the face analysis off; -1 is the default.
   if (startEdge >= 0 && endEdge >= 0) {
     returnObject = shortestPath(nx, ny, nz, mask, dx, dy, dz, startEdge, endEdge, 
          gridSize, lowThres, highThres, meth, printConn);
      direct2 = (double[])         returnObject[0];
      shortest2 = (double[])       returnObject[1];
      connectedNumber = ((int[])   returnObject[2])[0];
      notConnectedNumber = ((int[])returnObject[2])[1];
      meanTortuosity = ((double[]) returnObject[3])[0];
      stdNormtortuosity = ((double[])returnObject[3])[1];
   }

   // image display
   if (dispImages || outDir != null) {
      // The masked image uses 0 outside the thresholds, 127 inside, and 255 for start points, end
      // points and path voxels. Later drawing steps overwrite earlier ones.
      maskPlus = new int[nz][ny*nx];
      // initialize
      for (int ii = 0; ii < nz; ii++) {
         for (int jj = 0; jj < nx*ny; jj++) {
            if (lowThres <= mask[ii][jj] && mask[ii][jj] <= highThres)
               maskPlus[ii][jj] = 127;          
         }
      }
      // draw starting points and end points
      if (startIndex1 != null) {
         // A linear index splits into slice and in-slice offset. For example, with nx*ny = 5000
         // the index 10403 lands in slice 2 at offset 403.
         for (int k = 0; k < startIndex1.length; k++) 
            maskPlus[startIndex1[k]/(nx*ny)][startIndex1[k]%(nx*ny)] = 255;
      }
      if (endIndex1 != null) {
         for (int k = 0; k < endIndex1.length; k++)
            maskPlus[endIndex1[k]/(nx*ny)][endIndex1[k]%(nx*ny)] = 255;
      }
      // draw paths from starting points to end points
      if (pathIndices != null) {
         for (int ii = 0; ii < pathIndices.length; ii++) {
            for (int jj = 0; jj < pathIndices[ii].length; jj++) {
               // Entries stay null when path indices were never built for that pair.
               if (pathIndices[ii][jj] != null) {
                  for (int kk = 0; kk < pathIndices[ii][jj].length; kk++) {
                     maskPlus[pathIndices[ii][jj][kk]/(nx*ny)][pathIndices[ii][jj][kk]%(nx*ny)] = 255;
                  }
               }
            }
         }      
      }
   }
   // The slot order here is the layout that main unpacks by position.
   return new Object[] {direct, shortest, pathIndices, direct2, shortest2, 
                 new int[] {connectedNumber, notConnectedNumber},
                 new double[] {meanTortuosity, stdNormtortuosity},
                 maskPlus};
 }
// ==============================================================================
/**
 * Calculates all shortest paths and tortuosity between different bounding edges of 2D masked images.<br>
 * Each slice of the mask is investigated separately as a 2D image, and the distances of all slices are 
 * collected.  In addition, the mean value of the tortuosities from starting to end points is calculated.
 *
 * @param nx                 x-dimension of the image / volume
 * @param ny                 y-dimension of the image / volume
 * @param nz                 z-dimension of the image / volume
 * @param binaryMask         binary mask, one slice per z
 * @param dx                 x-dimension of the voxel
 * @param dy                 y-dimension of the voxel
 * @param dz                 z-dimension of the voxel
 * @param startEdge          ID of the start edge
 * @param endEdge            ID of the end edge
 * @param gridSize           grid size to define points on edges
 * @param meth               method to consider valid connections between starting points and ending points 
 * @param printConn          true (= print direct and shortest paths). 
 * return                    Object array containing direct paths, shortest paths, path counts and tortuosities 
 *
************************************************************************************************************************/

 public static Object[] shortestPath2D(int nx, int ny, int nz, boolean[][] binaryMask, double dx, double dy, double dz, 
        int startEdge, int endEdge, int gridSize, int meth, boolean printConn) {

   double[] direct = null;
   double[] shortest = null;
   int connectedNumber = -1;
   int notConnectedNumber = -1;
   double meanTortuosity = Double.NaN;
   double stdNormtortuosity = Double.NaN;

   Object[] returnObject;
   // Each z slice is treated as its own 2D graph with nz = 1 and dz = 1, so no path ever crosses
   // between slices.
   for (int ii = 0; ii < nz; ii++) {
      returnObject = shortestPath(nx, ny, 1, new boolean[][] {binaryMask[ii]}, dx, dy, 1,  
                     startEdge, endEdge, gridSize, meth, printConn);
      double[] direct2          = (double[]) returnObject[0];
      double[] shortest2        = (double[]) returnObject[1];
      // Slices that return nothing add no entries. Otherwise their pairs are appended, so the
      // combined arrays keep slice order.
      if (direct2 != null && shortest2 != null) {
         if (direct == null && shortest == null) {
           direct = direct2;
           shortest = shortest2;
         } else {
           double[] direct3   = new double[direct.length + direct2.length];
           double[] shortest3 = new double[shortest.length + shortest2.length];
           for (int jj = 0; jj < direct.length; jj++) 
               direct3[jj] = direct[jj];
           for (int jj = 0; jj < shortest.length; jj++) 
               shortest3[jj] = shortest[jj];
           for (int jj = 0; jj < direct2.length; jj++) 
               direct3[jj+direct.length] = direct2[jj];
           for (int jj = 0; jj < shortest2.length; jj++) 
               shortest3[jj+shortest.length] = shortest2[jj];
           direct = direct3;
           shortest = shortest3;
         }
      }
   }
   connectedNumber    = 0;
   notConnectedNumber = 0;
   double meanl = 0.;
   // If every slice returned nothing, direct is still null at this point.
   for (int jj = 0; jj < direct.length; jj++) {
      if (! Double.isNaN(shortest[jj])) {
         connectedNumber++;
         meanl += shortest[jj]/direct[jj];
      } else
         notConnectedNumber++;
   }
   // With no connected pair this is 0/0, which gives NaN rather than an exception, because meanl
   // is a double.
   meanTortuosity = meanl/connectedNumber;
   double variance = 0.;
   for (int jj = 0; jj < direct.length; jj++) {
      if (! Double.isNaN(shortest[jj]))
         variance += Math.pow(shortest[jj]/direct[jj] - meanTortuosity, 2);
   }
   // The sample standard deviation (divided by n-1) is only reported from three connected pairs
   // up; with fewer it stays NaN.
   if (connectedNumber > 2)
       stdNormtortuosity = Math.sqrt(variance/(connectedNumber-1));
   else
       stdNormtortuosity = Double.NaN;
   int totalPaths = connectedNumber + notConnectedNumber;
   ps.println("# connected paths: " + connectedNumber + " (" 
              + 100*connectedNumber/(double)totalPaths + " %), "
              + "# non-connected paths: " + notConnectedNumber + " (" 
              + 100*notConnectedNumber/(double)totalPaths + " %)");
   ps.println("tortuosity mean = " + meanTortuosity + ", std.dev. = " + stdNormtortuosity);
   return new Object[] {direct, shortest, 
                 new int[] {connectedNumber, notConnectedNumber},
                 new double[] {meanTortuosity, stdNormtortuosity}};
 }
// ==============================================================================
/**
* Creates a graph from a 2-dimensional mask, calculates shortest paths between specified 
* starting points and ending points, identifies effective edges between starting points and 
* ending points using a certain option and calculates tortuosities of these 'edges'.
*
* @param nx                 x-dimension of the image / volume
* @param ny                 y-dimension of the image / volume
* @param nz                 z-dimension of the image / volume
* @param mask               2-dimensional mask
* @param dx                 x-dimension of the voxel
* @param dy                 y-dimension of the voxel
* @param dz                 z-dimension of the voxel
* @param startEdge          ID of the start edge
* @param endEdge            ID of the end edge
* @param gridSize           grid size to define points on edges
* @param lowThres           lowest threshold to be considered in a mask
* @param highThres          highest threshold to be considered in a mask
* @param meth               method to consider valid connections between starting points and ending points 
* @param printConn          true (= print graph information). 
* return                    Object array containing direct paths, shortest paths, path counts and tortuosities 
*
*************************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, int[][] mask, double dx, double dy, double dz, 
        int startEdge, int endEdge, int gridSize, int lowThres, int highThres, int meth, boolean printConn) {

    // The graph vertices are renumbered 0..V-1; pixelVoxSet maps each vertex back to its linear
    // pixel or voxel index.
    Object[] returnObject = createEdgeWeightedDigraph(nx, ny, nz, mask, dx, dy, dz, lowThres, highThres, printConn);
    EdgeWeightedDigraph graph = (EdgeWeightedDigraph) returnObject[0];
    int[] pixelVoxSet = (int[]) returnObject[1];
    
    // identifies points on edges from which the shortest path to other points are calculated
    int[] startPointSet;
    // For meth > 0, points outside the mask are kept as -1 so that position k on the start face
    // lines up with position k on the end face. For meth = 0 they are dropped.
    startPointSet = identifyPoints(facePoints(nx, ny, nz, mask, startEdge, gridSize, lowThres, highThres, meth > 0), 
                    pixelVoxSet, meth > 0);
    if (printConn) ps.println("# starting points: " + startPointSet.length);

    int[] endPointSet;
    endPointSet = identifyPoints(facePoints(nx, ny, nz, mask, endEdge, gridSize, lowThres, highThres, meth > 0), 
                    pixelVoxSet, meth > 0);
    if (printConn) ps.println("# ending points: " + endPointSet.length);
    
    // calculates shortest paths between the points on the two edges
    double[] direct = new double[startPointSet.length * endPointSet.length];
    double[] shortest = new double[startPointSet.length * endPointSet.length];
    for (int l = 0;  l < direct.length; l++) 
        direct[l] = Double.NaN;
    for (int l = 0;  l < shortest.length; l++) 
        shortest[l] = Double.NaN;
    int idx = 0;
    for (int k = 0; k < startPointSet.length; k++) {
       // -1 marks a face point outside the mask; it has no vertex, so it is skipped.
       if (startPointSet[k] >= 0) {
          // Mode 0 pairs this start with every end point. Any other meth value leaves returnObject
          // unchanged from the previous step.
          if (meth == 0) {
             returnObject = shortestPath(nx, ny, nz, graph, dx, dy, dz, 
                          new int[] {startPointSet[k]}, endPointSet, pixelVoxSet, false, false);
          } else if (meth == 1) {
             // take the nearest defined ending point, searching alternately below and above index k
             int endIdx = endPointSet[k];
             int idx1 = k;  int idx2 = k;
             // The search widens by one step at a time, trying below k first and then above. For
             // example, with ends [-1, 7, -1, 9] and k = 2, it tries index 1 first and takes 7.
             // The loop stops at the first defined end or once both array ends are reached.
             while (endIdx < 0 && (idx2 > 0 || idx1 < endPointSet.length - 1)) {       
                if (idx2 > 0) {
                   idx2--;
                   endIdx = endPointSet[idx2];
                } 
                if (endIdx < 0 && idx1 < endPointSet.length - 1) {
                   idx1++;
                   endIdx = endPointSet[idx1];
                }
             }
             // If no end point on the whole face is defined, this start contributes no pair.
             if (endIdx >= 0) {
                returnObject = shortestPath(nx, ny, nz, graph, dx, dy, dz, 
                             new int[] {startPointSet[k]}, new int[] {endIdx}, pixelVoxSet, false, false);
             } else
                returnObject = null;
          }
          if (returnObject != null) {
             double[][] direct3     = (double[][]) returnObject[0];
             double[][] shortest3 = (double[][]) returnObject[1];
             // Pairs are appended in start-major order, one block per start point.
             for (int ii = 0; ii < direct3.length; ii++) {
                for (int jj = 0; jj < direct3[ii].length; jj++) {
                   direct[idx] = direct3[ii][jj];
                   shortest[idx] = shortest3[ii][jj];
                   idx++;
                }
             }
          }
       }
    }
    // Truncate 'direct' and 'shortest' arrays to the filled entries
    double[] direct2 = new double[idx];
    double[] shortest2 = new double[idx];
    for (int jj = 0; jj < direct2.length; jj++) 
       direct2[jj] = Double.NaN;
    for (int jj = 0; jj < shortest2.length; jj++) 
       shortest2[jj] = Double.NaN;
    for (int jj = 0; jj < idx; jj++) {
       direct2[jj]   = direct[jj];
       shortest2[jj] = shortest[jj];
    }
    if (printConn) ps.println("number of distances: " + idx);
    
    // calculates tortuosity between two edges
    int connectedNumber    = 0;
    int notConnectedNumber = 0;
    double meanTortuosity = 0.;
    for (int jj = 0; jj < direct2.length; jj++) {
       // NaN in the shortest array means Dijkstra found no path, and such a pair counts as not
       // connected. The ratio shortest/direct is the tortuosity of a single pair.
       if (! Double.isNaN(shortest2[jj])) {
          connectedNumber++;
          meanTortuosity += shortest2[jj]/direct2[jj];
       } else
          notConnectedNumber++;
    }
    // With no connected pair this gives NaN (0.0/0).
    meanTortuosity = meanTortuosity/connectedNumber;
    double variance = 0.;
    for (int jj = 0; jj < direct2.length; jj++) {
       if (! Double.isNaN(shortest2[jj]))
          variance += Math.pow(shortest2[jj]/direct2[jj] - meanTortuosity, 2);
    }  
    double stdNormtortuosity = Double.NaN;
    // Needs more than two connected pairs; otherwise the value stays NaN.
    if (connectedNumber > 2)
        stdNormtortuosity = Math.sqrt(variance/(connectedNumber-1));
    ps.println("# connected paths: " + connectedNumber + " (" 
                 + 100*connectedNumber/(double)idx + " %), "
                 + "# non-connected paths: " + notConnectedNumber + " (" 
                 + 100*notConnectedNumber/(double)idx + " %)");
    ps.println("tortuosity mean = " + meanTortuosity + ", std.dev. = " + stdNormtortuosity);

    return new Object[] {direct2, shortest2, 
                 new int[] {connectedNumber, notConnectedNumber},
                 new double[] {meanTortuosity, stdNormtortuosity}};
 }
// ==============================================================================
/**
* Creates a graph from a binary 3-dimensional array, calculates shortest paths between specified 
* starting points and ending points, identifies effective edges between starting points and 
* ending points using a certain option and calculates tortuosities of these 'edges'.
*
* @param nx                 x-dimension of the image / volume
* @param ny                 y-dimension of the image / volume
* @param nz                 z-dimension of the image / volume
* @param binaryMask         3-dimensional binary mask containing edge points
* @param dx                 x-dimension of the voxel
* @param dy                 y-dimension of the voxel
* @param dz                 z-dimension of the voxel
* @param startArea          ID of the start area
* @param endArea            ID of the end area
* @param gridSize           grid size to spread points on areas
* @param meth               method to consider valid connections between starting and ending points 
* @param printConn          true (= print graph information). 
* return                    Object array containing direct paths, shortest paths, path counts and tortuosities 
*
*************************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, boolean[][] binaryMask, double dx, double dy, double dz, 
        int startArea, int endArea, int gridSize, int meth, boolean printConn) {

    Object[] returnObject;
    // The boolean variant uses the mask value directly, so there are no thresholds to apply.
    returnObject = createEdgeWeightedDigraph(nx, ny, nz, binaryMask, dx, dy, dz, printConn);
    EdgeWeightedDigraph graph = (EdgeWeightedDigraph) returnObject[0];
    int[] pixelVoxSet = (int[]) returnObject[1];
    
    // identifies points on surfaces from which the shortest path to another points are calculated
    int[] startPointSet;
    // Same alignment rule as in the thresholded variant: meth > 0 keeps -1 placeholders so start
    // and end positions match.
    startPointSet = identifyPoints(facePoints(nx, ny, nz, binaryMask, startArea, gridSize, meth > 0), pixelVoxSet, meth > 0);
    if (printConn) ps.println("# starting points: " + startPointSet.length);

    int[] endPointSet;
    endPointSet = identifyPoints(facePoints(nx, ny, nz, binaryMask, endArea, gridSize, meth > 0), pixelVoxSet, meth > 0);
    if (printConn) ps.println("# ending points: " + endPointSet.length);
    
    // calculates shortest paths between the points on the two edges
    double[] direct = new double[startPointSet.length * endPointSet.length];
    double[] shortest = new double[startPointSet.length * endPointSet.length];
    for (int l = 0;  l < direct.length; l++) 
        direct[l] = Double.NaN;
    for (int l = 0;  l < shortest.length; l++) 
        shortest[l] = Double.NaN;
    int idx = 0;
    for (int k = 0; k < startPointSet.length; k++) {
       if (startPointSet[k] >= 0) {
          if (meth == 0) {
             returnObject = shortestPath(nx, ny, nz, graph, dx, dy, dz, 
                          new int[] {startPointSet[k]}, endPointSet, pixelVoxSet, false, false);
          } else if (meth == 1) {
             // take the nearest defined ending point, searching alternately below and above index k
             int endIdx = endPointSet[k];
             int idx1 = k;  int idx2 = k;
             while (endIdx < 0 && (idx2 > 0 || idx1 < endPointSet.length - 1)) {       
                if (idx2 > 0) {
                   idx2--;
                   endIdx = endPointSet[idx2];
                } 
                if (endIdx < 0 && idx1 < endPointSet.length - 1) {
                   idx1++;
                   endIdx = endPointSet[idx1];
                }
             }
             if (endIdx >= 0) {
                returnObject = shortestPath(nx, ny, nz, graph, dx, dy, dz, 
                             new int[] {startPointSet[k]}, new int[] {endIdx}, pixelVoxSet, false, false);
             } else
                returnObject = null;
          }
          if (returnObject != null) {
             double[][] direct3     = (double[][]) returnObject[0];
             double[][] shortest3 = (double[][]) returnObject[1];
             for (int ii = 0; ii < direct3.length; ii++) {
                for (int jj = 0; jj < direct3[ii].length; jj++) {
                   direct[idx] = direct3[ii][jj];
                   shortest[idx] = shortest3[ii][jj];
                   idx++;
                }
             }
          }
       }
    }
    // Truncate 'direct' and 'shortest' arrays to the filled entries
    double[] direct2 = new double[idx];
    double[] shortest2 = new double[idx];
    for (int jj = 0; jj < direct2.length; jj++) 
       direct2[jj] = Double.NaN;
    for (int jj = 0; jj < shortest2.length; jj++) 
       shortest2[jj] = Double.NaN;
    for (int jj = 0; jj < idx; jj++) {
       direct2[jj]   = direct[jj];
       shortest2[jj] = shortest[jj];
    }
    if (printConn) ps.println("number of distances: " + idx);
    
    // calculates tortuosity between two edges
    int connectedNumber    = 0;
    int notConnectedNumber = 0;
    double meanTortuosity = 0.;
    for (int jj = 0; jj < direct2.length; jj++) {
       if (! Double.isNaN(shortest2[jj])) {
          connectedNumber++;
          meanTortuosity += shortest2[jj]/direct2[jj];
       } else
          notConnectedNumber++;
    }
    meanTortuosity = meanTortuosity/connectedNumber;
    double variance = 0.;
    for (int jj = 0; jj < direct2.length; jj++) {
       if (! Double.isNaN(shortest2[jj]))
          variance += Math.pow(shortest2[jj]/direct2[jj] - meanTortuosity, 2);
    }  
    double stdNormtortuosity = Double.NaN;
    if (connectedNumber > 2)
        stdNormtortuosity = Math.sqrt(variance/(connectedNumber-1));
    ps.println("# connected paths: " + connectedNumber + " (" 
                 + 100*connectedNumber/(double)idx + " %), "
                 + "# non-connected paths: " + notConnectedNumber + " (" 
                 + 100*notConnectedNumber/(double)idx + " %)");
    ps.println("tortuosity mean = " + meanTortuosity + ", std.dev. = " + stdNormtortuosity);

    return new Object[] {direct2, shortest2, 
                 new int[] {connectedNumber, notConnectedNumber},
                 new double[] {meanTortuosity, stdNormtortuosity}};

 }
// ===========================================================================
/**
* Calculates shortest paths from starting points to ending points in a 2D or 3D image and returns 
* shortest paths in an object.  The starting and the ending points are given in the input data.
* 
* @param nx                 x-dimension of the image / volume
* @param ny                 y-dimension of the image / volume
* @param nz                 z-dimension of the image / volume
* @param mask               2-dimensional mask containing points from which the shortest path is calculated
* @param dx                 x-dimension of the voxel
* @param dy                 y-dimension of the voxel
* @param dz                 z-dimension of the voxel
* @param startIndex1        indices of the start points  
* @param endIndex1          indices of the end points  
* @param lowThres           lowest threshold to be considered in a mask for valid points
* @param highThres          highest threshold to be considered in a mask for valid points
* @param takeUndef          true (= keep points outside the mask as -1), false (= remove them) 
* @param returnPaths        true (= return the path indices)   
* @param printConn          true (= print direct and shortest paths)
* return                    Object array containing the direct distances, the shortest paths and the array with 
*                           shortest path indices
************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, int[][] mask, double dx, double dy, double dz, 
       int[] startIndex1, int[] endIndex1, int lowThres, int highThres, boolean takeUndef, boolean returnPaths, boolean printConn) {

   Object[] returnObject = createEdgeWeightedDigraph(nx, ny, nz, mask, dx, dy, dz, lowThres, highThres, printConn);
   EdgeWeightedDigraph graph = (EdgeWeightedDigraph) returnObject[0];
   int[] pixelVoxSet = (int[]) returnObject[1];
   // Both point lists go from linear pixel or voxel indices to vertex numbers. With takeUndef they
   // keep -1 for points outside the mask, and those points are skipped later.
   int[] startIndex = identifyPoints(startIndex1, pixelVoxSet, takeUndef);
   int[] endIndex   = identifyPoints(endIndex1, pixelVoxSet, takeUndef);

   return shortestPath(nx, ny, nz, graph, dx, dy, dz, startIndex, endIndex, pixelVoxSet, returnPaths, printConn);
 }
 // ===========================================================================
/**
* Calculates shortest paths between starting points and ending points in a 2D or 3D image and 
* returns shortest paths in an object.  The starting and the ending points are given in the 
* input data.
*
* @param nx                 x-dimension of the image / volume
* @param ny                 y-dimension of the image / volume
* @param nz                 z-dimension of the image / volume
* @param binaryMask         3-dimensional mask containing points from which the shortest path is calculated
* @param dx                 x-dimension of the voxel
* @param dy                 y-dimension of the voxel
* @param dz                 z-dimension of the voxel
* @param points1            indices of the start points  
* @param points2            indices of the end points  
* @param takeUndef          true (= keep points outside the mask as -1), false (= remove them) 
* @param returnPaths        true (= return the path indices)
* @param printConn          true (= print direct and shortest paths)       
* return                    Object array containing the direct distances, the shortest paths and the array with 
*                           shortest path indices
*************************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, boolean[][] binaryMask, double dx, double dy, double dz, 
       int[] points1, int[] points2, boolean takeUndef, boolean returnPaths, boolean printConn) {

   Object[] returnObject = createEdgeWeightedDigraph(nx, ny, nz, binaryMask, dx, dy, dz, printConn);
   EdgeWeightedDigraph graph = (EdgeWeightedDigraph) returnObject[0];
   int[] pixelVoxSet = (int[]) returnObject[1];
   // Only input points that hit a mask voxel get a vertex; the rest become -1 or are dropped,
   // depending on takeUndef.
   int[] startIndex = identifyPoints(points1, pixelVoxSet, takeUndef);
   int[] endIndex   = identifyPoints(points2, pixelVoxSet, takeUndef);

   return shortestPath(nx, ny, nz, graph, dx, dy, dz, startIndex, endIndex, pixelVoxSet, returnPaths, printConn);
 }
// ==============================================================================
/**
* Creates a graph from a 2D or 3D mask: vertices are individual pixels / voxels whose mask values
* are within the thresholds.  Edges are created to each adjacent pixel / voxel within the mask.
 *
 * @param nx                 x-dimension of the image / volume
 * @param ny                 y-dimension of the image / volume
 * @param nz                 z-dimension of the image / volume
 * @param mask               2-dimensional mask
 * @param dx                 x-dimension of the voxel
 * @param dy                 y-dimension of the voxel
 * @param dz                 z-dimension of the voxel
 * @param lowThres           lowest thrshold to be considered in a mask
 * @param highThres          highest thrshold to be considered in a mask
 * @param printConn          true (= print graph information). 
 * return                    Object array containing the graph and the pixel / voxel indices of its vertices 
 *
********************************************************************************************************************/

 public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, int[][] mask, double dx, double dy, double dz, 
        int lowThres, int highThres, boolean printConn) {

   if (printConn) ps.println("create graph from pixel or voxel mask");

    // Find pixels / voxels as vertices
    int cnt = 0;
    // Sized for the case where every voxel qualifies, then trimmed to cnt.
    int[] points = new int[nx * ny * nz];
    for (int kz = 0; kz < nz; kz++) {
       for (int jxy = 0; jxy < nx * ny; jxy++) {
          // Both thresholds are inclusive; the defaults 0..128 accept any value from 0 to 128.
          if (lowThres <= mask[kz][jxy] && mask[kz][jxy] <= highThres) {
             points[cnt++] = jxy + kz * nx * ny;
          }
       } 
    }
    int[] pixelVoxSet = new int[cnt];
    for (int k = 0; k < cnt; k++)
       pixelVoxSet[k] = points[k];

    if (printConn) ps.println("number of vertices: " + pixelVoxSet.length);
    // This is the reverse lookup of pixelVoxSet: linear index to vertex number, or -1 where the
    // voxel is not a vertex.
    int[] index     = new int[nx * ny * nz];
    for (int k = 0; k < index.length; k++) index[k] = -1;
    for (int k = 0; k < pixelVoxSet.length; k++) {
       index[pixelVoxSet[k]] = k;  
    }
    // indices of the individual vertices are 0, ...., pixelVoxSet.length-1,
    // indices of the pixels are pixelVoxSet(0 ... pixelVoxSet.length-1)
    int V = pixelVoxSet.length;
    EdgeWeightedDigraph graph = new EdgeWeightedDigraph(V);
    
    // 2D
    Object[] returnObject;
    int[] dxNeighbours;
    int[] dyNeighbours;
    int[] indexNeighbours;
    double[] dNeighbours;
    if (nz == 1) {
      // 2D uses the 8-neighbourhood. Diagonal edges weigh sqrt(dx*dx + dy*dy); for example, dx = 1
      // and dy = 2 gives about 2.24.
      returnObject = createNeighbours(nx, ny, 1, 8, dx, dy, 1);
      dxNeighbours    = (int[]) returnObject[0];
      dyNeighbours    = (int[]) returnObject[1];
      indexNeighbours = (int[]) returnObject[3];
      dNeighbours     = (double[]) returnObject[5];
      // create graph
      int n = 0;
      // Every vertex adds its own out-edges, so each adjacent pair ends up with one edge in each
      // direction.
      for (int k = 0; k < pixelVoxSet.length; k++) {
         int xy = pixelVoxSet[k];
         int xx = xy % nx;
         int yy = xy / nx;
         for (int i = 0; i < indexNeighbours.length; i++) {
            // Bounds are checked on x and y separately because a linear offset alone would wrap.
            // For example, at xx = nx-1 the offset +1 would land on the first pixel of the next
            // row.
            if (0 <= xx + dxNeighbours[i] && xx + dxNeighbours[i] < nx &&
                0 <= yy + dyNeighbours[i] && yy + dyNeighbours[i] < ny && 
                index[xy+indexNeighbours[i]] >= 0) {
               graph.addEdge(new DirectedEdge(k, index[xy+indexNeighbours[i]], dNeighbours[i]));
               n++;
            }
         }
      }
      if (printConn) ps.println("number of edges: " + n);
     
    // 3D   
    } else {
       // 3D uses all 26 neighbours, covering face, edge and corner steps. The linear offsets
       // depend only on nx and ny.
       returnObject = createNeighbours(nx, ny, 1, 26, dx, dy, dz);
       dxNeighbours    = (int[]) returnObject[0];
       dyNeighbours    = (int[]) returnObject[1];
       int[] dzNeighbours = (int[]) returnObject[2];
       indexNeighbours = (int[]) returnObject[4];
       dNeighbours     = (double[]) returnObject[5];
       // create graph
       int n = 0;
       for (int k = 0; k < pixelVoxSet.length; k++) {
          int xyz = pixelVoxSet[k];
          int xx = xyz % nx;
          // The linear index splits into x, y and z. For example, with nx = 100 and ny = 50, 10403
          // gives x = 3, y = 4 and z = 2.
          int yy = (xyz % (nx * ny)) / nx;
          int zz = xyz / (nx * ny);
          for (int i = 0; i < indexNeighbours.length; i++) {
             // Checking z as well keeps neighbour offsets from wrapping across slices and from
             // leaving the volume at the first or last slice.
             if (0 <= xx + dxNeighbours[i] && xx + dxNeighbours[i] < nx &&
                 0 <= yy + dyNeighbours[i] && yy + dyNeighbours[i] < ny && 
                 0 <= zz + dzNeighbours[i] && zz + dzNeighbours[i] < nz && 
                 index[xyz+indexNeighbours[i]] >= 0) {
                graph.addEdge(new DirectedEdge(k, index[xyz+indexNeighbours[i]], dNeighbours[i]));
                n++;
             }
          }
       }
       if (printConn) ps.println("number of edges: " + n);  
    }
    return new Object[] {graph, pixelVoxSet};
 }
// ==============================================================================
/**
* Creates a graph from a binary 2D or 3D array: vertices are individual pixels / voxels set in
* the mask.  Edges are created to each adjacent pixel / voxel within the mask.
 *
 * @param nx                 x-dimension of the image / volume
 * @param ny                 y-dimension of the image / volume
 * @param nz                 z-dimension of the image / volume
 * @param binaryMask         3-dimensional binary mask containing edge points
 * @param dx                 x-dimension of the voxel
 * @param dy                 y-dimension of the voxel
 * @param dz                 z-dimension of the voxel
 * @param printConn          true (= print graph information). 
 * return                    Object array containing the graph and the pixel / voxel indices of its vertices 
 *
********************************************************************************************************************/

 public static Object[] createEdgeWeightedDigraph(int nx, int ny, int nz, boolean[][] binaryMask, double dx, double dy, double dz, 
        boolean printConn) {

    if (printConn) ps.println("create graph from pixel or voxel mask");

    // Find pixels / voxels as vertices
    int cnt = 0;
    int[] points = new int[nx * ny * nz];
    for (int kz = 0; kz < nz; kz++) {
       for (int jxy = 0; jxy < nx * ny; jxy++) {
          // Every true entry becomes a vertex; this variant has no threshold.
          if (binaryMask[kz][jxy]) {
             points[cnt++] = jxy + kz * nx * ny;
          }
       } 
    }
    int[] pixelVoxSet = new int[cnt];
    for (int k = 0; k < cnt; k++)
       pixelVoxSet[k] = points[k];

    if (printConn) ps.println("number of vertices: " + pixelVoxSet.length);
    int[] index     = new int[nx * ny * nz];
    for (int k = 0; k < index.length; k++) index[k] = -1;
    for (int k = 0; k < pixelVoxSet.length; k++) {
       index[pixelVoxSet[k]] = k;  
    }
    // indices of the individual vertices are 0, ...., pixelVoxSet.length-1,
    // indices of the pixels are pixelVoxSet(0 ... pixelVoxSet.length-1)
    int V = pixelVoxSet.length;
    EdgeWeightedDigraph graph = new EdgeWeightedDigraph(V);
    
    // 2D
    Object[] returnObject;
    int[] dxNeighbours;
    int[] dyNeighbours;
    int[] indexNeighbours;
    double[] dNeighbours;
    if (nz == 1) {
      returnObject = createNeighbours(nx, ny, 1, 8, dx, dy, 1);
      dxNeighbours    = (int[]) returnObject[0];
      dyNeighbours    = (int[]) returnObject[1];
      indexNeighbours = (int[]) returnObject[3];
      dNeighbours     = (double[]) returnObject[5];
      // create graph
      int n = 0;
      // Edge construction is the same as in the thresholded variant; only the vertex set comes
      // from the boolean mask.
      for (int k = 0; k < pixelVoxSet.length; k++) {
         int xy = pixelVoxSet[k];
         int xx = xy % nx;
         int yy = xy / nx;
         for (int i = 0; i < indexNeighbours.length; i++) {
            if (0 <= xx + dxNeighbours[i] && xx + dxNeighbours[i] < nx &&
                0 <= yy + dyNeighbours[i] && yy + dyNeighbours[i] < ny && 
                index[xy+indexNeighbours[i]] >= 0) {
               graph.addEdge(new DirectedEdge(k, index[xy+indexNeighbours[i]], dNeighbours[i]));
               n++;
            }
         }
      }
      if (printConn) ps.println("number of edges: " + n);
     
    // 3D   
    } else {
       returnObject = createNeighbours(nx, ny, 1, 26, dx, dy, dz);
       dxNeighbours    = (int[]) returnObject[0];
       dyNeighbours    = (int[]) returnObject[1];
       int[] dzNeighbours = (int[]) returnObject[2];
       indexNeighbours = (int[]) returnObject[4];
       dNeighbours     = (double[]) returnObject[5];
       // create graph
       int n = 0;
       for (int k = 0; k < pixelVoxSet.length; k++) {
          int xyz = pixelVoxSet[k];
          int xx = xyz % nx;
          int yy = (xyz % (nx * ny)) / nx;
          int zz = xyz / (nx * ny);
          for (int i = 0; i < indexNeighbours.length; i++) {
             if (0 <= xx + dxNeighbours[i] && xx + dxNeighbours[i] < nx &&
                 0 <= yy + dyNeighbours[i] && yy + dyNeighbours[i] < ny && 
                 0 <= zz + dzNeighbours[i] && zz + dzNeighbours[i] < nz && 
                 index[xyz+indexNeighbours[i]] >= 0) {
                graph.addEdge(new DirectedEdge(k, index[xyz+indexNeighbours[i]], dNeighbours[i]));
                n++;
             }
          }
       }
       if (printConn) ps.println("number of edges: " + n);  
    }
    return new Object[] {graph, pixelVoxSet};
 }

// ===========================================================================
/** 
 * Calculates shortest paths from starting points to ending points in a 2-dimensional mask for a given graph and returns 
 * shortest paths in an object.
 *
 * @param nx                 x-dimension of the image / volume
 * @param ny                 y-dimension of the image / volume
 * @param nz                 z-dimension of the image / volume
 * @param graph              graph from which the shortest path is calculated
 * @param dx                 x-dimension of the voxel
 * @param dy                 y-dimension of the voxel
 * @param dz                 z-dimension of the voxel
 * @param points1            vertex indices of the start points
 * @param points2            vertex indices of the end points
 * @param pixelVoxSet        list of pixel or voxel indices
 * @param returnPaths        true (= return the path indices)
 * @param printConn          true (= print direct and shortest paths).
 * return                    Object array containing the direct distances, the shortest paths and the array with
 *                           shortest path indices
***************************************************************************************************************************************/

 public static Object[] shortestPath(int nx, int ny, int nz, EdgeWeightedDigraph graph, double dx, double dy, double dz,
        int[] points1, int[] points2, int[] pixelVoxSet, boolean returnPaths, boolean printConn) {

    // Both matrices start as NaN, so pairs whose start is -1 stay NaN in both.
    double[][] direct = new double[points1.length][points2.length];
    double[][] shortest = new double[points1.length][points2.length];
    for (int ii = 0; ii < direct.length; ii++) {
       for (int jj = 0; jj < direct[ii].length; jj++)
          direct[ii][jj] = Double.NaN;
    }
    for (int ii = 0; ii < direct.length; ii++) {
       for (int jj = 0; jj < direct[ii].length; jj++)
          shortest[ii][jj] = Double.NaN;
    }

    // Compute shortest paths
    int[][][] pathIndices = null;
    // Path storage is allocated only when returnPaths is set; otherwise null is returned in its slot.
    if (returnPaths) pathIndices = new int[points1.length][points2.length][];
    for (int k = 0; k < points1.length; k++) {
       if (points1[k] >= 0) {
          // Dijkstra runs once per start vertex, and that single run answers all end points.
          DijkstraSP sp = new DijkstraSP(graph, points1[k]);

          for (int l = 0; l < points2.length; l++) {
             // An end point of -1 lies outside the mask; like a start point of -1, its pair stays NaN.
             if (points2[l] < 0) continue;
             // direct path
             int xx1 = pixelVoxSet[points1[k]] % nx;
             int yy1 = (pixelVoxSet[points1[k]] % (nx * ny)) / nx;
             int zz1 = pixelVoxSet[points1[k]] / (nx * ny);
              int xx2 = pixelVoxSet[points2[l]] % nx;
              int yy2 = (pixelVoxSet[points2[l]] % (nx * ny)) / nx;
              int zz2 = pixelVoxSet[points2[l]] / (nx * ny);
              direct[k][l] = Math.sqrt(Math.pow(dx * (xx1 - xx2),2) + 
                              Math.pow(dy * (yy1 - yy2),2) + Math.pow(dz * (zz1 - zz2),2));
              // Unreachable ends leave shortest as NaN, while direct is still filled in.
              if (sp.hasPathTo(points2[l])) {
                 shortest[k][l] = sp.distTo(points2[l]);
                 if (printConn) 
                    ps.printf("path from %d to %d: direct %.2f, shortest %.2f\n", points1[k], points2[l], 
                                      direct[k][l], shortest[k][l]);
              } else {
                 shortest[k][l] = Double.NaN;
                 if (printConn)
                    ps.printf("path from %d to %d: direct %.2f, no path\n", points1[k], points2[l], direct[k][l]);
              }
              if (returnPaths) {
              Iterable<DirectedEdge> path = sp.pathTo(points2[l]);
              if (path != null) {
                 // The path is gathered in a scratch buffer sized for the volume and then trimmed
                 // to its real length below; without a path the entry stays null.
                 pathIndices[k][l] = new int[nx*ny*nz];
                 int idx = 0;
                 // pathTo yields the edges from the start toward the end. Recording each edge's
                 // from-vertex and then appending the end vertex gives the full voxel chain, start
                 // included.
                 for (DirectedEdge e : path) {
                    pathIndices[k][l][idx++] = pixelVoxSet[e.from()];
                 }
                 pathIndices[k][l][idx++] = pixelVoxSet[points2[l]];

                 int[] tmp2 = new int[idx];
                 for (int kk = 0; kk < idx; kk++) {
                    tmp2[kk] = pathIndices[k][l][kk];
                 }
                 pathIndices[k][l] = tmp2;
              }
             }
          }
       }
    }
    return new Object[] {direct, shortest, pathIndices};
 }

// ===========================================================================
/**
* Identify points on a surface inside the mask and reduce the list.
*
* @param points             points on the surface
* @param pixelVoxSet        list of pixel / voxel indices used to create the graph
* @param keepUndef          true (= return points outside the graph as -1), false (= return only points within the graph) 
* @return                   vertex indices of the points in the graph
******************************************************************************************************************************/

 public static int[] identifyPoints(int[] points, int[] pixelVoxSet, boolean keepUndef) {
   
    // Adjust index to pixel/ voxel and remove negative entries 
    int[] tmp2 = new int[points.length];
    for (int kk = 0; kk < tmp2.length; kk++)
        tmp2[kk] = -1;
    // Every point is matched against every vertex, so the cost grows with the number of vertices
    // times the number of points. Duplicate points all get the same vertex number.
    for (int k = 0; k < pixelVoxSet.length; k++) {
       for (int l = 0; l < tmp2.length; l++) {
          if (pixelVoxSet[k] == points[l]) {
            tmp2[l] = k;      
          }
       }                       
    }
    // With keepUndef the output keeps the input positions and has -1 where no vertex matched.
    // Without it, only the matched vertices remain, in input order.
    if (keepUndef) {
       return tmp2;
    } else {
       int idx = 0;
        for (int k = 0; k < tmp2.length; k++) {
         if (tmp2[k] >= 0) idx++;
       }
       int[] tmp3 = new int[idx];
       idx = 0;
       for (int k = 0; k < tmp2.length; k++) {
          if (tmp2[k] >= 0) tmp3[idx++] = tmp2[k];
       }
       return tmp3;
    }    
}

// ===========================================================================
/**
 * Identify points containing edge points from 2-D mask and returns the array of points including
* the threshold condition: points whose 'mask' values are within 'lowThres' and 'highThres' are kept.
* If 'keepUndef' is true, values that are outside this range are returned as -1, otherwise they are removed.
*
*@param  nx         x-dimension of the image / volume
*@param  ny         y-dimension of the image / volume
*@param  nz         z-dimension of the image / volume
*@param   mask         2-dimensional mask containing edge points
*@param  planeID   ID of the plane 
*@param  deltaPix   grid distance between the points
*@param  lowThres   lowest threshold to be considered in a mask
*@param  highThres  highest threshold to be considered in a mask
*@param  keepUndef  true (= returns undefined values as -1)
*/
 
 public static int[] facePoints(int nx, int ny, int nz, int[][] mask, int planeID, 
                int deltaPix, int lowThres, int highThres, boolean keepUndef) {

    // Prepare edge points
    int idx = 0;
    // The face is sampled every deltaPix pixels or voxels along each axis, starting at 0. For
    // example, nx = 10 with deltaPix = 3 samples x = 0, 3, 6 and 9.
    int[] points = null;
    if (nz == 1) {
       switch (planeID) {
          case 0:                  // edge in x-direction at upper y
             // Without keepUndef, only points inside the thresholds are listed. With it, every
             // grid position keeps a slot, holding -1 when the point is outside.
             if (!keepUndef) {
                // Edge 0 is row 0 of the slice (linear indices 0..nx-1).
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   if (lowThres <= mask[0][i] && mask[0][i] <= highThres) points[idx++] = i;
                }
             } else {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   if (lowThres <= mask[0][i] && mask[0][i] <= highThres) 
                      points[idx] = i;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 1:                  // edge in y-direction at upper x
             if (!keepUndef) {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   // Edge 1 is the last column, where x = nx-1.
                   int ij = nx - 1 + j * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) points[idx++] = ij;
                }
             } else {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = nx - 1 + j * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 2:                  // edge in x-direction at lower y
             if (!keepUndef) {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   // Edge 2 is the last row, where y = ny-1.
                   int ij = i + (ny-1) * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) points[idx++] = ij;
                }
             } else {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   int ij = i + (ny-1) * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 3:                  // edge in y-direction at lower x
             if (!keepUndef) {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   // Edge 3 is the first column, where x = 0.
                   int ij = j * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) points[idx++] = ij;
                }
             } else {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = j * nx;
                   if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
         }
    } else {
       switch (planeID) {
          case 0:                  // face in xy-plane at lower z
             if (!keepUndef) {
                // Face 0 is slice 0, so the in-slice index is also the volume index.
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + j * nx;
                      if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) points[idx++] = ij;
                  }
                }
             } else {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + j * nx;
                      if (lowThres <= mask[0][ij] && mask[0][ij] <= highThres) 
                           points[idx] = ij;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 1:                  // face in xz-plane at upper y
             if (!keepUndef) {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      // Face 1 is the last y row of every sampled slice; the slice offset k*nx*ny
                      // makes the index linear in the volume.
                      int ij = i + (ny-1) * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + (ny-1) * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
         case 2:                  // face in yz-plane at lower x
             if (!keepUndef) {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+=deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                     // Face 2 is the first x column of every sampled slice.
                     int ij = j * nx;
                     if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+=deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                     int ij = j * nx;
                     if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) 
                         points[idx] = ij + k * nx * ny;
                     else
                         points[idx] = -1;
                     idx++;
                  }
                }
             }
             break;
          case 3:                  // face in xy-plane at upper z
             if (!keepUndef) {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      // Face 3 is the last slice, z = nz-1.
                      int k = nz - 1;
                      int ij = i + j * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int k = nz - 1;
                      int ij = i + j * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 4:                  // face in xz-plane at lower y
             if (!keepUndef) {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      // Face 4 is the first y row of every sampled slice.
                      int ij = i;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 5:                  // face in yz-plane at upper x
             if (!keepUndef) {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                      // Face 5 is the last x column of every sampled slice.
                      int ij = nx - 1 + j * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int j = 0; j < ny; j+= deltaPix) {
                      int ij = nx - 1 + j * nx;
                      if (lowThres <= mask[k][ij] && mask[k][ij] <= highThres) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
       }
    }
    // The result is trimmed to the filled count. With keepUndef that count equals the number of
    // grid positions, so position k refers to the same grid step on faces of equal size.
    int[] tmp = new int[idx];
    for (int i = 0; i < idx; i++)
         tmp[i] = points[i];
    return tmp;   
 }
// ===========================================================================
/**
 * Identify points containing edge points from 3-D mask and returns the array of points.
 *
 * @param  nx         x-dimension of the image / volume
 * @param  ny         y-dimension of the image / volume
 * @param  nz         z-dimension of the image / volume
 * @param   mask3D     3-dimensional binary mask containing edge points
 * @param  surfID       ID of the surface plane
 * @param  deltaPix     grid distance between the points
 * @param  keepUndef    true (= returns points outside the mask as -1)
 */

 public static int[] facePoints(int nx, int ny, int nz, boolean[][] mask3D, int surfID, 
      int deltaPix, boolean keepUndef) {
    
    // Prepare edge points
    int idx = 0;
    int[] points = null;
    // This mirrors the thresholded facePoints, with the boolean mask value replacing the threshold
    // test.
    if (nz == 1) {
       switch (surfID) {
          case 0:                  // edge in x-direction at upper y
             if (!keepUndef) {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   if (mask3D[0][i]) points[idx++] = i;
                }
             } else {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   if (mask3D[0][i]) 
                      points[idx] = i;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 1:                  // edge in y-direction at upper x
             if (!keepUndef) {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = nx - 1 + j * nx;
                   if (mask3D[0][ij]) points[idx++] = ij;
                }
             } else {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = nx - 1 + j * nx;
                   if (mask3D[0][ij]) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 2:                  // edge in x-direction at lower y
             if (!keepUndef) {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   int ij = i + (ny-1) * nx;
                   if (mask3D[0][ij]) points[idx++] = ij;
                }
             } else {
                points = new int[nx];
                for (int i = 0; i < nx; i+=deltaPix) {
                   int ij = i + (ny-1) * nx;
                   if (mask3D[0][ij]) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
          case 3:                  // edge in y-direction at lower x
             if (!keepUndef) {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = j * nx;
                   if (mask3D[0][ij]) points[idx++] = ij;
                }
             } else {
                points = new int[ny];
                for (int j = 0; j < ny; j+=deltaPix) {
                   int ij = j * nx;
                   if (mask3D[0][ij]) 
                      points[idx] = ij;
                   else 
                      points[idx] = -1;
                   idx++;
                }
             }
             break;
         }
    } else {
       switch (surfID) {
          case 0:                  // surface in xy-plane at lower z
             if (!keepUndef) {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + j * nx;
                      // Face 0 lies in slice 0, so no slice offset is added.
                      if (mask3D[0][ij]) points[idx++] = ij;
                  }
                }
             } else {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + j * nx;
                      if (mask3D[0][ij]) 
                           points[idx] = ij;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 1:                  // surface in xz-plane at upper y
             if (!keepUndef) {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + (ny-1) * nx;
                      if (mask3D[k][ij]) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i + (ny-1) * nx;
                      if (mask3D[k][ij]) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
         case 2:                  // surface in yz-plane at lower x
             if (!keepUndef) {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+=deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                     int ij = j * nx;
                     if (mask3D[k][ij]) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+=deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                     int ij = j * nx;
                     if (mask3D[k][ij]) 
                         points[idx] = ij + k * nx * ny;
                     else
                         points[idx] = -1;
                     idx++;
                  }
                }
             }
             break;
          case 3:                  // surface in xy-plane at upper z
             if (!keepUndef) {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      int k = nz - 1;
                      int ij = i + j * nx;
                      if (mask3D[k][ij]) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*ny];
                for (int j = 0; j < ny; j+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int k = nz - 1;
                      int ij = i + j * nx;
                      if (mask3D[k][ij]) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 4:                  // surface in xz-plane at lower y
             if (!keepUndef) {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i;
                      if (mask3D[k][ij]) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[nx*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int i = 0; i < nx; i+=deltaPix) {
                      int ij = i;
                      if (mask3D[k][ij]) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
          case 5:                  // surface in yz-plane at upper x
             if (!keepUndef) {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                  for (int j = 0; j < ny; j+= deltaPix) {
                      int ij = nx - 1 + j * nx;
                      if (mask3D[k][ij]) points[idx++] = ij + k * nx * ny;
                  }
                }
             } else {
                points = new int[ny*nz];
                for (int k = 0; k < nz; k+= deltaPix) {
                   for (int j = 0; j < ny; j+= deltaPix) {
                      int ij = nx - 1 + j * nx;
                      if (mask3D[k][ij]) 
                           points[idx] = ij + k * nx * ny;
                       else
                           points[idx] = -1;
                       idx++;
                   }
                }
             }
             break;
       }
    }
    // The result is trimmed to the filled count, as in the thresholded variant.
    int[] tmp = new int[idx];
    for (int i = 0; i < idx; i++)
       tmp[i] = points[i];

    return tmp;
 }

// ===========================================================================
/**
* Creates the relative offsets and distances of the neighbours of a pixel / voxel.
* Voxel sizes are taken into account.
*
* @param <ul>
* <li>nx         x-dimension of the image / volume
* <li>ny         y-dimension of the image / volume
* <li>nz         z-dimension of the image / volume
* <li>neighbourhood
*              <ul>
*              <li> 4, 8 ... 2D neighbourhoods
*              <li> 6, 18, 26 ... 3D neighbourhoods
*              <li> 1 ... returns null
*              </ul>
* <li>dx         x-dimension of the voxel
* <li>dy         y-dimension of the voxel
* <li>dz         z-dimension of the voxel
* return         Object array containing
*              <ul>
*                <li> Object[0] ... x-indices of neighbours
*                <li> Object[1] ... y-indices of neighbours
*                <li> Object[2] ... z-indices of neighbours (only for 3D volumes)
*                <li> Object[3] ... pixel indices of neighbours (only for 2D images)
*                <li> Object[4] ... voxel indices of neighbours (only for 3D volumes)
*                <li> Object[5] ... distances to neighbours
*              </ul>
* </ul>
*/

  private static Object[] createNeighbours(int nx, int ny, int nz, int neighbourhood, 
                                   double dx, double dy, double dz) {
    
    // Result slots: dx, dy, dz, pixel offsets, voxel offsets, step lengths. The 2D branch leaves
    // slots 2 and 4 null, and the 3D branch leaves slot 3 null.
    int[] dxi = null, dyi = null, dzi = null;
    double[] dsi = null;
    int[] pi = null, vi = null;
    
    // check neighbourhood
    if (neighbourhood == 4 || neighbourhood == 8) {
      if (neighbourhood != 1 && neighbourhood != 4 && neighbourhood != 8)
        throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbourhood);
      // 2D
      dxi = new int[neighbourhood];
      dyi = new int[neighbourhood];
      pi = new int[neighbourhood];
      dsi = new double[neighbourhood];
      if (neighbourhood == 1) return null;
      int idx = 0;
      // ix + iy = 1 marks a side step, and 2 marks a diagonal, which is kept only for the
      // 8-neighbourhood.
      for (int iy = -1; iy <= 1; iy++) {
        for (int ix = -1; ix <= 1; ix++) {
          int cnt = Math.abs(ix) + Math.abs(iy);
          if (cnt == 1 || (cnt == 2 && neighbourhood == 8)) {
            dxi[idx] = ix;
            dyi[idx] = iy;
            // Step length uses the pixel sizes: a side step has length dx or dy, and a diagonal
            // has length sqrt(dx*dx + dy*dy).
            dsi[idx] = Math.sqrt(ix * ix * dx * dx + iy * iy * dy * dy);
            idx++;
          }
        }
      }
      // Linear offset of each neighbour within a row-major slice; for example, (+1, -1) with nx =
      // 100 gives -99.
      for (int ip = 0; ip < pi.length; ip++)
        pi[ip] = dxi[ip] + dyi[ip] * nx;
      vi = null;

    } else 
      {
      // check neighbourhood
      if (neighbourhood != 1 && neighbourhood != 6 && neighbourhood != 18 && neighbourhood != 26)
        throw new IllegalArgumentException("Wrong value for 'neighbours' = " + neighbourhood);
      //3D
      dxi = new int[neighbourhood];
      dyi = new int[neighbourhood];
      dzi = new int[neighbourhood];
      vi = new int[neighbourhood];
      dsi = new double[neighbourhood];
      if (neighbourhood == 1) return null;
       int idx = 0;
       // The sum of |ix|, |iy| and |iz| counts the axes changed: 1 is a face step, 2 an edge step
       // (kept for 18 and 26), and 3 a corner step (kept for 26 only).
       for (int iz = -1; iz <= 1; iz++) {
         for (int iy = -1; iy <= 1; iy++) {
           for (int ix = -1; ix <= 1; ix++) {
             int cnt = Math.abs(ix) + Math.abs(iy) + Math.abs(iz);
              if (cnt == 1 || (cnt == 2 && neighbourhood >= 18) || (cnt == 3 && neighbourhood >= 26)) {
                 dxi[idx] = ix;
                 dyi[idx] = iy;
                 dzi[idx] = iz;
                 // For example, with unit voxel sizes a corner step has length sqrt(3), about
                 // 1.73.
                 dsi[idx] = Math.sqrt(ix * ix * dx * dx + iy * iy * dy * dy + iz * iz * dz * dz);
                 idx++;
                 }
               }
             }
           }
           // Linear volume offset of each neighbour; for example, (+1, 0, +1) with nx = 100 and ny
           // = 50 gives 5001.
           for (int iv = 0; iv < vi.length; iv++)
              vi[iv] = dxi[iv] + dyi[iv] * nx + dzi[iv] * nx * ny;
           pi = null;
         }
        
    return new Object[] {dxi, dyi, dzi, pi, vi, dsi};
  }
  
} // end of xDijkstra
