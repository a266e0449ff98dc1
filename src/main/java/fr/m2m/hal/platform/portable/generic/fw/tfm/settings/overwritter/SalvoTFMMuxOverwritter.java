/*
 * Replaces a TFM salvo's timeslots with multiplexed copies. Each source timeslot is split until no
 * two active reception channels in one copy share a mux slot, the slot being the channel's mapped
 * real index modulo the expected mux size. Each copy keeps the source settings but only its own
 * channels' delays. Copies are sorted into four groups, which are concatenated in order, and
 * double bank mode appends one default timeslot; the getters read this list.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter;

import fr.m2m.hal.settings.data.implementations.ATimeslotBase;
import fr.m2m.hal.settings.data.implementations.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.overwritter.ASalvoTFMOverwritter;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SalvoTFMMuxOverwritter extends ASalvoTFMOverwritter {
	
	private static final String TreeMap = null;
	
	private final List<ITimeslotTFM> timeslots;
	
	protected SalvoTFMMuxOverwritter(final ISalvoTFM salvoTFM, final int chRxMuxRealSize, final int chRxMuxExpectedSize) {
		super(salvoTFM);
		
		// Four buckets, so the group index computed below must fall in 0..3 or get throws.
		final List<List<ITimeslotTFM>> groups = Arrays.asList(new List[] {new ArrayList<ITimeslotTFM>(), new ArrayList<ITimeslotTFM>(), new ArrayList<ITimeslotTFM>(), new ArrayList<ITimeslotTFM>()});
		this.timeslots = new ArrayList<>(salvoTFM.getTimeslotCount() * 4);
		
		for(int timeslotIdx = 0; timeslotIdx < salvoTFM.getTimeslotCount(); ) {
			final ITimeslotTFM timeslot = salvoTFM.getTimeslot(timeslotIdx);
			final int chRx[] = new int[timeslot.getReceptionActiveChannels().size()];
			final int chRealRx[] = new int[timeslot.getReceptionActiveChannels().size()];
			
			int channelIdx = 0;
			for(final int receptionActiveChannel : timeslot.getReceptionActiveChannels()) {
				final int realChannelIdx = salvoTFM.getTransducerReception().getChannelMapping(receptionActiveChannel);
				chRx[channelIdx] = receptionActiveChannel;
				chRealRx[channelIdx] = realChannelIdx;
				++channelIdx;
			}
			
			final int muxChActive[] = new int[chRxMuxExpectedSize];
			
			// Each pass gives every free mux slot the first remaining channel mapped to it and
			// marks taken channels with -1; with expected size 4 and real indices 0, 4, 1, the
			// first copy takes the channels at 0 and 1, the second the one at 4, and a third pass
			// finds nothing and stops.
			while(true) {
				boolean chFound = false;
				Arrays.fill(muxChActive, -1);
				for(int idx = 0; idx < chRx.length; ++idx) {
					if(chRealRx[idx] == -1) {
						continue;
					}
					final int chMux = chRealRx[idx] % chRxMuxExpectedSize;
					if(muxChActive[chMux] == -1) {
						muxChActive[chMux] = chRx[idx];
						chRealRx[idx] = -1;
						chRx[idx] = -1;
						chFound = true;
					}
				}
				
				if(!chFound) {
					break;
				}
				
				// Clears the copied delays so only the channels kept in this copy carry a
				// reception delay.
				final ITimeslotTFM timeslotMux = (ITimeslotTFM) timeslot.cloneSettings();
				final Map<Integer, Double> delays = timeslot.getReceptionDelays();
				((ATimeslotBase) timeslotMux).receptionDelays.clear();
				for(final int muxCh : muxChActive) {
					if(muxCh != -1) {
						((ATimeslotBase) timeslotMux).setReceptionDelay(muxCh, delays.get(muxCh));
					}
				}
				
				// The group comes from the logical channel in the lowest filled mux slot, e.g.
				// channel 9 with expected size 4 lands in group 2.
				int groupIdx = -1;
				for(int i = 0; i < muxChActive.length; ++i) {
					if(muxChActive[i] != -1) {
						groupIdx = muxChActive[i] / chRxMuxExpectedSize;
						break;
					}
				}
				
				groups.get(groupIdx).add(timeslotMux);
			}
			
			++timeslotIdx;
		}
		
		for(final List<ITimeslotTFM> group : groups) {
			this.timeslots.addAll(group);
		}
		
		if(salvoTFM.isDoubleBankModeEnabled() == true) {
			this.timeslots.add(new TimeslotTFM().cloneSettings());
		}
	}

	@Override
	public int getTimeslotCount() {
		return this.timeslots.size();
	}

	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		return this.timeslots.get(index);
	}
	
	@Override
	public List<ITimeslotBase> getTimeslots() {
		return Collections.unmodifiableList(this.timeslots);
	}
}
