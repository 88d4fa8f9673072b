/*
 * Reads transaction paradigms from XML files in one directory, or from a single file, and
 * registers them in a BrainConfigurationRepository. It also writes, deletes and reads the
 * timestamp of one XML file per transaction, named after the transaction id. Loading runs
 * loadConfiguration, then loadTransactionsParadigms, then one of the createTransactionsParadigm
 * overloads, then createTransactionsParadigmFromElement, which builds each paradigm with a builder
 * class named in the XML. The directory is resolved once by getTransactionsPath and cached, so
 * setConfiguration or the path constructor must run before the first load or save. Saving fills in
 * a missing id, renumbers rule ids, then writes the descriptor built by
 * UITransactionParadigmHelper.
 */
package zalmerio.logic.brain.admin.xml.transaction;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.edge.XMLEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFiltersBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionsBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

public class XMLTransactionsParadigmBuilder implements BrainTransactionConfigBuilder
{
   protected final Logger log = Logger.getLogger(this.getClass()); 
   
   public static final String TRANSACTIONS_BUILDER_ELE = "TransactionsBuilder";
   
   /**
    * Attribute of the builder's configuration element that holds the transactions directory.
    */
   public static final String TRANS_PATH_ATT = "transDir";
   
   /**
    * Wrapper tag searched for inside each file or element; each TransactionParadigm element under
    * it becomes one paradigm.
    */
   public static final String TRANSACTIONS_ELE = "TransactionParadigms";
   public static final String SUB_TRANSACTIONS_ELE = "SubTransactionParadigms";
   
   /**
    * Raw configured path, either relative or absolute; only read when filePath is still null.
    */
   protected String path;
   
   /**
    * Resolved directory, set on the first call to getTransactionsPath and reused after that.
    */
   protected File filePath;
   
   
   public XMLTransactionsParadigmBuilder()
   {
   }
   
   public XMLTransactionsParadigmBuilder(String path)
   {
      this();
      this.path = path;
   }
   
   public void setConfiguration(Element elem)
   {
      // DOM getAttribute returns "" for an absent attribute, so a missing or blank transDir falls
      // back to the default under conf/logic/repository/config/transactions/. When
      // setConfiguration is never called and path stays null, getTransactionsPath uses
      // conf/logic/repository/transactions/ instead.
      this.path = elem.getAttribute(TRANS_PATH_ATT);
      if(this.path != null && this.path.trim().length()==0)
      {
         this.path = "conf/logic/repository/config/transactions/";
      }
   }
   
   /**
    * Obtain the diretory where are stored the transactions paradigm
    */
   protected synchronized File getTransactionsPath()
   {
      // Synchronized so concurrent callers share one cached File; once it is set, later changes to
      // path have no effect.
      if(this.filePath!=null){return(this.filePath);}
      
      // new File drops a trailing separator, so a path of "conf/x/" becomes "conf/x" before the
      // root is prefixed.
      this.filePath = (this.path!=null && this.path.length() != 0)? new File(this.path) :
                                                                    new File("conf/logic/repository/transactions/");
      
      if(!filePath.isAbsolute())
      {
         // A relative path is resolved against Configuration.ZALMERIO_ROOT_PATH by plain string
         // concatenation, so that root must end with a separator.
         this.filePath = new File(Configuration.ZALMERIO_ROOT_PATH + filePath.getPath()).getAbsoluteFile();
      }
      return(this.filePath);
   }
   
   /** Load all the transaction paradigm from the transactions dir
    */
   public void loadConfiguration()
   {
     // Uses the repository returned by BrainConfigurationRepository.getRepository.
     BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
     this.loadConfiguration(repository);
   }

   public void loadConfiguration(BrainConfigurationRepository repository)
   {
     // A null element selects the directory scan, and a null atomic configuration manager is
     // passed on to the atomic configuration builder.
     this.loadConfiguration(repository,null,null);
   }

   /**
    * Load the transactions from the specific configuration 
    * @param repository
    * @param elem
    */
   public void loadConfiguration(BrainConfigurationRepository repository,
                                 Element elem,
                                 AtomicConfigurationManager atomicConfManager)
   {
     this.loadTransactionsParadigms(repository,elem,atomicConfManager);
   }

