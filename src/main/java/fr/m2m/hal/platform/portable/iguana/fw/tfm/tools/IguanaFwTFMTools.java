/*
 * Converts tof tables from a contiguous per-grid array of doubles into a short array where each
 * grid gets a fixed slot split into four equal quarters, one per zone along Z. The
 * resolution-based overload sizes the grid so each zone fits in a quarter slot. Both conversions
 * get their zone sizes from the private four-zone calculation and copy overlapping row ranges of
 * the source into the quarters. Emission tofs are keyed by grid index and reception tofs by mapped
 * channel. The CSV export reads the short buffer back in the same quarter order.
 */
package fr.m2m.hal.platform.portable.iguana.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMx4AreaPropertiesInternal;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.TFMx4AreaPropertiesInternal;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies the four-zone layout for the tof conversions and export hooks declared by
 * AGekkoGenericFwTFMTools.
 */
public class IguanaFwTFMTools extends AGekkoGenericFwTFMTools {

	public IguanaFwTFMTools(IGekkoFwTFMProperties iigFwIguanaTFMProperties, IPlatformTools tools) {
		super(iigFwIguanaTFMProperties, tools);
	}

	@Override
	public ITFMAreaProperties computeTFMAreaProperties(double oHeight, double oWidth, double oResolutionFactor) {
		final int tofCountMax = getFwProperties().getTFMTofCountMax();
		// Scales REFERENCE_TOF_COUNT by the resolution factor, rounds it, then caps it at the
		// firmware maximum so a large factor cannot exceed it.
		int expectedTofCount = (int) Math.round(oResolutionFactor * REFERENCE_TOF_COUNT);

		if (expectedTofCount > tofCountMax) {
			expectedTofCount = tofCountMax;
		}

		// Integer division drops any remainder, so the four zones together may hold up to three
		// fewer tofs than expected.
		final int quarterExpectedTofCount = expectedTofCount / 4;

		// call computeTofXMax for tofCountMax/4 (ie for only 1 zone)
		double quarterHeight = oHeight / 4;
		
		// Each zone keeps the full width but only a quarter of the height, so the X count is sized
		// for a single zone.
		final int tofXCount = computeTofXMax(quarterHeight, oWidth, quarterExpectedTofCount);
		
		// The check below leaves room for the extra row that zones b to d receive. For example,
		// with max 4096, quarter 1024 and tofX 32, tofZa is 32; 32*32=1024 exceeds 992, so tofZa
		// drops to 31 and the largest zone is 32*32=1024, exactly a quarter.
		int tofZaCount = quarterExpectedTofCount / tofXCount;

		// the other zones get one more row of tofX, keep each zone within a quarter of the max
		if(tofZaCount*tofXCount > (getFwProperties().getTFMTofCountMax()/4 - tofXCount))
			tofZaCount--;
		
		// A multiple of 4, so the int overload takes its else branch: zone a gets tofZa rows and
		// zones b, c and d get tofZa+1.
		int tofZCount = tofZaCount * 4;
		
		// Passes the firmware maximum rather than the capped expected count.
		return computeTFMAreaProperties(tofXCount, tofZCount, getFwProperties().getTFMTofCountMax());
	}

	@Override
	protected void convertCivaTofToFWTofE(ShortBuffer oFwShortTof, DoubleBuffer oCivaDoubleTof, int oTofPerGridCountMax,
			ISalvoTFM oSalvo) {
		// The quarter offsets max/4, max/2 and 3*(max/4) only split the slot evenly when max
		// divides by 4.
		if (oTofPerGridCountMax % 4 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %4)");
		}

		final double samplingFrequency = oSalvo.getTransducerReception().getSamplingFrequency();

		final int tofXCount = oSalvo.getTofXCount();
		// The Z count is read from getTofYCount.
		final int tofZCount = oSalvo.getTofYCount();
		final int tofPerGridCount = tofXCount * tofZCount;

		// A grid shared by several timeslots is converted only once.
		final Set<Integer> processedGridIndices = new HashSet<>();

