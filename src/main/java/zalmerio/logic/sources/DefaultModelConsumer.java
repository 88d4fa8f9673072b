/*
 * Turns each DataObj from a sampler callback into atomic models through the AtomicModelReactor
 * singleton. It publishes, as type 1 CommunicationMessages, the models that isModelsAlreadyExists
 * does not report. The publisher must be set through setPublisher before data arrives; the sampler
 * field is only held.
 */
package zalmerio.logic.sources;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;

/**
 * Defualt implementation of model consumer that just deliver the atomics to publisher 
 * 
 */
public class DefaultModelConsumer implements ModelListener {
	protected ModelSampler  sampler;
	protected Publisher publisher;
	public DefaultModelConsumer() {
		super();
		}
	/**
	 * build the correct atomic and deliver to the publisher
	 */
	public void dataObjArrived(DataObj obj,String id) {
		AtomicModelReactor reactor=AtomicModelReactor.getInstance();
		
		AtomicModel[] models=reactor.buildAtomicModel(obj);
		// A null or empty build result leaves nothing to deliver, so the callback returns without
		// touching the publisher.
		if(models==null || models.length==0)
			return;
		for (int i = 0; i < models.length; i++) {
			if(isModelsAlreadyExists(models[i]))
				continue;
			CommunicationMessage msg=new CommunicationMessage(1 ,models[i]);
			publisher.publish(msg);
		}

	}
	protected boolean isModelsAlreadyExists(AtomicModel model){
		return true;
	}
	
	public ModelSampler getSampler() {
		return sampler;
	}
	public void setSampler(ModelSampler sampler) {
		this.sampler = sampler;
	}

	public Publisher getPublisher() {
		return publisher;
	}
	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}
	
}
