/*
 * Stands in for the native G.722.1 library ("g7221", "g7221x64") that quarivia.G7221 loads over
 * JNI: the real library cannot be had, and Debian serves no G.722.1 implementation to hand
 * on to, so this file implements the codec's contract as quarivia.G7221Codec uses it, with its own
 * transform coder (not bit-compatible with ITU-T G.722.1 on the wire).
 *
 * Contract (the callers' order of arguments):
 *   GInit(logLevel) 1, GDestroy() 1, GetVersion() 100;
 *   G7221Init(id, isEncoder, bitRate, sampleRate): id 0..63, bitRate 24000 or 32000 (48000 too at
 *     32000 Hz; 24, 32, 48 are taken as kbit/s), sampleRate 16000 (7 kHz audio) or 32000 (14 kHz);
 *     gives id, or -1;
 *   G7221Destroy(id): 1 when the instance was live, else 0;
 *   G7221Encode(id, pcm, pcmLen, out): 16-bit little-endian mono PCM, whole 20 ms frames (640 bytes
 *     at 16 kHz); gives the encoded bytes (60 or 80 a frame at 16 kHz), or -1;
 *   G7221Decode(id, in, inLen, pcm): whole encoded frames; gives the PCM bytes, or -1.
 *
 * The coder is the plainest transform coder of the G.722.1 kind: a modulated lapped transform
 * (MDCT with a sine window, 2N samples in, N coefficients out, N = 20 ms of samples, orthonormal so
 * that overlap-add reconstructs the input exactly), the coefficients below 7/8 of the Nyquist
 * frequency in regions of 20, each region sent as a 6-bit peak index (3 dB steps) and its
 * coefficients on a uniform mid-tread quantizer spanning that peak, with bits given greedily to the
 * region whose quantizing noise is loudest (both sides derive the allocation from the peaks alone).
 * The decoder's output lags the encoder's input by one frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ID 64
#define REGION 20
#define ENV_BITS 6
#define MAX_BITS 8

typedef struct {
	int live, encoder, n, regions, frameBytes;
	float *hist; /* encoder: the previous input frame; decoder: the overlap tail */
} Codec;

static Codec codecs[MAX_ID];
static float *cosTab[2]; /* [k * 2N + i] for N = 320 and N = 640 */
static float *window[2];

static int tabIndex(int n) { return n == 320 ? 0 : 1; }

static int buildTables(int n) {
	int t = tabIndex(n);
	if (cosTab[t])
		return 1;
	cosTab[t] = malloc(sizeof(float) * n * 2 * n);
	window[t] = malloc(sizeof(float) * 2 * n);
	if (!cosTab[t] || !window[t])
		return 0;
	for (int i = 0; i < 2 * n; i++)
		window[t][i] = (float) sin(M_PI * (i + 0.5) / (2.0 * n));
	for (int k = 0; k < n; k++)
		for (int i = 0; i < 2 * n; i++)
			cosTab[t][k * 2 * n + i] = (float) (sqrt(2.0 / n) * cos(M_PI / n * (i + 0.5 + n / 2.0) * (k + 0.5)));
	return 1;
}

static void freeTables(void) {
	for (int t = 0; t < 2; t++) {
		free(cosTab[t]);
		free(window[t]);
		cosTab[t] = NULL;
		window[t] = NULL;
	}
}

/* Bits a coefficient gets in each region, from the regions' peak indexes (0: silent region). */
static void allocate(const int *peaks, int regions, int budget, int *bits) {
	for (int r = 0; r < regions; r++)
		bits[r] = 0;
	for (;;) {
		int best = -1, bestPrio = -1000;
		for (int r = 0; r < regions; r++) {
			int cost = bits[r] == 0 ? 2 * REGION : REGION;
			if (peaks[r] == 0 || bits[r] >= MAX_BITS || cost > budget)
				continue;
			int prio = peaks[r] - 2 * bits[r];
			if (prio > bestPrio) {
				bestPrio = prio;
				best = r;
			}
		}
		if (best < 0)
			return;
		budget -= bits[best] == 0 ? 2 * REGION : REGION;
		bits[best] += bits[best] == 0 ? 2 : 1;
	}
}

