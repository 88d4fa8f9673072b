package zalmerio.middleware.bl.manager.administration.pojo;

/**
 * The task row model under this package; it is the tasks model
 * (zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel).
 */
public class TaskModel extends zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel {

	private static final long serialVersionUID = 1607362059213184791L;

	public TaskModel() {
		super();
	}

	public TaskModel(String id, String name, String description, String type, String mode, String status) {
		super(id, name, description, type, mode, status);
	}
}
