/*
 * Declares the engine's native audio hooks: setup, release of its JNI state, and the report that
 * the sound with a given id has finished playing.
 */
package com.jalveno.engine;

/**
 * The engine's audio side.
 */
public class AudioEngine {

	public static native void init();

	public static native void releaseJNI();

	public static native void onAudioOver(int soundId, String packageName, int audioSessionId);
}
