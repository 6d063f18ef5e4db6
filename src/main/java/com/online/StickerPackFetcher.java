/*
 * Asks a SOAP web service for the sticker pack file names and turns each one into a StickerItem
 * holding thumbnail, zip, preview and "my works" URLs. fetchPacks relaxes the StrictMode thread
 * policy so the blocking HTTP call can run on the calling thread. It builds a GetAppsData request
 * from AppConstants values and the caller's thumbnail folder and token, then reads the response's
 * properties in order. Transport errors are only printed, and reading then goes ahead. A SOAP
 * fault or any exception while reading yields an empty list instead of a thrown error.
 */
package com.online;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class StickerPackFetcher {
    PackageManager packageManager;
    Activity activity;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public ArrayList<StickerItem> fetchPacks(Activity context, String siteID,String zipFolder,String thumbFolder,String contentFolder,String workFolder) {

        packageManager = context.getPackageManager();
        activity = context;
        ArrayList<StickerItem> stickerPacks = new ArrayList<StickerItem>();
        // From Honeycomb on, permitAll lifts StrictMode's block on network access from the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        String METHOD_NAME = "GetAppsData";
        String SOAP_ACTION = "GetAppsData/GetAppsData";
        // Sent as CallActionName to say what the service should return.
        String dataToGive ="name";
        // The method name serves as both the namespace and the element name.
        SoapObject Request = new SoapObject(METHOD_NAME, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Account, password and package id come from AppConstants, and the folder and token come
        // from the caller.
        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("UserId");
        pi1.setValue(AppConstants.supportEmail);
        Request.addProperty(pi1);
        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("Password");
        pi2.setValue(AppConstants.supportPassword);
        Request.addProperty(pi2);
        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("PackageId");
        pi3.setValue(AppConstants.packageName);
        Request.addProperty(pi3);
        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("FolderName");
        // Only thumbFolder goes to the service; the other folder arguments are used only to build
        // URLs.
        pi4.setValue(thumbFolder);
        Request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName("CallActionName");
        pi5.setValue(dataToGive);
        Request.addProperty(pi5);

        PropertyInfo pi6 = new PropertyInfo();
        pi6.setName("TokenId");
        pi6.setValue(siteID);
        Request.addProperty(pi6);


        envelope.setOutputSoapObject(Request);
        // Turns on ksoap2's .NET compatibility mode for encoding the request.
        envelope.dotNet = true;

        HttpTransportSE httpTransport = new HttpTransportSE(AppConstants.serviceUrl);
        try {
            // A failure here is only printed, and the code below still reads the envelope; its
            // catch blocks turn a missing or unexpected response into an empty list.
            httpTransport.call(SOAP_ACTION, envelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        }
        try {
            try {
                // Assumes the response is an object whose properties are file names; a failed cast
                // reaches the general catch.
                SoapObject response = (SoapObject) envelope.getResponse();
                String[] fileNames = new String[response.getPropertyCount()];
                // Builds the image, zip, preview and my-works URLs for each file name returned by the service.
                for (int i = 0; i < response.getPropertyCount(); i++) {
                    fileNames[i] = response.getProperty(i).toString();
                    fileNames[i].substring(fileNames[i].lastIndexOf("/") + 1, fileNames[i].lastIndexOf("."));
                    fileNames[i] = response.getProperty(i).toString();
                    String imageUrl = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + thumbFolder + "/" + fileNames[i];
                    // For "cats_thumb.png" this gives "cats.zip", the folder "cats" and
                    // "cats_myworks.zip". A name without '_' makes lastIndexOf return -1, so
                    // substring throws and the whole result becomes empty.
                    String zipFileName = fileNames[i].substring(0, fileNames[i].lastIndexOf("_")) + ".zip";
                    String zipUrl = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + zipFolder + "/" + zipFileName;
                    String folderName = fileNames[i].substring(0, fileNames[i].lastIndexOf("_"));
                    // The preview URL ends in the pack base with no extension.
                    String previewUrl = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + contentFolder + "/" + folderName;

                    String zipMyWorks = fileNames[i].substring(0, fileNames[i].lastIndexOf("_")) + "_myworks.zip";
                    String myWorks = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + workFolder + "/" + zipMyWorks;

                    StickerItem stickerItem = new StickerItem(imageUrl, zipUrl, previewUrl, folderName, myWorks);
                    stickerPacks.add(stickerItem);
                }

            } catch (SoapFault e) {
                // A fault discards any packs already built.
                stickerPacks = new ArrayList<StickerItem>();
            }
        } catch (NullPointerException e) {
            // Returns a fresh empty list so callers never get null.
            Log.e("main", "null pointer " + e);
            return new ArrayList<StickerItem>();
        } catch (Exception e) {
            return new ArrayList<StickerItem>();
        }


        return stickerPacks;
    }

}
