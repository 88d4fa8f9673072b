package zalmerio.common.assets;

/**
 * A basic implementations of an asset collection
 * 
 * 
 *
 * @param <A>
 */
public class AssetCollection<A extends Asset<?>> extends BasicAsset<AssetCollectionData<A>>
{
	/**
	 * A collection is a plain asset whose data holds the member list.
	 */
	private static final long serialVersionUID = -2773570684703330850L;

}
