/*
 * Base view for an import step: a "Location" titled panel with a description label and a file
 * chooser, plus "previous" and "next" links. "next" calls doNext, which is empty here, and getFile
 * reads the chosen file. The header title and description are empty unless the matching methods
 * are overridden.
 */
package zalmerio.app.views.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.app.views.widgets.ZalmerioFileChooser;

/**
 * Default ImportView.
 */

public class ImportView extends ZalmerioDefaultView {

	/**
	 * Created in creatLocationPanel, so getFile before createView would hit a null chooser.
	 */
	protected ZalmerioFileChooser fileChooser;
	
	/* (non-Javadoc)
	 * @see zalmerio.app.views.ZalmerioDefaultView#createView()
	 */
	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle(getHeaderTitle());
		JPanel pnl = createImportView(manager);
		// The "next" link has a null target; its only action is the listener added below.
		LinkLabel[] links = createLinks(new String[]{"previous" , "next"}, new String[]{"javascript:history.go(-1)", null});
		links[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doNext();
			}
		});
		return createViewPanelWithLinks(pnl, links);

	}

	/**
	 * Hook that returns the location panel; overriding it changes the whole import body.
	 */
	protected JPanel createImportView(ZalmerioUIManager manager) {
		return creatLocationPanel(manager);
	}

	protected JPanel creatLocationPanel(ZalmerioUIManager manager) {
		fileChooser = new ZalmerioFileChooser();
		JLabel desclbl = manager.createLabel(getImportDescription());
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(desclbl, c);
		pnl.add(desclbl);
		c.gridy = 1;
		c.weighty = 1.0;
		c.insets.top = 5;
		gb.setConstraints(fileChooser, c);
		pnl.add(fileChooser);

		return ViewsCreator.createTitlePanel("Location", pnl, 15, BorderFactory.createEmptyBorder(10, 20, 10, 20));
	}
	
	protected File getFile() {
		return fileChooser.getFile();
	}
	
	protected String getHeaderTitle(){
		return "";
	}

	protected String getImportDescription(){
		return "";
	}

	public void doNext(){}
}
