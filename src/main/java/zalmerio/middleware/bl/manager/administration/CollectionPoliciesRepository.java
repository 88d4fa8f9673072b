/*
 * Builds a cached list of collection policy display models from the log collection policies the
 * user context returns. convertModel turns each policy's storage path, capacity, schedule,
 * retention, archive age and assigned node into display strings, setting each one only when its
 * source value is present and meaningful. filter does not drop any policy; it marks each one
 * selected or not by running the filters against its id.
 */
package zalmerio.middleware.bl.manager.administration;

import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.logcollection.util.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.CollectionPolicy;
import zalmerio.middleware.common.ZalmeRioResponse;

/**
 * The repository is created for {@link CollectionPolicy} model.
 * Each ModelRepository accepts {@link UserData} object, where the user data is stored  
 */
public class CollectionPoliciesRepository extends ModelRepository<List<CollectionPolicy>>
{
	private static Logger log = Logger.getLogger(CollectionPoliciesRepository.class);
	public final static String CACHE_KEY = "collectionPolicie";
	
	public CollectionPoliciesRepository(UserData userData)
	{
		super(userData, CACHE_KEY);
		// The model starts as an empty list instead of null, so filter loops over nothing until a
		// built model is assigned.
		model = new ArrayList<CollectionPolicy>();
	}
	
	@Override
	public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
		   List<CollectionPolicy> filtered = new ArrayList<CollectionPolicy>();
		   for (CollectionPolicy policy : model) {
			     boolean result = runFilters(filters, policy.getId());
			     if (result) {
					policy.setSelected(true);
				} else {
					policy.setSelected(false);
				}
			  filtered.add(policy);
		   }
		return filtered;
	}

	@Override
	public List<CollectionPolicy> buildModel()
	{
		List<CollectionPolicy> collections = new ArrayList<>();
		// Get zalmerio LogCollectionPolicy models and convert them to our model
		LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
		
		// The policies come from the manager for this user's context, so each user's cache holds
		// only what that context returns.
		List<com.zalmerio.logcollection.system.LogCollectionPolicy> policies =  manager.getLogCollectionPolicies(userData.getUserContext());
		for(LogCollectionPolicy logPolicy : policies)
		{
			CollectionPolicy cl = convertModel(logPolicy);
			if(cl != null)
			{
				collections.add(cl);
			}
			else
			{
				log.warn("Could not convet zalmerio LogCollectionPolicy model in middleware (id: "+ logPolicy.getId()+")");
			}
		}
		
		return collections;
	}
	
	/**
	 * Convert LogCollectionPolicy model to API's model CollectionPolicy
	 */
	private CollectionPolicy convertModel(LogCollectionPolicy xplgModel)
	{
		CollectionPolicy collectionPolicy =new CollectionPolicy();
		collectionPolicy.setId(xplgModel.getId());
		collectionPolicy.setName(xplgModel.getName());
		collectionPolicy.setDescription(xplgModel.getDescription());
		PacketWriter pw = xplgModel.getDefaultFilePacketWriter();
		// Storage path and usage are set only when the default writer is a FilePacketWriter whose
		// location is a FileLocationInfo with a non-null path.
		if(pw != null && pw instanceof FilePacketWriter)
		{
			FilePacketWriter fpw = (FilePacketWriter)pw;
			LocationInfo li = fpw.getLocationInfo();
			if(li instanceof FileLocationInfo)
			{
				FileLocationInfo fli = (FileLocationInfo)li;
				String path = fli.getPath(false, false);
				if(path != null)
				{
					collectionPolicy.setStoragePath(path);
					// Index 0 is read as the current size and index 1 as the total; the total is
					// formatted only when it is above zero.
					long[] capacity = xplgModel.getCapacity();
					String current =  ZalmerioUtil.formatSize( capacity[0] );
					String total =  (capacity[1]>0)?ZalmerioUtil.formatSize( capacity[1] ):null;
					// Usage reads "current/total"; when the current size formats to null it falls
					// back to "0/total", and when the total is zero no usage is set.
					if(current != null && total != null)
					{
						collectionPolicy.setUsage(current + "/" + total);
					}
					else if(total != null) //default value
					{
						collectionPolicy.setUsage("0/" + total);
					}
				}
			}
		}
		XpoScheduledOperation schedOp = xplgModel.getSchedOp();
		if( schedOp != null)
		{
			String schedOpSummary =  ZalmerioUtil.convertSchedulerCronToDisplayFormat(schedOp);
			// Scheduling is set only when the display string is non-empty.
			if(schedOpSummary != null && schedOpSummary.length() > 0)
			{
				collectionPolicy.setScheduling(schedOpSummary);
			}
		}
		
		StoragePolicy storagePolicy = xplgModel.getStoragePolicy();
		if(storagePolicy != null)
		{
			long storagePolicyDeleteFilesAge = storagePolicy.getDeleteFilesAge();
			int storagePolicyDeleteFilesTimeUnitType = storagePolicy.getDeleteFilesTimeUnitType();
			
			//retention
			if(storagePolicyDeleteFilesAge > 0)
			{
				collectionPolicy.setRetention(storagePolicyDeleteFilesAge + " "+Constants.TimeUnits.getUnitDescription(storagePolicyDeleteFilesTimeUnitType));
			}
			
			//archive
			if(storagePolicy.isEnableArchiving())
			{
				long storagePolicyArchiveFilesAge = storagePolicy.getArchiveFilesAge();
				int storagePolicyArchiveFilesTimeUnitType = storagePolicy.getArchiveFilesTimeUnitType();
				// Archive text uses the same format and is set only when archiving is enabled and
				// the age is positive.
				if(storagePolicyArchiveFilesAge > 0)
				{
					collectionPolicy.setArchive(storagePolicyArchiveFilesAge + " "+Constants.TimeUnits.getUnitDescription(storagePolicyArchiveFilesTimeUnitType));
				}
			}
		}
		String assignedNode = xplgModel.getAssignedNode();
		// A blank node name is ignored, and a non-blank one is stored trimmed.
		if(assignedNode != null && assignedNode.trim().length() > 0)
		{
			collectionPolicy.setAssignedInstance(assignedNode.trim());
		}
		return collectionPolicy;
	}
}
