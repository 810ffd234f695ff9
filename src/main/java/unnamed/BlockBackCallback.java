package unnamed;

import android.util.Log;

/** Consumes Back so that a forced update screen cannot be left with it. */
public final class BlockBackCallback extends OnBackPressedCallback {

    public BlockBackCallback(boolean enabled) {
        super(enabled);
    }

    @Override
    public void handleOnBackPressed() {
        Log.d("UpdateActivity", "Back ignored: update is required");
    }
}
