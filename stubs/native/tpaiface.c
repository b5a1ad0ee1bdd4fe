/*
 * Stand-in for libtpaiface, the face SDK vendor's native library (not served anywhere), loaded by
 * cn.tp.face.tpaiface.DlibFaceDetector. Built by the pom with gcc against the JDK's JNI headers.
 *
 * No face model here: everything is computed from the pixels of each frame. The face is the box of
 * skin-coloured pixels (no face under 1/200 of the image), the large box that box grown by a quarter on
 * each side, yaw/pitch the box centre's offset from the image centre (tenths of a degree, +-45.0 at the
 * edges), roll the tilt of the skin pixels' main axis (milliradians), the mouth the dark share (per mille)
 * of the box's lower third, photo0 the skin share of the box (0-1000), photo1 the luma contrast in the box
 * (0-1000), photo2 = photo0 * photo1. No landmarks (0 points); image_rotate is not used.
 * Per-action state (yaw/pitch/mouth ranges, genuine counts) starts over when the action id changes.
 * State is kept per DlibFaceDetector object. Until cdetectface(-1, .., null, ..) (DlibFaceDetector.init,
 * reached only once the licence holds) the licence status is 1 and no face is found.
 * Answers use the packed layout DlibFace68Points parses.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SLOTS 32
#define KEYS 32
#define SWING 100      /* yaw/pitch past +-10.0 degrees both ways */
#define MOUTH_STEP 80  /* dark share of the lower third rising/falling by 8% */
#define OUT_LEN 34

typedef struct { char key[64]; char value[256]; } Pair;

typedef struct {
    jweak owner;
    int inited, nkeys;
    Pair keys[KEYS];
    int action, seen;
    int yaw_min, yaw_max, pitch_min, pitch_max, mouth_min, mouth_max, mouth_phase;
    int genuine_true, genuine_false;
} State;

static State slots[SLOTS];

static State *state_of(JNIEnv *env, jobject self) {
    State *free_slot = NULL;
    for (int i = 0; i < SLOTS; i++) {
        if (slots[i].owner && (*env)->IsSameObject(env, slots[i].owner, self)) return &slots[i];
        if (!free_slot && (!slots[i].owner || (*env)->IsSameObject(env, slots[i].owner, NULL))) free_slot = &slots[i];
    }
    if (!free_slot) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "tpaiface: too many detectors");
        return NULL;
    }
    if (free_slot->owner) (*env)->DeleteWeakGlobalRef(env, free_slot->owner);
    memset(free_slot, 0, sizeof *free_slot);
    free_slot->owner = (*env)->NewWeakGlobalRef(env, self);
    free_slot->action = -2;
    return free_slot;
}

static const char *get_value(State *s, const char *key) {
    for (int i = 0; i < s->nkeys; i++)
        if (!strcmp(s->keys[i].key, key)) return s->keys[i].value;
    return NULL;
}

