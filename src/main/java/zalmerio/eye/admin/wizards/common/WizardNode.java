package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardNodesSorter;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.util.XMLUtil;

/**
 *
 * <p>Abstract WizardNode class - defines the structures of wizard nodes</p>
 */
public abstract class WizardNode implements Cloneable {

  public static final String WIZARD_NODE_ELE = "WizardNode";

  public static final String WIZARD_NODE_NAME_ATT = "name";
  public static final String WIZARD_NODE_DESC_ATT = "desc";
  public static final String WIZARD_NODE_ID_ATT = "id";
  public static final String WIZARD_NODE_SELECTED_ATT = "selected";
  public static final String WIZARD_NODE_LEVEL_ATT = "level";

  public static final String INTERNAL_ATT = "internal";
  public static final String REPOSITORY_ID_ATT = "repositoryId";
  public static final String GROUP_ID_ATT = "groupId";
  public static final String USE_REPOSITORY_ATT = "useRepository";

  /**
   * The spelling here is the value that is stored and compared, so it must stay as it is.
   */
  public static final String DEFAULT_GROUP_ID = "DEFUALT";

  /** Instance of log4j */
  protected Logger log = Logger.getLogger(this.getClass());

  /** An instance of wizard info object */
  protected WizardInfo wizardInfo;

  protected  String name;
  protected  String suffix;
  protected  String desc;
  protected  String id;
  protected  Object value;
  protected  List childs;
  protected  boolean isSelected;
  protected  WizardNode parent;
  protected  File rootDir;
  protected  String rootDirString;
  
  protected  boolean internal = false;
  protected  String repositoryId;
  protected  String groupId = DEFAULT_GROUP_ID;
  protected  boolean useRepository=true;

  protected boolean addToMetaData=true;

  protected JobStatus status = new JobStatus();
  protected String newObjectId;

  protected String[] applicationsIds=null;

  // If we should audit this node
  protected boolean doAudit = false;

  // application id
  protected String applicationId = null;

  protected boolean saveByUpdate=true;

  // external log
  protected Logger extLog=null;

  protected String sequenceId;

  // sorter (for sorting the childs of the current node)
  protected WizardNodesSorter sorter;

  /**
   * Constructor
   */
  public WizardNode() {
    wizardInfo = new WizardInfo();
    childs = new ArrayList();
  }

  /**
   * This function should be called to set the configuration of the current node
   * @param element the DOM Element representing the configuration of current node
   * @param wizardInfo the WizardInfo object used to init the wizard
   */
  public void setConfiguration( Element element, WizardInfo wizardInfo ) {
    // This replaces the WizardInfo created in the constructor, so paths and user context come from
    // the wizard that is running.
    this.wizardInfo = wizardInfo;
    setConfiguration( element );
  }

  /**
   * This function should be called to set the configuration of the current node
   * @param element the DOM Element representing the configuration of current node
   */
  protected void setConfiguration( Element element ) {
    setCurrentConfiguration( element );
  }

  /**
   * This function should be called to set the configuration of the current node
   * @param element the DOM Element representing the configuration of current node
   */
  protected void setCurrentConfiguration( Element element ) {
    name = element.getAttribute( WIZARD_NODE_NAME_ATT );
    desc = element.getAttribute( WIZARD_NODE_DESC_ATT );
    id = element.getAttribute( WIZARD_NODE_ID_ATT );

    String selectStr = element.getAttribute( WIZARD_NODE_SELECTED_ATT );

    // Only the exact value "false" clears the selection. A missing, empty or differently cased
    // attribute leaves the node selected.
    if( ( selectStr != null ) && ( selectStr.equals( "false" ) ) ) {
      setSelected( false );
    } else {
      setSelected( true );
    }
    internal      = XMLUtil.getAttribute( element, INTERNAL_ATT, false );
    useRepository = XMLUtil.getAttribute( element, USE_REPOSITORY_ATT, true );
    repositoryId  = XMLUtil.getAttribute( element, REPOSITORY_ID_ATT, null );
    groupId       = XMLUtil.getAttribute( element, GROUP_ID_ATT, DEFAULT_GROUP_ID );
}