   /** Load Transaction Paradigm
    * @param repository
    * @param elem
    */
   public void loadTransactionsParadigms(BrainConfigurationRepository repository,
                                         Element elem,
                                         AtomicConfigurationManager atomicConfManager)
   {
      // With no element, every file in the directory is loaded and each paradigm is registered
      // together with its actions, rules, routines and other data. With an element, only the
      // paradigms under it are built and registered. The returned set is discarded, because
      // registration happens inside the create calls.
      HashSet tranParadigms = (elem == null)? this.createTransactionsParadigm(repository,true,atomicConfManager):
                                              this.createTransactionsParadigm(repository,elem,false,atomicConfManager);
   }
   
   public void saveConfiguration()
   {
     //TODO: Do nothing at the moment
   }

   /**
    * Create all the transactions paradigm (to all stored in transactions directory)
    *
    */
   public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, boolean addAllToRepository,AtomicConfigurationManager atomicConfManager)
   {
     // If the configured path names a file, that file alone is parsed; a path that does not exist
     // yields an empty set.
     File f = this.getTransactionsPath();
     if(f.exists()){
       if(f.isDirectory()){
         // File.listFiles returns null on an I/O error and gives no ordering guarantee. Each entry
         // is passed to the file overload as it is, and subdirectories are not scanned
         // recursively.
         File[] files = f.listFiles();
         HashSet result = new HashSet();
         if(files!=null){
           for(int i=0;i<files.length;i++){
             result.addAll(this.createTransactionsParadigm(repository,files[i],addAllToRepository,atomicConfManager));
           }
         }
         return(result);
       }
       else{
         return(this.createTransactionsParadigm(repository,f,addAllToRepository,atomicConfManager));
       }
     }
     return(new HashSet());
   }

   /** Create the transactions paradigms in a given file
    * @param repository
    * @param f
    */
   public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, File f, boolean addAllToRepository,AtomicConfigurationManager atomicConfManager)
   {
     HashSet result = new HashSet();
     // A file that XMLUtil cannot parse gives a null document and adds nothing to the result.
     Document doc = XMLUtil.parseXML(f.getAbsolutePath());
     if(doc!=null){
       Element docElem = doc.getDocumentElement();
       if(docElem!=null){
         // Each TransactionParadigms wrapper gives both its own paradigms and the sub-transaction
         // paradigms found in SubTransactionParadigms elements beneath it.
         List list = XMLUtil.getElementsByTagName(docElem,TRANSACTIONS_ELE);
         Element e = null;
         for(int j=0;j<list.size();j++){
           e = (Element)list.get(j);
           result.addAll(this.createTransactionsParadigmFromElement(repository,e,addAllToRepository,atomicConfManager));
           result.addAll(this.createSubTransactionsParadigm(repository,e));
         }
         // A file whose root element is itself a TransactionParadigm is handled too, so a file may
         // hold either a wrapper or one bare paradigm.
         if(docElem.getTagName().equals("TransactionParadigm")){
           result.addAll(this.createTransactionsParadigmFromElement(repository,docElem,addAllToRepository,atomicConfManager));
           result.addAll(this.createSubTransactionsParadigm(repository,docElem));
         }
       }
     }
     return(result);
   }
   
   /** Create the transactions paradigms starting from an element
    * @param repository
    * @param elem
    */
   public HashSet createTransactionsParadigm(BrainConfigurationRepository repository, Element elem,
                                             boolean addAllToRepository, AtomicConfigurationManager atomicConfManager)
   {
     HashSet result = new HashSet();
     if(elem!=null){
       // DOM getElementsByTagName matches descendants at any depth, in document order, not only
       // direct children.
       NodeList nl = elem.getElementsByTagName(TRANSACTIONS_ELE);
       Element e;
       for(int i=0;i<nl.getLength();i++){
         e = (Element)nl.item(i);
         result.addAll(createTransactionsParadigmFromElement(repository,e,addAllToRepository,atomicConfManager));
       }
       return(result);
     }
     // A null element yields null instead of an empty set, so callers must check the result before
     // using it.
     return(null);
   }
   
   /** Create the sub transactions paradigm */
   public HashSet createSubTransactionsParadigm(BrainConfigurationRepository repository, Element elem)
   {
     HashSet result = new HashSet();
     if(elem!=null){
       // Sub-transaction paradigms are built by their builder only; this class does not add them
       // to the repository.
       NodeList nl = elem.getElementsByTagName(SUB_TRANSACTIONS_ELE);
       Element e;
       for(int i=0;i<nl.getLength();i++){
         e = (Element)nl.item(i);
         result.addAll(this.createSubTransactionsParadigmFromElement(repository,e));
       }
       return(result);
     }
     return(null);
   }

   /** Craete a set of transactions paradigm from an element
    * @param repository
    * @param elem
    */
   public HashSet createTransactionsParadigmFromElement(BrainConfigurationRepository repository,  Element elem,
                                                        boolean addAllToRepository, AtomicConfigurationManager atomicConfManager)
   {
     HashSet set = new HashSet();

     // When the element has no TransactionParadigm children, it is treated as a single paradigm
     // itself, as happens when a file's root is a TransactionParadigm.
     List l = XMLUtil.getChildsElementsByTagName(elem, "TransactionParadigm");
     if(l.isEmpty()){l.add(elem);}

     Element e = null;
     String className;
     XMLTransactionParadigmBuilder builder = null;
     for(int i=0;i<l.size();i++){
       //-----Creting the transactions--------
       e = (Element)l.get(i);
       // tranBuilderKey is a class name that ClassResourceManager instantiates; an element without
       // it is skipped and adds nothing to the set.
       className = e.getAttribute("tranBuilderKey");
       // getAttribute returns "" rather than null for a missing attribute, so the length is
       // checked as well, as in the sub-transaction path.
       if((className!=null)&&(className.length()>0)){
         //-----Create the transaction builder----
         builder = (XMLTransactionParadigmBuilder)ClassResourceManager.createObject(className);
         //---- Create the transaction with its data when all are added to the repository--------
         TransactionParadigm paradigm = (addAllToRepository)?creteTransctionParadigmDataFromElement(builder,repository,e,atomicConfManager):
                                                             builder.createTransactionParadigm(repository,e);
         // A null paradigm from the builder is dropped and is not registered.
         if(paradigm!=null){
           // In the full load path, creteTransctionParadigmDataFromElement has already registered
           // the paradigm, so it is added here only in the builder-only path, which avoids adding
           // it twice.
           if(!addAllToRepository){
             repository.addTransactionParadigm(paradigm);
             repository.addVertex(paradigm);
           }
           //------Add the new transaction-----
           set.add(paradigm);
         }
       }
     }
     return(set);
   }
   
   /**
    * Atomic configuration, actions and rules are loaded into the repository before the paradigm is
    * built. Routines, functions, edges and data filters are loaded only after the paradigm has
    * been added as a paradigm and as a vertex.
    */
   protected TransactionParadigm creteTransctionParadigmDataFromElement(XMLTransactionParadigmBuilder builder,
                                                                        BrainConfigurationRepository repository,
                                                                        Element elem,
                                                                        AtomicConfigurationManager atomicConfManager)
   {
     //---- Create the atomic conf data ---------
     XMLAtomicConfigurationBuilder confBuilder = new XMLAtomicConfigurationBuilder();
     confBuilder.createAtomicConfiguration(atomicConfManager,elem,null);
     
     //----- Create all the actions --------------
     XMLActionsBuilder actionBuilder = new XMLActionsBuilder();
     actionBuilder.loadConfiguration(repository,elem);
     
     //----- Create the rules -----
     XMLRulesBuilder ruleBuilder = new XMLRulesBuilder();
     ruleBuilder.loadConfiguration(repository,elem);

     //----- Create the transaction paradigm -------
     TransactionParadigm paradigm = builder.createTransactionParadigm(repository,elem);
     // When the builder returns null, the method returns without registering anything more, but
     // the atomic configuration, actions and rules already loaded from this element stay in place.
     if(paradigm == null){
       return(null);
     }
     
     // The paradigm is registered twice over: in the paradigm table and as a vertex of the
     // repository graph.
     repository.addTransactionParadigm(paradigm);
     repository.addVertex(paradigm);
     
     
     //----- Create the routines -----------
     XMLRoutinesParadigmBuilder routinesRoutinesParadigmLoader = new XMLRoutinesParadigmBuilder();
     routinesRoutinesParadigmLoader.loadConfiguration(repository,elem);

     //----- Create the functions --------------
     XMLFunctionsBuilder functionBuilder = new XMLFunctionsBuilder();
     functionBuilder.loadConfiguration(repository,elem);

     //----- Create the edges paradigm -------
     XMLEdgesParadigmBuilder edgeBuilder = new XMLEdgesParadigmBuilder();
     edgeBuilder.loadConfiguration(repository,elem);

     //----- Create the data filters ----------
     XMLDataFiltersBuilder dfBuilder = new XMLDataFiltersBuilder();
     dfBuilder.loadConfiguration(repository,null,elem);
     
     return(paradigm);
   }

   /** Create the sub transactions paradigm being part of a given transactions 
    * @param repository
    * @param elem
    */
   public HashSet createSubTransactionsParadigmFromElement(BrainConfigurationRepository repository,  Element elem)
   {
     HashSet set = new HashSet();

     List l = XMLUtil.getChildsElementsByTagName(elem, "TransactionParadigm");
     // Same fallback as the top-level path: a lone element stands for a single sub-transaction
     // paradigm.
     if(l.isEmpty()){l.add(elem);}

     Element e = null;
     String className;
     XMLTransactionParadigmBuilder builder = null;
     for(int i=0;i<l.size();i++){
       //-----Creting the transactions--------
       e = (Element)l.get(i);
       className = e.getAttribute("tranBuilderKey");
       if((className!=null)&&(className.length()>0)){
         //-----Create the transaction builder----
         builder = (XMLTransactionParadigmBuilder)ClassResourceManager.createObject(className);
         // Only the builder is checked for null; a null paradigm from createTransactionParadigm is
         // added to the set as a null entry.
         if(builder!=null){
           //------Add the new transaction-----
           set.add(builder.createTransactionParadigm(repository,e));
         }
       }
     }
     return(set);
   }   
   
   /** Update the transactions rules */
   protected void updateTransactionRules(TransactionParadigm tran)
   {
     // Rule ids become the transaction id plus the rule's index. For example, id "pay_42" with two
     // rules gives "pay_42_0" and "pay_42_1". The cast assumes each TransactionRule is an
     // AbstractRule; inside save, a ClassCastException is caught and logged.
     if(tran.getRules()!=null){
       TransactionRule[] rules = tran.getRules().getRules();
       if(rules!=null){
         for(int i=0;i < rules.length;i++){
           AbstractRule transactionRule = (AbstractRule)rules[i];
           transactionRule.setId(tran.getId() + "_" + i);
         }
       }
     }
   }

   //================= BrainTransactionConfigBuilder =================
  
   @Override
   public void save(UITransactionParadigmBuilder tranBuilder,TransactionParadigm tran)
   {
     // When the directory is missing and cannot be created, the failure is logged and nothing is
     // written.
     File transDir = this.getTransactionsPath();
     if(transDir != null && !transDir.exists() && !transDir.mkdirs())
     {
        this.log.error("Failed to create transaction directory " + transDir);
        return;
     }
     if(transDir != null){
       try
       {
          // Ids are built from the name and the current millisecond time. For example, "New
          // order-v2" becomes "New_order_v2_<millis>", because runs of whitespace, '|' or '-' are
          // replaced by '_'. A null name gives "tran_<millis>", and a blank name gives just
          // "<millis>".
          if( tran.getId() == null || tran.getId().length() == 0)
          {
             String result = String.valueOf(System.currentTimeMillis());
             String name = tran.getName();
             if(name == null){name = "tran";}
             if(name!=null && name.trim().length()>0)
             {
                name = name.replaceAll("[\\s|\\-]+","_");   
                result =  name + "_" + result;            
             }
             tran.setId(result);
          }
          
          // The id is settled first because both the file name <id>.xml and the renumbered rule
          // ids depend on it.
          this.updateTransactionRules(tran);
          
          File f = new File(transDir,tran.getId() + ".xml");
          Document doc = XMLUtil.buildXml();
          
          // Without a builder, a UITransactionParadigmBuilder is created and loads the transaction
          // graph by id. Every update method calls save with null, so they always take this path.
          if(tranBuilder==null){
             tranBuilder = new UITransactionParadigmBuilder();
             tranBuilder.loadTransactionGraph(tran.getId());
          }
          
          Element elem = UITransactionParadigmHelper.getXMLDescriptor(doc,tranBuilder);
          // When no descriptor can be built, no file is written and any existing file is left as
          // it was.
          if(elem!=null){
             doc.appendChild(elem);
             XMLUtil.saveXml(doc, f);
          }
       }
       catch(Exception e)
       {
          // Exceptions are logged and not rethrown, so callers get no sign that the save failed.
          this.log.error("Failed to save transaction " + tran.getName(),e);
       }
     }
   }

   @Override
   public void deleteTransactionParadigm(TransactionParadigm tran)
   {
     File transDir = this.getTransactionsPath();
     if(transDir != null){
        // Uses the same <id>.xml naming as save; a missing file is simply left alone.
        File f = new File(transDir,tran.getId() + ".xml");
        if(f.exists()){
          f.delete();
        }
     }
   }

   @Override
   public void createTransactionParadigm(TransactionParadigm tran)
   {
      // Uses the same id scheme as save, but no file is written here; only the id, status types
      // and status adapters are set on the object.
      if( tran.getId() == null || tran.getId().length() == 0){
        String result = String.valueOf(System.currentTimeMillis());
        String name = tran.getName();
        if(name == null){name = "tran";}
        if(name!=null && name.trim().length()>0){
          name = name.replaceAll("[\\s|\\-]+","_");   
          result =  name + "_" + result;            
        }
        tran.setId(result);
      }
      this.addStatusTypes(tran);
      this.addStatusAdapters(tran);
   }

   /** Adding the topology status type */
   protected void addStatusTypes(TransactionParadigm paradigm)
   {
     // Replaces any existing status types with a set that holds only "Topology".
     Set types = new HashSet();
     types.add("Topology");
     paradigm.setStatusTypes(types);
   }

   /** Adding the topology, time and data status adapters */
   protected void addStatusAdapters(TransactionParadigm paradigm)
   {
     // Replaces the adapter types with these three, in this order.
     String[] adapters = {"TOPOLOGY",
                          "TIME",
                          "DATA"};
     paradigm.setStatusAdaptersTypes(adapters);
   }

   @Override
   public void updateTransactionPermissions(TransactionParadigm tran)
   {
     // A permissions change is persisted by rewriting the whole transaction file.
     this.save(null,tran);
   }
   
   @Override
   public void updateTransactionFilters(TransactionParadigm tran)
   {
     // A filters change is persisted by rewriting the whole transaction file, with the graph
     // reloaded by id.
     this.save(null,tran);
   }

   @Override
   public Object getTransactionParadigmDescriptor(Document doc,TransactionParadigm tran)
   {
     // A new XMLTransactionParadigmBuilder is created for each call, and the descriptor is built
     // into the caller's document.
     XMLTransactionParadigmBuilder builder = new XMLTransactionParadigmBuilder();
     return(builder.getTransactionParadigmDescriptor(doc,tran));
   }
   
   /** Get the update time for a given transactionID */
   @Override
   public long getTransactionUpdateTime(String id)
   {
     // Returns the file's last-modified time in milliseconds, or -1 when the file does not exist;
     // File.lastModified itself returns 0 on an I/O error.
     File transDir = this.getTransactionsPath();
     if(transDir != null)
     {
        File f = new File(transDir, id + ".xml");
        if(f.exists())
        {
           return(f.lastModified());
        }
     }
     return(-1L);
   }
   
   @Override
   public void updateTransactionInfo(TransactionParadigm tran)
   {
      // Info changes are also saved by rewriting the whole file through save with no builder.
      this.save(null,tran);
   }
   
}