		// Parse timeslots
		int timeslotCount = oSalvo.getTimeslotCount();
		for (int timeslotIndex = 0; timeslotIndex < timeslotCount; timeslotIndex++) {
			ITimeslotTFM timeslot = oSalvo.getTimeslot(timeslotIndex);

			final int gridIndex = timeslot.getEmissionTofGridIndex();
			if (!processedGridIndices.contains(gridIndex)) {
				// Arguments are the same on every iteration, so every grid gets the same zone
				// split.
				final ITFMx4AreaPropertiesInternal areaPropertiesInternal = computeTFMAreaProperties(tofXCount,
						tofZCount, getFwProperties().getTFMTofCountMax());
				
				// Both positions must be set before putFwTof, which works from the buffers'
				// current positions. Zone a fills the start of the grid's slot from the start of
				// the source grid.
				oFwShortTof.position(gridIndex * oTofPerGridCountMax);
				oCivaDoubleTof.position(gridIndex * tofPerGridCount);
				putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
						areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX());

				// Zone b's source begins at zone a's last row, so that boundary row lands in both
				// quarters. With tofX 32 and a=31, the offset is 30*32=960.
				oFwShortTof.position(gridIndex * oTofPerGridCountMax + oTofPerGridCountMax / 4);
				oCivaDoubleTof.position(gridIndex * tofPerGridCount
						+ (areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX());
				putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
						areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX());

				// Each later zone starts one row earlier per boundary crossed. With zones 31,32,32
				// the offset is (31+32-2)*32=1952.
				oFwShortTof.position(gridIndex * oTofPerGridCountMax + oTofPerGridCountMax / 2);
				oCivaDoubleTof.position(gridIndex * tofPerGridCount
						+ (areaPropertiesInternal.getTofZa() + areaPropertiesInternal.getTofZb() - 2)
								* areaPropertiesInternal.getTofX());
				putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
						areaPropertiesInternal.getTofZc() * areaPropertiesInternal.getTofX());

