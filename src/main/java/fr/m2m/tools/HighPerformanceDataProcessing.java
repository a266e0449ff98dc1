package fr.m2m.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Post-processing of TFM images. Contexts are handles (above 0) into a table; 0 stands for no
 * context.
 * <p>
 * An image is X columns by Z rows (depth) of int16 amplitudes, row major: value(c, r) at
 * r * X + c. Each column is processed along its depth: high-pass FIR, FIR envelope
 * (sqrt(x^2 + (h * x)^2)), TCG (gain in dB of the column's curve at time r * dt), post-processing
 * gain (dB), then rounded and clipped to int16. The output blocks, each value block led by its
 * format code (1, int16), follow one another: pixels (bit 2 of the output mode), H echo (bit 0:
 * per column the highest magnitude, then its row index), V echo (bit 1: per row the highest
 * magnitude, then its column index).
 */
public final class HighPerformanceDataProcessing {

	private static final short FORMAT_INT16 = 1;
	private static final int MODE_H_ECHO = 1, MODE_V_ECHO = 2, MODE_PIXELS = 4;

	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static final Map<Long, Object> CONTEXTS = new ConcurrentHashMap<>();

	private static final class TCGContext {
		private int firstColumn;
		private double dt;
		private double[] gainOffsets;
		/** per curve: gain (dB), time from the first point, repeated */
		private double[][] points;
	}

	private static final class WorkingContext {
		private int pixelX;
		private int pixelZ;
		private int envelopeMode;
		private float[] envelopeCoefs;
		private int filterMode;
		private float[] highPassCoefs;
		private int outputMode;
		private double gainDb;
		private TCGContext tcg;
	}

	private HighPerformanceDataProcessing() {
	}

	private static long register(final Object context) {
		long handle = NEXT_HANDLE.getAndIncrement();
		CONTEXTS.put(handle, context);
		return handle;
	}

	private static <T> T get(final long handle, final Class<T> type) {
		Object context = CONTEXTS.get(handle);
		if (!type.isInstance(context)) {
			throw new IllegalArgumentException("No " + type.getSimpleName() + " " + handle);
		}
		return type.cast(context);
	}

	/**
	 * @param firstColumn first column the curves apply to; column firstColumn + i takes curve i,
	 *        the columns beyond the last curve take the last one
	 * @param curveCount curve count
	 * @param dt time between two rows (same unit as the curve times)
	 * @return TCG context handle
	 */
	public static long HPDP_CreateTCGContext(final int firstColumn, final int curveCount, final double dt) {
		TCGContext tcg = new TCGContext();
		tcg.firstColumn = firstColumn;
		tcg.dt = dt;
		tcg.gainOffsets = new double[curveCount];
		tcg.points = new double[curveCount][];
		return register(tcg);
	}

	/**
	 * @param points pointCount pairs of doubles (gain in dB, time from the first point), read
	 *        from index 0 whatever the position
	 */
	public static void HPDP_SetTCGContextCurve(final long tcgContext, final int curveIndex, final double gainOffset, final int pointCount,
			final ByteBuffer points) {
		TCGContext tcg = get(tcgContext, TCGContext.class);
		double[] curve = new double[2 * pointCount];
		for (int i = 0; i < curve.length; i++) {
			curve[i] = points.getDouble(8 * i);
		}
		tcg.gainOffsets[curveIndex] = gainOffset;
		tcg.points[curveIndex] = curve;
	}

	/**
	 * @param envelopeMode 0 off, 1 on
	 * @param envelopeAlgo 0 FIR (the only one)
	 * @param filterMode 0 off, 1 high-pass
	 * @param outputMode bit 0 H echo, bit 1 V echo, bit 2 pixels
	 * @param tcgContext TCG context handle, 0 for none
	 * @return working context handle
	 */
	public static long HPDP_CreateWorkingTFMContext(final int pixelX, final int pixelZ, final int envelopeMode, final int envelopeAlgo,
			final float[] envelopeCoefs, final int filterMode, final float[] highPassCoefs, final int outputMode, final double gainDb,
			final long tcgContext) {
		WorkingContext context = new WorkingContext();
		context.pixelX = pixelX;
		context.pixelZ = pixelZ;
		context.envelopeMode = envelopeMode;
		context.envelopeCoefs = envelopeCoefs.clone();
		context.filterMode = filterMode;
		context.highPassCoefs = highPassCoefs.clone();
		context.outputMode = outputMode;
		context.gainDb = gainDb;
		context.tcg = tcgContext == 0 ? null : get(tcgContext, TCGContext.class);
		return register(context);
	}

	/**
	 * Processes the X * Z amplitudes of src from srcOffset and writes the output blocks into dst
	 * from dstOffset (absolute indexes: positions are left alone).
	 */
	public static void HPDP_ProcessTFM(final long workingContext, final ByteBuffer src, final int srcOffset, final ByteBuffer dst,
			final int dstOffset) {
		WorkingContext context = get(workingContext, WorkingContext.class);
		final int x = context.pixelX;
		final int z = context.pixelZ;
		final double gain = Math.pow(10, context.gainDb / 20);
		short[] image = new short[x * z];
		double[] column = new double[z];
		for (int c = 0; c < x; c++) {
			for (int r = 0; r < z; r++) {
				column[r] = src.getShort(srcOffset + 2 * (r * x + c));
			}
			if (context.filterMode == 1) {
				column = convolve(column, context.highPassCoefs);
			}
			if (context.envelopeMode == 1) {
				double[] quadrature = convolve(column, context.envelopeCoefs);
				for (int r = 0; r < z; r++) {
					column[r] = Math.hypot(column[r], context.envelopeCoefs.length == 0 ? 0 : quadrature[r]);
				}
			}
			int curve = curveIndex(context.tcg, c);
			for (int r = 0; r < z; r++) {
				double value = column[r] * gain;
				if (curve >= 0) {
					value *= Math.pow(10, tcgGain(context.tcg, curve, r * context.tcg.dt) / 20);
				}
				image[r * x + c] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
			}
		}

		int position = dstOffset;
		if ((context.outputMode & MODE_PIXELS) != 0) {
			dst.putShort(position, FORMAT_INT16);
			position += 2;
			for (short value : image) {
				dst.putShort(position, value);
				position += 2;
			}
		}
		if ((context.outputMode & MODE_H_ECHO) != 0) {
			position = putEcho(dst, position, image, x, z, 1, x);
		}
		if ((context.outputMode & MODE_V_ECHO) != 0) {
			putEcho(dst, position, image, z, x, x, 1);
		}
	}

	/**
	 * Writes, for each of count lines of length pixels (line i starts at i * lineStep, pixels
	 * pixelStep apart), the highest magnitude then the pixel index where it is.
	 */
	private static int putEcho(final ByteBuffer dst, final int position, final short[] image, final int count, final int length,
			final int lineStep, final int pixelStep) {
		int indexPosition = position + 2 + 2 * count;
		dst.putShort(position, FORMAT_INT16);
		dst.putShort(indexPosition, FORMAT_INT16);
		for (int i = 0; i < count; i++) {
			int max = -1;
			int maxIndex = 0;
			for (int j = 0; j < length; j++) {
				int magnitude = Math.abs(image[i * lineStep + j * pixelStep]);
				if (magnitude > max) {
					max = magnitude;
					maxIndex = j;
				}
			}
			dst.putShort(position + 2 + 2 * i, (short) Math.min(max, Short.MAX_VALUE));
			dst.putShort(indexPosition + 2 + 2 * i, (short) maxIndex);
		}
		return indexPosition + 2 + 2 * count;
	}

	/**
	 * @return the signal filtered by the centred FIR coefficients (zeros beyond its ends)
	 */
	private static double[] convolve(final double[] signal, final float[] coefs) {
		if (coefs.length == 0) {
			return signal;
		}
		double[] result = new double[signal.length];
		int half = (coefs.length - 1) / 2;
		for (int i = 0; i < signal.length; i++) {
			double sum = 0;
			for (int k = 0; k < coefs.length; k++) {
				int j = i + k - half;
				if (j >= 0 && j < signal.length) {
					sum += coefs[k] * signal[j];
				}
			}
			result[i] = sum;
		}
		return result;
	}

	/**
	 * @return the curve of a column, -1 for none
	 */
	private static int curveIndex(final TCGContext tcg, final int column) {
		if (tcg == null || column < tcg.firstColumn || tcg.points.length == 0) {
			return -1;
		}
		int curve = Math.min(column - tcg.firstColumn, tcg.points.length - 1);
		return tcg.points[curve] == null || tcg.points[curve].length == 0 ? -1 : curve;
	}

	/**
	 * @return gain (dB) of a curve at time t: its offset plus the gain of its points, linear between
	 *         them, held beyond them
	 */
	private static double tcgGain(final TCGContext tcg, final int curveIndex, final double t) {
		double[] curve = tcg.points[curveIndex];
		int last = curve.length - 2;
		double gain = t <= curve[1] ? curve[0] : curve[last];
		for (int i = 0; i < last; i += 2) {
			if (t >= curve[i + 1] && t < curve[i + 3]) {
				gain = curve[i] + (curve[i + 2] - curve[i]) * (t - curve[i + 1]) / (curve[i + 3] - curve[i + 1]);
			}
		}
		return tcg.gainOffsets[curveIndex] + gain;
	}

	public static void HPDP_DeleteTCGContext(final long tcgContext) {
		CONTEXTS.remove(tcgContext);
	}

	public static void HPDP_DeleteWorkingContext(final long workingContext) {
		CONTEXTS.remove(workingContext);
	}

	/**
	 * Writes the parameters of a working context (and of its TCG) into a text file.
	 * 
	 * @return false when the context is unknown or the file cannot be written
	 */
	public static boolean HPDP_ExportWorkingTFMContext(final long workingContext, final String file) {
		Object object = CONTEXTS.get(workingContext);
		if (!(object instanceof WorkingContext)) {
			return false;
		}
		WorkingContext context = (WorkingContext) object;
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			out.println("pixelX=" + context.pixelX);
			out.println("pixelZ=" + context.pixelZ);
			out.println("envelopeMode=" + context.envelopeMode);
			out.println("envelopeCoefs=" + Arrays.toString(context.envelopeCoefs));
			out.println("filterMode=" + context.filterMode);
			out.println("highPassCoefs=" + Arrays.toString(context.highPassCoefs));
			out.println("outputMode=" + context.outputMode);
			out.println("gainDb=" + context.gainDb);
			if (context.tcg != null) {
				out.println("tcgFirstColumn=" + context.tcg.firstColumn);
				out.println("tcgDt=" + context.tcg.dt);
				for (int i = 0; i < context.tcg.points.length; i++) {
					out.println("tcgCurve" + i + "=" + context.tcg.gainOffsets[i] + " " + Arrays.toString(context.tcg.points[i]));
				}
			}
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}
}
