/*
 * A Gen2 data provider whose startStopCoder always passes true to the base call, whatever
 * startStop holds. It inherits everything else.
 */
package fr.m2m.hal.platform.portable.generic.controller;

public class DataProviderGen2 extends DataProviderAPI
{
    public DataProviderGen2(final String halRoot)
    {
        super(halRoot);
    }

    @Override
    public boolean startStopCoder(final boolean startStop)
    {
        return super.startStopCoder(true);
    }
}
