/*
 * A Gen1 data provider that rejects the AutoTest firmware group when opening a session and
 * otherwise behaves exactly like DataProviderAPI.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.exceptions.HALInternalException;

public class DataProviderGen1 extends DataProviderAPI
{
    public DataProviderGen1(final String halRoot)
    {
        super(halRoot);
    }

    @Override
    public EDPCSessionError openSession(final FwGroup group, final int slot)
    {
        // This check runs before the base class checks group and slot together, so (AutoTest, -1)
        // throws "Group not supported" as well.
        if (group == FwGroup.AutoTest)
            throw new HALInternalException("Group not supported !");
        return super.openSession(group, slot);
    }

}
