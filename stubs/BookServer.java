// Stand-in for the book server (DOWNLOAD_SERVER), which can't be had here: a small HTTP server on
// 127.0.0.1 that answers GET /NNN.zip with a zip of the folder books/NNN (entries NNN/...), made on
// the request and sent with its Content-Length; any other path answers 404.
// Run: java stubs/BookServer.java PORT [BOOKS]   (PORT 0 takes a free one; BOOKS is stubs/books by default)
// The app reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookServer
{
	public static void main(String[] args) throws IOException
	{
		Path books = Paths.get(args.length > 1 ? args[1] : "stubs/books");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, books));
		server.start();
		System.out.println("BookServer on 127.0.0.1:" + server.getAddress().getPort() + " serving " + books.toAbsolutePath());
	}

	private static void answer(HttpExchange exchange, Path books) throws IOException
	{
		String name = Paths.get(exchange.getRequestURI().getPath()).getFileName() + "";
		Path folder = books.resolve(name.replaceFirst("\\.zip$", ""));
		if (!name.matches("\\d{3}\\.zip") || !Files.isDirectory(folder)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				// stored with its sizes in the entry's header, as a zip file on disk has them for the app's unzip progress
				byte[] data = Files.readAllBytes(file);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry entry = new ZipEntry(books.relativize(file).toString().replace('\\', '/'));
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = exchange.getResponseBody()) {
			bytes.writeTo(body);
		}
	}
}
