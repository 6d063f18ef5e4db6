/*
 * Stand-in for kSOAP2 org.ksoap2.serialization.SoapPrimitive: the text of a simple element of a
 * response; toString() gives the text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
