/*
 * Gathers the parts of a widgets view: its container, descriptive info fields, user context,
 * permissions and tasks. They come either through setters or by copying from an existing
 * WidgetsView. buildWidgetsView then writes them all into a WidgetsView and its WidgetsViewInfo.
 * The builder keeps the view it built, so later calls update and return that same object.
 */
package zalmerio.eye.site.widgets.view;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;

public class WidgetsViewBuilder {
	
	protected WidgetsViewContainer container = null;
	
	protected String type = "";
	protected String id = "";
	protected String name = "";
	protected String desc = "";
	protected String templateKey = "";
	/**
	 * Unlike the other text fields, owner, ownerDisplay and sources default to null rather than an
	 * empty string.
	 */
	protected String owner = null;
	protected String ownerDisplay = null;
	protected String sources = null;
	
	protected UserContext userContext;
	protected ModuleMemberPermissions permissions;
	
	protected WidgetsViewTasks tasks = new WidgetsViewTasks();
	
	/**
	 * Only buildWidgetsView sets this field; the copy constructor leaves it null, so building from
	 * a copied builder creates a new WidgetsView instead of changing the source view.
	 */
	protected WidgetsView widgetsView = null;
	
	public WidgetsViewBuilder() {
		super();
	}
	
	/**
	 * The widgetsView argument and its info must be non-null, or a NullPointerException is thrown.
	 */
	public WidgetsViewBuilder(WidgetsView widgetsView) {
		super();
		WidgetsViewInfo info = widgetsView.getWidgetsInfo();
		setContainer(widgetsView.getContainer());
		setType(info.getType());
		setId(info.getId());
		setName(info.getName());
		setDesc(info.getDesc());
		setTemplateKey(info.getTemplateKey());
		setOwner(info.getOwner());
		setOwnerDisplay(info.getOwnerDisplay());
		setSources(info.getSources());
		
		setUserContext(widgetsView.getUserContext());
		setPermissions(widgetsView.getPermissions());
		setTasks(widgetsView.getWidgetsViewTasks());
	}
	
	public WidgetsView buildWidgetsView() {
		// Because the built view is reused, a second call overwrites the fields of the object that
		// the first call returned.
		if (widgetsView == null) {
			widgetsView = new WidgetsView();
		}
		
		widgetsView.setContainer(getContainer());
		WidgetsViewInfo info = widgetsView.getWidgetsInfo();
		info.setType(getType());
		info.setId(getId());
		info.setName(getName());
		info.setDesc(getDesc());
		info.setTemplateKey(getTemplateKey());
		info.setOwner(getOwner());
		info.setOwnerDisplay(getOwnerDisplay());
		info.setSources(getSources());
		// The data generation interval is reset to "default" on every build, whatever the copied
		// view held.
		info.setDataGenerationInterval("default");
		
		widgetsView.setUserContext(getUserContext());
		widgetsView.setPermissions(getPermissions());
		
		// Tasks are handed over last; if setTasks(null) was called and addTask was not, the view
		// gets null tasks.
		widgetsView.setWidgetsViewTasks(getTasks());
		
		return widgetsView;
	}

	public WidgetsViewContainer getContainer() {
		return container;
	}

	public void setContainer(WidgetsViewContainer container) {
		this.container = container;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerDisplay() {
		return ownerDisplay;
	}

	public void setOwnerDisplay(String ownerDisplay) {
		this.ownerDisplay = ownerDisplay;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public ModuleMemberPermissions getPermissions() {
		return permissions;
	}

	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}

	public WidgetsViewTasks getTasks() {
		return tasks;
	}

	public void setTasks(WidgetsViewTasks tasks) {
		this.tasks = tasks;
	}

	public void addTask(WidgetsViewTask task) {
		// Recreates the task collection if setTasks(null) cleared it, so tasks can still be added
		// after that.
		if (tasks == null) {
			tasks = new WidgetsViewTasks();
		}
		tasks.addWidgetsViewTask(task);
	}
}
