package fr.m2m.resources;

/**
 * A recorded acquisition of the host: the entry that holds its frames.
 */
public interface IImpactDataEntry
{
    /**
     * @return the entry holding the frames, back to back
     */
    IEntry getDataEntry();
}
