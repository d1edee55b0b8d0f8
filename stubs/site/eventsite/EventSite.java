/*
 * Stand-in for the event website http://www.eventapp.example/pages/, which cannot be had. It
 * serves appPic.php?key=value, the marker pictures, from the placeholder pictures beside it
 * (pictures/key_value.png), and 404 for a marker it has none for. The JVM reaches it as its HTTP
 * proxy, through the settings http.proxyHost and http.proxyPort, which the build points at this
 * machine.
 */
package eventsite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class EventSite
{
	private static final Path PICTURES = Paths.get("stubs", "site", "pictures");

	private EventSite() { }

	public static HttpServer start() throws IOException
	{
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("http.proxyHost")), port), 0);
		server.createContext("/pages/appPic.php", exchange ->
		{
			String query = exchange.getRequestURI().getQuery();
			Path picture = (query == null) ? null : PICTURES.resolve(query.replace('=', '_') + ".png");
			if((picture == null) || !Files.isRegularFile(picture))
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				byte[] body = Files.readAllBytes(picture);
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody()) { out.write(body); }
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
