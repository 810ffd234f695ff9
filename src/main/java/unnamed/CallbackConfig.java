package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Activity-result contracts; kind picks one.
 * 0 = request one runtime permission (input: the permission, default POST_NOTIFICATIONS;
 *     result: Boolean granted).
 */
public final class CallbackConfig {

    private final int kind;

    public CallbackConfig(int kind) {
        this.kind = kind;
    }

    public Intent createIntent(Context context, Object input) {
        String permission = input != null ? (String) input : Manifest.permission.POST_NOTIFICATIONS;
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{permission});
    }

    public Object parseResult(int resultCode, Intent intent) {
        if (intent == null || resultCode != android.app.Activity.RESULT_OK) return Boolean.FALSE;
        int[] results = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        return results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    }
}
