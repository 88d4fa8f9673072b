/*
 * Sends data-flow log messages and stats to two log4j loggers, "portxlog" and "portxstat". Each
 * public method maps its LoggingLevel onto the matching log4j level through
 * isLogLevelEnabledForLogger, and the private log writes only when that level is enabled on the
 * chosen logger. The class holds no instance state, so close has nothing to release.
 */
package zalmerio.eye.data.dataflow.impl.context.logging;

import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowStat;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;

import org.apache.log4j.Logger;

public class DefaultDataFlowLoggingContext implements DataFlowLoggingContext {
    
    public static final Logger portxLog = Logger.getLogger("portxlog");
    public static final Logger portxStat = Logger.getLogger("portxstat");
    
    public static final LoggingLevel PORTXLOG_DEFAULT_LEVEL = LoggingLevel.ERROR;
    
    public static final LoggingLevel PORTXSTAT_DEFAULT_LEVEL = LoggingLevel.INFO;
    
    public void log(String message, LoggingLevel level, Throwable t) {
        // A null level falls back to ERROR.
        LoggingLevel chosenLevel = ((level != null) ? level : PORTXLOG_DEFAULT_LEVEL);
        log(portxLog, chosenLevel, message, t);
    }
    
    @Override
    public void stat(DataFlowStat obj) {
        // The message is "[source]" plus the source, then "[data]" plus the data object's string
        // form when that is not null. For example, source s1 with data {"a":1} gives
        // [source]s1[data]{"a":1}, and a null stat logs an empty message.
        StringBuilder messageBuilder = new StringBuilder();
        if(obj != null) {
            messageBuilder.append("[source]");
            messageBuilder.append(obj.getSource());
            if(obj.getDataObj() != null) {
                messageBuilder.append("[data]");
                messageBuilder.append(obj.getDataObj());
            }
        }
        
        // A null stat, or a stat without a level, is logged at INFO.
        LoggingLevel chosenLevel = ((obj == null || obj.getLevel() == null) ? PORTXSTAT_DEFAULT_LEVEL : obj.getLevel());
        log(portxStat, chosenLevel, messageBuilder.toString(), null);
    }
    
    public boolean isLogEnabled(LoggingLevel level) {
        return isLogLevelEnabledForLogger(portxLog, level);
    }
    
    public boolean isStatLogEnabled(LoggingLevel level) {
        return isLogLevelEnabledForLogger(portxStat, level);
    }
    
    public void close() {
        
    }
    
    /**
     * DEBUG, INFO, WARN and ERROR map to log4j's enabled checks. Any other constant reports
     * disabled, so messages at that level are dropped.
     */
    private boolean isLogLevelEnabledForLogger(Logger logger, LoggingLevel level) {
        switch (level) {
        case DEBUG: {
            return logger.isDebugEnabled();
        } 
        case INFO: {
            return logger.isInfoEnabled();
        }
        case WARN: {
            return logger.isWarnEnabled();
        } 
        case ERROR: {
            return logger.isErrorEnabled();
        }
        default: {
            return false;
        }
        }
    }
    
    private void log(Logger logger, LoggingLevel level, String message, Throwable t) {
        if(isLogLevelEnabledForLogger(logger, level)) {
            switch (level) {
            case DEBUG: {
                logger.debug(message, t);
                break;
            }
            case INFO: {
                logger.info(message, t);
                break;
            }
            case WARN: {
                logger.warn(message, t);
                break;
            }
            case ERROR: {
                logger.error(message, t);
                break;
            }
            default: {
                break;
            }
            }
        }
    }

}
