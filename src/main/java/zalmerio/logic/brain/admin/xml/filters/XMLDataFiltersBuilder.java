/*
 * Loads filter collections for the brain configuration, either from an element passed in or from
 * an XML file named by the xmlFile attribute, and registers them with the repository's data filter
 * manager. Every Filters element is scanned. For each FilterDescriptor inside, the builder class
 * named in filterBuilderKey is created, a record mask is optionally cloned from the atomic
 * paradigm's browsing manager, and that builder turns the FilterCollection child into a
 * collection. setConfiguration must run before a file-based load because it supplies the path.
 * Save, update and delete write nothing; saving only assigns a missing id.
 */
package zalmerio.logic.brain.admin.xml.filters;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;

/**
 * The XMLDataFiltersBuilder is used to contain list of filters in the Brain
 * configuration. It has ability to read configuration descriptors and generate
 * a list of filters out of the descriptors
 * 
 */
public class XMLDataFiltersBuilder extends XMLConfigurationBuilder implements BrainDataFilterConfigBuilder {

	public static final String FILTERS_BUILDER_ELE = "FiltersBuilder";
	public static final String XML_FILE_ATT = "xmlFile";
	public static final String FILTERS_ELE = "Filters";

	/**
	 * When null, a load given no element finds no file and creates no filters.
	 */
	protected String filePath;

	/**
	 * Each three-argument loadConfiguration call sets this to the repository that receives the
	 * filters.
	 */
	BrainConfigurationRepository repository;
	private final static Logger log = Logger.getLogger(XMLDataFiltersBuilder.class);
	public XMLDataFiltersBuilder() {

	}

	public XMLDataFiltersBuilder(String filePath) {
		this();
		this.filePath = filePath;
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public void setConfiguration(Element elem) {
		filePath = elem.getAttribute(XML_FILE_ATT);
		// A blank or whitespace-only value, which is also what DOM returns for a missing
		// attribute, is stored as null so createFilters treats it as having no file.
		if (filePath != null && filePath.trim().length() == 0)
			filePath = null;

	}

	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		// With no AtomicConfigurationManager, no record masks are built, so every collection is
		// configured with a null mask.
		loadConfiguration(repository, null);

	}

	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager) {
		loadConfiguration(repository, atomicConfigManager, null);

	}

	public void loadConfiguration(BrainConfigurationRepository repository, AtomicConfigurationManager atomicConfigManager, Element elem) {

		this.repository = repository;

		HashSet set = createFilters(atomicConfigManager, elem);
		// A null set, meaning neither an element nor a file was available, adds nothing. HashSet
		// iteration order is undefined, so collections reach the manager in no fixed order.
		FilterCollection[] filters = set == null ? null : (FilterCollection[]) set.toArray(new FilterCollection[set.size()]);

		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				repository.getDataFilterManager().addFilterCollection(filters[i]);
			}
		}

	}

	public void saveConfiguration() {

	}

	public HashSet createFilters(AtomicConfigurationManager atomicConfigManager) {
		return createFilters(atomicConfigManager, null);

	}

	public HashSet createFilters(AtomicConfigurationManager atomicConfigManager, Element elem) {
		HashSet result = new HashSet();
		if (elem != null) {
			// getElementsByTagName searches all descendants, so Filters elements at any depth are
			// read. The file is not consulted when an element is given.
			NodeList nl = elem.getElementsByTagName(FILTERS_ELE);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				result.addAll(createFiltersFromElement(e, atomicConfigManager));
			}
			return result;
		} else {
			if (filePath != null) {
				// The file path is resolved under Configuration.ZALMERIO_ROOT_PATH.
				Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + filePath);
				Element docElem = doc.getDocumentElement();
				NodeList nl = docElem.getElementsByTagName(FILTERS_ELE);
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					result.addAll(createFiltersFromElement(e, atomicConfigManager));
				}
				return result;
			} else
				return null;
		}

	}

	public HashSet createFiltersFromElement(Element elem) {
		return createFiltersFromElement(elem, null);
	}

	
    /************** Filters Descriptor Syntax ************************************
     * <Filters>
     * 		<FilterDescriptor filterBuilderKey="" atomicParadigmId=""> <FilterCollection> </FilterDescriptor>
     * </Filters>
     ********************************************************************************/
	public HashSet createFiltersFromElement(Element elem, AtomicConfigurationManager atomicConfigManager) {
		HashSet set = new HashSet();
		List l = XMLUtil.getChildsElementsByTagName(elem, XMLDataFilterBuilder.FILTER_DESCRIPTOR_ELE);
		Element e = null;
		XMLDataFilterBuilder builder = null;
		
		String className = null;
		for (int i = 0; i < l.size(); i++) {
			e = (Element) l.get(i);
			className = e.getAttribute(XMLDataFilterBuilder.FILTER_BUILDER_KEY);

			if (className != null) {
				builder = (XMLDataFilterBuilder) ClassResourceManager.createObject(className);

				/*** Creating mask for atomic data filter, cloned from the atomic paradigm's browsing manager ***/
				RecordMask mask = null;
				String atomicParadigmId = e.getAttribute(XMLDataFilterBuilder.FILTER_ATOMIC_PARADIGM_ID_ATT);
				// A mask is built only when the descriptor names an atomic paradigm and a manager
				// was supplied. It also requires a ZalmeRioAtomicParadigm with a browsing manager;
				// otherwise the mask stays null. What is passed on is a clone, not the browsing
				// manager's own mask.
				if (atomicParadigmId != null && atomicParadigmId.length() > 0 && atomicConfigManager != null) {
					try {
						AtomicModelParadigm amp = atomicConfigManager.getParadigmById(String.valueOf(atomicParadigmId));
						if (amp instanceof ZalmeRioAtomicParadigm) {
							ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
							LogBrowsingManager atomicLbm = (LogBrowsingManager) xplgAtomicParadigm.getLbm();
							if (atomicLbm != null)
								mask = (RecordMask) atomicLbm.getRecordMask().clone();
						}
					} catch (Exception e1) {
						// A failed lookup or clone is logged, and the descriptor is still built
						// with a null mask.
						log.error("failed to create mask for atomic data filter", e1);
					}
				}

				// Only the FilterCollection child is passed on, so the collection takes its id and
				// name from that element, not from the descriptor. The mask is passed as the
				// Indexing argument.
				Element filterColElem=XMLUtil.getElementByTagName(e, "FilterCollection");
				// Collections that are equal under FilterCollection's equals are stored only once
				// in the set.
				set.add(builder.createTransactionFilterFromDescriptor(filterColElem, mask));
			}
		}

		return set;
	}

	@Override
	public String saveTransactionFilter(FilterCollection fc) {
		// Only a null or empty id is replaced, by a generated one with the prefix "tranFiletr".
		// The collection's id is returned, and nothing is written to a file.
		if(fc.getId()==null || fc.getId().length()==0)
			fc.setId(generateId("tranFiletr"));
		

		return fc.getId();
	}

	@Override
	public void deleteTransactionFilter(String fcId) {

	}
	
	@Override
	public void updateTransactionFilter(FilterCollection fc) 
	{
	}

	
	@Override
	public Object getTransactionFilterDescriptor(Document doc, FilterCollection fc) {
    // A new XMLDataFilterBuilder is created on each call; it has no instance fields, so nothing
    // carries over between calls.
    XMLDataFilterBuilder builder=new XMLDataFilterBuilder();
		return builder.getTransactionFilterDescriptor(doc, fc);
	}
}
