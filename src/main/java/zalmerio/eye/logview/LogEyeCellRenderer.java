/*
 * Renders log-view table cells and column headers as Apache ECS HTML elements, using images and
 * colors from the UI configuration and state from the LogEyeModel. Data cells enter through
 * createTableCell, which dispatches typed OCellData by its type string to plain, link, image or
 * multi renderers, and passes any other object to the plain-text path. The plain path HTML-encodes
 * text, marks search or filter matches through the SearchManager, turns line breaks into BR tags
 * and folds text with at least two BR breaks into a collapsible block. Sort state from the
 * SortingManager selects highlight classes and header sort links, and setters replace the managers
 * after construction.
 */
package zalmerio.eye.logview;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import omega.ui.html.table.ODefaultCellRenderer;
import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.config.Configuration;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SortingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.util.WebUtil;

public class LogEyeCellRenderer extends ODefaultCellRenderer {

    /**
     * Platform line separator, added around emitted text fragments; it is separate from the BR
     * markup that breaks lines in the page.
     */
    protected String sep = System.getProperty("line.separator");
    protected final static String br = "<BR>";
    protected final static String endbr = "<BR><nobr>";
    protected final static String STYLE_FONT = "font-size:8pt";
    protected final static String COLOR_STYLE = "color:";
    protected final static String BLOCK_TABLE_STYLE = "display:none;position:block;";
    protected final static String BLOCK_TABLE_STYLE_DISPLAY = "display;position:block;";
    protected final static String ALIGHN_TOP = "TOP";
    protected final static String CELL_SIMPLE_STYLE = "padding-left:5;padding-right:5";
    protected final static String BOLD_STYLE = "font-weight:bold";
    protected final static String nobr = "<nobr>";
    protected final static String nobrend = "</nobr>";
    protected final static String sleshnbr = "\n<nobr>";
    /**
     * Replacement for each newline in turnLineSeparatorToBR; its "<BR>" is what
     * createSimpleTableCell0 searches for to find extra lines.
     */
    protected final static String allSepBR = "<nobr><BR>\n<nobr>";
    protected String plusSrc = "";
    protected String minusImg = "";
    protected String sortasceImg = "";
    protected String sortdescImg = "";
    protected String cancelsortImg = "";
    /**
     * Initial values only; initProperties overwrites these colors and the image paths above with
     * configured values.
     */
    protected String LINE_NUMBER_COLOR = "#";
    protected String DEF_CELL_COLOR = "#";
    protected LogEyeModel model = null;
    protected SearchManager searchManager = null;
    protected SortingManager sortManager = null;
    protected FilterManager filterManager = null;
    /**
     * Set once the combined marking filter has been attempted, so createSimpleTableCell0 builds it
     * at most once while this stays true.
     */
    protected boolean filterManagerUpdated = false;
    /**
     * When true, multi-line cells start expanded with the minus image; read per instance from
     * configuration, default false.
     */
    final boolean isShowAll = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.openLongEventView",false);
    
    
    /**
     * Read once when the class loads; when true, filter marking can use a collection that combines
     * every eligible filter.
     */
    public static final boolean markAllFilters = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.markAllFilters",false);
    /**
     * Constructor
     * @param model
     */
    public LogEyeCellRenderer(LogEyeModel model) {
        this(model, null, null);
    }
    /**
     * Either manager may be null: a null search manager turns off search and filter marking, and a
     * null sort manager turns off sort styling.
     */
    public LogEyeCellRenderer(LogEyeModel model, SearchManager _searchManager, SortingManager _sortManager) {
        this.model = model;
        searchManager = _searchManager;
        sortManager = _sortManager;
        initProperties();
    }
    
    
    /**
     *  Init custom properties
     *
     */
    protected void initProperties(){
        // Without a model, image paths fall back to the "/logeye/" base directory; setModel calls
        // this again so paths follow the new model.
        String baseDirectory = (model == null) ? "/logeye/" : model.getBaseDirectory();
        // Load UI properties
        Properties prop = Configuration.getInstance().getUIData();
        // The configured colors are stored without a leading hash, so it is prepended here; image
        // properties are joined to the base directory.
        LINE_NUMBER_COLOR = "#" + prop.getProperty("logview.linenum.color");
        DEF_CELL_COLOR = "#" + prop.getProperty("logview.cell.bgcolor");
        plusSrc = baseDirectory + prop.getProperty("logview.plus.image");
        minusImg = baseDirectory + prop.getProperty("logview.minus.image");
        sortasceImg = baseDirectory + prop.getProperty("logview.header.sortascending.image");
        sortdescImg = baseDirectory + prop.getProperty("logview.header.sortdescending.image");
        cancelsortImg = baseDirectory + prop.getProperty("logview.header.stopsort.image");
    }
    
