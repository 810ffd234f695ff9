package unnamed

import androidx.constraintlayout.widget.ConstraintLayout

/** View binding of activity_pre_loader; [content] is its root ConstraintLayout. */
class ActivityPreLoaderBinding(@JvmField val content: ConstraintLayout, @JvmField val kind: Byte)