				// With zones 31,32,32,32, zone d starts at row 92 and reads through row 123, the
				// last row of a 124-row grid.
				oFwShortTof.position(gridIndex * oTofPerGridCountMax + 3 * (oTofPerGridCountMax / 4));
				oCivaDoubleTof.position(gridIndex * tofPerGridCount
						+ (areaPropertiesInternal.getTofZa() + areaPropertiesInternal.getTofZb()
								+ areaPropertiesInternal.getTofZc() - 3) * areaPropertiesInternal.getTofX());
				putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
						areaPropertiesInternal.getTofZd() * areaPropertiesInternal.getTofX());

				processedGridIndices.add(gridIndex);
			}
		}
	}

	@Override
	protected void convertCivaTofToFWTofR(ShortBuffer oFwShortTof, DoubleBuffer oCivaDoubleTof, int oTofPerGridCountMax,
			ISalvoTFM oSalvo) {
		if (oTofPerGridCountMax % 4 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %4)");
		}

		final double samplingFrequency = oSalvo.getTransducerReception().getSamplingFrequency();

		final int tofXCount = oSalvo.getTofXCount();
		final int tofZCount = oSalvo.getTofYCount();
		final int tofPerGridCount = tofXCount * tofZCount;

		// Each channel is converted once, using the grid index and reception delay from the first
		// timeslot that lists it; later timeslots skip it.
		final Set<Integer> processedChannels = new HashSet<>();

		// Parse timeslots
		for (int timeslotIndex = 0; timeslotIndex < oSalvo.getTimeslotCount(); timeslotIndex++) {
			ITimeslotTFM timeslot = oSalvo.getTimeslot(timeslotIndex);

			// Parse channels
			for (int channel : timeslot.getReceptionActiveChannels()) {
				if (!processedChannels.contains(channel)) {
					final ITFMx4AreaPropertiesInternal areaPropertiesInternal = computeTFMAreaProperties(tofXCount,
							tofZCount, getFwProperties().getTFMTofCountMax());

					// The slot is chosen by the mapped channel number, while the source grid comes
					// from the timeslot's reception grid index for that channel.
					oFwShortTof.position(
							oSalvo.getTransducerReception().getChannelMapping(channel) * oTofPerGridCountMax);
					oCivaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount);
					// The same reception delay goes with all four quarters of the channel.
					putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
							areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX(),
							timeslot.getReceptionDelay(channel));

					// Quarter offsets and overlapping source rows follow the same rule as the
					// emission conversion.
					oFwShortTof.position(oSalvo.getTransducerReception().getChannelMapping(channel)
							* oTofPerGridCountMax + oTofPerGridCountMax / 4);
					oCivaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount
							+ (areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX());
					putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
							areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX(),
							timeslot.getReceptionDelay(channel));

					oFwShortTof.position(oSalvo.getTransducerReception().getChannelMapping(channel)
							* oTofPerGridCountMax + oTofPerGridCountMax / 2);
					oCivaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount
							+ (areaPropertiesInternal.getTofZa() + areaPropertiesInternal.getTofZb() - 2)
									* areaPropertiesInternal.getTofX());
					putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
							areaPropertiesInternal.getTofZc() * areaPropertiesInternal.getTofX(),
							timeslot.getReceptionDelay(channel));

					oFwShortTof.position(oSalvo.getTransducerReception().getChannelMapping(channel)
							* oTofPerGridCountMax + 3 * (oTofPerGridCountMax / 4));
					oCivaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount
							+ (areaPropertiesInternal.getTofZa() + areaPropertiesInternal.getTofZb()
									+ areaPropertiesInternal.getTofZc() - 3) * areaPropertiesInternal.getTofX());
					putFwTof(samplingFrequency, oFwShortTof, oCivaDoubleTof,
							areaPropertiesInternal.getTofZd() * areaPropertiesInternal.getTofX(),
							timeslot.getReceptionDelay(channel));

					processedChannels.add(channel);
				}
			}
		}
	}

	@Override
	public ITFMx4AreaPropertiesInternal computeTFMAreaProperties(int oCountOfTofX, int oCountOfTofZ,
			int oCountOfTofMax) {
		// Returns the internal four-zone type so callers can read the per-zone counts.
		return computeTFMx4AreaPropertiesInternal(oCountOfTofX, oCountOfTofZ, oCountOfTofMax);
	}

	/**
	 * This function computes the properties of the four zones of a TFM area.
	 * When the tofZ count is not a multiple of 4, it is rounded up to the next
	 * multiple of 4 and each zone gets a quarter of it. Otherwise the first
	 * zone gets a quarter of the tofZ count and the three other zones get one
	 * more.
	 * 
	 * @param oCountOfTofX,
	 *            the number of tof in X
	 * @param oCountOfTofZ,
	 *            the number of tof in Z
	 * @param oCountOfTofMax,
	 *            the number of tof max
	 * @return a ITFMx4AreaPropertiesInternal that describes the properties of
	 *         the different zones
	 */
	private static ITFMx4AreaPropertiesInternal computeTFMx4AreaPropertiesInternal(int oCountOfTofX, int oCountOfTofZ,
			int oCountOfTofMax) {
		int tofZaCount;
		int tofZbCount;
		int tofZcCount;
		int tofZdCount;
		// can right shift oCountOfTofZ by two when dealing with base power of 2
		// values
		if ((oCountOfTofZ % 4) != 0) {
			// Rounds up to the next multiple of 4 and splits it evenly. For Z=10: (10+2)/4=3, so
			// every zone gets 3 rows.
			final int factor = (oCountOfTofZ + (4 - (oCountOfTofZ % 4))) / 4;
			tofZaCount = factor;
			tofZbCount = factor;
			tofZcCount = factor;
			tofZdCount = factor;
		} else {
			// For Z=124 this gives zones 31,32,32,32.
			final int factor = oCountOfTofZ / 4;
			tofZaCount = factor;
			tofZbCount = factor + 1;
			tofZcCount = factor + 1;
			tofZdCount = factor + 1;
		}
		final int pixelZaCount = getCountOfPixel(tofZaCount);
		final int pixelZbCount = getCountOfPixel(tofZbCount);
		final int pixelZcCount = getCountOfPixel(tofZcCount);
		final int pixelZdCount = getCountOfPixel(tofZdCount);
		final int pixelXCount = getCountOfPixel(oCountOfTofX);
		// Subtracts one for the row shared at each of the three zone boundaries. At tof level this
		// gives 4f+3-3 = Z rows for a multiple of 4.
		final int pixelZCount = pixelZaCount + pixelZbCount + pixelZcCount + pixelZdCount - 3;
		return new TFMx4AreaPropertiesInternal(oCountOfTofX, oCountOfTofZ, pixelXCount, pixelZCount, tofZaCount,
				tofZbCount, tofZcCount, tofZdCount, pixelZaCount, pixelZbCount, pixelZcCount, pixelZdCount,
				oCountOfTofMax);
	}

	@Override
	public void exportFwTofToCSV(File oCSVFile, ByteBuffer oFwTof, int oTofGridCountMax, int oTofPerGridCountMax,
			ISalvoTFM oSalvo) {
		// try-with-resources closes the writer. An IOException is rethrown unchecked at the end.
		try (FileWriter fw = new FileWriter(oCSVFile)) {
			int x;
			int val;

			final int tofXCount = oSalvo.getTofXCount();
			// The view starts at oFwTof's current position and uses its byte order. Reads are
			// sequential, so the buffer must hold passes*oTofGridCountMax*oTofPerGridCountMax
			// shorts in this order.
			final ShortBuffer sbuff = oFwTof.asShortBuffer();

			// One pass over all grids when emission and reception tofs are identical, otherwise a
			// second full pass follows.
			int cptSa = oSalvo.isTofERIdentical() ? 1 : 2;
			for (int i = 0; i < cptSa; i++) {
				for (int gridIndex = 0; gridIndex < oTofGridCountMax; gridIndex++) {
					// The header is labelled Channel but shows the grid index.
					fw.write("Channel #:;" + gridIndex + "\n");

					x = 0;
					// x counts values on the current line and wraps after tofXCount values. If a
					// quarter is not a multiple of tofXCount, its last line is partial.
					for (int tofIndex = 0; tofIndex < oTofPerGridCountMax / 4; tofIndex++) {
						val = sbuff.get();
						// Only bit 31 of the sign-extended int is cleared: non-negative values are
						// unchanged, but a short of -1 is written as 2147483647.
						val &= 0x7FFFFFFF;
						fw.write(val + ";");

						x++;
						if (x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					// A blank line separates the quarters of a grid.
					fw.write("\n");

					x = 0;
					// The next three loops repeat the first one for the second, third and fourth
					// quarters.
					for (int tofIndex = oTofPerGridCountMax / 4; tofIndex < oTofPerGridCountMax / 2; tofIndex++) {
						val = sbuff.get();
						val &= 0x7FFFFFFF;
						fw.write(val + ";");

						x++;
						if (x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					fw.write("\n");

					x = 0;
					for (int tofIndex = oTofPerGridCountMax / 2; tofIndex < 3 * (oTofPerGridCountMax / 4); tofIndex++) {
						val = sbuff.get();
						val &= 0x7FFFFFFF;
						fw.write(val + ";");

						x++;
						if (x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					fw.write("\n");

					x = 0;
					for (int tofIndex = 3 * (oTofPerGridCountMax / 4); tofIndex < oTofPerGridCountMax; tofIndex++) {
						val = sbuff.get();
						val &= 0x7FFFFFFF;
						fw.write(val + ";");

						x++;
						if (x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					fw.write("\n");
				}
			}
		} catch (IOException e) {
			// Wraps the failure so the overridden signature needs no throws clause.
			throw new RuntimeException(e);
		}

	}
}
