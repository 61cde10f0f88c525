/*
 * STAND-IN for the phone's audio device (OpenSL ES on Android), so the LoopRec engine can run
 * on a JVM host. Not part of the app's logic: see audio_device.c.
 *
 * The seam the engine needs: open a device at a sample rate with a buffer size and a callback,
 * start it, stop it, close it. The callback is called once per buffer of `frames` frames with
 * `frames` mono 16-bit microphone samples and room for `frames` interleaved stereo 16-bit
 * output frames (L, R).
 */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

/* The stand-in's microphone hears the speaker's mono mix (L+R)/2 this many frames later
 * (or bufferSize frames later when bufferSize is larger). */
#define LOOPBACK_DELAY_FRAMES 2048

typedef void (*audio_device_callback)(void *user, const short *input, short *output, int frames);
typedef struct audio_device audio_device;

audio_device *audio_device_open(int sample_rate, int frames, audio_device_callback cb, void *user);
int audio_device_start(audio_device *dev);   /* 0 on success; starting a running device is a no-op */
void audio_device_stop(audio_device *dev);   /* joins the thread; stopping a stopped device is a no-op */
void audio_device_close(audio_device *dev);  /* stops, then frees */
int audio_device_delay(const audio_device *dev); /* loopback delay in frames */

#endif
