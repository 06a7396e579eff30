/*
 * Exercises DownloadService on its own through its Messenger. A Recorder registered during setup
 * collects every reply, and each test queues jobs to the serveVideos server and then looks replies
 * up by what and arg1, where arg1 carries the job id. Ids start at 1 and follow the order of
 * queueing, as the lookups of 1 and 2 rely on. MSG_REQUEST_DOWNLOADS is answered with one message
 * per job held, so a count of 0 means the service holds no jobs.
 */
package com.ralvovo;

import static com.ralvovo.DownloadService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TestSupport.Recorder client = new TestSupport.Recorder();
	private DownloadService service;
	private Messenger messenger;
	private String server;
	private String folder;

	@Before
	public void registerAndServe() throws Exception {
		service = Robolectric.setupService(DownloadService.class);
		messenger = new Messenger(service.onBind(null));
		// The client registers first, so that it sees replies from the first job onward.
		TestSupport.send(messenger, MSG_REGISTER_CLIENT, 0, null, client.messenger);
		// The subfolder does not exist beforehand, so the first test also shows that the file ends
		// up inside it.
		folder = new File(tmp.getRoot(), "youtube").getPath();
		server = TestSupport.serveVideos();
	}

	@Test
	public void downloadsANewJobIntoItsFolderAndReports() throws Exception {
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/20000", folder, "v.mp4"), null);
		// Start and update replies arrive before the finish, so they are checked once the finish
		// is seen.
		TestSupport.waitFor(() -> client.find(MSG_FINISHED_DOWNLOAD, 1) != null);

		assertNotNull(client.find(MSG_START_DOWNLOAD, 1));
		assertNotNull(client.find(MSG_UPDATE, 1));
		assertArrayEquals(TestSupport.video(20000), Files.readAllBytes(new File(folder, "v.mp4").toPath()));
	}

	@Test
	public void aFailedAnswerOrAFileNameOutsideTheFolderEndsInError() throws Exception {
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/missing", folder, "a.mp4"), null);
		// "../x.mp4" would resolve outside the folder. The job must fail, and the check below
		// confirms that nothing was written one level up.
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/20000", folder, "../x.mp4"), null);
		TestSupport.waitFor(() -> client.find(MSG_DOWNLOAD_FAILED, 1) != null && client.find(MSG_DOWNLOAD_FAILED, 2) != null);
		assertFalse(new File(tmp.getRoot(), "x.mp4").exists());

		// Message 6 answers once per job, with its state.
		TestSupport.send(messenger, MSG_REQUEST_DOWNLOADS, 0, null, null);
		// The service's handler and the recorder both run on the main looper, so it is idled until
		// all the replies are recorded before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, client.count(MSG_REQUEST_DOWNLOADS));
		Bundle first = client.find(MSG_REQUEST_DOWNLOADS, 1).getData();
		assertEquals(DOWNLOAD_STATUS_ERROR, first.getInt("status"));
		assertEquals("a.mp4", first.getString("filename"));
		assertEquals(DOWNLOAD_STATUS_ERROR, client.find(MSG_REQUEST_DOWNLOADS, 2).getData().getInt("status"));
	}

	@Test
	public void stopRemovesTheJob() throws Exception {
		// The second job's server stalls for two seconds halfway, so its worker is still blocked in a read when stopped.
		String stalling = TestSupport.serve(exchange -> {
			exchange.sendResponseHeaders(200, 20000);
			exchange.getResponseBody().write(TestSupport.video(10000));
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) { }
			exchange.getResponseBody().write(TestSupport.video(10000));
			exchange.close();
		});
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/100000", folder, "v.mp4"), null);
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(stalling, folder, "s.mp4"), null);
		// Both jobs must have reported progress, so that both workers are mid-download when they
		// are stopped.
		TestSupport.waitFor(() -> client.find(MSG_UPDATE, 1) != null && client.find(MSG_UPDATE, 2) != null);

		// A stop names its job by id in arg1.
		TestSupport.send(messenger, MSG_STOP_DOWNLOAD, 1, null, null);
		TestSupport.send(messenger, MSG_STOP_DOWNLOAD, 2, null, null);
		// The service confirms each stop by sending MSG_STOP_DOWNLOAD back with the same id.
		TestSupport.waitFor(() -> client.find(MSG_STOP_DOWNLOAD, 1) != null && client.find(MSG_STOP_DOWNLOAD, 2) != null);
		TestSupport.send(messenger, MSG_REQUEST_DOWNLOADS, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, client.count(MSG_REQUEST_DOWNLOADS));
	}

	@Test
	public void restartRunsAFailedJobAgainUnderItsId() throws Exception {
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/broken", folder, "v.mp4"), null);
		TestSupport.waitFor(() -> client.find(MSG_DOWNLOAD_FAILED, 1) != null);

		// A restart is MSG_START_DOWNLOAD with the existing id in arg1 and no bundle, whereas arg1
		// 0 with a bundle queues a new job.
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 1, null, null);
		TestSupport.waitFor(() -> client.find(MSG_FINISHED_DOWNLOAD, 1) != null);
		// The second request to /broken is served in full, 20000 bytes.
		assertArrayEquals(TestSupport.video(20000), Files.readAllBytes(new File(folder, "v.mp4").toPath()));

		// The restart counts its bytes from 0 again.
		TestSupport.send(messenger, MSG_REQUEST_DOWNLOADS, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, client.count(MSG_REQUEST_DOWNLOADS));
		assertEquals(20000, client.find(MSG_REQUEST_DOWNLOADS, 1).getData().getLong("receivedbytes"));
	}

	@Test
	public void stopsItselfOnceUnregisteredAndNoDownloadRuns() throws Exception {
		TestSupport.send(messenger, MSG_START_DOWNLOAD, 0, TestSupport.job(server + "/100000", folder, "v.mp4"), null);
		TestSupport.waitFor(() -> client.find(MSG_UPDATE, 1) != null);
		// Unregisters the only client while the 100000-byte job can still be running.
		TestSupport.send(messenger, MSG_UNREGISTER_CLIENT, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		// The service is expected to keep running while a download runs, even with no client left.
		assertFalse(shadowOf(service).isStoppedBySelf());

		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// The full file length shows that the self-stop came only after the download completed.
		assertEquals(100000, new File(folder, "v.mp4").length());
	}
}
