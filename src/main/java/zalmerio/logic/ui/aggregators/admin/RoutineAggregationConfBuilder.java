/*
 * Reads and writes the XML element for one routine-level aggregation, adding the routine paradigm
 * id to the log aggregation settings that the parent builder handles. On read, the parent parses
 * first. Then an explicit routineParadigmId attribute is taken or, failing that, a
 * routineParadigmName is matched against the routine paradigms of the transaction paradigm set
 * beforehand. On write only the id is emitted, so an entry read by name is written back as an id.
 */
package zalmerio.logic.ui.aggregators.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * This class represents class - manager for conversation configuration document
 * 
 *
 */
public class RoutineAggregationConfBuilder extends LogAggregationConfBuilder{
	
	public static final String  ROUTINE_PARADIGM_ID = "routineParadigmId";
	public static final String  ROUTINE_PARADIGM_NAME = "routineParadigmName";
	
	/**
	 * Transaction paradigm that scopes the name lookup in setConfiguration; it must be set before
	 * that call, otherwise a routineParadigmName is ignored and the id stays null.
	 */
	protected String transactionParadigmId;
	
	public RoutineAggregationConfBuilder(){
	}
	
	public RoutineAggregationConfBuilder(LogAggregationConf logConf){
		super(logConf);
	}
	
	protected  AggregationConf createAggreagationConf(){
		return new RoutineAggregationConf();
	}
	
	/**
	 * Casts the inherited conf, so a conf of any other type throws ClassCastException here.
	 */
	protected RoutineAggregationConf  getRoutineAggreagationConf(){
		return (RoutineAggregationConf)conf;
	}
	
	@Override
	public void  setConfiguration(Element e){
		super.setConfiguration(e);
		RoutineAggregationConf routineConf = getRoutineAggreagationConf();
		routineConf.setRoutineParadigmId(XMLUtil.getAttribute(e,ROUTINE_PARADIGM_ID, null));
		if(routineConf.getRoutineParadigmId()==null){
			if(transactionParadigmId!=null){
				// resolve the routine paradigm id by its name within the transaction paradigm
				String routineName = XMLUtil.getAttribute(e,ROUTINE_PARADIGM_NAME, null);
				if(routineName!=null){
					RoutineParadigm[] paradigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(transactionParadigmId);
					// The first case-insensitive match wins, e.g. the name "checkout" matches a
					// paradigm named "Checkout"; with no match the id stays null.
					for(int i=0; i<paradigms.length; i++){
						if(paradigms[i].getName().equalsIgnoreCase(routineName)){
							String id = paradigms[i].getId();
							routineConf.setRoutineParadigmId(id);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		RoutineAggregationConf routineConf = getRoutineAggreagationConf();
		if(routineConf!=null && routineConf.getRoutineParadigmId()!=null){
			elem.setAttribute(ROUTINE_PARADIGM_ID, routineConf.getRoutineParadigmId());
		}
		return elem;
	}

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}
}