  /**
   * This function should be called to get the XML configuration element of the
   * current wizard node
   * @param doc the DOM Document instance to be used to create the Element
   * @return the returned configuration DOM Element
   */
  public org.w3c.dom.Element getConfiguration( org.w3c.dom.Document doc ) {

    org.w3c.dom.Element element = doc.createElement(WIZARD_NODE_ELE);
    // The concrete class name is written out, presumably so the node can be rebuilt as the same
    // subclass. Children are serialized recursively, and a null child element is skipped.
    element.setAttribute("class", this.getClass().getName());

    if( null != name ) {
      element.setAttribute( WIZARD_NODE_NAME_ATT, name );
    }

    if( null != desc ) {
      element.setAttribute( WIZARD_NODE_DESC_ATT, desc );
    }

    if( null != id ) {
      element.setAttribute( WIZARD_NODE_ID_ATT, id );
    }

    element.setAttribute( WIZARD_NODE_SELECTED_ATT, String.valueOf( isSelected ) );

    // Populate its childs
    if( null != childs ) {

      for( int i = 0; i < childs.size(); i++ ) {

        org.w3c.dom.Element childElement = ( (WizardNode)childs.get(i) ).getConfiguration( doc );

        if( null != childElement ) {
          element.appendChild( childElement );
        }
      }
    }

    // The internal flag is written only when it is true, because reading falls back to false.
    // useRepository is always written.
    if (internal) {
      element.setAttribute( INTERNAL_ATT, String.valueOf( internal ) );
    }

    element.setAttribute( USE_REPOSITORY_ATT, String.valueOf( useRepository ) );

    if (repositoryId!=null) {
      element.setAttribute( REPOSITORY_ID_ATT, repositoryId );
    }

    if (groupId!=null) {
      element.setAttribute( GROUP_ID_ATT, groupId );
    }

    return( element );
  }

  /**
   * Return the level of current wizard node (How many levels up should I go up before reach the root node)
   * @return int the level of current wizard node
   */
  public int getLevel(){
    // The root has level 0. Each parent adds 1, so a child of the root has level 1.
    if( getParent() != null ){
      return getParent().getLevel()+1;
    }
    else
      return 0;
  }

  /**
   * Set the parent of the current WizardNode to the given parent
   * @param parent the parent of current node
  */
  public void setParent(WizardNode parent){
    this.parent=parent;
  }

  /**
   * Get the parent of current WizardNode
   * @return WizardNode the parent of current node
   */
  public WizardNode getParent(){
    return this.parent;
  }

  /**
   * Set the selected state of current WizardNode
   * @param state the selected state of current node
   */
  public void setSelected(boolean state){
      setSelected(state, false);
  }
  /**
   * Set the selected state of current WizardNode
   * @param state the selected state of current node
   * @param includeChilds - boolean - whater to perform this action on childs also or not. default - false
   */
  public void setSelected(boolean state, boolean includeChilds) {
      this.isSelected=state;
      if(includeChilds)
      {
      	// When includeChilds is true, the same state goes to the whole subtree.
      	for( int i = 0; i < this.getChildsCount(); i++ ) {
        	this.getChildAt(i).setSelected(state, includeChilds);
      	}
      }
  }

  /**
   * Check if current node has any slected childs
   * @return boolean true if current node has any selected child or not
   */
  public boolean hasSelectedChilds() {
    for( int i = 0; i < this.getChildsCount(); i++ ) {

	  	// A child counts when it is selected itself or has a selected descendant. This node's own
	  	// selected flag is not read here, so a leaf always returns false.
	  	if ( this.getChildAt(i).isSelected() || this.getChildAt(i).hasSelectedChilds() ) {
	      return true;
	    }
    }

    return false;
  }

  /**
   * Check if current node is selected
   * @return boolean whatever this node is selected or not
   */
  public boolean isSelected(){
    return this.isSelected;
  }

