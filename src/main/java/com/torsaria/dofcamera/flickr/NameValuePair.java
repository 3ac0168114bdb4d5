/*
 * Mutable holder for one name string and its value, both public fields.
 */
package com.torsaria.dofcamera.flickr;

public class NameValuePair {     
    public String name = null;
    public String value = null;
    
    public NameValuePair(String _name, String _value) {
    	name = _name;
    	value = _value;
    }
    
}
