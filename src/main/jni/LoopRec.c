/*
 * LoopRec: the looper's native audio engine, behind com.lanrato.loopr.JNIBridge.
 *
 * Three parts:
 *  - the live stream: loops over Java's direct buffers, played, recorded (layered) and mixed
 *    with pan and a reverb send, once per device buffer;
 *  - the latency stream: plays a click once and records the input;
 *  - the mixdown: plain computation of a stereo mix of loops into 16-bit PCM.
 * The audio device sits behind the small seam in audio_device.h (OpenSL ES on a phone, a
 * loopback stand-in on a host). Handles given to Java are pointers cast to jlong; 0 = failure.
 *
 * All buffers are direct, native order. Samples are floats in -1..1. Output PCM is 16-bit,
 * interleaved L,R: pcm = round-to-nearest(x * 32767), clamped to -32768..32767.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#include "audio_device.h"

#define SUMMARY_BLOCK 128   /* live loops: one summary float per 128 samples */
#define PAN_CENTRE 707      /* default pan gains in thousandths, as JNIBridge.setLoopPan(0) */

/* ---------------------------------------------------------------- reverb */

#define COMBS 4
#define ALLPASSES 2
#define STEREO_SPREAD 29

/* Comb and all-pass lengths in frames at 44100 Hz, scaled to the stream's rate. */
static const int comb_tuning[COMBS] = {1123, 1201, 1279, 1361};
static const int allpass_tuning[ALLPASSES] = {557, 443};

typedef struct {
    float *buf;
    int len, pos;
    float lp; /* comb: low-pass state for damping */
} delay_line;

typedef struct {
    delay_line comb[2][COMBS], allpass[2][ALLPASSES];
    float feedback, damp;
} reverb;

static void reverb_set(reverb *r, float room, float damping)
{
    if (room < 0) room = 0; else if (room > 1) room = 1;
    if (damping < 0) damping = 0; else if (damping > 1) damping = 1;
    r->feedback = 0.70f + 0.28f * room;
    r->damp = 0.4f * damping;
}

static int reverb_init(reverb *r, int rate)
{
    for (int ch = 0; ch < 2; ch++) {
        for (int i = 0; i < COMBS + ALLPASSES; i++) {
            delay_line *d = i < COMBS ? &r->comb[ch][i] : &r->allpass[ch][i - COMBS];
            int base = i < COMBS ? comb_tuning[i] : allpass_tuning[i - COMBS];
            d->len = (int)((long long)(base + ch * STEREO_SPREAD) * rate / 44100);
            if (d->len < 1) d->len = 1;
            d->buf = calloc(d->len, sizeof(float));
            if (!d->buf) return -1;
        }
    }
    reverb_set(r, 0.5f, 0.5f);
    return 0;
}

static void reverb_free(reverb *r)
{
    for (int ch = 0; ch < 2; ch++) {
        for (int i = 0; i < COMBS; i++) free(r->comb[ch][i].buf);
        for (int i = 0; i < ALLPASSES; i++) free(r->allpass[ch][i].buf);
    }
}

/* Mono send in, wet stereo out: parallel damped combs, then all-passes in series. */
static void reverb_process(reverb *r, float in, float *out_l, float *out_r)
{
    float out[2];
    in *= 0.05f;
    for (int ch = 0; ch < 2; ch++) {
        float acc = 0;
        for (int i = 0; i < COMBS; i++) {
            delay_line *c = &r->comb[ch][i];
            float y = c->buf[c->pos];
            c->lp = y * (1 - r->damp) + c->lp * r->damp;
            c->buf[c->pos] = in + c->lp * r->feedback;
            if (++c->pos == c->len) c->pos = 0;
            acc += y;
        }
        for (int i = 0; i < ALLPASSES; i++) {
            delay_line *a = &r->allpass[ch][i];
            float b = a->buf[a->pos];
            a->buf[a->pos] = acc + b * 0.5f;
            if (++a->pos == a->len) a->pos = 0;
            acc = b - acc;
        }
        out[ch] = acc;
    }
    *out_l = out[0];
    *out_r = out[1];
}

