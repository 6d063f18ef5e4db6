/*
 * Stand-in for kSOAP2 org.ksoap2.serialization.SoapSerializationEnvelope: writes a SoapObject as
 * the SOAP body (its properties as child elements) and reads the response body back into nested
 * SoapObjects and SoapPrimitives.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * .NET style: the parameters are written in the method's namespace and without xsi:type.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first property of the response element (e.g. the XxxResult of an XxxResponse), all of
     * them as a Vector when there are several, or null when there is none. A fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body == null || body.getPropertyCount() == 0) {
            return null;
        } else if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<Object>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject) {
            writeObject(writer, (SoapObject) bodyOut);
        }
    }

    private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
        String namespace = object.getNamespace() == null ? "" : object.getNamespace();
        if (dotNet) {
            writer.setPrefix("", namespace);
        }
        writer.startTag(namespace, object.getName());
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            Object value = info.getValue();
            String childNamespace = dotNet ? namespace : "";
            if (value instanceof SoapObject) {
                writeObject(writer, (SoapObject) value);
                continue;
            }
            writer.startTag(childNamespace, info.getName());
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                if (!dotNet) {
                    writer.attribute(XSI, "type", "xsd:" + xsdType(value));
                }
                writer.text(value.toString());
            }
            writer.endTag(childNamespace, info.getName());
        }
        writer.endTag(namespace, object.getName());
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Float) return "float";
        if (value instanceof Double) return "double";
        return "string";
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser, true);
    }

    /**
     * Reads the element the parser stands on. An element with child elements becomes a
     * SoapObject, one with only text a SoapPrimitive; the response element is always a SoapObject.
     */
    private Object readElement(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = asObject ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in " + name);
            }
        }
        if (object != null) {
            return object;
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }
}
