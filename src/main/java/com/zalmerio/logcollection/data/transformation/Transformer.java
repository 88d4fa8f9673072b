/*
 * Empty class that declares no fields or methods.
 */
package com.zalmerio.logcollection.data.transformation;

public class Transformer {

}
