/*
 * Models a group as two lists of users, members and admins, on top of ModelPermission, with add
 * and remove methods that change those lists in place.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import java.util.List;

import zalmerio.middleware.bl.manager.administration.Users.pojo.UserModel;

public class UserGroupModel extends ModelPermission {
	
	

	/**
	 * Both lists are null until setMemebers or setAdmins supplies one, so calling any add or
	 * remove method first throws NullPointerException.
	 */
	public void addMemeber(UserModel member) {
		members.add(member);
	}
	
	/**
	 * List.remove(Object) deletes only the first equal element, and a user not in the list is
	 * ignored.
	 */
	public void removeMember(UserModel membmer) {
		members.remove(membmer);
	}
	
	public void addAdmin(UserModel admin) {
		admins.add(admin);
	}
	
	public void removeAdmin(UserModel admin) {
		admins.remove(admin);
	}

	private static final long serialVersionUID = 1458282416203210946L;
	private List<UserModel> members;
	private List<UserModel> admins;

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
