/*
 * STAND-IN for the phone's audio device (OpenSL ES on Android), so the LoopRec engine can run
 * on a JVM host (tests under Robolectric). It is not the app's code and plays no real sound.
 *
 * A pthread paced by the sample rate (absolute clock_nanosleep deadlines, one per buffer) calls
 * the engine's callback once per buffer. The microphone is a loopback: it hears the mono mix
 * (L+R)/2 of what the engine output LOOPBACK_DELAY_FRAMES frames earlier, like a speaker next
 * to a microphone, so recordings and the latency test get real signal from the app's output.
 */
#define _GNU_SOURCE
#include "audio_device.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct audio_device {
    int rate, frames, delay, ring_len;
    audio_device_callback cb;
    void *user;
    short *ring;        /* past mono output, ring_len frames */
    short *in, *out;
    long long written;  /* frames output since start */
    pthread_t thread;
    int running;        /* thread exists */
    volatile int quit;
};

static void *device_thread(void *arg)
{
    audio_device *d = arg;
    long long period = 1000000000LL * d->frames / d->rate;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (!__atomic_load_n(&d->quit, __ATOMIC_ACQUIRE)) {
        for (int i = 0; i < d->frames; i++) {
            long long n = d->written + i - d->delay;
            d->in[i] = n < 0 ? 0 : d->ring[n % d->ring_len];
        }
        d->cb(d->user, d->in, d->out, d->frames);
        for (int i = 0; i < d->frames; i++)
            d->ring[(d->written + i) % d->ring_len] = (short)((d->out[2 * i] + d->out[2 * i + 1]) / 2);
        d->written += d->frames;
        next.tv_nsec += period;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    return NULL;
}

audio_device *audio_device_open(int sample_rate, int frames, audio_device_callback cb, void *user)
{
    if (sample_rate <= 0 || frames <= 0 || !cb) return NULL;
    audio_device *d = calloc(1, sizeof *d);
    if (!d) return NULL;
    d->rate = sample_rate;
    d->frames = frames;
    d->delay = frames > LOOPBACK_DELAY_FRAMES ? frames : LOOPBACK_DELAY_FRAMES;
    d->ring_len = d->delay + frames;
    d->cb = cb;
    d->user = user;
    d->ring = calloc(d->ring_len, sizeof(short));
    d->in = calloc(frames, sizeof(short));
    d->out = calloc(2 * frames, sizeof(short));
    if (!d->ring || !d->in || !d->out) { audio_device_close(d); return NULL; }
    return d;
}

int audio_device_start(audio_device *d)
{
    if (!d) return -1;
    if (d->running) return 0;
    memset(d->ring, 0, d->ring_len * sizeof(short));
    d->written = 0;
    d->quit = 0;
    if (pthread_create(&d->thread, NULL, device_thread, d) != 0) return -1;
    pthread_setname_np(d->thread, "loopr-device");  /* lets tests find it */
    d->running = 1;
    return 0;
}

void audio_device_stop(audio_device *d)
{
    if (!d || !d->running) return;
    __atomic_store_n(&d->quit, 1, __ATOMIC_RELEASE);
    pthread_join(d->thread, NULL);
    d->running = 0;
}

void audio_device_close(audio_device *d)
{
    if (!d) return;
    audio_device_stop(d);
    free(d->ring);
    free(d->in);
    free(d->out);
    free(d);
}

int audio_device_delay(const audio_device *d)
{
    return d ? d->delay : 0;
}
