package zalmerio.eye.util.streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StreamInteractorFlow {

	public static final String STREAM_INTERACTOR_FLOW_TAG = "StreamInteractorFlow";
	public static final String FLOW_STEP_TAG					= "Step";
	public static final String ID_ATT							= "id";
	public static final String INPUT_FLOW_TAG					= "InputFlow";
	public static final String INPUT_EXPRESSION_ATT 			= "inputExpression";
	public static final String OUTPUT_ATT						= "output";	
	
	protected static final Logger log = Logger.getLogger(StreamInteractorFlow.class);
	
	/** Step index **/
	protected int step=-1; 
	
	/** HashMap key - step, value - HashMap of input expression to InputFlow **/
	protected HashMap inputs = new HashMap();

	public StreamInteractorFlow() {
		
	}
	
	/**
	 * Adds a input expression and output string to be executed if regular expression matches
	 * 
	 * @param inputExpression - the regular expression to search in the application output stream. This expression
	 * will be matched against the current line, end-of-line not included.
	 * @param output - the output string to be written to application input stream
	 */
	public void addInputFlow(String inputExpression, String output) {
		// Steps are numbered from 1; the single-step getOutput looks only at step 1.
		addInputFlow(inputExpression, output, 1);
	}

	/**
	 * Adds a input expression and output string to be executed if regular expression matches
	 * 
	 * @param inputExpression - the regular expression to search in the application output stream. This expression
	 * will be matched against the current line, end-of-line not included.
	 * @param output - the output string to be written to application input stream
	 * @param step
	 */
	public void addInputFlow(String inputExpression, String output, int step) {
		
		HashMap stepInputFlows = (HashMap) inputs.get(new Integer(step));
		if (stepInputFlows == null) {
			stepInputFlows = new HashMap();
			inputs.put(new Integer(step), stepInputFlows);
		}
		
		InputFlow inputFlow = new InputFlow(inputExpression, output);
		// Keyed by the expression, so adding the same expression twice in one step replaces the
		// earlier output and resets used.
		stepInputFlows.put(inputFlow.inputExpression, inputFlow);
	}
	
	public String getOutput(String input) {
		if (input==null)
			return null;
		return getOutput(input, 1);
	}
	
	public String getOutput(String input, int step) {
		HashMap stepInputFlows = (HashMap) inputs.get(new Integer(step));
		if (stepInputFlows == null)
			return null;
		// The input is lower-cased before matching, so expressions must be written in lower case
		// to match letters.
		return getOutput(input.toLowerCase(), stepInputFlows);
	}
	
	protected String getOutput(String input, HashMap map) {
		if (map==null)
			return null;
		
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			InputFlow inputFlow = (InputFlow)it.next();
			// Pattern.matches needs the whole line to match, not just a part of it, and compiles
			// the expression on every call.
			if (Pattern.matches(inputFlow.inputExpression, input)) {
				// Each flow answers at most once; a matched but used flow lets iteration go on to
				// others, whose order is the HashMap's and not defined.
				if (!inputFlow.used) {
					inputFlow.used = true;
					return inputFlow.output;
				}
			}
		}
		return null;
	}
	
	public void setConfiguration(Element elem) {
		
		List list = XMLUtil.getChildsElementsByTagName(elem, FLOW_STEP_TAG);
		if (list == null)
			return;
			
		for (int i=0; i<list.size(); i++) {
			Element stepElem = (Element)list.get(i);
			String id = XMLUtil.getAttribute(stepElem, ID_ATT, null);
			if (id == null)
				continue;
			try {
				// A non-numeric id throws NumberFormatException, caught below so that step is
				// skipped and the rest still load.
				int step = Integer.parseInt(id);
				List inputsFlowList = XMLUtil.getChildsElementsByTagName(stepElem, INPUT_FLOW_TAG);
				if (inputsFlowList != null) {
					for (int j=0; j<inputsFlowList.size(); j++) {
						Element e = (Element) inputsFlowList.get(j);
						
						String inputExp = XMLUtil.getAttribute(e, INPUT_EXPRESSION_ATT, null);
						String output = XMLUtil.getAttribute(e, OUTPUT_ATT, null);
							
						// Flows missing either attribute are skipped silently.
						if (inputExp == null || output == null)
							continue;
						
						addInputFlow(inputExp, output, step);
					}
				}
			} catch (Throwable t) {
				log.error("Failed to parse value " + id, t);
			}							
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STREAM_INTERACTOR_FLOW_TAG);
		List keys = new ArrayList(inputs.keySet());
		// Step keys are Integers, so they sort numerically and steps are written in order.
		Collections.sort(keys);
		
		Element e;
		Element stepElem;
		String k;
		HashMap stepInputFlows = null;
		for (int i=0; i<keys.size(); i++) {
			k = String.valueOf(keys.get(i));
			stepElem = doc.createElement(FLOW_STEP_TAG);
			stepElem.setAttribute(ID_ATT, k);
				
			stepInputFlows = (HashMap)inputs.get(new Integer(k));
			Iterator it2 = stepInputFlows.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry entry = (Map.Entry) it2.next();
				e = doc.createElement(INPUT_FLOW_TAG);
				e.setAttribute(INPUT_EXPRESSION_ATT, String.valueOf(entry.getKey()));
				// The used flag is not written, so a flow reloaded from this configuration can
				// answer again.
				e.setAttribute(OUTPUT_ATT, String.valueOf(((InputFlow) entry.getValue()).output));
				stepElem.appendChild(e);
			}
			
			elem.appendChild(stepElem);
		}
		return elem;
	}
	
	class InputFlow {
		
		String inputExpression;
		String output;
		boolean used = false;
		
		public InputFlow(String inputExpression, String output) {
			this.inputExpression = inputExpression;
			this.output = output;
		}

		public String getInputExpression() {
			return inputExpression;
		}
		
		public void setInputExpression(String inputExpression) {
			this.inputExpression = inputExpression;
		}
		
		public String getOutput() {
			return output;
		}
		
		public void setOutput(String output) {
			this.output = output;
		}
	}
}
