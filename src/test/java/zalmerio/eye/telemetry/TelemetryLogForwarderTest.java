package zalmerio.eye.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;

/** J57: the telemetry log forwarder posts what reaches its logger to the HTTP listener as JSON. */
public class TelemetryLogForwarderTest {

	@Test
	public void eventsArePostedAsJsonToTheListener() throws Exception {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			got.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(in.readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		listener.start();
		TelemetryLogForwarder forwarder = null;
		try {
			String url = String.format(TelemetryLogForwarder.URL_PATTERN, "http://127.0.0.1:" + listener.getAddress().getPort(), "tok1");
			forwarder = new TelemetryLogForwarder(TelemetryLogForwarder.NAME, new URL(url), new Class<?>[] { OtlpJsonLoggingMetricExporter.class });
			forwarder.start();
			java.util.logging.Logger jul = java.util.logging.Logger.getLogger(OtlpJsonLoggingMetricExporter.class.getName());
			assertEquals(0, jul.getHandlers().length);
			assertFalse(jul.getUseParentHandlers());

			LogManager.getLogger(TelemetryLogForwarder.NAME).info("{\"name\":\"requests\",\"value\":5}");
			String request = got.poll(5, TimeUnit.SECONDS);
			assertNotNull(request);
			assertTrue(request, request.startsWith("POST /logeye/api/logger.jsp?token=tok1 "));
			assertTrue(request, request.contains("requests"));
			assertTrue(request, request.contains("\"level\""));
		} finally {
			if (forwarder != null) {
				forwarder.stop();
			}
			listener.stop(0);
		}
	}
}
