/*
 * Holds the knowledge packages, starting as an empty array, and looks them up by position or id.
 */
package zalmerio.eye.knowledge;

public class KnowledgeConfiguration {

	protected KnowledgePackage[] packages = new KnowledgePackage[0];

	public KnowledgePackage[] getPackages() {
		return packages;
	}

	public KnowledgePackage getFirstPackage() {
		return (packages == null || packages.length == 0) ? null : packages[0];
	}

	/**
	 * Linear scan returning the first package whose id equals the argument, or null when none
	 * matches or the array is null.
	 */
	public KnowledgePackage getPackageById(String id) {
		if (packages == null) {
			return null;
		}
		for (int i = 0; i < packages.length; i++) {
			if (packages[i].getId().equals(id)) {
				return packages[i];
			}
		}
		return null;
	}

	public void setPackages(KnowledgePackage[] packages) {
		this.packages = packages;
	}

}
