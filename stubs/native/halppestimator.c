/*
 * Stand-in for the HALPPEstimator library (HAL post-processing estimator), loaded through JNA by
 * the acquisition-information generators under the name "HALPPEstimator.dll" (on Linux JNA opens
 * libHALPPEstimator.dll.so). Four families: GEN1_STD, GEN1_TFM, IGU_STD, IGU_TFM, each with the
 * figures of the HALPPConfig.ini its LoadConfig read (key=value lines, '#' comments). Times in us,
 * sampling frequency in MHz, pulse width in ns, PRF in Hz; booleans arrive as JNA ints.
 *
 * shot  = water + material + pulse width + overhead (conv or PA)
 *         + samples x (sample_ns + enabled filters' ns) + output samples x output_ns
 *         (samples = material x fs; output samples = samples / main decimation [+ / D-scan one])
 * TFM shot = water + material + pulse width + overhead_pa_us + pixels x pixel_ns (/ dual_bank_factor)
 * salvo = shots x averaging x shot; at a user PRF each shot lasts at least 1e6 / PRF.
 */
#include <math.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    double overhead_conv_us, overhead_pa_us, sample_ns, avg_ns, iir_ns, fir_ns, envelope_ns, tcg_ns,
        output_ns, pixel_ns, dual_bank_factor;
} config;

static const char *KEYS[] = { "overhead_conv_us", "overhead_pa_us", "sample_ns", "avg_ns", "iir_ns",
    "fir_ns", "envelope_ns", "tcg_ns", "output_ns", "pixel_ns", "dual_bank_factor" };
#define STD_KEYS 9
#define TFM_KEYS 11

static config GEN1_STD, GEN1_TFM, IGU_STD, IGU_TFM;

/* Reads the figures of an ini file; fails when the file or one of the first keyCount keys lacks. */
static int load(config *c, const char *path, int keyCount) {
    double *v = (double *) c;
    char line[256], key[64];
    double value;
    int i;
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    for (i = 0; i < TFM_KEYS; i++) {
        v[i] = NAN;
    }
    while (fgets(line, sizeof line, f) != NULL) {
        if (line[0] != '#' && sscanf(line, " %63[^= ] = %lf", key, &value) == 2) {
            for (i = 0; i < TFM_KEYS; i++) {
                if (strcmp(key, KEYS[i]) == 0) {
                    v[i] = value;
                }
            }
        }
    }
    fclose(f);
    for (i = 0; i < keyCount; i++) {
        if (isnan(v[i])) {
            return 0;
        }
    }
    return 1;
}

static double shot(const config *c, double material, double water, double fs, int avg, int conv, int iir,
        int fir, int env, int tcg, int mainDec, int dscan, int dscanDec, int pulseWidth) {
    double samples = material * fs;
    double ns = c->sample_ns + (avg ? c->avg_ns : 0) + (iir ? c->iir_ns : 0) + (fir ? c->fir_ns : 0)
        + (env ? c->envelope_ns : 0) + (tcg ? c->tcg_ns : 0);
    double out = samples / (mainDec > 0 ? mainDec : 1) + (dscan && dscanDec > 0 ? samples / dscanDec : 0);
    return water + material + pulseWidth / 1000.0 + (conv ? c->overhead_conv_us : c->overhead_pa_us)
        + (samples * ns + out * c->output_ns) / 1000.0;
}

static double tfmShot(const config *c, int pulseWidth, int dualBank, int pixels, double material, double water) {
    return water + material + pulseWidth / 1000.0 + c->overhead_pa_us
        + pixels * c->pixel_ns / 1000.0 / (dualBank ? c->dual_bank_factor : 1.0);
}

static double salvo(double shotTime, int shots, int avg, int avgQuantity, double prf) {
    double period = prf > 0 && 1e6 / prf > shotTime ? 1e6 / prf : shotTime;
    return period * shots * (avg && avgQuantity > 1 ? avgQuantity : 1);
}

#define SHOT_ARGS double m, double w, double fs, int avg
#define FILTER_ARGS int iir, int fir, int env, int tcg, int md, int ds, int dd, int pw
#define FILTERS iir, fir, env, tcg, md, ds, dd, pw

#define STD(F) \
int HALPPE_##F##_LoadConfig(const char *path) { return load(&F, path, STD_KEYS); } \
double HALPPE_##F##_compute_salvo_total_process_time(SHOT_ARGS, int q, int conv, FILTER_ARGS, int n) { \
    return salvo(shot(&F, m, w, fs, avg, conv, FILTERS), n, avg, q, 0); } \
double HALPPE_##F##_compute_salvo_total_process_time_at_user_prf(SHOT_ARGS, int q, int conv, FILTER_ARGS, int n, \
        double prf) { return salvo(shot(&F, m, w, fs, avg, conv, FILTERS), n, avg, q, prf); } \
double HALPPE_##F##_compute_shot_total_process_time(SHOT_ARGS, int conv, FILTER_ARGS) { \
    return shot(&F, m, w, fs, avg, conv, FILTERS); }

#define TFM(F) \
int HALPPE_##F##_LoadConfig(const char *path) { return load(&F, path, TFM_KEYS); } \
double HALPPE_##F##_compute_salvo_conv_total_process_time(SHOT_ARGS, int q, FILTER_ARGS) { \
    return salvo(shot(&F, m, w, fs, avg, 1, FILTERS), 1, avg, q, 0); } \
double HALPPE_##F##_compute_salvo_conv_total_process_time_at_user_prf(SHOT_ARGS, int q, FILTER_ARGS, double prf) { \
    return salvo(shot(&F, m, w, fs, avg, 1, FILTERS), 1, avg, q, prf); } \
double HALPPE_##F##_compute_salvo_tfm_total_process_time(int n, int pw, int db, int px, double m, double w) { \
    return salvo(tfmShot(&F, pw, db, px, m, w), n, 0, 1, 0); } \
double HALPPE_##F##_compute_salvo_tfm_total_process_time_at_user_prf(int n, int pw, int db, int px, double m, \
        double w, double prf) { return salvo(tfmShot(&F, pw, db, px, m, w), n, 0, 1, prf); } \
double HALPPE_##F##_compute_shot_total_process_time(SHOT_ARGS, int conv, FILTER_ARGS) { \
    return shot(&F, m, w, fs, avg, conv, FILTERS); } \
double HALPPE_##F##_compute_shot_tfm_time(int pw, int db, int px, double m, double w) { \
    return tfmShot(&F, pw, db, px, m, w); }

STD(GEN1_STD)
STD(IGU_STD)
TFM(GEN1_TFM)
TFM(IGU_TFM)
