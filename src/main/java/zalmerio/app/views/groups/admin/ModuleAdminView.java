/*
 * Builds the Swing form for adding or editing a module and saving it. createView loads every
 * module the user can see and picks the module to show: from MODULE_ID, else from the
 * CURRENT_MODULE session attribute, else a new Module. It stores that module back as
 * CURRENT_MODULE, filters the modules that may be its parent, and builds the "General" panel and a
 * table of its members. doSave reads the fields that createGlobalPanel creates, so createView must
 * run first; it applies the edits to a clone of curmod and passes it, with the chosen parent, to
 * the admin site manager.
 */
package zalmerio.app.views.groups.admin;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.ModuleListModel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

/**
 * An Administration view which enables an administrator to manage (add/edit) a module.
 */
public class ModuleAdminView extends ZalmerioDefaultView {

    /**
     * Filled by createGlobalPanel with the filtered candidate parents; doSave reads its selected
     * index to pick the parent.
     */
    protected JComboBox parentCombo;
    /**
     * Edit fields created in createGlobalPanel from the current module's values; doSave reads them
     * back trimmed.
     */
    protected JTextField nameFld;
    protected JTextField ownerFld;
    protected JTextField descFld;

    /**
     * Module being shown; createView sets it and also publishes it as the CURRENT_MODULE global
     * attribute, and doSave replaces it with its clone.
     */
    protected Module curmod;
    