    /**
     * Creates cell.
     * @param rowIndex the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @param value the value Object to display
     * @return object that is used as cell in table
     */
    public TD createTableCell(int rowIndex, int columnIndex, Object value) {
    	// Typed cell data is routed by its type string; anything else, including null, is rendered
    	// as plain text.
    	if(value instanceof OCellData)
    		return createSimpleTableCell(rowIndex, columnIndex, (OCellData)value);
    	return createSimpleTableCell(rowIndex, columnIndex, value);
    }
    
    /**
     * Renders several sub-cells side by side in a nested one-row table, each through
     * createSimpleTableCell, sized at 10 per sub-cell, so three sub-cells give width 30.
     */
    public void createMultiTableCell(TD t, int rowIndex, int columnIndex, OMultiCellData value){
    	if(value.getColumnSpan() > 1)
    		t.setColSpan(value.getColumnSpan());
        t.setClass("GC");
        // The left-column class replaces GC for the first column.
        if (columnIndex == 0) {
            t.setClass("GEN_COL_LEFT");
        }
         
    	OCellData[] cells = value.getMultiCells();
    	// With no sub-cells, a non-breaking space keeps the cell from being empty.
    	if(cells == null || cells.length == 0){
    		t.addElement(nbsp);
    		return;
    	}
    	t.setWidth(10 * cells.length);
    	Table table = new Table();
    	TR tr = new TR();
    	
    	for(int i = 0; i < cells.length; i ++){
    		TD td1 = createSimpleTableCell(rowIndex, columnIndex, cells[i]);
    		tr.addElement(td1);
    	}
    	t.addElement(table);
    	table.setWidth(10 * cells.length);
    	table.setCellPadding(0);
    	table.setCellSpacing(0);
    	table.setBorder(0);
    	if(cells.length > 0)
    		table.addElement(tr);
    }
    
    
    /**
     * Creates cell that used for all other corresponding types of data in table.
     * @param rowIndex the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @param value the value Object to display
     * @return object that is used as cell in table
     */
    public TD createSimpleTableCell(int rowIndex, int columnIndex, OCellData value) {
        TD t = new TD();
        
        if(value.getColumnSpan() > 1)
    		t.setColSpan(value.getColumnSpan());
        
        // Unrecognized types leave the cell empty apart from its column span; each cast relies on
        // the type string matching the subclass.
        String type = value.getType();
        if(type.equals("default")){
        	createSimpleTableCell0(t, rowIndex, columnIndex, value.getValue());
        }else if(type.equals("link")){
        	createLinkedTableCell(t, rowIndex, columnIndex, (OLinkedCellData)value);
        }else if(type.equals("image")){
        	createImageTableCell(t, rowIndex, columnIndex, (OImageCellData)value);
        }else if(type.equals("multi")){
        	createMultiTableCell(t, rowIndex, columnIndex, (OMultiCellData)value);
        }
        
        return t;
    }
    
    public TD createSimpleTableCell(int rowIndex, int columnIndex, Object value){
    	TD t = new TD();
        // A null value is passed on as null, which createSimpleTableCell0 renders as an empty cell
        // that still gets its classes and id.
        createSimpleTableCell0(t, rowIndex, columnIndex, value == null ? null : value.toString());
        return t;
    }
    
