/*
 * Stand-in for the PC program ("nForm Connect server") that drives the tablet app. The real one
 * cannot be had; this small replacement is written from what the app sends and expects:
 *  - an HTTPS server on loopback for the HTML form pages of a folder (GET and POST), whose key
 *    (stubs/standin-pc.p12) belongs to the certificate the app trusts (src/main/assets/server_ca.crt);
 *    it records every "xmldata=" post (progress callbacks, ResetConnection);
 *  - the CHAP client of the tablet's port 50050: login phase 1 and 2 with the MD5 responses
 *    checked both ways, SetConfig, GetConfig, and the RESET query;
 *  - the detection probes of ports 50052 (device name, version) and 50051 (availability).
 *
 * Run against the running app (see README):
 *   java stubs/standin/StandInPc.java run --pages stubs/pages
 * Commands: run (serve the pages, probe, log in and send SetConfig, then keep serving),
 * serve, probe, getconfig, reset. Options (all settings): --tablet-host 127.0.0.1,
 * --chap-port 50050, --name-port 50052, --availability-port 50051, --https-port 8443,
 * --device-secret, --agent-secret (the values the tablet holds), --pages DIR, --form Form,
 * --show-help false, --idle-minutes 5, --no-scrolling S, --seconds 600.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInPc {

	public static final String DEFAULT_DEVICE_SECRET = "DEVICE_SECRET_PLACEHOLDER";
	public static final String DEFAULT_AGENT_SECRET = "AGENT_SECRET_PLACEHOLDER";
	private static final String KEYSTORE_PASSWORD = "standin";

	/** Settings; each has a command-line option of the same name. */
	public String tabletHost = "127.0.0.1";
	public int chapPort = 50050;
	public int namePort = 50052;
	public int availabilityPort = 50051;
	public int httpsPort = 8443;
	public String deviceSecret = DEFAULT_DEVICE_SECRET;
	public String agentSecret = DEFAULT_AGENT_SECRET;
	public Path pages = Paths.get("stubs/pages");
	public Path keyStore = Paths.get("stubs/standin-pc.p12");
	public String name = "StandInPC";

	private HttpsServer server;
	private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	// ---------------------------------------------------------------- HTTPS pages and callbacks

	/** Serves the pages folder over HTTPS on loopback; returns the port. */
	public int startHttps() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			keys.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		httpsPort = server.getAddress().getPort();
		return httpsPort;
	}

	public void stopHttps() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The "path xmldata-value" of every xmldata post received, in order. */
	public List<String> posts() {
		synchronized (posts) {
			return new ArrayList<String>(posts);
		}
	}

	public String baseUrl() {
		return "https://127.0.0.1:" + httpsPort + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (body.startsWith("xmldata=")) {
			String value = URLDecoder.decode(body.substring("xmldata=".length()), "UTF-8");
			posts.add(path + " " + value);
			System.out.println("[pc] " + exchange.getRequestMethod() + " " + path + " xmldata=" + value);
		}
		Path file = pages.resolve(path.substring(1)).normalize();
		byte[] answer;
		int status = 200;
		if (path.length() > 1 && file.startsWith(pages) && Files.isRegularFile(file)) {
			answer = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		} else if (body.startsWith("xmldata=")) {
			answer = "OK".getBytes(StandardCharsets.US_ASCII);
		} else {
			answer = "Not found".getBytes(StandardCharsets.US_ASCII);
			status = 404;
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	// ---------------------------------------------------------------- CHAP client (port 50050)

	/** A CHAP session with the tablet: one connection, logged in by login(). */
	public class Session implements AutoCloseable {
		private final Socket socket;
		private final DataInputStream in;

		Session() throws IOException {
			socket = new Socket(tabletHost, chapPort);
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
		}

		/** Sends one request (one write, ASCII) and reads the length-prefixed answer. */
		public String request(String xml) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(xml.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			int length = in.readInt();
			byte[] answer = new byte[length];
			in.readFully(answer);
			String text = new String(answer, StandardCharsets.UTF_8);
			System.out.println("[pc] <- " + text);
			return text;
		}

		/**
		 * Login phase 1 and 2. Phase 2 answers the tablet's challenge with the device secret and
		 * checks the tablet's answer to ours with the agent secret.
		 * 
		 * @return true when the tablet accepted us and proved it knows the agent secret.
		 */
		public boolean login() throws Exception {
			String phaseOne = request(requestXml("LoginRequest", "<Name>" + name + "</Name><Phase>1</Phase>"));
			if (!"Accept".equals(tag(phaseOne, "Status"))) {
				return false;
			}
			String deviceId = tag(phaseOne, "ChapIdentifier");
			String deviceChallenge = tag(phaseOne, "ChapChallenge");
			String agentId = randomHex(1);
			String agentChallenge = randomHex(16);
			String phaseTwo = request(requestXml("LoginRequest", "<Name>" + name + "</Name><Phase>2</Phase><CHAP>"
					+ "<ChapIdentifier>" + agentId + "</ChapIdentifier><ChapChallenge>" + agentChallenge + "</ChapChallenge>"
					+ "<ChapResponse>" + chapResponse(deviceId, deviceSecret, deviceChallenge) + "</ChapResponse></CHAP>"));
			return "Accept".equals(tag(phaseTwo, "Status"))
					&& chapResponse(agentId, agentSecret, agentChallenge).equalsIgnoreCase(tag(phaseTwo, "ChapResponse"));
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	public Session open() throws IOException {
		return new Session();
	}

	/**
	 * Logs in and hands the tablet the form: pages {form}_0.html ... {form}_(n-1).html of the pages
	 * folder, served by this program.
	 * 
	 * @return the tablet's answer to SetConfig.
	 */
	public String setConfig(String form, int pageCount, boolean showHelp, int idleMinutes, String noScrolling) throws Exception {
		try (Session session = open()) {
			if (!session.login()) {
				throw new IOException("CHAP login refused");
			}
			String first = baseUrl() + form + "_0.html";
			return session.request(requestXml("SetConfig", "<WebServer><URL>" + first + "</URL>"
					+ "<ProgressURL>" + baseUrl() + "progress</ProgressURL><MaxPages>" + pageCount + "</MaxPages>"
					+ "<NoScrolling>" + noScrolling + "</NoScrolling><ShowHelp>" + showHelp + "</ShowHelp>"
					+ "<DisconnectSessionInMinutes>" + idleMinutes + "</DisconnectSessionInMinutes></WebServer>"
					+ "<pages><page><start-url>" + first + "</start-url><page-count>" + pageCount + "</page-count></page></pages>"));
		}
	}

	/** Logs in and asks for the tablet's configuration; returns the tags of the answer. */
	public Map<String, String> getConfig() throws Exception {
		try (Session session = open()) {
			if (!session.login()) {
				throw new IOException("CHAP login refused");
			}
			String answer = session.request(requestXml("GetConfig", ""));
			Map<String, String> tags = new HashMap<String, String>();
			Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(answer);
			while (m.find()) {
				tags.put(m.group(1), unescape(m.group(2)));
			}
			return tags;
		}
	}

	/** Asks the tablet to reset, on a fresh connection; returns its answer. */
	public String reset() throws Exception {
		try (Session session = open()) {
			return session.request(requestXml("Query", "<Query>RESET</Query>"));
		}
	}

	public static String requestXml(String cmd, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request cmd=\"" + cmd + "\">" + content + "</Request>";
	}

	/** hex MD5 of the identifier's bytes, the secret's bytes and the challenge's bytes. */
	public static String chapResponse(String hexId, String secret, String hexChallenge) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(hexBytes(hexId));
		md5.update(secret.getBytes(StandardCharsets.US_ASCII));
		md5.update(hexBytes(hexChallenge));
		return hexText(md5.digest());
	}

	private static byte[] hexBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String randomHex(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return hexText(bytes);
	}

	private static String hexText(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- detection (50052, 50051)

	/** Sends the query to the port and returns the length-prefixed answer. */
	public String probe(int port, String query) throws IOException {
		try (Socket socket = new Socket(tabletHost, port)) {
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(query.getBytes(StandardCharsets.US_ASCII));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return new String(answer, StandardCharsets.UTF_8);
		}
	}

	public String deviceName() throws IOException {
		return probe(namePort, "<Query>DEVICENAME</Query>");
	}

	public String version() throws IOException {
		return probe(namePort, "<Query>VERSIONNUMBER</Query>");
	}

	public String availability() throws IOException {
		return probe(availabilityPort, "<Query>AVAILABILITY</Query>");
	}

	// ---------------------------------------------------------------- command line

	public static void main(String[] args) throws Exception {
		StandInPc pc = new StandInPc();
		String command = args.length > 0 ? args[0] : "run";
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		pc.tabletHost = options.getOrDefault("tablet-host", pc.tabletHost);
		pc.chapPort = Integer.parseInt(options.getOrDefault("chap-port", "" + pc.chapPort));
		pc.namePort = Integer.parseInt(options.getOrDefault("name-port", "" + pc.namePort));
		pc.availabilityPort = Integer.parseInt(options.getOrDefault("availability-port", "" + pc.availabilityPort));
		pc.httpsPort = Integer.parseInt(options.getOrDefault("https-port", "" + pc.httpsPort));
		pc.deviceSecret = options.getOrDefault("device-secret", pc.deviceSecret);
		pc.agentSecret = options.getOrDefault("agent-secret", pc.agentSecret);
		pc.pages = Paths.get(options.getOrDefault("pages", pc.pages.toString())).toAbsolutePath().normalize();
		String form = options.getOrDefault("form", "Form");
		long seconds = Long.parseLong(options.getOrDefault("seconds", "600"));

		switch (command) {
		case "probe":
			System.out.println("[pc] device name: " + pc.deviceName());
			System.out.println("[pc] version: " + pc.version());
			System.out.println("[pc] availability: " + pc.availability());
			break;
		case "getconfig":
			System.out.println("[pc] configuration: " + pc.getConfig());
			break;
		case "reset":
			System.out.println("[pc] reset: " + pc.reset());
			break;
		case "serve":
		case "run":
			System.out.println("[pc] serving " + pc.pages + " at " + "https://127.0.0.1:" + pc.startHttps() + "/");
			if (command.equals("run")) {
				System.out.println("[pc] device name: " + pc.deviceName());
				System.out.println("[pc] availability: " + pc.availability());
				int pageCount = 0;
				while (Files.exists(pc.pages.resolve(form + "_" + pageCount + ".html"))) {
					pageCount++;
				}
				System.out.println("[pc] SetConfig answer: " + pc.setConfig(form, pageCount,
						Boolean.parseBoolean(options.getOrDefault("show-help", "false")),
						Integer.parseInt(options.getOrDefault("idle-minutes", "5")), options.getOrDefault("no-scrolling", "S")));
			}
			Thread.sleep(seconds * 1000);
			pc.stopHttps();
			break;
		default:
			System.err.println("unknown command " + command);
			System.exit(2);
		}
	}

}
