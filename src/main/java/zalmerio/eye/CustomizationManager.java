package zalmerio.eye;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.global.custom.CustomizationSet;
import zalmerio.eye.admin.global.custom.GlobalCustomization;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.menu.PopupMenu;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.site.UserProperties;
import zalmerio.eye.util.XMLUtil;

/**
 * This class provides the needed functionality for the user customization of the
 * LogType view. Customizable elements are the following: - order of the columns;
 * - colors for priorities;
 */

public class CustomizationManager implements Cloneable {

    private HashMap priorityToColor = null;

    private int[] indexToPlace = null;

    private int[] visibleToIndex = null;

    private String[] indexToBgColor = null;

    int totalcol = 0;

    private int priorIndex = -1;

    private final String DEFAULT_RECORD_COLOR = "000000"; // Black
    /** Custimization start operation type. */
    protected String startOper;

    /** Custimization default background color. */
    protected String DEF_BG_CELL_COLOR;

    /** Flag - own printable view or not. */
    protected boolean printableView = false;

    /** Record mask for this customization manager */
    protected RecordMask mask;

    protected boolean isTechnicianMode;

    /** Is logview in this frame use configured filter and search from global filter */
    protected boolean useGlobal = true;

    /** Element names. */
    public static final String COLUMN_TAG = "Column";

    /** Physical element attribute. */
    public static final String PHYSICAL_ATT = "physical";

    /** Virtual element attribute. */
    public static final String VIRTUAL_ATT = "virtual";

    /** Root element which consists of all column indices. */
    public static final String CUSTOMIZATION_MANAGER_TAG = "CustomizationManager";

    /** Start operation attribute. */
    public static final String START_OPERATION_ATT = "startOperation";

    /** Priority color section element name */
    public static final String PRIORITY_COLOR_SECTION_TAG = "PrioritiesColors";

    /** Priority index element attribute. */
    public static final String PRIORITY_INDEX = "priorityIndex";

    /** Priority color element. */
    public static final String PRIORITY_COLOR_TAG = "PriorityColor";

    /** Priority name attribute. */
    public static final String PRIORITY_NAME_ATT = "priorityName";

    /** Priority color attribute */
    public static final String PRIORITY_COLOR_ATT = "priorityColor";

    /** Flag - use global filter and search in log view. */
    public static final String USE_GLOBAL_ATT = "useGlobal";

    /** Flag - use color by priority. */
    public static final String USE_PRIORITY_COLORS_ATT = "usePriorityColors";

    /** Cell colors section element name */
    public static final String COLORS_SECTION_TAG = "CellColors";

    /** Cell background color element name. */
    public static final String CELL_BG_COLOR_TAG = "CellBgColor";

    /** Cell background color attibute. */
    public static final String COLOR_ATT = "color";

    /** Context menu section tag */
    public static final String CONTEXT_MENU_TAG = "ContextMenu";

    /** Context menu column index - attribute */
    public static final String COL_INDEX_TAG = "colIndex";

    /** User properties holder */
    protected UserProperties userProperties;

    protected boolean useCellBgColor = false;

    protected boolean usePriorityBgColor = false;

    protected HashMap contextMenus = new HashMap();

    private int originalVirtual[];

    public CustomizationManager() {
        priorityToColor = new HashMap<>();
        startOper = Configuration.getInstance().getPropertiesManager().
                getProperty("logview.startOperation", "LAST");
        isTechnicianMode = false;
        Properties prop = Configuration.getInstance().getUIData();
        // If the UI data has no such property this becomes "#null".
        DEF_BG_CELL_COLOR = "#" + prop.getProperty("logview.cell.bgcolor");

        String useBgStr = Configuration.getInstance().getPropertiesManager().
                getProperty("logview.useCellBgColor", "false");

        // Only the exact string "true" turns cell colors on.
        useCellBgColor = (useBgStr != null) && (useBgStr.equals("true"));
        usePriorityBgColor = Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("logview.usePriorityBgColor", true);
    }

