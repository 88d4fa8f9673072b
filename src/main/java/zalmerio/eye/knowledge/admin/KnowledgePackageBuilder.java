/*
 * Finds a knowledge package, and `init()` wraps it in its own one-package configuration,
 * repository set and syntax adapter factory, then preselects the first syntax configuration and
 * the first repository. The selected syntax configuration can be read as XML text, replaced from
 * an XML string, or written back to its configuration file. `testExample` sends the stored example
 * text through an adapter from the same factory. `init` must run after a package is set, because
 * the listing, selection and test methods depend on the objects it creates.
 */
package zalmerio.eye.knowledge.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeAdapterInfo;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeConfiguration;
import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeDataAdapter;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.KnowledgeRepositories;
import zalmerio.eye.knowledge.repository.KnowledgeRepository;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.knowledge.syntax.SyntaxConfiguration;
import zalmerio.eye.knowledge.syntax.SyntaxKnowledgeAdapterFactory;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds an editable view of a KnowledgePackage: its own configuration,
 * its own set of repositories and a syntax factory for testing rules.
 *
 */
public class KnowledgePackageBuilder {

	public static final String KNOWLEDGE_BUILDER_ATT = "KnowledgeBuilder";
	
	/**
	 * Stays null until a constructor or the setter supplies a package; `init` does nothing while
	 * it is null.
	 */
	protected KnowledgePackage knowledgePackage = null;
	
	protected SyntaxKnowledgeAdapterFactory syntaxFactory;  // used to test knowledge rules
	protected KnowledgeConfiguration config;
	protected KnowledgeRepositories repositories;
	
	/**
	 * `init` sets this to the first syntax configuration, and `getSyntaxConfigTextByKey` can
	 * change it. The no-argument save, update and text methods act on it.
	 */
	protected SyntaxConfiguration selectedSyntaxConfig;
	
	/**
	 * `init` sets this to the alphabetically first repository, or to null when there are none.
	 */
	protected KnowledgeRepository selectedRepository;
	protected RepFilterAdmin repFilter;
	/**
	 * Starts empty, so `testExample` returns an empty array until example text is set.
	 */
	protected String example = "";
	
	public KnowledgePackageBuilder(){}
	/**
	 * Searches the engine's global configuration for a package whose id matches, ignoring case,
	 * and keeps the first match. With no configuration, no packages or no match, the package stays
	 * null and a later `init` does nothing.
	 */
	public KnowledgePackageBuilder(String packageId){
		KnowledgeEngine eng = KnowledgeEngine.getInstance();
		KnowledgeConfiguration conf =  eng.getKnowledgeConfig();
		KnowledgePackage[] kpArr = null;
		if (conf != null){
			kpArr = conf.getPackages();
			if (kpArr != null){
				for(int i=0;i<kpArr.length;i++){
					if (kpArr[i].getId().equalsIgnoreCase(packageId)){
						this.setKnowledgePackage(kpArr[i]);
						break;
					}
				}
			}
		}
	}
	public KnowledgePackageBuilder(KnowledgePackage knowledgePackage){
		this.setKnowledgePackage(knowledgePackage);
	}
	
	/**
	 * Each call builds new `config`, `repositories` and `syntaxFactory` objects for this package
	 * alone and replaces whatever the earlier ones held.
	 */
	public void init(){
		if (knowledgePackage != null){
			config = new KnowledgeConfiguration();
			// The configuration holds just this one package, and it is the configuration given to
			// the syntax factory below.
			config.setPackages(new KnowledgePackage[]{knowledgePackage});
			
			repositories = new KnowledgeRepositories();
			repositories.initRepositories(knowledgePackage);
			
			KnowledgeAdapterInfo syntaxInfo = new KnowledgeAdapterInfo();
			syntaxInfo.setId("syntax");
			syntaxInfo.setType("syntax");
			syntaxInfo.setName("syntax");
			syntaxInfo.setDescription("Get knowledge use a language syntax");
			
			syntaxFactory = new SyntaxKnowledgeAdapterFactory();
			syntaxFactory.setKnowledgeConfig(config);
			syntaxFactory.setInfo(syntaxInfo);
			// `getAllSyntaxConfigs` reads from this factory, so the factory has to be created and
			// initialised before the selection step that follows.
			syntaxFactory.init();
			
			// Selects the first configuration in the order the factory returns. With none, the
			// selection is set to null, so a selection left from an earlier package does not
			// survive.
			SyntaxConfiguration[] cfgArr = this.getAllSyntaxConfigs();
			if ((cfgArr != null) && (cfgArr.length > 0)){
				this.setSelectedSyntaxConfig(cfgArr[0]);
			}else{
				this.setSelectedSyntaxConfig(null);
			}
			
			// `getAllRepositories` sorts by name, so the selection is the alphabetically first
			// repository; for example, names "beta" and "alpha" select "alpha".
			KnowledgeRepository[] repArr = this.getAllRepositories();
			if ((repArr != null) && (repArr.length > 0)){
				this.setSelectedRepository(repArr[0]);
			}else{
				this.setSelectedRepository(null);
			}
			
		}
	}

