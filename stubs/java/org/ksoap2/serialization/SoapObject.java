/*
 * Stand-in for kSOAP2 org.ksoap2.serialization.SoapObject: an element with a namespace, a name and
 * ordered properties (a request's parameters, or the child elements of a response).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    protected String namespace;
    protected String name;
    protected ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(name).append("{");
        for (PropertyInfo p : properties) {
            buf.append(p.getName()).append("=").append(p.getValue()).append("; ");
        }
        return buf.append("}").toString();
    }
}
