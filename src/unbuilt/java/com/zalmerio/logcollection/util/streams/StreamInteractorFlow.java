/*
 * Holds scripted replies grouped by step number, each chosen when an input line fully matches a
 * regular expression, and loads or saves them as XML elements. The inputs map goes from an Integer
 * step to a map of expression to InputFlow. Each InputFlow answers at most once, because getOutput
 * marks it used and nothing clears the mark.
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

public class StreamInteractorFlow	{

	public static final String STREAM_INTERACTOR_FLOW_TAG = "StreamInteractorFlow";
	public static final String FLOW_STEP_TAG = "Step";
	public static final String ID_ATT = "id"; 
	public static final String INPUT_FLOW_TAG = "InputFlow";
	public static final String INPUT_EXPRESSION_ATT = "inputExpression"; 
	public static final String OUTPUT_ATT = "output";	
	
	protected final static Logger log = Logger.getLogger(StreamInteractorFlow.class);

	protected int step = -1;
	protected HashMap inputs = new HashMap();
	
	public void addInputFlow(String inputExpression, String output)	{
		// Without a step the flow goes into step 1, the only step the one-argument getOutput
		// reads.
		addInputFlow(inputExpression, output, 1);
	}

	public void addInputFlow(String inputExpression, String output, int step)	{
		HashMap stepInputFlows = (HashMap)inputs.get(Integer.valueOf(step));
		if (stepInputFlows==null)	{
			stepInputFlows = new HashMap();
			inputs.put(Integer.valueOf(step), stepInputFlows);
		}
		InputFlow inputFlow = new InputFlow(inputExpression, output);
		// Keyed by expression, so adding the same expression twice in a step replaces the earlier
		// flow and its used mark.
		stepInputFlows.put(inputFlow.inputExpression, inputFlow);
	}

	public String getOutput(String input)	{
		if (input==null)
			return null;
		
		return getOutput(input, 1);
	}

	public String getOutput(String input, int step)	{
		HashMap stepInputFlows = (HashMap)inputs.get(Integer.valueOf(step));
		
		if (stepInputFlows==null)
			return null;
		
		// The input is lowercased before matching, so a literal capital letter in an expression
		// cannot match any line.
		return getOutput(input.toLowerCase(), stepInputFlows);
	}

	/**
	 * Returns the output of the first unused input flow matching the input,
	 * marking that flow as used
	 */
	protected String getOutput(String input, HashMap map)	{
		if (map==null)
			return null;
		
		// HashMap iteration order is unspecified, so when several unused flows match, insertion
		// order does not decide which one answers.
		Iterator it = map.values().iterator();
		InputFlow inputFlow;
		while (it.hasNext())	{
			inputFlow = (InputFlow)it.next();
			// Pattern.matches needs the whole line to match, e.g. "login:" matches "login:" but
			// not "login: ", and it compiles the expression again on every call.
			if (Pattern.matches(inputFlow.inputExpression, input) && !inputFlow.used)	{
				inputFlow.used = true;
				return inputFlow.output;				
			}
		}
		
		return null;
	}

	public void setConfiguration(Element elem)	{
		String inputExp, output, id;
		List inputsFlowList;
		// Steps
		List list = XMLUtil.getChildsElementsByTagName(elem, FLOW_STEP_TAG);
		int step;
		Element stepElem, e; 
		if (list!=null)	{
			for (int i=0; i<list.size(); i++)	{
				stepElem = (Element)list.get(i);
				
				id = XMLUtil.getAttribute(stepElem, ID_ATT, null);
				
				if (id!=null)	{
					try	{
						// A non-numeric id throws here; the catch logs it and moves on to the next
						// Step.
						step = Integer.parseInt(id);
						
						inputsFlowList = XMLUtil.getChildsElementsByTagName(stepElem, INPUT_FLOW_TAG);
						if (inputsFlowList!=null)	{
							for (int j=0; j<inputsFlowList.size(); j++)	{
								e = (Element)inputsFlowList.get(j);
								
								inputExp = XMLUtil.getAttribute(e, INPUT_EXPRESSION_ATT, null);
								output = XMLUtil.getAttribute(e, OUTPUT_ATT, null);
								
								// An InputFlow lacking either attribute is skipped without a log
								// entry.
								if (inputExp!=null && output!=null)
									addInputFlow(inputExp, output, step);
							}
						}						
					}
					catch (Throwable t)	{
						log.error("Failed to parse value "+id, t);
					}
				}
			}
		}
	}

	public Element getConfiguration(Document doc)	{
		Element elem = doc.createElement(STREAM_INTERACTOR_FLOW_TAG);
		
		Element stepElem, e;
		HashMap stepInputFlows;
		
		List keys = new ArrayList(inputs.keySet());
		// Keys are Integers, so steps are written in numeric order, e.g. steps 10 and 2 come out
		// as 2 then 10.
		Collections.sort(keys);
		String k;
		for (int i=0; i<keys.size(); i++)	{
			k = String.valueOf(keys.get(i));
			stepElem = doc.createElement(FLOW_STEP_TAG);
			stepElem.setAttribute(ID_ATT, k);

			// Turns the String key back into the same Integer to fetch the step's flows.
			stepInputFlows = (HashMap)inputs.get(Integer.valueOf(k));
			
			Map.Entry entry;
			for (Iterator it2 = stepInputFlows.entrySet().iterator(); it2.hasNext();)	{
				entry = (Map.Entry)it2.next();
				e = doc.createElement(INPUT_FLOW_TAG);
				e.setAttribute(INPUT_EXPRESSION_ATT, String.valueOf(entry.getKey()));
				// Used marks are not written, so a loaded configuration starts with every flow
				// unused.
				e.setAttribute(OUTPUT_ATT, String.valueOf(((InputFlow)entry.getValue()).output));
				stepElem.appendChild(e);
			}

			elem.appendChild(stepElem);
		}
		

		return elem;
	}

	static class InputFlow	{

		String inputExpression;
		String output;		
		boolean used = false;

		public InputFlow(String inputExpression, String output)	{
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
