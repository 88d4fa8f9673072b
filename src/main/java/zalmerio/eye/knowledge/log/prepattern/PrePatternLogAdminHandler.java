/*
 * Base for handlers that match events against predefined templates. It adds a FileNameExt child to
 * the inherited configuration that holds a chain of ReplacePattern rewrites plus the full-path and
 * dynamic-date flags. updateInventory registers the handler as a pattern handler after the base
 * update. Subclasses get helpers for OR-ing signatures over events, rewriting a file name or path
 * through the replace chain, normalizing a template through the parser, and swapping a detected
 * date format into a template's date placeholder.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.log.DetectionLogAdminRequest;
import zalmerio.eye.knowledge.log.DetectionLogAdminResponse;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminHandler;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.util.ReplacePattern;
import zalmerio.eye.util.XMLUtil;

/**
 * Maintains predefined template patterns which are matched a possible syntax for given log event(s)
 */
public abstract class PrePatternLogAdminHandler extends LogAdminHandler{
    public static final String FILE_NAME_EXT_ATT = "FileNameExt";
    public static final String IS_FULL_PATH_EXT_ATT = "isFullPath";
    public static final String DYNAMIC_DATE_ATT = "dynamicDate";

    /**
     * Starts empty, so updateFileName returns the name unchanged until replace patterns are
     * configured; the loop also tolerates null.
     */
    protected ReplacePattern[] fileReplaceStatments = new ReplacePattern[]{};
    protected boolean isFileFullPath = false;
    protected boolean dynamicDate = false;

    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);

        // The element is always written, even with no replace patterns, so a reload always finds
        // it and can read both flags.
        Element e = doc.createElement(FILE_NAME_EXT_ATT);
        if(fileReplaceStatments != null){
            for(int i = 0; i < fileReplaceStatments.length; i++){
                // Children are written in array order, which is the order updateFileName applies
                // them.
                Element child = fileReplaceStatments[i].getConfiguration(doc);
                if(child != null){
                   e.appendChild(child);
                }
            }
        }
        e.setAttribute(IS_FULL_PATH_EXT_ATT, String.valueOf(isFileFullPath()));
        e.setAttribute(DYNAMIC_DATE_ATT, String.valueOf(isDynamicDate()));

        elem.appendChild(e);
        return elem;
    }

    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        // Without this element, the replace chain and the full-path flag keep their current
        // values.
        Element e = XMLUtil.getFirstElementByTagName(elem, FILE_NAME_EXT_ATT);
        if(e != null){
            List list = XMLUtil.getChildsElementsByTagName(e, "ReplacePattern");
            if(list != null){
                // The chain is rebuilt from scratch, and each ReplacePattern reads its own
                // settings from its child element.
                fileReplaceStatments = new ReplacePattern[list.size()];
                for(int i = 0; i < list.size(); i++){
                    Element child = (Element)list.get(i);
                    fileReplaceStatments[i] = new ReplacePattern();
                    fileReplaceStatments[i].setConfiguration(child);
                }
            }
            setFileFullPath(XMLUtil.getAttribute(e, IS_FULL_PATH_EXT_ATT, false));
        }
        // dynamicDate is read from the FileNameExt child, where getConfiguration writes it, as is
        // isFileFullPath.
        setDynamicDate(e != null && XMLUtil.getAttribute(e, DYNAMIC_DATE_ATT, false));
    }

    public void updateInventory(LogAdminInventory inventory) {
        super.updateInventory(inventory);
        updatePredefinedInventory(inventory);
    }

    protected void updatePredefinedInventory(LogAdminInventory inventory){
        if(inventory != null){
            inventory.addPatternHandler(this);
        }
    }

    protected boolean isSignatureValid(LogAdminSignature[] signatures, String[] events){
        return isSignatureValid(signatures, events, null);
    }

    protected boolean isSignatureValid(LogAdminSignature[] signatures, String[] events, File f){
        // Null signatures or events, or an empty signature array, give false; a single matching
        // signature is enough.
        if(signatures == null || events == null) return false;
        for(int i = 0; i < signatures.length; i++){
            if(signatures[i].isValidate(events, f)) return true;
        }
        return false;
    }

    public ReplacePattern[] getFileReplaceStatments() {
        return fileReplaceStatments;
    }

    public void setFileReplaceStatments(ReplacePattern[] fileReplaceStatments) {
        this.fileReplaceStatments = fileReplaceStatments;
    }

    /**
     * Updates file or file path (depends on isFileFullPath) using update file statements
     * @param f
     * @return
     */
    protected String updateFileName(File f){
         return updateFileName(f, getFileReplaceStatments(), isFileFullPath());
    }

    /**
     * Updates file or file path (depends on isFileFullPath) using update file statements
     * @param f
     * @param fileReplaceStatments
     * @param isFileFullPath
     * @return
     */
    protected String updateFileName(File f, ReplacePattern[] fileReplaceStatments, boolean isFileFullPath) {
        if(isFileFullPath){
            // The full path is rewritten when the flag is set; otherwise only the last name
            // component is rewritten.
            return updateFileName(f.getPath(), fileReplaceStatments);
        }
        return updateFileName(f.getName(), fileReplaceStatments);
    }

    /**
     * Updates file name using update file statements
     * @param fileName
     * @param fileReplaceStatments
     * @return
     */
    protected String updateFileName(String fileName, ReplacePattern[] fileReplaceStatments) {
        if(fileReplaceStatments != null){
            for(int i = 0; i < fileReplaceStatments.length; i++){
                // Each rewrite takes the previous one's output, so the order of the statements
                // changes the final name.
                fileName = fileReplaceStatments[i].updatePattern(fileName);
            }
        }
        return fileName;
    }

    public boolean isFileFullPath() {
        return isFileFullPath;
    }

    public void setFileFullPath(boolean fileFullPath) {
        isFileFullPath = fileFullPath;
    }

    /**
     * This method update zalmerio template according message name pattern
     * @param name
     * @return
     */
    protected String updateMessageNameExpression(String name){
        if(name == null) return name;
        // Any parse failure, or a parse that yields no head converter, returns the name unchanged
        // instead of throwing.
        try{
            ZalmerioParser parser = new DefaultZalmerioParser(name);
            parser.parse();
            ZalmerioConverter head = parser.getHead();
            if(head == null) return name;
            return head.getPatternToEnd();
        }catch(Exception ex){
            return name;
        }
    }

    public boolean isDynamicDate() {
        return dynamicDate;
    }

    public void setDynamicDate(boolean dynamicDate) {
        this.dynamicDate = dynamicDate;
    }

    protected String checkForDynamicDate(String zalmerioPattern, String[] events){
        KnowledgeLogAdminProcessing processing = new KnowledgeLogAdminProcessing();
        DetectionLogAdminRequest req = new DetectionLogAdminRequest();
        req.setZalmerioPattern(zalmerioPattern);
        req.setCheckForDate(true);
        req.setEvents(events);
        // A detection run with date checking enabled; only the first response's pattern is used.
        DetectionLogAdminResponse[] arr = processing.processDetectionRequest(req, new JobStatus());
        if(arr == null || arr.length <= 0) return null;
        
        String datePattern = arr[0].getZalmerioPattern();
        if(datePattern == null || datePattern.length() <= 0) return null;

        // Only the first date placeholder is replaced, and the regex needs at least one character
        // after "date", so "{date:x}" is replaced but a bare "{date}" is not.
        return zalmerioPattern.replaceFirst("\\{date[^}]+\\}", datePattern);
    }

    protected boolean isDateIncludeInPattern(String pattern){
        if(pattern == null) return false;
        // A plain substring test, so placeholders such as "{dateTime}" or "{timestampMs}" also
        // count.
        return pattern.indexOf("{date") >= 0 ||
               pattern.indexOf("{timestamp") >= 0;
    }
}
