/*
 * Checks the static helpers of SettingsGeneratorDataTools on settings built by hand: the timeslot
 * total over a mix of salvo kinds, the largest emission and reception delays, and the conversion
 * between central frequency and pulse width. Each test builds its own objects, so no state is
 * shared between tests.
 */
package fr.m2m.tools;

import static org.junit.Assert.assertEquals;

import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.Timeslot;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvoInvalid;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The settings rules the generators rest on.
 */
public class SettingsGeneratorDataToolsTest
{
    @Test
    public void totalTimeslotCountAddsStandardAndTFMSalvoesOnly()
    {
        final Salvo salvo = new Salvo();
        salvo.timeslots.add(new Timeslot());
        salvo.timeslots.add(new Timeslot());
        final SalvoTFM tfm = new SalvoTFM();
        tfm.timeslots.add(new TimeslotTFM());
        // The proxy answers 7 to every method call, so the expected total of 3 holds only if this
        // salvo adds nothing to it.
        final ISalvoInvalid invalid = (ISalvoInvalid) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISalvoInvalid.class}, (proxy, method, args) -> 7);
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        data.salvoes.add(salvo);
        data.salvoes.add(invalid);
        data.salvoes.add(tfm);

        // The standard salvo's 2 timeslots plus the TFM salvo's 1 give 3.
        assertEquals(3, SettingsGeneratorDataTools.totalTimeslotCount(data));
        // A null salvo list counts as zero rather than throwing.
        data.salvoes = null;
        assertEquals(0, SettingsGeneratorDataTools.totalTimeslotCount(data));
    }

    @Test
    public void emissionDelayMaxIsTakenOverActiveChannels()
    {
        final Timeslot timeslot = new Timeslot();
        timeslot.emissionDelays.put(3, 0.25);
        timeslot.emissionDelays.put(7, 1.5);
        timeslot.emissionDelays.put(9, 0.75);

        // The largest of 0.25, 1.5 and 0.75 is taken, whatever the channel keys are.
        assertEquals(1.5, SettingsGeneratorDataTools.getDelayEmissionMax(timeslot), 0.0);
    }

    @Test
    public void receptionDelayMaxIsTakenOverTheTimeslotsOfTheSalvo()
    {
        final Timeslot first = new Timeslot();
        first.receptionDelays.put(0, 2.0);
        first.receptionDelays.put(1, 5.0);
        final Timeslot second = new Timeslot();
        second.receptionDelays.put(4, 3.0);
        final Salvo salvo = new Salvo();
        salvo.timeslots.add(first);
        salvo.timeslots.add(second);

        // 5.0 comes from the first timeslot and beats the second's 3.0, so every timeslot is
        // searched.
        assertEquals(5.0, SettingsGeneratorDataTools.getDelayReceptionMax(salvo), 0.0);
    }

    @Test
    public void pulseWidthIsHalfThePeriod()
    {
        // The two conversions are inverses: 5.0 gives 100.0, and 100.0 gives 5.0 back.
        assertEquals(100.0, SettingsGeneratorDataTools.computePulseWidth(5.0), 1e-12);
        assertEquals(5.0, SettingsGeneratorDataTools.computeCentralFrequency(100.0), 1e-12);
        // A zero width gives positive infinity, not an exception.
        assertEquals(Double.POSITIVE_INFINITY, SettingsGeneratorDataTools.computeCentralFrequency(0.0), 0.0);
    }
}
