/*
 * Builds a named snapshot for a widget and registers it with the SnapshotManager singleton. The
 * request overload takes the widget and user context from a WidgetFlowRequest and delegates to the
 * main overload.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

public class WidgetFlowHelper {

	
	public static Snapshot createSnapshot(WidgetFlowRequest request, String name) {
		return createSnapshot(request.getWidget(),request.getContext(),name);
	}
	
	public static Snapshot createSnapshot(ZalmeRioWidget widget, UserContext context, String name) {
		SnapshotManager smgr = SnapshotManager.getInstance();
		Snapshot snapshot = new Snapshot();
		snapshot.setName(name);
		// The id is the widget id followed by the current time in milliseconds, so widget "w7" at
		// 1234 ms gets "w71234". The created time is read by a separate call and may differ by a
		// millisecond.
		String id = widget.getId() + System.currentTimeMillis();
		snapshot.setId(id);
		snapshot.setDescription("");
		snapshot.setCreatedTime(System.currentTimeMillis());
		// The manager's return value replaces the local object, so callers receive whatever
		// instance the manager hands back.
		snapshot = smgr.addSnapshot(snapshot,context);
		return snapshot;
		
		
	}
	
}
