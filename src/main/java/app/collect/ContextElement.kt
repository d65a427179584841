package app.collect

/** An element of a context; [ContextElements.DEFAULT] stands for none given. */
interface ContextElement

/** The well-known context elements. */
object ContextElements {
    /** The element used when no other is given. */
    val DEFAULT: ContextElement = object : ContextElement {}
}
