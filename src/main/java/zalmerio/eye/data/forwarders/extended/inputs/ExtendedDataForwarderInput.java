/*
 * Abstract base for extended data forwarder inputs, which are stored as an "Input" XML element
 * carrying an id and the concrete class name. Subclasses override setConfiguration and
 * getConfiguration, calling super first and then adding their own attributes or children. Each
 * subclass also implements getLogIds to turn its configuration into a set of log ids.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class ExtendedDataForwarderInput extends Configurator implements XmlCofingFile {

    public static final String INPUT_ATT = "Input";

    public static final String ID_ATT = "id";

    protected Logger log = Logger.getLogger(getClass());

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setConfiguration(Element elem) {
        id = XMLUtil.getAttribute(elem, ID_ATT, "");
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element inputElem = doc.createElement(INPUT_ATT);
        inputElem.setAttribute(ID_ATT, id);
        // The runtime subclass name is written next to the id. ExtendedDataForwarderInputs passes
        // each Input element to Configurator.createInstance before configuring it.
        inputElem.setAttribute("classKey", getClass().getName());
        return inputElem;
    }

    /**
     * The FnL and source-query subclasses both build and return a new HashSet on each call.
     */
    public abstract Collection<String> getLogIds();

    @Override
    public String getTagName() {
        return INPUT_ATT;
    }

}
