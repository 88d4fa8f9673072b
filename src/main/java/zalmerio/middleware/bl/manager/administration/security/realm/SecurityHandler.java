/*
 * Converts realm user entities into RealmUserDetailed objects, copying only the name and display
 * name. A collection is mapped element by element, in iteration order, into a new list.
 */
package zalmerio.middleware.bl.manager.administration.security.realm;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;

public class SecurityHandler
{
	private final boolean detailed;

	public List<RealmUserDetailed> convertZalmerioUsers(@NotNull Collection<ZalmerioUser> zalmerioUsers)
	{
		// An empty collection gives an empty list.
		return zalmerioUsers.stream().map(this::convertZalmerioUser).collect(Collectors.toList());
	}

	public RealmUserDetailed convertZalmerioUser(@NonNull ZalmerioUser zalmerioUser)
	{
		RealmUserDetailed user =new RealmUserDetailed();
		user.setName(zalmerioUser.getName());
		user.setDisplayName(zalmerioUser.getDisplayName());
		return user;
	}

	public SecurityHandler(boolean detailed)
	{
		this.detailed = detailed;
	}
}
