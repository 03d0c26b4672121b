/*
 * Stand-in for the player's native engine (libandroid_playerV3), which can't be had here: the
 * decoder, renderer and local RTSP server are not rebuilt. It keeps the state that its Java
 * callers read back:
 * - NativeHelper: segments handed in wait in a queue; while the server is started and not paused,
 *   the one at its head plays for one second, then the next; one forced in (a seek's target)
 *   first empties the queue. The position is the segment playing (or the last one played),
 *   offset 0; a started VOD stream (duration above 0) has finished once its queue has played out,
 *   a live one never. stopServer empties the queue.
 * - PlayerRenderer: an http(s) URL plays (a frame is rendered while playing and not paused),
 *   anything else is an error; a playback that is terminated has finished; each setter's value is
 *   what its getter returns (seek: the position, setBitrateToPlay: the current bitrate), and
 *   getters without a setter report the plain zero state.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#define HELPER(name) Java_com_akamai_media_hls_NativeHelper_##name
#define RENDERER(name) Java_com_akamai_media_PlayerRenderer_##name

#define QUEUE_SIZE 64
#define SEGMENT_MS 1000

static int server_started, server_paused;
static jlong server_duration;
/* Segments handed in since the last stop, in a ring: total handed in, played the ones played. */
static char queue[QUEUE_SIZE][1024];
static long total, played;
static long long head_since;
static pthread_mutex_t clock_lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void) {
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

/* Plays the queue up to now, or drops all of it with flush; the service's threads both call it. */
static void advance(int flush) {
	long long now = now_ms();
	pthread_mutex_lock(&clock_lock);
	if (flush)
		played = total;
	if (server_started && !server_paused)
		for (; played < total && now - head_since >= SEGMENT_MS; played++)
			head_since += SEGMENT_MS;
	if (!server_started || server_paused || played == total)
		head_since = now;
	pthread_mutex_unlock(&clock_lock);
}

JNIEXPORT jint JNICALL HELPER(startServer)(JNIEnv *env, jobject self, jint port, jlong duration) {
	server_started = 1;
	server_paused = 0;
	server_duration = duration;
	head_since = now_ms();
	return 0;
}

JNIEXPORT jint JNICALL HELPER(stopServer)(JNIEnv *env, jobject self) {
	server_started = 0;
	total = played = 0;
	return 0;
}

JNIEXPORT jint JNICALL HELPER(getBuffersInQueue)(JNIEnv *env, jobject self) {
	advance(0);
	return total - played;
}

JNIEXPORT jint JNICALL HELPER(processSegment)(JNIEnv *env, jobject self, jstring name, jbyteArray buffer, jboolean force) {
	advance(force);
	if (name == NULL || buffer == NULL || (*env)->GetArrayLength(env, buffer) == 0 || total - played >= QUEUE_SIZE - 1)
		return -1;
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	strncpy(queue[total % QUEUE_SIZE], chars, sizeof(queue[0]) - 1);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	total++;
	return 0;
}

JNIEXPORT void JNICALL HELPER(forcePause)(JNIEnv *env, jobject self) {
	advance(0);
	server_paused = !server_paused;
}

JNIEXPORT void JNICALL HELPER(forceResume)(JNIEnv *env, jobject self) {
	advance(0);
	server_paused = !server_paused;
}

JNIEXPORT void JNICALL HELPER(setLogPath)(JNIEnv *env, jobject self, jstring path) {
}

JNIEXPORT jboolean JNICALL HELPER(isPlaybackFinished)(JNIEnv *env, jobject self) {
	advance(0);
	return server_started && server_duration > 0 && played == total;
}

JNIEXPORT jint JNICALL HELPER(getCurrentPosition)(JNIEnv *env, jobject self, jobject info) {
	advance(0);
	if (total == 0)
		return -1;
	jclass cls = (*env)->GetObjectClass(env, info);
	const char *path = queue[(played < total ? played : total - 1) % QUEUE_SIZE];
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"), (*env)->NewStringUTF(env, path));
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "offset", "I"), 0);
	return 0;
}

