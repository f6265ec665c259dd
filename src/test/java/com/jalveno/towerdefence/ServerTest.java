/*
 * Checks the stats report, the activity's abc handling of the ad configuration, and GameEngine's
 * HTTP post and download against the GameServer. Server replies are handed to abc, which turns
 * GameConfigs into engine calls such as setAdRates and into the interstitial and reward priority
 * arrays. HTTP results come back to a named method on a Target on the main thread. Tests that call
 * abc directly build the reply with config() and VALID.
 */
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
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The game server: the stats report and its ad configuration (abc), and GameEngine's HTTP. */
public class ServerTest extends AppTestCase {

	/** A callback target as the engine names one: a declared public method taking the reply. */
	public static class Target {
		/**
		 * Both fields are volatile because the callback writes them on one thread while the test
		 * thread polls them.
		 */
		public volatile String text;
		public volatile Thread thread;

		/**
		 * The engine calls this method by its name, "cb", passing the reply text, or an empty
		 * string on failure.
		 */
		public void cb(String reply) {
			thread = Thread.currentThread();
			text = reply;
		}
	}

	/**
	 * Wraps the given GameConfigs fields in a reply with an empty promotion list.
	 */
	private static String config(String gameConfigs) {
		return "{\"GamePromotionList\":[],\"GameConfigs\":{" + gameConfigs + "}}";
	}

	/**
	 * Step 6 with init step 2 is applied as "setAdRates 2 6", while step 5 applies nothing (see
	 * lowInterstitialStepAppliesNothing).
	 */
	private static final String VALID = "\"InterstitialADStep\":6,\"InterstitialADInitStep\":2,\"ShowMoreGame\":false,"
			+ "\"CustomParamInt\":30,\"CPI2\":5,";

	@Test
	public void statsReportAppliesServerConfig() throws Exception {
		new Host(activity).drawFrames(3);
		// The stats report is sent after the 8 s delay, and its reply is applied before setAdDelay
		// appears.
		Host.idleFor(8000);
		assertTrue(Host.idleUntil(() -> engine().contains("setAdDelay 30")));
		String form = GameServer.lastForm;
		// Fields are matched as substrings of the url-encoded form, so each includes its "=" and,
		// for platform, the separator.
		for (String field : new String[] { "platform=googleplay&", "gameName=", "AndroidID=", "Lang=", "Country=", "Version=" }) {
			assertTrue(form, form.contains(field));
		}
		assertTrue(engine().contains("setAdRates 2 6"));
		assertTrue(engine().contains("setPrioritized true"));
		assertTrue(engine().contains("setMaxCount 5"));
		assertTrue(engine().stream().anyMatch(l -> l.startsWith("setAdConfig [")));
		// The priority arrays come from the order lists in the server's reply.
		assertArrayEquals(new int[] { 4, 1, 2, 3 }, (int[]) getField(activity, "rewardPriority"));
		assertArrayEquals(new int[] { 1, 2, 4, 3 }, (int[]) getField(activity, "interstitialPriority"));
	}

	@Test
	public void statsReportIsDroppedOnceTheActivityIsGone() throws Exception {
		new Host(activity).drawFrames(3);
		// The activity is destroyed before the 8 s delay ends, so no report reaches the server.
		controller.pause().stop().destroy();
		Host.idleFor(8000);
		assertNull(GameServer.lastForm);
	}

