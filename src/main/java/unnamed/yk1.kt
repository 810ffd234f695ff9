package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Kotlin's Continuation, as the hand-written suspend lambdas name it. */
typealias oo = Continuation<Any?>

/** A coroutine's receiver scope. */
typealias hp = CoroutineScope

/** A flow body's receiver. */
typealias z20 = FlowCollector<Any?>

/** Kotlin's suspension marker (CoroutineSingletons, which Kotlin code cannot name). */
object ip {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/**
 * Base of the hand-written suspend lambdas: Kotlin's own SuspendLambda keeps its create and
 * invokeSuspend hooks internal, so Kotlin subclasses build on this one. [invokeSuspend] receives
 * the raw result (a value, or a failure that ox1.z rethrows) and returns a value or
 * [ip.COROUTINE_SUSPENDED]; a finished body resumes [completion]. A resumption is dispatched
 * to the context's dispatcher when it asks for that.
 */
abstract class yk1(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    open fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val dispatcher = context[ContinuationInterceptor] as? CoroutineDispatcher
        if (dispatcher != null && dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { resumeHere(result) })
        } else {
            resumeHere(result)
        }
    }

    private fun resumeHere(result: Result<Any?>) {
        val outcome = try {
            val raw = result.exceptionOrNull()?.let { ox1.createFailure(it) } ?: result.getOrNull()
            val value = invokeSuspend(raw)
            if (value === ip.COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        checkNotNull(completion) { "resumed without a completion" }.resumeWith(outcome)
    }
}
