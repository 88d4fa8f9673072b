/*
 * Base view for export steps: it wraps a subclass-supplied panel with "previous" and "next" links,
 * where previous steps back one history entry and next calls doNext through an update worker.
 * Subclasses override createExportView and doNext.
 */
package zalmerio.app.views.tools.export;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;

public class ExportGeneralView extends ZalmerioDefaultView {

	@Override
	protected JPanel createView() {
		JPanel pnl = new JPanel(new BorderLayout());
		
		pnl.add(createExportView());
		return createViewPanelWithLinks(pnl, createLinks());
	}

	
	protected JPanel createExportView() {
		// override it
		return new JPanel(new BorderLayout());
	}
	
	protected LinkLabel[] createLinks() {
		String[] names = new String[] {"previous", "next"};
		// Both links are null, so navigation comes only from the action listeners added below;
		// result[0] and result[1] follow the order of names.
		String[] links = new String[] {null, null};
		LinkLabel[] result = createLinks(names, links);
		result[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doPrevious();
			}
		});
		
		result[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createUpdateWorker(new DefaultDataUpdater(ExportGeneralView.this) {
					@Override
					public void update() {
						doNext();
					}
				});
			}
		});

		return result;
	}

	protected void doNext() {
		
	}
	
	public void doPrevious() {
		controller.goHistory(-1);
	}
}
