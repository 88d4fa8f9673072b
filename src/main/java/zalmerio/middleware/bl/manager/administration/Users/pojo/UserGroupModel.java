/*
 * A group permission model that can also hold lists of member and admin user models.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

import java.util.List;

public class UserGroupModel extends ModelPermission {

	private static final long serialVersionUID = 1458282416203210946L;
	/**
	 * Both lists start as null, so setMemebers or setAdmins must supply a list before the matching
	 * add or remove method is used.
	 */
	private List<UserModel> members;
	private List<UserModel> admins;

	public void addMemeber(UserModel member) {
		members.add(member);
	}

	public void removeMember(UserModel membmer) {
		members.remove(membmer);
	}

	public void addAdmin(UserModel admin) {
		admins.add(admin);
	}

	public void removeAdmin(UserModel admin) {
		admins.remove(admin);
	}

	public List<UserModel> getMemebers() {
		return members;
	}

	public void setMemebers(List<UserModel> members) {
		this.members = members;
	}

	public List<UserModel> getAdmins() {
		return admins;
	}

	public void setAdmins(List<UserModel> admins) {
		this.admins = admins;
	}

}
