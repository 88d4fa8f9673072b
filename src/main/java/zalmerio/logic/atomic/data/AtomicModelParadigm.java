package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;

/**
 * main atomic model of paradigm, contains logic of creating of certain atomic model.
 */
public abstract class AtomicModelParadigm extends ModelParadigm{	
	
	/**
	* listeners of changes in atomic paradigms life cycle (creation, change, deletion),
	* shared by all paradigms.
	*/
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();	
	
	/**
	* type of paradigm
	*/
	protected String type;
	
	/**
	* build an atomic with derived type
	* @param data atomic data 
	* @param metaData metadata
	* @return created atomic model
	*/
	public abstract AtomicModel buildAtomic(Object data,AtomicMetaDataModel metaData);
	
	/**
	* build an atomic
	* @param data atomic data 
	* @param metaData metadata
	* @param dataRef reference to atomic data in string representation
	* @return created atomic model
	*/
	public abstract AtomicModel buildAtomicFromData(String data,String metaData,String dataRef);


	/**
	* build an atomic
	* @param dataRef reference to atomic data in string representation
	* @param metaData metadata
	* @return created atomic model
	*/
	
	public abstract AtomicModel buildAtomicFromDataRef(String dataRef,String metaData);

	/**
	* get type of paradigm
	* @return type of paradigm
	*/
	public String getType() {
		return type;
	}

	/**
	* set type of paradigm
	* @param type of paradigm
	*/
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	* set new info (update from other paradigm)
	* @param paradigm to update info from
	*/
	public void set(AtomicModelParadigm paradigm){
		AtomicModelParadigm oldParadigm = null;
		
		try {
			// The copy taken before setInfo lets listeners compare the old and new state; if
			// cloning fails the event is fired with null as the old paradigm.
			oldParadigm = (AtomicModelParadigm) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);	
	}

	/**
	* fire events of paradigm creation to all listeners
	*/
	public void fireParadigmCreated(){
		// Event codes are 1 for created, 2 for changed and 3 for deleted.
		listenersHandler.fireParadigmChanged(this,1,null);
	}

	/**
	* fire events of paradigm deleted to all listeners
	*/
	public void fireParadigmDeleted(){
		listenersHandler.fireParadigmChanged(this,3,null);
	}

	/**
	* fire events of paradigm changed to all listeners
	* @param oldParadigm paradigm prior to the change
	*/
	public void fireParadigmChanged(ModelParadigm oldParadigm){
		listenersHandler.fireParadigmChanged(this,2,oldParadigm);		
	}
	
	public static ParadigmLisenersHandler getListenersHandler() {
		return listenersHandler;
	}
	
}