static int get_int(State *s, const char *key, int default_value) {
    const char *v = get_value(s, key);
    return v ? atoi(v) : default_value;
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static int is_skin(jint p) {
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && mx - mn > 15 && abs(r - g) > 15 && r > g && r > b;
}

static int luma(jint p) {
    return (77 * ((p >> 16) & 255) + 150 * ((p >> 8) & 255) + 29 * (p & 255)) >> 8;
}

static void extend(int v, int *mn, int *mx) {
    if (v < *mn) *mn = v;
    if (v > *mx) *mx = v;
}

/* Detects on w*h ARGB pixels, fills out[OUT_LEN]; returns how many ints are used (6 = no layout past the box). */
static int detect(State *s, const jint *px, int w, int h, int action, jint *out) {
    long begin = now_ms();
    memset(out, 0, OUT_LEN * sizeof(jint));
    if (!s->inited) {
        out[0] = 1;
        return 6;
    }
    if (action != s->action) {
        s->action = action;
        s->seen = s->mouth_phase = s->genuine_true = s->genuine_false = 0;
    }
    int *cols = calloc(w + h, sizeof(int)), *rows = cols + w, total = 0, maxc = 0, maxr = 0;
    if (!cols) return 6;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (is_skin(px[y * w + x])) { cols[x]++; rows[y]++; total++; }
    for (int x = 0; x < w; x++) if (cols[x] > maxc) maxc = cols[x];
    for (int y = 0; y < h; y++) if (rows[y] > maxr) maxr = rows[y];
    int x0 = 0, x1 = w - 1, y0 = 0, y1 = h - 1, face = total * 200 >= w * h && total > 0;
    while (face && cols[x0] * 4 < maxc) x0++;
    while (face && cols[x1] * 4 < maxc) x1--;
    while (face && rows[y0] * 4 < maxr) y0++;
    while (face && rows[y1] * 4 < maxr) y1--;
    free(cols);

    int bw = 0, bh = 0, yaw = 0, pitch = 0, roll = 0, mouth = 0, photo0 = 0, photo1 = 0;
    if (face) {
        bw = x1 - x0 + 1;
        bh = y1 - y0 + 1;
        double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, sl = 0, sll = 0;
        int dark = 0, third = y0 + bh * 2 / 3;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                jint p = px[y * w + x];
                int l = luma(p);
                sl += l;
                sll += (double) l * l;
                if (y >= third && l < 70) dark++;
                if (is_skin(p)) { n++; sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y; sxy += (double) x * y; }
            }
        double area = (double) bw * bh, mean = sl / area, sd = sqrt(fmax(0, sll / area - mean * mean));
        double mxx = sxx / n - (sx / n) * (sx / n), myy = syy / n - (sy / n) * (sy / n), mxy = sxy / n - (sx / n) * (sy / n);
        double axis = 0.5 * atan2(2 * mxy, mxx - myy) - M_PI / 2;  /* main axis against the vertical */
        while (axis <= -M_PI / 2) axis += M_PI;
        while (axis > M_PI / 2) axis -= M_PI;
        roll = (int) lround(axis * 1000);
        yaw = (int) lround(((x0 + x1 + 1) / 2.0 - w / 2.0) * 900 / w);
        pitch = (int) lround(((y0 + y1 + 1) / 2.0 - h / 2.0) * 900 / h);
        mouth = dark * 1000 / (bw * (y1 - third + 1));
        photo0 = (int) (n * 1000 / area);
        photo1 = sd * 1000 / 128 > 1000 ? 1000 : (int) (sd * 1000 / 128);
        if (!s->seen) {
            s->seen = 1;
            s->yaw_min = s->yaw_max = yaw;
            s->pitch_min = s->pitch_max = pitch;
            s->mouth_min = s->mouth_max = mouth;
        }
        extend(yaw, &s->yaw_min, &s->yaw_max);
        extend(pitch, &s->pitch_min, &s->pitch_max);
        extend(mouth, &s->mouth_min, &s->mouth_max);
        if (s->mouth_phase == 0 && mouth - s->mouth_min >= MOUTH_STEP) s->mouth_phase = 1;
        else if (s->mouth_phase == 1 && s->mouth_max - mouth >= MOUTH_STEP) s->mouth_phase = 2;
        if (get_int(s, "detectgenuine", 1)) {
            if (photo0 >= get_int(s, "detectgenuine_min", 300)) s->genuine_true++;
            else s->genuine_false++;
        }
    }
    int gt = s->genuine_true, gf = s->genuine_false;
    int genuine = gt > 0 && gt >= get_int(s, "detectgenuine_pic_count", 3)
                  && gt * 100 >= get_int(s, "detectgenuine_pic_percent", 60) * (gt + gf);
    int gx = bw / 4, gy = bh / 4;
    jint layout[OUT_LEN] = {
        0, face ? x0 : 0, face ? y0 : 0, face ? x1 + 1 : 0, face ? y1 + 1 : 0, 0,
        face ? (x0 - gx < 0 ? 0 : x0 - gx) : 0, face ? (y0 - gy < 0 ? 0 : y0 - gy) : 0,
        face ? (x1 + 1 + gx > w ? w : x1 + 1 + gx) : 0, face ? (y1 + 1 + gy > h ? h : y1 + 1 + gy) : 0,
        0, roll, yaw, pitch,
        s->seen && s->yaw_min <= -SWING && s->yaw_max >= SWING, s->yaw_min, s->yaw_max,
        s->seen && s->pitch_min <= -SWING && s->pitch_max >= SWING, s->pitch_min, s->pitch_max,
        s->mouth_phase == 2, s->mouth_phase == 1, s->mouth_phase != 1, s->mouth_min, s->mouth_max,
        gt, gf, genuine, photo0, photo1, photo0 * photo1, w, h, 0
    };
    memcpy(out, layout, sizeof layout);
    out[5] = (jint) (now_ms() - begin);
    return OUT_LEN;
}

static jintArray to_java(JNIEnv *env, const jint *values, int n) {
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr) (*env)->SetIntArrayRegion(env, arr, 0, n, values);
    return arr;
}

static void copy_bytes(JNIEnv *env, jbyteArray src, int len, char *dst, int cap) {
    int n = src ? (*env)->GetArrayLength(env, src) : 0;
    if (len > 0 && len < n) n = len;
    if (n > cap - 1) n = cap - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *) dst);
    dst[n] = 0;
}

