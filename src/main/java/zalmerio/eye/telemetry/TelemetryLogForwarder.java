/*
 * Connects the OTLP JSON exporters to an HTTP listener. start() first builds a JSON-layout
 * HttpAppender and attaches it to the log4j logger called name at the configured level. It then
 * puts one shared java.util.logging Handler on each given class's logger. Each record that handler
 * receives is parsed as JSON and expanded by MetricsConverter into nodes, and each node is logged
 * as an ObjectMessage, which the appender posts. setLevel only matters before start(), and stop()
 * needs start() to have run, because appender is created there.
 */
package zalmerio.eye.telemetry;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import lombok.NonNull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.AbstractLifeCycle;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.HttpAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.jul.DefaultLevelConverter;
import org.apache.logging.log4j.message.ObjectMessage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.telemetry.converters.MetricsConverter;

/**
 * Sends log4j events from a named logger to the listener URL as JSON over HTTP. The java.util.logging
 * records of the given logger classes (the OTLP-JSON exporters) go to that logger instead of their own
 * handlers: one event per metric data point and span event.
 */
public class TelemetryLogForwarder extends AbstractLifeCycle {

    /**
     * Used both as the log4j logger name and as the appender name when TelemetryUtils creates the
     * forwarder.
     */
    public static final  String NAME = "TelemetryLogForwarder";
    public static final String LISTENER_URL = "listenerUrl";
    /**
     * The first placeholder takes the base URL and the second the listener token, so base B and
     * token T give "B/logeye/api/logger.jsp?token=T".
     */
    public static final String URL_PATTERN = "%s/logeye/api/logger.jsp?token=%s";

    /**
     * Shared by all forwarded records: the converter maps java.util.logging levels to log4j
     * levels, and the mapper parses each record's JSON message.
     */
    static DefaultLevelConverter levelConverter = new DefaultLevelConverter();
    static ObjectMapper mapper = new ObjectMapper();
    @NonNull
    private String name;
    @NonNull
    private URL listenerUrl;
    @NonNull
    private Class<?>[] loggers;
    /**
     * Read only in start(), so a later setLevel does not change a logger that is already set up.
     */
    private Level level = Level.INFO;
    private HttpAppender appender = null;
    /** java.util.logging keeps its loggers weakly: held here so that they keep the forwarder. */
    private java.util.logging.Logger[] julLoggers;

    @Override
    public void start() {
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        Logger log4jLogger = loggerContext.getLogger(name);

        // Writing ObjectMessage payloads as JSON objects makes each converted node appear as a
        // nested object in the posted event rather than as an escaped string.
        JsonLayout layout =
                JsonLayout.newBuilder()
                        .setObjectMessageAsJsonObject(true)
                        .setConfiguration(configuration)
                        .build();
        // With exceptions not ignored, a failed HTTP post is thrown back out of the log call,
        // where publish catches it and reports it.
        appender =
                HttpAppender.newBuilder()
                        .setName(name)
                        .setLayout(layout)
                        .setConfiguration(configuration)
                        .setIgnoreExceptions(false)
                        .setUrl(listenerUrl)
                        .build();
        // The appender is started before it is attached so that it can accept events from the
        // first one logged.
        appender.start();
        log4jLogger.addAppender(appender);
        log4jLogger.setLevel(level);

        Handler forwarder = new Handler() {
            @Override
            public void publish(LogRecord record) {
                try {
                    // Each record's message must be one JSON document; every node the converter
                    // returns becomes its own log4j event at the record's mapped level.
                    for (JsonNode node : new MetricsConverter().convert(mapper.readTree(record.getMessage()))) {
                        log4jLogger.log(levelConverter.toLevel(record.getLevel()), new ObjectMessage(node));
                    }
                } catch (Exception e) {
                    // Any parse, conversion or send failure stops the loop at that node; nodes
                    // already logged for the record stay sent, and the failure goes to the
                    // handler's ErrorManager.
                    reportError(record.getMessage(), e, java.util.logging.ErrorManager.FORMAT_FAILURE);
                }
            }

            // Nothing is buffered in this handler, so flush and close have nothing to do; any
            // buffering happens in the appender.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Replace the handlers of these loggers by the forwarder and disable their parent handlers.
        julLoggers = new java.util.logging.Logger[loggers.length];
        // Each logger is looked up by its class's full name, and the forwarder becomes its only
        // handler.
        for (int i = 0; i < loggers.length; i++) {
            java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(loggers[i].getName());
            julLoggers[i] = julLogger;
            // Existing handlers are removed and parent handlers are turned off, so the exporter
            // JSON is not also printed by the console or root handlers.
            Arrays.stream(julLogger.getHandlers())
                    .forEach(julLogger::removeHandler);
            julLogger.addHandler(forwarder);
            julLogger.setUseParentHandlers(false);
        }

        // The lifecycle state becomes STARTED only after the appender and every handler are in
        // place.
        super.start();
    }

    @Override
    protected boolean stop(Future<?> future) {
        // Stops the appender made in start(); the java.util.logging handlers stay attached to
        // their loggers.
        appender.stop();

        return super.stop(future);
    }

    /**
     * Each argument is checked in turn and a null one throws NullPointerException before any field
     * is set.
     */
    public TelemetryLogForwarder(@NonNull String name, @NonNull URL listenerUrl, @NonNull Class<?>[] loggers) {
        if (name == null) {
            throw new NullPointerException("name is marked non-null but is null");
        } else if (listenerUrl == null) {
            throw new NullPointerException("listenerUrl is marked non-null but is null");
        } else if (loggers == null) {
            throw new NullPointerException("loggers is marked non-null but is null");
        } else {
            this.name = name;
            this.listenerUrl = listenerUrl;
            this.loggers = loggers;
        }
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