	@Test
	public void lowInterstitialStepAppliesNothing() throws Exception {
		int[] before = (int[]) getField(activity, "interstitialPriority");
		// With step 5 nothing in the reply is applied, so the orders and the disabled ads are
		// ignored as well.
		activity.abc(config("\"InterstitialADStep\":5,\"InterstitialADInitStep\":2,\"OrderI\":[3],\"OrderR\":[3],"
				+ "\"EnableADS\":false,\"ActiveVersionCode\":1"));
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("setAdRates")));
		assertArrayEquals(before, (int[]) getField(activity, "interstitialPriority"));
		assertTrue(interstitialsShown());
	}

	@Test
	public void emptyOrdersKeepPriorities() throws Exception {
		activity.abc(config(VALID + "\"OrderI\":[2],\"OrderR\":[3]"));
		// Empty order lists keep the priorities set by the previous reply, [2] and [3].
		activity.abc(config(VALID + "\"OrderI\":[],\"OrderR\":[]"));
		assertTrue(engine().contains("setAdRates 2 6"));
		assertArrayEquals(new int[] { 2 }, (int[]) getField(activity, "interstitialPriority"));
		assertArrayEquals(new int[] { 3 }, (int[]) getField(activity, "rewardPriority"));
	}

	@Test
	public void adsDisabledForThisVersionTurnsInterstitialsOff() throws Exception {
		assertEquals(1, AppEnvironment.getInstance().getVersionCode());
		// EnableADS false takes effect only when ActiveVersionCode equals the app's version code,
		// 1; 2 is ignored.
		activity.abc(config(VALID + "\"EnableADS\":false,\"ActiveVersionCode\":2"));
		assertTrue(interstitialsShown());
		activity.abc(config(VALID + "\"EnableADS\":false,\"ActiveVersionCode\":1"));
		assertFalse(interstitialsShown());
	}

	@Test
	public void postRequestCallsBackOnMainThread() throws Exception {
		Target target = new Target();
		Map<String, String> form = new HashMap<>();
		// The value holds a space, '&', '=' and a non-ASCII letter to check the form encoding.
		form.put("k", "v w&x=\u00e9");
		GameEngine.getInstance().postRequest(GameEngine.getInstance().getServerUrl(), form, target, "cb");
		assertTrue(Host.idleUntil(() -> target.text != null));
		// The reply is delivered on the main thread, though the request runs on another.
		assertEquals(Looper.getMainLooper().getThread(), target.thread);
		// The reply arrives without the file's line breaks.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/login.json"))).replace("\n", ""), target.text);
		// UTF-8 url-encoding turns the space into '+', '&' into %26, '=' into %3D and é into
		// %C3%A9, and every pair ends with '&'.
		assertEquals("k=v+w%26x%3D%C3%A9&", GameServer.lastForm);
	}

	@Test
	public void failedPostCallsBackWithEmptyReply() throws Exception {
		Target target = new Target();
		// A path the server does not serve makes the post fail, and the callback still runs.
		GameEngine.getInstance().postRequest(GameEngine.getInstance().getGameDataUrl() + "missing.txt", new HashMap<>(), target, "cb");
		assertTrue(Host.idleUntil(() -> target.text != null));
		assertEquals("", target.text);
	}

	@Test
	public void downloadFileWritesServedFileAndCallsBackWithItsPath() throws Exception {
		String path = AppEnvironment.getInstance().getDownloadPath() + "levels.txt";
		// Deleted first so a file left by an earlier run cannot pass the check.
		new File(path).delete();
		Target target = new Target();
		GameEngine.getInstance().downloadFile(GameEngine.getInstance().getGameDataUrl() + "levels.txt", "levels.txt", target, "cb");
		assertTrue(Host.idleUntil(() -> target.text != null));
		assertEquals(path, target.text);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/gamedatas/levels.txt")), Files.readAllBytes(Paths.get(path)));
	}

	@Test
	public void failedDownloadLeavesNoFileAndCallsBackWithEmptyReply() throws Exception {
		Target missing = new Target(), dropped = new Target();
		GameEngine.getInstance().downloadFile(GameEngine.getInstance().getGameDataUrl() + "missing.txt", "missing.txt", missing, "cb");
		// A body cut off mid-stream must fail the same way as a missing file.
		GameEngine.getInstance().downloadFile("http://127.0.0.1:" + droppingServer() + "/part.txt", "part.txt", dropped, "cb");
		assertTrue(Host.idleUntil(() -> missing.text != null && dropped.text != null));
		assertEquals("", missing.text);
		assertEquals("", dropped.text);
		// Neither failure leaves a file behind, not even the partly received one.
		assertFalse(new File(AppEnvironment.getInstance().getDownloadPath() + "missing.txt").exists());
		assertFalse(new File(AppEnvironment.getInstance().getDownloadPath() + "part.txt").exists());
	}

	/** A server on this machine that sends the start of a chunked reply, then drops the connection. */
	private static int droppingServer() throws IOException {
		// Port 0 takes any free port; the server listens on loopback only and accepts one
		// connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket client = s.accept()) {
				// The request is read before replying so the client has finished sending.
				client.getInputStream().read(new byte[4096]);
				// The chunk header announces 0x64 = 100 bytes, but only 7 arrive before
				// try-with-resources closes the socket.
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\npartial".getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}
}
