/*
 * Holds the inputs of one extended forwarder and maps them to and from an "Inputs" element, with
 * one "Input" child per entry. Reading creates each input from its own element through
 * Configurator.createInstance, then lets that input read its attributes. Writing asks each input
 * for its element and appends the elements in list order.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderInputs implements XmlCofingFile {

    public static final String INPUTS_TAG = "Inputs";

    protected List<ExtendedDataForwarderInput> inputs;

    @Override
    public void setConfiguration(Element elem) {
        // When the lookup returns null, the method returns before touching inputs, so a list set
        // earlier stays as it was. Otherwise inputs is replaced by a fresh list.
        List list = XMLUtil.getChildsElementsByTagName(elem, ExtendedDataForwarderInput.INPUT_ATT);
        if (list == null) {
            return;
        }
        inputs = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Element inputElem = (Element) list.get(i);
            // The instance is created first and configured second, so the subclass's own
            // setConfiguration fills its fields, with the id read by the base class through super.
            ExtendedDataForwarderInput input = (ExtendedDataForwarderInput) Configurator.createInstance(inputElem);
            input.setConfiguration(inputElem);
            inputs.add(input);
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element inputsElem = doc.createElement(INPUTS_TAG);
        // inputs stays null until setConfiguration finds children or setInputs is called, and in
        // that case an empty Inputs element is written.
        if (inputs != null) {
            for (ExtendedDataForwarderInput input : inputs) {
                Element inputElem = input.getConfiguration(doc);
                inputsElem.appendChild(inputElem);
            }
        }
        return inputsElem;
    }

    public List<ExtendedDataForwarderInput> getInputs() {
        return inputs;
    }

    public void setInputs(List<ExtendedDataForwarderInput> inputs) {
        this.inputs = inputs;
    }

    public void addInput(ExtendedDataForwarderInput input) {
        inputs.add(input);
    }

}
