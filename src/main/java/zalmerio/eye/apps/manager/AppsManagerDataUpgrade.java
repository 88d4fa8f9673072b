/*
 * Converts dashboards that use the column-based portal container into the structure-based
 * container, whose layout is a JSON grid of panels. upgradeApplication walks an app's dashboards
 * and calls upgradeDashboard on each. That calls convertColumnsToStructureContainer, which asks
 * getLayoutObj for the grid. getLayoutObj places the pinned-top gadgets and then each column's
 * gadgets through handleWidget, which recurses into container gadgets and returns how far a
 * container outgrows its slot, so later rows can move down. A converted dashboard is written back
 * as XML when the request asks for saving.
 */
package zalmerio.eye.apps.manager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalColumnsWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.XMLUtil;

public class AppsManagerDataUpgrade {

	/**
	 * Only the existence of this file is checked, not its contents.
	 */
	public static final File FILE_UPGRADE_INDICATOR = new File(AppsManager.DEPLOYS_APP_DIR, "upgrade");
	
	protected static final Logger log = Logger.getLogger(AppsManagerDataUpgrade.class); 
	
	public static boolean doesAppNeedUpgrade() {
		if (FILE_UPGRADE_INDICATOR.exists()) return true;
		else return false;
	}
	
	public static AppContainer upgradeApplication(AppsManagerDataUpgradeRequest dataUpgradeRequest, AppContainer appContainer) {
		if (appContainer == null) return null;
		AppConfig appContainerConfig = appContainer.getConfig();
		if (appContainerConfig == null) return null;
		
		// Each dashboard gets its own try block, so one failed conversion is logged and the rest
		// still run; the app container is returned either way.
		for (WidgetsView dashboard : appContainerConfig.getDashboardsList()) {
			try {
			if (dashboard != null)
				upgradeDashboard(dataUpgradeRequest, dashboard);
			}
			catch (Exception e) {
				log.error("Failed to update dashboard with new layout. appId=" + appContainerConfig.getId() + ";dashboardId=" + dashboard.getId(), e);
			}
		}
		
		return appContainer;
	}
	
	public static WidgetsView upgradeDashboard(AppsManagerDataUpgradeRequest dataUpgradeRequest, WidgetsView dashboard) throws Exception {
		if (dashboard == null) return null;
		WidgetsViewContainer container = dashboard.getContainer();
		// Dashboards that are already structure-based are returned unchanged, so running the
		// upgrade again skips them; any other container type must be a PortalWidgetsViewContainer,
		// otherwise the cast below throws.
		if (container instanceof PortalStructureWidgetsViewContainer) return dashboard;
		
		// If the layout cannot be built, the dashboard keeps its old container and is not saved.
		PortalStructureWidgetsViewContainer structureWidgetsViewContainer = convertColumnsToStructureContainer((PortalWidgetsViewContainer)container);
		if (structureWidgetsViewContainer == null) return dashboard;
		dashboard.setContainer(structureWidgetsViewContainer);
		// Saving happens only after the container is swapped, so if the save throws, the dashboard
		// in memory is already converted.
		if (dataUpgradeRequest.isSave()) saveDashboard(dashboard);
		
		return dashboard;
	}
	
	public static PortalStructureWidgetsViewContainer convertColumnsToStructureContainer(PortalWidgetsViewContainer portalWidgetsViewContainer) {
		if (portalWidgetsViewContainer instanceof PortalStructureWidgetsViewContainer) return (PortalStructureWidgetsViewContainer) portalWidgetsViewContainer;
		
		PortalStructureWidgetsViewContainer structureWidgetsViewContainer = new PortalStructureWidgetsViewContainer();
		
		JSONObject layoutObj = getLayoutObj(portalWidgetsViewContainer);
		if (layoutObj == null) return null;
		
		// Only the structure part is kept; the widgets map built with it is not used here, and the
		// non-container gadgets are collected again into one layout.
		JSONObject structure = (JSONObject) layoutObj.get("structure");
		structureWidgetsViewContainer.setStructure(structure);
		
		PortalWidgetsLayout layout = new PortalWidgetsLayout();
		for (PortalGadget gadget : portalWidgetsViewContainer.getAllGadgets(true)) {
			if (!gadget.isContainerGadget()) layout.addGadget(gadget);
		}
		structureWidgetsViewContainer.setLayouts(new PortalWidgetsLayout[] {layout});
		
		return structureWidgetsViewContainer;
	}
	
