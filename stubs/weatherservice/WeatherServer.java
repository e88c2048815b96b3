/*
 * Stand-in for the weather service, which can't be had: a small HTTP server on this machine.
 * GET /weather?lat=..&lon=.. answers, for a location within RADIUS_KM of a place it has weather
 * for, the URLs of that location's weather audio parts, served by itself under /audio/:
 *   {"lead": ".../audio/lead.wav", "forecast": ".../audio/forecast-PLACE.wav", "preRoll": ".../audio/preroll.wav"}
 * and for any other location 404 with {"error": "..."}. Each audio part is a short silent WAV.
 * Start it with: java -cp target/classes weatherservice.WeatherServer [port] (8765 by default).
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeatherServer {

	public static final double RADIUS_KM = 50;

	/** The places it has weather for: name, latitude, longitude. */
	private static final Map<String, double[]> PLACES = new LinkedHashMap<String, double[]>();

	static {
		PLACES.put("new-york", new double[] {40.7128, -74.0060});
		PLACES.put("london", new double[] {51.5074, -0.1278});
		PLACES.put("berlin", new double[] {52.5200, 13.4050});
	}

	private final HttpServer server;

	public WeatherServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/weather", this::weather);
		server.createContext("/audio/", exchange -> send(exchange, 200, "audio/wav", silentWav()));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void weather(HttpExchange exchange) throws IOException {
		double lat;
		double lon;
		try {
			Map<String, String> query = new LinkedHashMap<String, String>();
			for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			lat = Double.parseDouble(query.get("lat"));
			lon = Double.parseDouble(query.get("lon"));
		} catch (RuntimeException e) {
			sendJson(exchange, 400, "{\"error\": \"lat and lon are needed\"}");
			return;
		}
		String place = nearestPlace(lat, lon);
		if (place == null) {
			sendJson(exchange, 404, "{\"error\": \"No weather for this location\"}");
			return;
		}
		String base = "http://localhost:" + getPort() + "/audio/";
		sendJson(exchange, 200, "{\"lead\": \"" + base + "lead.wav\", \"forecast\": \"" + base + "forecast-" + place
			+ ".wav\", \"preRoll\": \"" + base + "preroll.wav\"}");
	}

	/** The nearest place within RADIUS_KM, by great-circle distance, or null. */
	static String nearestPlace(double lat, double lon) {
		String nearest = null;
		double best = RADIUS_KM;
		for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
			double dLat = Math.toRadians(place.getValue()[0] - lat);
			double dLon = Math.toRadians(place.getValue()[1] - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(place.getValue()[0])) * Math.pow(Math.sin(dLon / 2), 2);
			double km = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			if (km <= best) {
				best = km;
				nearest = place.getKey();
			}
		}
		return nearest;
	}

	/** Half a second of silence: 8 kHz, 16-bit mono PCM. */
	private static byte[] silentWav() {
		int samples = 4000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
		wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		wav.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		return wav.array();
	}

	private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		server.start();
		System.out.println("Weather stand-in server on http://localhost:" + server.getPort() + "/weather");
	}
}
