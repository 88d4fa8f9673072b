/*
 * Parses and writes the XML configuration of a transaction-level aggregation into a
 * TransactionAggregationConf. setConfiguration resolves identifiers first, accepting either an id
 * or a name for the transaction paradigm and the project. It then creates a SessionFilterManager
 * for that paradigm, lets the parent builder parse the shared settings, and reads the FiltersConf,
 * RoutinesConf, ExpressionConf and StatusRule sections. The filter manager exists only during that
 * call, so getFilterManager and name lookup in getDataFilterId see it only then. getConfiguration
 * does the reverse, handing routines to RoutineAggregationConfBuilder and writing ids rather than
 * names.
 */
package zalmerio.logic.ui.aggregators.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.filters.TransactionFilter;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

/**
 * This class represents class - manager for conversation configuration document
 * 
 *
 */
public class TransactionAggregationConfBuilder extends AggregationConfBuilder{
	
	public static final String  RESULT_SET_ID = "resultSetId";
	public static final String  PROJECT_ID = "projectId";
	public static final String  PROJECT_NAME = "projectName";
	public static final String  TRAN_PARADIGM_ID = "tranParadigmId";
	public static final String  TRAN_PARADIGM_NAME = "tranParadigmName";
	public static final String  FILTERS_CONF = "FiltersConf";
	public static final String  FILTER = "Filter";
	public static final String  STATUS_RULE = "StatusRule";
	public static final String  ROUTINES_CONF = "RoutinesConf";
	public static final String  ROUTINE_DATA_CONF = "RoutineDataConf";
	public static final String  EXPRESSION_CONF = "ExpressionConf";
	
	/**
	 * Non-null only while setConfiguration runs; outside that call getFilterManager returns null
	 * and filter names cannot be resolved.
	 */
	protected SessionFilterManager fman;
	
	public TransactionAggregationConfBuilder(){
	}
	
	public TransactionAggregationConfBuilder(AggregationConf conf){
		super(conf);
	}
	
	protected  AggregationConf createAggreagationConf(){
		return new TransactionAggregationConf();
	}
	
	protected TransactionAggregationConf  getTransactionAggreagationConf(){
		return (TransactionAggregationConf)conf;
	}
	
	@Override
	public void  setConfiguration(Element e){
		ConfigMgr.getInstance();
		TransactionAggregationConf tranConf = getTransactionAggreagationConf();
		
		tranConf.setDataSessionRuntimeId(XMLUtil.getAttribute(e,RESULT_SET_ID, null));

	
		// An explicit id wins; the name is looked up only when the id attribute is absent, and an
		// unknown name leaves the id null.
		tranConf.setTransactionParaigmId(XMLUtil.getAttribute(e,TRAN_PARADIGM_ID, null));
		if(tranConf.getTransactionParaigmId() == null){
			String tranName = XMLUtil.getAttribute(e,TRAN_PARADIGM_NAME, null);
		
			if(tranName != null){
				TransactionParadigm tranParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmByName(tranName);
				if(tranParadigm != null)
					tranConf.setTransactionParaigmId(tranParadigm.getId());
			}
		}
		
		// The same id-then-name rule applies to the project, here resolved through the data
		// session registry; the result is stored even when it is null.
		String projectId = XMLUtil.getAttribute(e,PROJECT_ID, null);
		if(projectId == null){
			String projectName = XMLUtil.getAttribute(e,PROJECT_NAME, null);
			if(projectName != null){
				DataSession ds = CtrlMgr.getInstance().getDataSessionByName(projectName);
				if(ds!=null)
					projectId = ds.getId();
			}
		}	
		tranConf.setProjectId(projectId);
		
		// filter manager is only needed while the configuration is being read
		fman = new SessionFilterManager(tranConf.getTransactionParaigmId(), true);
		
		// Runs after the filter manager exists, so any getFilterManager call during parent parsing
		// sees it. The paradigm id is also resolved by now, which the routine section below passes
		// on.
		super.setConfiguration(e);
		//FiltersConf
		Element elem = XMLUtil.getFirstElementByTagName(e, FILTERS_CONF);
		if(elem !=null)
			setFilters(elem);
		else
			tranConf.setFilters(false);
		//RoutinesConf
		elem = XMLUtil.getFirstElementByTagName(e, ROUTINES_CONF);
		if(elem !=null)
			setRoutinesDataConf(elem);
		else
			tranConf.setRoutinesData(false);
		//ExpressionConf
		elem = XMLUtil.getFirstElementByTagName(e, EXPRESSION_CONF);
		if(elem != null)
			setExpression(elem);
		else
			tranConf.setExpression(false);
		
		
		// Only the first Filter inside StatusRule is used; its class attribute names the
		// TransactionFilter implementation, which is created by reflection and then configured
		// from that same element.
		elem = XMLUtil.getFirstElementByTagName(e, STATUS_RULE);
		if(elem != null){
			elem = XMLUtil.getFirstElementByTagName(elem, FILTER);
			if(elem != null){
				String className = elem.getAttribute("class");
				if(className != null){
					TransactionFilter filter = (TransactionFilter)ClassResourceManager.createObject(className);
					if(filter != null){
						filter.setConfiguration(elem, null, null); 
						tranConf.setStatusFilter(filter);
					}
				}
			}
		}
		// Cleared at the end of parsing, so the manager is not kept after this call.
		fman = null;
	}