static void putBits(unsigned char *out, int *pos, unsigned v, int count) {
	for (int i = count - 1; i >= 0; i--, (*pos)++)
		if ((v >> i) & 1)
			out[*pos >> 3] |= (unsigned char) (0x80 >> (*pos & 7));
}

static unsigned getBits(const unsigned char *in, int *pos, int count) {
	unsigned v = 0;
	for (int i = 0; i < count; i++, (*pos)++)
		v = (v << 1) | ((in[*pos >> 3] >> (7 - (*pos & 7))) & 1);
	return v;
}

static double peakOf(int e) { return pow(2.0, (e - 1) / 2.0); }

static void encodeFrame(Codec *c, const float *cur, unsigned char *out) {
	int n = c->n, t = tabIndex(n), peaks[64], bits[64], pos = 0;
	float block[1280], coef[640];
	for (int i = 0; i < n; i++) {
		block[i] = c->hist[i] * window[t][i];
		block[n + i] = cur[i] * window[t][n + i];
	}
	memcpy(c->hist, cur, sizeof(float) * n);
	for (int k = 0; k < c->regions * REGION; k++) {
		const float *row = cosTab[t] + k * 2 * n;
		float s = 0;
		for (int i = 0; i < 2 * n; i++)
			s += block[i] * row[i];
		coef[k] = s;
	}
	memset(out, 0, c->frameBytes);
	for (int r = 0; r < c->regions; r++) {
		float peak = 0;
		for (int k = r * REGION; k < (r + 1) * REGION; k++)
			if (fabsf(coef[k]) > peak)
				peak = fabsf(coef[k]);
		/* index e stands for a peak of 2^((e-1)/2), rounded up so that nothing clips */
		peaks[r] = peak < 1.0f ? 0 : (int) ceil(2.0 * log2(peak)) + 1;
		if (peaks[r] > 63)
			peaks[r] = 63;
		putBits(out, &pos, (unsigned) peaks[r], ENV_BITS);
	}
	allocate(peaks, c->regions, c->frameBytes * 8 - ENV_BITS * c->regions, bits);
	for (int r = 0; r < c->regions; r++) {
		if (bits[r] == 0)
			continue;
		int levels = (1 << (bits[r] - 1)) - 1;
		double step = peakOf(peaks[r]) / levels;
		for (int k = r * REGION; k < (r + 1) * REGION; k++) {
			long q = lround(coef[k] / step);
			if (q > levels)
				q = levels;
			if (q < -levels)
				q = -levels;
			putBits(out, &pos, (unsigned) (q + levels), bits[r]);
		}
	}
}

static void decodeFrame(Codec *c, const unsigned char *in, float *pcm) {
	int n = c->n, t = tabIndex(n), peaks[64], bits[64], pos = 0;
	float coef[640] = { 0 };
	for (int r = 0; r < c->regions; r++)
		peaks[r] = (int) getBits(in, &pos, ENV_BITS);
	allocate(peaks, c->regions, c->frameBytes * 8 - ENV_BITS * c->regions, bits);
	for (int r = 0; r < c->regions; r++) {
		if (bits[r] == 0)
			continue;
		int levels = (1 << (bits[r] - 1)) - 1;
		double step = peakOf(peaks[r]) / levels;
		for (int k = r * REGION; k < (r + 1) * REGION; k++)
			coef[k] = (float) (((long) getBits(in, &pos, bits[r]) - levels) * step);
	}
	for (int i = 0; i < 2 * n; i++) {
		float s = 0;
		for (int k = 0; k < c->regions * REGION; k++)
			s += coef[k] * cosTab[t][k * 2 * n + i];
		s *= window[t][i];
		if (i < n)
			pcm[i] = c->hist[i] + s;
		else
			c->hist[i - n] = s;
	}
}