  /**
   * Set the node's info
   * @param name - String - the name of the WizardNode
   * @param desc - String - the description of the WizardNode
   * @param value - Object - the value of the WizardNode
   *
   */
  public void setInfo(String name, String desc, Object value) {
    this.setName(name);
    this.setDescription(desc);
    this.setValue(value);
    }

  /**
   * Set the node's name
   * @param name - String - the name of the WizardNode
   */
  public void setName(String name) {
      this.name=name;
    }

  /**
   * Set the node's description
   * @param desc - String - the desc of the WizardNode
   */
  public void setDescription(String desc) {
      this.desc=desc;
    }

  /**
   * Add a child to the WizardNode
   * @param node the child to add
  */
  public void addChild(WizardNode node){
    // A node already in the list is skipped, which keeps the children unique by equals. Otherwise
    // the parent link is set before the node is added.
    if( (null != childs) && ( childs.contains( node ) ) ) {
        return;
    }

    node.setParent( this);
    childs.add(node);
  }

  /**
   * Add a list of childs to the WizardNode
   * @param list the list of childs to add
   */
  public void addChilds(List list){
    for( int i = 0; i < list.size(); i++ ) {
      addChild( (WizardNode) list.get(i) );
    }
  }

  /**
   * Removes a Child from the list of childs
   * @param child the child to remove
   */
  public void removeChild( WizardNode child ) {
    childs.remove( child );
  }

  /**
   * Clears all the childs of the current WizardNode
   */
  public void clearChilds() {
    childs.clear();
  }

  /**
   * Returns cloned list of childs of current WizardNode
   * @return the cloned list of childs of current WizardNode
   */
  public List getCloneChilds() {
    if( null == childs ) {
      return( null );
    }

    // This is a shallow copy. Changing the returned list does not change this node, but the child
    // nodes inside it are shared.
    List clonedChilds = new ArrayList( childs );
      
    return( clonedChilds );
  }

  /**
   * Get the list of childs of current WizardNoed
   * @return the list of childs of current WizardNode
   */
  public List getChilds(){
    return childs;
  }

  /**
   * Get the count of childs of current WizardNode
   * @return the count of childs of current WizardNode
   */
  public int getChildsCount(){
      return childs.size();
  }

  /**
   * Get the child of WizardNode according to the given index
   * @param n the index of child to be returned
   * @return WizardNode the retrieved child from current WizardNode
   */
  public WizardNode getChildAt(int n){
      return (WizardNode)childs.get(n);
  }

  /**
   * This function should be called in order to set the child of current wizard node
   * as a child of the given newParent wizard node and to set this parent as the direct
   * parent of current wizard node
   * @param newParent the wizard node to be set as new parent of current wizard node
   */
  public void replaceParentOfChilds( WizardNode newParent ) {
    if( null == newParent ) {
      return;
    }

    // This local list is the live child list. It is read in full before clearChilds empties it.
    // After the loop, newParent becomes this node's only child, and it holds all the old children.
    List childs = this.getChilds();
    WizardNode child = null;

    //each child should be added as a child of the newParent
    for( int j = 0; j < childs.size(); j++ ) {

      child = (WizardNode)childs.get( j );
      newParent.addChild( child );
    }

    // Remove all childs of current wizard node
    this.clearChilds();

    // Add the new parent wizard node as direct parent of current wizard node
    addChild( newParent );
  }

  /**
   * Get the name of current WizardNode
   * @return String the name of the WizardNode
   */
  public String getName(){
    return this.name;
  }

  /**
   * Get the description of current WizardNode
   * @return String the description of the WizardNode
   */
  public String getDescription(){
    return this.desc;
  }

  /**
   * Get the value of current WizardNode
   * @return Object the value of the WizardNode
   */
  public Object getValue(){
    return this.value;
  }

  /**
   * Set the value of current WizardNode
   * @parm obj - Object - the value of the WizardNode
   */
  public void setValue(Object obj){
      this.value=obj;
  }

  /**
   * Set the id of current WizardNode
   * @parm id - String - the id of the WizardNode
   */
  public void setID(String id){
      this.id=id;
  }

