/*
 * Declares the native functions of the processing-time estimator library, which JNA binds by
 * method name. There are two groups, STD for the standard firmware and TFM for the TFM firmware,
 * and each has its own configuration loader. Each group estimates a salvo's time at maximum rate
 * or at a given user PRF, and a single shot's time. The TFM group splits salvo time into a
 * conventional part and a TFM imaging part.
 */
package fr.m2m.hal.platform.portable.iguana.fw.standard.settings;

import com.sun.jna.Library;

import java.util.Collections;
import java.util.Map;

/**
 * JNA binding of the HALPPEstimator library for the Iguana standard and TFM firmwares: processing
 * times in µs of a salvo (at maximum PRF and at the user PRF) and of one shot. Sampling frequency in
 * MHz, times in µs, pulse width in ns, PRF in Hz.
 */
public interface IIguanaHALPPEstimator extends Library {

	/**
	 * JNA library options; the map is empty, so JNA's defaults apply.
	 */
	Map<String, ?> OPTIONS = Collections.emptyMap();

	/**
	 * Takes the path of an INI file. JNA converts the String to a native C string and maps the
	 * boolean result to a native int.
	 */
	boolean HALPPE_IGU_STD_LoadConfig(String iniPath);

	/**
	 * The averaging count and shot count affect the whole-salvo estimate; the decimation factors
	 * and the D-scan gate flag describe gate processing.
	 */
	double HALPPE_IGU_STD_compute_salvo_total_process_time(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, int avg_quantity, boolean conv_enabled, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width, int shot_count);

	/**
	 * Same inputs as the previous function, plus the user PRF in Hz.
	 */
	double HALPPE_IGU_STD_compute_salvo_total_process_time_at_user_prf(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, int avg_quantity, boolean conv_enabled, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width, int shot_count, double prf_hz);

	/**
	 * Estimate for one shot, so there is no averaging count and no shot count.
	 */
	double HALPPE_IGU_STD_compute_shot_total_process_time(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, boolean conv_enabled, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width);

	/**
	 * TFM counterpart of the STD configuration loader, likewise taking an INI file path.
	 */
	boolean HALPPE_IGU_TFM_LoadConfig(String iniPath);

	/**
	 * Conventional processing time of a TFM salvo; unlike the STD version, it takes no convolution
	 * flag and no shot count.
	 */
	double HALPPE_IGU_TFM_compute_salvo_conv_total_process_time(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, int avg_quantity, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width);

	double HALPPE_IGU_TFM_compute_salvo_conv_total_process_time_at_user_prf(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, int avg_quantity, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width, double prf_hz);

	/**
	 * TFM imaging time of a salvo; it depends on the shot count, pulse width, dual-bank mode,
	 * pixel count and the material and water times.
	 */
	double HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time(int shot_count, int pulse_width, boolean dual_bank_enabled, int pixel_count, double material_time, double water_time);

	/**
	 * Same inputs as the previous function, plus the user PRF in Hz.
	 */
	double HALPPE_IGU_TFM_compute_salvo_tfm_total_process_time_at_user_prf(int shot_count, int pulse_width, boolean dual_bank_enabled, int pixel_count, double material_time, double water_time, double prf_hz);

	double HALPPE_IGU_TFM_compute_shot_total_process_time(double material_time, double water_time, double sampling_frequency, boolean avg_enabled, boolean conv_enabled, boolean iir_enabled, boolean fir_enabled, boolean envelop_enabled, boolean tcg_enabled, int main_gate_decimation_factor, boolean enable_dscan_gate, int dscan_gate_decimation_factor, int pulse_width);

	/**
	 * TFM imaging time of one shot, with the same inputs as the salvo version except the shot
	 * count.
	 */
	double HALPPE_IGU_TFM_compute_shot_tfm_time(int pulse_width, boolean dual_bank_enabled, int pixel_count, double material_time, double water_time);
}
