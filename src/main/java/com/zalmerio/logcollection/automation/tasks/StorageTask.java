/*
 * A scheduled task that runs one storage handler, known only by its id. setConfiguration reads the
 * id from a StorageHandler child element, and getConfiguration writes that element back along with
 * a classKey attribute. execute looks the handler up by id on each run and calls init, then run.
 */
package com.zalmerio.logcollection.automation.tasks;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.storage.StorageHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;

public class StorageTask extends XpoTask {
    
    public static final String STORAGE_TYPE = "Storage";
    
    protected String storageHandlerId;
    
    @Override
    public String getType() {
        return STORAGE_TYPE;
    }

    @Override
    public void execute() {
        // Skipped when the task is disabled or the license check fails.
        if(isDisabled() || !shouldBeExecutedByLicense()){
            return;
        }
        StorageHandler storageHandler = null;
        if (storageHandlerId != null) {
            // Looked up on every run instead of being cached, so the handler registered under this
            // id at run time is the one used.
            storageHandler = LogCollectionManager.getInstance().getStorageMgr().getStorageHandlerById(storageHandlerId);
        }
        if(storageHandler != null){
            storageHandler.init();
            storageHandler.run();
        }else{
            // A missing id or an unknown handler is only logged, and the task ends without
            // throwing.
            log.error("storage handler is null in storage task, cannot run task");
        }
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        Element shElem = XMLUtil.getFirstElementByTagName(elem, "StorageHandler");
        if(shElem != null){
            // An element with no id attribute leaves storageHandlerId null, which execute then
            // logs as an error.
            storageHandlerId = XMLUtil.getAttribute(shElem, "id", null);
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        
        // classKey records the runtime class name; the StorageHandler child below mirrors what
        // setConfiguration reads.
        elem.setAttribute("classKey", getClass().getName());
        
        if (storageHandlerId != null) {
            Element shElem = doc.createElement("StorageHandler");
            shElem.setAttribute("id", storageHandlerId);
            elem.appendChild(shElem);
        }
        return elem;
    }
}
