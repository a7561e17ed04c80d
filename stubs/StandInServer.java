/*
 * Stand-in for the radio sites the app calls (stations.example, ralrovio.com, streamcast.example,
 * partner-radio.example), not the real service. It serves HTTPS on 127.0.0.1:443 with the
 * self-signed stand-in.p12; the JVM reaches it by the names in the hosts file beside it. It answers
 * from stations.json: the station list (genre, favorites and search filters), status.json per port,
 * the favourites POST, pictures and a live 16-bit PCM WAV stream that never ends.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern STATUS = Pattern.compile("/users/(\\w+)/status\\.json");
    private static final String[] LIST_FIELDS = {"port", "title", "song", "icon", "live", "favorites", "mp3", "streamurl"};
    private static final String[] STATUS_FIELDS = {"port", "title", "song", "streamname", "favorites", "listeners", "logo", "img"};
    private static final int RATE = 8000;

    private static HttpsServer server;
    private static JSONArray stations;

    /** Starts the server once per JVM; a server already holding the port is taken as this one. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        stations = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/stations.json")), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyUp) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/stream/")) {
                stream(exchange);
                return;
            }
            if (path.endsWith(".png")) {
                reply(exchange, "image/png", Files.readAllBytes(Paths.get("stubs/picture.png")));
                return;
            }
            String body = null;
            Matcher status = STATUS.matcher(path);
            if (status.matches()) {
                JSONObject station = station(status.group(1));
                if (station != null) body = status(station).toString();
            } else if ("getradios".equals(query.get("act"))) {
                body = list(query).toString();
            } else if ("setfavorites".equals(query.get("act"))) {
                body = setFavorites(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                reply(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** genre= keeps that genre (empty: all), favorites= the listed ports, search= title or song text. */
    private static synchronized JSONArray list(Map<String, String> query) throws JSONException {
        String genre = query.getOrDefault("genre", "");
        String favorites = " " + query.getOrDefault("favorites", "") + " ";
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            boolean match;
            if (query.containsKey("search")) {
                match = (station.getString("title") + " " + station.getString("song")).toLowerCase(Locale.ROOT).contains(search);
            } else if (query.containsKey("favorites")) {
                match = favorites.matches(".*\\s" + station.getString("port") + "\\s.*");
            } else {
                match = genre.isEmpty() || genre.equals(station.getString("genre"));
            }
            if (match) result.put(copy(station, LIST_FIELDS));
        }
        return result;
    }

    private static synchronized JSONObject status(JSONObject station) throws JSONException {
        JSONObject status = copy(station, STATUS_FIELDS);
        JSONArray streams = new JSONArray();
        for (int i = 0; i < station.getJSONArray("streams").length(); i++) {
            JSONObject stream = new JSONObject(station.getJSONArray("streams").getJSONObject(i).toString());
            stream.put("url", station.getString("streamurl") + "?kbps=" + stream.getString("kbps"));
            streams.put(stream);
        }
        return status.put("streams", streams);
    }

    /** added=1 counts one more favourite for the port, an empty added= one less. */
    private static synchronized String setFavorites(Map<String, String> form) throws JSONException {
        JSONObject station = station(form.getOrDefault("port", ""));
        if (station == null) return null;
        int count = Integer.parseInt(station.getString("favorites")) + ("1".equals(form.get("added")) ? 1 : -1);
        station.put("favorites", String.valueOf(Math.max(0, count)));
        return new JSONObject().put("favorites", station.getString("favorites")).toString();
    }

    private static JSONObject station(String port) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("port").equals(port)) return stations.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject copy(JSONObject station, String[] fields) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String field : fields) copy.put(field, station.getString(field));
        return copy;
    }

    /** A WAV header with unknown length, then a 440 Hz tone for as long as the player reads, as fast as it reads. */
    private static void stream(HttpExchange exchange) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        ByteBuffer tone = ByteBuffer.allocate(RATE / 5).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; tone.hasRemaining(); n++) tone.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n / RATE)));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            while (true) {
                out.write(tone.array());
            }
        } catch (IOException playerGone) {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
