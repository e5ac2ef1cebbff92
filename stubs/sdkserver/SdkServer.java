package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server (ZenvebexSDK.ENDPOINT), on this machine's loopback. It takes the
 * SDK's form POSTs to /{component}/{function} and answers {"code":0,"message":"","data":{...}}:
 * security/getbadge issues a new badge, event/getcontents and event/getbeacons answer the
 * "contents" and "regions" of the JSON data file it is started with (read at each call), and
 * trace/put records the trace. An unknown call answers code 1 with a message.
 *
 * Alone: SdkServer DATA_FILE [PORT]; the SDK finds it through -Dzenvebex.endpoint=http://127.0.0.1:PORT
 */
public class SdkServer implements HttpHandler {
	private final File dataFile;
	private final HttpServer server;
	private final List<Map<String, String>> traces = new ArrayList<Map<String, String>>();

	public SdkServer(File dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this);
		this.server.start();
	}

	/** The address to give the SDK as zenvebex.endpoint. */
	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The traces received by trace/put so far, each with its form fields. */
	public synchronized List<Map<String, String>> getTraces() {
		return new ArrayList<Map<String, String>>(traces);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath(), parseForm(readAll(exchange.getRequestBody())));
		} catch (Exception e) {
			reply = "{\"code\":1,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String call, Map<String, String> form) throws Exception {
		JSONObject data = new JSONObject();
		if (call.equals("/security/getbadge")) {
			data.put("badge", UUID.randomUUID().toString());
		} else if (call.equals("/event/getcontents")) {
			data.put("contents", readData().optJSONArray("contents"));
		} else if (call.equals("/event/getbeacons")) {
			data.put("regions", readData().optJSONArray("regions"));
		} else if (call.equals("/trace/put")) {
			synchronized (this) {
				traces.add(form);
			}
			System.out.println("SdkServer trace " + form);
		} else {
			return new JSONObject().put("code", 1).put("message", "Unknown call " + call).toString();
		}
		return new JSONObject().put("code", 0).put("message", "").put("data", data).toString();
	}

	private JSONObject readData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) {
			buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), "UTF-8");
	}

	public static void main(String[] args) throws IOException {
		SdkServer server = new SdkServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("SdkServer serving " + args[0] + " at " + server.getEndpoint());
	}
}
