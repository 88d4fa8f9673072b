/*
 * Priority converter preset with log4j's five standard levels, from DEBUG up to FATAL; the second
 * constructor accepts any other ordered level list.
 */
package zalmerio.wizardsExt.log4j;

import zalmerio.eye.admin.converters.PriorityZalmerioConverter;

public class Log4jPriorityZalmerioConverter extends PriorityZalmerioConverter {
	
	protected static final String[] LOG4J_PRIORITIS = {
		 "DEBUG", "INFO", "WARN" , "ERROR", "FATAL"};
	
	public Log4jPriorityZalmerioConverter() {
		this(LOG4J_PRIORITIS);
	}
	
	public Log4jPriorityZalmerioConverter(String[] priorities) {
		super(priorities);
	}

}
