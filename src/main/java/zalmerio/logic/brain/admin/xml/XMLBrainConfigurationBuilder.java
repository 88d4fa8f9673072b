/*
 * Sets up and runs seven XML sub-builders that fill the brain configuration repository with
 * functions, actions, rules, routines, transactions, edges and data filters. setConfiguration or
 * initBuilders must run first: setConfiguration reads each sub-builder's settings from a named
 * child element, while initBuilders hands every sub-builder the same file path. loadConfiguration
 * then asks each created sub-builder to load into a repository, passing on an optional element and
 * atomic configuration manager.
 */
package zalmerio.logic.brain.admin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.BrainConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.edge.XMLEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFiltersBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionsBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRulesBuilder;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;

public class XMLBrainConfigurationBuilder extends BrainConfigurationBuilder{

	/**
	 * Each sub-builder field stays null until setConfiguration or initBuilders assigns it, and
	 * loadConfiguration and the getters see that null.
	 */
	protected XMLRoutinesParadigmBuilder routinesParadigmBuilder;
	protected XMLTransactionsParadigmBuilder transactionsParadigmBuilder;
	protected XMLEdgesParadigmBuilder edgesBuilder;
	protected XMLFunctionsBuilder functionsBuilder;
	protected XMLRulesBuilder rulesBuilder;
	protected XMLActionsBuilder actionsBuilder;
	protected XMLDataFiltersBuilder dataFiltersBuilder;
	
	public XMLBrainConfigurationBuilder() {
		
	}
	
	public Element getConfiguration(Document doc) {
		return null;
	}

	/**
	 * All seven sub-builders are created even when their element is missing, but only those with a
	 * matching child element get configured. For example, an actions builder without its element
	 * keeps a null file path and so loads nothing unless an element is passed.
	 */
	public void setConfiguration(Element elem) {
		Element e;
		functionsBuilder = new XMLFunctionsBuilder();
		e = XMLUtil.getFirstElementByTagName(elem, "FunctionsBuilder");
		if(e!=null)
			functionsBuilder.setConfiguration(e);
		
		actionsBuilder = new XMLActionsBuilder();
		e = XMLUtil.getFirstElementByTagName(elem, XMLActionsBuilder.ACTIONS_BUILDER_ELE);
		if(e!=null)
			actionsBuilder.setConfiguration(e);
		
		rulesBuilder = new XMLRulesBuilder();
		e = XMLUtil.getFirstElementByTagName(elem,"RulesBuilder");
		if(e!=null)
			rulesBuilder.setConfiguration(e);
		
		routinesParadigmBuilder = new XMLRoutinesParadigmBuilder();
		e = XMLUtil.getFirstElementByTagName(elem,"RoutinesBuilder");
		if(e!=null)
			routinesParadigmBuilder.setConfiguration(e);
		
		transactionsParadigmBuilder = new XMLTransactionsParadigmBuilder();
		e = XMLUtil.getFirstElementByTagName(elem,"TransactionsBuilder");
		if(e!=null)
			transactionsParadigmBuilder.setConfiguration(e);
		
		edgesBuilder = new XMLEdgesParadigmBuilder();
		e = XMLUtil.getFirstElementByTagName(elem,"EdgesBuilder");
		if(e!=null)
			edgesBuilder.setConfiguration(e);
		
		dataFiltersBuilder = new XMLDataFiltersBuilder();
		e = XMLUtil.getFirstElementByTagName(elem,"FiltersBuilder");
		if(e!=null)
			dataFiltersBuilder.setConfiguration(e);
		// Called only after every sub-builder field is assigned; initBuilders does not make this
		// call.
		updateConfigRepository();
	}

	/**
	 * Uses the repository returned by getRepository() and no element, so sub-builders load from
	 * their own configured sources.
	 */
	public void loadConfiguration(AtomicConfigurationManager atomicConfigManager) {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository,atomicConfigManager);
	}

	/**
	 * Same as above but passes a null atomic configuration manager, which reaches the transactions
	 * and data filters builders.
	 */
	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository,null);
	}
	
	public void loadConfiguration(BrainConfigurationRepository repository,AtomicConfigurationManager atomicConfigManager) {
		loadConfiguration(repository,atomicConfigManager,null);
	}

	/**
	 * Builders load in a fixed order that differs from the creation order in setConfiguration, and
	 * a null field is skipped. A non-null elem goes to every builder and, for the actions builder,
	 * takes priority over its file path.
	 */
	public void loadConfiguration(BrainConfigurationRepository repository,AtomicConfigurationManager atomicConfigManager,Element elem) {

		if(actionsBuilder!=null)
			actionsBuilder.loadConfiguration(repository,elem);
		
		if(rulesBuilder!=null)
			rulesBuilder.loadConfiguration(repository,elem);
		
		if(transactionsParadigmBuilder!=null)
			transactionsParadigmBuilder.loadConfiguration(repository,elem, atomicConfigManager);
		
		if(routinesParadigmBuilder!=null)
			routinesParadigmBuilder.loadConfiguration(repository,elem);
		
		if(functionsBuilder!=null)
			functionsBuilder.loadConfiguration(repository,elem);
		
		if(edgesBuilder!=null)
			edgesBuilder.loadConfiguration(repository, elem);
		
		if(dataFiltersBuilder!=null)
			dataFiltersBuilder.loadConfiguration(repository,atomicConfigManager, elem);

	}
	
	public void saveConfiguration() {
		
	}

	/**
	 * Returns null until setConfiguration or initBuilders has run; the other getters behave the
	 * same way.
	 */
	public BrainEdgeConfigBuilder getEdgesBuilder() {
		return edgesBuilder;
	}

	public BrainRoutineConfigBuilder getRoutinesBuilder() {
		return routinesParadigmBuilder;
	}

	public BrainTransactionConfigBuilder getTransactionsBuilder() {
		return transactionsParadigmBuilder;
	}
	
	public BrainDataFilterConfigBuilder getDataFiltersBuilder() {
		return dataFiltersBuilder;
	}
	
	/**
	 * Unlike setConfiguration, all seven sub-builders share one file path and
	 * updateConfigRepository is not called.
	 */
	public void initBuilders(String filePath,AtomicConfigurationManager atomicConfigManager) {
		functionsBuilder = new XMLFunctionsBuilder(filePath);
		actionsBuilder = new XMLActionsBuilder(filePath);
		rulesBuilder = new XMLRulesBuilder(filePath);
		routinesParadigmBuilder = new XMLRoutinesParadigmBuilder(filePath);
		transactionsParadigmBuilder = new XMLTransactionsParadigmBuilder(filePath);
		edgesBuilder = new XMLEdgesParadigmBuilder(filePath);
		dataFiltersBuilder = new XMLDataFiltersBuilder(filePath);		
	}
	
	public boolean reset() {
		return false;
	}
}
