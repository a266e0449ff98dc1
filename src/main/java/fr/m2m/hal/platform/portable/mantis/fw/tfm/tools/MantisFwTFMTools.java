package fr.m2m.hal.platform.portable.mantis.fw.tfm.tools;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.TFMAreaProperties;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Mantis TFM hardware tools methods.
 * See. AGekkoGenericFwTFMTools
 */
public class MantisFwTFMTools extends AGekkoGenericFwTFMTools {

	/**
	 * Default constructor
	 * @param fwProperties - FW TFM properties
	 * @param tools - platform tools
	 */
	public MantisFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools tools) {
		super(fwProperties, tools);
	}
	
	/**
	 * See AGekkoGenericFwTFMTools.computeTFMAreaProperties
	 */
	@Override
	public ITFMAreaProperties computeTFMAreaProperties(final double height, final double width, final double resolutionFactor) {
		// Count of available TOFs is limited in  FW
		int tofCountMax = this.getFwProperties().getTFMTofCountMax();
		// The requested ToF count is the resolution factor times 1024, rounded to nearest, then
		// capped at the firmware maximum; e.g. 0.5 gives 512 unless the maximum is lower.
		int expectedTofCount = (int) Math.round(resolutionFactor * REFERENCE_TOF_COUNT);
		if (expectedTofCount > tofCountMax) {
			expectedTofCount = tofCountMax;
		}

		/* 
		 * Solve Tof_X^2 + (width/height - 1)*Tof_X - (width/height)*expectedTofCount = 0
		 * to get the count of ToFs along X for the expected ToF count.
		 */
		SecondDegreResolver sdr = new SecondDegreResolver(1.0, width/height - 1.0, -(width/height) * expectedTofCount);
		
		// Get deduced ToF X bigger valid value
		/* CHECKSTYLE: IgnoreLineLength OFF */
		int tofX;
		// The constant term is negative for a positive count, so the roots have opposite signs and
		// the larger one is the positive ToF X count. E.g. width/height = 2 and 512 ToFs gives x^2
		// + x - 1024 = 0, x ≈ 31.5, so tofX = 31 and tofZ = 512 / 31 = 16.
		if (sdr.getCountOfRealSolution() == 1) {
			// The cast truncates toward zero, so the product tofX * tofZ never exceeds the
			// expected count.
			tofX = (int) sdr.getX1();
		} else if (sdr.getCountOfRealSolution() == 2) {
			tofX = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1() : sdr.getX2());
		} else {
			// Thrown when the equation has no real root, so no ToF X count can be derived.
			throw new HALInternalException("Can not find count of TOF X !");
		}
		/* CHECKSTYLE: IgnoreLineLength ON */
		
		// Deduce ToF Z value
		int tofZ = expectedTofCount / tofX;

		// Count of pixels
		int pixelX = getCountOfPixel(tofX);
		int pixelZ = getCountOfPixel(tofZ);
		
		return new TFMAreaProperties(tofX, tofZ, pixelX, pixelZ, this.getFwProperties().getTFMTofCountMax());
	}

	/**
	 * See AGekkoGenericFwTFMTools.computeTFMAreaOptimizedProperties
	 */
	@Override
	public ITFMAreaProperties computeTFMAreaOptimizedProperties(final double height, final double width, final double step) {

		// Optimization to process on pixel count
		//CHECKSTYLE:OFF 
		int tfmPixelCountMin = computeTFMPixelCountMin();
		final double MANTIS_PIXELS_PER_CM = 8.0;
		// Each axis needs ceil(size / step) pixels, and every 8 pixels need one more ToF. E.g.
		// width 100 and step 0.5 give 200 pixels and ceil(199 / 8 + 1) = 26 ToFs along X.
		final int pixelXCountExpected = (int) (Math.ceil(width / step));
		final int pixelZCountExpected = (int) (Math.ceil(height / step));
		//Ceil((pixelX(ou Z) CountExpected-1)/Pixels per cm)+1=tofX(ou tofZ)Count
		int tofXCount = (int) (Math.ceil(((pixelXCountExpected - 1) / MANTIS_PIXELS_PER_CM) + 1));
		int tofZCount = (int) (Math.ceil(((pixelZCountExpected - 1) / MANTIS_PIXELS_PER_CM) + 1));
		int pixelXCount = this.getCountOfPixel(tofXCount);
		int pixelZCount = this.getCountOfPixel(tofZCount);
		ITFMAreaProperties area = new TFMAreaProperties(tofXCount, tofZCount, pixelXCount, pixelZCount, this.getFwProperties().getTFMTofCountMax());

		// Ensure the pixel count reaches the minimum
		if (area.getPixelX()*area.getPixelZ() < tfmPixelCountMin) {
			// The first layout is kept unless its pixel total is below the firmware minimum.
			// Otherwise the X/Z split is recomputed from that minimum.
			double pixelXMin = computeTofXMax(height, width, tfmPixelCountMin);
			double pixelZMin = tfmPixelCountMin / pixelXMin;
			// Adding 1.5 before the int cast rounds (pixels - 1) / 8 + 1 to the nearest ToF count
			// instead of truncating it.
			tofXCount = (int)((pixelXMin - 1) / MANTIS_PIXELS_PER_CM + 1.5);
			tofZCount = (int)((pixelZMin - 1) / MANTIS_PIXELS_PER_CM + 1.5);
			area = computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
		}
		//CHECKSTYLE:ON 

		return area;
	}
	
	//CHECKSTYLE:OFF 
	/**
	 * Convert civa transmission TOF grids in to FW transmission TOF
	 * @param fwShortTof - destination table
	 * @param civaDoubleTof - source table
	 * @param tofPerGridCountMax - max count of TOF 
	 * @param salvo - associated salvo data
	 */
	@Override
	protected void convertCivaTofToFWTofE(ShortBuffer fwShortTof, DoubleBuffer civaDoubleTof, int tofPerGridCountMax, ISalvoTFM salvo) {  

		// Odd grid sizes are rejected before either buffer is moved.
		if (tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}
	
		// Get sampling frequency
		double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();

		// Init civa encode tab
		int tofXCount = salvo.getTofXCount();
		// The salvo's Y count is used as the Z dimension of each grid.
		int tofZCount = salvo.getTofYCount();

		// Select each TOF groups with using one transmit group per grid
		int tofPerGridCount = tofXCount * tofZCount;
		
		// Set used by  grids in order to not take care of multiple emissions and receptions
		Set<Integer> processedGridIndices;
		
		// Conversion des séquences d'émission
		processedGridIndices = new HashSet<>();
		int timeslotCount = salvo.getTimeslotCount();
		for (int timeslotIndex = 0; timeslotIndex < timeslotCount; timeslotIndex++) {
			ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
			int gridIndex = timeslot.getEmissionTofGridIndex();
			// A grid shared by several timeslots is converted only once, at its first use.
			if (! processedGridIndices.contains(gridIndex)) {
		
				// The destination stride is the firmware maximum, while the source stride is the
				// real X*Z size. E.g. grid 3 with a maximum of 1024 and a 600-ToF grid starts at
				// 3072 in the firmware table and at 1800 in the source.
				fwShortTof.position(timeslot.getEmissionTofGridIndex() * tofPerGridCountMax);
				civaDoubleTof.position(timeslot.getEmissionTofGridIndex() * tofPerGridCount);
				putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, tofPerGridCount);
				processedGridIndices.add(gridIndex);
			}
		}
	}
	
	/**
	 * Convert reception grids into FW reception channel TOFs
	 * @param fwShortTof - destination table
	 * @param civaDoubleTof - source table
	 * @param tofPerGridCountMax - max count of TOF 
	 * @param salvo - associated salvo data
	 */
	@Override
	protected void convertCivaTofToFWTofR(ShortBuffer fwShortTof, DoubleBuffer civaDoubleTof, int tofPerGridCountMax, ISalvoTFM salvo) {  

		if (tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}

		// Get sampling frequency
		double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();

		// Init civa encode tab
		int tofXCount = salvo.getTofXCount();
		int tofZCount = salvo.getTofYCount();

		// Select each TOF groups with using one transmit group per grid
		int tofPerGridCount = tofXCount * tofZCount;

		// Set used by  grids in order to not take care of multiple emissions and receptions
		Set<Integer> processedChannels;
				
		// Conversion des séquences de réception
		processedChannels = new HashSet<>();
		for (int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); timeslotIndex++) {
			ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
			for (Integer activeChannel : timeslot.getReceptionActiveChannels()) {
				int channel = activeChannel;
				// Each channel is converted only from the first timeslot where it is active. Later
				// timeslots' grid index and delay for that channel are not applied.
				if (! processedChannels.contains(channel)) {
					// The destination slot is chosen by the mapped hardware channel, while the
					// source grid is the one this timeslot assigns to the logical channel.
					fwShortTof.position(salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax);
					civaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount);
					putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, tofPerGridCount, timeslot.getReceptionDelay(channel));
					processedChannels.add(channel);
				}
			}
		}
	}
	//CHECKSTYLE:ON 

	/**
	 * Export a Fw TOF tab into a file (for debug purpose)
	 * @param csvFile - csv file toe export tof data
	 * @param fwTof - FW TOFs tabs, each row (2nd dimension) is a transmitter tab
	 * @param tofGridCountMax - count of TOF grid
	 * @param tofPerGridCountMax - count of sampling per TOF grid
	 * @param salvo - associated salvo parameters
	 */
	@Override
	public void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo) {
		try {
			try (FileWriter fw = new FileWriter(csvFile)) {

				int tofXCount = salvo.getTofXCount();
				
				// Rewinding makes the short view start at the first ToF. Setting native order also
				// changes the byte order of the caller's buffer.
				fwTof.rewind();
				fwTof.order(ByteOrder.nativeOrder());
				ShortBuffer sbuff = fwTof.asShortBuffer();
				for (int iElt = 0; iElt < tofGridCountMax; iElt++) {

					fw.write("Channel #:;" + String.valueOf(iElt) + "\n" );

					int x = 0;
					for (int iTof = 0; iTof < tofPerGridCountMax; iTof++) {
						int val = sbuff.get();
						val = val & 0x7FFFFFFF;
						fw.write(val + ";");
						x++;
						// A line break is written after every tofXCount values, so each grid
						// prints as rows along X. A trailing partial row is closed by the blank
						// line that ends the channel block.
						if (x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}

					fw.write("\n");
				}
			}
		} catch (IOException e) {
			// IOException is rethrown unchecked because the overridden signature declares none.
			throw new RuntimeException(e);
		}
	}

}
