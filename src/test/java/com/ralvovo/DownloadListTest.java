/*
 * Drives MainActivity's download list against the real DownloadService. The tests send jobs
 * straight to the service's Messenger and read rows through the list's adapter. Each test queues a
 * single job into a temporary folder, so only row 0 is ever read. The stop, open and restart tests
 * go through the row's long-click menu and then check the row, the started intent or the file on
 * disk.
 */
package com.ralvovo;

import static com.ralvovo.DownloadService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Messenger service;
	private MainActivity activity;
	private MainActivity.DownloadListView list;
	private String folder;

	@Before
	public void start() {
		// Binding comes before the activity is set up so that the activity's bind reaches this
		// service; the test keeps its own Messenger to the same binder for queueing jobs.
		service = new Messenger(TestSupport.bindRealService().onBind(null));
		activity = Robolectric.setupActivity(MainActivity.class);
		list = activity.findViewById(R.id.DownloadList);
		folder = tmp.getRoot().getPath();
	}

	private void queue(String url) throws Exception {
		TestSupport.send(service, MSG_START_DOWNLOAD, 0, TestSupport.job(url, folder, "v.mp4"), null);
	}

	private String text(int id) {
		// Builds a fresh row for position 0 on each call, so the text reflects the adapter's
		// current data.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	private void tapDownloads() {
		View bar = activity.findViewById(R.id.TabHost);
		MainActivityTest.tap(bar, bar.getWidth() / 4);
	}

	private void longClick(String item) {
		// Calls the listener directly for position 0 with no view. The assert checks that the menu
		// offers exactly the one item expected for the job's state before that item is clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {item}, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void theDownloadsTabShowsEachJobWithItsProgress() throws Exception {
		// The latches hold the server back. No headers are sent until headers is released, which
		// keeps the row at "Initializing". Only the first 10240 of 20480 bytes go out until rest
		// is released, which gives exactly 10kb of 20kb, 50%.
		CountDownLatch headers = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		String server = TestSupport.serve(exchange -> {
			try {
				headers.await();
				exchange.sendResponseHeaders(200, 20480);
				OutputStream out = exchange.getResponseBody();
				out.write(new byte[10240]);
				out.flush();
				rest.await();
				out.write(new byte[10240]);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		queue(server + "/v");
		// Lets the service's handler on the main looper take the queued job before the tab switch
		// asks for the list.
		shadowOf(Looper.getMainLooper()).idle();
		tapDownloads();
		TestSupport.waitFor(() -> list.getCount() == 1);
		assertEquals("v.mp4", text(R.id.youtube_rolle_name));
		assertEquals("In progress..", text(R.id.youtube_rolle_status));
		assertEquals("Initializing ..", text(R.id.youtube_rolle_progress));

		headers.countDown();
		TestSupport.waitFor(() -> text(R.id.youtube_rolle_progress).equals("Received 10kb / 20kb - 50%"));
		ProgressBar bar = list.getAdapter().getView(0, null, list).findViewById(R.id.download_progressbar);
		assertEquals(50, bar.getProgress());

		rest.countDown();
		TestSupport.waitFor(() -> text(R.id.youtube_rolle_status).equals("Finished"));
	}

	@Test
	public void stopDownloadEndsTheJob() throws Exception {
		// 100000 bytes from serveVideos, a larger body than the other tests use.
		queue(TestSupport.serveVideos() + "/100000");
		TestSupport.waitFor(() -> list.getCount() == 1);

		longClick("Stop Download");
		TestSupport.waitFor(() -> text(R.id.youtube_rolle_status).equals("Failed"));

		// The service no longer holds the job: it answers nothing to a request for its jobs.
		TestSupport.Recorder client = new TestSupport.Recorder();
		// Registers a Recorder as a further client so that the answer to the request below reaches
		// it; each held job would produce one reply.
		TestSupport.send(service, MSG_REGISTER_CLIENT, 0, null, client.messenger);
		TestSupport.send(service, MSG_REQUEST_DOWNLOADS, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, client.count(MSG_REQUEST_DOWNLOADS));
	}

	@Test
	public void openFileViewsTheFinishedVideo() throws Exception {
		queue(TestSupport.serveVideos() + "/20000");
		TestSupport.waitFor(() -> list.getCount() == 1 && text(R.id.youtube_rolle_status).equals("Finished"));

		longClick("Open File");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(folder + "/v.mp4")), open.getData());
		assertEquals("video/*", open.getType());
	}

	@Test
	public void restartDownloadRunsAFailedJobAgain() throws Exception {
		// The first request to /broken gets only 10000 of its 20000 bytes, so the first run ends
		// in Error.
		queue(TestSupport.serveVideos() + "/broken");
		TestSupport.waitFor(() -> list.getCount() == 1);
		// The failure shows once the list is refreshed from the service.
		TestSupport.waitFor(() -> {
			tapDownloads();
			return text(R.id.youtube_rolle_status).equals("Error");
		});

		longClick("Restart Download");
		// The restart makes a second request, which serveVideos answers in full.
		TestSupport.waitFor(() -> text(R.id.youtube_rolle_status).equals("Finished"));
		// The restarted job reuses its row instead of adding one.
		assertEquals(1, list.getCount());
		assertArrayEquals(TestSupport.video(20000), Files.readAllBytes(new File(folder, "v.mp4").toPath()));
	}
}