  /**
   * Get the ID of current WizardNode
   * @return String the ID of current WizardNode
   */
  public String getID(){
    return this.id;
  }

  /**
   * Set the rootDir of current WizardNode
   * @parm rootDir - File - the rootDir of the WizardNode
   */
  public void setRootDirectory(File rootDir){
      this.rootDir=rootDir;
  }

  /**
   * Get the rootDir of current WizardNode
   * @return rootDir - File - the rootDir of the WizardNode
   */
  public File getRootDirectory(){

    // Get the parent folder this wizard node belongs to
    File result = rootDir;

    // In case this node does not have the root directory defined
    if( null == rootDir ) {

      // Retrieve the parent directiory from wizard info
      result = wizardInfo.getParentDirectory();
    }

    return( result );
  }

  /**
   * Set the rootdirectory of current WizardNode
   * @param rootDirString - String - the rootDirString of the WizardNode
  */
  public void setRootDirString(String rootDirString){
      this.rootDirString=rootDirString;
  }

  /**
   * Get the rootdirectory of current WizardNode
   * @return String - String - the rootDirString of the WizardNode
   */
  public String getRootDirString(){
      return this.rootDirString;
  }

  /**
   * Retrieves the first selected parent for the current node
   * @return the first selected parent
   */
  public WizardNode getFirstSelectedParent() {
    WizardNode firstSelectedParent = this.getParent();

    while( (firstSelectedParent != null) && !firstSelectedParent.isSelected() ) {
      firstSelectedParent = firstSelectedParent.getParent();
    }

    return( firstSelectedParent );
  }

  /**
   * Retrieveds the path from current node to root
   * @param root String
   * @return String
   */
  public String getPathToRoot(String root) {

    return( getPathToRoot( root, " > " ) );
  }

  /**
   * Retrieveds the path from current node to root
   * @param root String
   * @param pathSep String
   * @return String
   */
  public String getPathToRoot(String root, String pathSep) {

    WizardNode firstSelectedParent = getFirstSelectedParent();

    String parentPath = (firstSelectedParent != null ) ? firstSelectedParent.getPathToRoot( root, pathSep ) : null;

    // A parent whose path is exactly "ROOT" adds no prefix, so nodes placed directly under the
    // root show only their own name. Unselected ancestors are skipped, so they never appear in the
    // path. The root argument is only passed along and never read.
    String s = ( ( parentPath != null ) && !parentPath.equals( "ROOT" ) ) ? ( parentPath + pathSep ) : "";
    s = s + getName();

    return( s );
  }

  /**
   * Updates node data according to current node and its childs
   *
   * @throws Exception
   */
  public void updateNodeData() throws Exception{
    updateNodeData( null );
  }

  /**
   * Updates node data according to current node and its childs
   *
   * @param params - HashMap - values that were entered and set by the user
   * @throws Exception
   */
  public void updateNodeData(HashMap params) throws Exception{
    if(this.isSelected) {
        // The node's own data is written only when it is selected. The children are still
        // processed below in every case, so a selected child under an unselected parent is still
        // saved.
        updateCurrentData( params );

        // only nodes placed directly under the ROOT node are tagged to applications
        if( ( null != this.getParent() ) && ( null != this.getParent().getID() ) && ( this.getParent().getID().equals( "ROOT" ) ) ) {
          updateTaggedApplications();
        }
    }
    updateAllChildsData( params );
  }

  /**
   * Updates current data
   */
  protected void updateCurrentData() throws Exception {

    updateCurrentData( null );
  }

  /**
   * Updates current data according to WizardNode's type
   *
   * <p> Does nothing by default; WizardNode subclasses may override it
   * @throws Exception
   */
  protected void updateCurrentData(HashMap params) throws Exception {

  }

