// Stand-in for the license server, which is not part of this project: it answers every license
// check with a refusal, so no key passes. Run: java stubs/LicenseServer.java [port] (default 8661),
// and start the console with -Dlicense.cloudurl=http://127.0.0.1:<port>/
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenseServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8661;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "{\"result\":false,\"msg\":\"license refused\"}".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("license server stand-in on 127.0.0.1:" + port);
	}
}
