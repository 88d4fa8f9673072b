package zalmerio.logic.sources;

import java.util.Collection;
import java.util.HashMap;

/**
 * This class represents a data source in the zalmerio. 
 * the data source is responible for providing data into the platform from a specific source. 
 * it serves as a container for {@link ModelSampler} and {@link DataModelProducer}
 * 
 * <br>NOTE: This is an abstract class which means to be concrete a instance must binding to a physical/logical 
 * data source which has concrete manager.
 */
public abstract class DataSource implements Cloneable{
	
	 /**
	  * State codes are plain shorts that are not final; a source starts in NO_INIT_STATE.
	  */
	 public static short NO_INIT_STATE = 0;
	 public static short INIT_STATE    = 1;
	 public static short RUN_STATE     = 2;
	 public static short PAUSE_STATE   = 3;
	 public static short STOP_STATE    = 4;
	 public static short CLOSED_STATE  = 5;
	
	
	 protected String   name;
	 protected String   id;
	 protected String   type;
	 protected String   description;
	 
	 public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public abstract boolean initProducerssOnSource();
	 public abstract boolean initSamplersOnSource();
	 public abstract boolean registerProducersOnSource();
	 public abstract boolean registerSamplersOnSource();
	 
	 protected short state      = NO_INIT_STATE;
	 protected HashMap samplersMap  = new HashMap();
	 protected HashMap producersMap = new HashMap();
	 
	 /**
	  * Producers are keyed by id, so adding one with an id already present replaces the earlier
	  * one; null is ignored.
	  */
	 public void addProducer(DataModelProducer dmp){
		 if(dmp==null)
			 return;
		 producersMap.put(dmp.getId(),dmp);	 
		 
	 }
	 
	 /**
	  * Samplers are keyed by id, so adding one with an id already present replaces the earlier
	  * one; null is ignored.
	  */
	 public void addSampler(ModelSampler msp){
		 if(msp==null)
			 return;
		 samplersMap.put(msp.getId(),msp);	 
		 
	 }
	 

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


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public short getState() {
		return state;
	}


	public void setState(short state) {
		this.state = state;
	}
	
	public ModelSampler getDataSamplerById(String id){
		if(id == null)
			return null;
		return (ModelSampler)samplersMap.get(id);
	}

	public DataModelProducer getDataProducerById(String id){
		if(id == null)
			return null;
		return (DataModelProducer)producersMap.get(id);
	}

	/**
	 * Order follows the HashMap and is not defined.
	 */
	public ModelSampler[] getAllModelSamplers(){
		Collection col = samplersMap.values();
		return (ModelSampler[])col.toArray(new ModelSampler[col.size()]);
	}
	
	public DataModelProducer[] getAllModelProducers(){
		Collection col = producersMap.values();
		return (DataModelProducer[])col.toArray(new DataModelProducer[col.size()]);
	}

	
	 @Override
	 public  Object clone() throws CloneNotSupportedException {
         DataSource ds = (DataSource)super.clone();
         // the maps are copied so the clone can hold its own samplers and producers
         ds.samplersMap  = (HashMap)samplersMap.clone();
         ds.producersMap = (HashMap)producersMap.clone();
         return ds;
	 }

}
