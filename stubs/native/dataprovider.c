/*
 * Stand-in for the instrument's DataProvider library (libDataProviderAPI), bound by
 * DataProviderAPINative through JNI. It plays one instrument in this process: sessions opened
 * from the flash table of the board, calibration EEPROM blocks kept in a file, coders, timer,
 * pause flags, IO groups (each input wired to the output of the same index), settings intake,
 * FIR design, and frames: once started, it writes firmware frames into the ring buffer the HAL
 * gives, at the trigger of the settings received, laid out as those settings say (README "Frame
 * layout", "Settings buffer" and "Instrument stand-in stream"; header as HeaderAddressesV13).
 * Errors are thrown as DPAPIException on a Gen1 board, DPGen2Exception on a Gen2 board.
 * Board files come from the system properties hal.board.identity (platform, emulation),
 * hal.board.flash (group;slot;version;timestamp;firmware), hal.board.eeprom (the EEPROM file) and
 * hal.board.autotest (group;resultId;value, the self-test measurements of the board).
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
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
/* Firmware of each flash slot, as the flash table names it ("Gekko TFM"). */
static char firmware[GROUPS][SLOTS][32];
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

static int io_group_ok(JNIEnv *env, int g) { return session(env) && index_ok(env, "IO group", g, IO_GROUPS); }

static int io_ok(JNIEnv *env, int g, int k) { return io_group_ok(env, g) && index_ok(env, "IO", k, io[g].count); }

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

/* Autotest groups, in the order of the autotest settings (IFullSettingsDataAutotest.GroupTest). */
static const char *at_groups[] = { "DDR_0", "DDR_1", "LVDS", "FLASH_0", "FLASH_1", "FLASH_2", "AFE_0",
                                   "AFE_1", "AFE_2", "AFE_3", "ADC_0", "ADC_1", "HT" };
#define AT_GROUPS ((int)(sizeof at_groups / sizeof at_groups[0]))
#define AT_RESULTS_MAX 256
typedef struct { int group, result, value; } at_result_t;
static at_result_t at_results[AT_RESULTS_MAX];
static int at_count;

