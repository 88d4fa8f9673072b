/*
 * Builds the support grid of running jobs, either live from this node's job manager or from a
 * serialized dump written for another cluster node. init sets the node mode and the worker-column
 * flag first, because the column layout and filters depend on them, then loads the jobs and fills
 * the grid. Each job type whose count passes a configured threshold is folded into one group job,
 * shown as an expandable tree row. A group row's working child jobs are filled recursively into
 * nested arrays attached to its tree cell, and the row prefix grows by one level each time.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.support.jobs.SupportJobInfo;

public class SystemJobsGridTableModel extends GridTableModel {
	/**
	 * The pattern comes from the htmlInputDateFormat property and is used for the Dump Time
	 * column.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	/**
	 * Formats minute values with at most two decimals, e.g. 1.5 or 12.33.
	 */
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
    /**
     * Caps how many working children a group row lists; the cap applies only in large-scale mode,
     * and -1 means no cap.
     */
    protected int maxNumberOfChildrenToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("support.jobs.maxNumberOfChildJobsToDisplay", 100);
    
    /**
     * A job type is grouped only when its count is strictly greater than this value; -1 turns
     * grouping off.
     */
    protected int numberOfJobsToUnite = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("support.jobs.numberOfJobsToUnite", 200);
    /**
     * When true, the Priority cell of heavy jobs gets a " (Heavy)" suffix.
     */
    protected boolean SHOW_HEAVY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.jobs.showHeavy", false);
    
    /**
     * Top-level rows in display order; if it is already set before init, initJobs leaves it as it
     * is.
     */
    protected SupportJobInfo[] jobs;
    /**
     * Null, empty, "all" or this machine's UID select live data; any other value names the node
     * whose dump is read.
     */
    protected String clusterNode = null; 
    protected boolean currentNode = true;
    /**
     * Timestamp of the loaded dump; it stays -1 in live mode, and the Dump Time cell is filled
     * only when it is positive.
     */
    protected long dumpTime = -1;
    protected boolean isJobAllocation = false;

	@Override
	public void init() {
        // Must run before initColumns, which adds the Dump Time column only for a remote node.
        this.currentNode = clusterNode == null || clusterNode.length() == 0 || clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());
        this.isJobAllocation = ZalmeRioJobsManager.getInstance().isMultiProcessors();
		// Order matters: the filters index into the columns, and initData sizes its arrays from
		// both the jobs and the columns.
		initColumns();
		initFilters();
		initJobs();
		initData();	
	}
	
	protected void initColumns() {
		ArrayList<GridColumn> list = new ArrayList<GridColumn>();		
		// Columns 0 to 11 are fixed; Worker takes index 12 when job allocation is on, and Dump
		// Time takes the next free index, 12 or 13.
		list.add(GridTableHelper.createGridColumn(7, "Name (ID)", -1));
		
		list.add(GridTableHelper.createGridColumn(1, "Type", 100));
        list.add(GridTableHelper.createGridColumn(1, "Job State", 90));
        list.add(GridTableHelper.createGridColumn(1, "Object Name", 150));
        list.add(GridTableHelper.createGridColumn(1, "User", 80));
        list.add(GridTableHelper.createGridColumn(1, "Host", 90));
        list.add(GridTableHelper.createGridColumn(1, "AppTags", 150));
        list.add(GridTableHelper.createGridColumn(1, "Time From Created", 80));
        list.add(GridTableHelper.createGridColumn(1, "Time From Working", 80));
        list.add(GridTableHelper.createGridColumn(1, "Average Time", 80));
        list.add(GridTableHelper.createGridColumn(1, "Priority", 70));
        list.add(GridTableHelper.createGridColumn(1, "Jobs Count", 70));
        
        if(isJobAllocation) {
        	list.add(GridTableHelper.createGridColumn(1, "Worker", 90));
        }

        if(!currentNode) {
        	list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
        }

		setColumns(list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters() {
		// Indices follow initColumns; Jobs Count (11) and Dump Time get no filter.
		if(this.columns != null) {
			this.columns[0].setClientColumnFilter("text");
			this.columns[1].setClientColumnFilter("select");
			this.columns[2].setClientColumnFilter("select");
			this.columns[3].setClientColumnFilter("text");
			this.columns[4].setClientColumnFilter("text");
			this.columns[5].setClientColumnFilter("text");
			this.columns[6].setClientColumnFilter("text");
			this.columns[7].setClientColumnFilter("number");
			this.columns[8].setClientColumnFilter("number");
			this.columns[9].setClientColumnFilter("number");
			this.columns[10].setClientColumnFilter("select");
			if(this.isJobAllocation) {
				this.columns[12].setClientColumnFilter("select");
			}
		}
	}
	
	
	protected void initJobs() {
		if (this.jobs == null){
			ZalmeRioQueueJobDetails details = null;
			// The per-type counts gathered while loading decide which types are grouped below.
			int indexingJobsCount= 0;
			int analyticsJobsCount = 0;
			int dataConsumerJobsCount = 0;
			int dataForwardingJobsCount = 0;
			String jobType=null;
	    	if(this.currentNode) {
	    		// Live mode: each current job is wrapped in a new SupportJobInfo, keeping the
	    		// manager's order.
	    		List<ZalmeRioQueueJob> list = ZalmeRioJobsManager.getInstance().getCurrentJobs();
				jobs = new SupportJobInfo[list.size()];
				for(int i=0;i<list.size();i++) {
					ZalmeRioQueueJob job = list.get(i);
					jobs[i] = new SupportJobInfo();
					jobs[i].init(job);
					details = job.getDetails();					
					if(details != null) {
						jobType = details.getJobType();
						if(jobType != null) {
							if (jobType.equals("indexing")) {
								indexingJobsCount++;
							} else if (jobType.equals("dashboard")) {	
								analyticsJobsCount++;
							} else if (jobType.equals("dataConsumer")) {	
								dataConsumerJobsCount++;							
							} else if (jobType.equals("dataForwarding")) {	
								dataForwardingJobsCount++;							
							}
						}
					}
				}
	    	} else {
	    		// Remote mode: the dump holds SupportJobInfo objects already built on the other
	    		// node; jobs without details or a type are kept but not counted.
	    		String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("jpbsDump", this.clusterNode);
	    		ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
	    		if(wrapper != null) {
	    			this.dumpTime = wrapper.getTimestamp();
		    		
		    		List<SupportJobInfo> list = wrapper.getDumpedObjects();
		    		jobs = list.toArray(new SupportJobInfo[list.size()]);
		    		
					for(int i=0;i<list.size();i++) {
	    				SupportJobInfo jobInfo = list.get(i);
	    				ZalmeRioQueueJob job = jobInfo.getJob();
	    				if(job != null) {
	    					details = job.getDetails();					
	    					if(details != null) {
	    						jobType = details.getJobType();
	    						if(jobType != null) {
	    							if (jobType.equals("indexing")) {
	    								indexingJobsCount++;
	    							} else if (jobType.equals("dashboard")) {	
	    								analyticsJobsCount++;
	    							} else if (jobType.equals("dataConsumer")) {
	    								dataConsumerJobsCount++;
	    							}
	    						}
	    					}
	    				}
		    		}
	    		} else {
	    			// A missing dump gives an empty array rather than null, so initData can still
	    			// size its arrays.
	    			jobs = new SupportJobInfo[0];
	    		}
	    	}
			
			// collapse each job type exceeding the threshold into a single group job
			if(jobs != null && jobs.length > 0 ) {
				if(numberOfJobsToUnite != -1) {
					// Grouping runs only if at least one type passes the threshold; then each type
					// that passes is grouped and the other types stay as single rows. Example: a
					// threshold of 200 with 250 indexing jobs and 10 dashboard jobs gives one
					// indexing group row plus 10 dashboard rows.
					if(indexingJobsCount > numberOfJobsToUnite || analyticsJobsCount > numberOfJobsToUnite 
							|| dataConsumerJobsCount > numberOfJobsToUnite  || dataForwardingJobsCount > numberOfJobsToUnite) {
		
						List<SupportJobInfo> newJobInfosList = new ArrayList<SupportJobInfo>();
						SupportJobInfo jobInfo = null;
						ZalmeRioQueueJob job = null;
						details = null;
						String name;
						ZalmeRioQueueGroupJob multiJobIndexing = null;
						ZalmeRioQueueGroupJob multiJobAnalytics = null;
						ZalmeRioQueueGroupJob multiJobDataConsumer = null;
						ZalmeRioQueueGroupJob multiJobDataForwarder = null;
		
						for(int i=0;i<jobs.length;i++) {
							jobInfo = jobs[i];
							job = jobInfo.getJob();
							if(job != null) {
								details = job.getDetails();
								if(details != null) {
									jobType = details.getJobType();
									if(jobType != null) {
										if(jobType.equals("indexing") && indexingJobsCount>numberOfJobsToUnite) {
											// The group is created on the first matching job, with
											// its own details carrying the same job type, so it
											// shows under the same Type value.
											if(multiJobIndexing == null) {
												name = "Store indexing jobs group";
												details = new ZalmeRioQueueJobDetails("indexing_Group", "indexing", name);
												details.setShortJobName(name);
												multiJobIndexing = new ZalmeRioQueueGroupJob(details);
											}
											
											multiJobIndexing.addJob(job, false);
											// The group's created time moves back to the earliest
											// child's, but only once it already holds a positive
											// value, so Time From Created reflects the oldest
											// member.
											if(multiJobIndexing.getCreatedTime() > 0 && job.getCreatedTime() < multiJobIndexing.getCreatedTime()) {
												multiJobIndexing.setCreatedTime(job.getCreatedTime());
											}
										} else if(jobType.equals("dashboard") && analyticsJobsCount>numberOfJobsToUnite) {
											if(multiJobAnalytics == null) {
												name = "Store analytics jobs group";
												details = new ZalmeRioQueueJobDetails("dashboard_Group", "dashboard", name);
												details.setShortJobName(name);
												multiJobAnalytics = new ZalmeRioQueueGroupJob(details);
											}
											
											multiJobAnalytics.addJob(job, false);
											if(multiJobAnalytics.getCreatedTime() > 0 && job.getCreatedTime() < multiJobAnalytics.getCreatedTime()) {
												multiJobAnalytics.setCreatedTime(job.getCreatedTime());
											}
										} else if(jobType.equals("dataConsumer") && dataConsumerJobsCount>numberOfJobsToUnite) {
											if(multiJobDataConsumer == null) {
												name = "Store data consumer jobs group";
												details = new ZalmeRioQueueJobDetails("dataConsumer_Group", "dataConsumer", name);
												details.setShortJobName(name);
												multiJobDataConsumer = new ZalmeRioQueueGroupJob(details);
											}
											
											multiJobDataConsumer.addJob(job, false);
											if(multiJobDataConsumer.getCreatedTime() > 0 && job.getCreatedTime() < multiJobDataConsumer.getCreatedTime()) {
												multiJobDataConsumer.setCreatedTime(job.getCreatedTime());
											}
										} else if(jobType.equals("dataForwarding") && dataForwardingJobsCount>numberOfJobsToUnite) {
											if(multiJobDataForwarder == null) {
												name = "Data forwarding jobs group";
												details = new ZalmeRioQueueJobDetails("dataForwarding_Group", "dataForwarding", name);
												details.setShortJobName(name);
												multiJobDataForwarder = new ZalmeRioQueueGroupJob(details);
											}
		
											multiJobDataForwarder.addJob(job, false);
											if(multiJobDataForwarder.getCreatedTime() > 0 && job.getCreatedTime() < multiJobDataForwarder.getCreatedTime()) {
												multiJobDataForwarder.setCreatedTime(job.getCreatedTime());
											}
										} else {
											// Jobs of types that are not grouped, and jobs lacking
											// a job, details or type, keep their original relative
											// order.
											newJobInfosList.add(jobInfo);
										}
									} else {
										newJobInfosList.add(jobInfo);
									}
								} else {
									newJobInfosList.add(jobInfo);
								}
							} else {
								newJobInfosList.add(jobInfo);
							}
						}
						
						// Each group is inserted at index 0, so the final order is data
						// forwarding, data consumer, indexing and analytics groups, followed by
						// the ungrouped jobs.
						if(multiJobAnalytics != null) {
							SupportJobInfo tmp = new SupportJobInfo();
							tmp.init(multiJobAnalytics);
							newJobInfosList.add(0, tmp);
						}
						
						if(multiJobIndexing != null) {
							SupportJobInfo tmp = new SupportJobInfo();
							tmp.init(multiJobIndexing);
							newJobInfosList.add(0, tmp);
						}
						
						if(multiJobDataConsumer != null) {
							SupportJobInfo tmp = new SupportJobInfo();
							tmp.init(multiJobDataConsumer);
							newJobInfosList.add(0, tmp);
						}
						
						if(multiJobDataForwarder != null) {
							SupportJobInfo tmp = new SupportJobInfo();
							tmp.init(multiJobDataForwarder);
							newJobInfosList.add(0, tmp);
						}
						
						jobs = newJobInfosList.toArray(new SupportJobInfo[newJobInfosList.size()]);
					}
				}
			}
		}
	}
	
	protected void initData() {
		// One row per top-level job; the children of groups go into separate nested arrays.
		GridValue[][] data = new GridValue[jobs.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(jobs, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}
	
	protected void initData(SupportJobInfo[] jobs, GridValue[][] data, GridRow[] rows, String prefix) {
		// One shared now is used for all rows and nested children, so their minute values are
		// measured from the same instant.
		long now = System.currentTimeMillis();
		for(int i = 0;jobs != null && i<jobs.length; i++) {
			SupportJobInfo jobInfo = jobs[i];
			initData(jobInfo.getJob(), data, rows, prefix, i, now);
		}
	}
	
	protected void initData(ZalmeRioQueueJob job, GridValue[][] data, GridRow[] rows, String prefix, int i, long now) {
		// The prefix gains the row index and a separator per level, e.g. rowmodel_3_ for top row 3
		// and rowmodel_3_0_ for its first child.
		String curPrefix = prefix+i+"_";
		boolean isMulti = job instanceof ZalmeRioQueueGroupJob; 
		ZalmeRioQueueGroupJob groupJob = null;
		if(job instanceof ZalmeRioQueueGroupJob) {
			groupJob = (ZalmeRioQueueGroupJob)job;
		}
		
		// A group with no working jobs is drawn as a leaf, since it gets no child rows to expand.
		boolean isLeaf = groupJob == null || groupJob.getWorkingJobsCount() == 0;
		String id = job.getJobId();
		String name = job.getJobName();
		name += " (" + id + ")";
		String type = job.getJobType();
		
		String objectName = "";
		String host = "";
		String apps = "";

		ZalmeRioQueueJobDetails details = job.getDetails();
		if(details != null) {
			String objectId = details.getObjectId();
			String objectType = details.getObjectType();
			
			// The object name is resolved only for Log, Verifier and Report objects, as name(id);
			// otherwise, or if the lookup finds nothing, it stays empty.
			if(objectId != null && objectType != null) {
				if(objectType.equals("Log")) {
					try {
						// Errors from the module member lookup are swallowed, leaving the object
						// name empty.
						ModuleMember member = SiteManagment.getInstance().getModuleMember(objectId);
						if(member != null) {
							objectName = member.getName()+"("+member.getId()+")";
						}				
					} catch(Exception ex) {
					}
		        } else if(objectType.equals("Verifier")) {
		        	Verifier ver = VerifierManager.getInstance().getVerfierFromId(objectId);
		        	if(ver != null) {
		        		objectName = ver.getName()+"("+ver.getId()+")";
		        	}
		        } else if(objectType.equals("Report")) {
		        	Report rep = ReportsManager.getInstance().getReportById(objectId, true);
		        	if(rep != null) {
		        		objectName = rep.getReportName()+"("+rep.getId()+")";
		        	}
		        }
			} 
			
			if(details.getHost() != null && details.getHost().length()>0) {
				host = details.getHost();
			}
		} 
		
		TreeGridValue treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, "images/grid/verifier.gif");
		// If no tree cell can be made, the row and its cells stay null in the arrays.
		if(treeValue == null) {
			return;
		}
		treeValue.setPrefix(curPrefix);
		data[i][0] = treeValue;			
		rows[i] = new GridRow(id);
		Properties prop = new Properties();
		prop.setProperty("id", id);
		// The user data gives the client the row id and whether the row is a group.
		prop.setProperty("isGroup", String.valueOf(isMulti));
		rows[i].setUserData(prop);
		
		data[i][0] = treeValue;
		data[i][1] = new GridValue(type);
		data[i][2] = new GridValue(job.getJobStateString());
		data[i][3] = new GridValue(objectName);
		// User is always empty here, as are AppTags and Average Time below.
		data[i][4] = new GridValue("");
		data[i][5] = new GridValue(host);
		data[i][6] = new GridValue(apps);
		
		long time = job.getCreatedTime();		
		String min = "";
		// Minutes since creation: a job created 90,000 ms before now gives 90000/1000/60 = 1.5; a
		// negative time leaves the cell empty.
		if(time >= 0) {
			double diff = now - time;
			diff = diff/1000.0/60.0;
			min = decFormat.format(diff);
		}
		data[i][7] = new GridValue(min);
		
		min = "";
		// Time From Working uses the statistics start time the same way, and is empty when there
		// are no statistics or the time is negative.
		ZalmeRioJobStatistics statistics = job.getStatistics();
		if(statistics != null) {
			time = statistics.getJobStartTime();		
			if(time >= 0) {
				double diff = now - time;
				diff = diff/1000.0/60.0;
				min = decFormat.format(diff);
			}
		}
		data[i][8] = new GridValue(min);

		data[i][9] = new GridValue("");
		
		String countStr = "";
		if(groupJob != null) {
			countStr = String.valueOf(groupJob.getJobsCount());
		}
		
		JobExecutionPolicy policy = job.getExecutionPolicy();
		String priority = "";
		if(policy != null) {
			priority = policy.getPriorityString();
			// The suffix is added only when the flag is on, the priority string is not empty and
			// the job reports itself as heavy.
			if(SHOW_HEAVY) {
				if(StringUtil.isNotEmpty(priority) && job.isHeavyLevel()) {
                    priority += " (Heavy)";
				}
			}
		}
		data[i][10] = new GridValue(priority);
		data[i][11] = new GridValue(countStr);
		
		// Optional columns are placed by a running index, so Dump Time lands at 12 or 13 depending
		// on the Worker column.
		int colIndex = 12;
		if(isJobAllocation) {
			String workerName = job.getWorkerId();
			// A worker recognized as local is shown under this machine's UID instead of its own
			// id.
			if(workerName != null && ZalmeRioJobExecutersUnit.isLocalWorker(workerName)) {
				workerName = Configuration.getMachineNameUid();
			}
			data[i][colIndex] = new GridValue(workerName == null ? "" : workerName);
			colIndex++;
		}
		
		// Without a positive dump time the cell is left null.
		if(!currentNode && dumpTime > 0L) {
			data[i][colIndex] = new GridValue(dateFormat.format(new Date(dumpTime)));
		}
		
		if(groupJob != null && treeValue != null) {
			boolean largeScale = Configuration.getInstance().isLargeScale();
			Map<String, ZalmeRioQueueJob> map = groupJob.getWorkingJobsMap();
			int workingCount = map.size();
			// For a group, Jobs Count shows the total and then the working count, e.g. "250 (12)".
			data[i][11] = new GridValue(countStr + " (" + workingCount + ")");
			Collection<ZalmeRioQueueJob> col = map.values();
			int size = col.size();
			// Only working jobs become children; in large-scale mode the list is cut to the cap,
			// e.g. 350 working jobs with a cap of 100 shows the first 100 in the map's iteration
			// order.
			if(largeScale) {
				if(maxNumberOfChildrenToDisplay != -1) {
					if(size > maxNumberOfChildrenToDisplay) {
						size = maxNumberOfChildrenToDisplay;
					}
				}
			}
			GridValue[][] childsData = new GridValue[size][columns.length];
			GridRow[] childsRow = new GridRow[childsData.length];
			ZalmeRioQueueJob childJob;
			Iterator<ZalmeRioQueueJob> iterator = col.iterator();
			for(int j=0;iterator.hasNext() && j<size;j++) {
				childJob = iterator.next();
				// Recursion: a child that is itself a group gets its own nested rows, with the
				// prefix extended again.
				initData(childJob, childsData, childsRow, curPrefix, j, now);
			}
			
			// The child arrays are attached to the tree cell, not to the top-level grid.
			treeValue.setData(childsData);
			treeValue.setRows(childsRow);
		}
	}

	public String getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}
}
