/*
 * A scheduled task that runs a single collection unit. setConfiguration resolves the unit from a
 * CollectionUnit child element, reusing a registered unit by id or building one from the element,
 * and getConfiguration writes that unit's element back under the task element. execute checks the
 * license, then calls init, start and dispose in that order.
 */
package com.zalmerio.logcollection.automation.tasks;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;

public class CollectionTask extends XpoTask {
   
    public static final String COLLECTION_TYPE = "Collection";
    
    protected CollectionUnit collectionUnit;

    @Override
    public String getType() {
        return COLLECTION_TYPE;
    }

    @Override
    public void execute() {
        // Nothing runs when the license check fails.
        if(shouldBeExecutedByLicense() == false){
            return;
        }
        // With no unit configured, the task does nothing. Each run calls init before start and
        // dispose after it, on the same instance.
        if(collectionUnit != null){
            collectionUnit.init();
            collectionUnit.start();
            collectionUnit.dispose();
        }
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        Element cuElem = XMLUtil.getFirstElementByTagName(elem, "CollectionUnit");
        if(cuElem != null){
            CollectionUnit cu = null;
            String cuId = XMLUtil.getAttribute(cuElem, "id", null);
            // An id known to the manager reuses the registered unit rather than a copy built from
            // the XML.
            if(cuId != null){
                cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(cuId);
            }
            // An element without an id, or with an id the manager does not know, yields a new unit
            // configured from the element itself.
            if(cu == null){
                cu = new CollectionUnit();
                cu.setConfiguration(cuElem);
            }
            collectionUnit = cu;
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The unit's element is nested only when both the unit and its element exist, so a task
        // without a unit saves just its base configuration.
        if(collectionUnit != null){
            Element cuElem = collectionUnit.getConfiguration(doc);
            if(cuElem != null){
                elem.appendChild(cuElem);
            }
        }
        return elem;
    }
}
