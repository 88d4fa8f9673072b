/*
 * Holds one result kind, folder, file or multifile, which stays null until setType runs.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

public class VerifyFileResult {

	public enum Type {
		folder, file, multifile
	}

	protected Type type;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
