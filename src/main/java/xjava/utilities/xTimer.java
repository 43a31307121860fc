package xjava.utilities;

/**
* Formats processing times.
*/
public class xTimer {

// ===========================================================================
/**
* Returns a duration as days, hours, minutes and seconds, e.g. "1 d 2 h 3 min 4.567 s".
*
* @param  milliseconds  duration in milliseconds
* @return               the duration in one string
*/
 public static String calcDHMS(long milliseconds) {
    long days    = milliseconds / 86400000;
    long hours   = milliseconds / 3600000 % 24;
    long minutes = milliseconds / 60000 % 60;
    // The milliseconds left within the minute. For example, 93784567 ms gives "1 d 2 h 3 min 4.567
    // s". The format uses the default locale's decimal sign.
    double seconds = milliseconds % 60000 / 1000.;
    return days + " d " + hours + " h " + minutes + " min " + String.format("%.3f", seconds) + " s";
 }
}
