/*
 * Stand-in for kSOAP2 org.ksoap2.serialization.SoapPrimitive: the text of a simple element of a
 * response; toString() gives the text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    String namespace;
    String name;
    String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return value;
    }
}
