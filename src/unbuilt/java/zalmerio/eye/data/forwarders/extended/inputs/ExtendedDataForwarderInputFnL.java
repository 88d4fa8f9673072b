/*
 * Input whose sources are a list of id/type pairs, stored as XplgObject children of the Input
 * element. getLogIds expands them into log ids. A "Log" entry contributes its own id, and a
 * "Module" entry is looked up through SiteManagment and contributes the ids in its child set.
 * Entries of any other type contribute nothing.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderInputFnL extends ExtendedDataForwarderInput {

    public static final String XPLG_OBJECT_TAG = "XplgObject";

    public static final String TYPE_ATT = "type";

    public static final String ID_ATT = "id";

    /**
     * Starts empty rather than null, so the constructor and setConfiguration can add to it
     * directly. setFnLWrappers replaces it with the given collection itself.
     */
    protected Collection<ExtendedDataForwarderFnLWrapper> fnLWrappers = new ArrayList<>();

    public ExtendedDataForwarderInputFnL() {}

    /**
     * A null list leaves the input with no wrappers. A given list has its elements added to the
     * internal list, so later changes to the caller's list do not reach this input.
     */
    public ExtendedDataForwarderInputFnL(String id, List<ExtendedDataForwarderFnLWrapper> extendedDataForwarderFnLWrappers) {
        this.id = id;
        if (extendedDataForwarderFnLWrappers != null) {
            fnLWrappers.addAll(extendedDataForwarderFnLWrappers);
        }
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // Each XplgObject child becomes one wrapper, in document order, appended to whatever
        // fnLWrappers already holds.
        List<Element> xplgObjectElems = XMLUtil.getChildsElementsByTagName(elem, XPLG_OBJECT_TAG);
        for (Element xplgObjectElem : xplgObjectElems) {
            String xplgObjectId = xplgObjectElem.getAttribute(ID_ATT);
            String xplgObjectType = xplgObjectElem.getAttribute(TYPE_ATT);
            fnLWrappers.add(new ExtendedDataForwarderFnLWrapper(xplgObjectId, xplgObjectType));
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element inputFnLElem = super.getConfiguration(doc);
        // One XplgObject per wrapper is written in collection order, matching the shape
        // setConfiguration reads.
        for (ExtendedDataForwarderFnLWrapper fnLWrapper : fnLWrappers) {
            String xplgObjectId = fnLWrapper.getId();
            String xplgObjectType = fnLWrapper.getType();
            Element xplgObjectElem = doc.createElement(XPLG_OBJECT_TAG);
            xplgObjectElem.setAttribute(ID_ATT, xplgObjectId);
            xplgObjectElem.setAttribute(TYPE_ATT, xplgObjectType);
            inputFnLElem.appendChild(xplgObjectElem);
        }
        return inputFnLElem;
    }

    @Override
    public Collection<String> getLogIds() {
        // The HashSet merges ids reached more than once. For example, a log listed directly and
        // also found under a listed module appears as one entry.
        Collection<String> logIds = new HashSet<>();
        for (ExtendedDataForwarderFnLWrapper fnLWrapper : fnLWrappers) {
            String xplgObjectId = fnLWrapper.getId();
            String xplgObjectType = fnLWrapper.getType();
            // Type matching is exact and case-sensitive.
            if ("Log".equals(xplgObjectType)) {
                logIds.add(xplgObjectId);
            }
            if ("Module".equals(xplgObjectType)) {
                try {
                    zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(xplgObjectId);
                    if (mod == null) {
                        // An unknown module id is skipped without logging, and the loop moves on
                        // to the next wrapper.
                        continue;
                    }
                    Set<?> childrenLogIds = mod.getAllChildren(null, true);
                    if (childrenLogIds != null) {
                        // Each child entry is cast to String and nulls are dropped before the
                        // entries are merged into the result.
                        logIds.addAll(childrenLogIds.stream().map(id -> (String) id).filter(Objects::nonNull).collect(Collectors.toSet()));
                    }
                } catch (IOException e) {
                    // A failed module load is logged only at debug level, and the remaining
                    // wrappers are still processed.
                    log.debug("Could not load module with id=" + xplgObjectId, e);
                }
            }
        }
        return logIds;
    }

    public Collection<ExtendedDataForwarderFnLWrapper> getFnLWrappers() {
        return fnLWrappers;
    }

    public void setFnLWrappers(Collection<ExtendedDataForwarderFnLWrapper> fnLWrappers) {
        this.fnLWrappers = fnLWrappers;
    }


}
