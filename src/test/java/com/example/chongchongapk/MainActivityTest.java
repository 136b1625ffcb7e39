/*
 * Tests MainActivity under Robolectric by faking the game's presence in the shadow package
 * manager, then checking the button image, what a tap starts, and which toasts appear. The helpers
 * register the game's launcher activity, build a fully set-up activity, read the button's drawable
 * resource, and tap and then wait for a result.
 */
package com.example.chongchongapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final ComponentName GAME = new ComponentName("com.shanlinniao.jjsg", "com.shanlinniao.jjsg.Main");
	private static final String APK = "com.shanlinniao.jjsg0114.apk";
	private static final String FAILED = "安装失败，请重试";

	private static ShadowPackageManager packages() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/**
	 * The MAIN and LAUNCHER filter lets a launch-intent lookup for the game package resolve to
	 * GAME; adding the activity alone would not.
	 */
	private static void installGame() throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages().addActivityIfNotPresent(GAME);
		packages().addIntentFilterForActivity(GAME, filter);
	}

	/**
	 * setup() drives the activity through create, start and resume, so the button image is already
	 * chosen when this returns.
	 */
	private static ActivityController<MainActivity> start() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Returns the resource id the drawable was loaded from, so tests can compare it against
	 * R.drawable values.
	 */
	private static int image(ActivityController<MainActivity> screen) {
		return shadowOf(screen.get().imageButton.getDrawable()).getCreatedFromResId();
	}

	private static Intent tap(MainActivity activity) throws InterruptedException {
		activity.imageButton.performClick();
		// The tap's work may finish off the main thread, so this polls up to 200 times at 25 ms
		// each (about 5 s). Each pass drains the main looper, and polling stops at the first
		// started activity or failure toast.
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null
				&& !FAILED.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void screenShowsInstallWithoutGameAndLaunchWithIt() throws Exception {
		assertEquals(R.drawable.install, image(start()));
		installGame();
		assertEquals(R.drawable.luanch, image(start()));
	}

	@Test
	public void comingBackFollowsWhetherGameIsInstalled() throws Exception {
		ActivityController<MainActivity> screen = start();
		installGame();
		// Replays a return to the foreground; the test expects the image to be refreshed somewhere
		// along this restart-to-resume path.
		screen.pause().stop().restart().start().resume();
		assertEquals(R.drawable.luanch, image(screen));
		packages().removePackage(GAME.getPackageName());
		screen.pause().stop().restart().start().resume();
		assertEquals(R.drawable.install, image(screen));
	}

	@Test
	public void installTapCopiesBundledApkAndStartsInstaller() throws Exception {
		MainActivity activity = start().get();
		File copy = new File(activity.getFilesDir(), APK);
		// A stale, unreadable 4096-byte file shows that the tap overwrites it with the asset bytes
		// and makes it readable by others.
		Files.write(copy.toPath(), new byte[4096]);
		copy.setReadable(false, false);
		Intent intent = tap(activity);
		assertEquals("请稍候....", ShadowToast.getTextOfLatestToast());
		assertTrue(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertArrayEquals(activity.getAssets().open(APK).readAllBytes(), Files.readAllBytes(copy.toPath()));
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(copy), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Exact equality means NEW_TASK must be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void launchTapStartsGame() throws Exception {
		installGame();
		assertEquals(GAME, tap(start().get()).getComponent());
	}

	@Test
	public void launchTapWithoutLaunchableGameStartsNothing() {
		// The package has no activities, so no launch intent exists and the tap must start
		// nothing.
		PackageInfo game = new PackageInfo();
		game.packageName = GAME.getPackageName();
		game.applicationInfo = new ApplicationInfo();
		packages().installPackage(game);
		MainActivity activity = start().get();
		activity.imageButton.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedCopySaysSoAndStartsNothing() throws Exception {
		MainActivity activity = start().get();
		// A directory at the copy path makes the write fail, which ends tap's loop on the failure
		// toast.
		new File(activity.getFilesDir(), APK).mkdir();
		assertNull(tap(activity));
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyPackageNameIsNotInstalled() {
		assertFalse(MainActivity.checkApkExist(RuntimeEnvironment.getApplication(), ""));
	}
}