    public void setConfiguration(Element elem) {

        NodeList list = elem.getElementsByTagName(COLUMN_TAG);

        int num = list.getLength();

        indexToPlace = new int[num];

        visibleToIndex = new int[num];

        indexToBgColor = new String[num];

        // Every slot starts as hidden (-1) so setCustomizationColumn sees no earlier place for any
        // column. totalcol is not reset here, so it keeps counting from any earlier value.
        Arrays.fill(indexToPlace, -1);

        Arrays.fill(visibleToIndex, -1);

        Arrays.fill(indexToBgColor, DEF_BG_CELL_COLOR);

        for (int i = 0; i < num; i++) {

            Element e = (Element) list.item(i);

            // Both attributes must parse as integers, or NumberFormatException stops the load part
            // way. Virtual must be -1 (hidden) or below the number of Column elements.
            int physical = Integer.parseInt(e.getAttribute(PHYSICAL_ATT));

            int virtual = Integer.parseInt(e.getAttribute(VIRTUAL_ATT));

            // The column's position in document order is its slot in indexToPlace, and the
            // physical attribute is what visibleToIndex maps back to.
            setCustomizationColumn(physical, virtual, i);

        }

        // customization of colors by the given priority

        list = elem.getElementsByTagName(PRIORITY_COLOR_SECTION_TAG);

        // Only the first PrioritiesColors section is read; the map replaces any earlier one.
        if (list.getLength() > 0) {

            Element e = (Element) list.item(0);

            setPriorityIndex(Integer.parseInt(e.getAttribute(PRIORITY_INDEX)));

            NodeList pclis = e.getElementsByTagName(PRIORITY_COLOR_TAG);

            HashMap mpC = new HashMap<>();

            for (int i = 0; i < pclis.getLength(); i++) {
                Element ce = (Element) pclis.item(i);

                // Duplicate priority names keep the last color read.
                mpC.put(ce.getAttribute("priorityName"), ce.
                        getAttribute("priorityColor"));

            }

            setPriorityColorMap(mpC);

        }

        String str = elem.getAttribute(START_OPERATION_ATT);

        if (str != null && str.length() > 0) {

            setStartOperation(str);
        }

        String useGlobStr = elem.getAttribute(USE_GLOBAL_ATT);

        if (useGlobStr != null && useGlobStr.length() > 0) {
            setUseGlobal(Boolean.valueOf(useGlobStr));

        }

        String usePriorityColorsStr = elem.getAttribute(USE_PRIORITY_COLORS_ATT);

        if (usePriorityColorsStr != null && usePriorityColorsStr.length() > 0) {
            setUsePriorityBgColor(Boolean.valueOf(usePriorityColorsStr));

        }

        NodeList clist = elem.getElementsByTagName(COLORS_SECTION_TAG);

        if (clist != null && clist.getLength() > 0) {

            Element ce = (Element) clist.item(0);

            NodeList clrList = ce.getElementsByTagName(CELL_BG_COLOR_TAG);

            if (clrList != null && clrList.getLength() > 0) {

                // Reads one CellBgColor per column in order, so there must be at least as many
                // CellBgColor elements as Column elements; the physical attribute, not the
                // position, chooses the slot it fills.
                for (int i = 0; i < indexToBgColor.length; i++) {

                    Element clElem = (Element) clrList.item(i);

                    String index = clElem.getAttribute(PHYSICAL_ATT);

                    int ind = Integer.parseInt(index);

                    String color = DEF_BG_CELL_COLOR;

                    // With cell colors turned off, stored colors are ignored and every cell gets
                    // the default, though the slot index is still read.
                    if (useCellBgColor) {
                        color = clElem.getAttribute(COLOR_ATT);
                    }

                    if (color == null || color.length() == 0) {
                        color = DEF_BG_CELL_COLOR;
                    }

                    indexToBgColor[ind] = color;

                }

            }

        }
        List contextList = XMLUtil.getElementsByTagName(elem, CONTEXT_MENU_TAG);

        for (int i = 0; i < contextList.size(); i++) {
            // load the contest menu
            Element e = (Element) contextList.get(i);

            // A ContextMenu with no colIndex goes under -1, the all-columns entry.
            int index = XMLUtil.getAttribute(e, COL_INDEX_TAG, -1);
            e = XMLUtil.getElementByTagName(e, PopupMenues.POPUP_MENUES_TAG);
            if (e != null) {
                PopupMenues popupMenues = new PopupMenues();

                popupMenues.setConfiguration(e, null);
                addPopupMenues(index, popupMenues);
            }
        }

        // Runs after all settings are loaded, so the saved order is captured in originalVirtual
        // before it is replaced by identity order.
        updateWithTechnicianMode();
    }

