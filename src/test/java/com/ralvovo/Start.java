/*
 * Performs a single Robolectric run with native graphics, so that drawing the decor view renders
 * actual pixels. The real DownloadService is bound before the activity is built, so the app talks
 * to a live service and to whatever server the URL names. The rip loop polls by tapping Downloads,
 * since that tap is what refreshes the list from the service.
 */
package com.ralvovo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not part of the test run (see the README): does Android's part (creates DownloadService
 * and registers it for binding), starts MainActivity from the launcher or, with -Durl=URL, from a
 * share of that URL, runs the main looper, prints what the screen shows and saves target/screen.png.
 * With -Drip it also presses Rip It, as a user would, and runs until the download has ended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		TestSupport.bindRealService();
		String url = System.getProperty("url");
		// With no url property the activity starts as from the launcher; otherwise it starts as a
		// plain-text share of that URL.
		Intent intent = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
		// Naming the class makes the intent explicit, so it resolves to MainActivity.
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity.DownloadListView list = activity.findViewById(R.id.DownloadList);
		if (System.getProperty("rip") != null) {
			activity.findViewById(R.id.Info_RipItButton).performClick();
			TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Tap Downloads until no job is in progress; the list is refreshed from the service.
			View bar = activity.findViewById(R.id.TabHost);
			// At most 600 rounds of 200 ms, about two minutes. i == 0 forces one tap first,
			// because before the first refresh the list is empty and inProgress would report
			// false.
			for (int i = 0; i < 600 && (i == 0 || inProgress(list)); i++) {
				MainActivityTest.tap(bar, bar.getWidth() / 4);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(200);
			}
		}

		boolean onInfo = activity.findViewById(R.id.Tab_Info).getVisibility() == View.VISIBLE;
		System.out.println("Screen: " + (onInfo ? "Add Job" : "Downloads") + " tab");
		System.out.println("URL field: " + ((EditText) activity.findViewById(R.id.Info_Url)).getText());
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("Download: " + text(row, R.id.youtube_rolle_name) + " | " + text(row, R.id.youtube_rolle_status)
					+ " | " + text(row, R.id.youtube_rolle_progress));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, where a target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static boolean inProgress(MainActivity.DownloadListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			// Reads each task's status from the list's own task list, by position.
			if (list.mDownloadTasks.get(i).getStatus() == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS) {
				return true;
			}
		}
		return false;
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
