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

import org.a.a.h;
import org.a.a.i;
import org.a.a.k;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class StickerPackFetcher {
    PackageManager packageManager;
    Activity activity;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public ArrayList<StickerItem> fetchPacks(Activity context, String siteID,String siteIDZip,String siteIDStkData,String siteIDThumbnail,String siteMyWorks) {

        packageManager = context.getPackageManager();
        activity = context;
        ArrayList<StickerItem> stickerPacks = new ArrayList<StickerItem>();
        // Allows all operations on the calling thread, so the blocking network call below can run
        // from wherever this is called.
        if (Build.VERSION.SDK_INT >= 11) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        String NAMESPACE = AppConstants.serviceUrl;
        String METHOD_NAME = "GetAppsData";
        String SOAP_ACTION = "GetAppsData/GetAppsData";
        String dataToGive ="name";
        i Request = new i(METHOD_NAME, METHOD_NAME);
        k envelope = new k(
                110);
        // The six named properties are added in this order: UserId, Password, PackageId,
        // FolderName, CallActionName and TokenId.
        h pi1 = new h();
        pi1.a("UserId");
        pi1.b((Object) AppConstants.supportEmail);
        Request.a(pi1);
        h pi2 = new h();
        pi2.a("Password");
        pi2.b((Object) AppConstants.supportPassword);
        Request.a(pi2);
        h pi3 = new h();
        pi3.a("PackageId");
        pi3.b((Object) AppConstants.packageName);
        Request.a(pi3);
        h pi4 = new h();
        pi4.a("FolderName");
        pi4.b((Object) siteIDStkData);
        Request.a(pi4);

        h pi5 = new h();
        pi5.a("CallActionName");
        pi5.b((Object) dataToGive);
        Request.a(pi5);

        h pi6 = new h();
        pi6.a("TokenId");
        pi6.b((Object) siteID);
        Request.a(pi6);


        envelope.a(Request);
        envelope.q = true;

        org.a.b.b_2 httpTransport = new org.a.b.b_2(NAMESPACE);
        // Transport errors are only printed; the code goes on to read the envelope, and if no
        // response was set that read fails and the method returns an empty list.
        try {
            httpTransport.a(SOAP_ACTION, envelope);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        }
        try {
            try {
                i response = (i) envelope.a();
                String[] ds = new String[response.n_()];
                // Builds the sticker, zip, thumbnail and my-works URLs for each file name returned by the service.
                for (int i = 0; i < response.n_(); i++) {
                    ds[i] = response.a_(i).toString();
                    ds[i].substring(ds[i].lastIndexOf("/") + 1, ds[i].lastIndexOf("."));
                    ds[i] = response.a_(i).toString();
                    String title = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + siteIDStkData + "/" + ds[i];
                    // Each file name must contain '_', or lastIndexOf gives -1 and substring
                    // throws, making the whole result empty. For "pack_cat.png" the pack base is
                    // "pack", the zip "pack.zip" and the my-works file "pack_myworks.zip".
                    String zipFileName = ds[i].substring(0, ds[i].lastIndexOf("_")) + ".zip";
                    String zipUrl = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + siteIDZip + "/" + zipFileName;
                    String zipFileNameTemp = ds[i].substring(0, ds[i].lastIndexOf("_"));
                    // The thumbnail URL ends in the pack base with no extension.
                    String thumbnail = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + siteIDThumbnail + "/" + zipFileNameTemp;

                    String zipMyWorks = ds[i].substring(0, ds[i].lastIndexOf("_")) + "_myworks.zip";
                    String myWorks = AppConstants.baseUrl + AppConstants.packagePath + siteID + "/" + siteMyWorks + "/" + zipMyWorks;

                    StickerItem stickerItem = new StickerItem(title, zipUrl, thumbnail, zipFileNameTemp, myWorks);
                    stickerPacks.add(stickerItem);
                }

            } catch (org.a.c_2 e) {
                // On this response error any packs already added are dropped and an empty list is
                // returned.
                stickerPacks = new ArrayList<StickerItem>();
            }
        } catch (NullPointerException e1) {
            Log.e("main", "null pointer " + e1);
            return new ArrayList<StickerItem>();
        } catch (Exception e) {
            return new ArrayList<StickerItem>();
        }


        return stickerPacks;
    }

}
