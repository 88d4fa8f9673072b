/*
 * Turns a view-type name into a configured view representation. getViewRepresentation maps the
 * string to a ViewType through getViewType, then getViewBuilder creates the matching
 * representation and copies the request's model configuration key onto it. The result is null when
 * the name is empty or unknown, or when the type has no branch here, so callers must check it.
 */
package zalmerio.middleware.bl.commons.view;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.list.ListViewRepresentation;
import zalmerio.middleware.bl.commons.view.multipletable.MultipleTableViewRepresentation;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;
import zalmerio.middleware.bl.commons.view.tree.SlidingTreeViewRepresentation;
import zalmerio.middleware.bl.commons.view.tree.TreeViewRepresentation;

public class ViewRepresentationFactory {
	protected static Logger log = Logger.getLogger(ViewRepresentationFactory.class);
	
	public static ViewRepresentation getViewRepresentation(String viewType,
			ViewRepresentationInitRequest request) {
		return getViewBuilder(getViewType(viewType), request);
	}
	
	public static ViewType getViewType(String viewType) {
		if (viewType != null && viewType.length() != 0) {
			// Only the first character is upper-cased, so "tableTree" becomes "TableTree" and
			// matches, while "TABLETREE" or "table_tree" fail the exact valueOf lookup.
			String key = Character.toUpperCase(viewType.charAt(0)) + viewType.substring(1);
			try {
				return ViewType.valueOf(key);
			}
			catch (Exception e) {
				log.error("Failed to find view type " + viewType);
			}
		}
		return null;
	}
	
	public static ViewRepresentation getViewBuilder(
			ViewType viewType, ViewRepresentationInitRequest request) {
		ViewRepresentation result = null;
		if (viewType != null) {
			// A null request leaves the key null instead of failing.
			String confKey = request != null ? request.getModelConfKey() : null;
			if (viewType == ViewType.Table) {
				TableViewRepresentation tableView = new TableViewRepresentation();
				tableView.setModelConfKey(confKey);
				result = tableView;
			}
			else if (viewType == ViewType.List) {
				ListViewRepresentation tableView = new ListViewRepresentation();
				tableView.setModelConfKey(confKey);
				result = tableView;
			}
			else if (viewType == ViewType.Tree || viewType == ViewType.TableTree) {
				TreeViewRepresentation treeView = new TreeViewRepresentation();
				treeView.setModelConfKey(confKey);
				// Tree and TableTree share one class, and this flag is true only for TableTree.
				treeView.setTableView(viewType != ViewType.Tree);
				result = treeView;
			}
			else if (viewType == ViewType.SlidingTree) {
				SlidingTreeViewRepresentation treeView = new SlidingTreeViewRepresentation();
				treeView.setModelConfKey(confKey);
				result = treeView;
			}
			else if (viewType == ViewType.Multitable) {
				MultipleTableViewRepresentation view = new MultipleTableViewRepresentation();
				view.setModelConfKey(confKey);
				result = view;
			}
		}
		return result;
	}
}
