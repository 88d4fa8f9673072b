/*
 * Plugin-facing logger that writes to one log4j logger, prefixing each message with the calling
 * class, method and source line. A configuration property, read once at construction, can limit
 * debug and info output to chosen classes. error and warn always log.
 */
package zalmerio.eye.plugin.log;

import com.zalmerio.plugins.common.interfaces.ZalmeRioLogger;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class PluginLogger implements ZalmeRioLogger {
    private static final Logger log = Logger.getLogger(PluginLogger.class);

    private String className;
    private String messagePrefix;
    protected boolean enable = true;

    public PluginLogger(String className) {
        this.className = className;
        messagePrefix = "[Class: " + className + " ]";
        String enableOnlyClassess = Configuration.getInstance().getPropertiesManager()
                .getProperty("plugins.service.log.enableOnly", "");
        if (StringUtil.isNotEmpty(enableOnlyClassess)) {
            if (!enableOnlyClassess.equalsIgnoreCase("none")) {
                String[] filters = enableOnlyClassess.split(",");
                enable = false;
                for (String filter : filters) {
                    if (className.indexOf(filter) >= 0) {
                        enable = true;
                        break;
                    }
                }
            } else {
                enable = false;
            }
        }
    }

    public void debug(String message) {
        if (enable && log.isDebugEnabled()) {
            log.debug(getPrefix() + message);
        }
    }

    public void debug(String message, Throwable t) {
        if (enable && log.isDebugEnabled()) {
            log.debug(getPrefix() + message, t);
        }
    }

    @Override
    public void error(String message, Throwable t) {
        log.error(getPrefix() + message, t);
    }

    public void error(String message) {
        log.error(getPrefix() + message);
    }

    public void info(String message) {
        if (enable && log.isInfoEnabled()) {
            log.info(getPrefix() + message);
        }
    }

    public void info(String message, Throwable t) {
        if (enable && log.isInfoEnabled()) {
            log.info(getPrefix() + message, t);
        }
    }

    public void warn(String message) {
        log.warn(getPrefix() + message);
    }

    public void warn(String message, Throwable t) {
        log.warn(getPrefix() + message, t);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    protected String getPrefix() {

        StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
        // Index 0 is getPrefix and 1 is the public logging method, so 2 is normally the caller.
        // When the call came through log(), index 2 is PluginLogger itself and the real caller is
        // at 3. Example output: "[com.a.B] [com.a.B.run(B.java:42)] ".
        if (stackTraceElements != null && stackTraceElements.length > 2) {
            StackTraceElement element = stackTraceElements[2];
            if (element.getClassName().endsWith(".PluginLogger") && stackTraceElements.length > 3) {
                element = stackTraceElements[3];
            }
            StringBuilder builder = new StringBuilder();
            builder.append("[").append(element.getClassName()).append("] ");
            builder.append("[").append(element.getClassName()).append(".").append(element.getMethodName()).append("(");
            if (element.getFileName() != null && element.getFileName().length() > 0 && element.getLineNumber() > 0) {
                builder.append(element.getFileName()).append(":").append(element.getLineNumber());
            } else {
                builder.append("Unknown Source");
            }
            builder.append(")] ");
            return builder.toString();
        }
        // messagePrefix is used only when the stack is too short to name a caller.
        return messagePrefix;
    }

    public void log(String logLevel, String message) {
        // Here the enable flag also gates error. Levels other than info, debug and error, such as
        // "warn", are dropped.
        if (enable && logLevel != null) {
            if (logLevel.equalsIgnoreCase("info")) {
                info(message);
            } else if (logLevel.equalsIgnoreCase("debug")) {
                debug(message);
            } else if (logLevel.equalsIgnoreCase("error")) {
                error(message);
            }
        }
    }
}
