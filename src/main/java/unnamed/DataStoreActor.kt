package unnamed

import kotlinx.coroutines.ensureActive

// Consumes queued messages one at a time until no pending messages remain.
suspend fun runNotificationWorker(worker: SimpleActor) {
    check(worker.pendingCount.get() > 0)
    do {
        worker.scope.ensureActive()
        worker.consumer(worker.queue.receive())
    } while (worker.pendingCount.decrementAndGet() != 0)
}

suspend fun handleNotificationEvent(machine: StateMachine, event: Event) {
    if (event is ActiveEvent) {
        val state = machine.stateFlow.value
        if (state is TerminalState) {
            // Nothing to do.
        } else if (state is PassiveState) {
            if (state === event.target) {
                machine.processActive()
            }
        } else if (state == EmptyState) {
            machine.processActive()
        } else if (state is FinalState) {
            error("Can't read in final state.")
        }
    } else if (event is PassiveEvent) {
        machine.processPassive(event)
    }
}
