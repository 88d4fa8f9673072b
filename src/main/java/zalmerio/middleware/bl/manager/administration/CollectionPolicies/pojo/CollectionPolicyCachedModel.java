/*
 * Pairs one detailed policy with its list of forwarders while an executer works on them under the
 * model's lock.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class CollectionPolicyCachedModel {
	
	private CollectionPolicyDetailed collectionPolicyDetailed;
	private List<Object> forwards=new ArrayList<Object>();

	public CollectionPolicyDetailed getCollectionPolicyDetailed() {
		return collectionPolicyDetailed;
	}
	public void setCollectionPolicyDetailed(CollectionPolicyDetailed collectionPolicyDetailed) {
		this.collectionPolicyDetailed = collectionPolicyDetailed;
	}
	public List<Object> getForwards() {
		return forwards;
	}
	public void setForwards(List<Object> forwards) {
		this.forwards = forwards;
	}
	/**
	 * Upserts by id. Every ForwarderModel entry with the same id as a ForwarderModel argument is
	 * replaced, and an argument with no match, including any non-ForwarderModel object, is
	 * appended. With entries a and b, adding b replaces b in place, while adding c gives a, b, c.
	 * A null list is replaced by a new one and the argument is added.
	 */
	public void addForwarder(Object forwarderObj) {
		boolean edit=false;
		if(forwards==null)
			forwards = new ArrayList<Object>();
		else {
			for (int i=0; i< forwards.size(); i++) {
				
				if(forwards.get(i) instanceof ForwarderModel && forwarderObj instanceof ForwarderModel){
					ForwarderModel model = (ForwarderModel)forwards.get(i) ;
					ForwarderModel addedModel = (ForwarderModel)forwarderObj;
					if (model.getId().equals(addedModel.getId())){
						forwards.set(i, addedModel); //replace existing
						edit=true;
					}
				}
			}
		}
		
		if(!edit)
			forwards.add(forwarderObj);
	}
	
}
