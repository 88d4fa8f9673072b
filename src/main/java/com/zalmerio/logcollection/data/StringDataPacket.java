/*
 * Wraps a String as a DataPacket, exposing it either as generic data or as bytes encoded with an
 * optional charset name. An unknown charset is logged and makes getBytes return null, just as a
 * null string does.
 */
package com.zalmerio.logcollection.data;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class StringDataPacket extends DataPacket{


    private static final long serialVersionUID = 8056965746704912875L;
    protected static final Logger log = Logger.getLogger(StringDataPacket.class);
    protected String stringValue;
    protected String charSet;

    @Override
    public Object getData() {
        return getStringValue();
    }

    @Override
    public void setData(Object data) {
        // Values of any other type are ignored and leave the previous string in place, while null
        // clears it.
        if(data == null || data instanceof String)
            setStringValue((String)data);
    }

    @Override
    public byte[] getBytes() {
        if(stringValue == null){
            return null;
        }
        try {
            // With no charset set, the platform default encoding applies; with "UTF-8", for
            // example, "é" becomes two bytes.
            return (charSet != null) ? stringValue.getBytes(charSet) : stringValue.getBytes();
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to get bytes from string " + stringValue, e);
        }
        return null;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

}