	/**
	 * Does nothing until `init` has created the factory.
	 */
	public void updateSyntaxFactory(){
		if (syntaxFactory != null){
			syntaxFactory.createInventory();
			syntaxFactory.updateHandlers();
			syntaxFactory.initHandlers();
		}
	}
	
	public KnowledgePackage getKnowledgePackage() {
		return knowledgePackage;
	}
	public void setKnowledgePackage(KnowledgePackage knowledgePackage) {
		this.knowledgePackage = knowledgePackage;
	}
	
	
	public KnowledgeConfiguration getConfig() {
		return config;
	}
	public void setConfig(KnowledgeConfiguration config) {
		this.config = config;
	}
	
	public String getExample() {
		return example;
	}
	public void setExample(String example) {
		this.example = example;
	}
	public KnowledgeRepositories getRepositories() {
		return repositories;
	}
	public void setRepositories(KnowledgeRepositories repositories) {
		this.repositories = repositories;
	}
	
	
	
	public SyntaxKnowledgeAdapterFactory getSyntaxFactory() {
		return syntaxFactory;
	}
	public void setSyntaxFactory(SyntaxKnowledgeAdapterFactory syntaxFactory) {
		this.syntaxFactory = syntaxFactory;
	}


	/**
	 * Copies the repository map's values into an array and sorts it with `RepositoryComparator`.
	 * Before `init` the result is an empty array rather than null; sorting is skipped for zero or
	 * one entries.
	 */
	public KnowledgeRepository[] getAllRepositories(){
		KnowledgeRepository[] result;
		ArrayList list = new ArrayList();
		if (repositories != null){
			list.addAll(repositories.getRepositories().values());
		}
		result = (KnowledgeRepository[])list.toArray(new KnowledgeRepository[list.size()]);
		if (result.length > 1){
			Arrays.sort(result,new RepositoryComparator());
		}
		return result;
	}
	
