/*
 * Connects the plugin ZalmeRioLogger interface to a single log4j logger, and prefixes each message
 * with the calling class, method and source position, which it reads from the stack. The
 * constructor sets a per-instance enable flag once from the plugins.service.log.enableOnly
 * property. That flag gates debug, info and log(), while error and warn always reach log4j and
 * depend only on its level.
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
		// An empty or missing property leaves the class enabled, and "none" in any case disables
		// it. Any other value is a comma list of substrings, which are not trimmed, and the class
		// is enabled only if its name contains one of them. For example, with "Foo,Bar",
		// x.FooReader is enabled and x.Baz is not.
		String enableOnlyClassess = Configuration.getInstance().getPropertiesManager().getProperty("plugins.service.log.enableOnly", "");
		if (StringUtil.isNotEmpty(enableOnlyClassess)){
			if (!enableOnlyClassess.equalsIgnoreCase("none")) {
				String[] arr = enableOnlyClassess.split(",");
				enable = false;
				for (String s : arr){
					if (className.indexOf(s) >= 0) {
						enable = true;
						return;
					}
				}
				return;
			}
			// Reached only for the value "none".
			enable = false;
		}
	}

	@Override
	public void debug(String message) {
		if (enable) {
			// Checking the level first avoids building the stack-trace prefix when debug output is
			// off.
			if(log.isDebugEnabled()){
				log.debug(getPrefix() + message);
			}
		}
	}

	@Override
	public void debug(String message, Throwable t) {
		if (enable) {
			if(log.isDebugEnabled()){
				log.debug(getPrefix() + message, t);
			}
		}
	}

	@Override
	public void error(String message, Throwable t) {
		// Errors ignore the enable flag.
		log.error(getPrefix() + message, t);
	}

	@Override
	public void error(String message) {
		log.error(getPrefix() + message);
	}

	@Override
	public void info(String message) {
		if (enable) {
			if(log.isInfoEnabled()){
				log.info(getPrefix() + message);
			}
		}
	}

	@Override
	public void info(String message, Throwable t) {
		if (enable) {
			if(log.isInfoEnabled()){
				log.info(getPrefix() + message, t);
			}
		}
	}

	@Override
	public void warn(String message) {
		log.warn(getPrefix() + message);
	}

	@Override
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

    protected String getPrefix(){
		// Frame 0 is getPrefix, frame 1 is the PluginLogger method that called it, and frame 2 is
		// that method's caller.
		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
		if (stackTraceElements != null && stackTraceElements.length > 2) {
			StackTraceElement element = stackTraceElements[2];

			// skip one more frame when called through another PluginLogger method
			if (element.getClassName().endsWith(".PluginLogger") && stackTraceElements.length > 3) {
				element = stackTraceElements[3];
			}

			StringBuilder builder = new StringBuilder();

			// The class name appears twice, once alone and once with the method name.
			builder.append("[").append(element.getClassName()).append("] ");

			builder.append("[").append(element.getClassName());
			builder.append(".").append(element.getMethodName()).append("(");

			// Frames that have no file name or no positive line number, such as classes built
			// without debug info, show "Unknown Source".
			if(element.getFileName() != null && element.getFileName().length() > 0
					&& element.getLineNumber() > 0) {
				builder.append(element.getFileName())
				.append(":").append(element.getLineNumber());
			} else {
				builder.append("Unknown Source");
			}

			builder.append(")] ");
			return builder.toString();
		}
		// messagePrefix is used only when the stack is too short to find a caller.
		return messagePrefix;
	}

	@Override
	public void log(String logLevel, String message) {
		// When enable is false even error is dropped here, unlike in the error methods. Levels
		// other than info, debug and error, such as warn, are silently ignored.
		if (enable) {
			if (logLevel != null) {
				if (logLevel.equalsIgnoreCase("info")) {
					this.info(message);
				} else if (logLevel.equalsIgnoreCase("debug")) {
					this.debug(message);
				} else if (logLevel.equalsIgnoreCase("error")) {
					this.error(message);
				}
			}
		}
	}

}
