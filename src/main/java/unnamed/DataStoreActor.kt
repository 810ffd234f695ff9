/*
 * Drains an actor's queue and dispatches store events, rereading data only from an empty state or
 * from the exact failure a read event targets.
 */
package unnamed

import kotlinx.coroutines.ensureActive

// Consumes queued messages one at a time until no pending messages remain.
suspend fun runActorWorker(worker: SimpleActor) {
    // The loop stops when the decremented count reaches zero, so it must start positive.
    check(worker.pendingCount.get() > 0)
    do {
        worker.scope.ensureActive()
        worker.consumer(worker.queue.receive())
    } while (worker.pendingCount.decrementAndGet() != 0)
}

suspend fun handleStoreEvent(machine: StateMachine, event: Event) {
    if (event is ReadEvent) {
        val state = machine.stateFlow.value
        if (state is DataState) {
            // Nothing to do.
        } else if (state is ReadExceptionState) {
            // Reference identity, so a read aimed at an earlier failure is ignored.
            if (state === event.target) {
                machine.readData()
            }
        } else if (state == EmptyState) {
            machine.readData()
        } else if (state is FinalState) {
            error("Can't read in final state.")
        }
    } else if (event is UpdateEvent) {
        machine.handleUpdate(event)
    }
}