    protected String im = "im";
    protected String deid = "ID";
    protected String hideOrshow = "javascript:hideOrShow(";
    protected String clsBr = ")";
    protected String emptyStr = "";
    protected String nbsp = "&nbsp;";
    /**
     * Fills the cell with encoded, marked text, then applies width, padding, class and id; the
     * styling steps run even when the value is null.
     */
    public void createSimpleTableCell0(TD t, int rowIndex, int columnIndex, String value) {
        
        String rnum = String.valueOf(rowIndex);
        String rest = emptyStr;
        
        //value may be null
        if(value != null){
	        String str = WebUtil.doHTMLEncoding(value.toString(),true);
	
	        // Whitespace-only text becomes a non-breaking space.
	        if(str.trim().equals(emptyStr)){
	        	str = nbsp;
	        }
	        	
	        
	        // Marking applies only to data columns, those at or after the model's extra leading
	        // columns, and needs a search manager.
	        if (searchManager != null && columnIndex >= model.getCellExtraCount()) {
	        	//check if has a search
	            if(searchManager.getSearchList() != null && searchManager.getSearchList().length > 0){
		             //search
	            	Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
	            	
	            	// Search hits are marked only on records flagged with the marked special type
	            	// or special type 1; other rows keep plain text.
	            	if(rec != null && (rec.isSpecialType(Record.MARKED_SPECIAL_TYPE) || rec.isSpecialType(1))){
	            		searchManager.setFilterAction(false);
	            		str = searchManager.updateStringWithSearch(str);
	            	}
	            }else if(filterManager != null){
	            	String markType = "MARKER";
	            	boolean forceTextMatch = false;
	            	
	            	
	            	if(markAllFilters){
	            		
	            		// Builds the combined marking filter once: when no filter is active and
	            		// the flag is clear, every collection without a MultiFilter is gathered
	            		// into a new collection registered as "allFiltersForMarking".
	            		if(filterManager.getActiveFilterId() == null && !isFilterManagerUpdated()) {
		            		//multifilter for marking with all filters
		            		List filters = filterManager.getFilterCollections();
		            		
		            		if(filters != null) {
		            			LinkedList filtersIds = new LinkedList();
		            			for(int i = 0; i < filters.size(); i ++) {
		            				FilterCollection fc = (FilterCollection)filters.get(i);
		            				List filtersList = fc.getFilters();
		            				boolean addFc = true;
		            				for(int j = 0; j < filtersList.size(); j ++) {
		            					if(filtersList.get(j) instanceof MultiFilter) {
		            						addFc = false;
		            					}
		            				}
		            				if(addFc)
		            					filtersIds.add(fc.getId());
		            			}
		            			FilterCollection multi = FilterManager.createMultiFilter("allFiltersForMarking", "allFiltersForMarking", filterManager, filtersIds);
		            			filterManager.addFilterCollection(multi);
		            		}
		            		// Set even when the manager returned no collections, so the
		            		// combination is not attempted again on later cells.
		            		setFilterManagerUpdated(true);
	            		}
	            		String activeFilterId = filterManager.getActiveFilterId();
	            		
	            		
	            		// When the combined collection is the active one, matches get the lighter
	            		// marker and text matching is forced.
	            		if(activeFilterId != null && activeFilterId.equals("allFiltersForMarking")) {
	            			markType = "LIGHT_MARKER";
	            			forceTextMatch = true;
	            		}
	            	}
	            	
	            	
	            	// Turns the table column into a data column by dropping the extra leading
	            	// columns, then maps it through the customization manager to the column the
	            	// filter terms use.
	            	int colIndex = (columnIndex - model.getCellExtraCount());
	            	colIndex = model.getCustomizationManager().getIndexFromCustomizedCol(colIndex);
	            	
	            	str = searchManager.updateFilterTermStr(filterManager, searchManager,str, colIndex, markType, forceTextMatch);
	            }
	        }
	        
	        
	       
	        // Printable view has no expand control, so long text is wrapped into lines of about 50
	        // characters instead.
	        if(model.getCustomizationManager().isPrintableView()){
	        	if(str.length() > 50){
	        		str = breakHtmlString(str, 50, true);
	        	}
	        }
	        str = turnLineSeparatorToBR(str);
	        //check if hasExtra line
	        int i = str.indexOf(br);
	        
	        // Collapsing needs at least two BR markers. For "a\nb\nc" converted as in
	        // turnLineSeparatorToBR, i points at the first "<BR>", sub is "<nobr>a<nobr>", and
	        // everything after that first "<BR>" goes into the block table.
	        if(i >= 0 && str.indexOf(br, i + br.length()) >= 0){
	        	
		        String sub = str.substring(0, i);

	        	IMG img = new IMG();
	            img.setSrc(isShowAll ? minusImg : plusSrc);
	            // The image id and block table id share this key: row 3, column 5 gives "3ID5", so
	            // the image is "im3ID5" and its click calls hideOrShow('3ID5').
	            String uni = rnum + deid + String.valueOf(columnIndex);
	            img.setID(im + uni);
	            img.setOnClick(hideOrshow+"'"+uni+"'"+clsBr);
	            
	            // Printable view omits the toggle image and the hiding style, leaving the block
	            // visible.
	            if(!model.getCustomizationManager().isPrintableView()){
	            	t.addElement(img);
	            }
	    
	            t.addElement(sep+ sub + br + sep);
	            
	            Table blockTable = new Table();
	            blockTable.setID(uni);
	            
	            if(!model.getCustomizationManager().isPrintableView()){
	            	blockTable.setStyle(isShowAll ? BLOCK_TABLE_STYLE_DISPLAY : BLOCK_TABLE_STYLE);
	            }
	            blockTable.setBorder(0);
	            
	            // add table tr
	            TR blockTR = new TR();
	            // Even and odd row classes stripe the block like its parent row.
	            if (rowIndex % 2 == 0) {
	                blockTR.addAttribute("class","EVEN_ROW");
	            } else {
	                blockTR.addAttribute("class","ODD_ROW");
	            }
	            // The record's color always goes on the block cell, and on the block row only when
	            // blocks start expanded.
	            String fontcolor = model.getColorForRecord(rowIndex);
	            if(isShowAll){
	            	blockTR.setStyle(COLOR_STYLE + fontcolor);
	            }
	            
	            
	            // add td 
	            TD blockTD = new TD();
	            //strip str to get the extra part
	            blockTD.addElement(str.substring(i + br.length()));
	            //set id for td
	            blockTD.setID("bd_" + rowIndex + "_" + (columnIndex - model.getCellExtraCount())); 
	            blockTD.setStyle(COLOR_STYLE + fontcolor);
	            
	            blockTR.addElement(blockTD);
	            blockTable.addElement(blockTR);
	            
	            
	            t.addElement(blockTable);
	            t.setNoWrap(true);
	        }else{
	        	t.addElement(str + sep);
	        }
        }
        
        // Extra column type 1 gets a fixed width of 10; type 2 gets tight padding when it has text
        // and later takes the no-border class.
        boolean addStyle = true;
        if (model.getCellExtraType(columnIndex) == 1) {
            t.setWidth(10);
        } else if (model.getCellExtraType(columnIndex) == 2) {
        	if(value != null && value.length() > 0){
        		t.setStyle("padding-left:0;padding-right:2");
        	}
        	addStyle = false;
        } 
        // Later class assignments replace this default: sorted-column classes win, then the
        // no-border class, then the left-column class for column 0.
        t.setClass("GC");
        
        int realindex = columnIndex - model.extraTypes.length;
        // The sort column index counts data columns only, so the extra leading columns are
        // subtracted before comparing.
        if (sortManager != null && sortManager.isSorting() && realindex == sortManager.getSortColumnIndex()) {
            if (rowIndex % 2 == 0) {
                t.setClass("GEN_SEL_EVEN_COL");
            } else {
                t.setClass("GEN_SEL_ODD_COL");
            }
        } else {
            if (!addStyle) {
                t.setClass("GEN_COL_NOB");
            } else if (columnIndex == 0) {
                t.setClass("GEN_COL_LEFT");
            }
        }
        // The id counts columns from the first data column, in the same way as the "bd_" id of an
        // expanded block.
        t.setID("d_" + rowIndex + "_" + (columnIndex - model.getCellExtraCount()));
    }
    