  /**
   * Update the tag data for the external applications that were marked for saving entries of current wizard node
   */
  protected void updateTaggedApplications() {

    // Runs only when there is at least one application id and the node has created an object id.
    // Only module and log nodes get tagged, and any other type is skipped without notice.
    if( ( null != this.getApplicationsIds() ) && ( this.getApplicationsIds().length > 0 ) && ( null != this.getNewObjectId() ) ){

      String type = null;

	    if( this instanceof WizardModuleNode ){
        type = "Module";
      } else if( this instanceof WizardLogNode ) {
        type = "Log";
      }

      if( null != type ) {

        MetaDataHelper.addMetaData( this.getApplicationsIds(), type, this.getNewObjectId(), this.getWizardInfo().getUserContext() );
      }
    }
  }

  /**
   * Update current data according to its childs data
   * @throws Exception
   */
  protected void updateAllChildsData() throws Exception {
    updateAllChildsData( null );
  }

  /**
   * Update current data according to its childs data
   * @throws Exception
   */
  protected void updateAllChildsData(HashMap params) throws Exception {
    for( int i = 0; i < childs.size(); i++){
      WizardNode n = (WizardNode)childs.get(i);

      // Every child shares this node's JobStatus object, so progress from the whole subtree lands
      // in one status. The application ids are passed down only when this node has a non-empty
      // set. Otherwise the child keeps its own set.
      n.setStatus( status );

      if( ( null != this.getApplicationsIds() ) && ( this.getApplicationsIds().length > 0 ) ) {

        n.setApplicationsIds( this.getApplicationsIds() );
      }

      n.updateNodeData( params );
    }
  }

  /**
   * Retrieves a wizard node by its key
   * @param key the key of the wizard node to be found
   * @return the found wizard node
   */
  public WizardNode findNodeFromKey( String key ) {

    StringTokenizer tokens = new StringTokenizer( key, "_" );

    WizardNode result = null;

    if( tokens.hasMoreTokens() ) {

      // Ignore the root first token
      tokens.nextToken();

      result = this;

      while( tokens.hasMoreTokens() ) {

        // Every token after the first is a zero-based child index read from this node downward.
        // For example, the key "r_2_0" gives this node's child 2, then that child's child 0. A
        // token that is not a number throws NumberFormatException, and an index out of range
        // throws IndexOutOfBoundsException. A key with no tokens returns null.
        int index = Integer.parseInt( tokens.nextToken() );

        result = result.getChildAt( index );
      }
    }

    return( result );
  }

  /**
   * Set the WizardInfo of current node
   * @param wizardInfo the WizardInfo of current node
   */
  public void setWizardInfo( WizardInfo wizardInfo ) {

    this.wizardInfo = wizardInfo;
  }

  /**
   * Retrieves the WizardInfo of current node
   * @return the WizardInfo of current node
   */
  public WizardInfo getWizardInfo(){

	  return( wizardInfo );
  }

  /**
   * Retrieves the type of current node
   * @return the type of current node
   */
  public abstract String getType();

  /**
   * Retrieves a cloned object
   * @return a cloned object
   */
  @Override
  public Object clone(){
    WizardNode clone = null;

    try {
      // Object.clone gives a shallow copy, so the clone shares the childs list, the parent,
      // wizardInfo and status with the original. If cloning fails, the error is logged and null is
      // returned.
      clone = (WizardNode) super.clone();
    } catch (CloneNotSupportedException e) {
      log.error("Failed to clone WizardNode " + this.getName(), e);
    }

    return clone;
  }

  public boolean isInternal() {
    return internal;
  }