static short to_pcm(float x)
{
    float v = x * 32767.0f;
    if (v >= 32767.0f) return 32767;
    if (v <= -32768.0f) return -32768;
    return (short)lrintf(v);
}

/* ---------------------------------------------------------------- live stream */

typedef struct lr_stream lr_stream;

typedef struct lr_loop {
    int rec_len;    /* record length: the loop's position wraps at it */
    int play_len;   /* length of levelBuffer in use (record length + pre-roll) */
    int buf_len;    /* levelBuffer capacity in floats */
    int index;      /* 0 = master */
    int *position, *state, *flag;
    float *level, *summary, *base_volume, *volume, *gain;
    int summary_len;
    int pan_l, pan_r, reverb_percent;
    int recording, wpos, rec_end, had_audio;
    float peak;
    lr_stream *stream;
    struct lr_loop *next;
} lr_loop;

struct lr_stream {
    lr_loop *loops, *master;
    int *offset;    /* shared offset (latency) in samples, read every buffer */
    int rate, frames, p;
    pthread_mutex_t lock;
    audio_device *dev;
    reverb rv;
    float room, damping;
    lr_stream *next;
};

static pthread_mutex_t global_lock = PTHREAD_MUTEX_INITIALIZER;
static lr_loop *unopened_loops;     /* created since the last open */
static lr_stream *open_streams;

lr_loop *lr_loop_create(int rec_len, int buf_len, int *position, float *level, float *summary,
                        int summary_len, int *state, float *base_volume, float *volume, float *gain,
                        int *flag, int index)
{
    lr_loop *l = calloc(1, sizeof *l);
    if (!l) return NULL;
    if (buf_len < 1) buf_len = 1;
    if (rec_len < 1) rec_len = 1;
    if (rec_len > buf_len) rec_len = buf_len;
    l->rec_len = rec_len;
    l->play_len = l->buf_len = buf_len;
    l->index = index;
    l->position = position; l->level = level; l->summary = summary; l->summary_len = summary_len;
    l->state = state; l->base_volume = base_volume; l->volume = volume; l->gain = gain;
    l->flag = flag;
    l->pan_l = l->pan_r = PAN_CENTRE;
    /* Slots start as "no volume chosen" with unit gain; Java may overwrite them after. */
    *position = 0;
    *gain = 1.0f;
    *volume = -1.0f;
    *base_volume = index == 0 ? 1.0f : 0.0f;
    pthread_mutex_lock(&global_lock);
    lr_loop **tail = &unopened_loops;
    while (*tail) tail = &(*tail)->next;
    *tail = l;
    pthread_mutex_unlock(&global_lock);
    return l;
}

static int loop_offset(const lr_loop *l, int offset)
{
    if (offset > l->play_len - l->rec_len) offset = l->play_len - l->rec_len;
    return offset < 0 ? 0 : offset;
}

static void finish_recording(lr_loop *l)
{
    l->recording = 0;
    *l->base_volume = l->peak;
    /* Keep the chosen volume when one exists: gain = volume / new base volume. */
    *l->gain = (*l->volume >= 0 && l->peak > 0) ? *l->volume / l->peak : 1.0f;
    *l->state = 3;
}

