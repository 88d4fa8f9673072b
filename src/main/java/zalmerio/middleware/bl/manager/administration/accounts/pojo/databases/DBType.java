package zalmerio.middleware.bl.manager.administration.accounts.pojo.databases;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One database type that a database account can connect to, as the database types list names it:
 * its id and display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DBType {

	private String id;
	private String name;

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
}
