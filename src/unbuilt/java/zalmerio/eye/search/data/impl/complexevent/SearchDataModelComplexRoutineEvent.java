/*
 * Represents a routine event node that carries a ComplexRoutineMetaInfo holding start and end
 * flags and a key; SearchDataModelComplexEvent.addNode reads those flags.
 */
package zalmerio.eye.search.data.impl.complexevent;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;

public class SearchDataModelComplexRoutineEvent extends SearchDataModelRoutineEvent {

	private static final long serialVersionUID = -2273991713849949819L;
	protected ComplexRoutineMetaInfo metaInfo   = null;
	
	public SearchDataModelComplexRoutineEvent() {
		metaInfo= new ComplexRoutineMetaInfo();
		
	}
	
	/**
	 * Unlike the no-argument constructor, this one leaves metaInfo null until setMetaInfo is
	 * called.
	 */
	public SearchDataModelComplexRoutineEvent(String nodeId) {
		super(nodeId);
	}
	

	public ComplexRoutineMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(ComplexRoutineMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public String toString(){
		
		String result= super.toString()+", is start event "+ metaInfo.isStartEvent+", is end event " +metaInfo.isEndEvent +", key :" +getMetaInfo().cepKey;
		
		return result;

	}
	

}
