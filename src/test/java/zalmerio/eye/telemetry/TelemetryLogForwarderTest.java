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

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;

/** The OTLP-JSON of the metric exporter reaches the HTTP listener through the telemetry log forwarder, one JSON event per data point. */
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
			assertEquals(1, jul.getHandlers().length);
			assertFalse(jul.getUseParentHandlers());

			SdkMeterProvider meters = SdkMeterProvider.builder()
					.registerMetricReader(PeriodicMetricReader.create(OtlpJsonLoggingMetricExporter.create())).build();
			meters.get("test.scope").counterBuilder("requests").build().add(5);
			meters.forceFlush().join(5, TimeUnit.SECONDS);
			String request = got.poll(5, TimeUnit.SECONDS);
			assertNotNull(request);
			assertTrue(request, request.startsWith("POST /logeye/api/logger.jsp?token=tok1 "));
			assertTrue(request, request.contains("\"loggerName\" : \"TelemetryLogForwarder\""));
			assertTrue(request, request.replace(" ", "").contains("\"metric\":\"requests\""));
			assertTrue(request, request.replace(" ", "").contains("\"scope\":\"test.scope\""));
			assertTrue(request, request.contains("\"level\""));
			meters.close();
		} finally {
			if (forwarder != null) {
				forwarder.stop();
			}
			listener.stop(0);
		}
	}
}
