/*
 * Stand-in for the instrument's DataProvider library (libDataProviderAPI), bound by
 * DataProviderAPINative through JNI. It plays one instrument in this process: sessions opened
 * from the flash table of the board, calibration EEPROM blocks kept in a file, coders, timer,
 * pause flags, IO groups (each input wired to the output of the same index), settings intake and
 * FIR design. The frame functions (acquisition, stream, autotest export) report that no frame is
 * ready. Errors are thrown as DPAPIException on a Gen1 board, DPGen2Exception on a Gen2 board.
 * Board files come from the system properties hal.board.identity (platform, emulation),
 * hal.board.flash (group;slot;version;timestamp) and hal.board.eeprom (the EEPROM file).
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_fr_m2m_hal_platform_portable_lowlevel_DataProviderAPINative_##name
#define ARGS JNIEnv *env, jobject self
#define GROUPS 2
#define SLOTS 16
#define ERASED 0xFFFFFFFFu
#define SYSINFO_FIRST 2
#define SYSINFO_COUNT 3
#define SYSINFO_SIZE 2048
#define CODERS 4
#define FIR_TAPS 64
#define RING_BUFFER_BYTES (256 * 1024 * 1024)
#define OPEN_ERR_FPGA (-1)

typedef struct { unsigned version, timestamp; } slot_t;
typedef struct { const char *name; int count; const char *in[2]; const char *out[2]; int state[2]; } io_group_t;
typedef struct alloc { void *p; struct alloc *next; } alloc_t;

static slot_t flash[GROUPS][SLOTS];
static int gen2, emulation;
static char eeprom_path[1024];

static int opened, last_open_ok = 1, last_err;
static int paused, pause_resume_from_coder, coders_on, timer_on, io_debug;
static jint coders[CODERS];
static long long timer_ms, timer_start_ms;
/* Settings buffers last received, for the acquisition functions. */
static unsigned char *settings_acq, *settings_ftp;
static jint settings_acq_len, settings_ftp_len;
static alloc_t *allocs;

static io_group_t io[] = {
    { "Digital", 2, { "DI1", "DI2" }, { "DO1", "DO2" }, { 0, 0 } },
    { "Sync", 1, { "SyncIn" }, { "SyncOut" }, { 0 } },
};
#define IO_GROUPS ((int)(sizeof io / sizeof io[0]))

