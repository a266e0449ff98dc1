/*
 * Shared TFM firmware helpers that size the imaging area, turn CIVA time-of-flight grids into
 * firmware sample tables, split digital gain and dump both tables to CSV. Sizing maps TOF node
 * counts to pixels at 8 pixels per node step and splits Z into two overlapping bands, Za and Zb.
 * The conversion then writes these bands as the two halves of each firmware grid slot.
 * Dimension-based sizing goes through computeTofXMax and ends in computeTFMAreaPropertiesInternal,
 * and the conversion writes an emission section, when emission and reception tables differ, before
 * the reception one.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.cea.impact.core.utils.SecondDegreResolver;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.tools.AGekkoGenericFwGenericTools;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.ITimeslotTFM;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public abstract class AGekkoGenericFwTFMTools extends AGekkoGenericFwGenericTools implements IFwTFMTools {

	/**
	 * Base TOF count scaled by a resolution factor, e.g. factor 0.5 gives 512 expected TOF.
	 */
	protected static final int REFERENCE_TOF_COUNT = 1024;
	
	//=======================================================================================================================================//
	// Variables
	//=======================================================================================================================================//

	private final IGekkoFwTFMProperties fwProperties;

	//=======================================================================================================================================//
	// Constructors
	//=======================================================================================================================================//
	
	protected AGekkoGenericFwTFMTools(final IGekkoFwTFMProperties fwProperties, final IPlatformTools platformTools) {
		super(platformTools);
		
		// Assignation des paramétres fw
		this.fwProperties = fwProperties;
	}
	
	//=======================================================================================================================================//
	// Protected methods
	//=======================================================================================================================================//
	
	protected int computeTFMPixelCountMin() {
		// Smallest resolution factor in the firmware list; with an empty list it stays at
		// Double.MAX_VALUE.
		double tfmResolutionFactorMin = Double.MAX_VALUE;
		for(final double d : this.fwProperties.getTFMResolutionFactorList()) {
			if(d < tfmResolutionFactorMin) {
				tfmResolutionFactorMin = d;
			}
		}
		
		// Treats the minimum as a square grid: factor 0.25 gives sqrt(256) = 16 nodes per side,
		// 121 pixels per side, 14641 pixels.
		final int tofMin = (int) Math.sqrt(tfmResolutionFactorMin * REFERENCE_TOF_COUNT);
		final int pixelMin = getCountOfPixel(tofMin);
		return pixelMin * pixelMin;
	}
	
	protected IGekkoFwTFMProperties getFwProperties() {
		return this.fwProperties;
	}

	/**
	 * Returns the X node count that makes the X/Z split follow the width/height ratio, since x² =
	 * (width/height)·count gives x / (count/x) = width/height; height 20, width 20 and count 256
	 * give 16.
	 */
	protected static int computeTofXMax(final double height, final double width, int expectedTofCount) {
		//
		// Le nombre de TOF en X est la plus grande racine de :
		// x² - (width / height) * expectedTofCount = 0
		// 
		final SecondDegreResolver sdr = new SecondDegreResolver(
				1,
				0,
				-(width / height) * expectedTofCount
		);
		
		//
		// Recherche de la solution positive
		//
		final int tofXCount;
		if(sdr.getCountOfRealSolution() == 1) {
			tofXCount = (int) sdr.getX1();
		} else if(sdr.getCountOfRealSolution() == 2) {
			tofXCount = (int) (sdr.getX1() > sdr.getX2() ? sdr.getX1() : sdr.getX2());
		} else {
			throw new HALInternalException("Can not find count of TOF X !");
		}
		
		// Keeps at least 2 nodes on each axis: width 100, height 10 and count 20 give 14, cut to
		// 10.
		if(tofXCount > (expectedTofCount / 2)) {
			return expectedTofCount / 2;
		} else if(tofXCount < 2) {
			return 2;
		} else {
			return tofXCount;
		}
	}
	
	//=======================================================================================================================================//
	// Public methods
	//=======================================================================================================================================//

	@Override
	public ITFMAreaProperties computeTFMAreaProperties(final double height, final double width, final double resolutionFactor) {
		// Works on half the height and half the expected count because Z is later built from two
		// bands; max 2048, factor 0.5, height 40 and width 20 give 512 expected, 256 per half, 16
		// in X, 16 in Za and so 32 in Z.
		final int tofCountMax = this.getFwProperties().getTFMTofCountMax();
		
		// Determiner le nombre théorique de TOF
		int expectedTofCount = (int) Math.round(REFERENCE_TOF_COUNT * resolutionFactor);
		if(expectedTofCount > tofCountMax) {
			expectedTofCount = tofCountMax;
		}
		
		final int halfExpectedTofCount = expectedTofCount / 2;
		final double halfHeight = height / 2.0;
		
		final int tofXCount = computeTofXMax(halfHeight, width, halfExpectedTofCount);
		int tofZaCount = halfExpectedTofCount / tofXCount;
		// Drops one Za row when X·(Za+1), the size of the Zb band for an even Z, would exceed half
		// the firmware maximum, since each firmware slot gives half its entries to each band.
		if((tofXCount * tofZaCount) > ((this.getFwProperties().getTFMTofCountMax() / 2) - tofXCount)) {
			--tofZaCount;
		}
		final int tofZCount = tofZaCount * 2;
		
		return this.computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
	}
	
	/**
	 * Picks node counts so pixel spacing is about step: width 40 and step 0.5 give 80 pixels,
	 * ceil(1 + 79/8) = 11 nodes. Below the minimum pixel count, the minimum is split between X and
	 * Z by the width/height ratio through computeTofXMax. Each pixel count is then turned back
	 * into nodes rounded to nearest, the 1.5 being one node plus 0.5.
	 */
	@Override
	public ITFMAreaProperties computeTFMAreaOptimizedProperties(final double height, final double width, final double step) {
		// Détermine le nombre de pixels minimal qu'il faut obtenir
		final int tfmPixelCountMin = this.computeTFMPixelCountMin();
		// Détermine le nombre de pixels en X et en Z
		final double pixelXCountExpected = width / step;
		final double pixelZCountExpected = height / step;
		
		int tofXCount = (int) Math.ceil(1.0d + ((pixelXCountExpected - 1.0d) / 8.0d));
		int tofZCount = (int) Math.ceil(1.0d + ((pixelZCountExpected - 1.0d) / 8.0d));
		
		ITFMAreaProperties area = this.computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
		
		if(area.getPixelX() * area.getPixelZ() < tfmPixelCountMin) {
			final double pixelXMin = computeTofXMax(height, width, tfmPixelCountMin);
			final double pixelZMin = tfmPixelCountMin / pixelXMin;
			
			tofXCount = (int) (((pixelXMin - 1.0d) / 8.0d) + 1.5);
			tofZCount = (int) (((pixelZMin - 1.0d) / 8.0d) + 1.5);
			
			area = this.computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
		}
		
		return area;
	}
	
	/**
	 * Each step between two nodes spans 8 pixels with end pixels shared, e.g. 3 nodes give 17
	 * pixels.
	 */
	protected static int getCountOfPixel(final int countOfTof) {
		return (8 * (countOfTof - 1)) + 1;
	}
	
	/**
	 * Inverse with integer division, so both 17 and 20 pixels give 3 nodes.
	 */
	protected static int getCountOfTof(final int countOfPixel) {
		return ((countOfPixel - 1) / 8) + 1;
	}

	@Override
	public int getCountOfPixelForImage(final int countOfTof) {
		// Assumes a square grid: 100 TOF give 10 per side, 73 pixels per side, 5329 pixels; a
		// non-square count is truncated by the square root.
		final int tofX = (int) Math.sqrt(countOfTof);
		final int pixelX = (8 * (tofX - 1)) + 1;
		return pixelX * pixelX;
	}

	@Override
	public ITFMAreaPropertiesInternal computeTFMAreaProperties(final int countOfTofX, final int countOfTofZ, final int countOfTofMax) {
		return computeTFMAreaPropertiesInternal(countOfTofX, countOfTofZ, countOfTofMax);
	}
	
	/**
	 * Za and Zb always total Z + 1 because the bands share one row: Z = 8 gives 4 and 5, Z = 7
	 * gives 4 and 4. The shared pixel row is counted once, so Z = 8 gives 25 + 33 - 1 = 57 pixels,
	 * matching getCountOfPixel(8).
	 */
	public static ITFMAreaPropertiesInternal computeTFMAreaPropertiesInternal(final int countOfTofX, final int countOfTofZ, final int countOfTofMax) {
		final int tofZaCount, tofZbCount;
		if(countOfTofZ % 2 != 0) { // Nombre de TOF sur Z impair
			tofZbCount = tofZaCount = (countOfTofZ + 1) / 2;
		} else { // Nombre de Tof sur Z pair
			tofZaCount = countOfTofZ / 2;
			tofZbCount = tofZaCount + 1;
		}
		
		final int pixelZaCount = getCountOfPixel(tofZaCount); 
		final int pixelZbCount = getCountOfPixel(tofZbCount);
		
		final int pixelXCount = getCountOfPixel(countOfTofX);
		final int pixelZCount = pixelZaCount + pixelZbCount - 1;
		
		return new TFMAreaPropertiesInternal(countOfTofX, countOfTofZ, pixelXCount, pixelZCount, tofZaCount, tofZbCount, pixelZaCount, pixelZbCount, countOfTofMax);
	}

	@Override
	public ByteBuffer convertCivaTofToFWTof(final ByteBuffer civaTof,
											  final int tofGridCountMax, final int tofPerGridCountMax,
											  final ISalvoTFM salvo) {
		
		// clear resets position and limit so the double view covers the whole CIVA buffer whatever
		// was read before.
		civaTof.clear();
		DoubleBuffer civaDoubleTof = civaTof.asDoubleBuffer();
		
		int fwTofSize = tofGridCountMax * tofPerGridCountMax * 2;
		// Two bytes per firmware entry; a second section of the same size holds reception when
		// emission and reception tables differ.
		ByteBuffer fwTof = ByteBuffer.allocate(salvo.isTofERIdentical() ? fwTofSize : 2 * fwTofSize);
		fwTof.order(ByteOrder.nativeOrder());
		
		while(fwTof.hasRemaining()) {
			fwTof.put((byte) 0);
		}
		// The limit confines the short view made next to the first section; that view takes the
		// native order set above.
		fwTof.limit(fwTofSize);
		fwTof.position(0);
		
		ShortBuffer fwShortTof = fwTof.asShortBuffer();
		
		if(salvo.isTofERIdentical() == false) {
			convertCivaTofToFWTofE(fwShortTof, civaDoubleTof, tofPerGridCountMax, salvo);
			fwTof.limit(2 * fwTofSize);
			fwTof.position(fwTofSize);
			fwShortTof = fwTof.asShortBuffer();
		}
		
		convertCivaTofToFWTofR(fwShortTof, civaDoubleTof, tofPerGridCountMax, salvo);
		
		// Returned with position 0 and limit at capacity so both sections are visible.
		fwTof.clear();
		return fwTof;
	}
	
	/**
	 * Writes each emission grid used by a timeslot once, in slot gridIndex of tofPerGridCountMax
	 * entries. The first half gets the Za band from the start of the CIVA grid, and the second
	 * half the Zb band from CIVA row Za - 1, which both bands share. X 16 and Z 32 give 256
	 * entries from index 0, then 272 from index 240. The even check keeps both halves equal.
	 */
	protected void convertCivaTofToFWTofE(final ShortBuffer fwShortTof, final DoubleBuffer civaDoubleTof, final int tofPerGridCountMax, final ISalvoTFM salvo) {
		if(tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}
		
		final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		final int tofXCount = salvo.getTofXCount();
		final int tofZCount = salvo.getTofYCount();
		final int tofPerGridCount = tofXCount * tofZCount;
		final Set<Integer> processedGridIndices = new HashSet<>();
		
		for(int timeslotIndex = 0, timeslotCount = salvo.getTimeslotCount(); timeslotIndex < timeslotCount; ++timeslotIndex) {
			final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
			final int gridIndex = timeslot.getEmissionTofGridIndex();
			if(processedGridIndices.contains(gridIndex) == false) {
				final ITFMAreaPropertiesInternal areaPropertiesInternal = this.computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
				fwShortTof.position(gridIndex * tofPerGridCountMax);
				civaDoubleTof.position(gridIndex * tofPerGridCount);
				putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX());
				fwShortTof.position(gridIndex * tofPerGridCountMax + (tofPerGridCountMax / 2));
				civaDoubleTof.position(gridIndex * tofPerGridCount + ((areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX()));
				putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX());
				processedGridIndices.add(gridIndex);
			}
		}
	}
	
	/**
	 * Same two-band layout per reception channel, but the slot is the channel's mapped real index
	 * and the CIVA grid is the one the timeslot assigns to that channel. The channel's reception
	 * delay is added to each TOF. A channel active in several timeslots is written once, with the
	 * grid and delay of the first timeslot listing it.
	 */
	protected void convertCivaTofToFWTofR(final ShortBuffer fwShortTof, final DoubleBuffer civaDoubleTof, final int tofPerGridCountMax, final ISalvoTFM salvo) {
		if(tofPerGridCountMax % 2 != 0) {
			throw new HALInternalException("Invalid TOF count max (must be %2)");
		}
		
		final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
		final int tofXCount = salvo.getTofXCount();
		final int tofZCount = salvo.getTofYCount();
		final int tofPerGridCount = tofXCount * tofZCount;
		final Set<Integer> processedChannels = new HashSet<>();
		
		for(int timeslotIndex = 0; timeslotIndex < salvo.getTimeslotCount(); ++timeslotIndex) {
			final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
			for(final int channel : timeslot.getReceptionActiveChannels()) {
				if(processedChannels.contains(channel) == false) {
					final ITFMAreaPropertiesInternal areaPropertiesInternal = this.computeTFMAreaProperties(tofXCount, tofZCount, this.getFwProperties().getTFMTofCountMax());
					
					fwShortTof.position(salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax);
					civaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount);
					putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZa() * areaPropertiesInternal.getTofX(), timeslot.getReceptionDelay(channel));
					
					fwShortTof.position(salvo.getTransducerReception().getChannelMapping(channel) * tofPerGridCountMax + (tofPerGridCountMax / 2));
					civaDoubleTof.position(timeslot.getReceptionTofGridIndex(channel) * tofPerGridCount + ((areaPropertiesInternal.getTofZa() - 1) * areaPropertiesInternal.getTofX() ));
					putFwTof(samplingFrequency, fwShortTof, civaDoubleTof, areaPropertiesInternal.getTofZb() * areaPropertiesInternal.getTofX(), timeslot.getReceptionDelay(channel));
					
					processedChannels.add(channel);
				}
			}
		}
	}
	
	protected static void putFwTof(final double samplingFrequency, final ShortBuffer sFwTof, final DoubleBuffer dBuff, final int tofCount) {
		putFwTof(samplingFrequency, sFwTof, dBuff, tofCount, 0.0);
	}
	
	/**
	 * Sample index is (tof + offset) · samplingFrequency rounded to nearest, e.g. tof 1.0, offset
	 * 0.25, frequency 10 give 13; a zero or negative TOF becomes -1 and ignores the offset. Both
	 * buffers advance by tofCount.
	 */
	protected static void putFwTof(final double samplingFrequency, final ShortBuffer sFwTof, final DoubleBuffer dBuff, final int tofCount, final double tofOffset) {
		for(int tofIndex = 0; tofIndex < tofCount; ++tofIndex) {
			final double tof = dBuff.get();
			final short iEchNum;
			if(tof > 0.0) {
				iEchNum = (short) ((((tof + tofOffset) * samplingFrequency) + 0.5));
			} else {
				iEchNum = -1;
			}
						
			sFwTof.put(iEchNum);
		}
	}

	/**
	 * With the RSB improvement flag set, the offset is the first PA offset below the first
	 * threshold and the second at or above it; otherwise zero.
	 */
	private double getGainNumOffset(final double gainAna){
		final double offsetNum;
		if(this.fwProperties.useAnalogicGainRSBImprovement()){
			if(gainAna < this.fwProperties.getAnalogicGainPAThreshold1())
				offsetNum = this.fwProperties.getAnalogicGainPAOffset1();
			else 
				offsetNum = this.fwProperties.getAnalogicGainPAOffset2();
		} else {
			offsetNum = 0;
		}
		return offsetNum;
	}

	/**
	 * Sums both gains, the firmware offset and 12 dB of boost into one target, then splits it
	 * between the IP scale factor, whose headroom in dB is 20·log10(max / 0 dB value), and a
	 * post-processing gain.
	 */
	@Override
	public TFMDigitalGains computeTFMDigitalGains(final double gainAna, final double digitalGain1, final double digitalGain2, final boolean boostEnabled, final boolean isPCI) {
		final double digitalGainOffet = this.getFwProperties().getTFMGainNum1Offset() + getGainNumOffset(gainAna);
		
		final double digitalBoostGain = (boostEnabled == true) ? 12.0 : 0.0;

		final double digitalGainConsign = digitalGain1 + digitalGain2 + digitalGainOffet + digitalBoostGain ; 
		
		final double scaleAdjustdB;
		double postProcessingGain;
		/* On augmente vers le maximum quasiment tout le temps sauf lorsque l'on a pas besoin 
		 * d'excéder le scaleFactor max de l'IP, on se rabat alors sur l'utilisation du gain numérique posteriori
		*/
		final double scaleAdjustMaxdB = 20. * Math.log10(((double) this.getFwProperties().getTFMDataScaleFactorMaxValue() / (double) this.getFwProperties().getTFMDataScaleFactor0dBValue()));
		
		// In PCI mode the scale sits 2 dB under its maximum and post-processing carries only the
		// boost, whatever the target.
		if(isPCI == true) {
			scaleAdjustdB =  scaleAdjustMaxdB - 2.0; 
			postProcessingGain = (boostEnabled == true) ? 12.0 : 0.0;
		} else {
			double scaleAdjust = 0.;
			postProcessingGain = digitalGainConsign;
			// Outside PCI the scale absorbs the target up to its maximum and the rest goes to
			// post-processing: with a 20 dB maximum, 15 dB gives 15 and 0, and 26 dB gives 20 and
			// 6; a target of 0 or less stays whole in post-processing.
			if(digitalGainConsign > 0.0) {
				if(digitalGainConsign <= (scaleAdjustMaxdB)) {
					scaleAdjust += digitalGainConsign;
					postProcessingGain = 0;
				} else {
					scaleAdjust += scaleAdjustMaxdB;
					postProcessingGain = digitalGainConsign - (scaleAdjustMaxdB);
				}
			} 
			scaleAdjustdB = scaleAdjust;
		}
		
		return new TFMDigitalGains(postProcessingGain, scaleAdjustdB); 
	}
	
	/**
	 * Writes every grid from the buffer start, one row of X values per line with up to two
	 * decimals and a blank line after each grid; a length that is not a whole number of grids ends
	 * in a BufferUnderflowException.
	 */
	@Override
	public void exportCivaTofToCSV(final File csvFile, final ByteBuffer civaTof, final ISalvoTFM salvo) {
		final DecimalFormat fmt = new DecimalFormat("0.##");
		try(final FileWriter fw = new FileWriter(csvFile)) {
			final int tofXCount = salvo.getTofXCount();
			final int tofZCount = salvo.getTofYCount();
			final int tofPerGridCount = tofXCount * tofZCount;

			civaTof.rewind();
			DoubleBuffer dBuff = civaTof.asDoubleBuffer();
			for(int tofGridIndex = 0; dBuff.hasRemaining();){
				fw.write(("Grid #:;" + (tofGridIndex++) + "\n"));
				for(int x = 0, tofIndex = 0; tofIndex < tofPerGridCount; ) {
					final double tof = dBuff.get();
					fw.write((fmt.format(tof) + ";"));
					++tofIndex;
					if(++x >= tofXCount) {
						x = 0;
						fw.write("\n");
					}
				}
				fw.write("\n");
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Reads from the buffer's current position, one section or two when emission and reception
	 * differ, each with tofGridCountMax slots printed as the Za half then the Zb half. Masking
	 * with 0x7FFFFFFF prints the -1 markers as 2147483647.
	 */
	@Override
	public void exportFwTofToCSV(final File csvFile, final ByteBuffer fwTof, final int tofGridCountMax, final int tofPerGridCountMax, final ISalvoTFM salvo) {
		try(final FileWriter fw = new FileWriter(csvFile)) {
			final int tofXCount = salvo.getTofXCount();
			ShortBuffer sbuff = fwTof.asShortBuffer();
			for(int i = 0, n = salvo.isTofERIdentical() ? 1 : 2; i < n; ++i) {
				for(int gridIndex = 0; gridIndex < tofGridCountMax; ++gridIndex) {
					fw.write(("Channel #:;" + gridIndex + "\n"));
					for(int x = 0, tofIndex = 0; tofIndex < tofPerGridCountMax / 2; ) {
						int val = sbuff.get();
						val &= 0x7FFFFFFF;
						fw.write((val + ";"));
						++tofIndex;
						if(++x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					fw.write("\n");
					for(int x = 0, tofIndex = tofPerGridCountMax / 2; tofIndex < tofPerGridCountMax; ) {
						int val = sbuff.get();
						val &= 0x7FFFFFFF;
						fw.write((val + ";"));
						++tofIndex;
						if(++x >= tofXCount) {
							x = 0;
							fw.write("\n");
						}
					}
					fw.write("\n");
				}
			}
			
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		
	}
}