static int playing, paused, finished, error, fullscreen, surface_width, surface_height;
static int netsession_mode, quality, rebuffering_mode, rebuffering_size, buffering_when_starting, multi_thread,
		drop_frames, log_enabled, manual_switching, bitrate, starting_algorithm, sample_rate, channel_count,
		dynamic_audio_disabled, adjust_timestamps, avoid_audio_only, drop_wrong_timestamps, seek_time;
static jlong max_bitrate;
static char url[2048], user_agent[512];

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
	to[0] = 0;
	if (from != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
		strncpy(to, chars, size - 1);
		to[size - 1] = 0;
		(*env)->ReleaseStringUTFChars(env, from, chars);
	}
}

JNIEXPORT jint JNICALL RENDERER(initPlayerEngine)(JNIEnv *env, jobject self, jint width, jint height, jstring to_play) {
	copy(env, to_play, url, sizeof(url));
	surface_width = width;
	surface_height = height;
	paused = finished = 0;
	seek_time = 0;
	error = strncmp(url, "http://", 7) != 0 && strncmp(url, "https://", 8) != 0;
	playing = !error;
	return error ? -1 : 0;
}

JNIEXPORT jint JNICALL RENDERER(renderFrame)(JNIEnv *env, jobject self) {
	return playing && !paused ? 0 : -1;
}

JNIEXPORT jint JNICALL RENDERER(terminatePlayerEngine)(JNIEnv *env, jobject self) {
	finished = playing;
	playing = paused = error = 0;
	url[0] = 0;
	return 0;
}

JNIEXPORT void JNICALL RENDERER(togglePauseCommand)(JNIEnv *env, jobject self) {
	if (playing)
		paused = !paused;
}

JNIEXPORT void JNICALL RENDERER(onSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height) {
	surface_width = width;
	surface_height = height;
}