JNIEXPORT jintArray JNICALL Java_cn_tp_face_tpaiface_DlibFaceDetector_cdetectface(JNIEnv *env, jobject self,
        jint action_id, jint image_rotate, jintArray image_rgb, jint image_height, jint image_width) {
    jclass lock = (*env)->GetObjectClass(env, self);
    jint out[OUT_LEN] = {0};
    int n = 6;
    (*env)->MonitorEnter(env, lock);
    State *s = state_of(env, self);
    if (s && action_id == -1 && image_rgb == NULL) {
        s->inited = 1;          /* DlibFaceDetector.init: model path and version are set */
        s->action = -2;
    } else if (s) {
        long size = (long) image_width * image_height;
        if (image_rgb && image_width > 0 && image_height > 0 && (*env)->GetArrayLength(env, image_rgb) >= size) {
            jint *px = malloc(size * sizeof(jint));
            if (px) {
                (*env)->GetIntArrayRegion(env, image_rgb, 0, size, px);
                n = detect(s, px, image_width, image_height, action_id, out);
                free(px);
            }
        } else {
            out[0] = s->inited ? 0 : 1;
        }
    }
    (*env)->MonitorExit(env, lock);
    return s ? to_java(env, out, n) : NULL;
}

JNIEXPORT jintArray JNICALL Java_cn_tp_face_tpaiface_DlibFaceDetector_cgetactionlist(JNIEnv *env, jobject self) {
    const jint actions[] = {4, 8, 16};   /* yaw, pitch, mouth: LiveDectorImpl.ACTION_ID_* */
    return to_java(env, actions, 3);
}

JNIEXPORT jintArray JNICALL Java_cn_tp_face_tpaiface_DlibFaceDetector_csetconfig(JNIEnv *env, jobject self,
        jbyteArray key, jbyteArray value, jint value_length, jint value_type) {
    jclass lock = (*env)->GetObjectClass(env, self);
    Pair p;
    jint status = -1;
    copy_bytes(env, key, 0, p.key, sizeof p.key);
    copy_bytes(env, value, value_length, p.value, sizeof p.value);
    (*env)->MonitorEnter(env, lock);
    State *s = state_of(env, self);
    if (s && p.key[0]) {
        int i = 0;
        while (i < s->nkeys && strcmp(s->keys[i].key, p.key)) i++;
        if (i < KEYS) {
            s->keys[i] = p;
            if (i == s->nkeys) s->nkeys++;
            status = 0;
        }
    }
    (*env)->MonitorExit(env, lock);
    return s ? to_java(env, &status, 1) : NULL;
}

/* the value of key as a number, or default_value when the key was never set */
JNIEXPORT jint JNICALL Java_cn_tp_face_tpaiface_DlibFaceDetector_cgetconfig(JNIEnv *env, jobject self,
        jbyteArray key, jint default_value) {
    jclass lock = (*env)->GetObjectClass(env, self);
    char k[64];
    copy_bytes(env, key, 0, k, sizeof k);
    (*env)->MonitorEnter(env, lock);
    State *s = state_of(env, self);
    jint v = s ? get_int(s, k, default_value) : default_value;
    (*env)->MonitorExit(env, lock);
    return v;
}

/* self-check on drawn images: {failed checks, box found on the drawn face (l, t, r, b)} */
JNIEXPORT jintArray JNICALL Java_cn_tp_face_tpaiface_DlibFaceDetector_ctest(JNIEnv *env, jobject self) {
    enum { W = 80, H = 60 };
    jint *img = malloc(W * H * sizeof(jint));
    State *s = calloc(1, sizeof(State));
    jint out[OUT_LEN], res[5] = {0};
    s->inited = 1;
    s->action = -2;
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            double dx = (x - 50) / 12.0, dy = (y - 30) / 16.0;
            img[y * W + x] = dx * dx + dy * dy <= 1 ? (jint) 0xFFE0AC8C : (jint) 0xFF303840;
        }
    detect(s, img, W, H, 4, out);
    res[0] += abs(out[1] - 38) > 2 || abs(out[2] - 14) > 2 || abs(out[3] - 63) > 2 || abs(out[4] - 47) > 2;
    res[0] += out[12] <= 0 || out[31] != W || out[32] != H;   /* right of centre: yaw > 0; image size */
    memcpy(res + 1, out + 1, 4 * sizeof(jint));
    for (int i = 0; i < W * H; i++) img[i] = (jint) 0xFF303840;
    detect(s, img, W, H, 4, out);
    res[0] += out[3] - out[1] != 0;
    s->inited = 0;
    res[0] += detect(s, img, W, H, 4, out) != 6 || out[0] != 1;
    free(s);
    free(img);
    return to_java(env, res, 5);
}
