package fr.m2m.tools;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Settings data tools.
 */
public class SettingsGeneratorDataTools {

    /**
     * Computes the total number of timeslots from the Settings.
     * @param settingsGeneratorData {@link IFullSettingsDataGeneric}
     * @return <code>int</code>
     */
    public static int totalTimeslotCount(final IFullSettingsDataGeneric settingsGeneratorData) {
        // A null salvo list gives 0. Salvoes that are neither ISalvo nor ISalvoTFM add nothing.
        int totalTimeslotCount = 0;

        if (settingsGeneratorData.getSalvoes() != null) {
            for (final ISalvoBase aSalvo : settingsGeneratorData.getSalvoes()) {
                // ISalvo is tested first, so a salvo that implements both interfaces is counted
                // only once.
                if (aSalvo instanceof ISalvo) {
                    totalTimeslotCount += ((ISalvo) aSalvo).getTimeslotCount();
                } else if (aSalvo instanceof ISalvoTFM) {
                    totalTimeslotCount += ((ISalvoTFM) aSalvo).getTimeslotCount();
                }
            }
        }

        return totalTimeslotCount;
    }

    /**
     * getDelayEmissionMax.
     * @param timeslot {@link ITimeslot}
     * @return <code>double</code>
     */
    public static double getDelayEmissionMax(final ITimeslot timeslot) {
        double max = 0.0;
        for (final int idx : timeslot.getEmissionActiveChannels()) {
            final double emissionDelay = timeslot.getEmissionDelay(idx);
            if (max < emissionDelay) {
                max = emissionDelay;
            }
        }
        return max;
    }

    /**
     * computeCentralFrequency.
     * @param pulseWidth <code>double</code>
     * @return <code>double</code>
     */
    public static double computeCentralFrequency(final double pulseWidth) {
        // Inverse of computePulseWidth. A pulse width of 100 gives 1000 / 100 / 2 = 5. A width of
        // 0 gives infinity, not an exception.
        return ((1000.0 / pulseWidth) / 2.0);
    }

    /**
     * computePulseWidth.
     * @param centralFrequency <code>double</code>
     * @return <code>double</code>
     */
    public static double computePulseWidth(final double centralFrequency) {
        // A central frequency of 5 gives 1000 / 5 / 2 = 100. A frequency of 0 gives infinity.
        return ((1000.0 / centralFrequency) / 2.0);
    }

    /**
     * getDelayReceptionMax.
     * @param salvo {@link ISalvo}
     * @return double
     */
    public static double getDelayReceptionMax(final ISalvo salvo) {
        double max = 0.0;
        double min = Double.MAX_VALUE;

        // Set once any active reception channel is seen. Without it, min would still hold
        // Double.MAX_VALUE.
        boolean valid = false;
        for (final int timeslotIndex : MathUtil.count(salvo.getTimeslotCount())) {
            final ITimeslot timeslot = salvo.getTimeslot(timeslotIndex);
            for (final int channelIdx : timeslot.getReceptionActiveChannels()) {
                final double delay = timeslot.getReceptionDelay(channelIdx);
                max = Math.max(delay, max);
                min = Math.min(delay, min);
                valid = true;
            }
        }
        // Returns the largest reception delay over all active channels of all timeslots. For
        // example, delays 2, 5 and 3 give 5. With no active reception channel the result is 0.0.
        return valid ? max : 0.0;
    }
}