static void fail(JNIEnv *env, const char *fmt, ...)
{
    char msg[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass c = (*env)->FindClass(env, gen2 ? "fr/m2m/hal/platform/portable/lowlevel/DPGen2Exception"
                                           : "fr/m2m/hal/platform/portable/lowlevel/DPAPIException");
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

static int session(JNIEnv *env)
{
    if (!opened)
        fail(env, "No session opened");
    return opened;
}

static int index_ok(JNIEnv *env, const char *what, int idx, int count)
{
    if (idx >= 0 && idx < count)
        return 1;
    fail(env, "Invalid %s index %d (0..%d)", what, idx, count - 1);
    return 0;
}

static int io_ok(JNIEnv *env, int g, int k)
{
    return session(env) && index_ok(env, "IO group", g, IO_GROUPS) && (k < 0 || index_ok(env, "IO", k, io[g].count));
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void get_property(JNIEnv *env, const char *key, const char *def, char *out, size_t n)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, m, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, n, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
}

static void load_board(JNIEnv *env)
{
    char path[1024], line[256];
    FILE *f;
    get_property(env, "hal.board.identity", "stubs/board/identity.properties", path, sizeof path);
    if ((f = fopen(path, "r")) != NULL) {
        while (fgets(line, sizeof line, f)) {
            line[strcspn(line, " \r\n")] = 0;
            if (!strncmp(line, "platform=", 9))
                gen2 = !strncmp(line + 9, "IGUANA", 6);
            else if (!strncmp(line, "emulation=", 10))
                emulation = !strcmp(line + 10, "true");
        }
        fclose(f);
    }
    memset(flash, 0xFF, sizeof flash);
    get_property(env, "hal.board.flash", "stubs/board/flash.csv", path, sizeof path);
    if ((f = fopen(path, "r")) != NULL) {
        int g, s;
        unsigned v, t;
        while (fgets(line, sizeof line, f))
            if (line[0] != '#' && sscanf(line, "%d;%d;%x;%x", &g, &s, &v, &t) == 4 && g >= 0 && g < GROUPS && s >= 0 && s < SLOTS) {
                flash[g][s].version = v;
                flash[g][s].timestamp = t;
            }
        fclose(f);
    }
    get_property(env, "hal.board.eeprom", "target/board/eeprom.bin", eeprom_path, sizeof eeprom_path);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    load_board(env);
    return JNI_VERSION_1_6;
}

/* ---- session ---- */

JNIEXPORT jboolean JNICALL FN(isEmulationMode)(ARGS) { return emulation; }

JNIEXPORT jboolean JNICALL FN(openSession)(ARGS)
{
    opened = last_open_ok = 1;
    last_err = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(openSessionFromSlot)(ARGS, jint group, jint slot)
{
    if (!index_ok(env, "group", group, GROUPS))
        return JNI_FALSE;
    if (slot < 0 || slot >= SLOTS || flash[group][slot].version == ERASED) {
        /* No firmware there: the FPGA cannot be configured. */
        opened = last_open_ok = 0;
        last_err = OPEN_ERR_FPGA;
        return JNI_FALSE;
    }
    opened = last_open_ok = 1;
    last_err = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(getLastOpenSessionInfo)(ARGS, jintArray err, jintArray retry)
{
    jint zero = 0;
    (*env)->SetIntArrayRegion(env, err, 0, 1, &last_err);
    (*env)->SetIntArrayRegion(env, retry, 0, 1, &zero);
    return last_open_ok;
}

JNIEXPORT jboolean JNICALL FN(isSessionOpened)(ARGS) { return opened; }

JNIEXPORT void JNICALL FN(closeSession)(ARGS) { opened = 0; }

/* ---- acquisition and stream: no frame until the frame layout is fixed ---- */

JNIEXPORT jboolean JNICALL FN(startAcquisition)(ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(triggerAcquisition)(ARGS) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(stopAcquisition)(ARGS) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(beginStream)(ARGS, jobject ring) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(endStream)(ARGS) { return JNI_TRUE; }
JNIEXPORT jint JNICALL FN(updateStream)(ARGS, jint consumed) { return 0; }
JNIEXPORT jint JNICALL FN(checkStream)(ARGS) { return 0; }
JNIEXPORT jboolean JNICALL FN(exportFrameAutoTestResults)(ARGS, jobject frame, jstring tests, jstring results) { return JNI_FALSE; }

JNIEXPORT jint JNICALL FN(getTimerAcquisition)(ARGS)
{
    if (!session(env))
        return 0;
    return (jint)(timer_ms + (timer_on ? now_ms() - timer_start_ms : 0));
}

JNIEXPORT jboolean JNICALL FN(startStopTimer)(ARGS, jboolean start)
{
    if (!session(env))
        return JNI_FALSE;
    if (start && !timer_on) {
        timer_ms = 0;
        timer_start_ms = now_ms();
    } else if (!start && timer_on) {
        timer_ms += now_ms() - timer_start_ms;
    }
    timer_on = start;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(isAcquisitionPaused)(ARGS) { return session(env) && paused; }

JNIEXPORT jboolean JNICALL FN(setAcquisitionPause)(ARGS, jboolean pause)
{
    if (!session(env))
        return JNI_FALSE;
    paused = pause;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setAcquisitionPauseResumeFromCoderEnable)(ARGS, jboolean enable)
{
    if (!session(env))
        return JNI_FALSE;
    pause_resume_from_coder = enable;
    return JNI_TRUE;
}

/* ---- coders: CODERS native-order int32 values ---- */

static jint *coder_buffer(JNIEnv *env, jobject buffer)
{
    if (!session(env))
        return NULL;
    if ((*env)->GetDirectBufferCapacity(env, buffer) < (jlong)sizeof coders) {
        fail(env, "Coder buffer holds less than %d values", CODERS);
        return NULL;
    }
    return (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jboolean JNICALL FN(getCoderValues)(ARGS, jobject buffer)
{
    jint *p = coder_buffer(env, buffer);
    if (p)
        memcpy(p, coders, sizeof coders);
    return p != NULL;
}

JNIEXPORT jboolean JNICALL FN(setCoderValues)(ARGS, jobject buffer, jint flagCoder)
{
    jint *p = coder_buffer(env, buffer);
    for (int i = 0; p && i < CODERS; i++)
        if (flagCoder & (1 << i))
            coders[i] = p[i];
    return p != NULL;
}

JNIEXPORT jboolean JNICALL FN(resetCoder)(ARGS, jint mask)
{
    if (!session(env))
        return JNI_FALSE;
    for (int i = 0; i < CODERS; i++)
        if (mask & (1 << i))
            coders[i] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(startStopCoder)(ARGS, jboolean start)
{
    if (!session(env))
        return JNI_FALSE;
    coders_on = start;
    return JNI_TRUE;
}

static jboolean move_coder(JNIEnv *env, jint id, jint value)
{
    if (!session(env) || !index_ok(env, "coder", id, CODERS) || !coders_on)
        return JNI_FALSE;
    coders[id] += value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(incrementCoderValue)(ARGS, jint id, jint value) { return move_coder(env, id, value); }
JNIEXPORT jboolean JNICALL FN(decrementCoderValue)(ARGS, jint id, jint value) { return move_coder(env, id, -value); }

/* ---- settings ---- */

static int keep(JNIEnv *env, jobject buffer, jint offset, jint length, unsigned char **dst, jint *dstLen)
{
    if (buffer == NULL) {
        *dstLen = 0;
        return 1;
    }
    unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    if (src == NULL || offset < 0 || length < 0 || (jlong)offset + length > (*env)->GetDirectBufferCapacity(env, buffer))
        return 0;
    unsigned char *p = realloc(*dst, length ? length : 1);
    if (p == NULL)
        return 0;
    memcpy(p, src + offset, length);
    *dst = p;
    *dstLen = length;
    return 1;
}

JNIEXPORT jboolean JNICALL FN(updateSettings)(ARGS, jobject acq, jint offAcq, jint lenAcq, jobject ftp, jint offFtp, jint lenFtp)
{
    return session(env) && acq != NULL && keep(env, acq, offAcq, lenAcq, &settings_acq, &settings_acq_len)
           && keep(env, ftp, offFtp, lenFtp, &settings_ftp, &settings_ftp_len);
}

JNIEXPORT jint JNICALL FN(getFrameSizeMax)(ARGS, jint low, jint high)
{
    jint frames = low > high ? low : high;
    return RING_BUFFER_BYTES / (frames > 1 ? frames : 1);
}

/* ---- flash ---- */

static slot_t *flash_slot(JNIEnv *env, jint group, jint slot)
{
    if (!session(env) || !index_ok(env, "group", group, GROUPS) || !index_ok(env, "slot", slot, SLOTS))
        return NULL;
    return &flash[group][slot];
}

JNIEXPORT jint JNICALL FN(getFlashVersion)(ARGS, jint group, jint slot)
{
    slot_t *s = flash_slot(env, group, slot);
    return s ? (jint)s->version : -1;
}

JNIEXPORT jint JNICALL FN(getFlashTimestamp)(ARGS, jint group, jint slot)
{
    slot_t *s = flash_slot(env, group, slot);
    return s ? (jint)s->timestamp : -1;
}

JNIEXPORT jint JNICALL FN(getFlashSlotCountMax)(ARGS, jint group)
{
    return session(env) && index_ok(env, "group", group, GROUPS) ? SLOTS : 0;
}

/* ---- IO groups ---- */

JNIEXPORT jint JNICALL FN(getIOGroupCount)(ARGS) { return session(env) ? IO_GROUPS : 0; }

JNIEXPORT jstring JNICALL FN(getIOGroupName)(ARGS, jint g)
{
    return io_ok(env, g, -1) ? (*env)->NewStringUTF(env, io[g].name) : NULL;
}

JNIEXPORT jint JNICALL FN(getIOGroupInputCount)(ARGS, jint g) { return io_ok(env, g, -1) ? io[g].count : 0; }
JNIEXPORT jint JNICALL FN(getIOGroupOutputCount)(ARGS, jint g) { return io_ok(env, g, -1) ? io[g].count : 0; }

JNIEXPORT jstring JNICALL FN(getIOGroupInputName)(ARGS, jint g, jint i)
{
    return io_ok(env, g, i) ? (*env)->NewStringUTF(env, io[g].in[i]) : NULL;
}

JNIEXPORT jstring JNICALL FN(getIOGroupOutputName)(ARGS, jint g, jint o)
{
    return io_ok(env, g, o) ? (*env)->NewStringUTF(env, io[g].out[o]) : NULL;
}

JNIEXPORT void JNICALL FN(setIOGroupOutput)(ARGS, jint g, jint o, jboolean value)
{
    if (io_ok(env, g, o))
        io[g].state[o] = value;
}

JNIEXPORT jboolean JNICALL FN(getIOGroupInput)(ARGS, jint g, jint i) { return io_ok(env, g, i) && io[g].state[i]; }

/* One byte per IO; bit k of flagOutputs selects output k. */
JNIEXPORT void JNICALL FN(setIOGroupOutputs)(ARGS, jint g, jobject buffer, jint flagOutputs)
{
    unsigned char *p = io_ok(env, g, -1) ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    for (int k = 0; p && k < io[g].count && k < (*env)->GetDirectBufferCapacity(env, buffer); k++)
        if (flagOutputs & (1 << k))
            io[g].state[k] = p[k] != 0;
}

JNIEXPORT void JNICALL FN(getIOGroupInputs)(ARGS, jint g, jobject buffer)
{
    unsigned char *p = io_ok(env, g, -1) ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    for (int k = 0; p && k < io[g].count && k < (*env)->GetDirectBufferCapacity(env, buffer); k++)
        p[k] = (unsigned char)io[g].state[k];
}

JNIEXPORT jboolean JNICALL FN(enableIODebugSignals)(ARGS, jboolean enable)
{
    if (!session(env))
        return JNI_FALSE;
    io_debug = enable;
    return JNI_TRUE;
}

/* ---- system info (calibration EEPROM): blocks 2, 3, 4 of SYSINFO_SIZE bytes in one file ---- */

static int sysinfo_ok(jint id) { return id >= SYSINFO_FIRST && id < SYSINFO_FIRST + SYSINFO_COUNT; }

static void eeprom_load(unsigned char *img)
{
    FILE *f = fopen(eeprom_path, "rb");
    memset(img, 0xFF, SYSINFO_COUNT * SYSINFO_SIZE);
    if (f) {
        if (fread(img, 1, SYSINFO_COUNT * SYSINFO_SIZE, f) == 0)
            memset(img, 0xFF, SYSINFO_COUNT * SYSINFO_SIZE);
        fclose(f);
    }
}

JNIEXPORT jboolean JNICALL FN(isSystemInfoAvailable)(ARGS, jint id, jbooleanArray available)
{
    jboolean a = (jboolean)sysinfo_ok(id);
    if (!session(env))
        return JNI_FALSE;
    (*env)->SetBooleanArrayRegion(env, available, 0, 1, &a);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(getSystemInfoSizeMax)(ARGS, jint id, jintArray sizeMax)
{
    jint size = SYSINFO_SIZE;
    if (!session(env) || !sysinfo_ok(id))
        return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, sizeMax, 0, 1, &size);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(readSystemInfo)(ARGS, jint id, jobject buffer)
{
    static unsigned char img[SYSINFO_COUNT * SYSINFO_SIZE];
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    jlong n = (*env)->GetDirectBufferCapacity(env, buffer);
    if (!session(env) || !sysinfo_ok(id) || p == NULL)
        return JNI_FALSE;
    eeprom_load(img);
    memcpy(p, img + (id - SYSINFO_FIRST) * SYSINFO_SIZE, n < SYSINFO_SIZE ? n : SYSINFO_SIZE);
    return JNI_TRUE;
}

/* Writes the bytes between the buffer's position and limit; the rest of the block is erased. */
JNIEXPORT jboolean JNICALL FN(writeSystemInfo)(ARGS, jint id, jobject buffer)
{
    static unsigned char img[SYSINFO_COUNT * SYSINFO_SIZE];
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (!session(env) || !sysinfo_ok(id) || p == NULL)
        return JNI_FALSE;
    jclass bc = (*env)->FindClass(env, "java/nio/Buffer");
    jint pos = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "position", "()I"));
    jint lim = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bc, "limit", "()I"));
    if (lim - pos > SYSINFO_SIZE)
        return JNI_FALSE;
    eeprom_load(img);
    unsigned char *block = img + (id - SYSINFO_FIRST) * SYSINFO_SIZE;
    memset(block, 0xFF, SYSINFO_SIZE);
    memcpy(block, p + pos, lim - pos);
    FILE *f = fopen(eeprom_path, "wb");
    if (f == NULL)
        return JNI_FALSE;
    size_t written = fwrite(img, 1, sizeof img, f);
    return (fclose(f) == 0) && written == sizeof img;
}

/* ---- FIR: buffers handed out here are freed by deleteByteBuffer ---- */

static jobject new_buffer(JNIEnv *env, size_t size, void **out)
{
    alloc_t *a = malloc(sizeof *a);
    void *p = malloc(size);
    if (a == NULL || p == NULL) {
        free(a);
        free(p);
        fail(env, "Out of memory");
        return NULL;
    }
    a->p = p;
    a->next = allocs;
    allocs = a;
    *out = p;
    return (*env)->NewDirectByteBuffer(env, p, (jlong)size);
}

static double sinc(double x) { return x == 0 ? 1.0 : sin(M_PI * x) / (M_PI * x); }

/* Windowed-sinc band-pass (Hamming window, FIR_TAPS taps), cut-offs clipped to [0, fs/2]. */
JNIEXPORT jobject JNICALL FN(computeFir)(ARGS, jboolean modePa, jdouble fs, jdouble fMin, jdouble fMax, jdoubleArray used)
{
    double lo = fMin > 0 ? fMin : 0, hi = fMax < fs / 2 ? fMax : fs / 2, *h;
    if (fs <= 0 || lo >= hi)
        return NULL;
    jobject bb = new_buffer(env, FIR_TAPS * sizeof(double), (void **)&h);
    if (bb == NULL)
        return NULL;
    for (int n = 0; n < FIR_TAPS; n++) {
        double t = n - (FIR_TAPS - 1) / 2.0;
        double w = 0.54 - 0.46 * cos(2 * M_PI * n / (FIR_TAPS - 1));
        h[n] = w * (2 * hi / fs * sinc(2 * hi / fs * t) - 2 * lo / fs * sinc(2 * lo / fs * t));
    }
    double lohi[2] = { lo, hi };
    (*env)->SetDoubleArrayRegion(env, used, 0, 2, lohi);
    return bb;
}

/* Scales the coefficients by the largest integer multiplier that keeps them within maxFactor. */
JNIEXPORT jobject JNICALL FN(convertFir)(ARGS, jobject in, jintArray mult, jint maxFactor)
{
    double *c = (*env)->GetDirectBufferAddress(env, in), max = 0;
    jint n = (jint)((*env)->GetDirectBufferCapacity(env, in) / sizeof(double)), m, *out;
    if (c == NULL) {
        fail(env, "FIR buffer must be direct");
        return NULL;
    }
    for (int i = 0; i < n; i++)
        max = fabs(c[i]) > max ? fabs(c[i]) : max;
    m = max > 0 ? (jint)floor(maxFactor / max) : 1;
    jobject bb = new_buffer(env, n * sizeof(jint), (void **)&out);
    if (bb == NULL)
        return NULL;
    for (int i = 0; i < n; i++)
        out[i] = (jint)lround(c[i] * m);
    (*env)->SetIntArrayRegion(env, mult, 0, 1, &m);
    return bb;
}

JNIEXPORT void JNICALL FN(deleteByteBuffer)(ARGS, jobject buffer)
{
    void *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    for (alloc_t **a = &allocs; *a; a = &(*a)->next)
        if ((*a)->p == p) {
            alloc_t *dead = *a;
            *a = dead->next;
            free(dead->p);
            free(dead);
            return;
        }
    fail(env, "Buffer not allocated by the DataProvider");
}
