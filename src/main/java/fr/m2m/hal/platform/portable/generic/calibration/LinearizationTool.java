/*
 * Converts values through a lookup table of shorts whose entry k stands for the value k*tableStep,
 * scaled by precision. It can also rebuild that table from measured data by interpolating back
 * against a neutral table read from a file. getValueLinearized interpolates between neighbouring
 * entries and rounds to 1/precision. linearizeTablePA and linearizeTableConv replace the stored
 * table, so later getValueLinearized calls use the new one. The double[] constructor leaves the
 * short table null, so getValueLinearized needs the short constructor or a linearizeTable call
 * first.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.maths.MathUtil;

import java.io.File;

public class LinearizationTool {

	private short[] calibrationTable = null;
	private final double[] calTable;
	private final double precision;
	private final double tableStep;
	
	/**
	 * Demo with step 1 and precision 1. Value 2.5 falls between entries 8 and 10 and gives 9.
	 * Value 5 and above overflows the table, giving 30 plus a remainder of value-5.
	 */
	public static void main(String[] args) {
		short[] calibrationTable = {3, 4, 8, 10, 15, 30};
		LinearizationTool lt = new LinearizationTool(calibrationTable, 1, 1);
		double[] cacheResult = null;
		for (double value = 0; value < 6; value += 0.5) {
			cacheResult = lt.getValueLinearized(value, cacheResult);
			LogSettings.printLn("value = " + value + "  Linearized: value = " + cacheResult[0] + "  + " + cacheResult[1]);
		}
	}
	
	public LinearizationTool(short[] calibrationTable, double tableStep, double precision) {
		super();
		this.calTable = null;
		this.precision = precision;
		this.tableStep = tableStep;
		this.calibrationTable = calibrationTable;
	}
	
	public LinearizationTool(double[] calTable, double tableStep, double precision) {
		super();
		this.precision = precision;
		this.tableStep = tableStep;
		this.calTable = calTable;
	}

	public short[] getCalibrationTable() {
		return calibrationTable;
	}

	/**
	 * Returns {corrected value, part of the value beyond the table}. cacheResult is filled in
	 * place when it is non-null, which avoids an allocation on each call.
	 */
	public double[] getValueLinearized(double value, double[] cacheResult) {
		
		final int idxMin = (int)(value / tableStep);
		final int idxMax = idxMin + 1;
		if(null == cacheResult) {
			cacheResult = new double[2];
		}
		double valueCorP = 0;
		double min = idxMin * tableStep;
		double max = idxMax * tableStep;
		// When the upper neighbour lies past the end, the result clamps to the last entry and the
		// excess goes into element 1. With 6 entries and step 1, value 5.5 gives {30, 0.5}.
		if(idxMin >= calibrationTable.length || idxMax >= calibrationTable.length) {
			cacheResult[0] = calibrationTable[calibrationTable.length-1] / precision;
			cacheResult[1] = value - tableStep * (calibrationTable.length-1);
		}
		else {
			final double minCor = calibrationTable[idxMin] / precision;
			final double maxCor = calibrationTable[idxMax] / precision;
			double valueCor = ((value - min) / (max - min)) * (maxCor - minCor) + minCor;
			// Rounds to the nearest multiple of 1/precision; with precision 10, a result of 9.26
			// becomes 9.3.
			valueCorP = Math.round(valueCor * precision) / precision;
			cacheResult[0] = valueCorP;

			cacheResult[1] = 0;
		}

		return cacheResult;
	}
	
	/**
	 * Setpoints run from high to low. An amplifier step at the lnaThreshold entry splits the table
	 * into two parts: entries before the step are interpolated from the raw data, and entries
	 * after it from data shifted by the step and written tableOffset positions further on. The
	 * result is reversed into ascending order and stored.
	 */
	public short[] linearizeTablePA(double data[], double lnaThreshold, File neutralTable, boolean toggle) {
		DefaultCalibrationValuesShort defaultCalibrationPA = new DefaultCalibrationValuesShort(neutralTable);
		short[] dataNeutral = defaultCalibrationPA.getData();
		double consigneValue[] = new double[data.length];
		double neutral[] = new double [data.length];
		short linearizedTable[] = new short [data.length];
		short reversedTable[] = new short [data.length];
		short preOffsetTable[] = new short [data.length];
		// offset converts the threshold to an entry count; lnaValue is the measured jump between
		// the two entries around it. With 11 entries and offset 3, it is data[8]-data[7].
		int offset = (int) ((int)lnaThreshold * tableStep);
		double lnaValue = (data[data.length-offset] - data[data.length-(offset+1)]);
		int tableOffset = (int) Math.round(lnaValue * -1) * 10;
		double offsetConsigne[] = new double[data.length-tableOffset];
		double offsetData[] = new double[data.length];
		short postOffsetTable[] = new short [offsetConsigne.length];
		boolean isNeutral = true;
		
		for (int i = 0; i < data.length; i++) {
			consigneValue[i] = (data.length-1 - i) / tableStep;
			neutral[i] = dataNeutral[data.length -1 - i];
			offsetData[i] = data[i] + lnaValue;
			// If every measured point matches its setpoint within 0.01, the neutral table is
			// returned and stored unchanged.
			if(MathUtil.compare(data[i], consigneValue[i], 0.01) != 0) {
				isNeutral = false;
			}
		}
		if(!isNeutral) {
			for (int i = 0; i < offsetConsigne.length; i++) {
				offsetConsigne[i] = consigneValue[i] - tableOffset/10;
			}
			linearizedTable[0] = (short)(int) neutral[0];
			for (int i = 1; i < preOffsetTable.length-offset; i++) {
				preOffsetTable[i] = (short)(int)interpolate(data, neutral, consigneValue[i]);
				linearizedTable[i] = preOffsetTable[i];
			}
			for (int i = postOffsetTable.length-offset; i < postOffsetTable.length; i++) {
				postOffsetTable[i] = (short)(int)interpolate(offsetData, neutral, offsetConsigne[i]);
				linearizedTable[i + tableOffset] = postOffsetTable[i];
				
			}
			for (int i = 0; i < data.length; i++) {
				reversedTable[i] = linearizedTable[data.length -1 - i];
				System.out.println(reversedTable[i]);
			}
			calibrationTable = reversedTable;
			return reversedTable;
		}else {
			calibrationTable = dataNeutral;
			return dataNeutral;
		}
		
		
	}
	
	/**
	 * Works like linearizeTablePA but without the amplifier step: one interpolation over the whole
	 * range, then reversal into ascending order.
	 */
	public short[] linearizeTableConv(double data[], double lnaThreshold, File neutralTable, boolean toggle) {
		DefaultCalibrationValuesShort defaultCalibrationConv = new DefaultCalibrationValuesShort(neutralTable);
		short[] dataNeutral = defaultCalibrationConv.getData();
		
		
		double consigneValue[] = new double[data.length];
		short reversedTable[] = new short [data.length];
		
		double neutral[] = new double [data.length];
		short linearizedTable[] = new short [data.length];
		
		// Forces the lowest measured point to 0.0, which also changes the caller's array.
		data[data.length-1] = 0.0;
		
		boolean isNeutral = true;
		
		for (int i = 0; i < data.length; i++) {
			consigneValue[i] = (data.length-1 - i) / tableStep;
			neutral[i] = dataNeutral[data.length -1 - i];
			if(MathUtil.compare(data[i], consigneValue[i], 0.01) != 0) {
				isNeutral = false;
			}
		}
		if(!isNeutral) {
			linearizedTable[0] = (short)(int) neutral[0];
			for (int i = 1; i <= data.length-1; i++) {
				linearizedTable[i] = (short)(int)interpolate(data, neutral, consigneValue[i]);
			}
			for (int i = 0; i < data.length; i++) {
				reversedTable[i] = linearizedTable[data.length -1 - i];
			}
			calibrationTable = reversedTable;
			return reversedTable;
		}else {
			calibrationTable = dataNeutral;
			return dataNeutral;
		}
		
	}
	
	/**
	 * Expects x in descending order and finds the first i with x[i] >= xi >= x[i+1]. If none
	 * matches, j stays 0 and the first segment is extrapolated. A negative x[j+1] is treated as 0,
	 * and a flat y pair uses y[j+2] instead.
	 */
	public static double interpolate(double[] x, double[] y, double xi) {
		// Vérification des entrées
		if (x.length != y.length || x.length < 2) {
			throw new IllegalArgumentException("Les tableaux x et y doivent avoir la même taille et contenir au moins 2 points.");
		}

		// Trouver l'intervalle dans lequel xi se trouve
		int j = 0;
		for (int i = 0; i < x.length - 1; i++) {
			if(xi <= x[i]) {
				if(xi >= x[i + 1]) {
					j = i;
					break;
				}	
			}
		}
		if (j == -1) {
			throw new IllegalArgumentException("xi est en dehors de l'intervalle défini par x.");
		}
		// Interpolation linéaire
		double xj = x[j];
		double xj1 = 0;
		if(x[j + 1] >= 0) {
			xj1 = x[j + 1];
		}
		
		double yj = y[j];
		double yj1 = y[j + 1];
		if (yj == yj1) {
			yj1 = y[j + 2];
		}
		
		return yj + (yj1 - yj) * (xi - xj) / (xj1 - xj);
	}
}
