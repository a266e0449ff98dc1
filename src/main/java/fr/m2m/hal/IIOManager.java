package fr.m2m.hal;

/**
 * Digital IO groups of the platform, each with named inputs and outputs.
 */
public interface IIOManager
{
    int getIOGroupCount();

    String getIOGroupName(int groupIdx);

    int getIOInputCount(int groupIdx);

    int getIOOutputCount(int groupIdx);

    String getIOInputName(int groupIdx, int inputIdx);

    String getIOOutputName(int groupIdx, int outputIdx);

    boolean getIOInputState(int groupIdx, int inputIdx);

    void setIOOutputState(int groupIdx, int outputIdx, boolean state);

    /**
     * @return whether the debug signals are now routed to the IO
     */
    boolean enableIODebugSignals(boolean enable);
}
