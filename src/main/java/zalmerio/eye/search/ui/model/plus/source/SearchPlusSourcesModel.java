/*
 * Keeps a group of search sources of one type, holding each source both in an ordered list and in
 * a map by id, so lookups and ordered display see the same objects. prepareForSearch resets
 * frequencies and hides unselected sources; addSource then merges incoming sources by id, adding
 * up frequencies and collecting log ids; updateSource swaps in a fresh object but keeps its
 * selection. The count methods treat type 0 as log sources and count logs rather than sources.
 * clone copies both structures while keeping the list and the map pointing at shared copies.
 */
package zalmerio.eye.search.ui.model.plus.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchPlusSourcesModel implements Cloneable {
	
	protected int type;
	protected String zalmerioType;
	protected String name;
	protected List<SearchPlusSourceModel> sources = new ArrayList<SearchPlusSourceModel>();
	/**
	 * Id index over the same objects as sources; each method here that adds to one also adds to
	 * the other, so keep them in step when changing either.
	 */
	protected HashMap<String, SearchPlusSourceModel> sourceIds 
				= new HashMap<String, SearchPlusSourceModel>();
	
	public SearchPlusSourcesModel(int type, 
			String zalmerioType, String name) {
		super();
		this.type = type;
		this.zalmerioType = zalmerioType;
		this.name = name;
	}
	
	/**
	 * Run before merging new results: every frequency goes back to 0 so later addSource calls
	 * count from zero, and each unselected source is hidden while selected ones keep their current
	 * visibility.
	 */
	public void prepareForSearch() {
		int i = 0;
		SearchPlusSourceModel source = null;
		if (this.sources != null) {
			for (i = 0; i < this.sources.size(); i++) {
				source = this.sources.get(i);
				source.setFrequency(0L);
				if (!source.isSelected()) {
					source.setVisible(false);
				}
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getZalmerioType() {
		return zalmerioType;
	}

	public void setZalmerioType(String zalmerioType) {
		this.zalmerioType = zalmerioType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns ids in list order, one per entry, or an empty list when the source list is null.
	 */
	public List<String> getSourcesIds() {
		List<String> sourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> sources = this.getSources();
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				sourcesIds.add(sources.get(i).getId());
			}
		}
		
		return sourcesIds;
	}
	
	/**
	 * Concatenates each source's log ids into a list, so a log id held by two sources appears
	 * twice; getSelectedSourcesLogIds uses a set instead.
	 */
	public List<String> getSourcesLogIds() {
		List<String> sourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> sources = this.getSources();
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				sourcesIds.addAll(sources.get(i).getLogIds());
			}
		}
		
		return sourcesIds;
	}

	public List<SearchPlusSourceModel> getSources() {
		return sources;
	}

	/**
	 * Replaces the list and rebuilds sourceIds from it, so both hold the same objects.
	 */
	public void setSources(List<SearchPlusSourceModel> sources) {
		this.sources = sources;
		this.sourceIds = new HashMap<String, SearchPlusSourceModel>();
		for (int i = 0; sources != null && i < sources.size(); i++) {
			// If two sources share an id, the later one wins in the map while both stay in the
			// list.
			this.sourceIds.put(sources.get(i).getId(), sources.get(i));
		}
	}
	
	/**
	 * The first source seen with an id is stored as is; a later one with the same id is not
	 * stored, only its frequency is added to the stored one. Example: adding x with frequency 3
	 * and log l1, then another x with frequency 2 and log l2, leaves one x with frequency 5 and
	 * logs l1 and l2.
	 */
	public void addSource(SearchPlusSourceModel source, final String logId) {
		String sourceId = source.getId();
		SearchPlusSourceModel tmp = this.sourceIds.get(sourceId);
		if (tmp == null) {
			tmp = source;
			this.sources.add(source);
			this.sourceIds.put(sourceId, source);
		} else {
			tmp.increaseFrequency(source.getFrequency());
		}
		tmp.addLogId(logId);
	}
	
	/**
	 * Puts the given object in place of any stored one with the same id, carrying over only the
	 * selected flag; the new object goes to the end of the list, so a replacement changes the
	 * order.
	 */
	public void updateSource(SearchPlusSourceModel source) {
		String sourceId = source.getId();
		SearchPlusSourceModel tmp = this.sourceIds.get(sourceId);
		if (tmp == null) {
			this.sources.add(source);
			this.sourceIds.put(sourceId, source);
		} else {
			source.setSelected(tmp.isSelected());
			this.sources.remove(tmp);
			this.sources.add(source);
			this.sourceIds.put(sourceId, source);
		}
	}
	
	/**
	 * Returns null for an unknown id, otherwise the log id set returned by the stored source.
	 */
	public HashSet<String> getSourceLogIds(String sourceId) {
		SearchPlusSourceModel sourceModel = this.sourceIds.get(sourceId);
		if (sourceModel != null) {
			return sourceModel.getLogIds();
		}
		return null;
	}
	
	public SearchPlusSourceModel getSourceModel(String id) {
		return this.sourceIds.get(id);
	}
	
	public int getNumberOfSources() {
		return this.sources.size();
	}
	
	public List<SearchPlusSourceModel> getVisibleSources() {
		List<SearchPlusSourceModel> visibleSources = new ArrayList<SearchPlusSourceModel>();
		SearchPlusSourceModel sourceModel = null;
		for(int i=0;i<this.sources.size();i++) {
			sourceModel = this.sources.get(i);
			if (sourceModel.isVisible()) {
				visibleSources.add(sourceModel);
			}
		}
		
		return visibleSources;
	}
	
	public List<String> getVisibleSourcesIds() {
		List<String> visibleSourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> visibleSources = this.getVisibleSources();
		if (visibleSources != null) {
			SearchPlusSourceModel sourceModel = null;
			for (int i = 0; i < visibleSources.size(); i++) {
				sourceModel = visibleSources.get(i);
				visibleSourcesIds.add(sourceModel.getId());
			}
		}
		
		return visibleSourcesIds;
	}
	
	/**
	 * For type 0 sums the log counts of visible sources, otherwise counts visible sources: two
	 * visible sources with 3 and 2 logs give 5 for type 0 and 2 for any other type.
	 */
	public int getNumberOfVisibleSources() {
		List<SearchPlusSourceModel> visibleSources = this.getVisibleSources();
		if (visibleSources == null) {
			return 0;
		}
		
		int numberOfVisibleSources = 0;
		
		// for log sources count the logs, otherwise count the sources
		if (this.type == 0) {
			SearchPlusSourceModel visibleSource = null;
			for(int i = 0; i < visibleSources.size(); i++) {
				visibleSource = visibleSources.get(i);
				numberOfVisibleSources += visibleSource.getNumberOfLogs();
			}
		} else {
			numberOfVisibleSources = visibleSources.size();
		}
		
		return numberOfVisibleSources;
	}
	
	/**
	 * Same as getNumberOfVisibleSources, but for type 0 sums each source's visible log count.
	 */
	public int getNumberOfVisibleLogs() {
		List<SearchPlusSourceModel> visibleSources = this.getVisibleSources();
		if (visibleSources == null) {
			return 0;
		}
		
		int numberOfVisibleSources = 0;
		if (this.type == 0) {
			SearchPlusSourceModel visibleSource = null;
			for(int i = 0; i < visibleSources.size(); i++) {
				visibleSource = visibleSources.get(i);
				numberOfVisibleSources += visibleSource.getNumberOfVisibleLogs();
			}
		} else {
			numberOfVisibleSources = visibleSources.size();
		}
		
		return numberOfVisibleSources;
	}
	
	public List<SearchPlusSourceModel> getSelectedSources() {
		List<SearchPlusSourceModel> selectedSources = new ArrayList<SearchPlusSourceModel>();
		SearchPlusSourceModel sourceModel = null;
		for(int i=0;i<this.sources.size();i++) {
			sourceModel = this.sources.get(i);
			if (sourceModel.isSelected()) {
				selectedSources.add(sourceModel);
			}
		}
		
		return selectedSources;
	}
	
	public List<String> getSelectedSourcesIds() {
		List<String> selectedSourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> selectedSources = this.getSelectedSources();
		if (selectedSources != null) {
			SearchPlusSourceModel sourceModel = null;
			for (int i = 0; i < selectedSources.size(); i++) {
				sourceModel = selectedSources.get(i);
				selectedSourcesIds.add(sourceModel.getId());
			}
		}
		
		return selectedSourcesIds;
	}
	
	public int getNumberOfSelectedSources() {
		List<SearchPlusSourceModel> selectedSources = this.getSelectedSources();
		if (selectedSources == null) {
			return 0;
		}
		
		int numberOfSelectedSources = 0;
		
		// for log sources prefer the visible log count when there is one
		if (this.type == 0) {
			SearchPlusSourceModel selectedSource = null;
			int tmp = 0;
			for(int i = 0; i < selectedSources.size(); i++) {
				selectedSource = selectedSources.get(i);
				// Example: a selected source with 4 logs of which 1 is visible adds 1; with none
				// visible it adds all 4.
				tmp = selectedSource.getNumberOfLogs();
				if (selectedSource.getNumberOfVisibleLogs() > 0) {
					tmp = selectedSource.getNumberOfVisibleLogs();
				}
				numberOfSelectedSources += tmp;
			}
		} else {
			numberOfSelectedSources = selectedSources.size();
		}
		
		return numberOfSelectedSources;
	}
	
	/**
	 * Union of the selected sources' log ids, held in a set so an id shared by several sources is
	 * kept once.
	 */
	public HashSet<String> getSelectedSourcesLogIds() {
		HashSet<String> selectedSourcesLogIds = new HashSet<String>();
		List<SearchPlusSourceModel> selectedSources = this.getSelectedSources();
		SearchPlusSourceModel sourceModel = null;
		for(int i=0;i<selectedSources.size();i++) {
			sourceModel = selectedSources.get(i);
			HashSet<String> logIds = sourceModel.getLogIds();
			selectedSourcesLogIds.addAll(logIds);
		}
		
		return selectedSourcesLogIds;
	}
	
	/**
	 * Copies selection from other by id and only ever turns it on: a source selected in other
	 * becomes selected here, one unselected there keeps its current flag, and sources found only
	 * in other are ignored.
	 */
	public void updateSelectedSources(SearchPlusSourcesModel other) {
		if (other == null) {
			return;
		}
		
		if (other.getSources() == null) {
			return;
		}
		
		SearchPlusSourceModel source = null;
		SearchPlusSourceModel otherSource = null;
		for(int i=0;i<this.sources.size();i++) {
			source = this.sources.get(i);
			otherSource = other.getSourceModel(source.getId());
			if (otherSource != null) {
				if (otherSource.isSelected()) {
					source.setSelected(true);
				}
			}
		}
	}
	
	/**
	 * The list part relies on each source's own toString.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("name=");
		buffer.append(this.name);
		buffer.append(", sources=");
		buffer.append(this.sources);
		
		return buffer.toString();
	}
	
	/**
	 * Deep copy. A source held by both the list and the map is cloned once, so both point to the
	 * same copy in the result; editing a source found by getSourceModel will show in getSources.
	 */
	public Object clone() {
		SearchPlusSourcesModel result = null;
        try {
			// super.clone leaves the copy sharing this object's list and map, so both are replaced
			// below with new ones.
			result = (SearchPlusSourcesModel) super.clone();
			
			List<SearchPlusSourceModel> sources = new ArrayList<SearchPlusSourceModel>();
			List<SearchPlusSourceModel> origSources = this.sources;
			if (origSources != null) {
				for (int i = 0; i < origSources.size(); i++) {
					sources.add((SearchPlusSourceModel)origSources.get(i).clone());
				}
			}
			result.sources = sources;
			
			HashMap<String, SearchPlusSourceModel> sourceIds 
				= new HashMap<String, SearchPlusSourceModel>();
			HashMap<String, SearchPlusSourceModel> origSourceIds = this.sourceIds;
			if (origSourceIds != null) {
				Iterator<Map.Entry<String, SearchPlusSourceModel>> it = origSourceIds.entrySet().iterator();
				Map.Entry<String, SearchPlusSourceModel> entry = null;
				while (it.hasNext()) {
					entry = it.next();
					SearchPlusSourceModel copy = null;
					// Finds the list position holding this exact object by identity, so the map
					// entry reuses that position's clone instead of making a second copy.
					for (int i = 0; origSources != null && i < origSources.size(); i++) {
						if (origSources.get(i) == entry.getValue()) {
							copy = sources.get(i);
						}
					}
					// A map entry whose object is not in the list gets its own clone.
					if (copy == null) {
						copy = (SearchPlusSourceModel)entry.getValue().clone();
					}
					sourceIds.put(entry.getKey(), copy);
				}
			}
			result.sourceIds = sourceIds;
        } catch (CloneNotSupportedException e) {
        }
        return result;
	}

}
