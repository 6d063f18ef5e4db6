/*
 * Offers images to chat and social apps: builds the share targets that are installed, adds them as
 * menu items, and sends an ACTION_SEND intent with a FileProvider content URI to the chosen
 * package. The target list is built once and kept in a static cache. findTarget reads that cache,
 * so loadTargets (directly or through addShareMenuItems) must run before it. An "Other Apps" entry
 * always closes the list and hands the image to a general share path instead of one package.
 */
package com.elrivik.wasticker.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExceptionReporter;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import java.io.File;
import java.util.ArrayList;

public class StickerShareHelper {

    /**
     * Filled on the first loadTargets call and never rebuilt, so apps installed later do not
     * appear while this process lives.
     */
    private static ArrayList<ShareTarget> targets;

    /**
     * A missing or empty preference falls back to the default message with the app's package name
     * appended.
     */
    public static String getShareMessageToAppend(Context context) {
        String msg = Utils.getStringPreference(context, "SHARE_MESSAGE_TO_APPEND", null);
        if (TextUtils.isEmpty(msg)) {
            msg = context.getString(R.string.defaultShareMessageToAppend) + context.getPackageName();
        }
        return msg;
    }

    /**
     * Each item's id is the target id, so a selected MenuItem's id can be passed to findTarget.
     * In-group targets pass Menu.FLAG_APPEND_TO_GROUP as the group argument; others pass
     * Menu.NONE.
     */
    public static void addShareMenuItems(
            final Context context,
            final Menu menu) {
        ArrayList<ShareTarget> targets = loadTargets(context);
        for (ShareTarget share : targets) {
            MenuItem item;
            if (share.inGroup) {
                item = menu.add(Menu.FLAG_APPEND_TO_GROUP, share.id, Menu.NONE, share.label);
            } else {
                item = menu.add(Menu.NONE, share.id, Menu.NONE, share.label);
            }
            item.setIcon(share.iconRes);
        }
    }

    /**
     * Linear search of the cached list. Returns null when no target has the id.
     */
    public static ShareTarget findTarget(int id) {
        for (ShareTarget share : targets) {
            if (share.id == id) {
                return share;
            }
        }
        return null;
    }

