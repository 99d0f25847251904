package com.mirabex.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather service, a server. It serves the area between the given latitudes and
 * longitudes: GET /weather?lat=..&lon=.. answers the URLs of the lead, forecast and pre-roll audio
 * for that place as JSON, or an error for a place outside its area. It listens on this machine
 * only.
 */
public class WeatherServer {
	private final HttpServer server;
	private final double minLatitude, maxLatitude, minLongitude, maxLongitude;

	public WeatherServer(int port, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) throws IOException {
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/weather", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI().getQuery()).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(query).split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(params.get("lat"));
			longitude = Double.parseDouble(params.get("lon"));
		} catch (RuntimeException ex) {
			return "{\"error\":\"lat and lon are required\"}";
		}
		if (latitude < minLatitude || latitude > maxLatitude || longitude < minLongitude || longitude > maxLongitude) {
			return "{\"error\":\"No forecast for this location\"}";
		}
		String base = "http://localhost:" + server.getAddress().getPort() + "/audio/";
		String place = String.format(Locale.US, "%.2f_%.2f.mp3", latitude, longitude);
		return "{\"lead\":\"" + base + "lead/" + place + "\",\"forecast\":\"" + base + "forecast/" + place
				+ "\",\"preroll\":\"" + base + "preroll/" + place + "\"}";
	}
}
