/*
 * Holds a search result that is bucketed by time as a list of slot events plus an optional total
 * slot, and serves the slots through a cursor that next and prev move. The view operations (sort,
 * limit, percentile, filter, restructure, linkTo) all lead into updateViewTotalModel. It runs the
 * view settings on the total slot's inner row table, collects the keys of the rows that survive,
 * and uses them to trim each slot's inner table and to drop emptied slots. The column updates
 * re-project or reformat each slot's data array against the meta and pass the same column settings
 * down to inner row tables. convertOverTimeToTableDataModel flattens the slots into a table whose
 * first column is the slot time. checkForInit runs before cursor moves and conversion so that an
 * overriding init can prepare state lazily.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.ui.grid.types.LinkType;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;

/**
 * Slot model whose rows are time buckets; each bucket may carry its own inner table of rows, and
 * view operations are applied through those inner tables when they exist.
 */
public class SearchResultOverTimeDataModel extends SearchResultDataModel {

	private static final long serialVersionUID = 2589396346055618011L;
	/**
	 * Every element is cast to SearchDataModelSlotEvent wherever it is read; the list comes from
	 * createList and is replaced as a whole by the filter steps in updateViewTotalModel.
	 */
	protected List slots = null;
	/**
	 * Aggregate slot over all buckets; when it has an inner rows model, that table decides which
	 * row keys survive the view operations.
	 */
	protected SearchDataModelSlotEvent totalSlotEvent = null;
	/**
	 * Cursor into slots, from 0 to slots.size(); next reads at this position and moves up, prev
	 * moves down and then reads.
	 */
	protected long currentIndex = 0;

	/**
	 * Not serialized; created again on the first getRef call that asks for reuse.
	 */
	protected transient SearchDataModelOverTimeRef reuseRef = null;
	protected SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
	protected boolean isInititliaze = false;
	protected int[][] startingCalTypes = null;
	/**
	 * Set when a view or format column named "time" (in any letter case) matches no meta column;
	 * convertOverTimeMetaToTableDataModelMeta then uses it as the first column.
	 */
	protected SearchDataMetaColumnInfo timeInfo = null;
	/**
	 * Chooses the millisecond date pattern for the time column, both in table conversion and in
	 * the default event transformer.
	 */
	protected boolean isMS = false;
	protected Calendar cal = null;

	/**
	 * When not null, convertOverTimeToTableDataModel returns this table as it is and skips
	 * building a new one.
	 */
	protected SearchResultTableDataModel preConvertTableModel = null;

	public SearchResultOverTimeDataModel() {
		// The list is created up front, so size and cursor calls work before any slot is added.
		slots = createList();
	}

