/*
 * Stand-in for the event website https://www.eventapp.example/pages/, which cannot be had. It
 * serves appPic.php?key=value, the marker pictures, from the placeholder pictures beside it
 * (pictures/key_value.png), and 404 for a marker it has none for. The JVM reaches it as its HTTPS
 * proxy, through the settings https.proxyHost and https.proxyPort, which the build points at this
 * machine: each CONNECT tunnel leads to the site, which shows the self-signed certificate that the
 * build makes and that the JVM trusts as its javax.net.ssl.trustStore.
 */
package eventsite;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EventSite implements Closeable
{
	private static final Path PICTURES = Paths.get("stubs", "site", "pictures");

	private final HttpsServer server;
	private final ServerSocket proxy;

	private EventSite(HttpsServer server, ServerSocket proxy)
	{
		this.server = server;
		this.proxy = proxy;
	}

	public static EventSite start() throws IOException, GeneralSecurityException
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) { keys.load(in, password); }
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

		int port = Integer.parseInt(System.getProperty("https.proxyPort"));
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("https.proxyHost")));
		daemon(() ->
		{
			try
			{
				while(true)
				{
					Socket client = proxy.accept();
					daemon(() -> tunnel(client, server.getAddress()));
				}
			}
			catch(IOException closed)
			{
				// close() ends the proxy
			}
		});
		return new EventSite(server, proxy);
	}

	/** Answers the CONNECT request, then passes the bytes both ways between the client and the site. */
	private static void tunnel(Socket client, InetSocketAddress site)
	{
		try
		{
			InputStream in = client.getInputStream();
			// the request's head ends with an empty line: its last four bytes are CR LF CR LF
			for(int last = 0; last != 0x0d0a0d0a; )
			{
				int b = in.read();
				if(b < 0) { client.close(); return; }
				last = (last << 8) | b;
			}
			Socket server = new Socket(site.getAddress(), site.getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> copy(server, client));
			copy(client, server);
		}
		catch(IOException e)
		{
			// the client went away
		}
	}

	/** Copies until one side ends, then closes both. */
	private static void copy(Socket from, Socket to)
	{
		try(Socket source = from; Socket target = to)
		{
			source.getInputStream().transferTo(target.getOutputStream());
		}
		catch(IOException closed)
		{
			// the other direction has closed the tunnel
		}
	}

	private static void daemon(Runnable work)
	{
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException
	{
		proxy.close();
		server.stop(0);
	}
}
