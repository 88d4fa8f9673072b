/*
 * Builds one OpenTelemetry SDK per process and registers it globally. Its span, metric and log
 * exporters all write OTLP JSON through java.util.logging. It also offers helpers that get
 * tracers, counters, meters and batch callbacks from GlobalOpenTelemetry. instance() creates the
 * singleton lazily, and the constructor sets up the SDK only when TelemetryUtils reports telemetry
 * enabled. The helpers ask GlobalOpenTelemetry, not the built sdk, so they give exporting
 * instruments only after the constructor has called set. Otherwise they get whatever
 * GlobalOpenTelemetry supplies by default.
 */
package zalmerio.eye.telemetry;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableMeasurement;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.semconv.ResourceAttributes;

import java.util.concurrent.TimeUnit;

public class OpenTelemetryProvider {

    /**
     * Volatile is required by the double-checked locking in instance(), so that a thread reading a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile OpenTelemetryProvider instance = null;
    private MetricExporter metricExporter;

    /**
     * True once instance() has run, even when telemetry was disabled and no SDK was built;
     * TelemetryUtils.initTelemetry uses it to run its setup only once.
     */
    public static boolean initiated() {
        return instance != null;
    }


    public static OpenTelemetryProvider instance() {
        if (instance == null) {
            synchronized (OpenTelemetryProvider.class) {
                // Checked again under the lock so that two threads racing past the first check
                // construct only one provider, and so set the global SDK only once.
                if (instance == null) {
                    instance = new OpenTelemetryProvider();
                }
            }
        }
        return instance;
    }


    @SuppressWarnings("resource")
    private OpenTelemetryProvider() {

        // With telemetry disabled the instance still exists, but nothing is registered and
        // metricExporter stays null, which turns flush into a no-op.
        if (!TelemetryUtils.isTelemetryEnabled())
            return;

        // Build the SDK with JSON logging exporters for traces, metrics and logs and register it globally.
        final Resource resource =
                Resource.getDefault()
                        .merge(
                                Resource.create(
                                        Attributes.builder()
                                                .put(ResourceAttributes.SERVICE_NAME, "zalmerio")
                                                .put(ResourceAttributes.PROCESS_PID, ProcessHandle.current().pid()).build()));
        // DELTA temporality makes each export report only the change since the previous export,
        // not running totals.
        metricExporter = OtlpJsonLoggingMetricExporter.create(AggregationTemporality.DELTA);
        // Spans are exported one by one as each ends (SimpleSpanProcessor), metrics every 10
        // seconds by the periodic reader, and log records in batches.
        OpenTelemetrySdk sdk =
                OpenTelemetrySdk.builder()
                        .setTracerProvider(
                                SdkTracerProvider.builder()
                                        .addSpanProcessor(SimpleSpanProcessor.create(OtlpJsonLoggingSpanExporter.create()))
                                        .setResource(resource)
                                        .build())
                        .setMeterProvider(
                                SdkMeterProvider.builder()
                                        .registerMetricReader(
                                                PeriodicMetricReader.builder(metricExporter)
                                                        .setInterval(10L, TimeUnit.SECONDS)
                                                        .build())
                                        .build())
                        .setLoggerProvider(
                                SdkLoggerProvider.builder()
                                        .setResource(resource)
                                        .addLogRecordProcessor(
                                                BatchLogRecordProcessor.builder(OtlpJsonLoggingLogRecordExporter.create())
                                                        .build())
                                        .build())
                        .build();
        // GlobalOpenTelemetry accepts a single set call and rejects it if get was already used,
        // which is why construction is kept to one call per process.
        GlobalOpenTelemetry.set(sdk);
        // Closing the SDK at JVM exit shuts down its processors and readers, so records still
        // queued in the batch processor or periodic reader get exported.
        Runtime.getRuntime().addShutdownHook(new Thread(sdk::close));
    }

    public void flush() {
        // Pushes pending metric data out of the exporter on demand instead of waiting for the next
        // 10-second export.
        if (metricExporter != null)
            metricExporter.flush();
    }

    public Span createSpan(String scopeName, String spanName) {
        return GlobalOpenTelemetry.getTracer(scopeName).spanBuilder(spanName).startSpan();
    }

    public LongCounter createLongCounter(String scopeName, String counterName, String unit, String description) {
        return GlobalOpenTelemetry.getMeter(scopeName).counterBuilder(counterName).setUnit(unit).setDescription(description).build();
    }

    public Meter getMeter(String scopeName) {
        return GlobalOpenTelemetry.getMeter(scopeName);
    }

    /**
     * The callback runs on each metric collection and records values into the given observable
     * measurements in one pass.
     */
    public void batchCallback(String scopeName, Runnable callback, ObservableMeasurement observableMeasurement, ObservableMeasurement... additionalMeasurements) {
        GlobalOpenTelemetry.getMeter(scopeName).batchCallback(callback, observableMeasurement, additionalMeasurements);
    }

}
