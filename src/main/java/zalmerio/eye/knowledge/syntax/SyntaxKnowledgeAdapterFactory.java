/*
 * Builds the shared syntax setup from knowledge packages and hands out adapters that use it. init
 * runs three steps in order: it creates a fresh SyntaxInventory, loads a SyntaxConfiguration for
 * each accepted file under every package's "syntax" directory and flattens their handlers, and
 * then lets each handler register itself into the inventory. createKnowledgeAdapter builds a new
 * adapter per call that copies this inventory and maxChars, so init must already have run.
 * maxChars round-trips through the "maxChars" attribute of the configuration element.
 */
package zalmerio.eye.knowledge.syntax;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class SyntaxKnowledgeAdapterFactory  extends KnowledgeAdapterFactory {
    public static final String MAX_CHARS_ATT = "maxChars";
    protected java.util.regex.Pattern defaultTokensSplitter = java.util.regex.Pattern.compile("\\s+", Pattern.MULTILINE);
    protected SyntaxHandler[] handlers;
    protected SyntaxConfiguration[] configs;
    protected SyntaxInventory inventory;
    /**
     * -1 means unset, and the adapter then falls back to a property value.
     */
    protected int maxChars = -1;
    public SyntaxKnowledgeAdapterFactory() {
    }
    
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        // A missing attribute yields -1.
        setMaxChars(XMLUtil.getAttribute(elem, MAX_CHARS_ATT, -1 ));
    }
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(MAX_CHARS_ATT, String.valueOf(getMaxChars()));
        return elem;
    }
    /**
     * The inventory must exist before handlers register into it, and handlers come from the
     * configs loaded in between. Holding the same monitor as createKnowledgeAdapter keeps adapter
     * creation from overlapping with this sequence.
     */
    public synchronized void init(){
        createInventory();
        updateConfiuration();
        initHandlers();
    }
    
    public void createInventory(){
        setInventory(new SyntaxInventory());
    }
    
    public void updateConfiuration(){
        ArrayList configsList = new ArrayList();
        // Packages are processed in the order getPackages returns them. Within each package,
        // configs follow the directory listing order.
        KnowledgePackage packages[] = knowledgeConfig.getPackages();
        for(int i = 0 ; i< packages.length ; i++)
            updateSyntaxConfiuration(packages[i] ,configsList);
        setConfigs((SyntaxConfiguration[])configsList.toArray(new SyntaxConfiguration[configsList.size()]));
        // The handler array keeps config order, which is the order handlers register into the
        // inventory.
        updateHandlers();
    }
    
    public void updateHandlers(){
        ArrayList handlersList = new ArrayList();
        for(int i =0 ; i < configs.length ;i++)
            handlersList.addAll(configs[i].getHandlersList());
        setHandlers((SyntaxHandler[])handlersList.toArray(new SyntaxHandler[handlersList.size()]));
    }
    
    /**
     * Walks the same "syntax" directory as updateSyntaxConfiuration but adds each config's
     * handlers straight into the list.
     */
    public void updateConfiuration(KnowledgePackage knwoledgePackage, ArrayList handlersList){
        File f = new File(knwoledgePackage.getPackageDir() ,"syntax");
        updateConfiuration(knwoledgePackage ,f ,handlersList);
    }
    
    public void initHandlers(){
        SyntaxHandler[] handlers = getHandlers();
        if ( handlers != null){
            SyntaxInventory inv = getInventory();
            for(int i = 0 ;i < handlers.length; i ++){
                handlers[i].updateInventory(inv);
            }
        }
    }
    
    /**
     * A null or missing directory adds nothing. Subdirectories are walked recursively. A null
     * listing or a file for which getSyntaxConfiguration returns null is skipped.
     */
    public void updateConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList handlersList){
        if (dir == null)
            return;
        dir = dir.getAbsoluteFile();
        if (! dir.exists() )
            return;
        File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if ( files != null )
            for(int i = 0 ; i < files.length ; i++ ){
                if (files[i].isDirectory())
                    updateConfiuration(knowledgePackage ,files[i] ,handlersList);
                else{
                    SyntaxConfiguration config = SyntaxConfiguration.getSyntaxConfiguration(files[i] ,knowledgePackage);
                    if ( config != null)
                        handlersList.addAll(config.getHandlersList());
                }
            }
    }
    
    public void updateSyntaxConfiuration(KnowledgePackage knowledgePackage, ArrayList configList){
        File f = new File(knowledgePackage.getPackageDir() ,"syntax");
        updateSyntaxConfiuration(knowledgePackage ,f ,configList);
    }
    
    /**
     * Recursive walk that keeps whole configs rather than their handlers, with the same skipping
     * rules for null, missing or unreadable entries.
     */
    public void updateSyntaxConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList){
        if (dir == null)
            return;
        dir = dir.getAbsoluteFile();
        if (! dir.exists() )
            return;
        File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if ( files != null )
            for(int i = 0 ; i < files.length ; i++ ){
                if (files[i].isDirectory())
                    updateSyntaxConfiuration(knowledgePackage ,files[i] ,configList);
                else{
                    SyntaxConfiguration config = SyntaxConfiguration.getSyntaxConfiguration(files[i] ,knowledgePackage);
                    if ( config != null)
                        configList.add(config);
                }
            }
    }

    public SyntaxHandler[] getHandlers() {
        return handlers;
    }

    public void setHandlers(SyntaxHandler[] handlers) {
        this.handlers = handlers;
    }

    public SyntaxInventory getInventory() {
        return inventory;
    }

    public void setInventory(SyntaxInventory inventory) {
        this.inventory = inventory;
    }
    
    /**
     * The request is not used, and every call returns a new adapter bound to this factory's
     * current inventory.
     */
    public synchronized KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request){
        SyntaxKnowledgeAdapter result = new SyntaxKnowledgeAdapter();
        result.initWithFactory(this);
        return result;
    }

    public java.util.regex.Pattern getDefaultTokensSplitter() {
        return defaultTokensSplitter;
    }

    public void setDefaultTokensSplitter(java.util.regex.Pattern defaultTokensSplitter) {
        this.defaultTokensSplitter = defaultTokensSplitter;
    }

    public SyntaxConfiguration[] getConfigs() {
        return configs;
    }
    public void setConfigs(SyntaxConfiguration[] configs) {
        this.configs = configs;
    }

	public int getMaxChars() {
		return maxChars;
	}

	public void setMaxChars(int maxChars) {
		this.maxChars = maxChars;
	}
}
