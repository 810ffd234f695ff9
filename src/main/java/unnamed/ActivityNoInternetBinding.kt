package unnamed

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/** View binding of activity_no_internet: the views the preloader works with. */
class ActivityNoInternetBinding(
    @JvmField val btnClose: ImageView,
    @JvmField val btnSkip: LinearLayout,
    @JvmField val btnUpdate: TextView,
    @JvmField val header: FrameLayout,
    @JvmField val root: ConstraintLayout,
    @JvmField val support: LinearLayout
)
