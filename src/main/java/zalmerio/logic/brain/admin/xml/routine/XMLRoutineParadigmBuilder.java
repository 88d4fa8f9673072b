package zalmerio.logic.brain.admin.xml.routine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigmInfo;

/**
 * Class in charge of building routine paradigm from xml descriptor
 *
 * @pattern Factory
 */
public class XMLRoutineParadigmBuilder {
    public static final String ROUTINE_ELE = "RoutineParadigm";
    public static final String ROUTINE_CLASS_KEY = "routineKey";
    public static final String ROUTINE_BUILDER_KEY = "routineBuilderKey";
    public static final String ROUTINE_ID_ATT = "id";
    public static final String ROUTINE_NAME_ATT = "name";
    public static final String ROUTINE_DESCRIPTION_ATT = "description";
    public static final String ROUTINE_TRANSACTION_ID_ATT = "transactionParadigmId";
    public static final String ROUTINE_LOGIC_TYPE_ATT = "logicType";
    public static final String ROUTINE_SYSTEM_STATE_ATT = "systemState";
    public static final String STATUS_TYPES_ATT = "statusTypes";
    public static final String STATUS_ADAPTERS_TYPES_ATT = "statusAdaptersTypes";
    public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
    public static final String ROUTINE_INFOS_ELE = "routineInfos";
    public static final String ROUTINE_INFO_ELE = "routineInfo";
    public static final String ROUTINE_INFO_KEY_ATT = "infoKey";
    public static final String ROUTINE_INFO_VALUE_ATT = "infoValue";

    /**
     * Log4j instance for messaging log
     */
    private static Logger log = Logger.getLogger(XMLRoutineParadigmBuilder.class);

    /**
     * Creates the RoutineParadigm associated with xml descriptor
     *
     * @param elem the root xml descritor for routine paradigm
     * @return the routine paradigm described by xml descriptor
     */
    public RoutineParadigm createRoutineParadigm(Element elem) {
        // getAttribute returns an empty string, not null, when the attribute is absent.
        String routineKey = elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_CLASS_KEY);

        // The concrete paradigm class comes from the descriptor; a key that cannot be resolved
        // leaves routine null and skips the attribute block.
        RoutineParadigm routine = (RoutineParadigm) ClassResourceManager.createObject(routineKey);

