package fr.m2m.hal.platform.portable.generic.fw.atfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapperSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

/**
 * Geometry of the ATFM acquisition. The water zone (over the sampling delay) is imaged to extract
 * the specimen's surface profile, the material zone (over the sampling depth) is the specimen
 * image. Both zones are computed on a grid of time of flights ("raw": one column per active
 * reception channel, one row every {@value #SAMPLES_PER_TOF_ROW} samples) and integrated into
 * pixels ("int": {@value #PIXELS_PER_TOF} pixels between two time of flights).
 * <p>
 * The data slot of an ATFM frame holds one ATFM record (FrameCharacterizer): a 16-byte head then
 * the five blocks, profile pixels (int16), profile curve (int16 a column), specimen pixels (int16),
 * horizontal and vertical echoes (int32 a specimen column, a specimen row).
 */
public class SettingsComputerATFM {

	private static final int SAMPLES_PER_TOF_ROW = 32;
	private static final int PIXELS_PER_TOF = 8;
	/** Extra settings area: the water zone's time of flights, int16 for 64 channels x 1024. */
	private static final int PROFILER_BLOCK_SIZE = 64 * 1024 * 2;
	private static final int DATA_SLOT_PREAMBLE_SIZE = 22;
	private static final int ATFM_RECORD_HEAD_SIZE = 16;

	/**
	 * Sizes of the zones along X (columns) and Z (rows): "raw" in time of flights, "int" in pixels.
	 */
	public static class SettingsATFMInformation {
		public int water_length_int_x;
		public int water_length_int_z;
		public int material_length_int_x;
		public int material_length_int_z;
		public int water_length_raw_x;
		public int water_length_raw_z;
		public int material_length_raw_x;
		public int material_length_raw_z;
	}

	private final int frameHeaderSize;
	private final GekkoGenericFwATFMSettingsBufferWriter setter;
	private int signal_samples;

	public SettingsComputerATFM(final int frameHeaderSize, final GekkoGenericFwATFMSettingsBufferWriter setter) {
		this.frameHeaderSize = frameHeaderSize;
		this.setter = setter;
	}

	/**
	 * Computes the geometry of the settings and writes the sizes of the zones (static fields
	 * atfm_{water,material}_{raw,int}_{x,z}).
	 */
	public void computeSettings(final IFullSettingsDataATFM data) {
		final SettingsATFMInformation info = preComputeSettings(this.frameHeaderSize, data);
		this.signal_samples = getSampleCount(data.getSamplingDepth(), data);
		final IBufferMapperSupport mapper = this.setter.getBufferMapper();
		mapper.setUnsignedValue("atfm_water_raw_x", 0, info.water_length_raw_x);
		mapper.setUnsignedValue("atfm_water_raw_z", 0, info.water_length_raw_z);
		mapper.setUnsignedValue("atfm_water_int_x", 0, info.water_length_int_x);
		mapper.setUnsignedValue("atfm_water_int_z", 0, info.water_length_int_z);
		mapper.setUnsignedValue("atfm_material_raw_x", 0, info.material_length_raw_x);
		mapper.setUnsignedValue("atfm_material_raw_z", 0, info.material_length_raw_z);
		mapper.setUnsignedValue("atfm_material_int_x", 0, info.material_length_int_x);
		mapper.setUnsignedValue("atfm_material_int_z", 0, info.material_length_int_z);
	}

	/**
	 * @return the count of samples digitized on each channel, as computeSettings found it
	 */
	public int getSignal_samples() {
		return this.signal_samples;
	}

	/**
	 * @return the size in bytes of the extra settings area (profiler block)
	 */
	public static int getProfilerBlockSize() {
		return PROFILER_BLOCK_SIZE;
	}

	/**
	 * @return the size of the frame: header, data slot, 6-byte footer padded for a frame size
	 *         multiple of 8 (as AGenericFrameSize pads)
	 */
	public static int getFrameSize(final int headerSize, final IFullSettingsDataATFM data) {
		return (headerSize + getDataSlotSize(data) + 6 + 7) / 8 * 8;
	}

	public static SettingsATFMInformation preComputeSettings(final int headerSize, final IFullSettingsDataATFM data) {
		final SettingsATFMInformation info = new SettingsATFMInformation();
		info.water_length_raw_x = data.getTransducerReception().getActiveChannels().size();
		info.material_length_raw_x = info.water_length_raw_x;
		info.water_length_raw_z = getTofRowCount(data.getSamplingDelay(), data);
		info.material_length_raw_z = getTofRowCount(data.getSamplingDepth(), data);
		info.water_length_int_x = getPixelCount(info.water_length_raw_x);
		info.water_length_int_z = getPixelCount(info.water_length_raw_z);
		info.material_length_int_x = getPixelCount(info.material_length_raw_x);
		info.material_length_int_z = getPixelCount(info.material_length_raw_z);
		return info;
	}

	/**
	 * @return the size of the data slot: preamble and ATFM record
	 */
	static int getDataSlotSize(final IFullSettingsDataATFM data) {
		final SettingsATFMInformation info = preComputeSettings(0, data);
		final int profileColumns = info.water_length_int_x;
		final int specimenColumns = info.material_length_int_x;
		final int specimenRows = info.material_length_int_z;
		return DATA_SLOT_PREAMBLE_SIZE + ATFM_RECORD_HEAD_SIZE + 2 * profileColumns * info.water_length_int_z
				+ 2 * profileColumns + 2 * specimenColumns * specimenRows + 4 * specimenColumns + 4 * specimenRows;
	}

	private static int getSampleCount(final double duration, final IFullSettingsDataATFM data) {
		return (int) Math.ceil(duration * data.getTransducerReception().getSamplingFrequency());
	}

	/**
	 * Two rows at least, so that a zone has a top and a bottom.
	 */
	private static int getTofRowCount(final double duration, final IFullSettingsDataATFM data) {
		return Math.max(2, (getSampleCount(duration, data) + SAMPLES_PER_TOF_ROW - 1) / SAMPLES_PER_TOF_ROW);
	}

	private static int getPixelCount(final int tofCount) {
		return tofCount > 0 ? PIXELS_PER_TOF * (tofCount - 1) + 1 : 0;
	}
}
