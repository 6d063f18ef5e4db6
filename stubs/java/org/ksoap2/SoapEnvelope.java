/*
 * Stand-in for kSOAP2 (ksoap2-android) org.ksoap2.SoapEnvelope: a SOAP 1.1 envelope holding the
 * outgoing body object and the parsed incoming body (a SoapObject, or a SoapFault).
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public Object bodyIn;
    public Object bodyOut;

    /** Only SOAP 1.1 (VER11) is written and read. */
    public SoapEnvelope(int version) {
    }

    /** Writes the whole envelope: Envelope, Body, then the body content. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.setPrefix("xsi", XSI);
        writer.setPrefix("xsd", XSD);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    public void writeBody(XmlSerializer writer) throws IOException {
    }

    /**
     * Reads Envelope and Body and hands the first element of the Body to parseBody. A Body holding
     * a soap Fault becomes a SoapFault in bodyIn.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                parseBody(parser);
            }
        }
    }

    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        skip(parser);
    }

    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
        }
    }
}
