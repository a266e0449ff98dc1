/*
 * Checks that FullSettingsDataTFMMuxOverwritter regroups a TFM salvo's timeslots by blocks of
 * channels while keeping each channel's delay and grid index. The block-0 parts of every source
 * timeslot come first, then the block-1 parts, and double-bank mode adds a trailing empty
 * timeslot. A non-TFM salvo passes through as the same instance, and the wrapped settings are not
 * modified.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * A TFM salvo's timeslots split so that no two reception channels of one timeslot share a MUX input.
 */
public class FullSettingsDataTFMMuxOverwritterTest
{
    /**
     * Gives each reception channel a delay of channel / 10 and a grid index equal to the channel,
     * so the values show which channel they belong to after a split. For example, channel 5 gets
     * 0.5 and grid 5. Emission channel 0 is always set, with a delay of 0.5.
     */
    private static TimeslotTFM timeslot(final int... receptionChannels)
    {
        final TimeslotTFM timeslot = new TimeslotTFM();
        timeslot.emissionDelays.put(0, 0.5);
        for (final int channel : receptionChannels) {
            timeslot.setReceptionDelay(channel, channel / 10.0);
            timeslot.receptionTofGridIndexes.put(channel, channel);
        }
        return timeslot;
    }

    @Test
    public void timeslotsAreSplitByMuxBlock()
    {
        final TransducerReception reception = new TransducerReception();
        // Identity mapping for channels 0-7, so the mapped and logical channel numbers are the
        // same in the expected blocks.
        for (int channel = 0; channel < 8; ++channel) {
            reception.channelsMapping.put(channel, channel);
        }
        final SalvoTFM tfm = new SalvoTFM();
        tfm.transducerReception = reception;
        // This flag accounts for the fifth, empty timeslot in the expected layout.
        tfm.doubleBankModeEnabled = true;
        final TimeslotTFM first = timeslot(0, 1, 4, 5);
        tfm.timeslots.addAll(Arrays.asList(first, timeslot(2, 6)));
        final Salvo standard = new Salvo();
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        data.salvoes.addAll(Arrays.asList(standard, tfm));

        final FullSettingsDataTFMMuxOverwritter split = new FullSettingsDataTFMMuxOverwritter(data, 4, 4);

        // The standard salvo is not copied or wrapped: the same instance is returned.
        assertSame(standard, split.getSalvoes().get(0));
        final ISalvoTFM salvo = (ISalvoTFM) split.getSalvoes().get(1);
        // Block 0 (channels 0-3) first, then block 1, then the double-bank timeslot.
        assertEquals(5, salvo.getTimeslotCount());
        // Trace: (0,1,4,5) splits into {0,1} and {4,5}, and (2,6) splits into {2} and {6}. Block-0
        // parts come before block-1 parts, giving {0,1},{2},{4,5},{6}, then {} for double bank.
        final int[][] expected = {{0, 1}, {2}, {4, 5}, {6}, {}};
        for (int idx = 0; idx < expected.length; ++idx) {
            final ITimeslotTFM timeslot = salvo.getTimeslot(idx);
            // Boxes the expected int array into a Set so the comparison ignores channel order.
            assertEquals(new HashSet<>(Arrays.asList(Arrays.stream(expected[idx]).boxed().toArray(Integer[]::new))),
                         timeslot.getReceptionActiveChannels());
            for (final int channel : expected[idx]) {
                // A zero tolerance is used because the delays must be carried over unchanged, not
                // recomputed.
                assertEquals(channel / 10.0, timeslot.getReceptionDelay(channel), 0.0);
                assertEquals(channel, timeslot.getReceptionTofGridIndex(channel));
            }
        }
        // Timeslot 2, the block-1 part of the first source timeslot, still emits on channel 0.
        assertEquals(new HashSet<>(Arrays.asList(0)), salvo.getTimeslot(2).getEmissionActiveChannels());
        assertTrue(salvo.getTimeslot(4).getEmissionActiveChannels().isEmpty());
        // The settings the host gave are left as they were.
        assertEquals(2, tfm.getTimeslotCount());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 4, 5)), first.getReceptionActiveChannels());
    }
}
