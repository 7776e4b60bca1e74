// Stand-in sign-in services on loopback: the account consent page, the game-session service and the client's account-session service.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on 127.0.0.1 at a free port (or the one given):
 * <ul>
 * <li>{@code GET /oauth2/auth?…&redirect_uri=R&nonce=N&state=S}: the consent page, signed in at once as the given user;
 * answers 302 to {@code R#id_token=<JWT with the nonce>&state=S}</li>
 * <li>{@code POST /game-session/v1/sessions {"idToken":…}}: mints a session for an id_token this server issued</li>
 * <li>{@code GET /game-session/v2/accounts} with {@code Authorization: Bearer <sessionId>}: the user's characters</li>
 * <li>{@code GET /session}: the client's account session {@code {"uuid":…,"username":…}}</li>
 * </ul>
 * {@code main(port, user, character…)} runs it until killed.
 */
public class SignInServer implements AutoCloseable
{
	private final HttpServer http;
	private final String user;
	private final String[] characters;
	private final Set<String> idTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public SignInServer(int port, String user, String... characters) throws IOException
	{
		this.user = user;
		this.characters = characters;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		http.createContext("/oauth2/auth", this::consent);
		http.createContext("/game-session/v1/sessions", this::mintSession);
		http.createContext("/game-session/v2/accounts", this::accounts);
		http.createContext("/session", x -> send(x, 200, "{\"uuid\":\"" + UUID.randomUUID() + "\",\"username\":\"" + user + "\"}"));
		http.createContext("/", x -> send(x, 200, "sign-in stand-in"));
		http.start();
	}

	/** The base URL, {@code http://127.0.0.1:<port>}. */
	public String url()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@Override
	public void close()
	{
		http.stop(0);
	}

	private void consent(HttpExchange x) throws IOException
	{
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		String payload = "{\"sub\":\"" + user + "\",\"nonce\":\"" + q.getOrDefault("nonce", "") + "\"}";
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// The id_token's header says alg none and its third part is a fixed run of zero bytes
		// rather than a signature, unlike an OpenID Connect provider, which signs its ID tokens.
		// Its payload holds only sub and the nonce copied from the request, with none of the iss,
		// aud, exp or iat claims that OpenID Connect requires.
		String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
			+ b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(new byte[16]);
		idTokens.add(idToken);
		x.getResponseHeaders().add("Location", q.getOrDefault("redirect_uri", "http://localhost")
			+ "#id_token=" + idToken + "&state=" + q.getOrDefault("state", ""));
		send(x, 302, "");
	}

	private void mintSession(HttpExchange x) throws IOException
	{
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\"idToken\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		if (!"POST".equals(x.getRequestMethod()) || !m.find() || !idTokens.contains(m.group(1)))
		{
			send(x, 401, "{\"error\":\"invalid id_token\"}");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		send(x, 200, "{\"sessionId\":\"" + session + "\"}");
	}

	private void accounts(HttpExchange x) throws IOException
	{
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !sessions.contains(auth.replaceFirst("^Bearer ", "")))
		{
			send(x, 401, "{\"error\":\"no session\"}");
			return;
		}
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < characters.length; i++)
		{
			out.append(i == 0 ? "" : ",").append("{\"accountId\":\"").append(1000 + i)
				.append("\",\"displayName\":\"").append(characters[i]).append("\"}");
		}
		send(x, 200, out.append(']').toString());
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new ConcurrentHashMap<>();
		for (String part : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = part.indexOf('=');
			if (eq > 0)
			{
				q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void send(HttpExchange x, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "application/json");
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception
	{
		String[] chars = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[]{"Player"};
		SignInServer s = new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "player", chars);
		System.out.println("sign-in stand-in at " + s.url());
		Thread.currentThread().join();
	}
}
