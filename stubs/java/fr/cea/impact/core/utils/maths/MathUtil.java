/*
 * Stand-in for the maths tools of another organisation's library (fr.cea.impact), which cannot be
 * had here.
 */
package fr.cea.impact.core.utils.maths;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Small numeric helpers.
 */
public final class MathUtil
{
    private MathUtil()
    {
    }

    /**
     * Compares two values with a tolerance.
     *
     * @return 0 when |a - b| <= tolerance, else -1 when a < b and 1 when a > b
     */
    public static int compare(final double a, final double b, final double tolerance)
    {
        if(Math.abs(a - b) <= tolerance)
        {
            return 0;
        }
        return (a < b) ? -1 : 1;
    }

    /**
     * @return value bounded to [min, max]
     */
    public static double clamp(final double value, final double min, final double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * @return the integers 0 .. count - 1, for a for-each loop
     */
    public static Iterable<Integer> count(final int count)
    {
        return () -> new Iterator<Integer>()
        {
            private int next = 0;

            @Override
            public boolean hasNext()
            {
                return next < count;
            }

            @Override
            public Integer next()
            {
                if(next >= count)
                {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }
}