    /**
     * In technician mode the display order becomes identity (virtual = physical) while the loaded
     * order is kept in originalVirtual so createColumn can save it unchanged. Calling this again
     * while still in technician mode overwrites originalVirtual with the identity order.
     */
    public void updateWithTechnicianMode() {

        this.isTechnicianMode = SiteManagment.isTechnicianMode();

        if (isTechnicianMode) {
            // store virtual column to restore it from technician mode
            originalVirtual = new int[indexToPlace.length];

            // setCustomizationColumn changes indexToPlace[i] inside this loop, so each original
            // value is copied before its slot is overwritten.
            for (int i = 0; i < indexToPlace.length; i++) {
                originalVirtual[i] = indexToPlace[i];
                // virtual = physical
                setCustomizationColumn(i, i, i);
            }
        }
    }

    public Element getConfiguration(Document doc) {

        Element e = doc.createElement(CUSTOMIZATION_MANAGER_TAG);

        for (int i = 0; i < indexToPlace.length; i++) {
            // columns
            e.appendChild(createColumn(doc, i));
        }

        // priorities - colors
        e.appendChild(createPriorityColorSection(doc));

        // start operation
        if (getStartOperation() != null) {
            // The stored value may come from the global manager when the global customization is
            // in use.
            e.setAttribute(START_OPERATION_ATT, getStartOperation());
        }

        // store useGlobal
        e.setAttribute(USE_GLOBAL_ATT, String.valueOf(isUseGlobal()));

        // store color calculation by priority
        e.setAttribute(USE_PRIORITY_COLORS_ATT,
                String.valueOf(isUsePriorityBgColor()));

        // store cell colors
        Element cl = doc.createElement(COLORS_SECTION_TAG);

        for (int i = 0; i < indexToBgColor.length; i++) {

            Element pcl = doc.createElement(CELL_BG_COLOR_TAG);

            pcl.setAttribute(PHYSICAL_ATT, String.valueOf(i));
            pcl.setAttribute(COLOR_ATT, indexToBgColor[i]);

            cl.appendChild(pcl);
        }

        e.appendChild(cl);

        // contex menues
        Iterator iter = contextMenus.keySet().iterator();
        while (iter.hasNext()) {
            Integer colIndex = (Integer) iter.next();
            PopupMenues popupMenues = (PopupMenues) contextMenus.get(colIndex);
            Element elem = doc.createElement(CONTEXT_MENU_TAG);
            // Only columns whose menus produce an element are saved, so empty menu sets drop out
            // on reload.
            elem.setAttribute(COL_INDEX_TAG, String.valueOf(colIndex.intValue()));
            Element popupElem = popupMenues.getConfiguration(doc);
            if (popupElem != null) {
                elem.appendChild(popupElem);
                e.appendChild(elem);
            }
        }

        return e;
    }

    protected Element createColumn(Document doc, int index) {

        Element e = doc.createElement(COLUMN_TAG);

        // Saves the order kept from before technician mode, so viewing in that mode never changes
        // the stored column order.
        if (isTechnicianMode) {
            // in technician we not allow to customize order of columns
            e.setAttribute(VIRTUAL_ATT,
                    String.valueOf(originalVirtual[index]));
        } else {
            e.setAttribute(VIRTUAL_ATT,
                    String.valueOf(indexToPlace[index]));
        }

        e.setAttribute(PHYSICAL_ATT, String.valueOf(index));

        return e;

    }

    protected Element createPriorityColor(Document doc, String priority,
            String color) {

        Element e = doc.createElement(PRIORITY_COLOR_TAG);

        e.setAttribute(PRIORITY_NAME_ATT, priority);
        e.setAttribute(PRIORITY_COLOR_ATT, color);

        return e;
    }