	/**
	 * The property "largeScaleCollections.list.overtimeModel.enabled" (default false) switches to
	 * the large-scale list; both branches yield an ArrayList, which is what getSlots casts to.
	 */
	private ArrayList createList() {
		if (Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("largeScaleCollections.list.overtimeModel.enabled", false)) {
			return XPLGLargeScaleCollectionsFactory.createLargeScaleList();
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Runs init only while the flag is false, then reports the flag, so an overriding init that
	 * leaves the flag unset runs again on the next call.
	 */
	protected boolean checkForInit() {
		if (!isInititliaze()) {
			init();
		}
		return isInititliaze();
	}

	protected void init() {
		isInititliaze = true;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void close() {
	}

	@Override
	public void dispose() {
	}

	/**
	 * Only a large-scale list implements Disposable here; a plain ArrayList is left for garbage
	 * collection.
	 */
	@Override
	public void fulldispose() {
		super.fulldispose();
		if (slots instanceof Disposable) {
			((Disposable) slots).dispose();
		}
	}

	@Override
	public long eventsCount() {
		// Counts buckets, not the rows inside them; estimateEventsCount sums the inner rows
		// instead.
		return slots.size();
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		return meta;
	}

	@Override
	public SearchDataModelRef getRef() {
		SearchDataModelOverTimeRef ref = null;
		// With reuse on, every call returns and overwrites the same ref object, so a caller
		// holding an earlier ref sees its index change.
		if (isReuseRef()) {
			if (reuseRef == null) {
				reuseRef = new SearchDataModelOverTimeRef();
			}
			ref = reuseRef;
		} else {
			ref = new SearchDataModelOverTimeRef();
		}
		ref.setIndex(getCurrentIndex());
		return ref;
	}

	@Override
	public String getType() {
		return "overTime";
	}

	@Override
	public void goEnd() {
		// Setting the cursor past the last slot makes the next prev call return the last slot
		// first.
		currentIndex = slots.size();
	}

	@Override
	public void goStart() {
		currentIndex = 0;
	}

	@Override
	public boolean goToRef(SearchDataModelRef ref) {
		checkForInit();
		// The index is taken without a range check; a null ref or a ref of another model type
		// leaves the cursor where it is, and the method still returns true.
		if (ref != null && ref instanceof SearchDataModelOverTimeRef) {
			setCurrentIndex(((SearchDataModelOverTimeRef) ref).getIndex());
		}
		return true;
	}

	@Override
	public SearchDataModelEvent getTotalEvent() {

		return getTotalSlotEvent();
	}

	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

		// Direction true reads forward from the cursor.
		doOp(request, result, true);

		return result;
	}

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		checkForInit();
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

		// Direction false reads backward, returning slots in descending order.
		doOp(request, result, false);

		return result;
	}

	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result,
			boolean forward) {
		// Reads up to numOfEvents slots from currentIndex. Forward reading leaves the cursor just
		// after the last slot read; backward reading moves it down first, so a read from the end
		// returns slots in reverse order and never leaves the cursor below 0.
		ArrayList list = new ArrayList();
		int numOfEvents = request.getNumberOfEvents();
		if (forward) {
			// Example: with 5 slots, cursor 3 and 10 requested, slots 3 and 4 are returned and the
			// cursor ends at 5.
			while (currentIndex < slots.size() && list.size() < numOfEvents) {
				list.add(slots.get((int) currentIndex));
				currentIndex++;
			}
		} else {
			// Example: with 5 slots, cursor 5 and 2 requested, the loop sets the cursor to 4 and
			// reads slot 4, then 3 and slot 3, so it returns [4, 3] and leaves the cursor at 3.
			while (list.size() < numOfEvents) {
				currentIndex--;
				if (currentIndex >= 0) {
					list.add(slots.get((int) currentIndex));
				} else {
					// Resetting to 0 makes a following forward read start at the first slot, not
					// at -1.
					currentIndex = 0;
					break;
				}
			}
		}
		result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
		// The transformer runs on the array that was just set, after the cursor has already moved.
		transformResult(result);
	}

	public void addSlot(SearchDataModelSlotEvent slot) {
		slots.add(slot);
		// The slot takes the meta that is current when it is added; updateViewOnlyColumns later
		// gives every slot the new projected meta.
		slot.setMeta(getMetaData());
	}

	public SearchDataModelSlotEvent getSlotAt(int rowIndex) {
		// Out-of-range indexes return null instead of throwing; convertOverTimeToTableDataModel
		// and estimateEventsCount read through this.
		if (rowIndex < 0 || rowIndex >= slots.size()) {
			return null;
		}
		return (SearchDataModelSlotEvent) slots.get(rowIndex);
	}

	public void setMeta(SearchDataMetaColumnInfo[] columns) {
		// A null meta is recreated, so the columns always land on an over-time meta.
		if (meta == null) {
			meta = new SearchDataModelOverTimeMeta();
		}
		meta.setColumns(columns);
	}

	public boolean isInititliaze() {
		return isInititliaze;
	}

	public void setInititliaze(boolean isInititliaze) {
		this.isInititliaze = isInititliaze;
	}

	public long getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(long currentIndex) {
		this.currentIndex = currentIndex;
	}

	public SearchDataModelOverTimeMeta getMeta() {
		return meta;
	}

	public void setMeta(SearchDataModelOverTimeMeta meta) {
		this.meta = meta;
	}

	public ArrayList getSlots() {
		return (ArrayList) slots;
	}

	public void setSlots(ArrayList slots) {
		this.slots = slots;
	}

	public SearchDataModelSlotEvent getTotalSlotEvent() {
		return totalSlotEvent;
	}

	public void setTotalSlotEvent(SearchDataModelSlotEvent totalSlotEvent) {
		this.totalSlotEvent = totalSlotEvent;
	}

