/*
 * Pins how DPAPIException and DPGen2Exception format native messages. A single line gets a
 * "(native) " prefix. Several lines become a headed list of tab-indented "(native) at" frames, and
 * a null message stays null.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * How the native exceptions render the message the native side gives.
 */
public class NativeExceptionMessageTest
{
    @Test
    public void oneLineIsTaggedNative()
    {
        assertEquals("(native) slot not found", new DPAPIException("slot not found").getMessage());
        // A single trailing newline still counts as one line and is kept in the message.
        assertEquals("(native) a\n", new DPGen2Exception("a\n").getMessage());
    }

    @Test
    public void severalLinesAreRenderedAsNativeFrames()
    {
        assertEquals("DataProvider API Native Exception:\n\t(native) at a\n\t(native) at b",
                     new DPAPIException("a\nb").getMessage());
        assertEquals("DataProvider Gen2 Native Exception:\n\t(native) at a\n\t(native) at b",
                     new DPGen2Exception("a\nb").getMessage());
    }

    @Test
    public void noMessageStaysNull()
    {
        assertNull(new DPAPIException().getMessage());
        assertNull(new DPGen2Exception((String) null).getMessage());
    }
}