    protected Element createPriorityColorSection(Document doc) {

        String priority = "";
        String color = "";

        Element e = doc.createElement(PRIORITY_COLOR_SECTION_TAG);

        // The saved index and map may come from the global manager, not this instance's own
        // fields.
        e.setAttribute(PRIORITY_INDEX, String.valueOf(getPriorityIndex()));

        HashMap map = getPriorityColorMap();

        Iterator i = map.keySet().iterator();

        while (i.hasNext()) {

            priority = (String) i.next();

            color = (String) map.get(priority);

            e.appendChild(createPriorityColor(doc, priority, color));
        }

        return e;

    }

    public void setCustomizationColumns(int[] physical, int[] virtual) {

        indexToPlace = new int[physical.length];

        visibleToIndex = new int[physical.length];

        // Cell colors are kept when the column count is unchanged, so re-ordering columns does not
        // reset user colors.
        if (indexToBgColor == null || indexToBgColor.length != physical.length) {
            indexToBgColor = new String[physical.length];
            Arrays.fill(indexToBgColor, DEF_BG_CELL_COLOR);
        }

        // Starting every slot at -1 means a column not given a place counts as hidden, and the
        // first setCustomizationColumn call for each column sees oldVirtual == -1 and counts it
        // once.
        Arrays.fill(indexToPlace, -1);

        Arrays.fill(visibleToIndex, -1);

        // Must be reset before the loop because setCustomizationColumn counts totalcol up from the
        // fresh -1 arrays; without it the count would grow on every call.
        totalcol = 0;

        for (int i = 0; i < indexToPlace.length; i++) {
            setCustomizationColumn(physical[i], virtual[i], i);
        }
    }

    /**
     * Keeps indexToPlace, visibleToIndex and totalcol consistent: a column moving from hidden (-1)
     * to shown adds one to totalcol, and from shown to hidden clears its old visibleToIndex slot
     * and subtracts one. Shown-to-shown changes leave totalcol alone. The virtual value must be -1
     * or below the array length, because it indexes visibleToIndex directly.
     */
    public void setCustomizationColumn(int physical, int virtual, int col_index) {
        int oldVirtual = indexToPlace[col_index];
        indexToPlace[col_index] = virtual;
        if (indexToPlace[col_index] != -1) {
            if (oldVirtual == -1) {
                totalcol++;
            }
            // The old visibleToIndex slot is not cleared when a shown column only changes
            // position, so callers should set every column of a permutation, as
            // setCustomizationColumns does.
            visibleToIndex[indexToPlace[col_index]] = physical;
        } else if (oldVirtual != -1) {
            // column have been hided
            visibleToIndex[oldVirtual] = -1;
            totalcol--;
        }
    }

    public String getGlobalCustomName() {
        if (mask != null && isUseGlobal()) {
            CustomizationSet myCust = GlobalCustomization.getInstance().getCustomizationSet(mask);
            if (myCust != null) {
                return myCust.name;
            }
        }
        return "";
    }

    /**
     * Get customized column index from physical column index.
     *
     * @param index physical column index.
     * @return customized column index.
     */
    public int getCustomizedColFromIndex(int index) {
        // Many getters follow this pattern: with a mask and useGlobal set, the global manager
        // registered for the mask answers instead of this one. A missing global manager falls back
        // to this instance's own state.
        if (mask != null && isUseGlobal()) { // filter from global
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getCustomizedColFromIndex(index);
            }
        }