/* One device buffer: input is mono 16-bit, output interleaved stereo 16-bit. */
void lr_stream_process(void *user, const short *input, short *output, int frames)
{
    lr_stream *s = user;
    pthread_mutex_lock(&s->lock);
    int offset = *s->offset;
    int master_len = s->master ? s->master->rec_len : 1;
    for (int i = 0; i < frames; i++) {
        float in = input[i] / 32768.0f, left = 0, right = 0, send = 0;
        for (lr_loop *l = s->loops; l; l = l->next) {
            int q = s->p % l->rec_len, off = loop_offset(l, offset);
            /* Read before a take adds to it: ahead of the write index, the old layer plays. */
            float v = l->level[l->index == 0 ? q : q + off] * *l->gain;
            if (l->index != 0) {
                if (l->recording && *l->state != 2) l->recording = 0;  /* Java changed it */
                if (!l->recording && *l->state == 1 && q == 0) {
                    *l->state = 2;
                    l->had_audio = *l->base_volume > 0;
                    l->recording = 1;
                    l->wpos = 0;
                    l->peak = 0;
                    l->rec_end = l->rec_len + off;
                }
                if (l->recording) {
                    float v = (l->level[l->wpos] += in), a = fabsf(v);
                    int b = l->wpos / SUMMARY_BLOCK;
                    if (b < l->summary_len) {
                        if (l->wpos % SUMMARY_BLOCK == 0 || fabsf(l->summary[b]) < a) l->summary[b] = v;
                    }
                    if (a > l->peak) l->peak = a;
                    if (++l->wpos >= l->rec_end) finish_recording(l);
                }
                /* A track plays whenever it holds audio: state 3, or armed or recording over a layer. */
                if (*l->state != 3 && (*l->state == 0 || *l->base_volume <= 0)) continue;
            }
            if (*l->flag == 1) continue;
            left += v * l->pan_l * 0.001f;
            right += v * l->pan_r * 0.001f;
            send += v * l->reverb_percent * 0.01f;
        }
        float wet_l, wet_r;
        reverb_process(&s->rv, send, &wet_l, &wet_r);
        output[2 * i] = to_pcm(left + wet_l);
        output[2 * i + 1] = to_pcm(right + wet_r);
        if (++s->p >= master_len) s->p = 0;
    }
    for (lr_loop *l = s->loops; l; l = l->next)
        *l->position = l->recording ? l->wpos
                     : l->index == 0 ? s->p % l->rec_len
                     : s->p % l->rec_len + loop_offset(l, offset);
    pthread_mutex_unlock(&s->lock);
}

/* Makes a stream over the loops created since the last open; loop 0 (or the first) is master. */
lr_stream *lr_stream_open(int rate, int frames, int *offset, int with_device)
{
    lr_stream *s = calloc(1, sizeof *s);
    if (!s) return NULL;
    s->rate = rate > 0 ? rate : 44100;
    s->frames = frames > 0 ? frames : 512;
    s->offset = offset;
    s->room = s->damping = 0.5f;
    pthread_mutex_init(&s->lock, NULL);
    if (reverb_init(&s->rv, s->rate) != 0) goto fail;
    if (with_device && !(s->dev = audio_device_open(s->rate, s->frames, lr_stream_process, s)))
        goto fail;
    pthread_mutex_lock(&global_lock);
    s->loops = unopened_loops;
    unopened_loops = NULL;
    for (lr_loop *l = s->loops; l; l = l->next) {
        l->stream = s;
        if (l->index == 0 || !s->master) s->master = l;
    }
    s->next = open_streams;
    open_streams = s;
    pthread_mutex_unlock(&global_lock);
    return s;
fail:
    reverb_free(&s->rv);
    free(s);
    return NULL;
}

int lr_stream_start(lr_stream *s) { return s->dev ? audio_device_start(s->dev) : -1; }
void lr_stream_stop(lr_stream *s) { audio_device_stop(s->dev); }

