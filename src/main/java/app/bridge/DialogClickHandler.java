/*
 * Dialog button listener for RiderActivity whose payload depends on kind. Kind 0 carries a result
 * function and asks for fine and coarse location. Any other kind carries a package file and opens
 * the system installer for it through a content URI.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.sensor.Checks;

import com.dorvitro.rider.RiderActivity;

import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.Serializable;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final RiderActivity activity;
    /**
     * onClick casts this to Function1 for kind 0 and to File otherwise; a payload of the wrong
     * type fails with ClassCastException.
     */
    public final Object payload;

    public DialogClickHandler(RiderActivity activity, Serializable serializable, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = serializable;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                Function1 finish = (Function1) this.payload;
                Checks.checkNotNullParameter(activity, "this$0");
                Checks.checkNotNullParameter(finish, "$finish");
                // Installed before launching, so the activity-result handler passes the
                // any-granted outcome to this function.
                activity.locationCallback = finish;
                activity.locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                break;
            default:
                File file = (File) this.payload;
                Checks.checkNotNullParameter(activity, "this$0");
                Checks.checkNotNullParameter(file, "$f");
                // The authority is the package name plus .fileprovider; it must match a
                // FileProvider declared for this app whose paths cover the file, or getUriForFile
                // throws.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK lets the installer open in its own task, and the read grant lets it
                // open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                } catch (Throwable th) {
                    // No activity to install the package; ignored.
                }
                break;
        }
    }
}