        // Out-of-range indexes give -1 (hidden). If indexToPlace is still null the check is
        // skipped and the array access below fails.
        if (indexToPlace != null && (index < 0 || index > indexToPlace.length - 1)) {
            return -1;
        }
        return indexToPlace[index];
    }

    /**
     * Get physical column index from customized column index.
     *
     * @param index customized column index.
     * @return physical column index.
     */
    public int getIndexFromCustomizedCol(int index) {
        if (mask != null && isUseGlobal()) { // filter from global
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexFromCustomizedCol(index);
            }
        }

        if (visibleToIndex != null && (index < 0 || index > visibleToIndex.length - 1)) {
            return -1;
        }
        return visibleToIndex[index];
    }

    public HashMap getPriorityColorMap() {
        // if filter is global
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                HashMap m = myCust.getPriorityColorMap();
                if (m != null) {
                    return m;
                }
            }
        }

        return priorityToColor;
    }

    public void setPriorityColorMap(HashMap colorMap) {
        priorityToColor = colorMap;
    }

    /**
     * Get color for the priority.
     *
     * @param prior priority value.
     * @return the color as string of hex fromated chars = 6 length;
     */
    public String getColorForPriority(String prior) {

        // Priority values are trimmed before lookup, so " ERROR " matches the key "ERROR".
        if (prior != null) {
            prior = prior.trim();
        }
        // if filter is global
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                HashMap m = myCust.getPriorityColorMap();
                if (m != null) {
                    // When the global manager has a map, its answer is final even if it holds no
                    // entry, and the local map is not consulted.
                    return (String) m.get(prior);
                }
            }
        }
        return (String) priorityToColor.get(prior);
    }

    public int getTotalVisibleCols() {
        return getTotalVisibleCols(false);
    }

    /**
     * Get total number of visible columns.
     *
     * @param addAuditColumns add audit column or not.
     * @return total visible columns.
     */
    public int getTotalVisibleCols(boolean addAuditColumns) {
        // if filter is global

        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                // The global manager is asked with the same addAuditColumns flag.
                return myCust.getTotalVisibleCols(addAuditColumns);
            }
        }

        int auditColumnsToAdd = 0;
        if (addAuditColumns) {
            // Audit columns are counted as the mask columns that are not visible.
            auditColumnsToAdd = countInvisibleColumns();
        }

        return totalcol + auditColumnsToAdd;
    }

    private int countInvisibleColumns() {
        int result = 0;
        RecordMask mask = getMask();
        if (mask != null && mask.getMaskColumns() != null) {
            MaskColumn[] listOfMask = mask.getMaskColumns();
            for (int i = 0; i < listOfMask.length; i++) {
                MaskColumn column = listOfMask[i];
                if (column != null && !column.isVisible()) {
                    result++;
                }
            }
        }
        return result;
    }

    public String getColorForRecord(Object[] fields) {
        return getColorForRecord(fields, false);
    }

    /**
     * Get color for record row.
     *
     * @param fields record fields.
     * @return the color for this row
     */
    public String getColorForRecord(Object[] fields,
            boolean returnNullforDefault) {

        // if filter is global
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            // The global color wins only when it is not null. Otherwise this instance's own
            // priority rules apply.
            if (myCust != null && myCust.getColorForRecord(fields) != null) {
                return myCust.getColorForRecord(fields);
            }
        }

        int i = getPriorityIndex();
        // Needs priority colors on, a priority column set (>= 0) and a record long enough to have
        // that field. For example, a priority index of 2 needs at least 3 fields.
        if (usePriorityBgColor && i >= 0 && fields != null && fields.length > i) {

            Object field = fields[i];
            if (field == null) {
                // A record with no priority value gets the default color, not null, even when
                // returnNullforDefault is true.
                return DEFAULT_RECORD_COLOR;
            }

            String val = field.toString();

            String clr = getColorForPriority(val);
            if (clr != null) {
                return clr;
            } else {
                return DEFAULT_RECORD_COLOR;
            }
        }
        // Callers can ask for null to tell "no rule applied" apart from a black result.
        if (returnNullforDefault) {
            return null;
        } else {
            return DEFAULT_RECORD_COLOR;
        }
    }

    /**
     * Get background color for cell in column with given index.
     *
     * @param coulmnIndex column index.
     * @return background color in hex.
     */
    public String getBackgroundColorForCell(int coulmnIndex) {
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getBackgroundColorForCell(coulmnIndex);
            }
        }

        if (indexToBgColor == null || indexToBgColor.length == 0) {
            return DEF_BG_CELL_COLOR;
        }
        // Columns outside the configured range fall back to the default cell color instead of
        // failing.
        if (coulmnIndex < 0 || coulmnIndex >= indexToBgColor.length) {
            return DEF_BG_CELL_COLOR;
        }

        return indexToBgColor[coulmnIndex];
    }

    public void setPriorityIndex(int ind) {
        priorIndex = ind;
    }

    public int getPriorityIndex() {
        // if filter is global
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getPriorityIndex();
            }
        }
        return priorIndex;
    }

    public void setPhysicalToVisible(int colIndex, int custIndex) {
    }

    public void setStartOperation(String oper) {
        startOper = oper;
    }

    public String getStartOperation() {
        // we use global filter and search in our logview
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getStartOperation();
            }
        }

        return startOper;
    }

    public static void main(String[] args) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The column arrays and color map get their own copies so changes to the clone do not
        // change this instance. indexToBgColor, originalVirtual and contextMenus stay shared with
        // the original.
        CustomizationManager mgr = (CustomizationManager) super.clone();
        int[] newIndexToPlace = new int[indexToPlace.length];
        System.arraycopy(indexToPlace, 0, newIndexToPlace, 0, indexToPlace.length);

        mgr.indexToPlace = newIndexToPlace;

        int[] newVisibleToIndex = new int[visibleToIndex.length];
        System.arraycopy(visibleToIndex, 0, newVisibleToIndex, 0, visibleToIndex.length);

        mgr.visibleToIndex = newVisibleToIndex;

        // This is a shallow map copy; keys and values are shared.
        HashMap newPriorityToColor = (HashMap) priorityToColor.clone();

        mgr.priorityToColor = newPriorityToColor;

        return mgr;
    }

    /**
     * Get number of columns.
     *
     * @return number of columns.
     */
    public int getNumberOfColumns() {
        // we use global filter and search in our logview
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getNumberOfColumns();
            }
        }
        return indexToPlace.length;
    }

    /**
     * Get indexToPlace - association of physical column index with new columns indexes.
     *
     * @return association of physical column index with new columns indexes.
     */
    public int[] getIndexToPlace() {
        // we use global filter and search in our logview
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexToPlace();
            }
        }
        return indexToPlace;
    }

    /**
     * Get indexToBgColor - association between column index and background color.
     *
     * @return association between column index and background color in HEX.
     */
    public String[] getIndexToBgColor() {
        // we use global filter and search in our logview
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.getIndexToBgColor();
            }
        }

        return indexToBgColor;
    }

    /**
     * Set the indexToBgColor model.
     *
     * @param indexToBgColor
     */
    public void setIndexToBgColor(String[] indexToBgColor) {
        this.indexToBgColor = indexToBgColor;
    }

    /**
     * Flag - own printable view or not.
     *
     * @return the printableView
     */
    public boolean isPrintableView() {
        // we use global filter and search in our logview
        if (mask != null && isUseGlobal()) {
            CustomizationManager myCust = GlobalCustomization.getInstance().getCustomizationManager(mask);
            if (myCust != null) {
                return myCust.isPrintableView();
            }
        }
        return printableView;
    }

    /**
     * Flag - own printable view or not.
     *
     * @param printableView the printableView to set
     */
    public void setPrintableView(boolean printableView) {
        this.printableView = printableView;
    }

    /**
     * Get record mask for this customization manager.
     *
     * @return the mask
     */
    public RecordMask getMask() {
        return mask;
    }

    /**
     * Set record mask for this customization manager.
     *
     * @param mask the mask to set
     */
    public void setMask(RecordMask mask) {
        this.mask = mask;
    }

    /**
     * Is logview in this frame use configured filter and search from global filter.
     *
     * @return the useGlobal
     */
    public boolean isUseGlobal() {
        return useGlobal;
    }

    /**
     * Is logview in this frame use configured filter and search from global filter.
     *
     * @param useGlobal the useGlobal to set
     */
    public void setUseGlobal(boolean useGlobal) {
        this.useGlobal = useGlobal;
    }

    public void addPopupMenues(int colIndex, PopupMenues popupMenus) {
        // A column index of -1 holds the menus that apply to every column.
        contextMenus.put(new Integer(colIndex), popupMenus);
    }

    /**
     * Put/Add PopupMenu (replace existing with same PopupId).
     *
     * @param colIndex
     * @param popupMenu
     */
    public void addPopupMenues(int colIndex, PopupMenu popupMenu) {
        PopupMenues menues = (PopupMenues) contextMenus.get(new Integer(colIndex));
        if (menues == null) {
            menues = new PopupMenues();
            contextMenus.put(new Integer(colIndex), menues);
        }

        menues.addPopup(popupMenu);
    }

    /**
     * Remove given popup menu (by id) for menues for all columns.
     *
     * @param popupId
     */
    public void clearMenues(String popupId) {
        Iterator iter = contextMenus.values().iterator();
        while (iter.hasNext()) {
            PopupMenues menues = (PopupMenues) iter.next();
            menues.removePopupMenu(popupId);
        }
    }

    /**
     * Get merged popup menu.
     *
     * @param popupId
     * @param colIndex
     * @return
     */
    public PopupMenu getMergePopupMenu(String popupId, int colIndex) {

        // Starts from the all-columns menu (-1) and merges the column's own menu into it when a
        // column is given.
        PopupMenu result = getPopupMenu(popupId, -1);

        // if for any column and ture menu at the same time
        if (colIndex >= 0) {
            PopupMenu popup = getPopupMenu(popupId, colIndex);
            if (popup != null) {
                if (result != null) {
                    result = result.mergePopup(popup, true, false);
                } else {
                    result = popup;
                }
            }
        }

        return result;
    }

    /**
     * Get popup menu for given col (global menu)
     *
     * @param colIndex
     */
    public PopupMenu getPopupMenu(String popupId, int colIndex) {

        PopupMenues menues = (PopupMenues) contextMenus.get(new Integer(colIndex));
        if (menues != null) {
            return menues.getPopupById(popupId);
        } else {
            return null; // no popup menu
        }
    }

    /**
     * Get popup for given col.
     *
     * @param colIndex
     * @return
     */
    public PopupMenues getPopupMenues(int colIndex) {
        return (PopupMenues) contextMenus.get(new Integer(colIndex));
    }

    /**
     * Get merged for given col with global - for local use column first/ global last from column.
     *
     * @param colIndex
     * @return
     */
    public PopupMenues getMergePopupMenues(int colIndex) {

        // local customization
        PopupMenues indexMenues = getPopupMenues(colIndex);
        // With no menus for this column there is nothing to merge, even when all-column menus
        // exist.
        if (indexMenues == null) {
            return null;
        }

        // if for any column and ture menu at the same time - get global custom
        PopupMenues menues = getPopupMenues(-1);
        if (menues != null) {
            // Cloned so adding column menus below does not change the stored all-column set.
            menues = (PopupMenues) menues.clone();
        }
        if (menues == null) {
            return (PopupMenues) contextMenus.get(new Integer(colIndex));
        } else { // merge global and local for col
            // first local then global
            PopupMenu[] popups = indexMenues.getPopups();

            for (int i = 0; i < popups.length; i++) {
                PopupMenu menu = menues.getPopupById(popups[i].getPopupId());
                if (menu != null) {
                    // The all-column menu is merged with the column's menu, and the result
                    // replaces the entry with the same id.
                    menu = menu.mergePopup(popups[i], true, false);
                } else {
                    menu = popups[i];
                }
                menues.addPopup(menu);
            }

        }
        return menues;
    }

    /**
     * @return the usePriorityBgColor
     */
    public boolean isUsePriorityBgColor() {
        return usePriorityBgColor;
    }

    /**
     * @param usePriorityBgColor the usePriorityBgColor to set
     */
    public void setUsePriorityBgColor(boolean usePriorityBgColor) {
        this.usePriorityBgColor = usePriorityBgColor;
    }

     /**
     * Return true if we supported data log caching for the data.
     *   - for specific column customization we don't use log cache.
     *   - for specific popup menu for column we don't use log cache.
     *
     * @return
     */
    public boolean isSupportLogCache() {
        // Any context menu at all turns caching off.
        if (contextMenus != null && !contextMenus.isEmpty()) {
            return false;
        }

        if (indexToPlace != null && indexToPlace.length > 0) {
            for (int i = 0; i < indexToPlace.length; i++) {
                // Only identity order is cache-friendly. The one allowed exception is a column
                // that is hidden (-1) and also invisible in the mask.
                if (indexToPlace[i] != i) {
                    if (indexToPlace[i] != -1 || mask == null) {
                        return false;
                    }

                    // hidden column is acceptable only if the mask column is invisible too
                    MaskColumn maskColumn = mask.getMaskColumn(i);
                    if (maskColumn != null && !maskColumn.isVisible()) {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }
}
