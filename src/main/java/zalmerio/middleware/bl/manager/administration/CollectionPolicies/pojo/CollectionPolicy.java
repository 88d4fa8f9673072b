package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

/**
 * The collection policy model of the collection policies handler. It is the manager's
 * collection policy row model (zalmerio.middleware.bl.manager.administration.pojo.CollectionPolicy)
 * under this package, so the policies this handler builds are shown by the same views.
 */
public class CollectionPolicy extends zalmerio.middleware.bl.manager.administration.pojo.CollectionPolicy {

	private static final long serialVersionUID = 6190387525018846254L;

	public CollectionPolicy() {
		super();
	}

	public CollectionPolicy(String id, String name, String description) {
		super(id, name, description);
	}
}
