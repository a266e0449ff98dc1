/*
 * Checks two aggregators that layer partial settings over full settings without changing them. The
 * generic aggregator applies a PRF only to the salvo index it names, with a later PRF replacing an
 * earlier one, and applies a gain to both salvoes. The ATFM aggregator overrides PRF and gains on
 * a proxy whose getters all return 1.0, so every other getter is seen to pass through.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.m2m.hal.settings.data.implementations.Salvo;
import fr.m2m.hal.settings.data.implementations.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Partial settings applied over full settings, as the generators check and configure them.
 */
public class PartialSettingsAgregatorTest
{
    /**
     * Each call returns a new partial-settings object with fixed values, so several can be applied
     * in turn.
     */
    private static IPartialSettingsPRF prf(final int salvoIdx, final double prf)
    {
        return new IPartialSettingsPRF() {
            @Override
            public int getSalvoIdx()
            {
                return salvoIdx;
            }

            @Override
            public double getPRF()
            {
                return prf;
            }
        };
    }

    /**
     * Carries the analog channel gain and the two numeric sum gains that the aggregators take
     * over.
     */
    private static IPartialSettingsGain gain(final double ana, final double num1, final double num2)
    {
        return new IPartialSettingsGain() {
            @Override
            public double getAnalogicGainOnElementaryChannel()
            {
                return ana;
            }

            @Override
            public double getFirstNumericGainOnSum()
            {
                return num1;
            }

            @Override
            public double getSecondNumericGainOnSum()
            {
                return num2;
            }
        };
    }

    @Test
    public void genericPrfGoesToItsSalvoAndGainToAll()
    {
        final Salvo salvo = new Salvo();
        // The PRFs differ between salvoes and from the partial values, so the test can tell which
        // salvo a PRF reached.
        salvo.prf = 0.002;
        salvo.analogicGainOnElementaryChannel = 10.0;
        final SalvoTFM tfm = new SalvoTFM();
        tfm.prf = 0.001;
        // FMC is not part of any partial setting, so the aggregated TFM salvo must still report it
        // as enabled.
        tfm.fmcEnabled = true;
        final FullSettingsDataGeneric data = new FullSettingsDataGeneric();
        data.salvoes.add(salvo);
        data.salvoes.add(tfm);

        final FullSettingsDataGenericAgregator agregator = new FullSettingsDataGenericAgregator(data);
        // Two PRFs target salvo 1, with a gain in between; the later 0.005 must win.
        agregator.setPartialSettings(prf(1, 0.004));
        agregator.setPartialSettings(gain(20.0, 3.0, 1.5));
        agregator.setPartialSettings(prf(1, 0.005));

        final ISalvo first = (ISalvo) agregator.getSalvoes().get(0);
        final ISalvoTFM second = (ISalvoTFM) agregator.getSalvoes().get(1);
        // Salvo 0 keeps its own PRF because both partial PRFs named index 1.
        assertEquals(0.002, first.getPRF(), 0.0);
        assertEquals(0.005, second.getPRF(), 0.0);
        // The gain reaches salvo 0 as well, replacing its 10.0 analog gain.
        assertEquals(20.0, first.getAnalogicGainOnElementaryChannel(), 0.0);
        assertEquals(3.0, second.getFirstNumericGainOnSum(), 0.0);
        assertEquals(1.5, second.getSecondNumericGainOnSum(), 0.0);
        assertTrue(second.isFMCEnabled());
        // The full settings themselves keep their values.
        assertEquals(0.001, tfm.getPRF(), 0.0);
        assertEquals(10.0, salvo.getAnalogicGainOnElementaryChannel(), 0.0);
    }

    @Test
    public void atfmPrfAndGainReplaceTheFullSettings()
    {
        // The proxy answers 1.0 to every call, so any getter the aggregator does not override
        // reads 1.0.
        final IFullSettingsDataATFM data = (IFullSettingsDataATFM) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IFullSettingsDataATFM.class}, (proxy, method, args) -> 1.0);

        final FullSettingsDataATFMAgregator agregator = new FullSettingsDataATFMAgregator(data);
        // Before any partial settings are applied, the PRF comes straight from the full settings.
        assertEquals(1.0, agregator.getPRF(), 0.0);
        agregator.setPartialSettings(prf(0, 0.003));
        agregator.setPartialSettings(gain(12.0, 4.0, 2.0));

        assertEquals(0.003, agregator.getPRF(), 0.0);
        assertEquals(12.0, agregator.getAnalogicGainOnElementaryChannel(), 0.0);
        assertEquals(4.0, agregator.getFirstNumericGainOnSum(), 0.0);
        assertEquals(2.0, agregator.getSecondNumericGainOnSum(), 0.0);
        // The profile sum gain and the sampling depth are not in the partial gain, so they still
        // read the proxy's 1.0.
        assertEquals(1.0, agregator.getNumericGainOnSumOfProfil(), 0.0);
        assertEquals(1.0, agregator.getSamplingDepth(), 0.0);
    }
}
