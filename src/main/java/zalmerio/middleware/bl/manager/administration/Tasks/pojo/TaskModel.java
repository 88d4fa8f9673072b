package zalmerio.middleware.bl.manager.administration.Tasks.pojo;

import zalmerio.middleware.bl.commons.PlainModelType;

/**
 * Table row model of a task: id, name, description and type (the task type for display), with
 * its execution mode and current status text.
 */
public class TaskModel extends PlainModelType {

	private static final long serialVersionUID = -7754918366328450128L;

	protected String mode;
	protected String status;

	public TaskModel() {
		super();
	}

	public TaskModel(String id, String name, String description, String type, String mode, String status) {
		super(id, name, description, type);
		this.mode = mode;
		this.status = status;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
