/*
 * Job type whose no-argument execute does nothing, whose setConfiguration reads nothing, and whose
 * getConfiguration returns null rather than an element.
 */
package zalmerio.eye.scheduler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MultiActionJob extends XpoJob{
	

    @Override
    public void execute(XpoJobExecutionContext context) {
    	super.execute(context);
    }

    @Override
    public void execute(){
    	//nothing at the moment
    }
    @Override
	public void setConfiguration(Element elem){  
	}
    @Override
	public Element getConfiguration(Document doc){
		return null;
	}

}
