package com.calvetec.optimization.specialist.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the phone does, from its launcher intent, and plays the host's part that
 * Robolectric leaves out: creating the started service, delivering battery broadcasts and
 * launching a tab's activity from its tab intent.
 */
public class AppHarness {

	public static BatteryOptimizationSpecialistActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return (BatteryOptimizationSpecialistActivity) Robolectric.buildActivity(main, launcher).setup().get();
	}

	/** Creates and starts the service that the activity asked for. */
	public static MainService startService(Activity main) {
		Intent started = shadowOf(main).getNextStartedService();
		return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
	}

	/** A system battery broadcast, delivered: health good, 4100 mV, 31.0 ℃, Li-ion. */
	public static void battery(int level, int plugged, int status) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("plugged", plugged).putExtra("status", status)
				.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD).putExtra("voltage", 4100)
				.putExtra("temperature", 310).putExtra("technology", "Li-ion");
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		idle();
	}

	/** Launches the current tab's activity from its tab intent. */
	public static Activity currentTab(BatteryOptimizationSpecialistActivity main) throws Exception {
		return currentTabController(main).get();
	}

	/** The same, with the controller that later plays the host's part in closing it. */
	public static ActivityController<? extends Activity> currentTabController(BatteryOptimizationSpecialistActivity main)
			throws Exception {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getCurrentTabSpec();
		Intent intent = shadowOf(spec).getContentAsIntent();
		Class<? extends Activity> tab = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(tab, intent).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, for work that other threads post to it. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Points the JVM's HTTP proxy at a closed port on 127.0.0.1: every request fails at once. */
	public static void noServer() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		proxy(port);
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * A small HTTP server on 127.0.0.1 that the JVM's proxy setting points at, in place of the
	 * servers written in the code. It keeps each request's URL and answers by a part of the URL.
	 */
	public static class Server implements Closeable {
		public final List<URI> requests = new CopyOnWriteArrayList<URI>();
		private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
		private final HttpServer server;

		public Server() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestURI());
				String body = null;
				for (Map.Entry<String, String> answer : answers.entrySet())
					if (exchange.getRequestURI().toString().contains(answer.getKey()))
						body = answer.getValue();
				byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
				exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			});
			server.start();
			proxy(server.getAddress().getPort());
		}

		/** Answers every request whose URL contains urlPart with body. */
		public void answer(String urlPart, String body) {
			answers.put(urlPart, body);
		}

		/** The latest request whose URL contains urlPart, or null. */
		public URI request(String urlPart) {
			URI latest = null;
			for (URI uri : requests)
				if (uri.toString().contains(urlPart))
					latest = uri;
			return latest;
		}

		public void close() {
			server.stop(0);
		}
	}
}
