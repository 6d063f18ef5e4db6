/*
 * Stand-in for kSOAP2 org.ksoap2.transport.HttpTransportSE: posts the envelope as a SOAP 1.1
 * request over HTTP (HttpURLConnection) and parses the reply into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        if (soapAction == null) {
            soapAction = "\"\"";
        } else if (!soapAction.startsWith("\"")) {
            soapAction = "\"" + soapAction + "\"";
        }
        byte[] request = createRequestData(envelope);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setFixedLengthStreamingMode(request.length);
        try {
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.flush();
            os.close();

            int status = connection.getResponseCode();
            InputStream is;
            if (status >= 400) {
                // A SOAP fault comes back with status 500 and a Fault body; other errors have
                // nothing to parse.
                is = connection.getErrorStream();
                byte[] body = readAll(is);
                if (status != 500 || body.length == 0) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                is = new ByteArrayInputStream(body);
            } else {
                is = connection.getInputStream();
            }
            parseResponse(envelope, is);
            is.close();
        } finally {
            connection.disconnect();
        }
    }

    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(new OutputStreamWriter(bos, "UTF-8"));
        serializer.startDocument("UTF-8", null);
        envelope.write(serializer);
        serializer.endDocument();
        serializer.flush();
        return bos.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);
        envelope.parse(parser);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is == null) {
            return bos.toByteArray();
        }
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }
}
