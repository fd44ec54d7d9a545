package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the stats server, which cannot be had: it takes the multipart/form-data POST that
 * HttpMultipartUpload sends, stores the uploaded file under its sent name in one folder per
 * "environment" field, and answers 200; a request without a file part gets 400. JDK only.
 *
 * Run: java -cp target/classes statsserver.StatsServer PORT [FOLDER]
 */
public class StatsServer implements HttpHandler {

	private final File mFolder;

	private StatsServer(File folder) {
		mFolder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new StatsServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "stats-received");
		HttpServer server = start(Integer.parseInt(args[0]), folder);
		System.out.println("Stats server on http://localhost:" + server.getAddress().getPort()
				+ "/ storing into " + folder.getAbsolutePath());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 400;
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(exchange.getRequestMethod()) && contentType != null
				&& contentType.contains("boundary=")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
			status = store(exchange.getRequestBody().readAllBytes(), ("--" + boundary).getBytes(
					StandardCharsets.ISO_8859_1)) ? 200 : 400;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/**
	 * Walks the parts between the boundaries; the file part is written once the environment is
	 * known. False when there is no file part.
	 */
	private boolean store(byte[] body, byte[] boundary) throws IOException {
		String environment = "unknown";
		String fileName = null;
		byte[] content = null;
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int partStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
			int dataStart = headersEnd + 4;
			int dataEnd = next - 2;
			String name = attribute(headers, "name");
			String partFile = attribute(headers, "filename");
			if (partFile != null) {
				fileName = new File(partFile).getName();
				content = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, content, 0, content.length);
			} else if ("environment".equals(name)) {
				environment = new File(new String(body, dataStart, dataEnd - dataStart,
						StandardCharsets.UTF_8)).getName();
			}
			start = next;
		}
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		File folder = new File(mFolder, environment);
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
			out.write(content);
		}
		return true;
	}

	private static String attribute(String headers, String key) {
		String marker = " " + key + "=\"";
		int at = headers.indexOf(marker);
		if (at < 0) {
			marker = ";" + key + "=\"";
			at = headers.indexOf(marker);
		}
		if (at < 0) {
			return null;
		}
		int from = at + marker.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
