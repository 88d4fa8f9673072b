/*
 * Builds the export screen for the log stored under "CURRENT_LOG": a choice between exporting the
 * original files and transforming to XML, CSV or tab-delimited, plus a list of export-method
 * links. Every method link reports to actionPerformed, which turns the current choice into a
 * Transformer, stores an ExportFlow holding the log and transformer under "EXPORT_FLOW", and
 * redirects to that link's page. updateViewFromHistoryExtraInfo reads the same flow back to
 * restore the selection, and createView must run first since the handlers use the widgets and lbm
 * it sets.
 */
package zalmerio.app.views.tools.export;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogView extends ZalmerioDefaultView implements ActionListener {
    protected JRadioButton exportRadio;
    protected JRadioButton transformRadio;
    protected JComboBox transformCombo;
    protected LogBrowsingManager lbm;
    
    /**
     * Transformer type codes as distinct bits (1, 2, 4), used only to map a stored transformer's
     * type back to a combo index.
     */
    public static final int TRAN_TYPE_XML = 0x01;
    public static final int TRAN_TYPE_CSV = 0x02;
    public static final int TRAN_TYPE_TAB = 0x04;
    
    protected JPanel createView() {
    	lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
    	// With no log selected an error redirect is issued and an empty panel is returned so the
    	// caller still gets a component.
    	if (lbm == null) {
    		addError("You must select a log fist.");
    		sendRedirectToError();
    		return new JPanel();
    	}
    	
    	ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
    	
    	setHeaderTitle("Export Log");

    	JPanel[] panels = new JPanel[2];
    	panels[0] = createOptionPanel(manager);
    	panels[1] = createMethodsPanel(manager);
    	
    	
        JPanel pnl    = createViewFromList(panels);
        
    	return createViewPanelWithLinks(pnl, 
    			createLinks(new String[] {"cancel"}, 
    						new String[] {"javascript:history.go(-1)"}));
    }
    
    protected JPanel createOptionPanel(ZalmerioUIManager manager) {
        exportRadio = manager.createRadioButton("Just export the original files, so it will be possible to import the package");

        transformRadio = manager.createRadioButton("Only transform the current data to the following type");
        transformCombo = manager.createComboBox(new String[] {"XML", "CSV", "TAB Delimited"});
        transformCombo.setSelectedIndex(0);
        
        // Transform is the default choice, so with no change the first method link transforms to
        // XML.
        transformRadio.setSelected(true);
        // Moving focus into the combo selects the transform radio, so picking a format implies
        // transforming.
        transformCombo.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				transformRadio.setSelected(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
        	
        });
        
        boolean isMerge = false;
        String merge = this.getParameter("type");
        if ((merge != null) && (merge.equals("merge"))) {
        	isMerge = true;
        } 
        // For a merged log (request parameter type=merge, as set by ExportEditAction) the
        // export-originals option is hidden, leaving transform as the only visible choice.
        if (isMerge) {
        	exportRadio.setVisible(false);
        }

        ButtonGroup group = new ButtonGroup();
        group.add(exportRadio);
        group.add(transformRadio);

        JPanel pnl    = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        c.weightx = 1.0;
        c.weighty = 0.0;
        // The export radio spans both columns of row 0; row 1 holds the transform radio in column
        // 0 and the combo in column 1 with a 5-pixel left gap.
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        gb.setConstraints(exportRadio, c);
        pnl.add(exportRadio);

        c.gridy = 1;
        c.gridwidth = 1;
        c.weighty = 1.0;
        c.weightx = 0.0;
        gb.setConstraints(transformRadio, c);
        pnl.add(transformRadio);

        c.gridx = 1;
        c.weightx = 1.0;
        c.insets.left = 5;
        gb.setConstraints(transformCombo, c);
        pnl.add(transformCombo);

        return ViewsCreator.createTitlePanel("Transformation", pnl, 10, null);
    }
    
    protected JPanel createMethodsPanel(ZalmerioUIManager manager) {
    	String[] names = new String[] {
    				"Get current log as Zip",
    				"Zip and send current log by email",
    				"Zip and send current log to ftp site",
    				"Zip and copy current log to a local file system address",
    				"Zip and copy current log over SSH to a remote machine"
    	};
    	
    	// Parallel to names: entry i is the page, relative to /logeye/tools/export/, opened by
    	// link i, so both arrays must keep the same length and order.
    	String[] methods = new String[] {
    				"getLogZipAction.jsp",
    				"email/exportLogMail.jsp",
    				"ftp/exportLogFtp.jsp",
    				"fsys/exportLogFS.jsp",
    				"telnet/exportLogTelnetSsh.jsp"
		};
    	
    	JPanel pnl = new JPanel();
    	GridBagLayout gb = new GridBagLayout();
    	GridBagConstraints c = new GridBagConstraints();
    	pnl.setLayout(gb);
    	
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        LinkLabel link = null;
    	for (int i = 0; i < names.length; i++) {
    		// Each link uses this view as its listener, so all five methods go through
    		// actionPerformed.
    		link = manager.createLinkLabel(names[i], methods[i], this);
    		
            if (i == names.length - 1) {
            	c.weighty = 1.0;
            }
            c.gridy = i;
            gb.setConstraints(link, c);
            pnl.add(link);
    	}
    	
    	return ViewsCreator.createTitlePanel("Select exporting method", pnl, 10, BorderFactory.createEmptyBorder(10, 0, 0, 0));
    }

    public void actionPerformed(ActionEvent e) {
    	// Index stays -1 when the export radio is chosen, falling to the default case and the file
    	// transformer; with transform selected and "CSV" chosen, index 1 picks the CSV
    	// transformer.
    	int index = -1;
    	if (transformRadio.isSelected()) {
    		index = transformCombo.getSelectedIndex();
    	}

    	Transformer trans = null;
    	switch (index) {
    	case 0:
    		trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
    		break;
    	case 1:
    		trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
    		break;
    	case 2:
    		trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
    		break;
    	case 3:
    		trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
    		break;
    	default:
    		trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
    	}

    	// A null result from the factory stops with an error redirect before any flow is stored.
    	if (trans == null) {
    		addError("Did not find a transformer for index -" + index);
    		redirectToError();
    		return;
    	}
    	
		try {
			ExportFlow flow = new ExportFlow();
	    	flow.setLogBrowsingManager(lbm);
	    	flow.setTransformer(trans);
	    	// Stored globally before redirecting so the target page reads the log and transformer
	    	// from this same flow.
	    	setGlobalAttribute("EXPORT_FLOW", flow);
	    	
	    	// set a specific link for every method. contianed in the "link" property
	    	LinkLabel linkLbl = (LinkLabel) e.getSource();
	    	String link = linkLbl.getLink();
	    	// An empty link falls back to this page; for the FTP link the redirect goes to
	    	// /logeye/tools/export/ftp/exportLogFtp.jsp.
	    	if (link == null | link.length() == 0) {
	    		link = "exportLog.jsp";
	    	}
	        redirect("/logeye/tools/export/" + link);

		} catch (Exception e1) {
			// Failures are only printed; no error message is added.
			e1.printStackTrace();
		}
    }

    /**
     * Restores the choice from the stored "EXPORT_FLOW": a file transformer selects the export
     * radio, otherwise the transform radio plus the combo entry matching the type code; an unknown
     * code leaves the combo unchanged, and no stored flow or transformer changes nothing.
     */
    public void updateViewFromHistoryExtraInfo(Object obj) {
    	ExportFlow flow = (ExportFlow) getGlobalAttribute("EXPORT_FLOW");
    	
    	if (flow != null) {
        	Transformer trans = flow.getTransformer();
        	if (trans != null) {
        		final int type = trans.getType();
        		if (type == TransformationFactory.TRAN_TYPE_FILE.intValue()) {
        			exportRadio.setSelected(true);
        		} else {
        			transformRadio.setSelected(true);
        			
        			// update the types list
        			int selectedIndex = -1;
        			switch (type) {
        			case TRAN_TYPE_XML:
        				selectedIndex = 0;
        				break;
        			case TRAN_TYPE_CSV:
        				selectedIndex = 1;
        				break;
        			case TRAN_TYPE_TAB:
        				selectedIndex = 2;
        				break;
        			}
        			
        			if (selectedIndex >= 0) {
        				transformCombo.setSelectedIndex(selectedIndex);
        			}
        		}    		
        	}
    	}

    }
    
}