    /**
     * Renders an anchor around text or a 12 by 12 image, with an optional tooltip and a hidden
     * input that carries extra data under the cell data's id.
     */
    public void createLinkedTableCell(TD t, int rowIndex, int columnIndex, OLinkedCellData value) {
    	
    	 t.setNoWrap(true);
    	 
    	 String title = value.getTooltTipString();
    	 if(title != null)
    		 t.setTitle(title);
    	 
    	if(value.useExtraData()){
    		Input hidden = new Input("HIDDEN", value.getId(), value.getExtraData());
    		hidden.setID(value.getId());
    		t.addElement(hidden);
    	}
    	
        A a = new A();
        // In printable view a link titled "Zoom In" becomes an empty anchor with no href.
        if(model.getCustomizationManager().isPrintableView() && "Zoom In".equals(title)){
        	//do nothing
        	a.addElement("");
        }else{
	        a.setHref(value.getHref());
	        if(value.isUsedImage()){
	        	
	        	IMG img = new IMG(value.getImagePath());
	        	
	        	img.setWidth(12);
	        	img.setHeight(12);
	        	img.setBorder(0);
	        	
	        	a.addElement(img);
	        }else{
	        	a.addElement(value.getValue());
	        }
        }
       
        t.addElement(a);
        
        // Extra column type 3 gets the GC class, no left border after column 0 and the SOURCE_LINK
        // anchor class; other columns are top-aligned with side padding.
        if (model.getCellExtraType(columnIndex) == 3) {
        	t.setClass("GC");
	           
	            StringBuffer style = new StringBuffer();
	            if(columnIndex > 0){
	            	style.append("border-left-width:0px;");
	            }
	            t.setStyle(style.toString());
	            a.setClass("SOURCE_LINK");
        } else{
            t.setVAlign(ALIGHN_TOP);
            t.setStyle(CELL_SIMPLE_STYLE);
        }
        
    }
    
