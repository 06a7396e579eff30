/*
 * Checks Rip It end to end up to the queued job. A local server answers the watch page,
 * MainActivity fetches it behind a progress dialog, and the job it sends to the Recorder bound as
 * the service is compared field by field.
 */
package com.ralvovo;

import static com.ralvovo.DownloadService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RipItTest {
	/**
	 * The page carries the title in a meta tag, the video id in the canonical link, and the t
	 * token and fmt in a script string.
	 */
	private static final String PAGE = "<html><head>\n"
			+ "<meta name=\"title\" content=\"Tom & Jerry: Best-Of #1!\">\n"
			+ "<link rel=\"canonical\" href=\"http://www.youtube.com/watch?v=abc123\">\n"
			+ "<script>var args = \"&t=tok456&fmt=18\";</script>\n"
			+ "</head></html>\n";

	// Stands in for the service: what MainActivity sends is read, not fetched.
	private final TestSupport.Recorder service = new TestSupport.Recorder();

	private void ripIt(String page) throws Exception {
		String server = TestSupport.serve(exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			exchange.close();
		});
		TestSupport.bind(service.messenger.getBinder());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		((EditText) activity.findViewById(R.id.Info_Url)).setText(server + "/watch?v=abc123");

		// The click shows a progress dialog while the page is fetched; the wait below ends once it
		// is dismissed.
		activity.findViewById(R.id.Info_RipItButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestSupport.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void ripItQueuesTheVideoOfThePage() throws Exception {
		ripIt(PAGE);

		assertEquals(1, service.count(MSG_START_DOWNLOAD));
		Bundle job = service.find(MSG_START_DOWNLOAD, 0).getData();
		// The id comes from the canonical link, and t and fmt come from the script, with asv=2
		// appended. The host is fixed and is not the local server's.
		assertEquals("http://www.youtube.com/get_video?video_id=abc123&t=tok456&fmt=18&asv=2", job.getString("url"));
		// The characters &, :, -, # and ! are dropped while spaces are kept, so "Tom & Jerry"
		// keeps two spaces; ".mp4" is appended.
		assertEquals("Tom  Jerry BestOf 1.mp4", job.getString("filename"));
		assertEquals("sdcard/youtube", job.getString("folder"));
	}

	@Test
	public void aPageWithoutTheTokenQueuesNothing() throws Exception {
		// Renaming &t= to &s= removes the token, so the page must queue nothing.
		ripIt(PAGE.replace("&t=", "&s="));

		assertEquals(0, service.count(MSG_START_DOWNLOAD));
	}
}
