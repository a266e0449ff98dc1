/*
 * Collects the timing, storage and per-salvo figures of one acquisition set-up into a read-only
 * summary and renders them as a text report. The constructor takes parallel arrays indexed by
 * salvo and wraps each index into a SalvoAcquisitionInformation. Along the way it sums the
 * per-salvo durations into whole-trigger totals. From those totals and the frame size it derives
 * two limits once: the frame rate storage can sustain and, for coder-driven triggers, the top
 * mechanical speed. Getters return the stored values, except the timer frequency, which is read
 * from the trigger on each call; toString formats everything for logging.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.IGate;
import fr.m2m.hal.settings.data.interfaces.ITrigger;

public class AcquisitionInformation implements IAcquisitionInformationEx {

	private final int frameFwSize;
	private final int frameSwSize;

	/**
	 * One entry per salvo, filled in index order by the constructor; its length is the count
	 * getSalvoCount reports.
	 */
	private final ISalvoAcquisitionInformation[] salvoAcquisitionInformation;

	private final double triggerDurationAtFreqMax;
	private final double currentTriggerDuration;

	private final double storageSpeedMax; // In Mo/s
	/**
	 * Frames per second that storageSpeedMax allows, computed once in the constructor from the
	 * software frame size.
	 */
	private final double storageFrameTriggerFreqMax;
	/**
	 * Coder steps per second at the current trigger duration; set to 0 for CONTINUE and TIMER
	 * triggers.
	 */
	private double mecanichalSpeedMax;

	private final ITrigger trigger;

	/**
	 * Every per-salvo array must hold at least salvoCount entries, or the loop throws
	 * ArrayIndexOutOfBoundsException; extra entries are ignored. A negative salvoCount throws
	 * NegativeArraySizeException. A null trigger fails at the getType check, after the salvoes are
	 * built. With salvoCount 0 both duration totals stay 0.
	 */
	public AcquisitionInformation(final int frameFwSize, final int frameSwSize, 
			final int salvoCount, double storageSpeedMax, ITrigger trigger,
			final int[] shotCountPerSalvo, 
			final double[] currentPrfShotPerSalvo, 
			final double[] prfShotMaxPerSalvo, 
			final double[] durationAtMaxFreqPerSalvo, 
			final double[] currentDurationPerSalvo,
			final double[] samplingFrequencyPerSalvo,
			final IGate[][] gatesPerSalvo, 
			final double[] currentAverageIntensityPerSalvo,
			final double[] averageIntensityAtMaxFreqPerSalvo,
			final double[] currentAverageIntensityMin,
			final double[] currentAverageIntensityMax,
			final double[] averageIntensityAtMaxFreqMin,
			final double[] averageIntensityAtMaxFreqMax,
			final double[] pulseWidthNsPerSalvo,
			final boolean[] phasedArrayPerSalvo
			) {
		this.frameFwSize = frameFwSize;
		this.frameSwSize = frameSwSize;
		this.trigger = trigger;

		// The array is created with the concrete element type, so by array covariance anything
		// stored in it must be a SalvoAcquisitionInformation or an ArrayStoreException is thrown;
		// createSalvoAcquisitionInformation keeps to this.
		this.salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];

		this.storageSpeedMax = storageSpeedMax;

		// Running totals of the per-salvo durations; for example, salvoes of 200 µs and 300 µs
		// give a current trigger duration of 500 µs.
		double triggerDurationAtFreqMax = 0;
		double currentTriggerDuration = 0;
		
		for(int salvoIdx = 0; salvoIdx < salvoCount; salvoIdx++) {
			salvoAcquisitionInformation[salvoIdx] = createSalvoAcquisitionInformation(
					shotCountPerSalvo[salvoIdx],
					currentPrfShotPerSalvo[salvoIdx], 
					prfShotMaxPerSalvo[salvoIdx], 
					durationAtMaxFreqPerSalvo[salvoIdx],
					currentDurationPerSalvo[salvoIdx], 
					samplingFrequencyPerSalvo[salvoIdx], 
					gatesPerSalvo[salvoIdx],
					currentAverageIntensityPerSalvo[salvoIdx], 
					averageIntensityAtMaxFreqPerSalvo[salvoIdx],
					currentAverageIntensityMin[salvoIdx],
					currentAverageIntensityMax[salvoIdx],
					averageIntensityAtMaxFreqMin[salvoIdx],
					averageIntensityAtMaxFreqMax[salvoIdx],
					pulseWidthNsPerSalvo[salvoIdx],
					phasedArrayPerSalvo[salvoIdx]
					);
			triggerDurationAtFreqMax += durationAtMaxFreqPerSalvo[salvoIdx];
			currentTriggerDuration += currentDurationPerSalvo[salvoIdx];
		}
		this.triggerDurationAtFreqMax = triggerDurationAtFreqMax;
		this.currentTriggerDuration = currentTriggerDuration;
		
		// 1e6 turns Mo/s into bytes per second, and dividing by the frame size in bytes gives
		// frames per second; for example, 100 Mo/s with a 4096-byte frame gives 100e6 / 4096 ≈
		// 24414 Hz. Because the division is in double, a frame size of 0 yields Infinity (or NaN
		// when the speed is also 0) rather than an exception.
		storageFrameTriggerFreqMax = (storageSpeedMax * 1e6) / getFrameSize();
		// Only triggers other than CONTINUE and TIMER get a mechanical limit: the coder step
		// divided by the total current duration in µs, with 1e6 turning per-µs into per-second.
		// For example, a coder step of 1 and a 500 µs trigger give 1 / 500 * 1e6 = 2000 step/s. A
		// zero total duration gives Infinity or NaN here.
		if(trigger.getType() != ETriggerType.CONTINUE && trigger.getType() != ETriggerType.TIMER) {
			mecanichalSpeedMax =  trigger.getCoderStep() / currentTriggerDuration * 1e6;
		} else {
			mecanichalSpeedMax = 0;
		}
	}

	/**
	 * Passes its arguments unchanged to the SalvoAcquisitionInformation constructor, in that
	 * constructor's parameter order.
	 */
	private ISalvoAcquisitionInformation createSalvoAcquisitionInformation(
			final int shotCount, final double currentPrfShot, final double prfShotMax, final double durationAtMaxFreq,
			final double currentDuration, final double samplingFrequency, final IGate [] gates, 
			final double currentAverageIntensity, final double averageIntensityAtMaxFreq,
			final double currentAverageIntensityMin,
			final double currentAverageIntensityMax,
			final double averageIntensityAtMaxFreqMin,
			final double averageIntensityAtMaxFreqMax,
			final double pulseWidthNsPerSalvo,
			final boolean phasedArray) {
		return new SalvoAcquisitionInformation(
				shotCount,
				currentPrfShot, prfShotMax, 
				durationAtMaxFreq, currentDuration, 
				samplingFrequency, gates, 
				currentAverageIntensity, averageIntensityAtMaxFreq,
				currentAverageIntensityMin, currentAverageIntensityMax, 
				averageIntensityAtMaxFreqMin, averageIntensityAtMaxFreqMax,
				pulseWidthNsPerSalvo, phasedArray
				);
	}

	/**
	 * The reported frame size is the software size, not the firmware one; the storage frame rate
	 * computed in the constructor depends on this choice.
	 */
	@Override
	public int getFrameSize() {
		return getFrameSwSize();
	}

	@Override
	public int getFrameFwSize() {
		return frameFwSize;
	}

	@Override
	public int getFrameSwSize() {
		return frameSwSize;
	}

	@Override
	public int getSalvoCount() {
		return salvoAcquisitionInformation.length;
	}

	/**
	 * salvoIdx is 0-based and must be below getSalvoCount, otherwise
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx) {
		return salvoAcquisitionInformation[salvoIdx];
	}

	/**
	 * Sum over all salvoes of their duration at maximum frequency, fixed at construction.
	 */
	public double getDurationAtMaxFreq() {
		return triggerDurationAtFreqMax;
	}

	public double getCurrentDuration() {
		return currentTriggerDuration;
	}

	public double getMechanicalSpeedMax() {
		return mecanichalSpeedMax;
	}

	/**
	 * Not stored: it asks the trigger on every call, so it returns whatever the trigger reports at
	 * that moment.
	 */
	public double getCurrentTimerFrequency() {
		return trigger.getTimerFrequency();
	}

	/**
	 * This getter and the next are private and used only by toString.
	 */
	private double getStorageSpeedMax() {
		return storageSpeedMax;
	}
	
	private double getStorageFrameTriggerFreqMax() {
		return storageFrameTriggerFreqMax;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(System.lineSeparator());
		sb.append("----------------------------------------------------------------------------------------------");
		sb.append(System.lineSeparator());
		sb.append("Acquisition information:");
		sb.append(System.lineSeparator());
		// fmt2 is 3 characters narrower than fmt1 because salvo lines start with a 3-space indent,
		// so the '=' signs of both kinds of lines line up.
		String fmt1 = "%-40s = ";
		String fmt2 = "%-37s = ";
		sb.append(String.format(fmt1, "Frame size"));
		sb.append(LogSettings.convertByteSizeToString(getFrameSize()));
		sb.append("B");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Frame FW size"));
		sb.append(LogSettings.convertByteSizeToString(getFrameFwSize()));
		sb.append("B");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Frame SW size"));
		sb.append(LogSettings.convertByteSizeToString(getFrameSwSize()));
		sb.append("B");
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Trigger duration at max freq"));
		sb.append(getDurationAtMaxFreq());
		sb.append(" µs");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Trigger duration at current PRF"));
		sb.append(getCurrentDuration());
		sb.append(" µs");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Mechanical speed max"));
		sb.append(getMechanicalSpeedMax());
		sb.append(" step/s");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Current frame trigger freq"));
		sb.append(trigger.getTimerFrequency());
		sb.append(" Hz");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Storage Speed Max"));
		sb.append(getStorageSpeedMax());
		sb.append(" Mo/s");
		sb.append(System.lineSeparator());
		sb.append(String.format(fmt1, "Storage frame trigger max"));
		sb.append(getStorageFrameTriggerFreqMax());
		sb.append(" Hz");
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());

		// More than one salvo prints a full block per salvo, numbered from 1. Exactly one salvo
		// prints only its PRF and intensity lines, with no id, shot count or durations. Zero
		// salvoes prints no salvo section at all.
		if(getSalvoCount() > 1){
			sb.append(System.lineSeparator());
			sb.append("Salvoes details:");
			sb.append(System.lineSeparator());
			
			for(int salvoIdx = 0; salvoIdx < getSalvoCount(); salvoIdx++) {
				ISalvoAcquisitionInformation salvoAcquisitionInformation = getSalvoAcquisitonInformation(salvoIdx);
				sb.append("   ");
				sb.append(String.format(fmt2, "Salvo id"));
				sb.append(salvoIdx + 1);
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2, "Shot count"));
				sb.append((salvoAcquisitionInformation.getShotCount()));
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"Current PRF Shot"));
				sb.append(salvoAcquisitionInformation.getCurrentPRFShot());
				sb.append(" Hz");
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"Current duration"));
				sb.append(salvoAcquisitionInformation.getCurrentDuration());
				sb.append(" µs");
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"PRF Shot max"));
				sb.append(salvoAcquisitionInformation.getPRFShotMax());
				sb.append(" Hz");
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"Duration at max freq"));
				sb.append(salvoAcquisitionInformation.getDurationAtMaxFreq());
				sb.append(" µs");
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"Pulser intensity max"));
				sb.append(salvoAcquisitionInformation.getCurrentAverageIntensity());
				sb.append(" mA - Pulser8Ch [");
				sb.append(salvoAcquisitionInformation.getCurrentAverageIntensityMin());
				sb.append(" mA; ");
				sb.append(salvoAcquisitionInformation.getCurrentAverageIntensityMax());
				sb.append(" mA]");
				sb.append(System.lineSeparator());
				sb.append("   ");
				sb.append(String.format(fmt2,"Pulser intensity max (at max freq)"));
				sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreq());
				sb.append(" mA - Pulser8Ch [");
				sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreqMin());
				sb.append(" mA; ");
				sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreqMax());
				sb.append(" mA]");
				sb.append(System.lineSeparator());
				sb.append(System.lineSeparator());
			}
		} else if(getSalvoCount() == 1){
			ISalvoAcquisitionInformation salvoAcquisitionInformation = getSalvoAcquisitonInformation(0);
			
			sb.append("   ");
			sb.append(String.format(fmt2,"Current PRF Shot"));
			sb.append(salvoAcquisitionInformation.getCurrentPRFShot());
			sb.append(" Hz");
			sb.append(System.lineSeparator());
			sb.append("   ");
			sb.append(String.format(fmt2,"PRF Shot max"));
			sb.append(salvoAcquisitionInformation.getPRFShotMax());
			sb.append(" Hz");
			sb.append(System.lineSeparator());
			sb.append("   ");
			sb.append(String.format(fmt2,"Pulser intensity max"));
			sb.append(salvoAcquisitionInformation.getCurrentAverageIntensity());
			sb.append(" mA - Pulser8Ch [");
			sb.append(salvoAcquisitionInformation.getCurrentAverageIntensityMin());
			sb.append(" mA; ");
			sb.append(salvoAcquisitionInformation.getCurrentAverageIntensityMax());
			sb.append(" mA]");
			sb.append(System.lineSeparator());
			sb.append("   ");
			sb.append(String.format(fmt2,"Pulser intensity max (at max freq)"));
			sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreq());
			sb.append(" mA - Pulser8Ch [");
			sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreqMin());
			sb.append(" mA; ");
			sb.append(salvoAcquisitionInformation.getAverageIntensityAtMaxFreqMax());
			sb.append(" mA]");
			sb.append(System.lineSeparator());
		}
		sb.append("----------------------------------------------------------------------------------------------");
		sb.append(System.lineSeparator());

		return sb.toString();
	}

	
}
