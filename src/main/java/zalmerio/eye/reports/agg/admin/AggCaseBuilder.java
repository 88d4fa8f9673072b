/*
 * Holds one case definition together with its position index and an optional task. On init it
 * copies the task's status and display rules into itself. On update it stamps the definition's id
 * from the index, and createAggCaseTask then reuses or builds a task carrying that id and the
 * current rules. Call update before createAggCaseTask so the task gets the index-based id.
 */
package zalmerio.eye.reports.agg.admin;

public class AggCaseBuilder implements Cloneable{
	protected AggCaseDefinition caseDef;
	
	protected AggCaseTask task;
	protected AggCaseStatusRule statusRule;
	protected AggCaseDisplayRule displayRule;
	
	/**
	 * -1 marks an unassigned position, and update would then set the id to "-1".
	 */
	protected int index = -1;
	/**
	 * Becomes true after the first init even when no task was set, so a task attached later is
	 * never copied from.
	 */
	protected boolean isTaskInit = false;
	
	public AggCaseDefinition getCaseDef() {
		return caseDef;
	}
	
	public void setCaseDef(AggCaseDefinition caseDef) {
		this.caseDef = caseDef;
	}
	
	public void init(){
		if(!isTaskInit && task != null)
			initFormTask();
		isTaskInit = true;
	}
	
	protected void initFormTask(){
		setStatusRule(task.getStatusRule());
		setDisplayRule(task.getDisplayRule());
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Object.clone copies field references, so the copy shares caseDef, task and the rules; null
	 * is returned if cloning throws.
	 */
	public Object clone(){
		Object result = null;
		try{
			result = super.clone();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean update(){
		if(caseDef == null)
			return false;
		// createId turns the index into the id, so index 3 gives id "3".
		caseDef.setId(createId());
		return true;
	}
	
	protected String createId(){
		return String.valueOf(index);
	}
	
	public AggCaseTask createAggCaseTask(){
		// An existing task is reused and its rules are overwritten with this builder's, so getTask
		// returns the same object; caseDef must not be null here.
		AggCaseTask task = this.task != null ? this.task : createTask();
		task.setCaseId(caseDef.getId());
		task.setStatusRule(getStatusRule());
		task.setDisplayRule(getDisplayRule());
		return task;
	}
	
	protected AggCaseTask createTask(){
		return new AggCaseTask();
	}
	
	public AggCaseTask getTask() {
		return task;
	}

	public void setTask(AggCaseTask task) {
		this.task = task;
	}

	public AggCaseStatusRule getStatusRule() {
		return statusRule;
	}

	public void setStatusRule(AggCaseStatusRule statusRule) {
		this.statusRule = statusRule;
	}

	public AggCaseDisplayRule getDisplayRule() {
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule) {
		this.displayRule = displayRule;
	}
}
