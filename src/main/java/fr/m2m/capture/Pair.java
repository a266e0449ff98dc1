/*
 * Immutable pair of two values, either of which may be null, compared by value with equals and
 * hashCode kept consistent, and created only through of().
 */
package fr.m2m.capture;

import java.util.Objects;

/**
 * Two values kept together.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Pair<A, B>
{
    private final A first;
    private final B second;

    /**
     * Private, so of() is the only way to build a pair.
     */
    private Pair(final A first, final B second)
    {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(final A first, final B second)
    {
        return new Pair<>(first, second);
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(final Object o)
    {
        // A null argument fails instanceof and returns false. Type arguments are not checked, so
        // any Pair whose components are equal matches.
        if(!(o instanceof Pair))
        {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

    @Override
    public String toString()
    {
        // Pair.of(1, "a") prints as "(1, a)", and null components print as "null".
        return "(" + first + ", " + second + ")";
    }
}
