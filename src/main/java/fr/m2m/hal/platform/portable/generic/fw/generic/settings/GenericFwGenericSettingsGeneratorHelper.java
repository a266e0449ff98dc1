/*
 * Static helpers that turn settings data objects into firmware parameters by pushing values
 * through setter interfaces, one setter call per parameter. initializeTrigger picks an acquisition
 * mode plus timer and coder-step values from the trigger type. initializeCoderSimu and
 * initializeCoder write per-input coder state, indexed by each input's getIdx().
 * configurePartialPRF writes one PRF value to every timeslot of one salvo. The methods hold no
 * state, and none of them depends on another having run first.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCoderSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTriggerSetter;
import fr.m2m.hal.settings.data.interfaces.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ICoderButton;
import fr.m2m.hal.settings.data.interfaces.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;

import java.util.EnumSet;

public abstract class GenericFwGenericSettingsGeneratorHelper {

	/**
	 * Derives every value first and writes all five trigger parameters at the end, so an invalid
	 * trigger type throws before anything reaches the setter.
	 */
	public static void initializeTrigger(IChunkTriggerSetter setter, ITrigger trigger) {
		// Computes 1000 divided by the frequency, rounded to the nearest integer by adding 0.5
		// before truncation. For example, 30 gives 33 and 60 gives 17. A frequency of 0 yields
		// Infinity, which the int cast turns into Integer.MAX_VALUE.
		int c_timer_soft_visualization = (int) (1000.0 / trigger.getVisualizationTimerFrequency() + 0.5);

		IChunkTriggerSetter.Sq_acq_mode sq_acq_mode;
		int c_timer_soft;
		boolean codeur_inhib_actif;
		int c_cnt_top_coder;

		// A continuous trigger runs on the soft timer with a zero period and keeps the trigger's
		// own inhibit flag. TIMER is the only branch with a non-zero timer period.
		if (trigger.getType() == ETriggerType.CONTINUE) {
			sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.TIMER_SOFT;
			c_timer_soft = 0;
			codeur_inhib_actif = trigger.isInhibActive();
			c_cnt_top_coder = 0;
		} else if (trigger.getType() == ETriggerType.TIMER) {
			sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.TIMER_SOFT;
			c_timer_soft = (int) (1000.0 / trigger.getTimerFrequency() + 0.5);
			codeur_inhib_actif = false;
			c_cnt_top_coder = 0;
		} else {
			// Only the coder-input trigger types reach this switch, since CONTINUE and TIMER are
			// handled above; each maps to its matching coder acquisition mode.
			switch (trigger.getType()) {
			case CODER_INPUT_1:
				sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR1;
				break;
			case CODER_INPUT_2:
				sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR2;
				break;
			case CODER_INPUT_3:
				sq_acq_mode = IChunkTriggerSetter.Sq_acq_mode.CODEUR3;
				break;
			default:
				throw new HALSettingsGeneratorDataInvalidException("Invalid trigger type");
			}
			// In coder modes the coder step becomes the top-count parameter, while the soft timer
			// and the inhibit flag stay off.
			c_cnt_top_coder = trigger.getCoderStep();

			c_timer_soft = 0;
			codeur_inhib_actif = false;
		}

		setter.set_staticParam_c_timer_soft_visualization(c_timer_soft_visualization);
		setter.set_staticParam_sq_acq_mode(sq_acq_mode);
		setter.set_staticParam_c_timer_soft(c_timer_soft);
		setter.set_staticParam_codeur_inhib_actif(codeur_inhib_actif);
		setter.set_staticParam_c_cnt_top_coder(c_cnt_top_coder);
	}

	/**
	 * Covers only coder inputs 1 to 3. For each one, it writes the direction inversion, the
	 * frequency and the simulation enable flag at that input's index.
	 */
	public static void initializeCoderSimu(IChunkCoderSetter setter, ICoderSimu coderSimu) {
		for (final ECoderInput input : EnumSet.of(ECoderInput.INPUT_1, ECoderInput.INPUT_2, ECoderInput.INPUT_3)) {
			setter.set_staticParam_c_simu_d(input.getIdx(), coderSimu.isDirectionInverted(input));
			setter.set_staticParam_c_simu_v(input.getIdx(), coderSimu.getFrequency(input));
			setter.set_staticParm_c_mux_coder(input.getIdx(), coderSimu.isSimuEnabled(input));
		}
	}

	/**
	 * Skips inputs with no configuration. At most one input may be a coder button; a second one
	 * throws, but only after the first button's parameters have already been written.
	 */
	public static void initializeCoder(IChunkCoderSetter setter, ICoder coder) {
		boolean coderButtonPresent = false;

		for (final ECoderInput input : ECoderInput.values()) {
			ICoderInput coderInput = coder.getCoderInput(input);
			if (coderInput == null) {
				continue;
			}

			if (coderInput instanceof ICoderButton) {
				if (coderButtonPresent) {
					throw new HALSettingsGeneratorDataInvalidException("Only one coder button allowed !");
				}

				coderButtonPresent = true;

				ICoderButton coderButton = (ICoderButton) coderInput;

				setter.set_staticParam_rollscan_press_duration(coderButton.getLongPressDuration().getFwValue());
				setter.set_staticParam_rollscan_enable(true);
				setter.set_staticParam_inout_mux(true, true);
				int coderInputFlag = 0;
				// Builds a bit mask with bit getIdx() set for each input that a long press resets;
				// inputs with indexes 0 and 2 give 0b101, which is 5.
				for (ECoderInput resetInput : coderButton.getCoderInputResetByLongPress()) {
					coderInputFlag |= 1 << resetInput.getIdx();
				}
				setter.set_staticParam_rollscan_en_raz(coderInputFlag);
				// A button input always writes its two inversion flags as false, whatever the
				// input itself reports.
				setter.set_staticParam_c_state_coder_quadratureMode(input.getIdx(),
						coderInput.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE);
				setter.set_staticParam_c_state_coder_inputAB_inversion(input.getIdx(), false);
				setter.set_staticParam_c_state_coder_invert(input.getIdx(), false);
			} else {
				// Plain inputs 1 to 3 take their inversion and detection mode from the settings.
				// CLOCK_AND_DIRECTION detection sets the A/B inversion flag. Trigger and time
				// inputs write nothing, and any other enum value throws.
				switch (input) {
				case INPUT_1:
				case INPUT_2:
				case INPUT_3:
					setter.set_staticParam_c_state_coder_invert(input.getIdx(), coderInput.isInverted());
					setter.set_staticParam_c_state_coder_quadratureMode(input.getIdx(),
							coderInput.getTopDetectionMode() == ECoderTopDetectionMode.QUADRATURE);
					setter.set_staticParam_c_state_coder_inputAB_inversion(input.getIdx(),
							coderInput.getTopDetectionMode() == ECoderTopDetectionMode.CLOCK_AND_DIRECTION);
					break;
				case INPUT_TRIGGER:
					break;
				case INPUT_TIME:
					break;
				default:
					throw new UnsupportedOperationException();
				}
			}
		}
	}

	/**
	 * Timeslot indexes run consecutively across salvoes, so this salvo's first index is the sum of
	 * the timeslot counts of all earlier salvoes. With counts 4, 3 and 5 and salvo index 2,
	 * indexes 7 to 11 receive the PRF. A salvo with zero timeslots gets a max below its min, so
	 * nothing is written.
	 */
	public static void configurePartialPRF(IChunkDigitizationPASetter setter, IFullSettingsDataGeneric settings,
			IPartialSettingsPRF data) {
		ISalvoBase salvoBase = settings.getSalvoes().get(data.getSalvoIdx());
		int timeslotSettingsIdxMin = 0;
		for (int salvoIdx = 0; salvoIdx < data.getSalvoIdx(); ++salvoIdx) {
			timeslotSettingsIdxMin += settings.getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		int timeslotSettingsIdxMax = timeslotSettingsIdxMin + salvoBase.getTimeslotCount() - 1;
		for (int timeslotSettingsIdx = timeslotSettingsIdxMin; timeslotSettingsIdx <= timeslotSettingsIdxMax; ++timeslotSettingsIdx) {
			setter.set_dynamicParam_sq_prf_value(timeslotSettingsIdx, data.getPRF());
		}
	}
}
