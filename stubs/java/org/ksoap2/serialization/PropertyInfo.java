/*
 * Stand-in for kSOAP2 org.ksoap2.serialization.PropertyInfo: a named value added to a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object value;

    public PropertyInfo() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
