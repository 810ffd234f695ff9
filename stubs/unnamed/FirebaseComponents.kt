// Stands in for Firebase's component container (not served): the container a component factory
// reads its dependencies from, the qualified keys it reads them by, the executor qualifiers, and
// the provider/factory interfaces the app's merged component classes implement.
package unnamed

/** Gives the component registered under a key, or null. */
fun interface ComponentContainer {
    fun get(key: ComponentKey): Any?
}

/** A dependency's key: its qualifier annotation and its type. */
data class ComponentKey(val qualifier: Class<out Annotation>, val type: Class<*>)

/** Qualifies the blocking executor. */
@Retention(AnnotationRetention.RUNTIME)
annotation class BlockingExecutorKey

/** Qualifies the lightweight executor. */
@Retention(AnnotationRetention.RUNTIME)
annotation class LiteExecutorKey

/** A component that supplies a value and builds its executor-backed dependency from a container. */
interface ValueProvider<T> {
    fun resolveValue(): T
    fun provideExecutor(componentContainer: ComponentContainer): Any
}

/** The same pair of roles under the names ValueKind uses. */
interface ComponentRuntime {
    fun getValue(): Any
    fun getExecutor(componentContainer: ComponentContainer): Any
}
