package zalmerio.middleware.bl.manager.administration.about.pojo;

/**
 * One row of the patches history: the patch's version and build, when it was deployed and its
 * description.
 */
public class PatchHistory {

	private String version;
	private String build;
	private String deploymentDate;
	private String description;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getDeploymentDate() {
		return deploymentDate;
	}

	public void setDeploymentDate(String deploymentDate) {
		this.deploymentDate = deploymentDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
