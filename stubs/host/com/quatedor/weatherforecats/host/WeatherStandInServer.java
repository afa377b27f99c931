/*
 * Stand-in for the servers the data service calls, which can't be had here: the city finder
 * (city-find.asp), the weather data page (weather-data.asp) and the reverse geocoder
 * (geocoding/v1/reverse). It serves as a plain HTTP proxy on this machine: the app reaches it
 * through the JVM settings http.proxyHost / http.proxyPort, so no URL in the code changes.
 * Its answers are computed from the request, the clock and the data file stubs/weather-cities.txt.
 */
package com.quatedor.weatherforecats.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherStandInServer {
	public static final Path DATA_FILE = Path.of("stubs", "weather-cities.txt");

	static class City {
		String id, name, adminArea, country;
		double latitude, longitude;
		String[] now;
		final List<String[]> days = new ArrayList<>();
	}

	/** The URL of every request served, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<City> _cities = new ArrayList<>();
	private final Clock _clock;
	private HttpServer _server;

	public WeatherStandInServer(Path dataFile, Clock clock) throws IOException {
		_clock = clock;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("city")) {
				City c = new City();
				c.id = f[1];
				c.name = f[2];
				c.adminArea = f[3];
				c.country = f[4];
				c.latitude = Double.parseDouble(f[5]);
				c.longitude = Double.parseDouble(f[6]);
				_cities.add(c);
			} else if (f[0].equals("now")) {
				last().now = f;
			} else if (f[0].equals("day")) {
				last().days.add(f);
			}
		}
	}

	private City last() {
		return _cities.get(_cities.size() - 1);
	}

	/** Starts serving on a free port of this machine and points the JVM's HTTP proxy at it. */
	public WeatherStandInServer start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(_server.getAddress().getPort()));
		return this;
	}

	/** Stops serving; the proxy settings stay on this machine, so the app's requests fail here. */
	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		requests.add(uri.toString());
		Map<String, String> q = query(uri.getRawQuery());
		String path = uri.getPath();
		int status = 200;
		String body;
		try {
			if (path.endsWith("/city-find.asp")) {
				body = cityFind(nearest(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))));
			} else if (path.endsWith("/weather-data.asp")) {
				City c = byId(q.getOrDefault("location", "").replaceFirst("^cityId:", ""));
				if (c == null) {
					status = 404;
					body = "Unknown location";
				} else {
					body = weatherData(c);
				}
			} else if (path.endsWith("/geocoding/v1/reverse")) {
				String[] ll = q.get("location").split(",");
				body = reverseGeocode(q.getOrDefault("callback", "renderReverse"),
						nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
			} else {
				status = 404;
				body = "Not found";
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "Bad request: " + e;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private City byId(String id) {
		for (City c : _cities)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** The city nearest to the point, by great-circle distance. */
	City nearest(double lat, double lon) {
		City best = null;
		double bestDist = Double.MAX_VALUE;
		for (City c : _cities) {
			double dLat = Math.toRadians(c.latitude - lat), dLon = Math.toRadians(c.longitude - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
			double dist = Math.asin(Math.sqrt(a));
			if (dist < bestDist) {
				bestDist = dist;
				best = c;
			}
		}
		return best;
	}

	private String cityFind(City c) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database><citylist us=\"1\" intl=\"0\" extra_cities=\"0\">"
				+ "<location city=\"" + esc(c.name) + "\" adminArea=\"" + esc(c.adminArea) + "\" country=\"" + esc(c.country)
				+ "\" location=\"cityId:" + esc(c.id) + "\"/></citylist></adc_database>";
	}

	private String reverseGeocode(String callback, City c) {
		return callback + "({\"results\":[{\"locations\":[{\"adminArea5\":\"" + c.name + "\",\"adminArea4\":\""
				+ c.adminArea + "\",\"adminArea1\":\"" + c.country + "\"}]}]});";
	}

	/** The city's local solar time: UTC shifted by its longitude. */
	LocalDateTime localTime(City c) {
		return LocalDateTime.now(_clock.withZone(ZoneOffset.UTC)).plusSeconds(Math.round(c.longitude * 240));
	}

	private String weatherData(City c) {
		LocalDateTime local = localTime(c);
		boolean daylight = local.getHour() >= 6 && local.getHour() < 18;
		String detail = "http://alotdotcomandroid.accu-weather.com/widget/alotdotcomandroid/details.asp?location=cityId:" + c.id;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>");
		sb.append("<units><temp>F</temp></units>");
		sb.append("<local><city>").append(esc(c.name)).append("</city><cityId>").append(esc(c.id)).append("</cityId></local>");
		sb.append("<currentconditions daylight=\"").append(daylight).append("\">")
				.append("<url>").append(esc(detail)).append("</url>")
				.append("<observationtime>").append(local.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))).append("</observationtime>")
				.append("<temperature>").append(c.now[1]).append("</temperature>")
				.append("<weathertext>").append(esc(c.now[3])).append("</weathertext>")
				.append("<weathericon>").append(c.now[2]).append("</weathericon></currentconditions><forecast>");
		for (int i = 0; i < c.days.size(); i++) {
			String[] d = c.days.get(i);
			sb.append("<day number=\"").append(i + 1).append("\">")
					.append("<url>").append(esc(detail + "&day=" + (i + 1))).append("</url>")
					.append("<daycode>").append(local.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)).append("</daycode>")
					.append(half("daytime", "<weathericon>" + d[1] + "</weathericon>", d[2], d[3], d[4], d[5]))
					.append(half("nighttime", "", d[6], d[7], d[8], d[9]))
					.append("</day>");
		}
		return sb.append("</forecast></adc_database>").toString();
	}

	private static String half(String tag, String icon, String txtShort, String txtLong, String high, String low) {
		return "<" + tag + ">" + icon + "<txtshort>" + esc(txtShort) + "</txtshort><txtlong>" + esc(txtLong) + "</txtlong><hightemperature>" + high + "</hightemperature><lowtemperature>" + low + "</lowtemperature></" + tag + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
