/*
 * Wraps generic full settings so that partial settings override PRF, transducers, gains,
 * acquisition trigger and FMC streaming. The constructor wraps each salvo of data once in an inner
 * agregator that remembers its position; those inner objects read the outer ut, gain and
 * dataStream fields at each call, so partials set after getSalvoes still change what the returned
 * salvoes report. PRF is resolved per salvo through the prfs map, and every other member forwards
 * to data or the wrapped salvo through the overwritter base classes.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.settings.data.implementations.overwritter.AFullSettingsDataGenericOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.ASalvoOverwritter;
import fr.m2m.hal.settings.data.implementations.overwritter.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.ICoder;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full settings whose parts the partial settings given to setPartialSettings replace; the last one
 * given wins. A PRF applies to its salvo, transducers (UT) and gains to every salvo.
 */
public class FullSettingsDataGenericAgregator extends AFullSettingsDataGenericOverwritter {

	private final List<ISalvoBase> salvoes = new ArrayList<>();
	/**
	 * Salvo index to overriding PRF; an index absent from the map means the salvo's own PRF is
	 * used.
	 */
	private final Map<Integer, Double> prfs = new HashMap<>();
	private IPartialSettingsUT ut;
	private IPartialSettingsGain gain;
	private IPartialSettingsAcquisitionTrigger trigger;
	private IPartialSettingsDataStreamEnabled dataStream;

	public FullSettingsDataGenericAgregator(final IFullSettingsDataGeneric data) {
		super(data);
		// Each salvo's index is the list size before it is added, so it equals its position in
		// data.getSalvoes(); the list is built once, so salvoes added to data later are not seen.
		// ISalvoTFM is tested before ISalvo, and a salvo of neither kind is kept as is and gets no
		// overrides.
		for (final ISalvoBase salvo : data.getSalvoes()) {
			final int salvoIdx = this.salvoes.size();
			if (salvo instanceof ISalvoTFM) {
				this.salvoes.add(new SalvoTFMAgregator(salvoIdx, (ISalvoTFM) salvo));
			} else if (salvo instanceof ISalvo) {
				this.salvoes.add(new SalvoAgregator(salvoIdx, (ISalvo) salvo));
			} else {
				this.salvoes.add(salvo);
			}
		}
	}

	public void setPartialSettings(final IPartialSettingsGeneratorData partial) {
		if (partial instanceof IPartialSettingsPRF) {
			// A PRF partial sets only the entry for its own salvo index, replacing any earlier
			// value for that salvo.
			this.prfs.put(((IPartialSettingsPRF) partial).getSalvoIdx(), ((IPartialSettingsPRF) partial).getPRF());
		} else if (partial instanceof IPartialSettingsUT) {
			this.ut = (IPartialSettingsUT) partial;
			// A UT partial sets its PRF for every salvo, overwriting per-salvo PRFs given before
			// it, while a per-salvo PRF given after still wins for that salvo: with two salvoes,
			// PRF 3 for salvo 1 then UT with PRF 5 gives 5 and 5; UT first then the same PRF gives
			// 5 and 3.
			for (int salvoIdx = 0; salvoIdx < this.salvoes.size(); ++salvoIdx) {
				this.prfs.put(salvoIdx, this.ut.getPRF());
			}
		} else if (partial instanceof IPartialSettingsAcquisitionTrigger) {
			this.trigger = (IPartialSettingsAcquisitionTrigger) partial;
		} else if (partial instanceof IPartialSettingsGain) {
			this.gain = (IPartialSettingsGain) partial;
		} else if (partial instanceof IPartialSettingsDataStreamEnabled) {
			this.dataStream = (IPartialSettingsDataStreamEnabled) partial;
		} else {
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	/**
	 * Returns the internal list itself, so a caller that changes it changes this view.
	 */
	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.salvoes;
	}

	@Override
	public ITrigger getTrigger() {
		return this.trigger != null ? this.trigger.getTrigger() : this.data.getTrigger();
	}

	@Override
	public ICoder getCoder() {
		return this.trigger != null ? this.trigger.getCoder() : this.data.getCoder();
	}

	/**
	 * Uses the per-index override when present, otherwise the wrapped salvo's own PRF.
	 */
	private double getPRF(final int salvoIdx, final ISalvoBase salvo) {
		final Double prf = this.prfs.get(salvoIdx);
		return prf != null ? prf : salvo.getPRF();
	}

	/**
	 * Overrides PRF, transducers and gains of a standard salvo; being an inner class, it reads the
	 * outer ut and gain at each call.
	 */
	private class SalvoAgregator extends ASalvoOverwritter {

		private final int salvoIdx;

		SalvoAgregator(final int salvoIdx, final ISalvo salvo) {
			super(salvo);
			this.salvoIdx = salvoIdx;
		}

		@Override
		public double getPRF() {
			return FullSettingsDataGenericAgregator.this.getPRF(this.salvoIdx, this.salvo);
		}

		@Override
		public ITransducerEmission getTransducerEmission() {
			return ut != null ? ut.getTransducerEmission() : this.salvo.getTransducerEmission();
		}

		@Override
		public ITransducerReception getTransducerReception() {
			return ut != null ? ut.getTransducerReception() : this.salvo.getTransducerReception();
		}

		@Override
		public double getAnalogicGainOnElementaryChannel() {
			return gain != null ? gain.getAnalogicGainOnElementaryChannel() : this.salvo.getAnalogicGainOnElementaryChannel();
		}

		@Override
		public double getFirstNumericGainOnSum() {
			return gain != null ? gain.getFirstNumericGainOnSum() : this.salvo.getFirstNumericGainOnSum();
		}

		@Override
		public double getSecondNumericGainOnSum() {
			return gain != null ? gain.getSecondNumericGainOnSum() : this.salvo.getSecondNumericGainOnSum();
		}
	}

	/**
	 * Same overrides as SalvoAgregator for a TFM salvo, plus the FMC flag from the data-stream
	 * partial, which only TFM salvoes take.
	 */
	private class SalvoTFMAgregator extends ASalvoTFMOverwritter {

		private final int salvoIdx;

		SalvoTFMAgregator(final int salvoIdx, final ISalvoTFM salvo) {
			super(salvo);
			this.salvoIdx = salvoIdx;
		}

		@Override
		public double getPRF() {
			return FullSettingsDataGenericAgregator.this.getPRF(this.salvoIdx, this.salvo);
		}

		@Override
		public ITransducerEmission getTransducerEmission() {
			return ut != null ? ut.getTransducerEmission() : this.salvo.getTransducerEmission();
		}

		@Override
		public ITransducerReception getTransducerReception() {
			return ut != null ? ut.getTransducerReception() : this.salvo.getTransducerReception();
		}

		@Override
		public double getAnalogicGainOnElementaryChannel() {
			return gain != null ? gain.getAnalogicGainOnElementaryChannel() : this.salvo.getAnalogicGainOnElementaryChannel();
		}

		@Override
		public double getFirstNumericGainOnSum() {
			return gain != null ? gain.getFirstNumericGainOnSum() : this.salvo.getFirstNumericGainOnSum();
		}

		@Override
		public double getSecondNumericGainOnSum() {
			return gain != null ? gain.getSecondNumericGainOnSum() : this.salvo.getSecondNumericGainOnSum();
		}

		@Override
		public boolean isFMCEnabled() {
			return dataStream != null ? dataStream.isFMCEnabled() : this.salvo.isFMCEnabled();
		}
	}
}
