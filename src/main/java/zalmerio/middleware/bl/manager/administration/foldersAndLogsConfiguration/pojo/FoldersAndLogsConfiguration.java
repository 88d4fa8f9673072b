package zalmerio.middleware.bl.manager.administration.foldersAndLogsConfiguration.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.PlainModelType;

/**
 * A node of the folders and logs configuration tree; type is "Module" for folders or "Log" for
 * logs, and a folder holds its child nodes.
 */
public class FoldersAndLogsConfiguration extends PlainModelType {

	private static final long serialVersionUID = -3302710871544521077L;

	private List<FoldersAndLogsConfiguration> children = new ArrayList<FoldersAndLogsConfiguration>();

	public FoldersAndLogsConfiguration() {
		super();
	}

	public FoldersAndLogsConfiguration(String id, String name, String description, String type) {
		super(id, name, description, type);
	}

	public void addChild(FoldersAndLogsConfiguration folderOrLog) {
		if (this.children == null) {
			this.children = new ArrayList<FoldersAndLogsConfiguration>();
		}
		this.children.add(folderOrLog);
	}

	public List<FoldersAndLogsConfiguration> getChildren() {
		return children;
	}

	public void setChildren(List<FoldersAndLogsConfiguration> children) {
		this.children = children;
	}
}
