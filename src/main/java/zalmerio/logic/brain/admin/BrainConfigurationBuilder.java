/*
 * Defines the base for brain configuration loaders. Subclasses read configuration, optionally with
 * an AtomicConfigurationManager, and can save or reset it. They also expose four section builders
 * for transactions, routines, edges and data filters. updateConfigRepository copies whichever of
 * those builders are non-null into the shared BrainConfigurationRepository singleton, so a
 * subclass must create its builders before calling it.
 */
package zalmerio.logic.brain.admin;

import org.apache.log4j.Logger;

import zalmerio.config.XmlCofingFile;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;

public abstract class BrainConfigurationBuilder implements XmlCofingFile{
	protected Logger log = Logger.getLogger(getClass());
	public static final String BRAIN_CONF_ELE="BrainConfiguration";
	
	public static final String CLASS_KEY = "class";
	
	public abstract void loadConfiguration(AtomicConfigurationManager atomicConfigManager);
	public abstract void loadConfiguration();
	public abstract void saveConfiguration();
	
	/**
	 * A null builder is skipped, so a builder set in the repository earlier stays in place instead
	 * of being cleared.
	 */
	protected void updateConfigRepository() {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		BrainTransactionConfigBuilder tranBuilder = getTransactionsBuilder();
		if(tranBuilder!=null){
			rep.setTranConfigBuilder(tranBuilder);
		}
		BrainRoutineConfigBuilder routineBuilder = getRoutinesBuilder();
		if(routineBuilder!=null){
			rep.setRoutineConfigBuilder(routineBuilder);
		}
		BrainEdgeConfigBuilder edgeBuilder = getEdgesBuilder();
		if(edgeBuilder!=null){
			rep.setEdgeConfigBuilder(edgeBuilder);
		}
		BrainDataFilterConfigBuilder dataFilterBuilder = getDataFiltersBuilder();
		if(dataFilterBuilder!=null){
			rep.setDataFilterConfigBuilder(dataFilterBuilder);
		}
	}
	public abstract BrainTransactionConfigBuilder getTransactionsBuilder();
	public abstract BrainRoutineConfigBuilder getRoutinesBuilder();
	public abstract BrainEdgeConfigBuilder getEdgesBuilder();
	public abstract BrainDataFilterConfigBuilder getDataFiltersBuilder();
	/**
	 * The base implementation always reports no change; only an override can detect one.
	 */
	public boolean isConfigurationChanged() {
		return false;}
	public abstract boolean reset();
	}
