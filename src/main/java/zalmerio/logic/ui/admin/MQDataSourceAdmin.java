/*
 * Reads and saves the MQ mapping and data source held by the first MQAtomicBuilderHandler
 * registered with the initiator's atomic configuration manager. Reads go through that handler.
 * Saves first persist through the first MQBuilderHandlerCreator and only then replace the
 * handler's in-memory object, so a save that throws leaves the handler's reference unchanged. When
 * no handler or creator is found, reads return null and saves do nothing without any error. The
 * public save methods are static synchronized, so they run one at a time on the class lock.
 */
package zalmerio.logic.ui.admin;

import zalmerio.logic.atomic.admin.handlers.BuilderHandlerCreator;
import zalmerio.logic.atomic.admin.handlers.MQBuilderHandlerCreator;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.MQAtomicBuilderHandler;
import zalmerio.logic.data.mapping.mq.MQConfiguration;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;
import zalmerio.logic.ui.conf.XpoLogicInitiator;

public class MQDataSourceAdmin {

	public static MQXMLLinearDataMapping getMQXMLLinearDataMapping (){
		
		MQAtomicBuilderHandler mqHandler = getMQAtomicBuilderHandler();
		if ( mqHandler != null ){
			MQXMLLinearDataMapping result = mqHandler.getDataMapping();
			
			// Unlike getMQDataSource, which returns the handler's own object, this returns
			// result.clone().
			if ( result != null ) return (MQXMLLinearDataMapping)result.clone();
		}
		
		return null;
	}

	public static MQDataSource getMQDataSource (){
		
		MQAtomicBuilderHandler mqHandler = getMQAtomicBuilderHandler();
		if ( mqHandler != null ){
			return mqHandler.getMqDataSource();
		}
		
		return null;
	}

	protected static MQAtomicBuilderHandler getMQAtomicBuilderHandler (){
		
		AtomicConfigurationManager conf = XpoLogicInitiator.getInstance().getAtomicConfigManager();
		
		// A missing configuration manager is treated the same as having no MQ handler.
		if ( conf == null ) return null;
		
		AtomicBuilderHandler[] handlers = conf.getBuilderHandlers();
		MQAtomicBuilderHandler mqHandler = null;
		// If several MQ handlers are registered, the first in array order wins.
		for ( int i = 0 ; i  < handlers.length; i++){
			if ( handlers[i] instanceof MQAtomicBuilderHandler){
				mqHandler = (MQAtomicBuilderHandler)handlers[i]; 
				break;
			}
		}
		
		return mqHandler;
	}
	
	protected static MQBuilderHandlerCreator getMQBuilderHandlerCreator (){
		
		// Unlike the handler lookup, this does not check for null and assumes the initiator's
		// config builder is present.
		BuilderHandlerCreator[] creators = XpoLogicInitiator.getInstance().getAtomicConfigBuilder().getCreators();
		MQBuilderHandlerCreator creator = null;
		for ( int i = 0 ; i  < creators.length; i++){
			if ( creators[i] instanceof MQBuilderHandlerCreator){
				creator = (MQBuilderHandlerCreator)creators[i]; 
				break;
			}
		}
		
		return creator;
	}
	
	public synchronized static void saveMQXMLLinearDataMapping(MQXMLLinearDataMapping mapping) throws Exception{
		
		MQAtomicBuilderHandler mqHandler = getMQAtomicBuilderHandler();
		if ( mqHandler != null ){
			MQBuilderHandlerCreator creator = getMQBuilderHandlerCreator();
			if ( creator != null ) {
				creator.save(mapping);
				// The mapping is set on the handler only after creator.save returns normally.
				mqHandler.setDataMapping(mapping);
			}
		}
	}
	
	public synchronized static void saveMQXMLLinearDataSource(MQConfiguration config) throws Exception{
		MQAtomicBuilderHandler mqHandler = getMQAtomicBuilderHandler();
		if ( mqHandler != null ){
			MQDataSource ds = mqHandler.getMqDataSource();
			if ( ds != null ){
				// The live data source is changed before saving, so it keeps the new configuration
				// even if the save then throws.
				ds.setMQConfiguration(config);
				saveMQXMLLinearDataSource(mqHandler, ds);
			}
		}
	}
	
	/**
	 * Saves a data source, not a mapping.
	 */
	public synchronized static void saveMQXMLLinearDataSource(MQDataSource ds) throws Exception{
		MQAtomicBuilderHandler mqHandler = getMQAtomicBuilderHandler();
		saveMQXMLLinearDataSource(mqHandler, ds);
	}

	/**
	 * Private helper shared by both data-source save paths; a null handler or missing creator
	 * makes it a no-op.
	 */
	private static void saveMQXMLLinearDataSource(
			MQAtomicBuilderHandler mqHandler,
			MQDataSource ds) throws Exception {
		if ( mqHandler != null ){
			MQBuilderHandlerCreator creator = getMQBuilderHandlerCreator();
			if ( creator != null ) {
				creator.save(ds);
				mqHandler.setMqDataSource(ds);
			}
		}
	}

}
