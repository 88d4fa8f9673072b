/*
 * Maps input strings to configured outputs, grouped by numbered step, where each step holds
 * regular expressions keyed by their own text. addInputFlow fills the per-step maps, either
 * directly or from Step/InputFlow XML through setConfiguration, and getConfiguration writes them
 * back out in the same shape. getOutput lowercases the input and returns the output of an unused
 * expression in that step that matches the whole string. It then marks that expression used, so
 * each entry answers at most once.
 */
package com.zalmerio.logcollection.util.streams;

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
	public static final String FLOW_STEP_TAG = "Step";
	public static final String ID_ATT = "id";
	public static final String INPUT_FLOW_TAG="InputFlow";
	public static final String INPUT_EXPRESSION_ATT="inputExpression";
	public static final String OUTPUT_ATT="output";
	protected final static Logger log = Logger.getLogger(StreamInteractorFlow.class);
	
	protected int step = -1;
	/**
	 * Maps a step number to a map from expression text to its InputFlow; a step key appears only
	 * once a flow has been added to it.
	 */
	protected HashMap inputs = new HashMap();
	
	public void addInputFlow(String inputExpression, String output) {
		addInputFlow(inputExpression, output,1);
	}
	/**
	 * A second flow with the same expression in the same step replaces the first, and the
	 * replacement starts with its used flag cleared.
	 */
	public void addInputFlow(String inputExpression, String output, int step) {
		HashMap stepInputFlows = (HashMap)inputs.get(new Integer(step));
		if (stepInputFlows == null) {
			stepInputFlows = new HashMap();
			inputs.put(new Integer(step), stepInputFlows);
		}
		InputFlow inputFlow = new InputFlow(inputExpression, output);
		stepInputFlows.put(inputFlow.inputExpression, inputFlow);
	}

	public String getOutput(String input) {
		if (input == null) {
			return null;
		}

		return getOutput(input,1);
	}
	
	/**
	 * Unlike the one-argument form, this does not screen out null input, which fails at
	 * toLowerCase whenever the step exists.
	 */
	public String getOutput(String input, int step) {

		HashMap stepInputFlows = (HashMap)inputs.get(new Integer(step));
		if (stepInputFlows == null) {
			return null;
		}

		return getOutput(input.toLowerCase(), stepInputFlows);
	}

	/**
	 * Pattern.matches needs the whole input to match, and expressions are used as written against
	 * the lowercased input. HashMap iteration order is unspecified, so when several unused
	 * expressions match, insertion order does not decide which one answers.
	 */
	protected String getOutput(String input, HashMap map) {
		if (map == null) {
			return null;
		}

		// try with regular expressions
		Iterator it = map.values().iterator();
		while (it.hasNext()) {
			InputFlow inputFlow = (InputFlow)it.next();
			if (Pattern.matches(inputFlow.inputExpression, input) && !inputFlow.used) {
				inputFlow.used = true;
				return inputFlow.output;
			}
		}

		return null;
	}
	
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, FLOW_STEP_TAG);
		if (list != null) {
			for (int i=0; i<list.size();i++) {
				Element stepElem = (Element)list.get(i);								
				String id = XMLUtil.getAttribute(stepElem, ID_ATT, (String)null);
				if (id==null) continue;
				// A non-numeric id, or any failure while adding its flows, is logged and skips
				// only the rest of that step; flows already added stay loaded.
				try {
					int step = Integer.parseInt(id);
					List inputsFlowList = XMLUtil.getChildsElementsByTagName(stepElem, INPUT_FLOW_TAG);
					if (inputsFlowList!=null) {
						for (int j=0;j<inputsFlowList.size();j++) {
							Element e=(Element)inputsFlowList.get(j);
							String inputExp=XMLUtil.getAttribute(e, INPUT_EXPRESSION_ATT, (String)null);
							String output=XMLUtil.getAttribute(e, OUTPUT_ATT, (String)null);
							// InputFlow elements lacking either attribute are dropped without a
							// log entry.
							if (inputExp == null || output==null) continue;						
							addInputFlow(inputExp,output,step);
						}
					}
				}
				catch(Throwable t) {
					log.error("Failed to parse value " + id,t);
				}
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STREAM_INTERACTOR_FLOW_TAG);		
		List keys = new ArrayList(inputs.keySet());
		// Integer keys sort numerically, so step 10 follows step 2; flows inside a step come out
		// in hash order, and used flags are not written.
		Collections.sort(keys);
		HashMap stepInputFlows=null;
		for (int i=0;i<keys.size();i++) {
			Integer k=(Integer)keys.get(i);
			Element stepElem = doc.createElement(FLOW_STEP_TAG);
			stepElem.setAttribute(ID_ATT,String.valueOf(k));
			stepInputFlows=(HashMap)inputs.get(k);
			Iterator it2 = stepInputFlows.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry entry=(Map.Entry)it2.next();
				Element e = doc.createElement(INPUT_FLOW_TAG);
				e.setAttribute(INPUT_EXPRESSION_ATT, String.valueOf(entry.getKey()));
				e.setAttribute(OUTPUT_ATT, String.valueOf(((InputFlow)entry.getValue()).getOutput()));
				stepElem.appendChild(e);
			}
			elem.appendChild(stepElem);
		}
		return elem;
	}

	static class InputFlow
	{
		String inputExpression;
		String output;
		/**
		 * Set by getOutput on the first match and never reset, so the entry stops answering until
		 * it is replaced.
		 */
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
