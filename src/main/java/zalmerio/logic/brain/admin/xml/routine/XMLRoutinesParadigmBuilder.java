package zalmerio.logic.brain.admin.xml.routine;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * Class in charge of building routine paradigm from xml descriptor
 *
 * @pattern Factory
 */
public class XMLRoutinesParadigmBuilder extends XMLConfigurationBuilder implements BrainRoutineConfigBuilder {
    public static final String ROUTINES_BUILDER_ELE = "RoutinesBuilder";
    public static final String XML_FILE_ATT = "xmlFile";
    public static final String ROUTINE_PARADIGMS_ELE = "RoutineParadigms";

    /**
     * the xml file used for handling parsing from and parsing to
     */
    protected String filePath;

    /**
     * Empty Constructor
     */
    public XMLRoutinesParadigmBuilder() {
    }

    /**
     * Constructor with file path associated with info repository
     *
     * @param filePath the xml file used for handling parsing from and parsing to
     */
    public XMLRoutinesParadigmBuilder(String filePath) {
        this();
        this.filePath = filePath;
    }

    /**
     * Gather the xml descritor for configuring  builder
     *
     * @param doc           the xml document object which will own the descriptor
     * @return always null
     */
    public Element getConfiguration(Document doc) {
        // This builder writes nothing back; its configuration is only read through
        // setConfiguration.
        return null;
    }

    /**
     * Set the xml descritor for configuring  builder
     * @param elem  the element holding the configuration
     */
    public void setConfiguration(Element elem) {
        this.filePath = elem.getAttribute(XML_FILE_ATT);
        // A blank xmlFile is normalised to null so createRoutinesParadigm falls through to
        // returning null instead of parsing the root path.
        if (filePath != null && filePath.trim().length() == 0) {
            filePath = null;
        }
    }

    /**
     * load routines configuration
     */
    public void loadConfiguration() {
        BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
        loadConfiguration(repository);
    }

    /**
     * load routines configuration
     * @param repository the configuration repository for Brain
     */
    public void loadConfiguration(BrainConfigurationRepository repository) {
        loadConfiguration(repository, null);
    }

    /**
     * load routines configuration
     * @param repository the configuration repository for Brain
     * @param elem  the element holding the configuration
     */
    public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
        HashSet set = createRoutinesParadigm(elem);
        // A null set, meaning neither an element nor a file, makes this a no-op.
        RoutineParadigm[] routines = (set == null) ? null : (RoutineParadigm[]) set.toArray(new RoutineParadigm[set.size()]);
        if (routines != null) {
            for (int i = 0; i < routines.length; i++) {
                // Each paradigm is registered both as a routine and as a graph vertex; both calls
                // are needed for it to appear in each role.
                repository.addRoutineParadigm(routines[i]);
                repository.addVertex(routines[i]);
            }
        }
    }

    /**
     * save routines configuration
     */
    public void saveConfiguration() {
    }

    /**
     * Creates the RoutineParadigms from xml descritor
     *
     * @return the routine paradigms from xml descritor
     */
    public HashSet createRoutinesParadigm() {
        return createRoutinesParadigm(null);
    }

    /**
     * Creates the RoutineParadigms from xml descritor
     *
     * @param elem  the element holding the configuration
     * @return the routine paradigms from xml descritor
     */
    public HashSet createRoutinesParadigm(Element elem) {
        HashSet result = new HashSet();

        // An explicit element takes precedence over filePath; the file is read only when no
        // element is passed.
        if (elem != null) {
            NodeList nl = elem.getElementsByTagName(ROUTINE_PARADIGMS_ELE);
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                result.addAll(createRoutinesParadigmFromElement(e));
            }
            return result;
        } else if (filePath != null) {
            // filePath is relative to the application root path and is plainly appended to it.
            Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + filePath);
            Element docElem = doc.getDocumentElement();


            NodeList nl = docElem.getElementsByTagName(ROUTINE_PARADIGMS_ELE);
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                result.addAll(createRoutinesParadigmFromElement(e));
            }
            return result;
        } else {
            // null, unlike an empty set, signals that no source was configured.
            return null;
        }
    }

    /**
     * Creates the RoutineParadigms from xml descritor
     *
     * @param elem the element holding the RoutineParadigms
     * @return the routine paradigms from xml descritor
     */
    public HashSet createRoutinesParadigmFromElement(Element elem) {
        HashSet set = new HashSet();

        // Only direct RoutineParadigm children are read, unlike the descendant search for
        // RoutineParadigms.
        List l = XMLUtil.getChildsElementsByTagName(elem, XMLRoutineParadigmBuilder.ROUTINE_ELE);
        Element e = null;
        XMLRoutineParadigmBuilder builder = null;
        for (int i = 0; i < l.size(); i++) {
            e = (Element) l.get(i);
            String className = e.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_BUILDER_KEY);

            // getAttribute never returns null, so a missing routineBuilderKey reaches createObject
            // as an empty string.
            if (className != null) {
                builder = (XMLRoutineParadigmBuilder) ClassResourceManager.createObject(className);

                // Paradigms are deduplicated by their own equals and hashCode when added to the
                // set.
                RoutineParadigm routine = builder.createRoutineParadigm(e);
                if (routine != null) {
                    set.add(routine);
                }
            }
        }

        return set;
    }

    public void saveRoutine(AtomicRoutineParadigm routine) {
        if (routine.getId() == null || routine.getId().length() == 0) {
            // Ids are assigned only when empty, so a saved routine keeps its id across repeated
            // saves.
            routine.setId(generateId("routineParadigm"));
        }
    }

    public void deleteRoutineParadigm(AtomicRoutineParadigm routine) {
    }

    public void saveFunctionEdges(NodeModelParadigm node) {
        try {
            NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();

            for (int i = 0; i < funcEdges.length; i++) {
                createNewFunctionEdge(funcEdges[i]);
            }
        }
        catch (Exception e) {
            log.error("Failed to saveFunctionEdges for " + node, e);
        }
    }

    public void createNewFunctionEdge(NodeFunctionEdge functionEdge) {
        // The function gets an id before its edge does.
        saveNewFunction(functionEdge.getFunction());

        if (functionEdge.getId() == null || functionEdge.getId().length() == 0) {
            functionEdge.setId(generateId("functionEdge"));
        }
    }

    public void saveNewFunction(Function func) {
        if (func.getId() == null || func.getId().length() == 0) {
            func.setId(generateId("function"));
        }
    }

    public Object getRoutineParadigmDescriptor(Document doc, AtomicRoutineParadigm routine) {
        XMLAtomicRoutineParadigmBuilder builder = new XMLAtomicRoutineParadigmBuilder();

        return builder.getRoutineParadigmDescriptor(doc, routine);
    }

}
