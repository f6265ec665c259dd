/*
 * Checks SoundManager's pool of 64 SoundPlayer instances as launch set it up: which player a sound
 * id claims, what each control does to the player holding it, what happens when the pool is full
 * or a start fails, mute and effects volumes, end-of-sound reports to the engine, and the activity
 * lifecycle. Player states are read from Robolectric's ShadowMediaPlayer. Because SoundManager is
 * a singleton, its flags are reset after each test.
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalveno.engine.AppEnvironment;
import com.jalveno.engine.SoundManager;
import com.jalveno.engine.SoundManager.SoundPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** SoundManager's 64-player pool as the launched app set it up. */
public class SoundTest extends AppTestCase {

	private SoundManager sounds;

	@Before
	public void soundFile() throws Exception {
		sounds = SoundManager.getInstance();
		File dir = new File(AppEnvironment.getInstance().getBasePath(), "sound");
		dir.mkdirs();
		Files.write(new File(dir, "sd_5.sd").toPath(), new byte[2000]);
		// every source is a 100 ms sound, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
	}

	@After
	public void unmute() {
		// the singleton outlives the test
		sounds.muted = false;
		// Effects are reset as well, since enableEffects also changes state that outlives the
		// test.
		sounds.effectsEnabled = false;
	}

	/**
	 * Returns null when no player holds the sound, and fails if two players hold it.
	 */
	private SoundPlayer holder(int soundId) {
		SoundPlayer found = null;
		for (SoundPlayer p : sounds.players) {
			if (p.getSoundId() == soundId) {
				assertNull("one player per sound", found);
				found = p;
			}
		}
		return found;
	}

	private static State state(SoundPlayer p) {
		return shadowOf(p).getState();
	}

	@Test
	public void assetSoundPlaysItsFileOnOnePooledPlayer() throws Exception {
		sounds.playAssetSound(11, 5, false, 0.5f);

		SoundPlayer p = holder(11);
		assertFalse(p.isAvailable());
		assertEquals(State.STARTED, state(p));
		assertEquals(0.5f, shadowOf(p).getLeftVolume(), 0f);
		assertEquals(DataSource.toDataSource(p.sourceStream.getFD(), 0, 0), shadowOf(p).getDataSource());
		// sourceLength holds the size of the file the player opened.
		assertEquals(2000, p.sourceLength);
	}

	@Test
	public void fullPoolDropsRequest() {
		// Filling all 64 players claims them in index order, so players[i] holds 100+i.
		for (int i = 0; i < 64; i++) sounds.playAssetSound(100 + i, 5, false, 1f);

		// A 65th sound is dropped rather than taking over a busy player.
		sounds.playAssetSound(99, 5, false, 1f);

		assertNull(holder(99));
		for (int i = 0; i < 64; i++) assertEquals(100 + i, sounds.players[i].getSoundId());
	}

	@Test
	public void delayedSoundTellsEngineOnNextFramesWhenOver() throws Exception {
		// Only the sound started with true is reported to the engine when it ends.
		sounds.playByteSound(new byte[500], 21, 7, false, 1f, true);
		sounds.playByteSound(new byte[500], 22, 7, false, 1f, false);
		sounds.playAssetSound(23, 5, true, 1f);
		SoundPlayer delayed = holder(21), plain = holder(22), loop = holder(23);

		// 200 ms is longer than the 100 ms sound, so the non-looping sounds complete and free
		// their players; the freed player's id becomes -1.
		Host.idleFor(200);

		assertTrue(delayed.isAvailable());
		assertTrue(plain.isAvailable());
		assertEquals(-1, delayed.getSoundId());
		// a looping sound stays claimed, paused
		assertEquals(loop, holder(23));
		assertEquals(State.PAUSED, state(loop));
		assertTrue(audioOver().isEmpty());

		// The end report reaches the engine during the frames drawn after the sound ends, once,
		// for sound 21.
		new Host(activity).drawFrames(5);

		List<String> over = audioOver();
		assertEquals(1, over.size());
		assertTrue(over.get(0), over.get(0).matches("onAudioOver 21 com\\.jalveno\\.towerdefence \\d+"));
	}

	private static List<String> audioOver() {
		return engine().stream().filter(l -> l.startsWith("onAudioOver")).collect(Collectors.toList());
	}

