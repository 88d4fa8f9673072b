/*
 * Loads edge paradigms from XML into a BrainConfigurationRepository and builds XML descriptors for
 * edges already held in memory. setConfiguration records a file path, and loadConfiguration reads
 * every Edges element, either from an element the caller passes or from that file parsed under
 * Configuration.ZALMERIO_ROOT_PATH. Each Edges element yields TranRoutineEdge edges first and
 * RoutineEdge edges second. Each edge is built by the builder class named in its edgeBuilderKey
 * attribute and is added to the repository's edge map and edge list. The save methods only give an
 * edge a generated id when it has none, and the descriptor methods hand the writing to a fresh
 * per-type builder.
 */
package zalmerio.logic.brain.admin.xml.edge;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;

public class XMLEdgesParadigmBuilder extends XMLConfigurationBuilder implements BrainEdgeConfigBuilder
{

    public static final String EDGES_BUILDER_ELE    = "EdgesBuilder";
    /**
     * Attribute on this builder's configuration element that holds the edges file path.
     */
    public static final String XML_FILE_ATT         = "xmlFile";
    /**
     * Container element whose TranRoutineEdge and RoutineEdge children become edge paradigms.
     */
    public static final String EDGES_ELE            = "Edges";
    /**
     * Path of the edges XML file, relative to Configuration.ZALMERIO_ROOT_PATH; while it is null,
     * loading without an element reads nothing.
     */
    protected String           filePath             = null;

    public XMLEdgesParadigmBuilder()
    {

    }

    public XMLEdgesParadigmBuilder(String filePath)
    {
        this();
        this.filePath = filePath;
    }

    /**
     * no XML configuration is produced; always returns null
     */
    public Element getConfiguration(Document doc)
    {
        return null;
    }

    /**
     * set XML configuration
     */
    public void setConfiguration(Element elem)
    {
        this.filePath = elem.getAttribute(XML_FILE_ATT);
        // DOM getAttribute gives an empty string for a missing attribute, so a blank or
        // whitespace-only path is turned into null and loading does not try to parse the bare root
        // path.
        if (filePath != null && filePath.trim().length() == 0) this.filePath = null;
    }

    /**
     * load configuration
     */
    public void loadConfiguration()
    {
        // Loads into the shared repository returned by getRepository.
        BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
        loadConfiguration(repository);
    }

    /**
     * load configuration
     */
    public void loadConfiguration(BrainConfigurationRepository repository)
    {
        loadConfiguration(repository, null);
    }

