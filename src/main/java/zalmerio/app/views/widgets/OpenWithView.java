/*
 * Asks whether to add an "open with" entry to the Windows right-click menu. Either link starts a
 * worker that calls QuickViewTool.updateRegistry when the answer is yes, then passes the click
 * event on to this view's listeners. show uses that event to hide its modal dialog.
 */
package zalmerio.app.views.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.util.SwingWorker;
import zalmerio.tools.QuickViewTool;

public class OpenWithView extends JPanel implements ActionListener {

    protected Logger log = Logger.getLogger(OpenWithView.class);

    protected LinkLabel yesLink;
    protected LinkLabel noLink;

	public OpenWithView() {
	    init();
	}

	protected void init() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		JLabel lbl = manager.createLabel("Do you want to add \"open with xtrim\" to windows right click menu?");
		yesLink = manager.createLinkLabel("yes", this);
		noLink = manager.createLinkLabel("no", this);

		JPanel linksPnl = ViewsCreator.createLinksPanel(new LinkLabel[] {yesLink, noLink});
		setLayout(new BorderLayout());
		add(lbl, BorderLayout.CENTER);
		add(linksPnl, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5,20,5,20));
	}

   	/**
   	 * Registry failures are logged and swallowed, so listeners are told in every case and the
   	 * dialog closes whether or not the update worked. The forwarded event is the link's own, so
   	 * its source is yesLink or noLink, not this view.
   	 */
   	public void actionPerformed(final ActionEvent e) {
		SwingWorker worker = ViewsCreator.createUpdateWorker(new DefaultDataUpdater(this) {
			public void update() {
				if (e.getSource() == yesLink)  {
					try {
						QuickViewTool.updateRegistry();
					} catch(Exception exc) {
						log.error("Failed to update registry", exc);
					}
				}

				fireActionPerformed(e);
			}
		});
		worker.start();
	}

	public void addActionListener(ActionListener l) {
	  listenerList.add(ActionListener.class, l);
  	}

  	public void removeActionListener(ActionListener l) {
    	listenerList.remove(ActionListener.class, l);
  	}

  	/**
  	 * A null event is dropped; otherwise listeners run from last added to first.
  	 */
  	protected void fireActionPerformed(ActionEvent e) {
		if (e != null) {
  			Object[] listeners = listenerList.getListenerList();
    		for (int i  = listeners.length - 2; i >= 0; i-=2)
      			if (listeners[i]==ActionListener.class) {
        			((ActionListener)listeners[i+1]).actionPerformed(e);
      			}
  		}
  	}

  	/**
  	 * With no options the pane shows no buttons, so choosing a link is what hides the dialog.
  	 * createDialog gives a modal dialog, so show returns once the dialog is hidden.
  	 */
  	public static void show(Component parentComponent) {
  		final OpenWithView view = new OpenWithView();
  		JOptionPane pane = new JOptionPane(view, JOptionPane.PLAIN_MESSAGE);
  		pane.setOptions(new Object[] { });
  		pane.setBackground(Color.WHITE);
  		pane.setBorder(null);

  		final JDialog dialog = pane.createDialog(parentComponent, "Add Quick View");
  		view.addActionListener(new ActionListener() {
  			public void actionPerformed(ActionEvent e) {
  				dialog.setVisible(false);
  			}
  		});
  		dialog.show();
  	}

}