    /**
     * Renders a 12 by 12 image with an optional tooltip; mouse and click handlers are attached
     * only when non-empty.
     */
    public void createImageTableCell(TD t, int rowIndex, int columnIndex, OImageCellData value) {
    	
   	 t.setNoWrap(true);
   	 String title = value.getTooltTipString();
   	 if(title != null)
		 t.setTitle(title);
     
    IMG img = new IMG(value.getImagePath());
   	
   	
   	img.setWidth(12);
   	img.setHeight(12);
   	img.setBorder(0);
   	
   	if(value.getOnMouseOver() != null && value.getOnMouseOver().length() > 0)
   		img.setOnMouseOver(value.getOnMouseOver());
   	if(value.getOnMouseOut() != null && value.getOnMouseOut().length() > 0)
   		img.setOnMouseOut(value.getOnMouseOut());
   	if(value.getOnClick() != null && value.getOnClick().length() > 0)
   		img.setOnClick(value.getOnClick());
   	
   	t.addElement(img);
   
       t.setVAlign(ALIGHN_TOP);
       t.setStyle(CELL_SIMPLE_STYLE);
    }
    
    
    /**
     * Creates header cell object.
     * @param columnIndex the column whose value is to be queried
     * @param value the value Object to display
     * @return cellobject that is used as header cell in table
     */
    public TD createTableCellHeader(int columnIndex, Object value) {
    	// The returned cell is an outer wrapper holding a full-width one-row table whose only cell
    	// is this one.
    	TD t = new TD();
    	String f = "";
    	
    	// In printable view, trimmed text longer than 5 characters is broken into lines of about 4
    	// characters; otherwise text stays on one line unless the model wraps headers. Null or
    	// empty text becomes a non-breaking space.
    	if(value != null && value.toString().length() > 0){
	    	
	    	if(model.getCustomizationManager().isPrintableView()){
	    		String v = value.toString().trim();
	    		int len = v.length();
	    		if(len > 5){
	    			f = turnLineSeparatorToBR(breakHtmlString(v, 4, true));
	    		}else
	    			f = nobr + v + nobrend;
	    	}else
	    		f = !model.isWrapHeader() ? nobr + value.toString() + nobrend : value.toString();
        	
    	}else
    		f = nbsp;
        
        t.setClass("GEN_HEADER_COL");
        boolean useStyle = true;
        if (model.getCellExtraType(columnIndex) == 1) {
            t.addElement(f);
        } else if (model.getCellExtraType(columnIndex) == 0) {
            useStyle = false;
        } else if (model.getCellExtraType(columnIndex) == 2) {
        	useStyle = false;
        }
        
        
        // Type 3 columns show the text without a sort link; other non-empty headers become doSort
        // links.
        if (model.getCellExtraType(columnIndex) == 3) {
        	
        	t.addElement(f);
        } else {
        	if(f.equals(nbsp)){
        		useStyle = false;
        	}else{
	            A a = new A();
	            if (!model.getCustomizationManager().isPrintableView()) {
	                a.setClass("LOGVIEWTABLEHEADER");
	            } else {
	                a.setClass("LOGVIEWTABLEPRINTHEADER");
	            }
	            
	            int realindex = columnIndex - model.extraTypes.length;
	            // The sorted column gets a three-cell inner table: a cancel icon calling
	            // doSort('-1'), the highlighted header link, and a direction icon, ascending when
	            // isDirectionGreatLast is true and descending otherwise.
	            if (sortManager != null && sortManager.isSorting() && realindex == sortManager.getSortColumnIndex()) {
	                
	                Table table = new Table();
	                table.setCellPadding(0);
	                table.setCellSpacing(0);
	                table.setWidth("100%");
	                
	                TR tr = new TR();
	                table.addElement(tr);
	                t.addElement(table);
	                
	                A xc = new A();
	                IMG xcimg = new IMG();
	                xcimg.setSrc(cancelsortImg);
	                xcimg.setBorder(0);
	                xcimg.setHspace(4);
	                xc.setHref("javascript:doSort('-1')");
	                xc.addElement(xcimg);
	                
	                TD td = new TD();
	                tr.addElement(td);
	                td.addElement(xc);
	                td.setWidth(10);
	                
	                a.addElement(f); 
	                a.setClass("LOGVIEWSELTABLEHEADER");
	                td = new TD();
	                tr.addElement(td);
	                td.addElement(a);
	                
	                
	                IMG img = new IMG();
	                String iconPath = sortdescImg;
	                if (sortManager.isDirectionGreatLast()) {
	                    iconPath = sortasceImg;
	                }
	                img.setSrc(iconPath);
	                img.setBorder(0);
	                img.setHspace(4);
	                
	                xc = new A();
	                xc.setHref("javascript:doSort('" + String.valueOf(realindex) + "')");
	                xc.addElement(img);
	                td = new TD();
	                tr.addElement(td);
	                td.addElement(xc);
	                td.setWidth(10);
	                t.setClass("GEN_SEL_HEADER_COL");
	                useStyle = false;
	            } else {
	            	 a.addElement(f);
	                t.addElement(a);
	            }
	            // Set after the anchor is placed, which still takes effect because the tree holds
	            // the same anchor object; data column 2 gives doSort('2').
	            a.setHref("javascript:doSort('" + String.valueOf(realindex) + "')");
        	} 
        }
        
        t.setAlign(ALIGHN_TOP);
        TD td = new TD();
    	StringBuffer style = new StringBuffer();
        // Columns after the first get no left border on the wrapper cell.
        if(columnIndex > 0){
        	style.append("border-left-width:0;");
        }
        td.setClass("LOGVIEWWRAPPERTABLEHEADER");
        if(style.length() > 0)
        	td.setStyle(style.toString());
        
        Table table = new Table();
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setWidth("100%");
        
        TR tr = new TR();
        table.addElement(tr);
        td.addElement(table);
        tr.addElement(t);
        
        return td;
    }
    
