/*
 * Checks xArgs in two ways: getArgs directly on a hand-built option list, and xDijkstra's main in
 * a child JVM. The child is needed because usage and fail end the process with System.exit, which
 * would stop the test runner if called in the same JVM. The child uses the same java binary and
 * class path as the tests, with stderr merged into stdout so text on either stream is captured.
 * java returns the exit status and that text.
 */
package xjava.utilities;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class xArgsTest {

 // runs xDijkstra in a child JVM: exit status, then what it printed
 static Object[] java(String... argv) throws Exception {
    ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + 
          File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"), 
          "xjava.morph.xDijkstra"));
    cmd.addAll(Arrays.asList(argv));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reads all output before waitFor, so the child never blocks on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Object[] {p.waitFor(), out};
 }

 @Test public void usageEndsWithStatus0() throws Exception {
    // The test expects the usage and status 0 with no arguments as well as with '-u'.
    for (String[] argv : new String[][] {{"-u"}, {}}) {
       Object[] r = java(argv);
       assertEquals(0, r[0]);
       String out = (String) r[1];
       assertTrue(out, out.startsWith("usage: java xjava.morph.xDijkstra [options]"));
       // The option name with its placeholder, then the description indented eight spaces, as
       // usage prints them.
       assertTrue(out, out.contains("-t  <lthres hthres>\n        Lower and upper threshold for pores.  (Default: 0, 128)"));
    }
 }

 @Test public void wrongArgumentsPrintTheErrorAndUsageAndEndWithStatus1() throws Exception {
    // Each case reaches a different fail call: an unknown name, count 2 with only one integer, a
    // non-integer for a single 'i', an 's' option at the end of argv, and a count-0 list followed
    // directly by another option.
    String[][] cases = {{"-zz"}, {"-t", "5"}, {"-g", "abc"}, {"-i"}, {"-ia", "-v"}};
    String[] errors = {"unknown option '-zz'", "'-t' needs 2 integer values", "'-g' needs an integer value", 
          "'-i' needs a value", "'-ia' needs one or more integer values"};
    for (int k = 0; k < cases.length; k++) {
       Object[] r = java(cases[k]);
       assertEquals(1, r[0]);
       assertTrue((String) r[1], ((String) r[1]).contains(errors[k]) && ((String) r[1]).contains("usage: java"));
    }
 }

 @Test public void fullCommandLineFillsEachSlot() {
    xArgs options = new xArgs()
       .put("-i  < file>", 's', "input")
       .put("-ia <start>", 'i', "start points", 0)
       .put("-fa <face>", 'i', "face")
       .put("-t  <lthres hthres>", 'i', "thresholds", 2)
       .put("-o  < file>", 's', "output")
       .put("-d", 'b', "display")
       .put("-v", 'b', "verbose");
    // isInteger accepts "-4", so -ia collects 3, -4 and 5 and stops at "-i"; "-t -1 200" fills its
    // count of 2, and "-fa 2" gives a single Integer.
    Object[] args = xArgs.getArgs(new String[] {"-v", "-ia", "3", "-4", "5", "-i", "a.png", "-t", "-1", "200", "-fa", "2"}, 
          "p", "d", options);
    // Slots follow the order of the put calls, not the command line; the options not given, -o and
    // -d, stay null.
    assertEquals(7, args.length);
    assertEquals("a.png", args[0]);
    assertArrayEquals(new int[] {3, -4, 5}, (int[]) args[1]);
    assertEquals(Integer.valueOf(2), args[2]);
    assertArrayEquals(new int[] {-1, 200}, (int[]) args[3]);
    assertNull(args[4]);
    assertNull(args[5]);
    assertEquals(Boolean.TRUE, args[6]);
 }
}
