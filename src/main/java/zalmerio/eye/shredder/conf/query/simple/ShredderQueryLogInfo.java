/*
 * Query over a single log, keyed by its log id and carrying a query optimizer. The optimizer is
 * left out of both Java serialization and Jackson JSON output.
 */
package zalmerio.eye.shredder.conf.query.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;

/**
 * Class to use for log info queries
 *
 *
 */
public class ShredderQueryLogInfo   extends ShredderQueryInfo {

	private static final long serialVersionUID = 6292316795965264777L;

	protected String logId = null;
	
	/**
	 * As a transient field, it is skipped by Java serialization and comes back null after
	 * deserialization.
	 */
	protected transient QueryOptimizer queryOptimizer = null;

	public ShredderQueryLogInfo() {
	}

	public ShredderQueryLogInfo(String logId) {
		this.logId = logId;
	}
	
	/**
	 * With the default constructor logId stays null, giving "Log-null".
	 */
	@Override
	public String getCurrentKey()
	{
		return "Log-" + logId;
	}

	public void appendKey(StringBuilder sb) {

	}

	/**
	 * Only the base shallow clone runs, so the copy shares this object's optimizer.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ShredderQueryLogInfo cloned = (ShredderQueryLogInfo) super.clone();
		return cloned;
	}

	@Override
	public String getType() {
		return "Log";
	}

	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryInfoLogEventsHandler";
	}

	public String getLogId() {
		return logId;
	}

	
	
	@JsonIgnore
	public QueryOptimizer getQueryOptimizer() {
		return queryOptimizer;
	}

	public void setQueryOptimizer(QueryOptimizer queryOptimizer) {
		this.queryOptimizer = queryOptimizer;
	}
	
}