JNIEXPORT jboolean JNICALL RENDERER(isPlaying)(JNIEnv *env, jobject self) { return playing && !paused; }
JNIEXPORT jboolean JNICALL RENDERER(isPaused)(JNIEnv *env, jobject self) { return paused; }
JNIEXPORT jboolean JNICALL RENDERER(isFinished)(JNIEnv *env, jobject self) { return finished; }
JNIEXPORT jboolean JNICALL RENDERER(isError)(JNIEnv *env, jobject self) { return error; }
JNIEXPORT jboolean JNICALL RENDERER(isLive)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL RENDERER(isSeeking)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL RENDERER(isAudioOnly)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL RENDERER(seek)(JNIEnv *env, jobject self, jint time, jint dvr_option) { seek_time = time; }
JNIEXPORT void JNICALL RENDERER(seekToLive)(JNIEnv *env, jobject self) { seek_time = 0; }
JNIEXPORT jdouble JNICALL RENDERER(getTimePosition)(JNIEnv *env, jobject self) { return playing ? seek_time : 0; }
JNIEXPORT jdouble JNICALL RENDERER(getEncodedFPS)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getDuration)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jlong JNICALL RENDERER(getDVRLength)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL RENDERER(getServerIp)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL RENDERER(getServerPort)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getLastHttpErrorCode)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getLastErrorCode)(JNIEnv *env, jobject self) { return error; }
JNIEXPORT jint JNICALL RENDERER(getBitratesCount)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getBitrateByIndex)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getIndexByBitrate)(JNIEnv *env, jobject self, jint value) { return 0; }
JNIEXPORT jstring JNICALL RENDERER(getStreamsInfo)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL RENDERER(getBitratesSwitchesUp)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getBitratesSwitchesDown)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getRebuffers)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jdouble JNICALL RENDERER(getRebufferingTime)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jdouble JNICALL RENDERER(getBufferingPercentage)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getBytesLoaded)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getCurrentBitrate)(JNIEnv *env, jobject self) { return bitrate; }
JNIEXPORT void JNICALL RENDERER(setBitrateToPlay)(JNIEnv *env, jobject self, jint value) { bitrate = value; }
JNIEXPORT void JNICALL RENDERER(switchBitrateUp)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL RENDERER(switchBitrateDown)(JNIEnv *env, jobject self) {}
JNIEXPORT jstring JNICALL RENDERER(getProtocol)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL RENDERER(getVideoWidth)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getVideoHeight)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL RENDERER(getLastMeasuredBandwidth)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jstring JNICALL RENDERER(getNativeComponentVersion)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "stand-in"); }
JNIEXPORT void JNICALL RENDERER(captureFrame)(JNIEnv *env, jobject self, jobject buffer, jint width, jint height) {}
JNIEXPORT void JNICALL RENDERER(toggleFullscreen)(JNIEnv *env, jobject self) { fullscreen = !fullscreen; }
JNIEXPORT jboolean JNICALL RENDERER(isFullScreen)(JNIEnv *env, jobject self) { return fullscreen; }
JNIEXPORT void JNICALL RENDERER(setUserAgent)(JNIEnv *env, jobject self, jstring value) { copy(env, value, user_agent, sizeof(user_agent)); }
JNIEXPORT void JNICALL RENDERER(setNetSessionMode)(JNIEnv *env, jobject self, jint value) { netsession_mode = value; }
JNIEXPORT void JNICALL RENDERER(setVideoQuality)(JNIEnv *env, jobject self, jint value) { quality = value; }
JNIEXPORT void JNICALL RENDERER(setRebufferingMode)(JNIEnv *env, jobject self, jint value) { rebuffering_mode = value; }
JNIEXPORT void JNICALL RENDERER(setRebufferingSize)(JNIEnv *env, jobject self, jint value) { rebuffering_size = value; }
JNIEXPORT void JNICALL RENDERER(setUseBufferingWhenStarting)(JNIEnv *env, jobject self, jboolean value) { buffering_when_starting = value; }
JNIEXPORT void JNICALL RENDERER(setUseMultiThread)(JNIEnv *env, jobject self, jboolean value) { multi_thread = value; }
JNIEXPORT void JNICALL RENDERER(setDropFrames)(JNIEnv *env, jobject self, jboolean value) { drop_frames = value; }
JNIEXPORT void JNICALL RENDERER(setLogEnabled)(JNIEnv *env, jobject self, jboolean value) { log_enabled = value; }
JNIEXPORT void JNICALL RENDERER(setManualSwithing)(JNIEnv *env, jobject self, jboolean value) { manual_switching = value; }
JNIEXPORT void JNICALL RENDERER(setHLSStartingAlgorithm)(JNIEnv *env, jobject self, jint value) { starting_algorithm = value; }
JNIEXPORT void JNICALL RENDERER(setMaxBitrate)(JNIEnv *env, jobject self, jlong value) { max_bitrate = value; }
JNIEXPORT void JNICALL RENDERER(setDefaultAudioConfig)(JNIEnv *env, jobject self, jint rate, jint channels) { sample_rate = rate; channel_count = channels; }
JNIEXPORT void JNICALL RENDERER(setDisableDynamicAudioFeature)(JNIEnv *env, jobject self, jboolean value) { dynamic_audio_disabled = value; }
JNIEXPORT void JNICALL RENDERER(setAdjustTimestamps)(JNIEnv *env, jobject self, jboolean value) { adjust_timestamps = value; }
JNIEXPORT void JNICALL RENDERER(setAvoidAudioOnlyStreams)(JNIEnv *env, jobject self, jboolean value) { avoid_audio_only = value; }
JNIEXPORT void JNICALL RENDERER(setDropWrongTimestampPacketsMode)(JNIEnv *env, jobject self, jint value) { drop_wrong_timestamps = value; }
