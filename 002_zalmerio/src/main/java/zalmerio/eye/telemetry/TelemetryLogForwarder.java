package zalmerio.eye.telemetry;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Future;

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

/**
 * Sends log4j events from a named logger to the listener URL as JSON over HTTP. It also strips the
 * java.util.logging handlers of the given logger classes.
 */
public class TelemetryLogForwarder extends AbstractLifeCycle {

    public static final  String NAME = "TelemetryLogForwarder";
    public static final String LISTENER_URL = "listenerUrl";
    /**
     * The first placeholder is the base URL and the second the listener token.
     */
    public static final String URL_PATTERN = "%s/logeye/api/logger.jsp?token=%s";

    static DefaultLevelConverter levelConverter = new DefaultLevelConverter();
    @NonNull
    private String name;
    @NonNull
    private URL listenerUrl;
    @NonNull
    private Class<?>[] loggers;
    private Level level = Level.INFO;
    private HttpAppender appender = null;

    @Override
    public void start() {
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        Logger log4jLogger = loggerContext.getLogger(name);

        JsonLayout layout =
                JsonLayout.newBuilder()
                        .setObjectMessageAsJsonObject(true)
                        .setConfiguration(configuration)
                        .build();
        appender =
                HttpAppender.newBuilder()
                        .setName(name)
                        .setLayout(layout)
                        .setConfiguration(configuration)
                        .setIgnoreExceptions(false)
                        .setUrl(listenerUrl)
                        .build();
        appender.start();
        log4jLogger.addAppender(appender);
        log4jLogger.setLevel(level);

        // Remove the handlers of these loggers and disable their parent handlers.
        for (Class<?> logger:loggers) {
            java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(logger.getName());
            Arrays.stream(julLogger.getHandlers())
                    .forEach(julLogger::removeHandler);
            julLogger.setUseParentHandlers(false);
        }

        super.start();
    }

    @Override
    protected boolean stop(Future<?> future) {
        // Throws NullPointerException if start() was never called, since appender is still null.
        appender.stop();

        return super.stop(future);
    }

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
