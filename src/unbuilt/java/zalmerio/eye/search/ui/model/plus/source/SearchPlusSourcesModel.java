/*
 * Groups source models under one type, kind name and display name. The models sit in an ordered
 * list and in a HashMap by id, and the two must refer to the same objects. addSource merges
 * entries with a repeated id, updateSource replaces an entry by id, and prepareForSearch resets
 * frequencies and visibility before a new search. Query methods filter by the visible and selected
 * flags. When type is 0, the count methods count logs instead of sources. clone rebuilds the map
 * from the cloned list, so the copy's two structures stay aligned.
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
	 * Rule: each map value is the same object as the list entry with that id. setSources,
	 * addSource, updateSource and clone all keep this, so changing the list directly breaks
	 * lookups.
	 */
	protected HashMap<String, SearchPlusSourceModel> sourceIds = new HashMap<String, SearchPlusSourceModel>();
	
	public SearchPlusSourcesModel(int type, String zalmerioType, String name) {
		this.type = type;
		this.zalmerioType = zalmerioType;
		this.name = name;
	}
	
	/**
	 * isClearFilter is unboxed, so null throws NullPointerException. Every frequency goes to 0.
	 * When clearing, all sources become visible. Otherwise unselected sources are hidden and
	 * selected ones keep their current visibility, so a hidden selected source stays hidden.
	 */
	public void prepareForSearch(Boolean isClearFilter) {
		if(sources != null) {
			SearchPlusSourceModel source = null;
			for(int i = 0; i < sources.size(); i++) {
				source = sources.get(i);
				source.setFrequency(0L);
				if(isClearFilter) {
					source.setVisible(true);
				} else {
					if(!source.isSelected()) {
						source.setVisible(false);
					}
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

	public List<String> getSourcesIds() {
		List<String> sourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> sources = getSources();
		if(sources != null) {
			for(int i = 0; i < sources.size(); i++) {
				sourcesIds.add(sources.get(i).getId());
			}
		}
		return sourcesIds;
	}
	
	/**
	 * Builds a list, not a set, so a log id held by two sources appears twice.
	 * getSelectedSourcesLogIds builds a set instead.
	 */
	public List<String> getSourcesLogIds() {
		List<String> sourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> sources = getSources();
		if(sources != null) {
			for(int i = 0; i < sources.size(); i++) {
				sourcesIds.addAll(sources.get(i).getLogIds());
			}
		}
		return sourcesIds;
	}
	
	public List<SearchPlusSourceModel> getSources() {
		return sources;
	}

	/**
	 * Replaces the list and rebuilds the id map from it, so the two hold the same objects.
	 */
	public void setSources(List<SearchPlusSourceModel> sources) {
		this.sources = sources;
		this.sourceIds = new HashMap<String, SearchPlusSourceModel>();
		if(sources != null) {
			for(int i = 0; i < sources.size(); i++) {
				this.sourceIds.put(sources.get(i).getId(), sources.get(i));
			}
		}
	}

	/**
	 * The first source with a given id is stored as passed. A later one with the same id is not
	 * stored: its frequency is passed to the stored model's increaseFrequency. The log id goes to
	 * whichever model is stored. Example: adding A (id "x", frequency 3, log "l1") and then B (id
	 * "x", frequency 2, log "l2") leaves only A in the list, with increaseFrequency(2) called on
	 * it and both logs added to it.
	 */
	public void addSource(SearchPlusSourceModel source, String logId) {
		String sourceId = source.getId();
		SearchPlusSourceModel tmp = sourceIds.get(sourceId);
		if(tmp == null) {
			tmp = source;
			sources.add(source);
			sourceIds.put(sourceId, source);
		} else {
			tmp.increaseFrequency(source.getFrequency());
		}
		tmp.addLogId(logId);
	}
	
	/**
	 * An existing entry with the same id is replaced, and the new object takes over its selected
	 * flag so the selection survives. Because the old entry is removed and the new one appended,
	 * it moves to the end: for [a, b, c], updating b gives [a, c, b'].
	 */
	public void updateSource(SearchPlusSourceModel source) {
		String sourceId = source.getId();
		SearchPlusSourceModel tmp = sourceIds.get(sourceId);
		if(tmp == null) {
			sources.add(source);
			sourceIds.put(sourceId, source);
		} else {
			source.setSelected(tmp.isSelected());
			sources.remove(tmp);
			sources.add(source);
			sourceIds.put(sourceId, source);
		}
	}
	
	/**
	 * Returns null for an unknown id. Otherwise returns whatever the model's getLogIds returns,
	 * without copying it here.
	 */
	public HashSet<String> getSourceLogIds(String sourceId) {
		SearchPlusSourceModel sourceModel = sourceIds.get(sourceId);
		if(sourceModel != null) {
			return sourceModel.getLogIds();
		}
		
		return null;
	}
	
	public SearchPlusSourceModel getSourceModel(String id) {
		return sourceIds.get(id); 
	}
	
	public int getNumberOfSources() {
		return this.sources.size();
	}
	
	public List<SearchPlusSourceModel> getVisibleSources() {
		List<SearchPlusSourceModel> visibleSources = new ArrayList<SearchPlusSourceModel>();
		SearchPlusSourceModel sourceModel = null;
		for(int i = 0; i < sources.size(); i++) {
			sourceModel = sources.get(i);
			if(sourceModel.isVisible()) {
				visibleSources.add(sourceModel);
			}
		}
				
		return visibleSources;
	}
	
	public List<String> getVisibleSourcesIds() {
		List<String> visibleSourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> visibleSources = getVisibleSources();
		if(visibleSources != null) {
			SearchPlusSourceModel sourceModel = null;
			for(int i = 0; i < visibleSources.size(); i++) {
				sourceModel = visibleSources.get(i);
				visibleSourcesIds.add(sourceModel.getId());
			}
		}
		return visibleSourcesIds;
	}
	
	/**
	 * When type is 0, sums getNumberOfLogs over the visible sources: two visible sources with 3
	 * and 2 logs give 5. For any other type, returns how many sources are visible.
	 */
	public int getNumberOfVisibleSources() {
		List<SearchPlusSourceModel> visibleSources = getVisibleSources();
		if(visibleSources == null) {
			return 0;
		}
		int numberOfVisibleSources = 0;
		if(type == 0) {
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
	 * Same as the previous method, except that for type 0 it sums each visible source's
	 * visible-log count instead of its total log count.
	 */
	public int getNumberOfVisibleLogs() {
		List<SearchPlusSourceModel> visibleSources = getVisibleSources();
		if(visibleSources == null) {
			return 0;
		}
		int numberOfVisibleSources = 0;
		if(type == 0) {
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
		for(int i = 0; i < sources.size(); i++) {
			sourceModel = sources.get(i);
			if(sourceModel.isSelected()) {
				selectedSources.add(sourceModel);
			}
		}
		return selectedSources;
	}
	
	public List<String> getSelectedSourcesIds() {
		List<String> selectedSourcesIds = new ArrayList<String>();
		List<SearchPlusSourceModel> selectedSources = getSelectedSources();
		if(selectedSources != null) {
			SearchPlusSourceModel sourceModel = null;
			for(int i = 0; i < selectedSources.size(); i++) {
				sourceModel = selectedSources.get(i);
				selectedSourcesIds.add(sourceModel.getId());
			}
		}
		return selectedSourcesIds;
	}
	
	/**
	 * When type is 0, each selected source adds its visible-log count if that is above 0, and its
	 * total log count otherwise. A source with 4 logs and 1 visible adds 1; one with 4 logs and
	 * none visible adds 4.
	 */
	public int getNumberOfSelectedSources() {
		List<SearchPlusSourceModel> selectedSources = getSelectedSources();
		if(selectedSources == null) {
			return 0;
		}
		int numberOfSelectedSources = 0;
		if(type == 0) {
			SearchPlusSourceModel selectedSource = null;
			int tmp = 0;
			for(int i = 0; i < selectedSources.size(); i++) {
				selectedSource = selectedSources.get(i);
				tmp = selectedSource.getNumberOfLogs();
				if(selectedSource.getNumberOfVisibleLogs() > 0) {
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
	 * Collects into a set, so a log id shared by two selected sources is counted once.
	 */
	public HashSet<String> getSelectedSourcesLogIds() {
		HashSet<String> selectedSourcesLogIds = new HashSet<String>();
		List<SearchPlusSourceModel> selectedSources = getSelectedSources();
		SearchPlusSourceModel sourceModel = null;
		for(int i = 0; i < selectedSources.size(); i++) {
			sourceModel = selectedSources.get(i);
			HashSet<String> logIds = sourceModel.getLogIds();
			selectedSourcesLogIds.addAll(logIds);
		}
		
		return selectedSourcesLogIds;
		
	}
	
	/**
	 * Matches sources by id through the other model's map and only ever turns selection on.
	 * Sources the other model lacks, or has unselected, keep their own flag.
	 */
	public void updateSelectedSources(SearchPlusSourcesModel other) {
		if(other != null && other.getSources() != null) {
			SearchPlusSourceModel source = null;
			SearchPlusSourceModel otherSource = null;
			for(int i = 0; i < sources.size(); i++) {
				source = sources.get(i);
				otherSource = other.getSourceModel(source.getId());
				if(otherSource != null) {
					if(otherSource.isSelected()) {
						source.setSelected(true);
					}
				}
			}
		}	
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("name=");
		buffer.append(name);
		buffer.append(", sources=");
		buffer.append(sources);
		return buffer.toString();
	}

	/**
	 * Returns null if the superclass refuses to clone. The list is cloned and the map is filled
	 * from the cloned list, so in the copy the list and the map hold the same objects.
	 */
	public Object clone() {
		SearchPlusSourcesModel result = null;
		try {
			result = (SearchPlusSourcesModel)super.clone();
			List<SearchPlusSourceModel> sources = new ArrayList<SearchPlusSourceModel>();
			List<SearchPlusSourceModel> origSources = this.sources;
			if(origSources != null) {
				for(int i = 0; i < origSources.size(); i++) {
					sources.add((SearchPlusSourceModel)origSources.get(i).clone());
				}
			}
			result.sources = sources;
			
			HashMap<String, SearchPlusSourceModel> sourceIds = new HashMap<String, SearchPlusSourceModel>();
			HashMap<String, SearchPlusSourceModel> origSourceIds = this.sourceIds;
			if(origSourceIds != null) {
				Iterator<Map.Entry<String, SearchPlusSourceModel>> it = origSourceIds.entrySet().iterator();
				Map.Entry<String, SearchPlusSourceModel> entry = null;
				while(it.hasNext()) {
					entry = it.next();
					for(int i = 0; i < sources.size(); i++) {
						// Compares by identity to find which clone belongs to each original map
						// value. This works because the clone loop keeps list order, so index i
						// refers to the same source in both lists. A map value that is not in the
						// list is left out of the copy.
						if(origSources.get(i) == entry.getValue()) {
							sourceIds.put(entry.getKey(), sources.get(i));
						}
					}
				}
			}
			result.sourceIds = sourceIds;
		} catch (CloneNotSupportedException e) {}
		
		return result;
	}
	
}
