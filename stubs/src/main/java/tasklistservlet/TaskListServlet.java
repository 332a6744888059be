/*
 * Stand-in for the task list servlet, a server outside this program: it listens on 127.0.0.1 and
 * stores the body of each POST to .../KIND in FOLDER/KIND, one file per message, named so that
 * files sort in arrival order. Usage: TaskListServlet PORT FOLDER
 */
package tasklistservlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class TaskListServlet {

	private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);

	public static HttpServer start(int port, File folder) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				exchange.sendResponseHeaders(store(exchange, folder), -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static int store(HttpExchange exchange, File folder) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String kind = path.substring(path.lastIndexOf('/') + 1);
		if (!"POST".equals(exchange.getRequestMethod()) || !kind.matches("[A-Za-z0-9_-]+"))
			return 400;
		final File kindFolder = new File(folder, kind);
		Files.createDirectories(kindFolder.toPath());
		final String name = String.format("%020d-%s", SEQUENCE.incrementAndGet(), UUID.randomUUID());
		final File partial = new File(kindFolder, "." + name);
		try (InputStream body = exchange.getRequestBody()) {
			Files.copy(body, partial.toPath());
		}
		Files.move(partial.toPath(), new File(kindFolder, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
		return 201;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: TaskListServlet PORT FOLDER");
			return;
		}
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Task list servlet on http://127.0.0.1:" + args[0] + "/tasklist storing in " + args[1]);
	}
}
