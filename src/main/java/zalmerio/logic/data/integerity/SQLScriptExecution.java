/*
 * Base for Quartz jobs whose execute only delegates to the abstract runSqlScript, with a name that
 * callers can set and read.
 */
package zalmerio.logic.data.integerity;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Quartz job that runs an SQL script through runSqlScript().
 */
public abstract class SQLScriptExecution implements Job{
	Logger log = Logger.getLogger(SQLScriptExecution.class);
	protected String name;

	public void execute(JobExecutionContext context)  {
		runSqlScript();
	}

	public abstract void runSqlScript();

	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}
}