	@Test
	public void controlsActOnThePlayerHoldingTheSound() throws Exception {
		sounds.playAssetSound(41, 5, false, 1f);
		sounds.playAssetSound(42, 5, false, 1f);
		SoundPlayer other = holder(41), p = holder(42);

		sounds.pauseSound(42);
		assertEquals(State.PAUSED, state(p));
		sounds.resumeSound(42);
		assertEquals(State.STARTED, state(p));
		sounds.seekAndPlay(42, 30);
		shadowOf(Looper.getMainLooper()).idle(); // the seek lands
		assertEquals(30, p.getCurrentPosition());
		sounds.restoreAndPlay(42, 1200);
		// Restoring at 1200 into the 2000-byte file sets the source to offset 1200 and length
		// 2000-1200 = 800.
		assertEquals(DataSource.toDataSource(p.sourceStream.getFD(), 1200, 800), shadowOf(p).getDataSource());
		assertEquals(State.STARTED, state(p));
		// Stopping frees only the player holding 42; sound 41 keeps playing.
		sounds.stopSound(42);
		assertEquals(State.STOPPED, state(p));
		assertTrue(p.isAvailable());
		assertNull(holder(42));
		assertEquals(State.STARTED, state(other));

		sounds.stopAll();
		assertEquals(State.STOPPED, state(other));
		assertNull(holder(41));
	}

	@Test
	public void muteSilencesPlayingAndNewSoundsUntilUnmuted() {
		sounds.playAssetSound(51, 5, false, 0.8f);
		// A sound started while effects are enabled plays at volume 0.
		sounds.enableEffects();
		sounds.playAssetSound(53, 5, false, 0.8f);
		sounds.disableEffects();
		SoundPlayer p = holder(51), blocked = holder(53);

		sounds.muteAll();
		sounds.playAssetSound(52, 5, false, 0.6f);
		assertTrue(sounds.muted);
		// Muting silences players already playing and new ones, here 0.8 and 0.6.
		assertEquals(0f, shadowOf(p).getLeftVolume(), 0f);
		assertEquals(0f, shadowOf(holder(52)).getLeftVolume(), 0f);

		sounds.unmuteAll();
		assertFalse(sounds.muted);
		// each sound gets its own volume back; one that effects blocked stays silent
		assertEquals(0.8f, shadowOf(p).getLeftVolume(), 0f);
		assertEquals(0.6f, shadowOf(holder(52)).getLeftVolume(), 0f);
		assertEquals(0f, shadowOf(blocked).getLeftVolume(), 0f);
	}

	@Test
	public void soundThatFailsToStartFreesItsPlayer() {
		// With no media info, preparing fails, so each player must be freed rather than stay
		// claimed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // no source can be played
		sounds.playAssetSound(71, 5, false, 1f);
		sounds.playByteSound(new byte[500], 72, 7, false, 1f, false);

		for (SoundPlayer p : sounds.players) assertTrue(p.isAvailable());
		// Pause and stop of all players must cope with a pool that has only freed players.
		sounds.pauseAll();
		sounds.stopAll();
	}

	@Test
	public void byteSoundLeavesNoTempFile() throws Exception {
		File cache = activity.getCacheDir();
		sounds.playByteSound(new byte[500], 81, 7, false, 1f, false);
		SoundPlayer p = holder(81);
		// Byte sounds are played from memory, so nothing is written to the cache directory.
		assertEquals(0, cache.list().length);

		sounds.restoreAndPlay(81, 100);
		// Restoring at 100 in a 500-byte sound gives offset 100 and length 400.
		assertEquals(DataSource.toDataSource(p.sourceStream.getFD(), 100, 400), shadowOf(p).getDataSource());
		assertEquals(State.STARTED, state(p));

		// With 81 still playing, 63 more fill the pool, so the next byte sound is dropped without
		// leaving a file.
		for (int i = 0; i < 63; i++) sounds.playAssetSound(100 + i, 5, false, 1f);
		sounds.playByteSound(new byte[500], 82, 7, false, 1f, false);
		assertNull(holder(82));
		assertEquals(0, cache.list().length);
	}

	@Test
	public void effectsSilenceNewSoundsOnlyWhileEnabled() {
		sounds.enableEffects();
		sounds.playAssetSound(53, 5, false, 0.8f);
		sounds.disableEffects();
		sounds.playAssetSound(54, 5, false, 0.8f);

		// Only the sound started while effects were enabled is silent.
		assertEquals(0f, shadowOf(holder(53)).getLeftVolume(), 0f);
		assertEquals(0.8f, shadowOf(holder(54)).getLeftVolume(), 0f);
	}

	@Test
	public void soundsFollowActivityLifecycle() {
		sounds.playAssetSound(61, 5, false, 1f);
		SoundPlayer p = holder(61);

		// Pausing the activity pauses playing sounds, and resuming restarts them.
		controller.pause();
		assertEquals(State.PAUSED, state(p));
		controller.resume();
		assertEquals(State.STARTED, state(p));

		// Destroying the activity releases the players, which then reach the END state.
		controller.pause().stop().destroy();
		assertEquals(State.END, state(p));
	}
}