	public static JSONObject getLayoutObj(PortalWidgetsViewContainer widgetsViewContainer) {
		if (widgetsViewContainer == null) return null;
		
		// The grid defaults to 12 units wide with a maximum panel height of 3; both can be
		// overridden by properties.
		int totalWidth 	= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.totalWidth", 12);
		int maxHeight 	= Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.maxHeight", 3);
		
		
		int heightFromTop = 0;
		PortalWidgetsLayout[] columns = widgetsViewContainer.getLayouts();
		// More than 6 columns are also rejected, under the same log message.
		if (columns == null || columns.length == 0 || columns.length > 6) {
			log.error("Old layout has no columns in WidgetsView.getLayoutObj");
			return null;
		}
		
		int baseWidth;
		// For example, 3 columns of a 12-wide grid give baseWidth 4 and baseHeight min(3, 2) = 2,
		// while 5 or 6 columns get width 2 and height 1.
		if (columns.length <= 4) baseWidth = totalWidth/columns.length;
		else baseWidth = 2;
		// Raising the width to at least 2 keeps the integer halving below at 1 or more, as long as
		// maxHeight is positive.
		baseWidth = Math.max(baseWidth, 2);
		int baseHeight = Math.min(maxHeight, baseWidth/2);
		// Pinned gadgets span the full width with height totalWidth/2 (6 by default) and are
		// stacked one below the other.
		int pinToTopHeight = totalWidth/2;
		JSONObject widgetsObj = new JSONObject();
		JSONArray panelsArr = new JSONArray();
		
		if (widgetsViewContainer instanceof PortalColumnsWidgetsViewContainer) {
			PortalWidgetsLayout pinTopLayout = ((PortalColumnsWidgetsViewContainer)widgetsViewContainer).getPinTopLayout(); 
			if (pinTopLayout != null) {
				PortalGadget[] pinTopGadgets = pinTopLayout.getGadgets();
				if (pinTopGadgets != null) {
					int extraHeightFromTopDueToBigContainer;
					for (int j=0; j<pinTopGadgets.length; j++) {
						PortalGadget pinTopGadget = pinTopGadgets[j];
						
						// After the loop, heightFromTop is where the columns start: the bottom of
						// the last pinned gadget plus that gadget's container growth.
						extraHeightFromTopDueToBigContainer = handleWidget(pinTopGadget, widgetsObj, panelsArr, totalWidth, pinToTopHeight, j*pinToTopHeight, 0);
						heightFromTop = ((j+1)*pinToTopHeight) + extraHeightFromTopDueToBigContainer;
					}
				}
			}
		}
		
		// Column i starts at col i*baseWidth, and gadget j in it starts at row heightFromTop +
		// j*baseHeight.
		for (int i=0; i<columns.length; i++) {
			PortalWidgetsLayout column = columns[i];
			if (column == null) continue;
			
			PortalGadget[] gadgets = column.getGadgets();
			if (gadgets != null) {
				int maxExtraHeightFromTopDueToBigContainer = 0, extraHeightFromTopDueToBigContainer;
				for (int j=0; j<gadgets.length; j++) {
					PortalGadget gadget = gadgets[j];
					
					extraHeightFromTopDueToBigContainer = handleWidget(gadget, widgetsObj, panelsArr, baseWidth, baseHeight, heightFromTop+(j*baseHeight), i*baseWidth);
					
					// heightFromTop is shared by all columns, but the maximum resets for each
					// column. Growths of 2 and then 3 in one column raise it by 2 and then by 1,
					// which moves the later gadgets of this column and of every later column down.
					if (extraHeightFromTopDueToBigContainer > maxExtraHeightFromTopDueToBigContainer) {
						heightFromTop += (extraHeightFromTopDueToBigContainer - maxExtraHeightFromTopDueToBigContainer);
						maxExtraHeightFromTopDueToBigContainer = extraHeightFromTopDueToBigContainer;
					}
				}
			}
		}
		
        // The result has the shape {"structure": {"panels": [...]}, "widgets": {gadgetId: gadget
        // JSON}}.
        JSONObject structureObj = new JSONObject();
        structureObj.put("panels", panelsArr);
        
        JSONObject layoutObj = new JSONObject();
        layoutObj.put("structure", structureObj);
        layoutObj.put("widgets", widgetsObj);
        
        return layoutObj;
	}
	
