package unnamed

/** What the preloader does with the update settings. */
sealed class UpdateDecision

/** Go on to the launch URL. */
object Proceed : UpdateDecision()

/** Open the update screen; [force] hides the way around it. */
data class ShowUpdate(@JvmField val force: Boolean) : UpdateDecision()

/** Stop the app. */
object Blocked : UpdateDecision()
