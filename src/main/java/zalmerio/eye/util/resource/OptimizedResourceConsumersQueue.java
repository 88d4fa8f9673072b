/*
 * Queues consumers in named groups and hands out the next one from the largest group, optionally
 * reserving a child resource for it first. push files a consumer under its group, and a null group
 * goes to the default group. When a parent resource is set, next asks the singleton
 * ResourceManager for a resource tied to the chosen group and skips groups whose resource is
 * unusable. The returned wrapper carries that child's id so the worker can remove and release it
 * after the consumer runs. Every public method that touches the group map is synchronized on the
 * queue.
 */
package zalmerio.eye.util.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OptimizedResourceConsumersQueue extends ResourceConsumersQueue {

	public static final String DEFAULT_GROUP = "DEFAULT";

	protected HashMap consumersMap = new HashMap();

	protected ResourceRequest resourceRequest;

	/**
	 * Copied into every resource request that next builds.
	 */
	protected boolean forceResourceCreation = true;

	public synchronized ResourceConsumerWrapper next() {
		return next(new HashSet());
	}

	protected synchronized ResourceConsumerWrapper next(HashSet keysToIgnore) {
		ResourceManager resourceMgr = ResourceManager.getInstance();

		ResourcesConsumersList consumersList = null;
		ResourcesConsumersList listToUse = null;
		String key = null;
		Set hosts = consumersMap.keySet();
		String k;
		// An empty map also matches the empty ignore set, so next returns null at once; otherwise
		// the recursion stops once every remaining group key has been skipped.
		boolean allKeysExhausted = hosts != null && hosts.equals(keysToIgnore);
		if (allKeysExhausted) {
			return null;
		}

		Iterator it = hosts != null ? hosts.iterator() : null;
		Resource r = null;
		while (it != null && it.hasNext()) {
			k = (String)it.next();
			if (keysToIgnore.contains(k)) continue;

			consumersList = (ResourcesConsumersList)consumersMap.get(k);
			// The group with the most waiting consumers wins, and ties keep the one seen first in
			// map order; for example, with A holding 2 and B holding 5, B is chosen.
			if (listToUse == null || !(listToUse.size() >= consumersList.size())) {
				listToUse = consumersList;
				key = k;
			}
		}

		if (listToUse != null) {
			if (getResource() != null) {
				String resourceType = getResource().getResourceType();
				String consumerType = getResource().getConsumerType();
				// The chosen group key is passed along with the parent's resource type and
				// consumer type.
				ResourceRequest rq = ResourceManager.createDefaultResourceRequest(resourceType, consumerType, key);
				rq.setForceResourceCreation(isForceResourceCreation());
				r = resourceMgr.getResource(rq, getResource());
				// An unusable resource marks the group as skipped and the search repeats over the
				// other groups; that group's consumers stay queued.
				if (!r.isUsable()) {
					//add to the keysToIgnore
					keysToIgnore.add(key);
					return next(keysToIgnore);
				} else {
					// The parent keeps the child under its id until the consumer thread removes
					// and releases it.
					getResource().addChildResource(r);
				}
			}

			ResourceConsumer consumer = listToUse.next();
			// Empty groups are dropped so they cannot be chosen again and the all-keys check can
			// match.
			if (listToUse.size() == 0) {
				consumersMap.remove(key);
			}

			// Without a parent resource nothing is reserved and the wrapper id stays null.
			String id = r != null ? r.getId() : null;
			return new ResourceConsumerWrapper(id, consumer);
		}
		return null;
	}

	public synchronized void push(ResourceConsumer consumer) {
		push(consumer, null);
	}

	public synchronized void push(ResourceConsumer consumer, String group) {
		if (group == null) {
			group = DEFAULT_GROUP;
		}

		ResourcesConsumersList list = (ResourcesConsumersList)consumersMap.get(group);
		if (list == null) {
			list = new ResourcesConsumersList();
			consumersMap.put(group, list);
		}

		list.add(consumer);
	}

	public synchronized List<ResourceConsumer> getAwaitingConsumers() {
		List<ResourceConsumer> list = new ArrayList<ResourceConsumer>();

		ResourcesConsumersList consumersList = null;
		Set hosts = consumersMap.keySet();
		String k;
		Iterator it = hosts.iterator();
		while (it.hasNext()) {
			k = (String)it.next();
			consumersList = (ResourcesConsumersList)consumersMap.get(k);
			// Groups are concatenated in map order, each in the order its list holds them; nothing
			// is removed.
			list.addAll(consumersList.list);
		}

		return list;
	}

	public ResourceRequest getResourceRequest() {
		return resourceRequest;
	}

	public void setResourceRequest(ResourceRequest resourceRequest) {
		this.resourceRequest = resourceRequest;
	}

	public boolean isForceResourceCreation() {
		return forceResourceCreation;
	}

	public void setForceResourceCreation(boolean forceResourceCreation) {
		this.forceResourceCreation = forceResourceCreation;
	}
}
