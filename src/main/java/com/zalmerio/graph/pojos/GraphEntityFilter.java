package com.zalmerio.graph.pojos;

import com.zalmerio.graph.enums.GraphFilterFuncName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One condition on a property of a query graph entity: a function and its values (two for RANGE,
 * one for the others).
 */
public class GraphEntityFilter<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private GraphFilterFuncName funcName;
	private T[] values;

	public GraphEntityFilter() {
	}

	public GraphEntityFilter(GraphFilterFuncName funcName, T[] values) {
		this.funcName = funcName;
		this.values = values;
	}

	public GraphFilterFuncName getFuncName() {
		return funcName;
	}

	public void setFuncName(GraphFilterFuncName funcName) {
		this.funcName = funcName;
	}

	public T[] getValues() {
		return values;
	}

	public void setValues(T[] values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return funcName + Arrays.toString(values);
	}
}
