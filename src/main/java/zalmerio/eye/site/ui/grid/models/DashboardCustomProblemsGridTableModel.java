/*
 * Builds a four-column grid that lists the elements of every dashboard problems repository, sorted
 * by term without regard to case. init runs its steps in a fixed order: columns are created first
 * because initFilters indexes them, and initData sizes its arrays from both the columns and the
 * wrapper array. The wrappers are collected from DashboardProblemsRepositoryManager only when none
 * were set beforehand, so an array passed to setProblemsRepositoryElementWrappers is shown as
 * given. Each row carries the problem's id, type, term and default risk as user data for the
 * client.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.DashboardProblemsRepository;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryElement;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierManager;

public class DashboardCustomProblemsGridTableModel extends GridTableModel {
	
	
	/**
	 * Rows of the grid in display order, one wrapper per repository element; initData reads the
	 * element at index i into row i.
	 */
	protected DashboardProblemsRepositoryElementWrapper[] problemsRepositoryElementWrappers;
	
	
	/**
	 * @return the problemsRepositoryElementWrappers
	 */
	public DashboardProblemsRepositoryElementWrapper[] getProblemsRepositoryElementWrappers() {
		return problemsRepositoryElementWrappers;
	}

	/**
	 * @param problemsRepositoryElementWrappers the problemsRepositoryElementWrappers to set
	 */
	public void setProblemsRepositoryElementWrappers(
			DashboardProblemsRepositoryElementWrapper[] problemsRepositoryElementWrappers) {
		this.problemsRepositoryElementWrappers = problemsRepositoryElementWrappers;
	}

	@Override
	public void init() {
		// Order matters: initFilters reads the columns array set by initColumns, and initData
		// needs both columns and wrappers to size its arrays.
		initSecurity();
		initColumns();
		initFilters();
		initProblemsRepositoryElementWrappers();
		initData();
	}
	
	/**
	 * Does nothing here, so this grid applies no permission flags.
	 */
	protected void initSecurity() {
		
	}
	
	/**
	 * Column order fixes the indices used by initFilters and by data[i][0..3] in initData: term,
	 * type, current severity, default severity.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Term", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 120));
		list.add(GridTableHelper.createGridColumn(1, "Severity", 100));
		list.add(GridTableHelper.createGridColumn(1, "Original Severity", 100));
		this.setColumns( (GridColumn[])list.toArray(new  GridColumn[list.size()]));
	}
	
	protected void initFilters() {
		if(columns != null) {
			// The term column gets a free-text filter and the other three get a select filter.
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("select");
			columns[3].setClientColumnFilter("select");
			
			
		}
	}
	
	
	
	protected void initProblemsRepositoryElementWrappers() {
		// A wrapper array that is already set is kept unchanged, so a caller-supplied array takes
		// precedence over the repository contents.
		if(problemsRepositoryElementWrappers == null) {
		
			DashboardProblemsRepositoryManager repositoryManager = DashboardProblemsRepositoryManager.getInstance();
			
			// HashMap values come back in no defined order, which is why the combined list is
			// sorted below.
			HashMap problemsRepositories = repositoryManager.getDashboardProblemsRepositories();
			Iterator it = problemsRepositories.values().iterator();
			DashboardProblemsRepository repository = null;
			List repositoryElements = null;
			DashboardProblemsRepositoryElement repositoryElement = null;
			DashboardProblemsRepositoryElementWrapper repositoryElementWrapper = null;
			List repositoryElementWrappersList = new ArrayList();
			while(it.hasNext()) {
				repository = (DashboardProblemsRepository)it.next();
				
				repositoryElements = repository.getRepositoryElements();
				// A repository whose element list is null adds no rows.
				if(repositoryElements != null) {
					for(int i = 0;i<repositoryElements.size();i++) {
						repositoryElement = (DashboardProblemsRepositoryElement)repositoryElements.get(i);
						repositoryElementWrapper = new DashboardProblemsRepositoryElementWrapper();
						repositoryElementWrapper.setRepositoryElement(repositoryElement);
						repositoryElementWrappersList.add(repositoryElementWrapper);
					}
				}
			}
			// Lowercasing both terms makes the order ignore case: "alpha" sorts before "Beta",
			// whereas a plain compareTo would put "Beta" first because 'B' (66) is less than 'a'
			// (97). Each element's term is expected to be non-null.
			Collections.sort(repositoryElementWrappersList, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					DashboardProblemsRepositoryElementWrapper wrapper0 = (DashboardProblemsRepositoryElementWrapper)arg0;
					DashboardProblemsRepositoryElementWrapper wrapper1 = (DashboardProblemsRepositoryElementWrapper)arg1;
					
					return wrapper0.getRepositoryElement().getTerm().toLowerCase().compareTo(wrapper1.getRepositoryElement().getTerm().toLowerCase());
					
				}
			});
			this.setProblemsRepositoryElementWrappers((DashboardProblemsRepositoryElementWrapper[]) repositoryElementWrappersList.toArray(
					new DashboardProblemsRepositoryElementWrapper[repositoryElementWrappersList.size()]));
		}
	}
	
		
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
	
		GridValue[][] data = new GridValue[problemsRepositoryElementWrappers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		
		
		initData(verMgr,metaDataMgr,problemsRepositoryElementWrappers, data,rows,"rowmodel_");
		this.setData(data);
		this.setRows(rows);
	}
	
	/**
	 * Fills the caller's rows and data arrays in place, so row i and data[i] describe the same
	 * wrapper.
	 */
	protected void initData(VerifierManager verMgr,MetaDataManager metaDataMgr,  DashboardProblemsRepositoryElementWrapper[] repositoryElementWrappers,GridValue[][] data,GridRow[] rows,String prefix) {
		
		DashboardProblemsRepositoryElementWrapper repositoryElementWrapper = null;
		DashboardProblemsRepositoryElement repositoryElement = null;
		String id = null;
		String uniqueId = null;
		String type = null;
		String term = null;
		String typeDisplay = null;
		String weightDisplay = null;
		String defaultWeightDisplay = null;
		
		
		double weight = 0;
		double defaultWeight = 0;
		
		for(int i = 0;i<repositoryElementWrappers.length;i++) {	
			repositoryElementWrapper = repositoryElementWrappers[i];
			repositoryElement = repositoryElementWrapper.repositoryElement;
			
			uniqueId = repositoryElement.getUniqueId();
			id = repositoryElement.getId();
			type = repositoryElement.getType();
			term = repositoryElement.getTerm();
			weight = repositoryElement.getWeight();
			defaultWeight = repositoryElement.getDefaultWeight();
			
			
			
			// The row key is the element's unique id, while the plain id goes into the user data.
			rows[i] = new GridRow(uniqueId);
			Properties prop = new Properties();
			// Properties is a Hashtable, so put throws NullPointerException if id, type or term is
			// null.
			prop.put("problemId",id);
			prop.put("problemType",type);
			prop.put("problemTerm",term);
			// The risk sent to the client is the default weight, not the current one; for example,
			// 3.0 becomes "3.0".
			prop.put("problemRisk",String.valueOf(defaultWeight));
			
			rows[i].setUserData(prop);
			
			typeDisplay = HealthViewModelHelper.getFormattedProblemType(type);
			data[i][0] = new GridValue(term);
			data[i][1] = new GridValue(typeDisplay);
			// An empty formatted risk is shown as "None" rather than as a blank cell.
			weightDisplay  = HealthViewModelHelper.getFormattedRisk(weight);
			if(weightDisplay.equals("")) {
				weightDisplay = "None";
			}
			
			
			data[i][2] = new  GridValue(weightDisplay);
			
			
			// The default weight goes through the same formatting and the same "None" rule, for
			// the Original Severity column.
			defaultWeightDisplay = HealthViewModelHelper.getFormattedRisk(defaultWeight);
			if(defaultWeightDisplay.equals("")) {
				defaultWeightDisplay = "None";
			}
			data[i][3] = new GridValue(defaultWeightDisplay);
			
		}
		
	}
	
	class DashboardProblemsRepositoryElementWrapper {
		/**
		 * initData reads this field directly instead of calling the getter.
		 */
		DashboardProblemsRepositoryElement repositoryElement;
		
		
		
		/**
		 * @return the repositoryElement
		 */
		public DashboardProblemsRepositoryElement getRepositoryElement() {
			return repositoryElement;
		}



		/**
		 * @param repositoryElement the repositoryElement to set
		 */
		public void setRepositoryElement(
				DashboardProblemsRepositoryElement repositoryElement) {
			this.repositoryElement = repositoryElement;
		}
		
		
	}
	
}
