package fr.m2m.hal.fw.tools.tfm;

import fr.m2m.hal.fw.tools.IFwTools;
import fr.m2m.hal.settings.data.interfaces.ISalvoTFM;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Tools of a TFM firmware: TFM area sizing, time-of-flight tables in the firmware's layout and
 * digital gains.
 */
public interface IFwTFMTools extends IFwTools {

	ITFMAreaProperties computeTFMAreaProperties(double height, double width, double resolutionFactor);

	ITFMAreaProperties computeTFMAreaOptimizedProperties(double height, double width, double step);

	ITFMAreaProperties computeTFMAreaProperties(int countOfTofX, int countOfTofZ, int countOfTofMax);

	int getCountOfPixelForImage(int countOfTof);

	/**
	 * @return the table of time of flights (doubles in µs, grid after grid) as sample indices
	 *         (int16) in the firmware's grid layout
	 */
	ByteBuffer convertCivaTofToFWTof(ByteBuffer civaTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);

	ITFMDigitalGains computeTFMDigitalGains(double gainAna, double digitalGain1, double digitalGain2, boolean boostEnabled, boolean isPCI);

	void exportCivaTofToCSV(File csvFile, ByteBuffer civaTof, ISalvoTFM salvo);

	void exportFwTofToCSV(File csvFile, ByteBuffer fwTof, int tofGridCountMax, int tofPerGridCountMax, ISalvoTFM salvo);
}