	@Override
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		
		TransactionAggregationConf tranConf = getTransactionAggreagationConf();
		if(tranConf != null){
			if(tranConf.getDataSessionRuntimeId() != null)
					elem.setAttribute(RESULT_SET_ID, tranConf.getDataSessionRuntimeId());
			// Written unconditionally, unlike the optional result set and project ids.
			elem.setAttribute(TRAN_PARADIGM_ID, tranConf.getTransactionParaigmId());
			if(tranConf.getProjectId() != null)
				elem.setAttribute(PROJECT_ID, tranConf.getProjectId());
			
			//filters
			updateFilters(tranConf, doc, elem);

			updateRoutines(tranConf, doc, elem);
			//ExpressionConf
			updateExpression(tranConf, doc, elem);
			// StatusRule is appended only when the filter yields an element, so an empty wrapper
			// is never emitted.
			if(tranConf.getStatusFilter() != null){
				Element e = doc.createElement(STATUS_RULE);
				Element statusElem= tranConf.getStatusFilter().getConfiguration(doc);
				if(statusElem != null){
					e.appendChild(statusElem);
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}
	
	/**
	 * Emits FiltersConf with one Filter id element per stored id; nothing is written for a null or
	 * empty array, so reading the output back sets isFilters false. Names that failed to resolve
	 * were stored as empty strings and come back out as id="".
	 */
	protected void updateFilters(TransactionAggregationConf tranConf, Document doc, Element rootElem){
		String[] filters = tranConf.getFilters();
		if(filters!= null && filters.length>0){
			Element e =  doc.createElement(FILTERS_CONF);
			for(int i=0; i<filters.length; i++){
				Element elem = doc.createElement(FILTER);
				elem.setAttribute("id", filters[i]);
				e.appendChild(elem);
			}
			rootElem.appendChild(e);
		}
	}

	/**
	 * Each routine conf is wrapped in a fresh builder only for writing; no transaction paradigm id
	 * is set because only the stored routine id is emitted.
	 */
	protected void updateRoutines(TransactionAggregationConf tranConf, Document doc, Element rootElem){
		RoutineAggregationConf[] routinesConf = tranConf.getRoutinesDataConf();
		RoutineAggregationConfBuilder routineBuilder = null;
		Element elem=null;
		if(routinesConf!= null && routinesConf.length>0){
			Element e =  doc.createElement(ROUTINES_CONF);
			for(int i=0; i<routinesConf.length; i++){
				routineBuilder = new RoutineAggregationConfBuilder(routinesConf[i]);
				elem = routineBuilder.getConfiguration(doc);
				if(elem != null)
					e.appendChild(elem);
			}
			rootElem.appendChild(e);
		}
	}

	/**
	 * The expression conf writes its own children into the ExpressionConf wrapper element.
	 */
	protected void updateExpression(TransactionAggregationConf tranConf, Document doc, Element rootElem){
		ExpressionAggConf conf = tranConf.getExpressionConf();
		if(conf!= null){
			Element e =  doc.createElement(EXPRESSION_CONF);
			conf.updateConfiguration(doc, e);
			rootElem.appendChild(e);
		}
	}

	
	/**
	 * Example: children with id="7" and with name="Main" that matches no collection give {"7", ""}
	 * and isFilters true; a FiltersConf with no Filter children sets the flag false and leaves the
	 * ids unchanged.
	 */
	protected void setFilters(Element e){
		Element elem = null;
		List list = XMLUtil.getChildsElementsByTagName(e, FILTER);
		String[] ids = new String[list.size()];
		for(int i=0; i<list.size(); i++){
			elem = (Element)list.get(i);
			ids[i] = getDataFilterId(elem);
		}
		if(ids.length>0){
			getTransactionAggreagationConf().setFilters(ids);
			getTransactionAggreagationConf().setFilters(true);
		}
		else
			getTransactionAggreagationConf().setFilters(false);
	}
	
	/**
	 * Unlike filters and routines, any ExpressionConf element sets the flag true, even one with no
	 * content.
	 */
	protected void setExpression(Element e){
		ExpressionAggConf conf = new ExpressionAggConf();
		conf.setConfiguration(e);
		getTransactionAggreagationConf().setExpression(true);
		getTransactionAggreagationConf().setExpressionConf(conf);
	}

	/**
	 * Each RoutineDataConf child is parsed by its own builder, which receives the transaction
	 * paradigm id before setConfiguration so routine names can be resolved.
	 */
	protected void setRoutinesDataConf(Element e){
		Element elem = null;
		List list = XMLUtil.getChildsElementsByTagName(e, ROUTINE_DATA_CONF);
		RoutineAggregationConf[] aggsConf = new RoutineAggregationConf[list.size()];
		for(int i=0; i<list.size(); i++){
			elem = (Element)list.get(i);
			RoutineAggregationConfBuilder builder = new RoutineAggregationConfBuilder();
			builder.setTransactionParadigmId(getTransactionAggreagationConf().getTransactionParaigmId());
			builder.setConfiguration(elem);
			aggsConf[i] = builder.getRoutineAggreagationConf();
		}
		if(aggsConf.length>0){
			getTransactionAggreagationConf().setRoutinesDataConf(aggsConf);
			getTransactionAggreagationConf().setRoutinesData(true);
		}
		else 
			getTransactionAggreagationConf().setRoutinesData(false);
	}
	
	/**
	 * Tries the id attribute first; otherwise the name is compared case-insensitively with the
	 * session filter collections and the id of the first match is returned. An unresolved entry
	 * yields an empty string, never null, so every slot of the ids array is filled.
	 */
	protected String getDataFilterId(Element e){
		String filterId = XMLUtil.getAttribute(e, "id", null);
		if(filterId == null){
			// fall back to looking up the filter collection by name
			String name = XMLUtil.getAttribute(e, "name", null);
			if(name != null && fman != null){
				List list = fman.getFilterCollections();
				FilterCollection fc = null;
				for(int i=0; i<list.size(); i++){
					fc = (FilterCollection)list.get(i);
					if(name.equalsIgnoreCase(fc.getName()))
						return fc.getId();
						
				}
			}
		}
		return filterId == null? "":filterId;
	}
	
	/**
	 * Builds an indexing from a single date column with the fixed pattern MM/dd/yyyy HH:mm:ss.
	 */
	protected Indexing getIndexing(){
		RecordMask mask = new RecordMask();
		DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
		MaskColumn[] cols ={
			dateMask
		};
		mask.setColumns(cols);
		return mask;
		
	}
	
	/**
	 * Returns the transient manager, which is null outside setConfiguration.
	 */
	protected FilterManager getFilterManager(){
		return fman;
	}

}