void lr_stream_close(lr_stream *s)
{
    audio_device_close(s->dev);
    pthread_mutex_lock(&global_lock);
    for (lr_stream **p = &open_streams; *p; p = &(*p)->next)
        if (*p == s) { *p = s->next; break; }
    pthread_mutex_unlock(&global_lock);
    while (s->loops) {
        lr_loop *next = s->loops->next;
        free(s->loops);
        s->loops = next;
    }
    reverb_free(&s->rv);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

/* Stops every stream whose loops use this memory, so it can be freed while one still runs. */
static void stop_streams_using(void *mem)
{
    pthread_mutex_lock(&global_lock);
    for (lr_stream *s = open_streams; s; s = s->next)
        for (lr_loop *l = s->loops; l; l = l->next)
            if ((void *)l->level == mem || (void *)l->summary == mem) { lr_stream_stop(s); break; }
    pthread_mutex_unlock(&global_lock);
}

static void loop_lock(lr_loop *l) { if (l->stream) pthread_mutex_lock(&l->stream->lock); }
static void loop_unlock(lr_loop *l) { if (l->stream) pthread_mutex_unlock(&l->stream->lock); }

void lr_cancel_recording(lr_loop *l)
{
    loop_lock(l);
    if (l->recording) {
        l->recording = 0;
        if (*l->state == 2) *l->state = l->had_audio ? 3 : 0;
    }
    loop_unlock(l);
}

void lr_change_loop_size(lr_loop *l, int rec_len, int play_len)
{
    loop_lock(l);
    if (play_len > l->buf_len || play_len < 1) play_len = l->buf_len;
    if (rec_len > play_len) rec_len = play_len;
    l->rec_len = rec_len < 1 ? 1 : rec_len;
    l->play_len = play_len;
    if (l->recording && l->rec_end > play_len) l->rec_end = play_len;
    loop_unlock(l);
}

void lr_set_pan(lr_loop *l, int left, int right)
{
    loop_lock(l);
    l->pan_l = left;
    l->pan_r = right;
    loop_unlock(l);
}

void lr_set_reverb_percent(lr_loop *l, int percent)
{
    loop_lock(l);
    l->reverb_percent = percent < 0 ? 0 : percent > 100 ? 100 : percent;
    loop_unlock(l);
}

void lr_set_reverb(lr_stream *s, float room, float damping)
{
    pthread_mutex_lock(&s->lock);
    if (room >= 0) s->room = room;
    if (damping >= 0) s->damping = damping;
    reverb_set(&s->rv, s->room, s->damping);
    pthread_mutex_unlock(&s->lock);
}

/* ---------------------------------------------------------------- latency stream */

typedef struct {
    float *click, *record, *summary;
    int length, summary_len, pos;
    audio_device *dev;
} lr_latency;

/* Plays click[0..length) once on both channels at full level while recording the same number
 * of input samples into record, with summary[2k] = max (>= 0) and summary[2k+1] = min (<= 0)
 * of record[128k .. 128k+127]; then outputs silence. */
void lr_latency_process(void *user, const short *input, short *output, int frames)
{
    lr_latency *t = user;
    for (int i = 0; i < frames; i++) {
        float out = 0;
        if (t->pos < t->length) {
            float in = input[i] / 32768.0f;
            int k = 2 * (t->pos / 128);
            out = t->click[t->pos];
            t->record[t->pos] = in;
            if (k + 1 < t->summary_len) {
                if (t->pos % 128 == 0) t->summary[k] = t->summary[k + 1] = 0;
                if (in > t->summary[k]) t->summary[k] = in;
                if (in < t->summary[k + 1]) t->summary[k + 1] = in;
            }
            t->pos++;
        }
        output[2 * i] = output[2 * i + 1] = to_pcm(out);
    }
}

/* ---------------------------------------------------------------- mixdown */

typedef struct lr_mix_loop {
    const float *src;
    int iterations, offset, length, channels;
    float gain_l, gain_r;
    struct lr_mix_loop *next;
} lr_mix_loop;

typedef struct lr_mixdown {
    long long total;   /* loopLength * iterations frames; later frames stay silent */
    lr_mix_loop *loops;
    struct lr_mixdown *next;
} lr_mixdown;

static lr_mixdown *open_mixdowns;   /* newest first */
static lr_mix_loop *unowned_mix_loops;

lr_mixdown *lr_mixdown_open(int loop_len, int iterations)
{
    lr_mixdown *m = calloc(1, sizeof *m);
    if (!m) return NULL;
    m->total = (long long)loop_len * (iterations > 0 ? iterations : 1);
    pthread_mutex_lock(&global_lock);
    m->loops = unowned_mix_loops;
    unowned_mix_loops = NULL;
    m->next = open_mixdowns;
    open_mixdowns = m;
    pthread_mutex_unlock(&global_lock);
    return m;
}

lr_mix_loop *lr_mixdown_add(const float *src, int iterations, float pan, int offset, int length,
                            int channels)
{
    if (!src || length < 1) return NULL;
    lr_mix_loop *l = calloc(1, sizeof *l);
    if (!l) return NULL;
    if (pan < -1) pan = -1; else if (pan > 1) pan = 1;
    l->src = src;
    l->iterations = iterations;
    l->offset = offset < 0 ? 0 : offset;
    l->length = length;
    l->channels = channels == 2 ? 2 : 1;
    l->gain_l = (float)cos((pan + 1) * M_PI / 4);
    l->gain_r = (float)sin((pan + 1) * M_PI / 4);
    pthread_mutex_lock(&global_lock);
    lr_mix_loop **list = open_mixdowns ? &open_mixdowns->loops : &unowned_mix_loops;
    while (*list) list = &(*list)->next;
    *list = l;
    pthread_mutex_unlock(&global_lock);
    return l;
}

void lr_mixdown_render(lr_mixdown *m, float *acc, short *target, int start, int read, int write)
{
    for (int i = 0; i < read; i++) {
        long long t = (long long)start + i;
        if (t < 0 || t >= m->total) continue;
        for (lr_mix_loop *l = m->loops; l; l = l->next) {
            if (l->iterations > 0 && t >= (long long)l->length * l->iterations) continue;
            long long j = l->offset + t % l->length;
            float sl = l->src[j * l->channels], sr = l->src[j * l->channels + l->channels - 1];
            acc[2 * i] += sl * l->gain_l;
            acc[2 * i + 1] += sr * l->gain_r;
        }
    }
    for (int i = 0; i < 2 * write; i++) {
        target[i] = to_pcm(acc[i]);
        acc[i] = 0;
    }
}

void lr_mixdown_close(lr_mixdown *m)
{
    pthread_mutex_lock(&global_lock);
    for (lr_mixdown **p = &open_mixdowns; *p; p = &(*p)->next)
        if (*p == m) { *p = m->next; break; }
    pthread_mutex_unlock(&global_lock);
    while (m->loops) {
        lr_mix_loop *next = m->loops->next;
        free(m->loops);
        m->loops = next;
    }
    free(m);
}

/* ---------------------------------------------------------------- JNI */
/*
 * Arguments as JNIBridge passes them (the Java parameter names in its declarations differ):
 *
 * allocNativeBuffer(size): direct ByteBuffer over size zeroed bytes (calloc).
 * freeNativeBuffer(buffer): frees it; a running stream whose loop uses it is stopped first.
 * createLoop(recordLength, bufferLength, position, level, summary, state, base_volume, volume,
 *     gain, flag, index): a loop over the direct buffers; the next open() takes it. Sets
 *     position 0, gain 1, volume -1 and base_volume 0 (1 for index 0). Index 0 is the master.
 * open(sampleRate, bufferSize, offsetBuffer): stream over the loops created since the last
 *     open, on a device of bufferSize frames. offsetBuffer (int) is the latency in samples.
 * start(stream) -> 0 on success; stop(stream); close(stream) stops and frees it and its loops
 *     (not the Java buffers). start after stop continues from where it stopped.
 * Per frame: p (master position) advances and wraps at the master's record length; a loop's
 *     position is q = p % its record length. The master plays level[p]; another loop plays
 *     level[q + offset] whenever it holds audio: state 3, or states 1 and 2 with base_volume > 0
 *     (a take reads level[q + offset] before adding the input, so it plays the old layer until
 *     the wrap and then the new one). A loop in state 1 turns to 2 when q == 0, then the
 *     input is added into level[0 ..) for recordLength + offset samples (offset as it was at the
 *     start), summary[k] = the sample of level[128k .. 128k+127] with the largest magnitude
 *     (signed); then state 3, base_volume = peak |level| of the recorded span, gain = volume /
 *     base_volume if a volume was chosen (volume >= 0), else 1. positionBuffer after each buffer: master p, others
 *     q + offset, a recording loop its write index. Playing loops add level * gain * pan
 *     (left/right thousandths, default 707/707) unless flag == 1, and send
 *     level * gain * percent / 100 into the reverb. offset is clamped to 0 .. play length -
 *     record length.
 * cancelRecording(loop): stops a recording at once; a state still 2 becomes 3 (if the loop held
 *     audio before) or 0. changeLoopSize(loop, recordLength, playLength).
 * setPan(loop, left, right): gains in thousandths. setReverbPercent(loop, 0..100).
 * setReverbRoomSize(stream, 0..1), setReverbDamping(stream, 0..1); both start at 0.5.
 * openLatency(sampleRate, bufferSize, length, click, record, recordSummary): a second stream
 *     (LatencyActivity passes one second of samples as the first argument, i.e. the rate).
 *     startLatency -> 0 on success: plays click[0..length) once and records length input samples
 *     into record; recordSummary holds (max, min) pairs per 128 samples. stopLatency; closeLatency.
 * Mixdown (no device):
 *   openMixdown(loopLength, iterations): a mix timeline of loopLength * iterations frames
 *     (iterations <= 0 counts as 1); frames past it stay silent. It takes the mixdown loops
 *     created while no mixdown was open, and later createMixdownLoop calls go to the newest
 *     open mixdown.
 *   createMixdownLoop(level, iterations, pan, offset, length, channelCount): at timeline frame t
 *     the loop gives frame j = offset + (t % length) of level (floats; channelCount 1 = mono,
 *     2 = interleaved L,R, so sample j*channelCount + c). It plays its first `iterations`
 *     repetitions (t < length * iterations) and then is silent; iterations <= 0 = repeat to the
 *     end. pan in -1 (left) .. 1 (right): left gain = (float)cos((pan+1)*PI/4), right gain =
 *     (float)sin((pan+1)*PI/4); pan 0 gives 0.70710677 on both, as setLoopPan(0). Mono feeds
 *     both channels; stereo L feeds left, R feeds right. No volume argument: the caller
 *     pre-scales level by the loop's volume. Returns a nonzero handle, 0 on failure.
 *   renderMixdownCycle(mixdown, accumulator, target, startSample, readSamples, writeSamples): for
 *     i in 0..readSamples-1, adds every loop's frame at timeline t = startSample + i into
 *     accumulator[2i] (L) and [2i+1] (R) (floats); then for i in 0..2*writeSamples-1 writes
 *     target[i] = clamp(round(accumulator[i] * 32767)) as 16-bit native-order shorts
 *     (interleaved L,R) and sets accumulator[i] = 0. Both buffers are used from address 0
 *     (pass slices to start elsewhere).
 *   closeMixdown(mixdown) frees it (not the level buffers); returns 0.
 */

#define JFN(ret, name) JNIEXPORT ret JNICALL Java_com_lanrato_loopr_JNIBridge_##name
#define PTR(h) ((void *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))
#define ADDR(b) ((b) ? (*env)->GetDirectBufferAddress(env, b) : NULL)
#define FLOATS(b) ((b) ? (int)((*env)->GetDirectBufferCapacity(env, b) / 4) : 0)

JFN(jobject, allocNativeBuffer)(JNIEnv *env, jclass c, jlong size)
{
    void *mem = calloc(size > 0 ? (size_t)size : 1, 1);
    return mem ? (*env)->NewDirectByteBuffer(env, mem, size) : NULL;
}

JFN(void, freeNativeBuffer)(JNIEnv *env, jclass c, jobject buffer)
{
    void *mem = ADDR(buffer);
    if (!mem) return;
    stop_streams_using(mem);
    free(mem);
}

JFN(jlong, createLoop)(JNIEnv *env, jclass c, jint rec_len, jint buf_len, jobject position,
                       jobject level, jobject summary, jobject state, jobject base_volume,
                       jobject volume, jobject gain, jobject flag, jint index)
{
    if (FLOATS(level) < buf_len) buf_len = FLOATS(level);
    return HANDLE(lr_loop_create(rec_len, buf_len, ADDR(position), ADDR(level), ADDR(summary),
                                 FLOATS(summary), ADDR(state), ADDR(base_volume), ADDR(volume),
                                 ADDR(gain), ADDR(flag), index));
}

JFN(jlong, open)(JNIEnv *env, jclass c, jint rate, jint frames, jobject offset)
{
    return HANDLE(lr_stream_open(rate, frames, ADDR(offset), 1));
}

JFN(jint, start)(JNIEnv *env, jclass c, jlong h) { return h ? lr_stream_start(PTR(h)) : -1; }
JFN(void, stop)(JNIEnv *env, jclass c, jlong h) { if (h) lr_stream_stop(PTR(h)); }
JFN(void, close)(JNIEnv *env, jclass c, jlong h) { if (h) lr_stream_close(PTR(h)); }
JFN(void, cancelRecording)(JNIEnv *env, jclass c, jlong h) { if (h) lr_cancel_recording(PTR(h)); }

JFN(void, changeLoopSize)(JNIEnv *env, jclass c, jlong h, jint rec_len, jint play_len)
{
    if (h) lr_change_loop_size(PTR(h), rec_len, play_len);
}

JFN(void, setPan)(JNIEnv *env, jclass c, jlong h, jint left, jint right)
{
    if (h) lr_set_pan(PTR(h), left, right);
}

JFN(void, setReverbPercent)(JNIEnv *env, jclass c, jlong h, jint percent)
{
    if (h) lr_set_reverb_percent(PTR(h), percent);
}

JFN(void, setReverbRoomSize)(JNIEnv *env, jclass c, jlong h, jfloat size)
{
    if (h) lr_set_reverb(PTR(h), size, -1);
}

JFN(void, setReverbDamping)(JNIEnv *env, jclass c, jlong h, jfloat damping)
{
    if (h) lr_set_reverb(PTR(h), -1, damping);
}

JFN(jlong, openLatency)(JNIEnv *env, jclass c, jint rate, jint frames, jint length,
                        jobject click, jobject record, jobject summary)
{
    lr_latency *t = calloc(1, sizeof *t);
    if (!t) return 0;
    t->click = ADDR(click);
    t->record = ADDR(record);
    t->summary = ADDR(summary);
    t->summary_len = FLOATS(summary);
    t->length = length;
    if (FLOATS(click) < t->length) t->length = FLOATS(click);
    if (FLOATS(record) < t->length) t->length = FLOATS(record);
    t->pos = t->length;  /* nothing to play until startLatency */
    t->dev = audio_device_open(rate > 0 ? rate : 44100, frames > 0 ? frames : 512,
                               lr_latency_process, t);
    if (!t->click || !t->record || !t->dev) { audio_device_close(t->dev); free(t); return 0; }
    return HANDLE(t);
}

JFN(jint, startLatency)(JNIEnv *env, jclass c, jlong h)
{
    lr_latency *t = PTR(h);
    if (!t) return -1;
    audio_device_stop(t->dev);
    t->pos = 0;
    return audio_device_start(t->dev);
}

JFN(void, stopLatency)(JNIEnv *env, jclass c, jlong h)
{
    if (h) audio_device_stop(((lr_latency *)PTR(h))->dev);
}

JFN(void, closeLatency)(JNIEnv *env, jclass c, jlong h)
{
    lr_latency *t = PTR(h);
    if (!t) return;
    audio_device_close(t->dev);
    free(t);
}

JFN(jlong, openMixdown)(JNIEnv *env, jclass c, jint loop_len, jint iterations)
{
    return HANDLE(lr_mixdown_open(loop_len, iterations));
}

JFN(jlong, createMixdownLoop)(JNIEnv *env, jclass c, jobject level, jint iterations, jfloat pan,
                              jint offset, jint length, jint channels)
{
    return HANDLE(lr_mixdown_add(ADDR(level), iterations, pan, offset, length, channels));
}

JFN(void, renderMixdownCycle)(JNIEnv *env, jclass c, jlong h, jobject acc, jobject target,
                              jint start, jint read, jint write)
{
    if (h) lr_mixdown_render(PTR(h), ADDR(acc), ADDR(target), start, read, write);
}

JFN(jlong, closeMixdown)(JNIEnv *env, jclass c, jlong h)
{
    if (h) lr_mixdown_close(PTR(h));
    return 0;
}