        if (routine != null) {
            routine.setId(elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_ID_ATT));
            routine.setName(elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_NAME_ATT));
            routine.setDescription(elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_DESCRIPTION_ATT));
            routine.setTransactionParadigmId(elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_TRANSACTION_ID_ATT));

            String typeStr = elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_LOGIC_TYPE_ATT);
            // An absent or empty logicType yields 0; a non-numeric value throws
            // NumberFormatException out of this method.
            long type = 0;
            if (typeStr != null && typeStr.length() > 0) {
                type = Long.parseLong(typeStr);
            }
            routine.setLogicType(type);

            String systemStateStr = elem.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_SYSTEM_STATE_ATT);
            // An absent systemState leaves the paradigm's own value untouched rather than writing
            // 0.
            if (systemStateStr != null && systemStateStr.length() > 0) {
                int systemState = Integer.parseInt(systemStateStr);
                routine.setSystemState(systemState);
            }

            String statsusTypes = elem.getAttribute(XMLRoutineParadigmBuilder.STATUS_TYPES_ATT);
            if (statsusTypes != null && statsusTypes.trim().length() > 0) {
                // Duplicate names collapse in the set, and tokens are kept untrimmed, so "A, B"
                // stores " B".
                Set types = new HashSet();
                StringTokenizer tokens = new StringTokenizer(statsusTypes, ",");

                while (tokens.hasMoreTokens()) {
                    types.add(tokens.nextToken());
                }
                routine.setStatusTypes(types);
            }

            String statsusAdaptersTypes = elem.getAttribute(XMLRoutineParadigmBuilder.STATUS_ADAPTERS_TYPES_ATT);
            // This guard tests statusTypes, not statusAdaptersTypes, so the adapter list is parsed
            // whenever status types are present.
            if (statsusTypes != null && statsusTypes.trim().length() > 0) {
                StringTokenizer tokens = new StringTokenizer(statsusAdaptersTypes, ",");

                // Sized by countTokens before any token is consumed, so the loop reads exactly
                // that many.
                String[] adapters = new String[tokens.countTokens()];

                for (int i = 0; i < adapters.length; i++) {
                    adapters[i] = tokens.nextToken();
                }

                routine.setStatusAdaptersTypes(adapters);
            }
        }

        // An unresolvable routineKey returns null here rather than reaching setRoutineInfo.
        if (routine == null) {
            return null;
        }
        RoutineParadigmInfo info = createRoutineParadigmInfo(elem);
        routine.setRoutineInfo(info);

        // Runs last and replaces any adapter types read from the descriptor with the fixed list
        // from addStatusAdapters.
        addStatusAdapters(routine);

        return routine;
    }

    /**
     * Gather the xml descritor for routine paradigm
     *
     * @param doc     the xml document used to create the xml descriptor
     * @return the xml descriptor for routinne
     */
    public Element getRoutineParadigmDescriptor(Document doc, RoutineParadigm paradigm) {
        Element elem = null;
        try {
            elem = doc.createElement(XMLRoutineParadigmBuilder.ROUTINE_ELE);
            // Recording the builder class lets createRoutinesParadigmFromElement pick the same
            // builder when reading back.
            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_BUILDER_KEY, this.getClass().getName());
            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_CLASS_KEY, paradigm.getClass().getName());

            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_ID_ATT, paradigm.getId());
            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_NAME_ATT, paradigm.getName());

            // Only the description is skipped when null; the other string attributes are passed
            // straight to setAttribute.
            if (paradigm.getDescription() != null) {
                elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_DESCRIPTION_ATT, paradigm.
                        getDescription());
            }

            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_TRANSACTION_ID_ATT, paradigm.
                    getTransactionParadigmId());

            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_LOGIC_TYPE_ATT, String.valueOf(paradigm.getLogicType()));
            // systemState is always written, so a read-back sets it explicitly even if it was
            // never set originally.
            elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_SYSTEM_STATE_ATT, String.valueOf(paradigm.getSystemState()));

            Element infoElement = getRoutineParadigmInfosElement(doc, paradigm);
            if (infoElement != null) {
                elem.appendChild(infoElement);
            }
        }
        catch (Exception e) {
            // Errors are logged, not thrown; the caller may get null or a partly filled element.
            log.error("failed to create element for routine paradigm " + paradigm.getName());
        }

        return elem;
    }

    /**
     * Creates element that contains all info on routine paradigm
     *
     * @param doc          the xml document object which will own the descriptor
     * @param routine      the routine paradigm we get the element from
     * @return the element that contains all info on routine paradigm
     */
    private Element getRoutineParadigmInfosElement(Document doc, RoutineParadigm routine) {
        Element elem = null;
        try {
            // The container is created even when there are no properties, so an empty routineInfos
            // element is still appended.
            elem = doc.createElement(XMLRoutineParadigmBuilder.ROUTINE_INFOS_ELE);
            Properties prop = routine.getRoutineInfo().getInfoProperties();
            Iterator iter = prop.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = prop.getProperty(key);

                // Properties.getProperty returns null for non-String values, so such entries are
                // skipped.
                if (value != null) {
                    Element e = getRoutineParadigmInfoElement(doc, routine, key, value);
                    if (e != null) {
                        elem.appendChild(e);
                    }
                }
            }
        }
        catch (Exception e1) {
            // On failure the container built so far is still returned, holding only the properties
            // added before the error.
            log.error("failed to create filters element for transaction " + routine.
                      getName(), e1);
        }

        return elem;
    }

    /**
     * Creates the xml element for a single routine paradigm info property
     *
     * @param doc          the xml document object which will own the descriptor
     * @param routine      the routine paradigm we get the element from
     * @param key          the info key
     * @param value        the info value
     * @return the element that represent property to existing routine paradigm
     */
    private Element getRoutineParadigmInfoElement(Document doc, RoutineParadigm routine, String key, String value) {
        Element elem = null;

        elem = doc.createElement(XMLRoutineParadigmBuilder.ROUTINE_INFO_ELE);
        // Each entry repeats the owning paradigm id; reading back ignores it and uses only key and
        // value.
        elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_PARADIGM_ID_ATT, routine.getId());
        elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_INFO_KEY_ATT, key);
        elem.setAttribute(XMLRoutineParadigmBuilder.ROUTINE_INFO_VALUE_ATT, value);

        return elem;
    }


    /**
     * Creates routine paradigm info from its xml descritor
     *
     * @param routineElement the root xml element that represents the routine paradigm
     * @return the RoutineParadigmInfo build from xml info element
     */
    private RoutineParadigmInfo createRoutineParadigmInfo(Element routineElement) {
        RoutineParadigmInfo info = new RoutineParadigmInfo();

        // With no routineInfos child, an empty info object is returned rather than null.
        Element infosElem = XMLUtil.getElementByTagName(routineElement, XMLRoutineParadigmBuilder.ROUTINE_INFOS_ELE);

        if (infosElem != null) {
            // getElementsByTagName searches all descendants, not only direct children.
            NodeList nl = infosElem.getElementsByTagName(XMLRoutineParadigmBuilder.ROUTINE_INFO_ELE);

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String key = e.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_INFO_KEY_ATT);
                String value = e.getAttribute(XMLRoutineParadigmBuilder.ROUTINE_INFO_VALUE_ATT);
                info.addProperty(key, value);
            }
        }

        return info;
    }

    protected void addStatusAdapters(RoutineParadigm paradigm) {
        // Subclasses override this to give a paradigm type different adapter types; the default is
        // a single "DATA" entry.
        String[] adapters = {"DATA"};
        paradigm.setStatusAdaptersTypes(adapters);
    }

}
