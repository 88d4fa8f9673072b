/*
 * Accepts a String found among the object ids that the MetaDataManager returns for a metadata id
 * and object type. The ids are fetched once in the constructor, so later metadata changes are not
 * seen unless setRequestedIds replaces them. Equality and hash code depend only on that array's
 * contents.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import java.util.Arrays;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public class ObjectIdAppTagValidator implements ModelFilter {

	private String[] requestedIds;

	public ObjectIdAppTagValidator(String metadataId, String objectType) {
		super();
		this.requestedIds = getXplgObjectIdsByMetaDataAndType(metadataId, objectType);
	}

	@Override
	public boolean filter(Object dataFilter) {
		// A null id array, whether from the lookup or the setter, rejects every value.
		if (requestedIds == null) {
			return false;
		}
		if (dataFilter instanceof String) {
			String id = (String) dataFilter;
			for (String requestedId : requestedIds) {
				if (requestedId.equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	private String[] getXplgObjectIdsByMetaDataAndType(String id, String objectType) {
		MetaDataManager metaDataManager = SiteManagment.getInstance().getMetaDataMgr();
		return metaDataManager.getXplgObjectIdsByMetaDataAndType(id, objectType, false);
	}

	@Override
	public int hashCode() {
		// Yields 31 + Arrays.hashCode(requestedIds): an empty array gives 32 and a null array
		// gives 31. Replacing the ids changes the hash, so an instance held in a hash-based set
		// must not be changed while there.
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(requestedIds);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectIdAppTagValidator other = (ObjectIdAppTagValidator) obj;
		if (!Arrays.equals(requestedIds, other.requestedIds))
			return false;
		return true;
	}

	public String[] getRequestedIds() {
		return requestedIds;
	}

	public void setRequestedIds(String[] requestedIds) {
		this.requestedIds = requestedIds;
	}

	

}