static Codec *get(jint id) {
	return id >= 0 && id < MAX_ID && codecs[id].live ? &codecs[id] : NULL;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_GInit(JNIEnv *env, jclass cls, jint logLevel) {
	(void) env; (void) cls; (void) logLevel;
	return buildTables(320) && buildTables(640) ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_GDestroy(JNIEnv *env, jclass cls) {
	(void) env; (void) cls;
	for (int i = 0; i < MAX_ID; i++) {
		free(codecs[i].hist);
		memset(&codecs[i], 0, sizeof(Codec));
	}
	freeTables();
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_GetVersion(JNIEnv *env, jclass cls) {
	(void) env; (void) cls;
	return 100;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Init(JNIEnv *env, jclass cls, jint id, jint isEncoder, jint bitRate, jint sampleRate) {
	(void) env; (void) cls;
	if (bitRate > 0 && bitRate < 1000)
		bitRate *= 1000;
	if (id < 0 || id >= MAX_ID || (sampleRate != 16000 && sampleRate != 32000) || !cosTab[tabIndex(sampleRate / 50)])
		return -1;
	if (bitRate != 24000 && bitRate != 32000 && !(bitRate == 48000 && sampleRate == 32000))
		return -1;
	Codec *c = &codecs[id];
	free(c->hist);
	c->n = sampleRate / 50;
	c->regions = c->n * 7 / 8 / REGION;
	c->frameBytes = bitRate / 50 / 8;
	c->encoder = isEncoder > 0;
	c->hist = calloc(c->n, sizeof(float));
	c->live = c->hist != NULL;
	return c->live ? id : -1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Destroy(JNIEnv *env, jclass cls, jint id) {
	(void) env; (void) cls;
	Codec *c = get(id);
	if (!c)
		return 0;
	free(c->hist);
	memset(c, 0, sizeof(Codec));
	return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Encode(JNIEnv *env, jclass cls, jint id, jbyteArray inBuf, jint inLen, jbyteArray outBuf) {
	(void) cls;
	Codec *c = get(id);
	if (!c || !c->encoder || !inBuf || !outBuf || inLen > (*env)->GetArrayLength(env, inBuf))
		return -1;
	int frames = inLen / 2 / c->n, outLen = frames * c->frameBytes;
	if (frames < 1 || outLen > (*env)->GetArrayLength(env, outBuf))
		return -1;
	jbyte *in = (*env)->GetByteArrayElements(env, inBuf, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outBuf, NULL);
	float cur[640];
	for (int f = 0; f < frames; f++) {
		const unsigned char *p = (const unsigned char *) in + f * c->n * 2;
		for (int i = 0; i < c->n; i++)
			cur[i] = (float) (short) (p[2 * i] | (p[2 * i + 1] << 8));
		encodeFrame(c, cur, (unsigned char *) out + f * c->frameBytes);
	}
	(*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outBuf, out, 0);
	return outLen;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Decode(JNIEnv *env, jclass cls, jint id, jbyteArray inBuf, jint inLen, jbyteArray outBuf) {
	(void) cls;
	Codec *c = get(id);
	if (!c || c->encoder || !inBuf || !outBuf || inLen > (*env)->GetArrayLength(env, inBuf))
		return -1;
	int frames = inLen / c->frameBytes, outLen = frames * c->n * 2;
	if (frames < 1 || outLen > (*env)->GetArrayLength(env, outBuf))
		return -1;
	jbyte *in = (*env)->GetByteArrayElements(env, inBuf, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outBuf, NULL);
	float pcm[640];
	for (int f = 0; f < frames; f++) {
		decodeFrame(c, (const unsigned char *) in + f * c->frameBytes, pcm);
		unsigned char *p = (unsigned char *) out + f * c->n * 2;
		for (int i = 0; i < c->n; i++) {
			long v = lroundf(pcm[i]);
			v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
			p[2 * i] = (unsigned char) (v & 0xff);
			p[2 * i + 1] = (unsigned char) ((v >> 8) & 0xff);
		}
	}
	(*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outBuf, out, 0);
	return outLen;
}
