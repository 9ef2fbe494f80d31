package de.telbelix.client.photon;

/**
 * Utility class that just returns the current system time
 */
public class TimeUtilities
{
    /** Gets the current time in milliseconds.
     * 
     * @return The current system time in milliseconds
     */
    public static double GetCurrentMilliseconds() {
        // Whole milliseconds, widened to double.
        return System.currentTimeMillis();
    }
}
