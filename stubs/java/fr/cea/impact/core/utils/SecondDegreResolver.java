/*
 * Stand-in for the second degree equation solver of another organisation's library
 * (fr.cea.impact), which cannot be had here.
 */
package fr.cea.impact.core.utils;

/**
 * Solves a.x² + b.x + c = 0 in the reals.
 */
public class SecondDegreResolver
{
    private final int countOfRealSolution;
    private final double x1;
    private final double x2;

    /**
     * Solves a.x² + b.x + c = 0. With a = 0 the equation is solved as b.x + c = 0.
     */
    public SecondDegreResolver(final double a, final double b, final double c)
    {
        if(a == 0.0)
        {
            countOfRealSolution = (b == 0.0) ? 0 : 1;
            x1 = (b == 0.0) ? Double.NaN : -c / b;
            x2 = x1;
            return;
        }
        final double delta = b * b - 4.0 * a * c;
        if(delta < 0.0)
        {
            countOfRealSolution = 0;
            x1 = Double.NaN;
            x2 = Double.NaN;
        }
        else if(delta == 0.0)
        {
            countOfRealSolution = 1;
            x1 = -b / (2.0 * a);
            x2 = x1;
        }
        else
        {
            countOfRealSolution = 2;
            final double sqrtDelta = Math.sqrt(delta);
            x1 = (-b - sqrtDelta) / (2.0 * a);
            x2 = (-b + sqrtDelta) / (2.0 * a);
        }
    }

    /** @return 0, 1 or 2 */
    public int getCountOfRealSolution()
    {
        return countOfRealSolution;
    }

    /** @return the first solution (NaN when there is none) */
    public double getX1()
    {
        return x1;
    }

    /** @return the second solution (equal to the first when there is one) */
    public double getX2()
    {
        return x2;
    }
}