	/**
	 * Returns the repository's results sorted by name and cut to the first `max` entries, where -1
	 * means no limit. For example, 5 results with max 3 give the first three names, max 10 returns
	 * all 5, and max 0 gives an empty array. A null repository yields an empty array.
	 */
	public RepositoryResult[] getRepositoryResults(KnowledgeRepository rep,int max){
		RepositoryResult[] result = new RepositoryResult[0];
		
		if (rep != null){
			Map map = rep.getRepository();
			Collection col = map.values();
			result = (RepositoryResult[]) col.toArray(new RepositoryResult[col.size()]);
			
			if (result.length > 1){
				Arrays.sort(result,new RepositoryResultComparator());
			}
			if (max != -1 && max < result.length){
				RepositoryResult[] newResult = new RepositoryResult[max];
				System.arraycopy(result, 0, newResult, 0, max);
				return newResult;
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty array, not null, while there is no factory, so callers can loop over the
	 * result directly.
	 */
	public SyntaxConfiguration[] getAllSyntaxConfigs() {
		if (syntaxFactory != null){
			return syntaxFactory.getConfigs();
		}else{
			return new SyntaxConfiguration[]{};
		}
	}
	// get xml text for the given syntaxConfig key
	// If setSelected is true then this configuration become the selected configuration
	public String getSyntaxConfigTextByKey(String key,boolean setSelected){
		// A null or empty key gives empty text and leaves the selection unchanged.
		if ((key == null) || (key.length() == 0)){
			return "";
		}
		SyntaxConfiguration[] configs = getAllSyntaxConfigs();
		for(int i=0; i<configs.length;i++){
			// Keys are compared exactly, with case. The first match wins; with no match the method
			// returns empty text and the selection is unchanged.
			if (configs[i].getConfigKey().equals(key)){
				if (setSelected){
					this.setSelectedSyntaxConfig(configs[i]);
				}
				return this.getSelectedSyntaxConfigText(configs[i]);
			}
		}
		return "";
	}
    /**
     * Does nothing when no configuration is selected.
     */
    public void saveSyntaxConfig()throws Exception{
    	SyntaxConfiguration config = getSelectedSyntaxConfig();
    	if (config == null){
    		return;
    	}
    	saveSyntaxConfig(config);
    }
    /**
     * Serialises the configuration into a new DOM document and writes it to that configuration's
     * own file. If the configuration yields no element, nothing is written; exceptions from the
     * XML helpers propagate to the caller.
     */
    public void saveSyntaxConfig(SyntaxConfiguration config)throws Exception{
    	Document doc = XMLUtil.buildXml();
    	Element elem = config.getConfiguration(doc);
    	if (elem != null){
    		doc.appendChild(elem);
    		XMLUtil.saveXml(doc,config.getConfigFile());
    	}
    }
    public void updateSyntaxConfig(String xmlStr)throws Exception{
    	SyntaxConfiguration config = getSelectedSyntaxConfig();
    	if (config == null){
    		return;
    	}
    	this.updateSyntaxConfig(config, xmlStr);
    }
    /**
     * Unlike `getSyntaxConfigTextByKey`, this does not stop at the first match: every
     * configuration with the key gets the same XML, and the selection is not changed.
     */
    public void updateSyntaxConfig(String key, String xmlStr)throws Exception{
    	if ((key == null) || (key.length() == 0)){
    		return;
    	}
    	
		SyntaxConfiguration[] configs = this.getAllSyntaxConfigs();
		for(int i=0; i<configs.length;i++){
			if (configs[i].getConfigKey().equals(key)){
				this.updateSyntaxConfig(configs[i], xmlStr);
			}
		}
    }
    /**
     * Parses the string and hands the resulting element to the configuration; if parsing yields no
     * element, the configuration is left as it was.
     */
    public void updateSyntaxConfig(SyntaxConfiguration config,String xmlStr)throws Exception{
    	if (config == null){
    		return;
    	}
    	
    	Element elem = XMLUtil.parseString(xmlStr);
    	if (elem != null){
    		config.setConfiguration(elem);
    	}
    	
    }
    
    // get xml text for the given syntaxConfig object
	public String getSelectedSyntaxConfigText(){
		return this.getSelectedSyntaxConfigText(this.selectedSyntaxConfig);
	}
	/**
	 * Returns the configuration's XML as trimmed text. A null configuration, no element or any
	 * exception all give an empty string, so callers cannot tell a failure from an empty
	 * configuration.
	 */
	public String getSelectedSyntaxConfigText(SyntaxConfiguration conf){
		if (conf == null){
			return "";
		}
		try {
			Document doc = XMLUtil.buildXml();
			Element e = conf.getConfiguration(doc);
			String text = (e == null ? "" : XMLUtil.getXml(e, true));
			text = text.trim();
			return text;
		}catch (Exception e){
			return "";
		}
	}
    
    
	public SyntaxConfiguration getSelectedSyntaxConfig() {
		return selectedSyntaxConfig;
	}
	public void setSelectedSyntaxConfig(SyntaxConfiguration selectedSyntaxConfig) {
		this.selectedSyntaxConfig = selectedSyntaxConfig;
	}

	
	
	public KnowledgeRepository getSelectedRepository() {
		return selectedRepository;
	}
	public void setSelectedRepository(KnowledgeRepository selectedRepository) {
		this.selectedRepository = selectedRepository;
	}

	/**
	 * Orders repositories by name in case-sensitive natural string order, with a null repository
	 * or a null name placed before named ones.
	 */
	public class RepositoryComparator implements Comparator{

		public int compare(Object o1, Object o2) {
			if (o1 == o2){
				return 0;
			}
			String name1 = (o1 == null ? null : ((KnowledgeRepository)o1).getName());
			String name2 = (o2 == null ? null : ((KnowledgeRepository)o2).getName());
			
			if (name1 == null){
				return -1;
			}
			if (name2 == null){
				return 1;
			}
			return name1.compareTo(name2);
		}
		
	}

	/**
	 * Applies the same name ordering as `RepositoryComparator`, to repository results instead of
	 * repositories.
	 */
	public class RepositoryResultComparator implements Comparator{

		public int compare(Object o1, Object o2) {
			if (o1 == o2){
				return 0;
			}
			String name1 = (o1 == null ? null : ((RepositoryResult)o1).getName());
			String name2 = (o2 == null ? null : ((RepositoryResult)o2).getName());
			
			if (name1 == null){
				return -1;
			}
			if (name2 == null){
				return 1;
			}
			return name1.compareTo(name2);
		}
		
	}
	public RepFilterAdmin getRepFilter() {
		return repFilter;
	}
	public void setRepFilter(RepFilterAdmin repFilter) {
		this.repFilter = repFilter;
	}
	/**
	 * Builds a request of type "syntax" whose single data item carries the example text as its
	 * original data. It then asks the factory for an adapter, initialises the adapter with new
	 * shared data and the request, and processes that same item. An empty example, no adapter or
	 * no response each give an empty array.
	 */
	public KnowledgeResult[] testExample(){
		if ((example == null) || (example.length() == 0)){
			return new KnowledgeResult[0];
		}
		
		KnowledgeSharedData sharedData = new KnowledgeSharedData();
		KnowledgeDataRequest req = new KnowledgeDataRequest();
		req.setKnowledgeTypes(new String[]{"syntax"});
		KnowledgeRequestData data = new KnowledgeRequestData();
		data.setOrigData(example);
		req.addRequestData(data);
		
		// `syntaxFactory` is used here without a check, so `init` must already have run with a
		// package set.
		KnowledgeDataAdapter adapter = (KnowledgeDataAdapter)syntaxFactory.createKnowledgeAdapter(req);
		
		if (adapter == null){
			return new KnowledgeResult[0];
		}
		adapter.init(sharedData, req);
		KnowledgeAdapterResponse adapterResponse = adapter.processKnowledgeRequest(data);
		
		List results = (adapterResponse == null ? new ArrayList() : adapterResponse.getResults()); 
		
		return (KnowledgeResult[])results.toArray(new KnowledgeResult[results.size()]);
	}
	
}
