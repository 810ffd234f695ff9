package unnamed

/** View binding of activity_pre_loader; [content] is its root ConstraintLayout. */
class TaggedHolder(@JvmField val content: Any, @JvmField val kind: Byte)
