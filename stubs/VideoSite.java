// Stand-in for the video site that MainActivity looks pages up on, so the app can be run on one
// machine; it is not the real site. Run: java stubs/VideoSite.java PORT FOLDER
// Each file in FOLDER is a video, titled by its file name: /watch?v=ID answers a page that holds
// its title, token and id as GetDownloadLink reads them, /get_video?video_id=ID&t=TOKEN answers
// its bytes when TOKEN is that video's, and 404 otherwise.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class VideoSite {
	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/watch", exchange -> {
			File video = find(folder, param(exchange, "v"));
			if (video == null) {
				answer(exchange, 404, new byte[0]);
				return;
			}
			String page = "<html><head>\n"
					+ "<meta name=\"title\" content=\"" + video.getName().replaceFirst("\\.[^.]*$", "") + "\">\n"
					+ "<link rel=\"canonical\" href=\"/watch?v=" + id(video) + "\">\n"
					+ "<script>var args = \"&t=" + token(video) + "&fmt=18\";</script>\n"
					+ "</head></html>\n";
			answer(exchange, 200, page.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/get_video", exchange -> {
			File video = find(folder, param(exchange, "video_id"));
			if (video == null || !token(video).equals(param(exchange, "t"))) {
				answer(exchange, 404, new byte[0]);
			} else {
				answer(exchange, 200, Files.readAllBytes(video.toPath()));
			}
		});
		server.start();
		for (File video : folder.listFiles(File::isFile)) {
			System.out.println("http://www.youtube.com/watch?v=" + id(video) + "  " + video.getName());
		}
	}

	static String hash(byte[] data) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String id(File video) throws IOException {
		return hash(video.getName().getBytes(StandardCharsets.UTF_8)).substring(0, 11);
	}

	static String token(File video) throws IOException {
		return hash(Files.readAllBytes(video.toPath())).substring(0, 32);
	}

	static File find(File folder, String id) throws IOException {
		for (File video : folder.listFiles(File::isFile)) {
			if (id(video).equals(id)) {
				return video;
			}
		}
		return null;
	}

	static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