	/**
	 * An ordinary gadget adds one panel and one widget entry and returns 0. A container adds no
	 * panel of its own and lays out its inner gadgets in a grid that starts at (row, col). It
	 * returns its grid height minus sizeY, or 0 when it has no inner list.
	 */
	public static int handleWidget(PortalGadget gadget, JSONObject widgetsObj, JSONArray panelsArr, int sizeX, int sizeY, int row, int col) {
		int extraHeightFromTopDueToBigContainer = 0;
		if ("container".equals(gadget.getGadgetType())) {
			int innerWidgetWidth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetWidth", 2);
			int innerWidgetHeight = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dashboard.UI.layouts.innerWidgetHeight", 1);
			
			int sumContainerHeight = innerWidgetHeight;
			// Guards the division below against a zero width.
			if (innerWidgetWidth == 0) innerWidgetWidth = 1;
			int howManyPerLine = sizeX / innerWidgetWidth;
			// At least one inner gadget goes on each line, even when the inner width is wider than
			// the slot.
			howManyPerLine = Math.max(howManyPerLine, 1);
					
			List<PortalGadget> innerGadgets = gadget.getAllInnerGadgets();
			int innerGadgetLineCounter = 0;
			int innerGadgetRow = row;
			if (innerGadgets != null) {
				for (PortalGadget innerGadget : innerGadgets) {
					// The growth of a nested container is not added to this container's height.
					handleWidget(innerGadget, widgetsObj, panelsArr, innerWidgetWidth, innerWidgetHeight, innerGadgetRow, col + (innerGadgetLineCounter * innerWidgetWidth));
					
					innerGadgetLineCounter++;
					// For example, with sizeX 4 and inner width 2 there are 2 per line. Five inner
					// gadgets occupy row, row+1 and row+2, sumContainerHeight reaches 3, and with
					// sizeY 2 the method returns 1.
					if (innerGadgetLineCounter >= howManyPerLine) {
						innerGadgetLineCounter = 0;
						innerGadgetRow += innerWidgetHeight;
						sumContainerHeight += innerWidgetHeight;
					}
				}
				
				// This is negative when the inner grid is shorter than the slot.
				extraHeightFromTopDueToBigContainer = sumContainerHeight - sizeY;
			}
		}
		else
		{
	        String gadgetId = gadget.getId();
	        HashMap<String, Object> extraData = new HashMap<String, Object>();
	        extraData.put("skipAppsManagerDependantFields", true);
	
	        // Widgets are keyed by gadget id, so a repeated id overwrites the earlier widget JSON
	        // but still gets a panel of its own.
	        if (widgetsObj != null) widgetsObj.put(gadgetId, gadget.toJsonObject(extraData));
	
	        JSONObject panelObj = new JSONObject();
	        // Panel ids follow their position in panelsArr (Panel0, Panel1, ...), so they are
	        // unique within one layout.
	        panelObj.put("id", "Panel" + panelsArr.size());
	        panelObj.put("sizeX", sizeX);
	        panelObj.put("sizeY", sizeY);
	        panelObj.put("row", row);
	        panelObj.put("col", col);
	
	        JSONObject contentObj = new JSONObject();
	        contentObj.put("type", "widget");
	        contentObj.put("widgetId", gadgetId);
	        panelObj.put("content", contentObj);
	
	        panelsArr.add(panelObj);
		}
		
		return extraHeightFromTopDueToBigContainer;
	}
	
	protected static void saveDashboard(WidgetsView dashboard) throws Exception {
		File configFile = dashboard.getFile();
		// A dashboard without a file is skipped without any error.
		if (configFile == null) return;
		
        File configDir = configFile.getParentFile();
        if (!configDir.exists() && !configDir.mkdirs()) throw new Exception("Failed to create directory for config file of dashboard " + dashboard.getName());

        try {
            Document doc = XMLUtil.buildXml();
            Element elem = dashboard.getConfiguration(doc);
            // Nothing is written when the dashboard returns no element; a build or write failure
            // is rethrown wrapped, with the dashboard in the message.
            if (elem != null) {
                doc.appendChild(elem);
                XMLUtil.saveXml(doc, configFile);
            }
        } catch (Exception e) {
            throw new Exception("Failed to save dashboard " + dashboard, e);
        }
	}
}