	@Override
	protected void updateViewOnlyColumns(ViewInfo viewInfo) {
		SearchComputationColumnInfo[] viewOnlyColumns = viewInfo.viewOnlyColumns;

		SearchDataModelOverTimeMeta newMeta = new SearchDataModelOverTimeMeta();
		ArrayList newColumnsIndexes = new ArrayList();
		ArrayList newColumns = new ArrayList();
		for (int i = 0; i < viewOnlyColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i];
			int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
			if (index >= 0) {
				newColumnsIndexes.add(index);
				SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);
				// The computation column writes its settings into the existing column info, which
				// is kept as the projected column.
				searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
				newColumns.add(colInfo);
			} else {
				// An unmatched time column is kept aside because the time is not stored in the
				// data array; other unmatched columns are skipped.
				if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
					timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
				}
			}
		}

		SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
		int[] indexes = new int[newColumnsIndexes.size()];
		for (int i = 0; i < newColumns.size(); i++) {
			cols[i] = (SearchDataMetaColumnInfo) newColumns.get(i);
			indexes[i] = (Integer) newColumnsIndexes.get(i);
		}

		newMeta.setColumns(cols);
		// The start time, end time and step carry over, so only the column set changes.
		newMeta.setStartTime(meta.getStartTime());
		newMeta.setEndTime(meta.getEndTime());
		newMeta.setStep(meta.getStep());

		if (totalSlotEvent != null) {
			Object newData[] = new Object[indexes.length];
			for (int j = 0; j < indexes.length; j++) {
				// indexes holds positions in the old data, which is why values are read before
				// setData replaces the array.
				newData[j] = totalSlotEvent.getValueAt(indexes[j]);

				if (cols[j].getColumnFormat() != null) {
					newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);
				}
			}
			totalSlotEvent.setData(newData);
			totalSlotEvent.setMeta(newMeta);
			if (totalSlotEvent != null) {
				SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();
				if (rowsModel != null) {
					// The inner table receives the same view-only column list and projects its own
					// rows.
					rowsModel.setViewOnlyColumns(getViewOnlyColumns());
					rowsModel.updateViewOnlyColumns();
				}
			}
		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

			Object newData[] = new Object[indexes.length];
			for (int j = 0; j < indexes.length; j++) {
				newData[j] = slot.getValueAt(indexes[j]);
				if (cols[j].getColumnFormat() != null) {
					newData[j] = cols[j].getColumnFormat().format(newData[j], slot);
				}
			}
			slot.setData(newData);
			slot.setMeta(newMeta);

			SearchResultDataModel rowsModel = slot.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setViewOnlyColumns(getViewOnlyColumns());
				rowsModel.updateViewOnlyColumns();
			}
		}

		// The new meta is installed last, after all data was re-projected using positions from the
		// old meta.
		setMeta(newMeta);
	}

	@Override
	protected void updateViewColumns(ViewInfo viewInfo) {
		SearchComputationColumnInfo[] viewColumns = viewInfo.viewColumns;
		meta.updateColumns(viewColumns);
		int index = -1;
		for (int i = 0; i < viewColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = viewColumns[i];
			index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
			if (index < 0) {
				if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
					timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
				}
			}
		}
		SearchDataMetaColumnInfo[] cols = meta.getColumns();

		if (totalSlotEvent != null) {
			SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setViewColumns(getViewColumns());
				rowsModel.updateViewColumns();
			} else {

				// Only used when there is no inner table; an inner table formats its own rows.
				Object newData[] = new Object[cols.length];
				for (int j = 0; j < newData.length; j++) {
					newData[j] = totalSlotEvent.getValueAt(j);

					if (cols[j].getColumnFormat() != null) {
						newData[j] = cols[j].getColumnFormat().format(newData[j], totalSlotEvent);
					}
				}
				totalSlotEvent.setData(newData);
			}
		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

			SearchResultDataModel rowsModel = slot.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setViewColumns(getViewColumns());
				rowsModel.updateViewColumns();
			} else {
				Object newData[] = new Object[cols.length];
				for (int j = 0; j < newData.length; j++) {
					newData[j] = slot.getValueAt(j);
					if (cols[j].getColumnFormat() != null) {
						newData[j] = cols[j].getColumnFormat().format(newData[j], slot);
					}
				}
				slot.setData(newData);
			}
		}
	}

	@Override
	protected void updateFormatColumns(ViewInfo viewInfo) {
		SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;

		ArrayList columnsIndexes = new ArrayList();
		ArrayList cols = new ArrayList();
		for (int i = 0; i < formatColumns.length; i++) {
			SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
			int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
			if (index >= 0) {
				columnsIndexes.add(index);
				SearchDataMetaColumnInfo colInfo = meta.getColumnInfoAt(index);
				searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
				cols.add(colInfo);
			} else {
				if (searchComputationColumnInfo.getColumnName().equalsIgnoreCase("time")) {
					timeInfo = searchComputationColumnInfo.createSearchMetaColumn();
				}
			}
		}

		// indexes[j] is the data position of the j-th matched column, which is formatted with that
		// column's format.
		int[] indexes = new int[columnsIndexes.size()];
		for (int i = 0; i < columnsIndexes.size(); i++) {
			indexes[i] = (Integer) columnsIndexes.get(i);
		}

		SearchDataMetaColumnInfo[] metaCols = (SearchDataMetaColumnInfo[]) cols
				.toArray(new SearchDataMetaColumnInfo[cols.size()]);
		if (totalSlotEvent != null) {
			// The formatted values are written back into the array obtained from getRealData, and
			// no setData call follows.
			Object[] data = totalSlotEvent.getRealData();
			for (int j = 0; j < indexes.length; j++) {

				SearchDataFormat format = metaCols[j].getColumnFormat();
				if (format != null) {
					Object obj = format.format(data[indexes[j]], totalSlotEvent);
					data[indexes[j]] = obj;
				}
			}

			if (totalSlotEvent != null) {
				SearchResultDataModel rowsModel = totalSlotEvent.getRowsModel();
				if (rowsModel != null) {
					// The inner table gets the full format column list and reformats its own rows.
					rowsModel.setFormatColumns(getFormatColumns());
					rowsModel.updateFormatColumns();
				}
			}
		}

		for (int i = 0; i < slots.size(); i++) {
			SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

			Object data[] = slot.getRealData();

			for (int j = 0; j < indexes.length; j++) {
				SearchDataFormat format = metaCols[j].getColumnFormat();

				if (format != null) {
					Object obj = format.format(data[indexes[j]], slot);
					data[indexes[j]] = obj;
				}

			}
			SearchResultDataModel rowsModel = slot.getRowsModel();
			if (rowsModel != null) {
				rowsModel.setFormatColumns(getFormatColumns());
				rowsModel.updateFormatColumns();
			}
		}
	}

	protected void updateViewTotalModel() {
		// keys of the rows that survive the view operations; used to filter the rows of each slot
		HashSet keysSet = null;
		boolean foreach = getForEachColumns() != null;
		// With for-each columns, the inner-table path is taken whenever a total slot exists, even
		// before any inner table is checked.
		boolean innerTable = foreach && totalSlotEvent != null;

		if (totalSlotEvent != null && (!foreach)) {
			SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();
			if (rowsModel != null) {
				innerTable = true;

				rowsModel.setViewSortComparator(getViewSortComparator());
				rowsModel.setViewForward(isViewForward());
				rowsModel.setViewRowsLimit(getViewRowsLimit());
				rowsModel.setViewEventsFilter(getViewEventsFilter());
				rowsModel.setRestructureInfo(getRestructureInfo());
				rowsModel.setLinkToInfo(getLinkToInfo());
				rowsModel.setViewRowsLimitFirstAndLast(isViewRowsLimitFirstAndLast());

				// The order matters: filter, sort, percentile and limit decide which rows survive
				// before the keys are read, and restructure and linkTo then act on those rows.
				rowsModel.filter();
				rowsModel.sort();
				rowsModel.percentile();
				rowsModel.limit();
				rowsModel.restructure();
				rowsModel.linkTo();
				CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
				keysSet = new HashSet();
				rowsModel.goStart();
				try {
					for (int i = 0; (!isCancel()) && i < rowsModel.eventsCount(); i++) {
						// processCPU can throw InterruptedException, which the empty catch below
						// absorbs, ending key collection there; the loop also stops when the
						// search is cancelled.
						cpuLimitation.processCPU();

						SearchResultTableDataRow row = rowsModel.getRowAt(i);
						String key = row.getEventKey();
						// Rows without a key are never collected, so in the slot filter below they
						// are always dropped.
						if (key != null) {
							keysSet.add(key);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}
		try {

			if (innerTable) {
				for (int i = 0; (!isCancel()) && i < slots.size(); i++) {
					SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);

					SearchResultTableDataModel rowsModel = slot.getRowsModel();
					if (rowsModel != null) {
						rowsModel.setRestructureInfo(getRestructureInfo());
						// Restructure runs before key filtering, so the keys are matched against
						// the restructured rows.
						rowsModel.restructure();

						// Keeps only slot rows whose key survived in the total table. Example: if
						// the total keeps keys {a, b} after a limit of 2, a slot with rows a, c, b
						// keeps a and b.
						if ((!foreach) && keysSet != null) {

							ArrayList filterRows = createList();
							CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
							rowsModel.goStart();
							for (int j = 0; j < rowsModel.eventsCount(); j++) {

								cpuLimitation.processCPU();

								SearchResultTableDataRow row = rowsModel.getRowAt(j);
								String key = row.getEventKey();
								if (key != null) {
									if (keysSet.contains(key)) {
										filterRows.add(row);
									}
								}
							}
							rowsModel.setRows(filterRows);
						}

						rowsModel.setViewForward(isViewForward());
						rowsModel.setViewRowsLimit(getViewRowsLimit());
						rowsModel.setViewRowsLimitFirstAndLast(isViewRowsLimitFirstAndLast());
						rowsModel.setViewEventsFilter(getViewEventsFilter());
						rowsModel.setViewSortComparator(getViewSortComparator());
						rowsModel.setForEachColumns(getForEachColumns());
						rowsModel.setLinkToInfo(getLinkToInfo());

						// Sort, limit and linkTo then run within each slot, so a row limit applies
						// per bucket as well as to the total.
						rowsModel.sort();
						rowsModel.limit();
						rowsModel.linkTo();

						if (foreach) {
							// In for-each mode the key set starts here and grows with each slot,
							// so it becomes the union of all rows that survive in any slot.
							if (keysSet == null) {
								keysSet = new HashSet();
							}
							rowsModel.goStart();
							// Any exception while reading keys from one slot ends key collection
							// for that slot only; the slot loop goes on.
							try {
								for (int k = 0; (!isCancel()) && k < rowsModel.eventsCount(); k++) {
									SearchResultTableDataRow row = rowsModel.getRowAt(k);
									String key = row.getEventKey();
									if (key != null) {
										keysSet.add(key);
									}
								}
							} catch (Exception e) {

							}
						}
					}
				}

				if (totalSlotEvent != null) {
					if (foreach) {

						SearchResultTableDataModel rowsModel = totalSlotEvent.getRowsModel();
						if (rowsModel != null) {

							// The total table keeps only rows whose key survived in at least one
							// slot, and is then sorted again with this model's comparator.
							if (keysSet != null) {
								ArrayList filterRows = createList();
								CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
								rowsModel.goStart();
								for (int j = 0; j < rowsModel.eventsCount(); j++) {

									cpuLimitation.processCPU();

									SearchResultTableDataRow row = rowsModel.getRowAt(j);
									String key = row.getEventKey();
									if (key != null) {
										if (keysSet.contains(key)) {
											filterRows.add(row);
										}
									}
								}
								rowsModel.setRows(filterRows);
							}

							rowsModel.setViewSortComparator(getViewSortComparator());
							rowsModel.setViewForward(isViewForward());

							rowsModel.sort();
						}
					}
				}

				if (keysSet != null) {
					// The property "overtimeModel.filter.removeEmptySlots" defaults to true; when
					// it is on, slots with no inner table are dropped too, because only slots
					// whose inner table has rows are kept.
					if (Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("overtimeModel.filter.removeEmptySlots", true)) {
						ArrayList newSlots = createList();
						for (int i = 0; (!isCancel()) && i < slots.size(); i++) {
							SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);
							SearchResultTableDataModel rowsModel = slot.getRowsModel();
							if (rowsModel != null) {
								if (rowsModel.eventsCount() > 0) {
									newSlots.add(slot);
								}
							}
						}
						// The replacement list is built and swapped in, so the cursor index is not
						// adjusted to the new size.
						slots = newSlots;
					}
				}
			} else {
				// Without inner tables, whole slots are tested against the events filter, and only
				// accepted slots are kept.
				SearchDataEventFilter filter = getViewEventsFilter();
				if (filter != null) {
					ArrayList newSlots = createList();
					for (int i = 0; (!isCancel()) && i < slots.size(); i++) {
						SearchDataModelSlotEvent slot = (SearchDataModelSlotEvent) slots.get(i);
						if (viewInfo.eventsFilter.accept(slot)) {
							newSlots.add(slot);
						}
					}
					slots = newSlots;
				}
			}

		} catch (InterruptedException e) {

		}
	}

	@Override
	protected void sort(ViewInfo viewInfo) {
		// Without a comparator nothing is done here; the other view steps each run the pipeline
		// only when no comparator is set, so with a comparator the pipeline runs once, from sort.
		if (getViewSortComparator() == null) {
			return;
		}

		updateViewTotalModel();
	}

	@Override
	protected void limit(ViewInfo viewInfo) {
		if (getViewSortComparator() == null) {
			// A negative limit means no limit, so the pipeline is skipped.
			if (getViewRowsLimit() >= 0) {
				updateViewTotalModel();
				return;
			}
		}
	}

	@Override
	protected void percentile(ViewInfo viewInfo) {
		if (getViewSortComparator() == null) {

			// A percentile number of zero or below turns the step off.
			if (getViewPercentileNumber()<=0) {
				return;
			}

			updateViewTotalModel();
			return;

		}
	}

	public void tempLimit(long viewRowsLimit) {
		tempLimit(viewRowsLimit, false);
	}

	public void tempLimit(long viewRowsLimit, boolean limitUsingFirstAndLast) {
		// Zero and negative limits are ignored.
		if (viewRowsLimit <= 0) {
			return;
		}
		ViewInfo origViewInfo = getViewInfo();
		// The temporary view info holds only the limit, so the filter, sort and link settings read
		// through the getters are unset during this run; the original view info is restored
		// afterwards.
		ViewInfo viewInfo = new ViewInfo();
		viewInfo.viewRowsLimit = viewRowsLimit;
		viewInfo.isViewRowsLimitFirstAndLast = limitUsingFirstAndLast;
		setViewInfo(viewInfo);
		updateViewTotalModel();
		setViewInfo(origViewInfo);

	}

	@Override
	protected void filter(ViewInfo viewInfo) {
		if (getViewSortComparator() == null) {
			if (getViewEventsFilter() != null) {
				updateViewTotalModel();
				return;
			}
		}
	}

	@Override
	protected void restructure(ViewInfo viewInfo) {
		if (getViewSortComparator() == null) {

			if (getRestructureInfo() != null) {
				updateViewTotalModel();
				return;
			}
		}
	}

	@Override
	protected void linkTo(ViewInfo viewInfo) {

		if (getViewSortComparator() == null) {

			if (getLinkToInfo() != null) {
				updateViewTotalModel();
				return;
			}
		}
	}

	public SearchDataModelTableMeta convertOverTimeMetaToTableDataModelMeta() {
		// Builds the table columns: time first, then the total's inner table columns when that
		// table exists, otherwise the extra columns followed by the meta columns.
		checkForInit();
		SearchDataModelTableMeta searchDataModelMeta = new SearchDataModelTableMeta();
		ArrayList columnsList = new ArrayList();
		String format = "date";
		if (isMS()) {
			// The millisecond variant builds a format expression that quotes the pattern from
			// DateUtil.
			format = "date format (\"" + DateUtil.dateFormatMS + "\")";
		}
		SearchDataMetaColumnInfo timeMeta = new SearchDataMetaColumnInfo("Time", "date", format);
		if (meta != null) {

			if (timeInfo != null) {
				// A time column taken from the view gets the default date format only when it has
				// none of its own.
				if (timeInfo.getColumnFormat() == null) {
					timeInfo.setColumnFormat(timeMeta.getColumnFormat());
				}
				timeMeta = timeInfo;
			}
		}

		columnsList.add(timeMeta);
		if (getTotalSlotEvent() != null && getTotalSlotEvent().getRowsModel() != null) {
			SearchResultDataModel rowsModel = getTotalSlotEvent().getRowsModel();
			if (rowsModel != null) {
				SearchDataModelMeta rowsMeta = rowsModel.getMetaData();
				SearchDataMetaColumnInfo[] cols = rowsMeta.getColumns();
				if (cols != null) {
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						columnsList.add(searchDataMetaColumnInfo);
					}
				}
			}
		} else {

			if (meta != null) {

				if (meta.getExtraColumns() != null) {
					SearchDataMetaColumnInfo[] cols = meta.getExtraColumns();
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						columnsList.add(searchDataMetaColumnInfo);
					}
				}
				SearchDataMetaColumnInfo[] cols = meta.getColumns();
				if (cols != null) {
					for (int i = 0; i < cols.length; i++) {
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
						columnsList.add(searchDataMetaColumnInfo);
					}
				}
			}
		}

		searchDataModelMeta.setColumns(
				(SearchDataMetaColumnInfo[]) columnsList.toArray(new SearchDataMetaColumnInfo[columnsList.size()]));

		return searchDataModelMeta;
	}

	public SearchResultTableDataModel convertOverTimeToTableDataModel() {
		// A preset table short-circuits the conversion, including the time zone and delegate
		// handling below.
		if (preConvertTableModel != null) {
			return preConvertTableModel;
		}
		TimeZone timeZone = null;
		// Without a time zone id the timestamps are copied unchanged.
		if(getTimeZoneId()!=null) {
			timeZone = TimeZone.getTimeZone(getTimeZoneId());
		}
		checkForInit();
		SearchResultTableDataModel result = new SearchResultTableDataModel();

		SearchDataModelTableMeta searchDataModelMeta = convertOverTimeMetaToTableDataModelMeta();

		result.setMeta(searchDataModelMeta);
		long count = eventsCount();
		if (count > 0) {
			int colsCount = searchDataModelMeta.getColumnsCount();
			// The first column is always the time column, so its format is applied to data[0] of
			// each row.
			SearchDataFormat timeFormat = searchDataModelMeta.getColumnInfoAt(0).getColumnFormat();
			for (int i = 0; i < count; i++) {
				SearchDataModelSlotEvent slot = getSlotAt(i);
				SearchResultDataModel rowsModel = slot.getRowsModel();

				// A slot without an inner table becomes one row: its time followed by its own
				// values.
				if (rowsModel == null) {
					SearchResultTableDataRow row = new SearchResultTableDataRow();
					Object data[] = new Object[colsCount];
					long slotTime = slot.getTime();
					long slotStartTime = slot.getStartTime();
					long slotEndTime = slot.getEndTime();
					
					if(timeZone!=null) {
						slotTime = adjustTimestampToTimeZone(timeZone,slotTime);
						slotStartTime = adjustTimestampToTimeZone(timeZone,slotStartTime);
						slotEndTime = adjustTimestampToTimeZone(timeZone,slotEndTime);
					}
					data[0] = slotTime;
					// Copies colsCount - 1 values starting at source position 0 into positions 1
					// and up. Example: columns Time, count, avg give colsCount 3 and data [time,
					// v0, v1].
					System.arraycopy(slot.getRealData(), 0, data, 1, colsCount - 1);
					row.setData(data);

					result.addRow(row);
					// The time is formatted after the row holds its data, because the format
					// receives the row as context.
					if (timeFormat != null) {
						data[0] = timeFormat.format(data[0], row);
					}

					row.setStartTime(slotStartTime);
					row.setEndTime(slotEndTime);
					row.setTimeSlotData(true);
				} else {
					rowsModel.goStart();
					SearchResultTableDataRow currentRow = null;
					// A slot with an inner table gives one row per inner row, each prefixed with
					// the slot time.
					while ((currentRow = (SearchResultTableDataRow) rowsModel.nextEvent()) != null) {

						SearchResultTableDataRow row = new SearchResultTableDataRow();
						Object data[] = new Object[colsCount];

						long slotTime = slot.getTime();
						long slotStartTime = slot.getStartTime();
						long slotEndTime = slot.getEndTime();
						if(timeZone!=null) {
							slotTime = adjustTimestampToTimeZone(timeZone,slotTime);
							slotStartTime = adjustTimestampToTimeZone(timeZone,slotStartTime);
							slotEndTime = adjustTimestampToTimeZone(timeZone,slotEndTime);
						}
						
						data[0] = slotTime;
						System.arraycopy(currentRow.getRealData(), 0, data, 1, colsCount - 1);
						row.setData(data);

						GridValueWrapper[] wrappers = currentRow.getLinkWrappers();
						if (wrappers != null) {
							// The link wrappers move up one position, matching the data shifted
							// right for the time column; position 0 stays null.
							GridValueWrapper[] newWrappers = new GridValueWrapper[wrappers.length + 1];
							System.arraycopy(wrappers, 0, newWrappers, 1, wrappers.length);
							row.setLinkWrappers(newWrappers);
						}

						GridValueWrapper linkWrapper = currentRow.getLinkWrapper();
						// Only a single link wrapper of the Override type is carried over to the
						// flattened row.
						if (linkWrapper != null && linkWrapper.getLinkToWrapper().getLinkType() == LinkType.Override) {
							row.setLinkWrapper(linkWrapper);
						}

						result.addRow(row);
						if (timeFormat != null) {
							data[0] = timeFormat.format(data[0], row);
						}

						// -1 marks an unset time, and then the slot's start or end time is used
						// instead.
						if (currentRow.getStartTime() != -1) {
							row.setStartTime(currentRow.getStartTime());
						} else {
							row.setStartTime(slotStartTime);
						}

						if (currentRow.getEndTime() != -1) {
							row.setEndTime(currentRow.getEndTime());
						} else {
							row.setEndTime(slotEndTime);
						}
						row.setTime(slotTime);

						row.setTimeSlotData(true);
						if (currentRow.getMergedData() != null) {
							row.setMergedData(currentRow.getMergedData());
						}
					}
				}
			}
		}
		// The delegate model is passed on so that the flattened table refers to the same source.
		if (delegateDataModel != null) {
			result.setDelegateDataModel(delegateDataModel);
		}

		return result;
	}
	
	
	/**
	 * Adds the offset that DateUtil.getTimeDiff gives for that zone at that instant; a null zone
	 * returns the timestamp unchanged.
	 */
	protected long adjustTimestampToTimeZone(TimeZone timeZone, long timestamp) {
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		if (timeZone != null) {
			timestamp += DateUtil.getTimeDiff(timeZone, timestamp);
		}
		return timestamp;
	}

	@Override
	public Object clone() {
		SearchResultOverTimeDataModel result = null;
		try {
			// super.clone copies fields shallowly; the total slot and the slots are then cloned
			// one by one so that the copy can be changed on its own.
			result = (SearchResultOverTimeDataModel) super.clone();
			if (result != null) {

				if (totalSlotEvent != null) {
					result.totalSlotEvent = (SearchDataModelSlotEvent) totalSlotEvent.clone();
				}
				// An empty or null slots list is not copied, so in that case the clone keeps the
				// same list reference as the original.
				if (slots != null && !slots.isEmpty()) {

					ArrayList cloneSlots = null;
					if (Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("largeScaleCollections.list.overtimeModel.enabled", false)) {
						// The large-scale list starts empty; the cloned slots are then added to it.
						cloneSlots = XPLGLargeScaleCollectionsFactory.createLargeScaleList(
								LargeScaleListInitRequest.builder().build());
					} else {
						cloneSlots = new ArrayList<>();
					}
					for (Object slot : slots) {
						// Elements that are not slot events, and slot clones that come back null,
						// are left out of the copy.
						if (slot instanceof SearchDataModelSlotEvent) {
							SearchDataModelSlotEvent event = (SearchDataModelSlotEvent) ((SearchDataModelSlotEvent) slot)
									.clone();
							if (event != null) {
								cloneSlots.add(event);
							}
						}
					}
					result.slots = cloneSlots;
				}
			}
		} catch (Exception e) {

		}

		return result;
	}

	public int[][] getStartingCalTypes() {
		return startingCalTypes;
	}

	public void setStartingCalTypes(int[][] startingCalTypes) {
		this.startingCalTypes = startingCalTypes;
	}

	public boolean isMS() {
		return isMS;
	}

	public void setMS(boolean isMS) {
		this.isMS = isMS;
	}

	@Override
	public void optimizeMemory() {

		// One map is shared by every inner table, the total's included, so all of them pass
		// through the same map.
		Map<String, String> map = new HashMap<>();
		ArrayList slots = getSlots();
		if (slots != null) {
			for (Object slot : slots) {
				SearchDataModelSlotEvent event = (SearchDataModelSlotEvent) slot;
				SearchResultTableDataModel rowsModel = event.getRowsModel();
				if (rowsModel != null) {
					rowsModel.optimizeTableModel(map);
				}

			}
		}
		SearchDataModelSlotEvent totalSlotEvent = getTotalSlotEvent();
		if (totalSlotEvent != null && totalSlotEvent.getRowsModel() != null) {
			totalSlotEvent.getRowsModel().optimizeTableModel(map);
		}

	}

	@Override
	public boolean isAllowToSave() {
		return true;
	}

	@Override
	public SearchDataEventTransformer createDefaultEventTransformer() {
		SearchDataOverTimeEventTransformer transformer = new SearchDataOverTimeEventTransformer();
		transformer.setResultMeta(getMeta());
		// The time column has an empty format, and the date pattern set below controls how times
		// are rendered.
		SearchDataMetaColumnInfo timeMeta = new SearchDataMetaColumnInfo("Time", "date", "");
		transformer.setTimeColumn(timeMeta);
		if (isMS()) {
			transformer.setDateFormatPattern(DateUtil.dateFormatMS);
		} else {
			transformer.setDateFormatPattern(DateUtil.dateFormat);
		}
		return transformer;
	}

	@Override
	public SearchResultDataModel getTotalEventAsModel() {
		SearchDataModelSlotEvent totalSlotEvent = getTotalSlotEvent();
		if(totalSlotEvent!=null) {
			// Null when there is no total slot, or when the total slot has no inner table.
			return totalSlotEvent.getRowsModel();
		}
		return null;
	}

	public SearchResultTableDataModel getPreConvertTableModel() {
		return preConvertTableModel;
	}

	public void setPreConvertTableModel(SearchResultTableDataModel preConvertTableModel) {
		this.preConvertTableModel = preConvertTableModel;
	}

	public long estimateEventsCount() {
		// With no slots this falls back to eventsCount, which then gives 0.
		if (slots == null || slots.isEmpty()) {
			return eventsCount();
		}

		// Sums the inner table rows; slots without an inner table add nothing. Example: slots with
		// 4, 0 and 2 rows plus one slot without a table give 6.
		long result = 0;
		int size = slots.size();
		for (int i = 0; i < size; i++) {
			SearchDataModelSlotEvent slotAt = getSlotAt(i);
			if (slotAt != null) {
				SearchResultTableDataModel rowsModel = slotAt.getRowsModel();
				if (rowsModel != null) {
					result += rowsModel.eventsCount();
				}
			}
		}
		return result;
	}

}
