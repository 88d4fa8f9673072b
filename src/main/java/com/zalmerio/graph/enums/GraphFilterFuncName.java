package com.zalmerio.graph.enums;

/**
 * The functions a property filter of a query graph can apply to a property value.
 * <ul>
 * <li>EQUALS, NOT_EQUALS: one value</li>
 * <li>CONTAINS: one value, part of the property value</li>
 * <li>LESS_THAN, GREATER_THAN: one value</li>
 * <li>RANGE: two values, from and to, both included</li>
 * </ul>
 */
public enum GraphFilterFuncName {
	EQUALS,
	NOT_EQUALS,
	CONTAINS,
	LESS_THAN,
	GREATER_THAN,
	RANGE
}
