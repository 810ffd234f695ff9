/*
 * Packs seven suspend bodies into one two-argument coroutine lambda, and the variant byte picks
 * which body runs. A caller builds a template instance that holds a captured value, plus a target
 * for variants 3 and 4. Each invoke calls create to make a fresh instance bound to the receiver
 * and continuation, then runs that instance's invokeSuspend with Unit. The bodies cover several
 * jobs: handing a connection's statement preparer to a callback, tying a lifecycle scope to its
 * lifecycle, probing an APK URL over HTTP, starting a remote config fetch chain, running a block
 * while blocking the thread, and comparing two states by identity. Instances share nothing beyond
 * the values create copies across.
 */
package unnamed;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.talvovex.app.views.PreLoaderActivity;

import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class UpdateCheckTask extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Selects the body. 0 and 1 pass a statement preparer to a Function1, 2 binds a lifecycle
     * scope, 3 probes an APK URL, 4 starts a config fetch, 5 runs a Function2 while blocking, and
     * 6 compares states.
     */
    public final byte variant;


    /**
     * The per-variant value, set at construction and carried over by create: a Function1 for 0 and
     * 1, a LifecycleCoroutineScopeImpl for 2, an ApkRequest for 3, a PreLoaderActivity for 4, a
     * Function2 for 5 and a State for 6.
     */
    public final Object captured;

    /**
     * Not final because create assigns the receiver here after construction, for every variant
     * except 3 and 4. For those two it holds the PreLoaderActivity or RemoteConfigClient given to
     * the four-argument constructor.
     */
    public Object target;


    /**
     * Arity 2 matches Function2. Used by variants 3 and 4, whose target is fixed up front rather
     * than taken from the receiver.
     */
    public UpdateCheckTask(Object target, Object captured, Continuation continuation, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.target = target;
        this.captured = captured;
    }

    /**
     * Leaves target null; create fills it with the receiver right after calling this.
     */
    public UpdateCheckTask(Object captured, Continuation continuation, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.captured = captured;
    }

    /**
     * Like the two-argument form but with a Function1 as the captured value; used by variants 0
     * and 1.
     */
    public UpdateCheckTask(Continuation continuation, Function1 function, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.captured = function;
    }


    @Override
    public final Continuation create(Object receiver, Continuation continuation) {
        byte kind = this.variant;
        Object capturedValue = this.captured;
        switch (kind) {
            case 0:
                UpdateCheckTask functionTask = new UpdateCheckTask(continuation, (Function1) capturedValue, (byte) 0);
                functionTask.target = receiver;
                return functionTask;
            case 1:
                UpdateCheckTask suspendTask = new UpdateCheckTask(continuation, (Function1) capturedValue, (byte) 1);
                suspendTask.target = receiver;
                return suspendTask;
            case 2:
                UpdateCheckTask lifecycleTask = new UpdateCheckTask((LifecycleCoroutineScopeImpl) capturedValue, continuation, (byte) 2);
                lifecycleTask.target = receiver;
                return lifecycleTask;
            case 3:
                return new UpdateCheckTask((PreLoaderActivity) this.target, (ApkRequest) capturedValue, continuation, (byte) 3);
            case 4:
                return new UpdateCheckTask((RemoteConfigClient) this.target, (PreLoaderActivity) capturedValue, continuation, (byte) 4);
            case 5:
                UpdateCheckTask blockTask = new UpdateCheckTask((Function2) capturedValue, continuation, (byte) 5);
                blockTask.target = receiver;
                return blockTask;
            // Any variant above 5 is rebuilt as 6, the state-comparison body.
            default:
                UpdateCheckTask stateTask = new UpdateCheckTask((State) capturedValue, continuation, (byte) 6);
                stateTask.target = receiver;
                return stateTask;
        }
    }


    @Override
    public final Object invoke(Object receiver, Object continuation) {
        switch (this.variant) {

            case 0:
                UpdateCheckTask holderTask = (UpdateCheckTask) create((PooledConnection) receiver, (Continuation) continuation);
                return holderTask.invokeSuspend(Unit.INSTANCE);
            case 1:
                UpdateCheckTask suspendTask = (UpdateCheckTask) create((PooledConnection) receiver, (Continuation) continuation);
                return suspendTask.invokeSuspend(Unit.INSTANCE);
            case 2:
                UpdateCheckTask lifecycleTask = (UpdateCheckTask) create((CoroutineScope) receiver, (Continuation) continuation);
                return lifecycleTask.invokeSuspend(Unit.INSTANCE);
            case 3:
                UpdateCheckTask probeTask = (UpdateCheckTask) create((CoroutineScope) receiver, (Continuation) continuation);
                return probeTask.invokeSuspend(Unit.INSTANCE);
            case 4:
                UpdateCheckTask configTask = (UpdateCheckTask) create((CoroutineScope) receiver, (Continuation) continuation);
                return configTask.invokeSuspend(Unit.INSTANCE);
            case 5:
                UpdateCheckTask blockingTask = (UpdateCheckTask) create((CoroutineScope) receiver, (Continuation) continuation);
                return blockingTask.invokeSuspend(Unit.INSTANCE);
            default:
                UpdateCheckTask stateTask = (UpdateCheckTask) create((State) receiver, (Continuation) continuation);
                return stateTask.invokeSuspend(Unit.INSTANCE);
        }
    }


    @Override
    public final Object invokeSuspend(Object result) {
        byte kind = this.variant;
        boolean matched = false;
        Object capturedValue = this.captured;
        switch (kind) {
            case 0:
                // Rethrows if the resumed result is a failure; the Unit passed by invoke returns
                // normally.
                ResultKt.throwOnFailure(result);
                PooledConnection holder = (PooledConnection) this.target;
                // getClass() throws NullPointerException for a null holder before the cast to
                // PooledConnectionImpl.
                holder.getClass();
                // The holder must be a PooledConnectionImpl or the cast throws ClassCastException.
                // The callback's return value becomes this body's result.
                StatementPreparer preparer = ((PooledConnectionImpl) holder).getPreparer();
                return ((Function1) capturedValue).invoke(preparer);
            case 1:
                // Same steps as variant 0; only the variant byte differs.
                ResultKt.throwOnFailure(result);
                PooledConnection suspendHolder = (PooledConnection) this.target;
                suspendHolder.getClass();
                StatementPreparer suspendPreparer = ((PooledConnectionImpl) suspendHolder).getPreparer();
                return ((Function1) capturedValue).invoke(suspendPreparer);
            case 2:
                ResultKt.throwOnFailure(result);
                CoroutineScope lifecycleScope = (CoroutineScope) this.target;
                LifecycleCoroutineScopeImpl lifecycleCoroutineScopeImpl = (LifecycleCoroutineScopeImpl) capturedValue;
                Lifecycle lifecycle = lifecycleCoroutineScopeImpl.getLifecycle$lifecycle_common();
                // Lifecycle.State orders DESTROYED below INITIALIZED, so only a destroyed
                // lifecycle fails this test. In that case the observer is never added and the
                // scope's job is cancelled with no cause.
                if (lifecycle.getCurrentState().compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(lifecycleCoroutineScopeImpl);
                } else {
                    JobKt.cancel(lifecycleScope.getCoroutineContext(), null);
                }
                return Unit.INSTANCE;
            case 3:
                // Probes the APK URL with HEAD, falling back to a one-byte ranged GET.
                ResultKt.throwOnFailure(result);
                kotlin.Lazy httpClientLazy = ((PreLoaderActivity) this.target).getHttpClientLazy();
                String url = ((ApkRequest) capturedValue).apkUrl;
                Request.Builder headBuilder = new Request.Builder();
                headBuilder.url(url);
                headBuilder.head();
                Request headRequest = headBuilder.build();
                // A 2xx HEAD returns true without a GET. Any exception, or a 405 or 501, falls
                // through to the ranged GET. Example: HEAD 405 followed by a GET answering 206
                // gives true.
                probe:
                {
                    Object headOutcome;
                    head:
                    {
                        Throwable headError;
                        headCall:
                        {
                            Response headResponse;
                            try {
                                // The client is fetched from the activity's lazy inside the try,
                                // so a failure to build it is caught and logged like a failed
                                // call.
                                OkHttpClient client = (OkHttpClient) httpClientLazy.getValue();
                                headResponse = client.newCall(headRequest).execute();
                            } catch (Throwable error) {
                                headError = error;
                                break headCall;
                            }
                            int status;
                            boolean success;
                            try {
                                status = headResponse.code();
                                success = 200 <= status && status < 300;
                            } catch (Throwable error) {
                                try {
                                    // If reading the status throws, the response is closed with
                                    // that error attached, and whichever throwable surfaces is
                                    // kept as the HEAD failure.
                                    CloseableKt.closeFinally(headResponse, error);
                                    headError = error;
                                } catch (Throwable closeError) {
                                    headError = closeError;
                                }
                                break headCall;
                            }
                            try {
                                if (success) {
                                    headResponse.close();
                                    matched = true;
                                    break probe;
                                }
                                // Only 405 (method not allowed) and 501 (not implemented) retry
                                // with GET. Any other status, such as 404, ends the probe at once
                                // with false.
                                if (status != 405 && status != 501) {
                                    headResponse.close();
                                    break probe;
                                }
                                headResponse.close();
                                // Unit marks a clean fall-through, so nothing is logged before the
                                // GET.
                                headOutcome = Unit.INSTANCE;
                                break head;
                            } catch (Throwable error) {
                                headError = error;
                            }
                        }
                        // Reached only by a break out of headCall; wrapping the error lets the
                        // check below tell it apart from Unit.
                        headOutcome = new Result.Failure(headError);
                    }
                    // Only the HEAD failure is logged here; the GET is tried either way.
                    Throwable headFailure = headOutcome instanceof Result.Failure ? ((Result.Failure) headOutcome).exception : null;
                    if (headFailure != null) {
                        Log.w("PreLoaderActivity", "HEAD apk check failed for '" + url + "': " + headFailure.getMessage());
                    }
                    Request.Builder getBuilder = new Request.Builder();
                    getBuilder.url(url);
                    getBuilder.get();
                    // Asks for only the first byte, so a server that honours ranges answers 206
                    // without sending the whole file.
                    getBuilder.header("Range", "bytes=0-0");
                    Request getRequest = getBuilder.build();
                    Object getOutcome;
                    get:
                    {
                        Throwable getError;
                        getCall:
                        {
                            Response getResponse;
                            try {
                                OkHttpClient client = (OkHttpClient) httpClientLazy.getValue();
                                getResponse = client.newCall(getRequest).execute();
                            } catch (Throwable error) {
                                getError = error;
                                break getCall;
                            }
                            int status;
                            boolean success;
                            try {
                                status = getResponse.code();
                                success = 200 <= status && status < 300;
                            } catch (Throwable error) {
                                try {
                                    CloseableKt.closeFinally(getResponse, error);
                                    getError = error;
                                } catch (Throwable closeError) {
                                    getError = closeError;
                                }
                                break getCall;
                            }
                            try {
                                // 206 is the expected answer to the one-byte range, but a server
                                // that ignores Range and answers 200 also counts. The body is
                                // never read, only closed.
                                if (success || status == 206) {
                                    matched = true;
                                }
                                getResponse.close();
                                getOutcome = matched;
                                break get;
                            } catch (Throwable error) {
                                getError = error;
                            }
                        }
                        getOutcome = new Result.Failure(getError);
                    }
                    Throwable getFailure = getOutcome instanceof Result.Failure ? ((Result.Failure) getOutcome).exception : null;
                    if (getFailure != null) {
                        Log.w("PreLoaderActivity", "GET apk check failed for '" + url + "': " + getFailure.getMessage());
                    }
                    // A failed GET yields false; otherwise getOutcome already holds the boxed
                    // match flag.
                    matched = (Boolean) (getOutcome instanceof Result.Failure ? Boolean.FALSE : getOutcome);
                }
                // True from a 2xx HEAD or an accepted GET; false after a rejected HEAD, a rejected
                // GET or an exception.
                return Boolean.valueOf(matched);
            case 4:
                ResultKt.throwOnFailure(result);
                RemoteConfigClient remoteConfigClient = (RemoteConfigClient) this.target;
                FetchHandler fetchHandler = remoteConfigClient.fetchHandler;
                MetadataClient metadataClient = fetchHandler.metadataClient;
                // Minimum fetch interval in seconds, 43200 (twelve hours) when the preference is
                // unset; it is passed to FetchTaskContinuation together with the headers.
                long interval = metadataClient.preferences.getLong("minimum_fetch_interval_in_seconds", 43200L);
                // Copies the handler's custom headers, so adding the fetch-type header leaves the
                // handler's own map unchanged.
                HashMap headers = new HashMap(fetchHandler.customHeaders);
                headers.put("X-Firebase-RC-Fetch-Type", "BASE/1");
                // continueWithTask starts the fetch once the cache read finishes, whether or not
                // that read succeeded. Each onSuccessTask step below runs only if the step before
                // it succeeded.
                Task task = fetchHandler.cacheClient.get().continueWithTask(fetchHandler.executor, new FetchTaskContinuation(fetchHandler, interval, headers));
                ActivityCallback activityCallback = new ActivityCallback((byte) 4);
                Task chainedTask = task.onSuccessTask(DirectExecutor.INSTANCE, activityCallback).onSuccessTask(remoteConfigClient.executor, new ConfigTaskContinuation(remoteConfigClient));
                LambdaDispatcher lambdaDispatcher = new LambdaDispatcher(remoteConfigClient, (PreLoaderActivity) capturedValue, (byte) 3);
                // Success is reported through a LambdaDispatcher that holds the config client and
                // the activity. A failure at any step of the chain reaches the failure listener
                // instead.
                Task completion = chainedTask.addOnSuccessListener(new InsetsListener(lambdaDispatcher, (byte) 6));
                InsetsListener insetsListener = new InsetsListener((PreLoaderActivity) capturedValue, (byte) 7);
                // The activity listener runs on the main thread; the earlier steps run on
                // fetchHandler.executor, DirectExecutor and remoteConfigClient.executor.
                completion.addOnFailureListener(TaskExecutors.MAIN_THREAD, insetsListener);
                // Returns without waiting for the tasks; their listeners report the result later.
                return Unit.INSTANCE;
            case 5:
                ResultKt.throwOnFailure(result);
                // getClass() throws NullPointerException when the scope's context has no
                // ContinuationInterceptor.
                CoroutineContext.Element element = ((CoroutineScope) this.target).getCoroutineContext().get(ContinuationInterceptor.Key);
                element.getClass();
                ContinuationInterceptor interceptor = (ContinuationInterceptor) element;
                Object outcome;
                // The deferred has no parent job. It is handed to ScopedBlock with the captured
                // Function2 and checked below to decide whether to block.
                CompletableDeferred deferred = CompletableDeferredKt.CompletableDeferred((Job) null);
                // UNDISPATCHED runs the coroutine on the current thread up to its first
                // suspension, so the deferred may already be complete when the loop is reached.
                CoroutineStart undispatched = CoroutineStart.UNDISPATCHED;
                ScopedBlock block = new ScopedBlock(deferred, (Function2) capturedValue, null, (byte) 4);
                CoroutineContext acceptedContext = EmptyCoroutineContext.INSTANCE.plus(interceptor);
                CoroutineDispatcher defaultContext = Dispatchers.getDefault();
                // When the combined context is not the default one and lacks an interceptor,
                // Dispatchers.Default is added to it.
                if (acceptedContext != defaultContext && acceptedContext.get(ContinuationInterceptor.Key) == null) {
                    acceptedContext = acceptedContext.plus(defaultContext);
                }
                AbstractCoroutine dispatchedCoroutine = new LaunchedCoroutine(acceptedContext, true);
                // The coroutine is passed as its own receiver to start, and block is what it runs.
                dispatchedCoroutine.start(undispatched, dispatchedCoroutine, block);
                // While the deferred is incomplete, the thread blocks in runBlocking on the
                // scope's interceptor, running an AwaitBlock built on the same deferred. An
                // InterruptedException restarts the loop instead of escaping; the first normal
                // return is the result.
                while (!deferred.isCompleted()) {
                    try {
                        outcome = BuildersKt.runBlocking(interceptor, new AwaitBlock(deferred, null, (byte) 5));
                    } catch (InterruptedException interrupted) {
                        continue;
                    }
                    return outcome;
                }
                // Reached when the deferred is found complete, either right after the undispatched
                // start or after an interrupted wait. getCompleted reads it without blocking and
                // rethrows if it completed with an exception.
                outcome = deferred.getCompleted();
                return outcome;
            default:
                ResultKt.throwOnFailure(result);
                // Both casts require a State; the target is the receiver given to invoke.
                State state = (State) this.target;
                State expected = (State) capturedValue;
                // Identity comparison: true only when target is the very same object as the
                // captured state and that state is neither DataState nor FinalState.
                if (!(expected instanceof DataState) && !(expected instanceof FinalState) && state == expected) {
                    matched = true;
                }
                // Example: invoked with the captured plain State itself, this returns true. A
                // different State instance, or a captured DataState, gives false.
                return Boolean.valueOf(matched);
        }
    }
}
