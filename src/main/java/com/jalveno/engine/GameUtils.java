/*
 * Native entry points for the engine's utilities; purge releases what init set up.
 */
package com.jalveno.engine;

/**
 * The engine's utilities, set up on start and purged on destroy.
 */
public class GameUtils {

	public static native void init();

	public static native void purge();
}