    /**
     * load configuration from the given element, or from the configured xml file when no element is given
     */
    public void loadConfiguration(BrainConfigurationRepository repository, Element elem)
    {
        // A given element takes precedence over the file; with neither an element nor a path,
        // nothing is loaded.
        if (elem != null)
        {
            // getElementsByTagName matches Edges elements at any depth below elem, in document
            // order.
            NodeList nl = elem.getElementsByTagName(EDGES_ELE);
            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                // Within each Edges element, transaction-to-routine edges are added to the
                // repository before routine edges.
                this.loadTranToRoutineParadigms(repository, e);
                this.loadRoutineParadigms(repository, e);
            }
        } else
            if (this.filePath != null)
            {
                // The file path is appended straight to the root path, so filePath has to carry
                // any separator the root path lacks.
                Document doc =
                    XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + this.filePath);
                Element docElem = doc.getDocumentElement();
                NodeList nl = docElem.getElementsByTagName(EDGES_ELE);
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element e = (Element) nl.item(i);
                    this.loadTranToRoutineParadigms(repository, e);
                    this.loadRoutineParadigms(repository, e);
                }
            }
    }

    public void saveConfiguration()
    {

    }

    /**
     * load routine edge paradigms
     */
    public void loadRoutineParadigms(BrainConfigurationRepository repository, Element e)
    {
        // Each created edge is added both to the repository's edge map and to its edge list.
        InnerEdgeParadigm[] edges = this.createRoutineEdgesFromElement(repository, e);
        if (edges != null)
        {
            for (int i = 0; i < edges.length; i++)
            {
                repository.addEdgeToMap(edges[i]);
                repository.addEdge(edges[i]);
            }
        }
    }

    /**
     * create routine edges from element
     */
    public InnerEdgeParadigm[] createRoutineEdgesFromElement(
        BrainConfigurationRepository repository,
        Element elem)
    {
        // The result has one slot per RoutineEdge element, filled in element order.
        List l = XMLUtil.getChildsElementsByTagName(elem, XMLRoutineEdgeParadigmBuilder.ROUTINE_EDGE_ELE);
        InnerEdgeParadigm[] result = new InnerEdgeParadigm[l.size()];
        Element e = null;
        XMLRoutineEdgeParadigmBuilder builder = null;
        for (int i = 0; i < result.length; i++)
        {
            e = (Element) l.get(i);
            // The edgeBuilderKey attribute names the builder class, and a new builder is created
            // for each element. That class has to be XMLRoutineEdgeParadigmBuilder or a subclass
            // for the cast to succeed.
            String className = e.getAttribute(XMLEdgeParadigmBuilder.EDGE_BUILDER_KEY);
            if (className != null)
            {
                builder = (XMLRoutineEdgeParadigmBuilder) ClassResourceManager.createObject(className);
                result[i] = builder.createRoutineEdgeParadigm(repository, e);
            }
        }
        return result;
    }

    /**
     * load transaction to routine edge paradigms
     */
    public void loadTranToRoutineParadigms(BrainConfigurationRepository repository, Element e)
    {
        StartEdgeParadigm[] edges =
            this.createTranToRoutineEdgesFromElement(repository, e);
        if (edges != null)
        {
            for (int i = 0; i < edges.length; i++)
            {
                repository.addEdgeToMap(edges[i]);
                repository.addEdge(edges[i]);
            }
        }

    }

    /**
     * create tran to routine edge from element
     */
    public StartEdgeParadigm[] createTranToRoutineEdgesFromElement(
        BrainConfigurationRepository repository,
        Element elem)
    {
        List l =
            XMLUtil.getChildsElementsByTagName(
                elem,
                "TranRoutineEdge");
        StartEdgeParadigm[] result = new StartEdgeParadigm[l.size()];
        Element e = null;
        XMLTranToRoutineEdgeParadigmBuilder builder = null;
        for (int i = 0; i < result.length; i++)
        {
            e = (Element) l.get(i);
            // As for routine edges, the builder class comes from edgeBuilderKey and has to be
            // XMLTranToRoutineEdgeParadigmBuilder or a subclass.
            String className = e.getAttribute(XMLEdgeParadigmBuilder.EDGE_BUILDER_KEY);
            if (className != null)
            {
                builder =
                    (XMLTranToRoutineEdgeParadigmBuilder) ClassResourceManager.createObject(className);
                result[i] = builder.createTranToRoutineEdgeParadigm(repository, e);
            }
        }
        return result;
    }

    /**
     * assign an id to the routine edge paradigm if it has none
     */
    @Override
    public void save(InnerEdgeParadigm edge)
    {
        // Only an edge with a null or empty id gets a new one from generateId with the prefix
        // edgeParadigm; an existing id is kept.
        if (edge.getId() == null || edge.getId().length() == 0)
        {
            edge.setId(generateId("edgeParadigm"));
        }

    }

    /**
     * assign an id to the transaction edge paradigm if it has none
     */
    @Override
    public void save(StartEdgeParadigm edge)
    {
        // Same id rule as for routine edge paradigms.
        if (edge.getId() == null || edge.getId().length() == 0)
        {
            edge.setId(generateId("edgeParadigm"));
        }
    }

    protected void deleteEdgeParadigm(String id)
    {
    }

    @Override
    public void removeFunctionEdge(NodeFunctionEdge functionEdge)
    {
    }

    @Override
    public void deleteEdgeParadigm(InnerEdgeParadigm edge)
    {
        this.deleteEdgeParadigm(edge.getId());
    }

    @Override
    public void deleteEdgeParadigm(StartEdgeParadigm edge)
    {

        this.deleteEdgeParadigm(edge.getId());
    }

    /**
     * create xml element from the edge paradigm
     */
    @Override
    public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edge)
    {
        // A new XMLRoutineEdgeParadigmBuilder writes the element and records its own class as
        // edgeBuilderKey, so createRoutineEdgesFromElement picks the same builder on load.
        XMLRoutineEdgeParadigmBuilder builder = new XMLRoutineEdgeParadigmBuilder();
        return builder.getRoutineEdgeParadigmDescriptor(doc, edge);
    }

    /**
     * create xml element from the edge paradigm
     */
    @Override
    public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge)
    {
        // Transaction edges are written by XMLTranToRoutineEdgeParadigmBuilder, the same builder
        // type that createTranToRoutineEdgesFromElement casts to when loading.
        XMLTranToRoutineEdgeParadigmBuilder builder = new XMLTranToRoutineEdgeParadigmBuilder();
        return builder.getTranToRoutineEdgeParadigmDescriptor(doc, edge);
    }

}
