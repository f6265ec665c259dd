package com.jalveno.towerdefence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.jalveno.engine.AppEnvironment;
import com.jalveno.engine.GameEngine;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The game server: the stats report and its ad configuration (abc), and GameEngine's HTTP. */
public class ServerTest extends AppTestCase {

	/** A callback target as the engine names one: a declared public method taking the reply. */
	public static class Target {
		public volatile String text;
		public volatile Thread thread;

		public void cb(String reply) {
			thread = Thread.currentThread();
			text = reply;
		}
	}

	private static String config(String gameConfigs) {
		return "{\"GamePromotionList\":[],\"GameConfigs\":{" + gameConfigs + "}}";
	}

	private static final String VALID = "\"InterstitialADStep\":6,\"InterstitialADInitStep\":2,\"ShowMoreGame\":false,"
			+ "\"CustomParamInt\":30,\"CPI2\":5,";

	@Test
	public void statsReportAppliesServerConfig() throws Exception {
		new Host(activity).drawFrames(3);
		Host.idleFor(8000);
		assertTrue(Host.idleUntil(() -> engine().contains("setAdDelay 30")));
		String form = GameServer.lastForm;
		for (String field : new String[] { "platform=googleplay&", "gameName=", "AndroidID=", "Lang=", "Country=", "Version=" }) {
			assertTrue(form, form.contains(field));
		}
		assertTrue(engine().contains("setAdRates 2 6"));
		assertTrue(engine().contains("setPrioritized true"));
		assertTrue(engine().contains("setMaxCount 5"));
		assertTrue(engine().stream().anyMatch(l -> l.startsWith("setAdConfig [")));
		assertArrayEquals(new int[] { 4, 1, 2, 3 }, (int[]) getField(activity, "rewardPriority"));
		assertArrayEquals(new int[] { 1, 2, 4, 3 }, (int[]) getField(activity, "interstitialPriority"));
	}

	@Test
	public void lowInterstitialStepAppliesNothing() throws Exception {
		int[] before = (int[]) getField(activity, "interstitialPriority");
		activity.abc(config("\"InterstitialADStep\":5,\"InterstitialADInitStep\":2,\"OrderI\":[3],\"OrderR\":[3],"
				+ "\"EnableADS\":false,\"ActiveVersionCode\":1"));
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("setAdRates")));
		assertArrayEquals(before, (int[]) getField(activity, "interstitialPriority"));
		assertTrue(interstitialsShown());
	}

	@Test
	public void emptyOrdersKeepPriorities() throws Exception {
		activity.abc(config(VALID + "\"OrderI\":[2],\"OrderR\":[3]"));
		activity.abc(config(VALID + "\"OrderI\":[],\"OrderR\":[]"));
		assertTrue(engine().contains("setAdRates 2 6"));
		assertArrayEquals(new int[] { 2 }, (int[]) getField(activity, "interstitialPriority"));
		assertArrayEquals(new int[] { 3 }, (int[]) getField(activity, "rewardPriority"));
	}

	@Test
	public void adsDisabledForThisVersionTurnsInterstitialsOff() throws Exception {
		assertEquals(1, AppEnvironment.getInstance().getVersionCode());
		activity.abc(config(VALID + "\"EnableADS\":false,\"ActiveVersionCode\":2"));
		assertTrue(interstitialsShown());
		activity.abc(config(VALID + "\"EnableADS\":false,\"ActiveVersionCode\":1"));
		assertFalse(interstitialsShown());
	}

	@Test
	public void postRequestCallsBackOnMainThread() throws Exception {
		Target target = new Target();
		Map<String, String> form = new HashMap<>();
		form.put("k", "v");
		GameEngine.getInstance().postRequest(GameEngine.getInstance().getServerUrl(), form, target, "cb");
		assertTrue(Host.idleUntil(() -> target.text != null));
		assertEquals(Looper.getMainLooper().getThread(), target.thread);
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/login.json"))).replace("\n", ""), target.text);
		assertEquals("k=v&", GameServer.lastForm);
	}

	@Test
	public void downloadFileWritesServedFile() throws Exception {
		File file = new File(AppEnvironment.getInstance().getDownloadPath() + "levels.txt");
		file.delete();
		byte[] served = Files.readAllBytes(Paths.get("stubs/server/gamedatas/levels.txt"));
		GameEngine.getInstance().downloadFile(GameEngine.getInstance().getGameDataUrl() + "levels.txt", "levels.txt", null, null);
		assertTrue(Host.idleUntil(() -> file.length() == served.length));
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failedRequestReachesNoCallback() throws Exception {
		Target target = new Target();
		GameEngine.getInstance().postRequest(GameEngine.getInstance().getGameDataUrl() + "missing.txt", new HashMap<>(), target, "cb");
		for (int i = 0; i < 20; i++) {
			Host.idleFor(50);
			Thread.sleep(50);
		}
		assertNull(target.text);
	}
}
