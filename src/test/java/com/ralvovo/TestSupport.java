/*
 * Supplies what the tests need from outside the app: Robolectric service binding, pumping of the
 * main looper, local HTTP servers, message building and a recording client. Each serve call starts
 * its own server on a free port. waitFor is the shared way to let main-looper handlers, including
 * the service's and the Recorder's, run while worker threads make progress.
 */
package com.ralvovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part in the tests (binding, the main looper), a local HTTP server and a recording client. */
class TestSupport {
	/** Creates DownloadService and registers its binder for bindService, as Android would. */
	static DownloadService bindRealService() {
		DownloadService service = Robolectric.setupService(DownloadService.class);
		// The binder is registered so that any bindService call for DownloadService receives this
		// instance.
		bind(service.onBind(null));
		return service;
	}

	static void bind(IBinder binder) {
		// Bindings are matched by the DownloadService ComponentName within the application's
		// package.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), binder);
	}

	/** Serves the handler on 127.0.0.1 and returns the base URL. */
	static String serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, read back below; a backlog of 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		// A cached pool keeps a handler that blocks, on latches or a sleep, from holding up other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves /N as N bytes, /missing as 404 and /broken as 20000 bytes that break off halfway the first time. */
	static String serveVideos() throws Exception {
		// This counter is shared by all /broken requests to this one server, so only the first is
		// cut short; each serveVideos call starts it afresh.
		AtomicInteger requests = new AtomicInteger();
		return serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing")) {
				// A length of -1 tells HttpServer that there is no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Any other path is read as a byte count, for example /20000 gives 20000.
				int size = path.equals("/broken") ? 20000 : Integer.parseInt(path.substring(1));
				exchange.sendResponseHeaders(200, size);
				// The header promises the full size, but the first /broken request writes only
				// half, for example 10000 of 20000, before closing, so the client sees a short
				// body.
				exchange.getResponseBody().write(video(path.equals("/broken") && requests.getAndIncrement() == 0 ? size / 2 : size));
			}
			exchange.close();
		});
	}

	static byte[] video(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Bytes count 0 to 255 and wrap, so the content depends on position and a missing or
			// shifted byte changes the comparison.
			data[i] = (byte) i;
		}
		return data;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			// Runs pending main-looper messages; the sleep gives worker and server threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	static void send(Messenger to, int what, int arg1, Bundle data, Messenger replyTo) throws Exception {
		// No target is needed because Messenger.send delivers to its own handler; arg2 is always
		// 0.
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.setData(data);
		msg.replyTo = replyTo;
		to.send(msg);
	}

	static Bundle job(String url, String folder, String filename) {
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("folder", folder);
		data.putString("filename", filename);
		return data;
	}

	/** A client on the main looper that keeps a copy of every message it gets. */
	static class Recorder extends Handler {
		final List<Message> messages = new ArrayList<Message>();
		final Messenger messenger = new Messenger(this);

		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the original message once handleMessage returns.
			messages.add(Message.obtain(msg));
		}

		/**
		 * Returns the first match in arrival order, or null if none has arrived.
		 */
		Message find(int what, int arg1) {
			for (Message msg : messages) {
				if (msg.what == what && msg.arg1 == arg1) {
					return msg;
				}
			}
			return null;
		}

		/**
		 * Counts by what alone, whatever the id.
		 */
		int count(int what) {
			int n = 0;
			for (Message msg : messages) {
				if (msg.what == what) {
					n++;
				}
			}
			return n;
		}
	}
}