    /**
     * Normalizes CRLF to LF, replaces each LF with a BR between nobr tags and wraps the whole in
     * nobr, so "a\nb" becomes "<nobr>a<nobr><BR>\n<nobr>b</nobr>". A lone CR is left unchanged.
     */
    protected String turnLineSeparatorToBR(String str){
    	str = str.replaceAll("\r\n", "\n");
    	str = str.replaceAll("\n", allSepBR);
        return nobr + str + nobrend;
    }
    
    /**
     * Set custom model
     *
     *@param  _model  The new model value
     */
    public void setModel(LogEyeModel _model) {
        // Reloads properties so image paths use the new model's base directory.
        model = _model;
        initProperties();
    }
    
    /**
     * Method setSearchManager.
     * @param _searchMan
     */
    public void setSearchManager(SearchManager _searchMan) {
        searchManager = _searchMan;
    }
    /**
     * Method setSortingManager.
     * @param _sortMan
     */
    public void setSortingManager(SortingManager _sortMan) {
        sortManager = _sortMan;
    }
    
    /**
     * Splits on underscores and whitespace, which drops the underscores, then greedily packs
     * tokens into lines joined by "\n". With splitWords, tokens over maxLen are first chunked by
     * insertSpaces and the text is split again. With maxLen 4, "Thread Name" becomes "Threa d
     * Name" and then "Threa\nd\nName".
     */
    private String breakHtmlString(String s, int maxLen, boolean splitWords) {
	    StringBuffer sb = new StringBuffer("");
	    String[] arr = s.split("[_\\s]");
	    String currentString = "";
	    String currentToken = "";
	    
	    if(splitWords) {
	        for(int i = 0; i < arr.length; i ++) {
	            currentToken = arr[i];
	            
	            if(currentToken.length() == 0)
	                continue;
	            
	            if(currentToken.length() > maxLen)
	                currentToken = insertSpaces(currentToken, maxLen);
	            
	            if(sb.length() != 0)
	                sb.append(" ");
	            
	            sb.append(currentToken);
	        }
	        
	        s = sb.toString();
	        arr = s.split("[_\\s]");
	        
	        currentToken = "";
	        sb = new StringBuffer("");
	    }

	    boolean needToAppendString = false;
	    
	    for (int i = 0; i < arr.length; i++) {
	        currentToken = arr[i];
	        
	        // The length test leaves out the joining space, so a line can reach maxLen + 1
	        // characters.
	        if(currentString.length() + currentToken.length() > maxLen) {
	            // When the first token alone is too long, the empty current line is flushed; the
	            // buffer is still empty, so no newline and no blank line result.
	            if(sb.length() != 0) sb.append("\n");
	            sb.append(currentString);
	            
	            
	            currentString = currentToken;
	            needToAppendString = true;
	        }else{
	            currentString = currentString + (currentString.length() == 0?"":" ") + currentToken;
	            needToAppendString = true;
	        }
	    }
	    
	    if(needToAppendString) {
	        if(sb.length() != 0) sb.append("\n");
	        sb.append(currentString);
	    }

	    return sb.toString();
	}
    
    /**
     * Adds a space after each character whose index is a positive multiple of maxLen; with maxLen
     * 4, "abcdefghij" becomes "abcde fghi j".
     */
    private String insertSpaces(String s, int maxLen) {
        if(s.length() <= maxLen)
            return s;
        
        StringBuffer sb = new StringBuffer("");
        char[] chars = s.toCharArray();
        
        for(int i = 0; i < chars.length; i ++) {
            sb.append(chars[i]);
            
            if(i % (maxLen) == 0 && i > 0) {
                sb.append(" ");
            }
        }
        
        return sb.toString();
    }
    public FilterManager getFilterManager() {
        return filterManager;
    }
    /**
     * Filter marking happens only when a manager is set here and no search is active.
     */
    public void setFilterManager(FilterManager filterManager) {
        this.filterManager = filterManager;
    }
    public boolean isFilterManagerUpdated() {
        return filterManagerUpdated;
    }
    /**
     * Setting false lets a later cell build the combined marking filter again, once no filter is
     * active.
     */
    public void setFilterManagerUpdated(boolean filterManagerUpdated) {
        this.filterManagerUpdated = filterManagerUpdated;
    }
}
