/*
 * Simple monitor that supplies its type name, its handler class name and its logs handler class
 * name, all as plain strings.
 */
package zalmerio.eye.shredder.conf.query.monitor;

/**
 * The actual class to use for simple queries
 *
 *
 */
public class ShredderQuerySimpleMonitorInfo  extends ShredderQueryAbstractMonitorInfo{

	@Override
	public String getType() {
		return "SimpleMonitor";
	}
	
	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.monitor.ShredderQueryInfoSimpleMonitorsHandler";
	}
	
	@Override
	public String getLogsHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.monitor.ShredderQueryLogsSimpleMonitorsHandler";
	}
}
