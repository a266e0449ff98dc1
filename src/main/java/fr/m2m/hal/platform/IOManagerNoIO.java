/*
 * Reports zero IO groups, so no group index is valid: each per-group query or command throws
 * HALInvalidValueException naming the group index, while the debug signal switch returns false
 * instead of throwing.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IIOManager;
import fr.m2m.hal.exceptions.HALInvalidValueException;

/**
 * IO manager of a platform without IO groups: there is no valid group index.
 */
public class IOManagerNoIO implements IIOManager
{
    @Override
    public int getIOGroupCount()
    {
        // Zero lets callers loop from 0 to this count without ever reaching the throwing methods.
        return 0;
    }

    @Override
    public String getIOGroupName(final int groupIdx)
    {
        // Every index, 0 included, is refused, because getIOGroupCount returns 0.
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public int getIOInputCount(final int groupIdx)
    {
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public int getIOOutputCount(final int groupIdx)
    {
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public String getIOInputName(final int groupIdx, final int inputIdx)
    {
        // The input index is neither checked nor reported; the group index fails first.
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public String getIOOutputName(final int groupIdx, final int outputIdx)
    {
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public boolean getIOInputState(final int groupIdx, final int inputIdx)
    {
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    @Override
    public void setIOOutputState(final int groupIdx, final int outputIdx, final boolean state)
    {
        throw new HALInvalidValueException("IO group index", groupIdx);
    }

    /**
     * @return false: there is no IO to route the debug signals to
     */
    @Override
    public boolean enableIODebugSignals(final boolean enable)
    {
        return false;
    }
}
