package unnamed

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps a view's own padding and adds the system-bar insets to it; kind picks the sides:
 * 0 all sides (the preloader's content), 1 left, top and right (the no-internet header).
 */
class PaddingInsetsListener(
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
    private val kind: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        when (kind) {
            0 -> v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            else -> v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom)
        }
        return insets
    }
}