static int at_group(const char *name)
{
    for (int g = 0; g < AT_GROUPS; g++)
        if (!strcmp(name, at_groups[g]))
            return g;
    return -1;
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
        char name[64] = "";
        while (fgets(line, sizeof line, f))
            if (line[0] != '#' && sscanf(line, "%d;%d;%x;%x;%63[^\r\n]", &g, &s, &v, &t, name) >= 4 && g >= 0 && g < GROUPS && s >= 0 && s < SLOTS) {
                flash[g][s].version = v;
                flash[g][s].timestamp = t;
                snprintf(firmware[g][s], sizeof firmware[g][s], "%s", name);
            }
        fclose(f);
    }
    get_property(env, "hal.board.autotest", "stubs/board/autotest.csv", path, sizeof path);
    if ((f = fopen(path, "r")) != NULL) {
        char group[32], value[32];
        while (fgets(line, sizeof line, f) && at_count < AT_RESULTS_MAX) {
            at_result_t *r = &at_results[at_count];
            if (line[0] != '#' && sscanf(line, "%31[^;];%d;%31[^\r\n]", group, &r->result, value) == 3 && (r->group = at_group(group)) >= 0) {
                float v = (float)atof(value);
                if (strchr(value, '.'))
                    memcpy(&r->value, &v, 4);
                else
                    r->value = atoi(value);
                at_count++;
            }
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

/* Where the settings.csv of the TFM and ATFM firmwares put the fields of their images (byte
 * offsets in the buffer). TFM: setting_dynamic from `dynamic` on, `step` bytes a global timeslot,
 * holding the image's pixel counts X at `x` and Z at `x` + 4 (pixel_qty_x_ab2, pixel_qty_z_ab2;
 * Mantis pixel_qty_x_a2, pixel_qty_z_a2) and ftp_mode (the salvo enabled) at `mode`; the last
 * timeslot of salvo 0 (indice_time_slot_max_rafale1) at `last`, of salvoes 1 to 3 at 56, 60, 64.
 * ATFM: atfm_{water,material}_{raw,int}_{x,z}, 4 bytes apart from `atfm` on. */
typedef struct { const char *firmware; int dynamic, step, x, mode, last, atfm; } layout_t;
static const layout_t layouts[] = {
    { "Gekko TFM", 2080, 776, 720, 752, 120, 0 },
    { "Mantis TFM", 2064, 536, 480, 512, 104, 0 },
    { "Salamander TFM", 2332, 1072, 1016, 1048, 112, 0 },
    { "Iguana TFM", 5560, 1124, 1056, 1100, 112, 0 },
    { "Gekko ATFM", 0, 0, 0, 0, 0, 168 },
    { "Salamander ATFM", 0, 0, 0, 0, 0, 160 },
};
/* Layout of the session's firmware, NULL for the others (gate shots). */
static const layout_t *layout;

/* ---- session ---- */

JNIEXPORT jboolean JNICALL FN(isEmulationMode)(ARGS) { return emulation; }

JNIEXPORT jboolean JNICALL FN(openSession)(ARGS)
{
    layout = NULL;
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
    layout = NULL;
    for (int i = 0; i < (int)(sizeof layouts / sizeof layouts[0]); i++)
        if (!strcmp(firmware[group][slot], layouts[i].firmware))
            layout = &layouts[i];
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

/* ---- acquisition and stream ----
 * Fixed places of the settings buffer (README "Settings buffer"), native order. */
#define S_MAJOR 0
#define S_MINOR 2
#define S_VERSION 4
#define S_FRAME_SIZE 8
#define S_FMC_ADDR 12
#define S_SHOT_ADDR 20
#define S_FOOTER_ADDR 28
#define S_ACQ_MODE 44
#define S_TIMER 48
#define S_CODER_TOP 52
#define S_AT_FLAGS 56 /* the autotest firmware's at_<group> flags, a word each, in at_groups order */
#define MAGIC 0xFFCEACEAu
#define PREAMBLE 22

static int acquiring, pending_triggers;
static long long acq_start_ms, next_due_ms, frames_written, frames_read;
static jint frame_id, coder_mark;
static unsigned char *ring;
static jlong ring_capacity;

static unsigned setting(int offset, int bytes)
{
    unsigned v = 0;
    if (settings_acq != NULL && offset + 4 <= settings_acq_len)
        memcpy(&v, settings_acq + offset, 4);
    return bytes == 2 ? (v & 0xFFFF) : v;
}

static void put16(unsigned char *p, int offset, int v)
{
    short s = (short)v;
    memcpy(p + offset, &s, 2);
}

static void put32(unsigned char *p, int offset, unsigned v) { memcpy(p + offset, &v, 4); }

static int get16(const unsigned char *p, int offset)
{
    short s;
    memcpy(&s, p + offset, 2);
    return s;
}

static int get32(const unsigned char *p, int offset)
{
    int v;
    memcpy(&v, p + offset, 4);
    return v;
}

static unsigned frame_size(void)
{
    unsigned size = setting(S_FRAME_SIZE, 4);
    return size >= 88 ? size : 0;
}

static unsigned period_ms(void)
{
    unsigned period = setting(S_TIMER, 4);
    return period ? period : 1;
}

/* An echo: a burst of width w around 0, amplitude 8000. */
static int echo(double d, double w) { return (int)(8000 * exp(-d * d / (w * w)) * cos(M_PI * d / 4)); }

/* One shot of one channel, n samples, its echo moving with the frame id. */
static void put_ascan(unsigned char *p, int n)
{
    for (int i = 0; i < n; i++)
        put16(p, 2 * i, echo(i - (n / 4 + 3 * frame_id) % n, n / 40.0 + 2));
}

/* Pixel (c, row) of an x by z image: an echo around (centre_x, centre_z), moving with the frame id. */
static int centre_x(int x) { return (3 * frame_id) % x; }
static int centre_z(int z) { return z / 3 + frame_id % (z - z / 3); }

static int pixel(int c, int row, int x, int z)
{
    double w = (z < x ? z : x) / 8.0 + 2;
    return (int)(echo(row - centre_z(z), w) * exp(-(c - centre_x(x)) * (c - centre_x(x)) / (w * w)));
}

static void put_image(unsigned char *p, int x, int z)
{
    for (int row = 0; row < z; row++)
        for (int c = 0; c < x; c++)
            put16(p, 2 * (row * x + c), pixel(c, row, x, z));
}

/* ATFM record (+0 salvo 0, type 2, its five blocks) of the sizes the settings give: profile
 * atfm_water_int_x by atfm_water_int_z, specimen atfm_material_int_x by atfm_material_int_z. */
static void fill_atfm(unsigned char *r, int rest)
{
    int px = setting(layout->atfm + 8, 4), pz = setting(layout->atfm + 12, 4);
    int sx = setting(layout->atfm + 24, 4), sz = setting(layout->atfm + 28, 4);
    unsigned char *b = r + 16;
    if (px < 1 || pz < 1 || sx < 1 || sz < 1 || 16 + 2 * px * pz + 2 * px + 2 * sx * sz + 4 * sx + 4 * sz > rest)
        return;
    put16(r, 2, 2);
    put16(r, 4, 0x1F);
    put16(r, 6, px);
    put16(r, 8, pz);
    put16(r, 10, sx);
    put16(r, 12, sz);
    put_image(b, px, pz);
    b += 2 * px * pz;
    for (int c = 0; c < px; c++)
        put16(b, 2 * c, centre_z(pz));
    b += 2 * px;
    put_image(b, sx, sz);
    b += 2 * sx * sz;
    for (int c = 0; c < sx; c++) {
        put16(b, 2 * c, pixel(c, centre_z(sz), sx, sz));
        put16(b, 2 * (sx + c), centre_z(sz));
    }
    b += 4 * sx;
    for (int row = 0; row < sz; row++) {
        put16(b, 2 * row, pixel(centre_x(sx), row, sx, sz));
        put16(b, 2 * (sz + row), centre_x(sx));
    }
}

/* Data slot: on a TFM firmware, one TFM image per enabled salvo, in salvo order, of the pixel
 * counts X by Z of its first timeslot; on an ATFM firmware, the ATFM record; else one record of
 * salvo 0 that fills it, a gate shot with one signal gate (one peak gate when a signal gate does
 * not fit). */
static void fill_data(unsigned char *p, int size, unsigned duration_us, long long t_ms)
{
    unsigned char *r = p + PREAMBLE;
    int rest = size - PREAMBLE;
    if (layout && layout->atfm) {
        fill_atfm(r, rest);
    } else if (layout) {
        for (int id = 0, first = 0, last; id < 4 && (last = setting(id ? 52 + 4 * id : layout->last, 4)) >= first; id++, first = last + 1) {
            int base = layout->dynamic + first * layout->step, x = setting(base + layout->x, 4), z = setting(base + layout->x + 4, 4);
            if (!setting(base + layout->mode, 4) || x < 1 || z < 1 || 28 + 2 * x * z > rest)
                continue;
            put16(r, 0, id);
            put16(r, 2, 1);
            put32(r, 4, 0x80000000u | duration_us);
            put32(r, 8, 1000 / period_ms());
            put32(r, 12, (unsigned)t_ms);
            put16(r, 22, x);
            put16(r, 24, z);
            put_image(r + 26, x, z);
            r += 28 + 2 * x * z;
            rest -= 28 + 2 * x * z;
        }
    } else if (rest >= 44) {
        int n = (rest - 42) / 2;
        put16(r, 4, n);
        put16(r, 12, 1);
        put16(r, 16, 1);
        put32(r, 20, 0x80000000u | duration_us);
        put16(r, 26, 1);
        put16(r, 28, -1);
        put16(r, 36, n);
        put16(r, 38, n);
        put_ascan(r + 40, n);
    } else if (rest >= 42) {
        /* Too small for a signal gate: one peak gate (set, valid), its peak moving with the frame id. */
        put16(r, 12, 1);
        put16(r, 16, 1);
        put32(r, 20, 0x80000000u | duration_us);
        put16(r, 26, 1);
        put16(r, 28, -1);
        put16(r, 32, 3);
        put16(r, 36, frame_id % 16);
        put16(r, 38, echo(frame_id % 16 - 8, 4));
    }
}

/* FMC slot: one shot of salvo 0, one channel that fills it. */
static void fill_fmc(unsigned char *p, int size)
{
    int n = (size - PREAMBLE - 42) / 2;
    if (n < 1)
        return;
    put16(p, PREAMBLE + 18, 1);
    put16(p, PREAMBLE + 20 + 12, n);
    put_ascan(p + PREAMBLE + 40, n);
    p[PREAMBLE + 40 + 2 * n] = p[PREAMBLE + 41 + 2 * n] = 1;
}

/* Autotest block: 28 bytes (+0 group count), then per group of the board's results whose at_<group>
 * flag is on, while they fit: group index, result count, then per result its id and its 4-byte value. */
static void fill_autotest(unsigned char *p, int size)
{
    int position = 28, groups = 0;
    for (int g = 0; g < AT_GROUPS && size >= 28; g++) {
        int count = 0;
        for (int i = 0; i < at_count; i++)
            count += at_results[i].group == g;
        if (count == 0 || !(setting(S_AT_FLAGS + 4 * g, 4) & 1) || position + 4 + 6 * count > size)
            continue;
        put16(p, position, g);
        put16(p, position + 2, count);
        position += 4;
        for (int i = 0; i < at_count; i++)
            if (at_results[i].group == g) {
                put16(p, position, at_results[i].result);
                put32(p, position + 2, (unsigned)at_results[i].value);
                position += 6;
            }
        put16(p, 0, ++groups);
    }
}

static int block_ok(unsigned addr, unsigned size, unsigned total) { return size > 0 && addr <= total && size <= total - addr; }

static void build_frame(unsigned char *f, unsigned size, long long t_ms)
{
    int version = setting(S_VERSION, 2) == 12 ? 12 : 13;
    unsigned fmc = setting(S_FMC_ADDR, 4), fmc_size = setting(S_FMC_ADDR + 4, 4);
    unsigned shot = setting(S_SHOT_ADDR, 4), shot_size = setting(S_SHOT_ADDR + 4, 4);
    unsigned footer = setting(S_FOOTER_ADDR, 4), footer_size = setting(S_FOOTER_ADDR + 4, 4);
    unsigned autotest = shot ? shot + shot_size : 0, duration_us = 1000 * period_ms();
    memset(f, 0, size);
    put32(f, 0, MAGIC);
    put16(f, 4, version);
    put32(f, 8, size);
    put32(f, 12, (unsigned)frame_id);
    put16(f, 16, setting(S_MAJOR, 2));
    put16(f, 18, setting(S_MINOR, 2));
    put16(f, 20, CODERS);
    put32(f, 24, (unsigned)(t_ms * 1000));
    memcpy(f + 28, coders, sizeof coders);
    if (block_ok(fmc, fmc_size, size)) {
        put32(f, 52, fmc);
        put32(f, 56, fmc_size);
        fill_fmc(f + fmc, fmc_size);
    }
    if (block_ok(shot, shot_size, size)) {
        put32(f, 44, shot);
        put32(f, 48, shot_size);
        fill_data(f + shot, shot_size, duration_us, t_ms);
    }
    if (version == 13 && autotest < footer && block_ok(autotest, footer - autotest, size)) {
        put32(f, 80, autotest);
        put32(f, 84, footer - autotest);
        fill_autotest(f + autotest, footer - autotest);
    }
    if (block_ok(footer, footer_size, size) && footer_size >= 6) {
        put32(f, 60, footer);
        put32(f, 64, footer_size);
        put32(f, footer, duration_us);
        put16(f, footer + 4, 1);
    }
}

static int slot_count(void) { return ring && frame_size() ? (int)(ring_capacity / frame_size()) : 0; }

/* Writes one frame into the next free slot of the ring; a frame finding the ring full is lost. */
static void produce(long long t_ms)
{
    int slots = slot_count();
    if (slots == 0 || frames_written - frames_read >= slots)
        return;
    build_frame(ring + (frames_written % slots) * frame_size(), frame_size(), t_ms);
    frames_written++;
    frame_id++;
}

/* Writes the frames due since the last call: software triggers, then the timer or coder ones. */
static void run(void)
{
    long long now = now_ms();
    unsigned mode = setting(S_ACQ_MODE, 4), top = setting(S_CODER_TOP, 4);
    if (!acquiring)
        return;
    if (paused) {
        pending_triggers = 0;
        next_due_ms = now + period_ms();
        coder_mark = mode >= 1 && mode <= 3 ? coders[mode - 1] : 0;
        return;
    }
    for (; pending_triggers > 0; pending_triggers--)
        produce(now - acq_start_ms);
    if (mode == 0) {
        for (; next_due_ms <= now; next_due_ms += period_ms())
            produce(next_due_ms - acq_start_ms);
    } else if (mode <= 3 && top > 0) {
        while (abs(coders[mode - 1] - coder_mark) >= (jint)top) {
            coder_mark += coders[mode - 1] > coder_mark ? (jint)top : -(jint)top;
            produce(now - acq_start_ms);
        }
    }
}

JNIEXPORT jboolean JNICALL FN(startAcquisition)(ARGS)
{
    unsigned mode = setting(S_ACQ_MODE, 4);
    if (!session(env) || frame_size() == 0)
        return JNI_FALSE;
    acquiring = 1;
    pending_triggers = 0;
    acq_start_ms = now_ms();
    next_due_ms = acq_start_ms + period_ms();
    coder_mark = mode >= 1 && mode <= 3 ? coders[mode - 1] : 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(triggerAcquisition)(ARGS)
{
    if (!session(env) || !acquiring)
        return JNI_FALSE;
    pending_triggers++;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(stopAcquisition)(ARGS)
{
    acquiring = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(beginStream)(ARGS, jobject buffer)
{
    ring = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    ring_capacity = ring ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    frames_written = frames_read = 0;
    return ring != NULL;
}

JNIEXPORT jboolean JNICALL FN(endStream)(ARGS)
{
    ring = NULL;
    return JNI_TRUE;
}

/* Returns the count of frames ready in the ring, -1 without stream. */
JNIEXPORT jint JNICALL FN(checkStream)(ARGS)
{
    if (ring == NULL)
        return -1;
    run();
    return (jint)(frames_written - frames_read);
}

/* Releases the consumed oldest frames; returns the ring offset of the oldest frame left (or of the
 * next one), -1 without stream. */
JNIEXPORT jint JNICALL FN(updateStream)(ARGS, jint consumed)
{
    int slots = slot_count();
    if (ring == NULL)
        return -1;
    if (consumed > 0)
        frames_read += consumed < frames_written - frames_read ? consumed : frames_written - frames_read;
    return slots ? (jint)((frames_read % slots) * frame_size()) : 0;
}

/* CSV fields of a tests description line, split in place. */
static int split(char *line, char **fields, int max)
{
    int n = 0;
    line[strcspn(line, "\r\n")] = 0;
    for (char *p = line; n < max; p++) {
        fields[n++] = p;
        if ((p = strchr(p, ';')) == NULL)
            break;
        *p = 0;
    }
    return n;
}

/* Writes one line per result of the frame's autotest block, checked against the tests
 * description (group;testId;description;resultId;resultDescription;dataType;rangeMin;rangeMax;
 * rangeValidityMin;rangeValidityMax;unit; a FLOAT dataType reads the value as a float). */
JNIEXPORT jboolean JNICALL FN(exportFrameAutoTestResults)(ARGS, jobject frame, jstring tests, jstring results)
{
    static char rows[AT_RESULTS_MAX][512];
    unsigned char *f = frame ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
    if (f == NULL || (unsigned)get32(f, 0) != MAGIC || get16(f, 4) != 13 || get32(f, 84) < 28)
        return JNI_FALSE;
    const char *testsPath = (*env)->GetStringUTFChars(env, tests, NULL);
    const char *resultsPath = (*env)->GetStringUTFChars(env, results, NULL);
    FILE *in = fopen(testsPath, "r"), *out = in ? fopen(resultsPath, "w") : NULL;
    int rowCount = 0;
    while (in && rowCount < AT_RESULTS_MAX && fgets(rows[rowCount], sizeof rows[0], in))
        rowCount += rows[rowCount][0] != '#' && rows[rowCount][0] != '\n';
    if (out) {
        const unsigned char *block = f + get32(f, 80);
        int position = 28;
        fprintf(out, "# group;testId;description;resultId;resultDescription;value;unit;status\n");
        for (int g = 0; g < get16(block, 0); g++) {
            int group = get16(block, position), count = get16(block, position + 2);
            position += 4;
            for (int i = 0; i < count; i++, position += 6) {
                int id = get16(block, position), raw = get32(block, position + 2);
                char line[512], *c[11] = { NULL }, value[32];
                float fv;
                for (int row = 0; row < rowCount; row++) {
                    strcpy(line, rows[row]);
                    if (split(line, c, 11) == 11 && group >= 0 && group < AT_GROUPS && !strcmp(c[0], at_groups[group]) && atoi(c[3]) == id)
                        break;
                    c[0] = NULL;
                }
                if (c[0] == NULL) {
                    fprintf(out, "%s;;;%d;;%d;;FAIL\n", group >= 0 && group < AT_GROUPS ? at_groups[group] : "", id, raw);
                    continue;
                }
                double v = raw;
                if (!strcasecmp(c[5], "float")) {
                    memcpy(&fv, &raw, 4);
                    v = fv;
                }
                snprintf(value, sizeof value, "%g", v);
                fprintf(out, "%s;%s;%s;%d;%s;%s;%s;%s\n", c[0], c[1], c[2], id, c[4], value, c[10],
                        v >= atof(c[8]) && v <= atof(c[9]) ? "PASS" : "FAIL");
            }
        }
    }
    if (in)
        fclose(in);
    int ok = out != NULL && fclose(out) == 0;
    (*env)->ReleaseStringUTFChars(env, tests, testsPath);
    (*env)->ReleaseStringUTFChars(env, results, resultsPath);
    return ok;
}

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
    /* The frames in the ring have the former layout: the ring starts again empty. */
    frames_written = frames_read = 0;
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
    return io_group_ok(env, g) ? (*env)->NewStringUTF(env, io[g].name) : NULL;
}

JNIEXPORT jint JNICALL FN(getIOGroupInputCount)(ARGS, jint g) { return io_group_ok(env, g) ? io[g].count : 0; }
JNIEXPORT jint JNICALL FN(getIOGroupOutputCount)(ARGS, jint g) { return io_group_ok(env, g) ? io[g].count : 0; }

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
    unsigned char *p = io_group_ok(env, g) ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    for (int k = 0; p && k < io[g].count && k < (*env)->GetDirectBufferCapacity(env, buffer); k++)
        if (flagOutputs & (1 << k))
            io[g].state[k] = p[k] != 0;
}

JNIEXPORT void JNICALL FN(getIOGroupInputs)(ARGS, jint g, jobject buffer)
{
    unsigned char *p = io_group_ok(env, g) ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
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
