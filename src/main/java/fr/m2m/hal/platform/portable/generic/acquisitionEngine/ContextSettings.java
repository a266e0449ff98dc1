/*
 * Rewrites a raw firmware acquisition frame (v12 or v13) into a version-13 software frame and
 * keeps, per settings revision, the per-salvo contexts that drive this rewrite. The constructor
 * builds one context per salvo, but only for TFM firmware categories, so needPostProcess tells
 * callers whether processAll has anything to do. processAll copies the header, appends each slot
 * and patches its address and size into the header; the software data slot comes from
 * processBlockSW, which walks the same contexts in list order. dispose empties the context list,
 * after which needPostProcess returns false.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderAddresses;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.access.frame.v13.HeaderAddressesV13;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.ISalvo;
import fr.m2m.hal.settings.data.interfaces.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContextSettings {
	// TODO : put this in API
	private final static int TFM_DATA_AMPLITUDE_SIZE = 2;
	/**
	 * Byte width of one index entry in the echo-dynamic index arrays sized in processBlockSW.
	 */
	private final static int TFM_DATA_INDEX_SIZE = 2;

	private final short settingsMajorId;
	private final short settingsMinorId;

	/**
	 * Indexed by salvo: the position in this list is the salvo id used both here and in
	 * processBlockSW.
	 */
	private final List<ISalvoContext> salvoContexts;

	public ContextSettings(short settingsMajorId, short settingsMinorId, IFullSettingsDataGeneric settings, IFirmwareGenericSupport currentFwSupport,
			EnumFirmwareCategory category) {
		this.settingsMajorId = settingsMajorId;
		this.settingsMinorId = settingsMinorId;

		this.salvoContexts = new ArrayList<>();
		// For any other category the list stays empty, so needPostProcess returns false and the
		// settings only carry their ids.
		if (category == EnumFirmwareCategory.TFM || category == EnumFirmwareCategory.TFM_HR) {
			for (int salvoId = 0; salvoId < settings.getSalvoes().size(); salvoId++) {
				ISalvoBase salvo = settings.getSalvoes().get(salvoId);
				ISalvoContext salvoContext;
				if (salvo instanceof ISalvoTFM) {
					salvoContext = new SalvoTFMContext(salvoId, (ISalvoTFM) salvo, currentFwSupport);
				} else if (salvo instanceof ISalvo) {
					salvoContext = new SalvoContext(salvoId, (ISalvo) salvo);
				} else {
					// A salvo that is neither TFM nor plain aborts construction, so no partly
					// built context list is ever kept.
					throw new UnsupportedOperationException();
				}
				this.salvoContexts.add(salvoContext);
			}
		}
	}

	/**
	 * Only TFM contexts get an explicit dispose; plain contexts are simply dropped when the list
	 * is cleared.
	 */
	public void dispose() {
		for (ISalvoContext context : this.salvoContexts) {
			if (context instanceof SalvoTFMContext) {
				SalvoTFMContext tfmContext = (SalvoTFMContext) context;
				tfmContext.dispose();
			}
		}
		this.salvoContexts.clear();
	}

	public boolean exportContext(String rootDir, String prefixId) {
		boolean ret = true;
		for (ISalvoContext salvoContext : this.salvoContexts) {
			if (salvoContext instanceof SalvoTFMContext) {
				SalvoTFMContext ctx = (SalvoTFMContext) salvoContext;
				// The export runs before the && so every TFM context is exported even after an
				// earlier failure; the result is true only if all succeeded.
				ret = ctx.exportContext(rootDir, prefixId) && ret;
			}
		}
		return ret;
	}

	public short getSettingsMajorId() {
		return this.settingsMajorId;
	}

	public short getSettingsMinorId() {
		return this.settingsMinorId;
	}

	public boolean needPostProcess() {
		return this.salvoContexts.size() > 0;
	}

	/**
	 * Both buffers are rewound and frameSW is filled from its start with relative puts, while
	 * header fields are patched with absolute putInt and putShort, which leave the position alone.
	 * On return the limit equals the written size, so the frame is ready to read.
	 */
	public void processAll(ByteBuffer frameFW, IFrameInfo frameInfoFW, ByteBuffer frameSW) {
		long startTime = System.nanoTime();
		frameSW.rewind();
		frameFW.rewind();
		IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameFW);
		// Any other version stops processing before frameSW is touched beyond the rewind.
		if (frameCharacteristics.getFrameVersion() != 12 && frameCharacteristics.getFrameVersion() != 13) {
			throw new HALInternalException("Invalid frame version; expected v12 or v13, detected v" + frameCharacteristics.getFrameVersion() + "!");
		}

		int headerSizeFw = FrameCharacterizer.getHeaderSize(frameCharacteristics.getFrameVersion());
		int headerSizeSw = FrameCharacterizer.getHeaderSize(13);

		// A firmware header larger than the v13 header would not fit the fixed v13 layout, so it
		// is refused rather than truncated.
		if (headerSizeFw > headerSizeSw) {
			// TODO : self processing header copy algorithm, in case of algorithmic
			// dependencies between header elements
			throw new UnsupportedOperationException("Header process must be rewritten !");
		}

		// The firmware header is copied verbatim and, for a shorter v12 header, zero-padded up to
		// the v13 header size, so the next slot starts right after a full v13 header.
		frameSW.put(ByteBufferTools.subBufferView(frameFW, 0, headerSizeFw));
		for (int i = headerSizeFw; i < headerSizeSw; i++) {
			frameSW.put((byte) 0);
		}

		IHeaderAddresses headerAddress = new HeaderAddressesV13();
		final int addrInfoSlotShotAddr = headerAddress.getAddrSlotShotAddr();
		final int addrInfoSlotShotSize = headerAddress.getAddrSlotShotSize();
		final int addrInfoSlotSwAddr = headerAddress.getAddrSlotSwAddr();
		final int addrInfoSlotSwSize = headerAddress.getAddrSlotSwSize();
		final int addrInfoSlotFmcAddr = headerAddress.getAddrSlotFmcAddr();
		final int addrInfoSlotFmcSize = headerAddress.getAddrSlotFmcSize();
		final int addrInfoSlotFwAutoTestAddr = headerAddress.getAddrSlotFwAutoTestAddr();
		final int addrInfoSlotFwAutoTestSize = headerAddress.getAddrSlotFwAutoTestSize();
		final int addrInfoFooterAddr = headerAddress.getAddrFooterAddr();
		final int addrInfoFooterSize = headerAddress.getAddrFooterSize();
		final int addrInfoFrameSize = headerAddress.getAddrFrameSize();
		final int addrInfoFrameType = headerAddress.getAddrFrameType();
		final int addrInfoFrameVersionAddr = headerAddress.getAddrFrameVersion();

		// These absolute writes overwrite the copied firmware values, so the output always reads
		// as frame type 1, version 13.
		frameSW.putShort(addrInfoFrameType, (short) 1);
		frameSW.putShort(addrInfoFrameVersionAddr, (short) 13);

		// When the raw data slot is kept, its address is the current position, just past the
		// header, and its bytes are copied unchanged.
		if (FrameProcessor.KEEP_FW_DATA_SLOT) {
			frameSW.putInt(addrInfoSlotShotAddr, frameSW.position());
			frameSW.putInt(addrInfoSlotShotSize, frameCharacteristics.getDataSlotSize());
			frameSW.put(
					ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getDataSlotAddress(), frameCharacteristics.getDataSlotSize()));
		} else {
			// "data slot" is not copied, so its address and size are set to 0
			frameSW.putInt(addrInfoSlotShotAddr, 0);
			frameSW.putInt(addrInfoSlotShotSize, 0);
		}

		int fmcBlockPosition = 0;
		// With no FMC data the address stays 0, and the size written below is that same 0.
		if (frameCharacteristics.getFmcDataSlotSize() > 0) {
			fmcBlockPosition = frameSW.position();
			frameSW.put(ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getFmcDataSlotAddress(), frameCharacteristics.getFmcDataSlotSize()));
		}
		frameSW.putInt(addrInfoSlotFmcAddr, fmcBlockPosition);
		frameSW.putInt(addrInfoSlotFmcSize, frameCharacteristics.getFmcDataSlotSize());

		int slotSwAddr = frameSW.position();
		frameSW.putInt(addrInfoSlotSwAddr, slotSwAddr);
		// write sw data slot
		ByteBuffer blockTFMFw = ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getDataSlotAddress(),
				frameCharacteristics.getDataSlotSize());
		// With an empty data slot nothing is written, so the software slot size becomes 0 and its
		// address is just the current position.
		if (frameCharacteristics.getDataSlotSize() > 0) {
			processBlockSW(frameFW, blockTFMFw, frameCharacteristics, frameInfoFW, frameSW);
		}
		frameSW.putInt(addrInfoSlotSwSize, frameSW.position() - slotSwAddr);

		int sizeFwAutoTestSlot = 0;
		// TODO : check step
		frameSW.putInt(addrInfoSlotFwAutoTestAddr, 0);
		frameSW.putInt(addrInfoSlotFwAutoTestSize, sizeFwAutoTestSlot);

		int addrFooterSlot = frameSW.position();
		int footerSize = frameCharacteristics.getFooterSlotSize();
		if (frameCharacteristics.hasFooterPadding()) {
			// Footer padding is dropped, so the copied footer is shorter than the firmware footer
			// slot by the padding size.
			footerSize -= frameCharacteristics.getFooterPaddingSize();
		}
		frameSW.put(ByteBufferTools.subBufferView(frameFW, frameCharacteristics.getFooterSlotAddress(), footerSize));
		frameSW.putInt(addrInfoFooterAddr, addrFooterSlot);
		frameSW.putInt(addrInfoFooterSize, frameSW.position() - addrFooterSlot);

		// Every slot has been appended by now, so the position is the total frame size, e.g. a
		// 64-byte header followed by 1000 bytes of slots gives 1064.
		int frameSWSize = frameSW.position();
		frameSW.putInt(addrInfoFrameSize, frameSWSize);

		// Elapsed nanoseconds divided by 1000 and truncated to int.
		int computeTime = (int) ((System.nanoTime() - startTime) / 1000L); // en us
		// slotSwAddr + 8 is the third int that processBlockSW writes, which it leaves as 0; the
		// elapsed time replaces it, but only when that block was written.
		if (frameCharacteristics.getDataSlotSize() > 0) {
			// set computation time
			frameSW.putInt(slotSwAddr + 8, computeTime);
		}
		// The limit hides any stale bytes beyond the new frame, e.g. from a longer frame written
		// earlier into the same buffer.
		frameSW.limit(frameSW.position());
	}

	/**
	 * Bit flags summed: 1 pixel data, 2 echo dyn X, 4 echo dyn Z; e.g. pixel data plus echo Z
	 * gives 5.
	 */
	private static short getFlags(SalvoTFMContext context) {
		short flags = 0;
		if (context.isPixelDataEnabled()) {
			flags += 1;
		}
		if (context.isEchoDynXEnabled()) {
			flags += 2;
		}
		if (context.isEchoDynZEnabled()) {
			flags += 4;
		}
		// TODO ? : store more flags wrt HAL_Defs.h
		return flags;
	}

	/**
	 * Writes the software data slot at the current position: a fixed leading int, the frame
	 * duration, a zero int, the salvo count, then one record per context in list order. Each
	 * record starts with the salvo id and a mode short, 1 for TFM and 0 for plain, and the slot
	 * ends with the list marker.
	 */
	private void processBlockSW(ByteBuffer frameFW, ByteBuffer blockTFMFw, IFrameCharacteristics frameCharacteristics, IFrameInfo frameInfoFW,
			ByteBuffer frameSW) {
		frameSW.putInt(-1851016679);
		if (frameCharacteristics.hasFrameStatistics()) {
			float duration = frameCharacteristics.extractFwFrameDuration(ByteBufferTools.subBufferView(frameFW,
					frameCharacteristics.getFrameStatisticsDataAddress(), frameCharacteristics.getFrameStatisticsDataSize()));
			// The duration is scaled by 1e6 and truncated, e.g. 0.0125 becomes 12500; without
			// frame statistics a 0 is written.
			frameSW.putInt((int) (duration * 1e6f));
		} else {
			frameSW.putInt(0);
		}
		// fsp, always 0
		frameSW.putInt(0);

		int salvoCount = this.salvoContexts.size();
		frameSW.putShort((short) salvoCount);

		int salvoId = 0;
		for (ISalvoContext salvoContext : this.salvoContexts) {
			frameSW.putShort((short) salvoId);

			if (salvoContext instanceof SalvoTFMContext) {
				SalvoTFMContext tfmContext = (SalvoTFMContext) salvoContext;

				frameSW.putShort((short) 1);
				// Gain data for TFM is always read for shot 0, with its address made relative to
				// the data slot view.
				int gainDataAddress = frameCharacteristics.getGainDataAddress(salvoId, 0) - frameCharacteristics.getDataSlotAddress();
				int gainDataSize = frameCharacteristics.getGainDataSize(salvoId, 0);
				frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, gainDataAddress, gainDataSize));

				// A TFM salvo always yields exactly one image, id 0.
				int imageCount = 1;
				frameSW.putShort((short) imageCount);

				for (int imageId = 0; imageId < imageCount; imageId++) {
					frameSW.putShort((short) imageId);

					frameSW.putShort((short) tfmContext.getPixelXCount());
					frameSW.putShort((short) tfmContext.getPixelZCount());
					frameSW.putShort(getFlags(tfmContext));

					// TFM shot duration
					if (frameInfoFW.hasDataStatistics(salvoId, imageId)) {
						int shotStatisticsDataAddress = frameCharacteristics.getShotStatisticsDataAddress(salvoId, imageId, 0)
								- frameCharacteristics.getDataSlotAddress();
						int shotStatisticsDataSize = frameCharacteristics.getShotStatisticsDataSize(salvoId, imageId, 0);
						ByteBuffer statBB = ByteBufferTools.subBufferView(blockTFMFw, shotStatisticsDataAddress, shotStatisticsDataSize);
						// The scaled duration is rounded, e.g. 0.0005 gives 500, and must fit in
						// 15 bits because the top bit carries the HV status.
						short duration = (short) Math.round(frameCharacteristics.extractShotDuration(salvoId, imageId, 0, statBB) * 1e6f);
						boolean ht = frameCharacteristics.extractShotHVStatus(salvoId, imageId, 0, statBB);
						// The HV status sets bit 15, so 500 with HV on is written as 0x81F4, i.e.
						// -32268 as a short.
						short durationAndHt = (short) (ht ? (duration | 0x8000) : duration);
						frameSW.putShort(durationAndHt);
					} else {
						frameSW.putShort((short) 0);
					}

					// uncompress HAL TFM block
					int imageAddr = (int) frameInfoFW.getImageDataAddress(Integer.MIN_VALUE, salvoId, imageId)
							- frameCharacteristics.getDataSlotAddress() + TFM_DATA_AMPLITUDE_SIZE;

					// TFM data amplitude size
					final int tfmDataSizeFw = tfmContext.isPixelDataEnabled() ? (int) frameInfoFW.getImageDataSize(Integer.MIN_VALUE,
							salvoId, imageId) : 0;

					// The expected size is 2 bytes per pixel plus 2, e.g. 64 by 32 pixels gives 2
					// * 2048 + 2 = 4098 bytes; with pixel data disabled both sides are 0.
					final int tfmDataSizeExpected = tfmContext.isPixelDataEnabled()
							? TFM_DATA_AMPLITUDE_SIZE * tfmContext.getPixelXCount() * tfmContext.getPixelZCount() + TFM_DATA_AMPLITUDE_SIZE : 0;
					if (tfmDataSizeFw != tfmDataSizeExpected) {
						throw new HALInternalException(
								"Invalid TFM data size; expected " + tfmDataSizeExpected + "bytes, detected " + tfmDataSizeFw + " bytes !");
					}

					// TFM shot data, X echo dyn amplitude size
					final int echoXDataAmpSize = tfmContext
							.isEchoDynXEnabled() ? (TFM_DATA_AMPLITUDE_SIZE * tfmContext.getPixelXCount()) + TFM_DATA_AMPLITUDE_SIZE : 0;
					// TODO check how should be handled the X dyn echo index size in the settings data block. For
					// now
					// it is assumed "identical to pixels"
					final int echoXDataIdxSize = tfmContext
							.isEchoDynXEnabled() ? (TFM_DATA_INDEX_SIZE * tfmContext.getPixelXCount()) + TFM_DATA_INDEX_SIZE : 0;

					// TFM shot data, Z echo dyn amplitude size
					final int echoZDataAmpSize = tfmContext
							.isEchoDynZEnabled() ? (TFM_DATA_AMPLITUDE_SIZE * tfmContext.getPixelZCount()) + TFM_DATA_AMPLITUDE_SIZE : 0;
					// TODO check how should be handled the Z dyn echo index size in the settings data block. For
					// now
					// it is assumed "identical to pixels"
					final int echoZDataIdxSize = tfmContext
							.isEchoDynZEnabled() ? (TFM_DATA_INDEX_SIZE * tfmContext.getPixelZCount()) + TFM_DATA_INDEX_SIZE : 0;

					final int tfmDstAddr = frameSW.position();
					// processTFM receives an absolute destination index rather than writing at the
					// current position.
					tfmContext.processTFM(blockTFMFw, imageAddr, frameSW, tfmDstAddr);
					// The position is moved past the whole TFM region counted from its current
					// value, so processTFM must leave the position unchanged; otherwise the next
					// image or salvo would start at the wrong place.
					frameSW.position(frameSW.position() + tfmDataSizeFw + echoXDataAmpSize + echoXDataIdxSize + echoZDataAmpSize + echoZDataIdxSize);
				}
			} else if (salvoContext instanceof SalvoContext) {
				/* plain_acq_mode */ frameSW.putShort((short) 0);
				// Plain salvos write one record per shot: id, sample count, gain, channel count
				// and ids, gate count, peak gate blocks, signal gate blocks, then statistics.
				int shotCount = frameCharacteristics.getShotCount(salvoId);
				frameSW.putShort((short) shotCount);
				for (int shot = 0; shot < shotCount; shot++) {
					frameSW.putShort((short) shot);
					frameSW.putShort((short) frameCharacteristics.getSampleCount(salvoId, shot));
					int gainDataAddress = frameCharacteristics.getGainDataAddress(salvoId, shot) - frameCharacteristics.getDataSlotAddress();
					int gainDataSize = frameCharacteristics.getGainDataSize(salvoId, shot);
					// 4 B * elementBytes
					// 4 floats per multiples
					// 2 integers for slope accross gain lines
					frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, gainDataAddress, gainDataSize));

					int channelCountAddress = frameCharacteristics.getChannelCountAddress(salvoId, shot) - frameCharacteristics.getDataSlotAddress();
					int channelCountSize = frameCharacteristics.getChannelCountSize(salvoId, shot);
					frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, channelCountAddress, channelCountSize));
					// 3 global channel structure
					int channelIdAddress = frameCharacteristics.getChannelIdAddress(salvoId, shot) - frameCharacteristics.getDataSlotAddress();
					int channelIdSize = frameCharacteristics.getChannelIdSize(salvoId, shot);
					frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, channelIdAddress, channelIdSize));
					// 4 peak and signal gate counts
					Set<Integer> peakIds = frameCharacteristics.getPeakGateIds(salvoId);
					Set<Integer> signalIds = frameCharacteristics.getSignalGateIds(salvoId);
					// The lambda below needs an effectively final copy because salvoId changes on
					// each pass of the outer loop.
					final int salvoIndex = salvoId;
					int signalGateCount = signalIds.stream().mapToInt(
							gate -> frameCharacteristics.getGateCompressionFactors(salvoIndex, gate).size()).sum();
					// Each signal gate counts once per compression factor, e.g. 2 peak gates plus
					// signal gates with 3 and 1 factors gives 6, matching the number of gate
					// blocks written below.
					frameSW.putShort((short) (peakIds.size() + signalGateCount));
					// 5 blocks of peaks gate, absent iff NbGates[1]==0
					// struct
					for (int gate : peakIds) {
						frameSW.putShort((short) gate);
						frameSW.putShort((short) frameCharacteristics.getPeakGateCompressionFactor(salvoId, shot, gate));
						frameSW.putShort((short) frameCharacteristics.getPeakGateSynchro(salvoId, shot, gate));
						int peakGateAdress = frameCharacteristics.getPeakGateDataAddress(salvoId, shot, gate) - frameCharacteristics.getDataSlotAddress();
						int peakGateSize = frameCharacteristics.getPeakGateDataSize(salvoId, shot, gate);
						frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, peakGateAdress, peakGateSize));
					}
					// 6 blocks of signal gate, one per gate and compression factor
					// struct
					for (int gate : signalIds) {
						Set<Integer> compressionFactors = frameCharacteristics.getGateCompressionFactors(salvoId, gate);
						// One block per gate and compression factor, in the iteration order of the
						// returned sets, which must match the order used for the count above.
						for (int compressionFactor : compressionFactors) {
							frameSW.putShort((short) gate);
							frameSW.putShort((short) frameCharacteristics.getSignalGateCompressionFactor(salvoId, shot, gate, compressionFactor));
							frameSW.putShort((short) frameCharacteristics.getSignalGateSynchro(salvoId, shot, gate, compressionFactor));
							int signalGateAdress = frameCharacteristics.getSignalGateDataAddress(salvoId, shot, gate, compressionFactor)
									- frameCharacteristics.getDataSlotAddress();
							int signalGateSize = frameCharacteristics.getSignalGateDataSize(salvoId, shot, gate, compressionFactor);
							frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, signalGateAdress, signalGateSize));
						}
					}
					// 7 shot statistics, always copied
					int shotStatisticsDataAddress = frameCharacteristics.getShotStatisticsDataAddress(salvoId, 0, shot)
							- frameCharacteristics.getDataSlotAddress();
					int shotStatisticsDataSize = frameCharacteristics.getShotStatisticsDataSize(salvoId, 0, shot);
					frameSW.put(ByteBufferTools.subBufferView(blockTFMFw, shotStatisticsDataAddress, shotStatisticsDataSize));
				}
			}
			// Incremented for every context, so ids follow list order as assigned in the
			// constructor.
			salvoId++;
		}
		// end of salvo list marker
		frameSW.putShort((short) 0x7FF7);
	}
}
