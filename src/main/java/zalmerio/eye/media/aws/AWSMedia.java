/*
 * Media for an Amazon Web Services account that connects an AmazonCloudExpoClient with the
 * account's keys and lists its cloud instances. connect must succeed before getCloudInstances
 * returns data. close drops the client, and after that instance queries return null again. File
 * listing and transfer return an empty array and false.
 */
package zalmerio.eye.media.aws;

import com.zalmerio.cloud.amazon.driver.AmazonCloudExpoClient;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;

public class AWSMedia extends AbstractMedia {
	protected static final Logger log = Logger.getLogger(AWSMedia.class);

	public static final String AWS_MEDIA_TYPE = "AwsMedia";
	protected AWSAccount account;
	protected AmazonCloudExpoClient client;
	protected JobStatus awsStatus;
	protected String id = null;
	protected String tmpDirectory;

	public AWSMedia() {
		awsStatus = new JobStatus();
	}

	public String getType() {
		return AWS_MEDIA_TYPE;
	}

	/**
	 * Accounts that are not AWSAccount return false without changing any state. Both keys must be
	 * non-null here, because Properties rejects null values and these calls come before the try
	 * block.
	 */
	public boolean connect(Account account) {
		if (account instanceof AWSAccount) {
			this.account = (AWSAccount) account;
			Properties props = new Properties();
			props.setProperty("awsAccessKeyId", this.account.getAccessKeyId());
			props.setProperty("awsSecretKey", this.account.getSecretAccessKey());
			this.client = new AmazonCloudExpoClient();
			try {
				this.client.connect(props);
				return true;
			} catch (Throwable e) {
				log.error(
						"Failed to connect AWS with access key "
								+ this.account.getAccessKeyId(), e);
				return false;
			}
		}
		return false;
	}

	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	/**
	 * Repeated calls do nothing after the first, and it always returns true.
	 */
	public boolean close() {
		if (this.client != null) {
			this.client.close();
			this.client = null;
		}
		return true;
	}

	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	public JobStatus getJobStatus() {
		return this.awsStatus;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public List<CloudInstance> getCloudInstances() {
		return getCloudInstances(null);
	}

	/**
	 * Returns null rather than an empty list in three cases: when not connected, when the client
	 * returns no instances, or when it throws CloudException, so callers must check for null. The
	 * region is passed to the client unchanged, and the no-argument overload passes null.
	 */
	public List<CloudInstance> getCloudInstances(String defaultEc2Region) {
		if (this.client != null) {
			try {
				CloudInstance[] instances = this.client
						.getCloudInstances(defaultEc2Region);
				if (instances != null && instances.length > 0) {
					List<CloudInstance> result = new ArrayList<CloudInstance>();
					for (int i = 0; i < instances.length; i++) {
						result.add(instances[i]);
					}
					return result;
				}
			} catch (CloudException e) {
				log.error(
						"Failed to get AWS cloud instances of account "
								+ (this.account == null ? "N/A" : this.account
										.getAccountName()), e);
			}
		}
		return null;
	}
}
