package zalmerio.middleware.bl.manager.administration.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * Row model of an address book account in the administration accounts table: id, name,
 * description and the account type.
 */
public class Account extends PlainModel {

	private static final long serialVersionUID = 2684519730661082455L;

	private String type;

	public Account() {
	}

	public Account(String id, String name, String description, String type) {
		super(id, name, description);
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}
}
