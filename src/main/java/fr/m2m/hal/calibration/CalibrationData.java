package fr.m2m.hal.calibration;

/**
 * A calibration table with its axes: entry i is the value for x = xMin + i * xStep, and values run
 * from yMin to yMax by yStep.
 */
public class CalibrationData implements ICalibrationData {

    public final boolean hasCalibration;
    public final String name;
    public final CalibrationDataType type;
    public final double xMin;
    public final double xMax;
    public final double xStep;
    public final double yMin;
    public final double yMax;
    public final double yStep;
    private final short[] table;

    public CalibrationData(final boolean hasCalibration, final String name, final CalibrationDataType type,
            final double xMin, final double xMax, final double xStep,
            final double yMin, final double yMax, final double yStep, final short[] table) {
        this.hasCalibration = hasCalibration;
        this.name = name;
        this.type = type;
        this.xMin = xMin;
        this.xMax = xMax;
        this.xStep = xStep;
        this.yMin = yMin;
        this.yMax = yMax;
        this.yStep = yStep;
        this.table = table;
    }

    @Override
    public double[] getData() {
        final double[] data = new double[this.table.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = this.table[i];
        }
        return data;
    }

    /**
     * Rounds each value to the nearest short.
     */
    public static short[] toArrayOfShort(final double[] data) {
        final short[] table = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            table[i] = (short) Math.round(data[i]);
        }
        return table;
    }
}
