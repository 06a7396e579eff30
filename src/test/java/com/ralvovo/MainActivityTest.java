/*
 * Checks MainActivity with a Recorder bound in place of DownloadService, so every message the
 * activity sends is recorded and none is answered. The tap helper, also used by the other test
 * classes, sends a down/up pair at a given x.
 */
package com.ralvovo;

import static com.ralvovo.DownloadService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final TestSupport.Recorder service = new TestSupport.Recorder();

	@Test
	public void startsOnAddJobTabRegistersWithTheServiceAndSwitchesTabsOnATap() throws Exception {
		// The binder has to be registered before the activity is set up, so that its bind finds
		// the Recorder.
		TestSupport.bind(service.messenger.getBinder());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Registration travels through the main looper, so the test waits for it.
		TestSupport.waitFor(() -> service.find(MSG_REGISTER_CLIENT, 0) != null);

		assertEquals(DownloadService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The activity passes its own Messenger in replyTo so that the service can answer it.
		assertNotNull(service.find(MSG_REGISTER_CLIENT, 0).replyTo);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Tab_Info).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Tab_Downloads).getVisibility());

		// The bar holds Downloads on its left half and Add Job on its right half.
		View bar = activity.findViewById(R.id.TabHost);
		tap(bar, bar.getWidth() / 4);
		assertEquals(View.GONE, activity.findViewById(R.id.Tab_Info).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Tab_Downloads).getVisibility());
		// Switching to Downloads asks the service for its jobs exactly once.
		TestSupport.waitFor(() -> service.count(MSG_REQUEST_DOWNLOADS) == 1);

		tap(bar, bar.getWidth() * 3 / 4);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Tab_Info).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Tab_Downloads).getVisibility());
	}

	@Test
	public void sharedTextGoesIntoTheUrlField() throws Exception {
		TestSupport.bind(service.messenger.getBinder());
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=abc");
		// setup runs the activity through to resumed, with the share intent as its starting
		// intent.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();

		assertEquals("http://www.youtube.com/watch?v=abc", ((EditText) activity.findViewById(R.id.Info_Url)).getText().toString());
	}

	/**
	 * x is relative to the view and y is fixed at 10. ACTION_DOWN goes first, because a view only
	 * receives the ACTION_UP after consuming the down.
	 */
	static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
	}
}
