package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A default calibration table read from a file holding one short value per line; blank lines are
 * skipped.
 */
public class DefaultCalibrationValuesShort {

	private final short[] data;

	public DefaultCalibrationValuesShort(final File file) {
		try {
			final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
			lines.removeIf(line -> line.trim().isEmpty());
			data = new short[lines.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = Short.parseShort(lines.get(i).trim());
			}
		} catch (final IOException | NumberFormatException e) {
			throw new HALInternalException("Cannot read default calibration table <" + file + ">", e);
		}
	}

	public short[] getData() {
		return data;
	}
}