  public void setInternal(boolean internal) {
    this.internal = internal;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public boolean isUseRepository() {
    return useRepository;
  }

  public void setUseRepository(boolean useRepository) {
    this.useRepository = useRepository;
  }

  public boolean isAddToMetaData() {
    return addToMetaData;
  }

  public void setAddToMetaData(boolean addToMetaData) {
    this.addToMetaData = addToMetaData;
  }

  public JobStatus getStatus() {
    return status;
  }

  public void setStatus(JobStatus status) {
    this.status = status;
  }

  public void setNewObjectId(String newObjectId) {
    this.newObjectId = newObjectId;
  }

  public String getNewObjectId() {
    return newObjectId;
  }

  public String[] getApplicationsIds() {
    return applicationsIds;
  }

  public void setApplicationsIds( String [] applicationsIds ) {
    this.applicationsIds = applicationsIds;
  }

  public WizardNode getChildById( WizardNode wizardNode, String id ) {

    if( ( null == wizardNode ) || ( null == id ) || id.length() == 0 ) {
      return( null );
    }

    // Backslashes are turned into forward slashes on both sides, so ids that are paths match
    // across separator styles. The search is depth-first and returns the first node that matches,
    // starting with wizardNode itself.
    id = id.replaceAll("\\\\", "/" );

    if( ( null != wizardNode.getID() ) && ( id.equals( wizardNode.getID().replaceAll("\\\\", "/" ) ) ) ) {
      return( wizardNode );
    }

    List childrens = wizardNode.getChilds();

    int i = 0;

    while( ( null != childrens ) && ( i < childrens.size() ) ) {

      WizardNode foundWizardNode = getChildById( (WizardNode)childrens.get( i ), id );

      if( null != foundWizardNode ) {

        return( foundWizardNode );
      }

      i++;
    }

    return( null );
  }

  public void merge( WizardNode newWizardNode ) {

    String id = getID();

    List children = getChilds();

    HashSet matchedNodeChildren = new HashSet();


    // Merges only when both nodes carry the same non-null id; otherwise nothing changes. Children
    // are matched by id, and a child with a null id throws here. Matched children are merged
    // recursively, and the newWizardNode children left unmatched are then added to this node,
    // which re-parents them.
    if( ( null != newWizardNode.getID() ) && ( newWizardNode.getID().equals( id ) ) ) {

        // Retrieve all childs from newWizardNode
        List nodeChildren = newWizardNode.getChilds();

        for( int i = 0; i < children.size(); i ++ ) {

          WizardNode child = (WizardNode)children.get( i );

          for( int j = 0; j < nodeChildren.size(); j++ ) {

            WizardNode nodeChild = (WizardNode)nodeChildren.get( j );

            if( child.getID().equals( nodeChild.getID() ) ) {

              matchedNodeChildren.add( child.getID() );

              child.merge( nodeChild );

              // Remove node child
              nodeChildren.remove( j );

              break;
            }
          }
        }

        // Whatever is left here had no id match among the existing children. addChild skips a node
        // that is already present, so a node that is equal is never added twice.
        for( int j = 0; j < nodeChildren.size(); j++ ) {

          WizardNode nodeChild = (WizardNode)nodeChildren.get( j );

          addChild( nodeChild );
        }
    }
  }

  public String describe() {

    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append( getID() );

    // The output looks like "id[child1, child2[grandchild]]". A node with no children prints only
    // its id.
    if( ( null != childs ) && ( childs.size() > 0 ) ) {

      stringBuilder.append( "[" );

      for( int i = 0; i < childs.size(); i++ ) {

        if( i > 0 ) {
          stringBuilder.append( ", " );
        }

        stringBuilder.append( ( (WizardNode)childs.get( i ) ).describe() );
      }

      stringBuilder.append( "]" );
    }

    return( stringBuilder.toString() );
  }

	/**
	 * @return the doAudit
	 */
	public boolean isDoAudit() {
		return doAudit;
	}

	/**
	 * @param doAudit the doAudit to set
	 */
	public void setDoAudit(boolean doAudit) {
		this.doAudit = doAudit;
	}

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

  public boolean isSaveByUpdate() {
    return saveByUpdate;
  }

  public void setSaveByUpdate(boolean saveByUpdate) {
    this.saveByUpdate = saveByUpdate;
  }

  public Logger getExtLog() {
    return extLog;
  }

  public void setExtLog(Logger extLog) {
    this.extLog = extLog;
  }

  public String getSequenceId() {
    return sequenceId;
  }

  public void setSequenceId(String sequenceId) {
    this.sequenceId = sequenceId;
  }

  public WizardNodesSorter getSorter() {
    return sorter;
  }

  public void setSorter(WizardNodesSorter sorter) {
    this.sorter = sorter;
  }
}