    /**
     * Returns null after queuing an error redirect when modules cannot be loaded or the requested
     * module cannot be looked up.
     */
    protected JPanel createView() {
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    SiteManagment mgmt = SiteManagment.getInstance();
    ApplicationSecurityManager security =
        ApplicationSecurityManager.getInstance();
    UserSecurity user = security.getUserSecurity();

    Module[] mdarr = null;
    Module parentMod = null;

    //get all modules.
    try {
      mdarr=mgmt.getAllModules(user,true);
    }catch (Exception e1) {
      addError("Failed on loading modules");
      sendRedirectToError();
      return null;
    }

    // take the module id parameter which should be taken from the url
    // /logeye/groups/admin/moduleadmin.jsp?MODULE_ID=someid
    // A request with OP=ADD creates a new module instead of loading an existing one.

    String modid= getParameter("MODULE_ID");
    String op= getParameter("OP");
    // Any OP other than ADD, including none, means editing an existing module.
    if ((op == null) || (!op.equals("ADD"))) {

      boolean foundModule=false;
      // A blank MODULE_ID falls back to the module held in CURRENT_MODULE; if there is none, modid
      // stays empty and no lookup happens.
      if ((modid ==null) || modid.trim().equals("")) {
        modid = "";
        curmod = (Module) getGlobalAttribute("CURRENT_MODULE");               
        if (curmod != null)
          modid = curmod.getId();
      }

      if ((modid!=null) && (modid.length()>0)) {
        try {
          curmod = mgmt.getModuleFromId(modid);
          parentMod=mgmt.getParentModule(modid);
          // The parent may be missing from the modules visible to this user, so it is appended so
          // that the combo can still preselect it; for example, a 3-entry array without the parent
          // grows to 4 entries with the parent last.
          if (parentMod != null) {
            foundModule=false;
            // check if the parent module appears in the mod array
            // if it does not insert it into the array.
            for (int i=0;i<mdarr.length; i++) {
              if (mdarr[i].getId().equals(parentMod.getId())) {
                foundModule=true;
                break;
              }
            }
            if (!foundModule) {
              Module tmp[] = new Module[mdarr.length+1];
              System.arraycopy(mdarr,0,tmp,0,mdarr.length);
              mdarr = tmp;
              mdarr[mdarr.length-1] = parentMod;
            }
          } // if none will be created. See below.

        } catch (Exception e) {
          addError("Can not find the module!");
          addError("It is probable that the module was deleted by another user.");
          addError("You can refresh your browser in oreder to get an updated view.");
          sendRedirectToError();
          return null;
        }
      }
    }

    // A new Module with an empty modid stands for the add case; either way the module is stored as
    // CURRENT_MODULE, where the remove actions also read it.
    if (curmod == null) {
      curmod = new Module();
      modid = "";
      setGlobalAttribute("CURRENT_MODULE",curmod);
    }else {
      setGlobalAttribute("CURRENT_MODULE",curmod);
    }



    String imd=curmod.getId();

    // notmodules is false only for the module whose id is rootModule, compared without case; that
    // hides the parent row and the cancel/save links.
    boolean notmodules=true;
    if ((imd !=null )&&(imd.equalsIgnoreCase("rootModule"))) {
      notmodules=false;
    }
    // Editing needs at least one loaded module; with a user and a non-empty id, the per-module
    // permission decides, so a new module without an id stays editable whenever modules exist.
    boolean isEditable=(mdarr.length>0);
    if (isEditable) {
      if (user != null) {
        if ((imd!=null) && (imd.length()>0))
          isEditable=user.isModuleMemberEditable(imd);
      }
    }
    
    List l=curmod.getModuleMembers(user);
    ModuleMember[] childs= (ModuleMember[] ) l.toArray(new ModuleMember[l.size()]);

    // keep only the modules that may serve as the parent of the current module
    ArrayList list = new ArrayList();
    // Skips the module itself and any module that its isValidParent rejects; the combo's indexes
    // refer to this filtered array, not to mdarr.
    for (int i=0; i<mdarr.length;i++) {
      if (!mdarr[i].getId().equals(curmod.getId())) {      
          if (curmod.isValidParent(mdarr[i]))
            list.add(mdarr[i]);         
      }
    }
    Module[] parents = (Module[]) list.toArray(new Module[list.size()]);
  
    
    setHeaderTitle("Module "+curmod.getName());

    JPanel generalPnl =
        createGlobalPanel(
            manager,
            parents,
            curmod,
            parentMod,
            notmodules);
    JPanel membersPanel =
        createMembersPanel(
            manager,         
            childs);

    JPanel pnl = new JPanel(new BorderLayout());
    pnl.add(generalPnl, BorderLayout.NORTH);
    pnl.add(membersPanel, BorderLayout.CENTER);

    if (notmodules) {
      String[] names = { "cancel", "save"};
      // Save has no target path; the listener added below runs doSave instead.
      String[] linksAction = { "/logeye/logEyePortal.jsp", null };

      LinkLabel[] labels = createLinks(
          names,
          linksAction);

      // labels[1] is save, matching the order of names; it is hidden when the user may not edit
      // the module.
      labels[1].setVisible(isEditable);
      labels[1].addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e) {
          doSave();
        }
      });
      pnl= createViewPanelWithLinks(pnl,labels);
    }

    return pnl;
  }
  
  
  /**
   * Besides returning the panel, this assigns parentCombo, nameFld, ownerFld and descFld, which
   * doSave depends on.
   */
  protected JPanel createGlobalPanel(ZalmerioUIManager manager,
                                      Module[] mdarr,
                                      Module curmod,
                                      Module parentMod,
                                      boolean notModules) {

    // labels
    JLabel parentLbl = manager.createLabel("Parent module");
    ModuleListModel model=new ModuleListModel(mdarr);

    parentCombo = manager.createComboBox(model);
    int index= -1;
    // Keeps the last entry equal to parentMod; with no match the index stays -1 and the combo's
    // selection is left to its model.
    for (int i=0; i<mdarr.length; i++)   {
      if (mdarr[i].equals(parentMod))
              index=i;
    }
    if (index >=0)
      parentCombo.setSelectedIndex(index);

    JLabel nameLbl =  manager.createLabel("Name");
    nameFld= manager.createTextField(curmod.getName(),20);

    JLabel ownerLbl =  manager.createLabel("Owner");
    ownerFld= manager.createTextField(curmod.getOwner(),20);

    JLabel descLbl =  manager.createLabel("Description");
    descFld= manager.createTextField(curmod.getDescription(),30);

    // build panel the tricky(!) way
    JPanel pnl = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    pnl.setLayout(gb);

    // customize constraints
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridy=0;
    c.insets.top=2;

    // layout labels
    if (notModules) {
      gb.setConstraints(parentLbl, c);
      pnl.add(parentLbl);
    } else {
      // When the parent row is skipped, the row starts at -1 so that the next increment puts the
      // name label on row 0.
      c.gridy=-1;
    }
    c.gridy++;
    gb.setConstraints(nameLbl, c);
    pnl.add(nameLbl);
    c.gridy++;
    gb.setConstraints(ownerLbl, c);
    pnl.add(ownerLbl);
    c.gridy++;
    // The last row takes weighty 1, so it absorbs extra vertical space and the rows above stay
    // packed at the top.
    c.weighty = 1.0;
    gb.setConstraints(descLbl, c);
    pnl.add(descLbl);

    // layout input fields
    c.weightx = 1.0;
    // Moves back to row 0 in column 1 for the inputs; weightx 1 gives extra width to this column,
    // and the 30-pixel left inset separates it from the labels.
    c.gridy = 0;
    c.gridx = 1;
    c.weighty = 0.0;
    c.insets.left=30;
    if (notModules){
      gb.setConstraints(parentCombo, c);
      pnl.add(parentCombo);
    } else c.gridy=-1;
    c.gridy++;
    gb.setConstraints(nameFld, c);
    pnl.add(nameFld);
    c.gridy++;
    gb.setConstraints(ownerFld, c);
    pnl.add(ownerFld);
    c.gridy++;
    c.weighty = 1.0;
    gb.setConstraints(descFld, c);
    pnl.add(descFld);

    return
        ViewsCreator.createTitlePanel(
            "General",
            pnl,
            BorderFactory.createEmptyBorder(0, 20, 0, 10));
  }
  protected JPanel createMembersPanel(
      ZalmerioUIManager manager,
      ModuleMember[] members) {
    JPanel pnl = ViewsCreator.createTableRowsPanel( new ModuleTableModel(members) );
    return ViewsCreator.createTitlePanel("Module Members", pnl, BorderFactory.createEmptyBorder(20, 20, 0, 10));
  }

  /**
   * Called from the save link's listener.
   */
  protected void doSave() {
      String name = nameFld.getText().trim();
      if ((name == null) || (name.trim().equals(""))){
          addError("No name was supplied.");
          redirectToError();
          return;
      }

      UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();
      String modId = (curmod != null) ? curmod.getId() : null;
      // Repeats the edit-permission check at save time; a new module with no id skips it.
      if ((user != null) && (modId != null) && (modId.length() > 0)
          && !user.isModuleMemberEditable(modId)) {
          addError("You are not allowed to edit this module.");
          redirectToError();
          return;
      }

      int index=0;
      index = parentCombo.getSelectedIndex();
      // -1 means nothing is selected in the combo.
      if (index==-1) {
          addError("You can not set the module to be its parent.");
          redirectToError();
          return;
      }
      if (curmod!=null){
          try {
              // The edits are applied to the object that clone returns rather than to curmod as
              // stored in CURRENT_MODULE; if clone throws, curmod itself is edited.
              curmod=(Module)curmod.clone();
          } catch (Exception e) {}
      }
      curmod.setName(name);
      curmod.setOwner(ownerFld.getText().trim());
      curmod.setDescription(descFld.getText().trim());

      ModuleListModel model=(ModuleListModel)parentCombo.getModel();
      // index points into the filtered parents array that createView passed to the model.
      Module parent= model.getModuleAt(index);
      try {
          // Used both for a new module and for an edited one.
          SiteManagment.getAdminInstance().addModule(curmod,parent);
      } catch (Exception e) {
          addError("Failed to save module to its parent");
          redirectToError();
          return;
      }

      redirectToMessage("Module operation ended successfully", null, "/logeye/groups/admin/moduleadmin.jsp", true);
  }

  /**
   * Three columns (linked name, description, edit/delete links), with one row for each entry of
   * the members array.
   */
  class ModuleTableModel extends AbstractTableModel {
    /**
     * One listener shared by all the name links in the table.
     */
    ActionListener l = createRedirectLinkAction();
    ModuleMember[] mdarr;
    String[] names = new String[] { "Name", "Description", "" };
    ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    public ModuleTableModel(ModuleMember[] mdarr) {
      this.mdarr = mdarr;
    }
    public String getColumnName(int column) {
      return names[column];
    }
    public int getColumnCount() {
      return names.length;
    }
    public int getRowCount() {
      return mdarr.length;
    }
    public Object getValueAt(int rowIndex, int columnIndex) {
      ModuleMember mod= mdarr[rowIndex];
      String link = null;
     
      switch (columnIndex) {
        case 0 :
          // Members of type Log, compared without case, link to the log pages by their id; every
          // other type links back to this admin page or to the module-removal check.
          if (mod.getType().equalsIgnoreCase("Log"))
            link = "/logeye/loggers/logview.jsp?logid="+mod.getId();
          else    
            link = "/logeye/groups/admin/moduleadmin.jsp?MODULE_ID=" + mod.getId();
          LinkLabel lbl = manager.createLinkLabel(mod.getName(), link, l);
          lbl.setHorizontalAlignment(SwingConstants.LEFT);
          return lbl;
        case 1 :
          return mod.getDescription();
        case 2 :
          String[] names = new String[] { "edit", "delete" };
          String[] links = new String[2];
          if (mod.getType().equalsIgnoreCase("Log")) {
            links[0] = "/logeye/loggers/admin/logeditaction.jsp?LOG_ID=" + mod.getId();
            links[1] = "/logeye/loggers/admin/logremoveopcheck.jsp?LOG_ID=" + mod.getId();               
          }
          else {              
            links[0] = "/logeye/groups/admin/moduleadmin.jsp?MODULE_ID=" + mod.getId();
            links[1] = "/logeye/groups/admin/removeopcheck.jsp?MODULE_ID=" + mod.getId();
          }
          return ViewsCreator.createLinksPanel(createLinks(names, links),
            2, 10);
      }
      // Column indexes outside 0 to 2 give null.
      return null;
    }
  }
}
