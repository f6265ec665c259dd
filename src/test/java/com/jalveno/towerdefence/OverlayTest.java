/*
 * Checks the views the activity adds to its overlay layout and the device facts the engine asks
 * for. The text field and the promo VideoView are found by scanning the overlay's direct children.
 * Each is created once and reused, so a second show must find a single view again. Submission,
 * video start and video end are checked through the engine's lines.
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalveno.engine.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/** The overlay's text field and promo video, and the device facts the engine asks for. */
public class OverlayTest extends AppTestCase {

	/**
	 * Only direct children are scanned, in child order, so a view nested deeper is not found.
	 */
	private <T extends View> List<T> onOverlay(Class<T> type) {
		ViewGroup overlay = activity.getOverlayLayout();
		List<T> found = new ArrayList<>();
		for (int i = 0; i < overlay.getChildCount(); i++) {
			if (type.isInstance(overlay.getChildAt(i))) found.add(type.cast(overlay.getChildAt(i)));
		}
		return found;
	}

	@Test
	public void inputFieldHandsTypedTextToEngineOnDone() {
		activity.showInputField("hi");
		List<EditText> fields = onOverlay(EditText.class);
		assertEquals(1, fields.size());
		EditText field = fields.get(0);
		assertEquals("hi", field.getText().toString());
		assertEquals(View.VISIBLE, field.getVisibility());

		field.setText("hello");
		// Only the DONE action submits; other editor actions leave the field shown and tell the
		// engine nothing.
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("onInputSubmitted")));

		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(engine().contains("onInputSubmitted hello"));
		assertEquals(View.INVISIBLE, field.getVisibility());
	}

	@Test
	public void secondShowReusesFieldAndHideHidesIt() {
		activity.showInputField("hi");
		// Hiding keeps the field in the overlay, so the next show reuses it and sets its text.
		activity.hideInputField();
		EditText field = onOverlay(EditText.class).get(0);
		assertEquals(View.INVISIBLE, field.getVisibility());

		activity.showInputField("again");
		assertEquals(1, onOverlay(EditText.class).size());
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("again", field.getText().toString());
	}

	@Test
	public void promoMessagePlaysMutedVideoUntilCompletion() {
		activity.onSdkMessage("promo");
		List<VideoView> views = onOverlay(VideoView.class);
		assertEquals(1, views.size());
		VideoView video = views.get(0);
		ShadowVideoView shadow = shadowOf(video);
		// The path joins the base URL, "data2.dat", the message and ".mp4", so "promo" gives
		// "<base>data2.datpromo.mp4".
		assertEquals(AppEnvironment.getInstance().getBaseUrl() + "data2.dat" + "promo" + ".mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertTrue(engine().contains("recordVideoStart com.jalveno.towerdefence"));
		// The player starts at full volume, so a zero volume after onPrepared shows the listener
		// muted it.
		MediaPlayer player = new MediaPlayer();
		player.setVolume(1, 1);
		shadow.getOnPreparedListener().onPrepared(player);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

		// Completion reports the end to the engine, hides the video and stops it.
		shadow.getOnCompletionListener().onCompletion(player);
		assertTrue(engine().contains("recordVideoEnd com.jalveno.towerdefence"));
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());

		// A second promo restarts the same VideoView instead of adding another.
		activity.onSdkMessage("promo");
		assertEquals(1, onOverlay(VideoView.class).size());
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	/**
	 * The qualifiers fix a 360 dp wide screen at xxhdpi for this test.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void screenWidthIsInDp() {
		// 1080 px at density 3
		assertEquals(360, activity.getScreenWidthDp());
	}

	@Test
	public void deviceFacts() {
		// The device code is compared with a fixed literal.
		assertEquals("52.194.208.23", activity.getDeviceCode());
		assertEquals("com.jalveno.towerdefence", activity.getAppPackageName());
		assertEquals(PackageManager.PERMISSION_GRANTED,
				activity.checkPackagePermission(Manifest.permission.INTERNET, activity.getAppPackageName()));
	}

	@Test
	public void advertisingIdArrivesFromBackgroundAfterEngineStart() throws Exception {
		// The id stays empty until the lookup started with the engine has finished.
		assertEquals("", activity.getAdvertisingId());

		new Host(activity).drawFrames(2);

		// The lookup runs on a background thread and posts its result, so the looper is run until
		// it lands.
		assertTrue(Host.idleUntil(() -> !activity.getAdvertisingId().isEmpty()));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.getAdvertisingId());
	}
}
