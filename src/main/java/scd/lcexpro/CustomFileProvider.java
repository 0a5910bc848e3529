package scd.lcexpro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class CustomFileProvider extends FileProvider {

    public static Uri getUriFromFilePath(Context context, String filePath, Intent compatIntent) {
        Uri result;
        ApplicationInfo ai = context.getApplicationInfo();

        // Apps targeting Android N need to use the FileProvider class to share paths with external applications
        if (ai.targetSdkVersion < Build.VERSION_CODES.N || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Uri.parse("file://" + filePath);
        } else {
            if (compatIntent != null) {
                compatIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // The authority is the package name plus ".provider" and must match a FileProvider
            // entry declared in the manifest, or getUriForFile throws.
            result = getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
        }

        return result;
    }
}
