package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * A helper of two roles. As an insets listener (no-arg form, the update screen's root) it pads
 * the view by the system bars and passes the insets on. {@link #raise} reports a view a binding
 * misses.
 */
public final class ErrorThrower implements OnApplyWindowInsetsListener {

    /** Throws as view binding does when a layout lacks a required view. */
    public static void raise(String message) {
        throw new NullPointerException(message);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
