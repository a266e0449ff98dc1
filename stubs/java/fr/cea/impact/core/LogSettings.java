/*
 * Stand-in for the log settings of another organisation's library (fr.cea.impact), which cannot be
 * had here. Only the members the HAL calls: the log flags it reads, the log output and a chronometer.
 */
package fr.cea.impact.core;

import java.util.Locale;

/**
 * Log flags and log output shared by the HAL.
 */
public final class LogSettings
{
    /** Logs the frequencies used by the FIR computers. */
    public static boolean LOG_FIR_FREQUENCY = Boolean.getBoolean("LOG_FIR_FREQUENCY");

    /** Logs the figures asked of the HAL post-processing estimator. */
    public static boolean LOG_HALPPE_INFO = Boolean.getBoolean("LOG_HALPPE_INFO");

    /** Logs the computed acquisition information. */
    public static boolean LOG_ACQUISITION_INFO = Boolean.getBoolean("LOG_ACQUISITION_INFO");

    /** Chronometer shared by the code that times one operation at a time. */
    public static final Chrono chrono = new Chrono();

    private LogSettings()
    {
    }

    /**
     * Prints an empty log line.
     */
    public static void printLn()
    {
        printLn("");
    }

    /**
     * Prints one log line.
     *
     * @param message the line
     */
    public static void printLn(final String message)
    {
        System.out.println(message);
    }

    /**
     * Converts a byte count to a readable size ("512 B", "1.50 KB", "3.00 MB", "1.25 GB").
     *
     * @param size count of bytes
     * @return the readable size
     */
    public static String convertByteSizeToString(final long size)
    {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while(Math.abs(value) >= 1024.0 && unit < units.length - 1)
        {
            value /= 1024.0;
            unit++;
        }
        if(unit == 0)
        {
            return size + " " + units[0];
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /**
     * Measures the time between {@link #start()} and {@link #stop()}.
     */
    public static class Chrono
    {
        private long startNs;
        private long stopNs;

        public void start()
        {
            startNs = System.nanoTime();
            stopNs = startNs;
        }

        public void stop()
        {
            stopNs = System.nanoTime();
        }

        /**
         * @return the measured time in milliseconds, as "12.345 ms"
         */
        public String getDeltaMsStr()
        {
            return String.format(Locale.ROOT, "%.3f ms", (stopNs - startNs) / 1e6);
        }

        /**
         * @param label what was measured
         * @return "label : 12.345 ms"
         */
        public String getDeltaMsStr(final String label)
        {
            return label + " : " + getDeltaMsStr();
        }
    }
}
