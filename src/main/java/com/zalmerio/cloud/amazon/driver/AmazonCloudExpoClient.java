package com.zalmerio.cloud.amazon.driver;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.zalmerio.cloud.common.CloudException;
import com.zalmerio.cloud.common.CloudInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the EC2 instances of an AWS account. connect takes the properties "awsAccessKeyId" and
 * "awsSecretKey" and checks them; getCloudInstances then lists the instances of one region, or of
 * all public regions when none is given.
 */
public class AmazonCloudExpoClient {
	protected static final Logger log = Logger.getLogger(AmazonCloudExpoClient.class);

	public static final String ACCESS_KEY_ID_PROPERTY = "awsAccessKeyId";
	public static final String SECRET_KEY_PROPERTY = "awsSecretKey";
	public static final String DEFAULT_REGION = Regions.US_EAST_1.getName();

	/**
	 * The public EC2 regions, the default one first.
	 */
	public static final String[] REGIONS_EC2 = createEc2Regions();

	// EC2 instance state codes (the low byte of the code)
	protected static final int EC2_PENDING = 0;
	protected static final int EC2_RUNNING = 16;
	protected static final int EC2_SHUTTING_DOWN = 32;
	protected static final int EC2_TERMINATED = 48;
	protected static final int EC2_STOPPING = 64;
	protected static final int EC2_STOPPED = 80;

	protected AWSStaticCredentialsProvider credentialsProvider = null;
	protected Map<String, AmazonEC2> regionToClient = new LinkedHashMap<String, AmazonEC2>();

	private static String[] createEc2Regions() {
		List<String> regions = new ArrayList<String>();
		regions.add(DEFAULT_REGION);
		for (Regions region : Regions.values()) {
			String name = region.getName();
			if (name.startsWith("us-gov") || name.startsWith("us-iso") || name.startsWith("cn-") || regions.contains(name)) {
				continue;
			}
			regions.add(name);
		}
		return regions.toArray(new String[regions.size()]);
	}

	/**
	 * The display name of a region code ("us-east-1" gives "US East (N. Virginia)"); the code
	 * itself when it is not known.
	 */
	public static String getRegionName(String region) {
		if (region == null) {
			return null;
		}
		try {
			return Regions.fromName(region).getDescription();
		} catch (IllegalArgumentException e) {
			return region;
		}
	}

	/**
	 * Keeps the credentials and checks them with a call in the default region.
	 */
	public void connect(Properties props) throws CloudException {
		String accessKeyId = props == null ? null : props.getProperty(ACCESS_KEY_ID_PROPERTY);
		String secretKey = props == null ? null : props.getProperty(SECRET_KEY_PROPERTY);
		if (accessKeyId == null || accessKeyId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			throw new CloudException("AWS access key id and secret key must be supplied");
		}
		close();
		this.credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretKey));
		try {
			getClient(DEFAULT_REGION).describeRegions();
		} catch (Exception e) {
			close();
			throw new CloudException("Could not connect to AWS with access key " + accessKeyId, e);
		}
	}

	public boolean isConnected() {
		return credentialsProvider != null;
	}

	public synchronized void close() {
		for (AmazonEC2 client : regionToClient.values()) {
			try {
				client.shutdown();
			} catch (Exception e) {
				log.debug("Could not shut down EC2 client", e);
			}
		}
		regionToClient.clear();
		credentialsProvider = null;
	}

	protected synchronized AmazonEC2 getClient(String region) {
		AmazonEC2 client = regionToClient.get(region);
		if (client == null) {
			client = AmazonEC2ClientBuilder.standard().withCredentials(credentialsProvider).withRegion(region).build();
			regionToClient.put(region, client);
		}
		return client;
	}

	/**
	 * The instances of the region; of all public regions when region is null or empty. A region
	 * that cannot be read is logged and skipped, unless no region could be read.
	 */
	public CloudInstance[] getCloudInstances(String region) throws CloudException {
		if (!isConnected()) {
			throw new CloudException("Not connected to AWS");
		}
		String[] regions = (region == null || region.isEmpty()) ? REGIONS_EC2 : new String[] { region };
		List<CloudInstance> instances = new ArrayList<CloudInstance>();
		Exception lastError = null;
		int regionsRead = 0;
		for (String currRegion : regions) {
			try {
				addInstances(currRegion, instances);
				regionsRead++;
			} catch (Exception e) {
				lastError = e;
				log.warn("Could not read EC2 instances of region " + currRegion + ": " + e.getMessage());
			}
		}
		if (regionsRead == 0 && lastError != null) {
			throw new CloudException("Could not read EC2 instances", lastError);
		}
		return instances.toArray(new CloudInstance[instances.size()]);
	}

	protected void addInstances(String region, List<CloudInstance> instances) {
		AmazonEC2 client = getClient(region);
		DescribeInstancesRequest request = new DescribeInstancesRequest();
		String nextToken = null;
		do {
			request.setNextToken(nextToken);
			DescribeInstancesResult result = client.describeInstances(request);
			for (Reservation reservation : result.getReservations()) {
				for (Instance instance : reservation.getInstances()) {
					instances.add(convert(instance, region));
				}
			}
			nextToken = result.getNextToken();
		} while (nextToken != null && !nextToken.isEmpty());
	}

	protected CloudInstance convert(Instance instance, String region) {
		CloudInstance cloudInstance = new CloudInstance();
		cloudInstance.setId(instance.getInstanceId());
		String name = null;
		if (instance.getTags() != null) {
			for (Tag tag : instance.getTags()) {
				if ("Name".equals(tag.getKey())) {
					name = tag.getValue();
				}
			}
		}
		cloudInstance.setName(name);
		cloudInstance.setStatus(instance.getState() == null || instance.getState().getCode() == null ? CloudInstance.STATUS_UNKNOWN
				: convertStatus(instance.getState().getCode() & 0xff));
		Properties informations = cloudInstance.getInformations();
		setInformation(informations, "region", region);
		setInformation(informations, "publicIP", instance.getPublicIpAddress());
		setInformation(informations, "privateIP", instance.getPrivateIpAddress());
		setInformation(informations, "publicDNS", instance.getPublicDnsName());
		setInformation(informations, "privateDNS", instance.getPrivateDnsName());
		setInformation(informations, "platform", instance.getPlatform());
		setInformation(informations, "type", instance.getInstanceType());
		setInformation(informations, "imageId", instance.getImageId());
		setInformation(informations, "keyName", instance.getKeyName());
		if (instance.getPlacement() != null) {
			setInformation(informations, "availabilityZone", instance.getPlacement().getAvailabilityZone());
		}
		if (instance.getLaunchTime() != null) {
			setInformation(informations, "launchTime", String.valueOf(instance.getLaunchTime().getTime()));
		}
		return cloudInstance;
	}

	protected static int convertStatus(int ec2StateCode) {
		switch (ec2StateCode) {
		case EC2_PENDING:
			return CloudInstance.STATUS_PENDING;
		case EC2_RUNNING:
			return CloudInstance.STATUS_RUNNING;
		case EC2_SHUTTING_DOWN:
			return CloudInstance.STATUS_SHUTTING_DOWN;
		case EC2_TERMINATED:
			return CloudInstance.STATUS_TERMINATED;
		case EC2_STOPPING:
			return CloudInstance.STATUS_STOPPING;
		case EC2_STOPPED:
			return CloudInstance.STATUS_STOPPED;
		default:
			return CloudInstance.STATUS_UNKNOWN;
		}
	}

	private static void setInformation(Properties informations, String key, String value) {
		if (value != null && !value.isEmpty()) {
			informations.setProperty(key, value);
		}
	}
}
