/*
 * Sends text, an image or a file to another app through an ACTION_SEND intent. The public methods
 * fix the target package and activity and hand off to shareMsg or shareFile. Those first check
 * that the package is installed, and if not they show a short toast and stop. Images and files
 * travel as FileProvider content URIs with a read grant; with an empty package name a system
 * chooser is shown instead of an explicit component. Activities start with FLAG_ACTIVITY_NEW_TASK
 * so a non-Activity context can launch them.
 */
package com.jalrator.rfidlib.comm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareData {
    /**
     * Used for the toast, package lookup, cache directory, URI creation and starting the activity.
     */
    private final Context mContext;

    public ShareData(Context context) {
        this.mContext = context;
    }


    /**
     * msgType values for shareMsg; each picks the intent's MIME type.
     */
    private static final int SHARED_TEXT = 0;
    private static final int SHARED_DRAWABLE = 1;
    private static final int SHARED_FILE = 2;

    public void shareQQFriend(String title, String content, int msgType, Bitmap bitmap) {
        shareMsg("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", "QQ", title, content, msgType, bitmap);
    }

    public void shareQQFriendFile(String title, File file) {
        shareFile("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", "QQ", title, file);
    }

    /**
     * 分享到微信好友
     * @param title
     * @param content
     */
    public void shareWeChatFriend(String title, String content, int msgType, Bitmap bitmap) {
        shareMsg("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "微信", title, content, msgType, bitmap);
    }

    public void shareWeChatFile(String title, File file) {
        shareFile("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "微信", title, file);
    }


    /**
     * 分享到微信朋友圈
     * @param title
     * @param content
     */
    public void shareWeChatFriendCircle(String title, String content,
                                        Bitmap bitmap) {
        // Always sent as an image, whatever content holds.
        shareMsg("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "微信", title, content, SHARED_DRAWABLE, bitmap);
    }

    // 分享消息
    private void shareMsg(String packageName, String packageUI, String appName, String title, String content, // 分享内容
                          int msgType, // 分享类型
                          Bitmap bitmap // 分享图片
    ) {

        // An empty package name skips the installed check and leads to the chooser below.
        if (!packageName.isEmpty() && !isAvailable(mContext, packageName)) {
            Toast.makeText(mContext, "请先安装" + appName, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        // A msgType outside 0 to 2 leaves the MIME type unset.
        switch (msgType) {
            case SHARED_TEXT: // 纯文本
                intent.setType("text/plain");// 分享的数据类型
                break;
            case SHARED_DRAWABLE: // 分享图片
                intent.setType("image/*");
                if (bitmap != null) {
                    // The image goes as a file the receiver may read, as shareFile sends files.
                    File image = new File(mContext.getCacheDir(), "share.png");
                    try (FileOutputStream out = new FileOutputStream(image)) {
                        // Every image share overwrites the same cache file "share.png"; PNG is
                        // lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // getUriForFile maps the cache path to a content URI under the
                    // SDK.RFID_FILE_PROVIDER authority, and the flag below lets the receiver open
                    // it.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, SDK.RFID_FILE_PROVIDER, image));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                break;

            case SHARED_FILE:
                intent.setType("application/octet-stream");
                break;
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, title);// 分享的主题
        intent.putExtra(Intent.EXTRA_TEXT, content);// 分享的内容

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!packageName.isEmpty()) {
            // setComponent sends the intent straight to that activity, bypassing any chooser.
            intent.setComponent(new ComponentName(packageName, packageUI));
            mContext.startActivity(intent);
        } else {
            mContext.startActivity(Intent.createChooser(intent, title));
        }
    }


    /**
     * Scans every installed package and compares names ignoring case; returns false when none
     * match.
     */
    private boolean isAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }


    /**
     * 分享文件
     * @param title
     * @param file
     */
    private void shareFile(String packageName, String packageUI, String appName, String title,
                          File file) {

        if (!packageName.isEmpty() && !isAvailable(mContext, packageName)) {
            Toast.makeText(mContext, "请先安装" + appName, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri ;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(mContext, SDK.RFID_FILE_PROVIDER, file);
        }else {
            uri = Uri.fromFile(file);
        }


        // Generic binary type, so any receiver that accepts files is offered, whatever the file's
        // real format.
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);// 分享的主题
        intent.putExtra(Intent.EXTRA_TEXT, "...");// 分享的内容
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!packageName.isEmpty()) {
            intent.setComponent(new ComponentName(packageName, packageUI));
            mContext.startActivity(intent);
        } else {
            mContext.startActivity(Intent.createChooser(intent, title));
        }
    }


}
