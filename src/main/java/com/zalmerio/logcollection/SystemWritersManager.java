/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalmerio.logcollection;

public class SystemWritersManager {
	
}
