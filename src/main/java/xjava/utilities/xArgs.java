package xjava.utilities;

import java.io.PrintStream;
import java.util.ArrayList;

/**
* Describes the options of a command-line program and reads them from its arguments.  Options are
* put one after the other; getArgs() returns one slot per option, in the same order.
*/
public class xArgs {

 private ArrayList<String> names = new ArrayList<String>();          // option with its placeholder
 private ArrayList<Character> types = new ArrayList<Character>();    // 's', 'i' or 'b'
 private ArrayList<String> descriptions = new ArrayList<String>();
 private ArrayList<Integer> counts = new ArrayList<Integer>();       // -1: one value, 0: one or more, n: exactly n

// ===========================================================================
/**
* Adds an option taking one value ('s' String, 'i' Integer) or none ('b' Boolean).
*
* @param  name         option followed by its placeholder, e.g. "-i  < file>"
* @param  type         's', 'i' or 'b'
* @param  description  text shown in the usage
* @return              this object, so that the calls chain
*/
 public xArgs put(String name, char type, String description) {
    // A count of -1 marks a single value.
    return put(name, type, description, -1);
 }

// ===========================================================================
/**
* Adds an option taking a list of integers (type 'i').
*
* @param  name         option followed by its placeholder, e.g. "-t  <lthres hthres>"
* @param  type         'i'
* @param  description  text shown in the usage
* @param  count        number of integers: n > 0 exactly n, 0 one or more up to the next option
* @return              this object, so that the calls chain
*/
 public xArgs put(String name, char type, String description, int count) {
    names.add(name);
    types.add(type);
    descriptions.add(description);
    counts.add(count);
    return this;
 }

// ===========================================================================
/**
* Reads the options from the arguments of a program.  '-u' prints the usage and ends the program
* with status 0; a wrong argument prints what is wrong and the usage and ends it with status 1.
*
* @param  argv         arguments of the program
* @param  program      name of the program, shown in the usage
* @param  description  description of the program, shown in the usage
* @param  options      options of the program
* @return              one slot per option in the order they were put: String, Integer, int[]
*                      or Boolean.TRUE, and null where the option was not given
*/
 public static Object[] getArgs(String[] argv, String program, String description, xArgs options) {

    // Options not given stay null. An option given twice keeps its last value.
    Object[] args = new Object[options.names.size()];
    int i = 0;
    while (i < argv.length) {
       // -u is not among the options, so it is checked before the lookup.
       if (argv[i].equals("-u")) {
          usage(System.out, program, description, options);
          System.exit(0);
       }
       int o = options.find(argv[i]);
       // fail ends the program, so o is a valid position below.
       if (o < 0) fail("unknown option '" + argv[i] + "'", program, description, options);
       i++;
       char type = options.types.get(o);
       int count = options.counts.get(o);
       // number of integer values that follow the option
       int n = 0;
       while (i + n < argv.length && isInteger(argv[i + n])) n++;
       // A flag takes no value; a following integer is then looked up as an option and reported as
       // unknown.
       if (type == 'b') {
          args[o] = Boolean.TRUE;
       } else if (type == 's') {
          // A value that is a known option, as in "-i -v", is rejected. An unknown word starting
          // with '-' is accepted as the value.
          if (i >= argv.length || options.find(argv[i]) >= 0) 
             fail("option '" + argv[i-1] + "' needs a value", program, description, options);
          args[o] = argv[i++];
       } else if (count < 0) {
          if (n < 1) fail("option '" + argv[i-1] + "' needs an integer value", program, description, options);
          // Only the first integer is taken. Further integers are looked up as options, so "-g 5
          // 6" fails on "6".
          args[o] = Integer.valueOf(argv[i++]);
       } else {
          // exactly 'count' values, or with count 0 all integers up to the next option
          if (n < 1 || (count > 0 && n != count)) 
             fail("option '" + argv[i-1] + "' needs " + (count > 0 ? count + "" : "one or more") + 
                  " integer values", program, description, options);
          int[] values = new int[n];
          for (int k = 0; k < n; k++) 
             values[k] = Integer.parseInt(argv[i++]);
          args[o] = values;
       }
    }
    return args;
 }

// ===========================================================================
/**
* Prints the usage: the call, the description and each option with its description.
*/
 private static void usage(PrintStream out, String program, String description, xArgs options) {
    out.println("usage: java " + program + " [options]");
    out.println();
    out.println(description);
    out.println();
    out.println("options:");
    out.println("  -u");
    out.println("        Prints this usage.");
    for (int k = 0; k < options.names.size(); k++) {
       out.println("  " + options.names.get(k));
       // Each line of a multi-line description gets the same indent.
       for (String line : options.descriptions.get(k).split("\n"))
          out.println("        " + line);
    }
 }

// ===========================================================================
/**
* Prints what is wrong and the usage, then ends the program with status 1.
*/
 private static void fail(String message, String program, String description, xArgs options) {
    System.err.println("error: " + message);
    System.err.println();
    usage(System.err, program, description, options);
    System.exit(1);
 }

// ===========================================================================
/**
* Returns the position of an option (the first word of its name), or -1 if it is not known.
*/
 private int find(String option) {
    for (int k = 0; k < names.size(); k++) {
       // The first word of "-i  < file>" is "-i"; trim drops any leading spaces.
       if (names.get(k).trim().split("\\s+")[0].equals(option)) return k;
    }
    return -1;
 }

// ===========================================================================
/**
* True if the argument is an integer; negative numbers included.
*/
 private static boolean isInteger(String s) {
    try {
       // Numbers too large for an int throw, so they are not taken as integer values.
       Integer.parseInt(s);
       return true;
    } catch (NumberFormatException e) {
       return false;
    }
 }
}
