/*
 * Empty class; it declares no fields or methods and adds no behavior.
 */
package com.zalmerio.logcollection.data.encryption;

public class Encryptor {

}
