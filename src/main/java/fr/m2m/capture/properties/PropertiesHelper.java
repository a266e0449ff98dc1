/*
 * Reads key=value properties from a file and returns them as int, double, boolean or number lists,
 * each looked up by the name() of an enum constant. Every getter goes through getValue, which
 * trims the raw text and throws IllegalArgumentException naming the key when it is absent. Parse
 * failures are rethrown the same way, carrying the offending text and the parse error as cause.
 */
package fr.m2m.capture.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties read from a file, with typed getters keyed by the name of an enum constant. A missing
 * key or a value of the wrong type is an error that names the key.
 */
public class PropertiesHelper extends Properties
{
    private static final long serialVersionUID = 1L;

    /** How an integer is written in the file. */
    public enum NumericFormat
    {
        DECIMAL,
        /** Hexadecimal, with or without a "0x" prefix; 32 bits, so "FFFFFFFF" is -1. */
        HEXADECIMAL
    }

    /**
     * Loads the properties of a file.
     */
    public void load(final File file) throws IOException
    {
        // try-with-resources closes the stream even when parsing fails; load(in) is the Properties
        // stream reader, which takes ISO 8859-1 text.
        try(InputStream in = new FileInputStream(file))
        {
            load(in);
        }
    }

    public int getInt(final Enum<?> key)
    {
        return getInt(key, NumericFormat.DECIMAL);
    }

    public int getInt(final Enum<?> key, final NumericFormat format)
    {
        final String value = getValue(key);
        try
        {
            if(format == NumericFormat.HEXADECIMAL)
            {
                // Long.parseLong with radix 16 rejects a "0x" prefix, so the prefix is cut off
                // first.
                final String hex = value.startsWith("0x") || value.startsWith("0X") ? value.substring(2) : value;
                // Parsed as a long, then cast to keep the low 32 bits: "7F" gives 127, "80000000"
                // gives -2147483648, and "1FFFFFFFF" also gives -1.
                return (int) Long.parseLong(hex, 16);
            }
            // Decimal accepts a sign and the full int range; "0x10" fails here.
            return Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            throw new IllegalArgumentException("Property \"" + key.name() + "\" is not an integer: \"" + value + "\"", e);
        }
    }

    public double getDouble(final Enum<?> key)
    {
        final String value = getValue(key);
        try
        {
            return Double.parseDouble(value);
        }
        catch(NumberFormatException e)
        {
            throw new IllegalArgumentException("Property \"" + key.name() + "\" is not a number: \"" + value + "\"", e);
        }
    }

    public boolean getBool(final Enum<?> key)
    {
        final String value = getValue(key);
        // The check ignores case, so "TRUE" and "False" are accepted, while "1" or "yes" reach the
        // throw.
        if("true".equalsIgnoreCase(value))
        {
            return true;
        }
        if("false".equalsIgnoreCase(value))
        {
            return false;
        }
        throw new IllegalArgumentException("Property \"" + key.name() + "\" is not a boolean: \"" + value + "\"");
    }

    public boolean getBool(final Enum<?> key, final boolean defaultValue)
    {
        // The default applies only when the key is absent; a present value that is not a boolean,
        // even a blank one, still throws.
        return (getProperty(key.name()) == null) ? defaultValue : getBool(key);
    }

    /**
     * @return the integers of a value written "a,b,c" (';' also separates)
     */
    public List<Integer> getIntList(final Enum<?> key)
    {
        final List<Integer> list = new ArrayList<>();
        for(String item : split(key))
        {
            try
            {
                list.add(Integer.parseInt(item));
            }
            catch(NumberFormatException e)
            {
                throw new IllegalArgumentException("Property \"" + key.name() + "\" holds a non integer: \"" + item + "\"", e);
            }
        }
        return list;
    }

    /**
     * @return the numbers of a value written "a,b,c" (';' also separates)
     */
    public List<Double> getDoubleList(final Enum<?> key)
    {
        final List<Double> list = new ArrayList<>();
        for(String item : split(key))
        {
            try
            {
                list.add(Double.parseDouble(item));
            }
            catch(NumberFormatException e)
            {
                throw new IllegalArgumentException("Property \"" + key.name() + "\" holds a non number: \"" + item + "\"", e);
            }
        }
        return list;
    }

    private List<String> split(final Enum<?> key)
    {
        final List<String> items = new ArrayList<>();
        // Splits on either separator, trims each item and drops empty ones: "1, ;2;" gives 1 and
        // 2, and an empty value gives an empty list.
        for(String item : getValue(key).split("[,;]"))
        {
            if(!item.trim().isEmpty())
            {
                items.add(item.trim());
            }
        }
        return items;
    }

    private String getValue(final Enum<?> key)
    {
        // getProperty also consults the Properties defaults, if any were given.
        final String value = getProperty(key.name());
        if(value == null)
        {
            throw new IllegalArgumentException("Missing property \"" + key.name() + "\"");
        }
        // Trimmed, so " 12 " parses as 12.
        return value.trim();
    }
}
