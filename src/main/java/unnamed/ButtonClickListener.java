package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.talvovex.app.views.UpdateActivity;

/**
 * The update screen's secondary buttons; variant picks the button.
 * 0 = Telegram and 1 = Chat: open the support link from the settings file.
 * 2 = Skip and 3 = Close: answer the preloader with RESULT_CANCELED (it records the skip) and finish.
 */
public final class ButtonClickListener implements View.OnClickListener {

    private final UpdateActivity activity;
    private final byte variant;

    public ButtonClickListener(UpdateActivity activity, byte variant) {
        this.activity = activity;
        this.variant = variant;
    }

    @Override
    public void onClick(View v) {
        switch (variant) {
            case 0:
                openLink(FileNameUtils.getConfig(activity).telegramUrl);
                return;
            case 1:
                openLink(FileNameUtils.getConfig(activity).chatUrl);
                return;
            case 2:
            case 3:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            default:
                throw new IllegalStateException("ButtonClickListener variant " + variant);
        }
    }

    private void openLink(String url) {
        if (url == null || url.trim().isEmpty()) {
            Log.w("UpdateActivity", "support link not configured");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e("UpdateActivity", "no app for support link " + url, e);
        }
    }
}