    /**
     * The file is exposed through the FileProvider authority "<packageId>.provider", which must
     * match the provider declared in the manifest. Any failure is reported, not thrown: a path
     * outside the provider's configured roots, or a target package that is not installed. The
     * intent is sent only to packName, with the MIME type set to GIF or JPEG from the file name.
     */
    public static void shareImageToApp(Context context, String packName, String url, String extraText, boolean openNewTask) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(context, AppConfig.packageId + ".provider", new File(url));
            logDebug("New uri : " + uri);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            if (!TextUtils.isEmpty(extraText)) {
                // The same text goes into both the message body and the subject, because apps read
                // one or the other.
                share.putExtra(Intent.EXTRA_TEXT, extraText);
                share.putExtra(Intent.EXTRA_SUBJECT, extraText);
            }
            share.setType(FileIconLoader.isGif(url) ? "image/gif" : "image/jpeg");
            share.setPackage(packName);
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (openNewTask) {
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                // Without the read grant, the receiving app cannot open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            context.startActivity(share);
        } catch (Exception e) {
            ExceptionReporter.logException(context, e, "Error in openExternalAppForSharingImage :- " + openNewTask + " - " + packName);
        }
    }

    public static void logDebug(String s) {
        Utils.logEvent("SimpleShareMenuFactory", s);
    }


    /**
     * Returns the cache if it exists. Otherwise it keeps only the candidate apps that are
     * installed, in the listed order, then appends the "Other Apps" entry. The result always holds
     * at least that one entry.
     */
    public static ArrayList<ShareTarget> loadTargets(Context context) {
        if (targets != null) {
            return targets;
        }
        ArrayList<ShareTarget> shareTargets = new ArrayList<>();
        shareTargets.add(new ShareTarget(1001, "WhatsApp", "com.whatsapp", R.drawable.ic_share_whatsapp, 0));
        shareTargets.add(new ShareTarget(1002, "Messenger", "com.facebook.orca", R.drawable.ic_share_facebook, 3));
        shareTargets.add(new ShareTarget(1003, "Hike", "com.bsb.hike", R.drawable.ic_share_hike, 1));
        shareTargets.add(new ShareTarget(1004, "Gmail", "com.google.android.gm", R.drawable.ic_share_gmail, 1));
        shareTargets.add(new ShareTarget(1005, "Hangouts", "com.google.android.talk", R.drawable.ic_share_hangouts, 1));
        shareTargets.add(new ShareTarget(1006, "WeChat", "com.tencent.mm", R.drawable.ic_share_wechat, 1));
        shareTargets.add(new ShareTarget(1007, "Skype", "com.skype.raider", R.drawable.ic_share_skype, 1));
        shareTargets.add(new ShareTarget(1009, "Imo", "com.imo.android.imoim", R.drawable.ic_share_imo, 1));
        shareTargets.add(new ShareTarget(10010, "Kik", "kik.android", R.drawable.ic_share_kik, 1));
        shareTargets.add(new ShareTarget(10011, "Soma", "com.instanza.baba", R.drawable.ic_share_soma, 1));

        shareTargets.add(new ShareTarget(10012, "Line", "jp.naver.line.android", R.drawable.ic_share_line, 1));
        shareTargets.add(new ShareTarget(10013, "BBM", "com.bbm", R.drawable.ic_share_bbm, 1));
        shareTargets.add(new ShareTarget(10014, "Viber", "com.viber.voip", R.drawable.ic_share_viber, 1));
        shareTargets.add(new ShareTarget(10015, "Facebook", "com.facebook.katana", R.drawable.ic_share_facebook, 3));
        shareTargets.add(new ShareTarget(10016, "Facebook Lite", "com.facebook.lite", R.drawable.ic_share_facebook, 3));
        shareTargets.add(new ShareTarget(10017, "Twitter", "com.twitter.android", R.drawable.ic_twitter, 1));

        targets = new ArrayList<>();
        for (ShareTarget shareT : shareTargets) {
            if (Utils.isPackageInstalled(context, shareT.packageName)) {
                targets.add(shareT);
            }
        }
        // Added whether or not any app matched. It is the only entry built with inGroup true, and
        // its package string is the marker that share() checks.
        targets.add(new ShareTarget(4005,
                "Other Apps",
                "com.whatstools.showOtherApps",
                R.drawable.ic_google_play,
                2, true));
        return targets;
    }


    /**
     * One share destination: the menu id, the label, the package to target and the icon resource.
     */
    public static class ShareTarget {

        public final int id;

        public final int category;

        public final int iconRes;

        public String packageName;

        public String label;

        /**
         * Decides both where the item goes in the menu and whether share() uses the generic path
         * or a direct send.
         */
        public boolean inGroup;

        public ShareTarget(
                int id, String label,
                String packageName,
                int iconRes,
                int category) {
            this.id = id;
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
            this.inGroup = false;
            this.category = category;
        }

        public ShareTarget(
                int id, String label,
                String packageName,
                int iconRes,
                int category,
                boolean inGroup) {
            this.id = id;
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
            this.inGroup = inGroup;
            this.category = category;
        }

        /**
         * An in-group target acts only when its package is the "Other Apps" marker. That path
         * calls Utils.shareImage and drops extraText. Any other in-group target does nothing.
         * Targets outside the group send straight to their package.
         */
        public void share(Context context, String path, String extraText, boolean openNewTask) {
            if (inGroup) {
                if (packageName.equals("com.whatstools.showOtherApps")) {
                    Utils.shareImage(context, path, "Share Image", openNewTask, false);
                }
            } else {
                shareWithApp(context, path, extraText, openNewTask);
            }
        }

        public void shareWithApp(Context context, String url, String shareText, boolean openNewTask) {
            shareImageToApp(context, packageName, url, shareText, openNewTask);
        }

        /**
         * Example: "1001 => WhatsApp ,, com.whatsapp".
         */
        @Override
        public String toString() {
            return id + " => " + label + " ,, " + packageName;
        }
    }
}
