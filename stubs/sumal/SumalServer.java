/*
 * Stand-in for the SUMAL server, which can't be had here; it is not that server. It speaks the
 * protocol of the app's callers (LoginActivity.TestValidareUser, SendDataToServerTask with
 * APVTransport.generateAPVRequest, TaskVerificareCod): one TCP connection a request, the request
 * is ApvCryptDecrypt.Encrypt(xml) + "\r\n\r\n", the answer one encrypted block, then the connection
 * is closed (with splitAnswers set, the block goes in two writes a moment apart, as TCP may bring it).
 * Users come from a data file (stubs/users.txt); the notices it gives codes to are kept in memory.
 * Run: java stubs/sumal/SumalServer.java [port] [users file]
 */
package sumal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SumalServer implements Runnable {

	// The same key as the app's ApvCryptDecrypt: the protocol's XOR, then Base64 with newlines
	private static final String KEY_XOR_ENC_DEC = "XOR_KEY_PLACEHOLDER";

	private final ServerSocket serverSocket;
	private final Map<String, String[]> users = new HashMap<String, String[]>();   // user -> password, role, id, name
	private final Map<String, String[]> avize = new ConcurrentHashMap<String, String[]>(); // code -> AVS, AVN, DATA, VT
	public volatile boolean splitAnswers;
	private final AtomicInteger nrCod = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 0xFFFFF));

	public SumalServer(int port, Path usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (!line.startsWith("#") && f.length == 5)
				users.put(f[0], new String[] {f[1], f[2], f[3], f[4]});
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static SumalServer start(int port, Path usersFile) throws IOException {
		SumalServer server = new SumalServer(port, usersFile);
		Thread thread = new Thread(server, "sumal-stand-in");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5007;
		SumalServer server = new SumalServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/users.txt"));
		System.out.println("SUMAL stand-in on 127.0.0.1:" + port);
		server.run();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				String answer;
				try {
					answer = answer(decrypt(readRequest(socket.getInputStream())));
				} catch (Exception e) {
					answer = eroare("Cerere invalida");
				}
				byte[] out = encrypt(answer).getBytes(StandardCharsets.ISO_8859_1);
				int half = splitAnswers ? out.length / 2 : out.length;
				socket.getOutputStream().write(out, 0, half);
				socket.getOutputStream().flush();
				if (splitAnswers)
					Thread.sleep(200);
				socket.getOutputStream().write(out, half, out.length - half);
				socket.getOutputStream().flush();
			} catch (IOException | InterruptedException e) {
				// closed, or the client went away
			}
		}
	}

	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1) {
			req.write(ch);
			if (req.toString(StandardCharsets.ISO_8859_1.name()).endsWith("\r\n\r\n"))
				break;
		}
		return req.toString(StandardCharsets.ISO_8859_1.name()).trim();
	}

	static String decrypt(String text) {
		byte[] bytes = Base64.getMimeDecoder().decode(text);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
			sb.append((char) ((bytes[i] & 0xFF) ^ KEY_XOR_ENC_DEC.charAt(i % KEY_XOR_ENC_DEC.length())));
		return sb.toString();
	}

	static String encrypt(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			sb.append((char) (text.charAt(i) ^ KEY_XOR_ENC_DEC.charAt(i % KEY_XOR_ENC_DEC.length())));
		byte[] xored = sb.toString().getBytes(StandardCharsets.UTF_8);
		return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(xored) + "\n";
	}

	private String answer(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (root.getTagName().equals("SUMALAGENTVERIFICARE"))
			return verificare(root);
		if (root.getTagName().equals("SUMAL"))
			return text(root, "AVS") == null ? login(root) : transport(root);
		return eroare("Cerere necunoscuta");
	}

	// SUMAL/VALIDARE_USER: the user's id with the transporter's or the agent's name
	private String login(Element root) {
		Element validare = child(root, "VALIDARE_USER");
		String err = checkUser(validare, null);
		if (err != null)
			return eroare(err);
		String[] user = users.get(text(validare, "USER"));
		String tag = user[1].equals("T") ? "TRANSPNUME" : "AGENTNUME";
		return "<SUMAL><IDUSER>" + user[2] + "</IDUSER><" + tag + ">" + escape(user[3]) + "</" + tag + "></SUMAL>";
	}

	// A transport notice, validated by an agent (and its transporter): a new online code
	private String transport(Element root) {
		String err = checkUser(child(root, "VALIDARE_USER"), "A");
		if (err == null && child(root, "VALIDARE_TRANSP") != null)
			err = checkUser(child(root, "VALIDARE_TRANSP"), "T");
		if (err != null)
			return eroare(err);
		for (String tag : new String[] {"AVS", "AVN", "NRM"})
			if (text(root, tag) == null || text(root, tag).isEmpty())
				return eroare("Lipseste " + tag);
		if (child(root, "SPECII") == null || child(root, "SPECII").getElementsByTagName("SP").getLength() == 0)
			return eroare("Lipsesc speciile");
		String codAnterior = text(root, "CODANT");
		if (codAnterior != null && avize.remove(codAnterior) == null)
			return eroare("Cod anterior inexistent: " + codAnterior);
		String cod = String.format("1%05XY%s", nrCod.incrementAndGet(), text(root, "TIP"));
		String data = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
		avize.put(cod, new String[] {text(root, "AVS"), text(root, "AVN"), data, text(root, "VT")});
		return "<SUMAL><COD>" + cod + "</COD><DATA>" + data + "</DATA></SUMAL>";
	}

	// SUMALAGENTVERIFICARE: the kept notice of a code
	private String verificare(Element root) {
		String err = checkUser(child(root, "VALIDARE_USER"), null);
		if (err != null)
			return eroare(err);
		String[] aviz = avize.get(text(root, "COD"));
		if (aviz == null)
			return eroare("Cod inexistent: " + text(root, "COD"));
		return "<SUMAL><AVS>" + escape(aviz[0]) + "</AVS><AVN>" + escape(aviz[1]) + "</AVN><DATA>" + aviz[2]
				+ "</DATA><VT>" + escape(aviz[3]) + "</VT></SUMAL>";
	}

	// null when the credentials are good and the user has rights (and the role, if one is asked)
	private String checkUser(Element validare, String role) {
		String[] user = validare == null ? null : users.get(text(validare, "USER"));
		if (user == null)
			return "UTILIZATOR INEXISTENT !";
		if (!user[0].equals(text(validare, "PSW")))
			return "PAROLA INCORECTA !";
		if (user[1].equals("N") || (role != null && !user[1].equals(role)))
			return "NU AVETI DREPTURI !";
		return null;
	}

	private static Element child(Element parent, String tag) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(tag))
				return (Element) nl.item(i);
		return null;
	}

	private static String text(Element parent, String tag) {
		Element e = child(parent, tag);
		return e == null ? null : e.getTextContent();
	}

	private static String eroare(String msg) {
		return "<EROARE>" + escape(msg) + "</EROARE>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
