package unnamed;

import android.util.Log;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.google.android.gms.tasks.Task;
import com.talvovex.app.views.PreLoaderActivity;

import java.util.HashMap;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Seven suspend-lambda bodies share this class; variant picks the body in create and
 * invokeSuspend, so every copy must keep the same variant and captured value.
 */
public final class UpdateCheckTask extends SuspendLambdaBase implements Function2 {

    public final byte variant;


    public final Object captured;

    /**
     * Holds the coroutine receiver for most variants; for 3 and 4 it holds the activity or config
     * client instead and no receiver is ever stored in it.
     */
    public Object target;


    public UpdateCheckTask(Object target, Object captured, Continuation continuation, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.target = target;
        this.captured = captured;
    }

    public UpdateCheckTask(Object captured, Continuation continuation, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.captured = captured;
    }

    public UpdateCheckTask(Continuation continuation, Function1 function, byte variant) {
        super(2, continuation);
        this.variant = variant;
        this.captured = function;
    }


    /**
     * Returns a fresh instance on every call, so target set for one invocation is not seen by
     * another.
     */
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
                UpdateCheckTask suspendTask = new UpdateCheckTask(continuation, (SuspendFunction) capturedValue, (byte) 1);
                suspendTask.target = receiver;
                return suspendTask;
            case 2:
                UpdateCheckTask lifecycleTask = new UpdateCheckTask((LifecycleCoroutineScopeImpl) capturedValue, continuation, (byte) 2);
                lifecycleTask.target = receiver;
                return lifecycleTask;
            case 3:
                // Variants 3 and 4 ignore the receiver and carry this.target forward, because
                // their bodies work only on the captured objects.
                return new UpdateCheckTask((PreLoaderActivity) this.target, (ApkRequest) capturedValue, continuation, (byte) 3);
            case 4:
                return new UpdateCheckTask((RemoteConfigClient) this.target, (PreLoaderActivity) capturedValue, continuation, (byte) 4);
            case 5:
                UpdateCheckTask blockTask = new UpdateCheckTask((Function2) capturedValue, continuation, (byte) 5);
                blockTask.target = receiver;
                return blockTask;
            // Any variant above 5 is rebuilt as 6, the job-comparison body.
            default:
                UpdateCheckTask jobTask = new UpdateCheckTask((JobHandle) capturedValue, continuation, (byte) 6);
                jobTask.target = receiver;
                return jobTask;
        }
    }


    /**
     * Always builds a new instance and starts it with Unit as the first result; a receiver of the
     * wrong type for the variant fails here with ClassCastException.
     */
    @Override
    public final Object invoke(Object receiver, Object continuation) {
        switch (this.variant) {

            case 0:
                UpdateCheckTask holderTask = (UpdateCheckTask) create((CoroutineScopeHolder) receiver, (Continuation) continuation);
                return holderTask.invokeSuspend(Unit.INSTANCE);
            case 1:
                UpdateCheckTask suspendTask = (UpdateCheckTask) create((CoroutineScopeHolder) receiver, (Continuation) continuation);
                return suspendTask.invokeSuspend(Unit.INSTANCE);
            case 2:
                UpdateCheckTask lifecycleTask = (UpdateCheckTask) create((LifecycleScope) receiver, (Continuation) continuation);
                return lifecycleTask.invokeSuspend(Unit.INSTANCE);
            case 3:
                UpdateCheckTask probeTask = (UpdateCheckTask) create((LifecycleScope) receiver, (Continuation) continuation);
                return probeTask.invokeSuspend(Unit.INSTANCE);
            case 4:
                UpdateCheckTask configTask = (UpdateCheckTask) create((LifecycleScope) receiver, (Continuation) continuation);
                return configTask.invokeSuspend(Unit.INSTANCE);
            case 5:
                UpdateCheckTask blockingTask = (UpdateCheckTask) create((LifecycleScope) receiver, (Continuation) continuation);
                return blockingTask.invokeSuspend(Unit.INSTANCE);
            default:
                UpdateCheckTask jobTask = (UpdateCheckTask) create((JobHandle) receiver, (Continuation) continuation);
                return jobTask.invokeSuspend(Unit.INSTANCE);
        }
    }


    @Override
    public final Object invokeSuspend(Object result) {
        byte kind = this.variant;
        boolean matched = false;
        Object capturedValue = this.captured;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (kind) {
            case 0:
                ResultUtils.throwOnFailure(result);
                CoroutineScopeHolder holder = (CoroutineScopeHolder) this.target;
                // getClass() throws NullPointerException for a null holder before the cast to
                // HttpClientWrapper.
                holder.getClass();
                StatementPreparer preparer = ((HttpClientWrapper) holder).getPreparer();
                return ((Function1) capturedValue).invoke(preparer);
            case 1:
                ResultUtils.throwOnFailure(result);
                CoroutineScopeHolder suspendHolder = (CoroutineScopeHolder) this.target;
                suspendHolder.getClass();
                StatementPreparer suspendPreparer = ((HttpClientWrapper) suspendHolder).getPreparer();
                return ((SuspendFunction) capturedValue).invoke(suspendPreparer);
            case 2:
                ResultUtils.throwOnFailure(result);
                LifecycleScope lifecycleScope = (LifecycleScope) this.target;
                LifecycleCoroutineScopeImpl lifecycleCoroutineScopeImpl = (LifecycleCoroutineScopeImpl) capturedValue;
                androidx.lifecycle.a lifecycle = lifecycleCoroutineScopeImpl.d;
                // The scope is passed on only when the state is at or above INITIALIZED; otherwise
                // the receiver's context is cancelled with no cause.
                if (lifecycle.c.compareTo(LifecycleState.INITIALIZED) >= 0) {
                    lifecycle.a(lifecycleCoroutineScopeImpl);
                } else {
                    ResultUtils.cancel(lifecycleScope.getContext(), null);
                }
                return Unit.INSTANCE;
            case 3:
                // Probes the APK URL with HEAD, falling back to a one-byte ranged GET.
                ResultUtils.throwOnFailure(result);
                Lazy lazy = ((PreLoaderActivity) this.target).fallbackLazy;
                String url = ((ApkRequest) capturedValue).url;
                int flags = PreLoaderActivity.NO_FLAGS;
                HttpRequestBuilder headBuilder = new HttpRequestBuilder((byte) 7);
                headBuilder.url(url);
                headBuilder.method("HEAD");
                HttpRequest headRequest = headBuilder.build();
                // HEAD with a 2xx status returns true without a GET, and a HEAD status other than
                // 405 or 501 returns false without a GET. A 405, a 501 or a thrown error falls
                // through to the ranged GET.
                l1:
                {
                    Object headOutcome;
                    l2:
                    {
                        Throwable headError;
                        l3:
                        {
                            HttpResponse headResponse;
                            try {
                                CrashLogger companion = CrashLoggerHolder.companion;
                                HttpClient client = (HttpClient) lazy.getValue();
                                headResponse = new HttpStatement(client, headRequest).execute();
                            } catch (Throwable error) {
                                headError = error;
                                break l3;
                            }
                            int status;
                            boolean success;
                            try {
                                status = headResponse.code;
                                success = 200 <= status && status < 300;
                            } catch (Throwable error) {
                                try {
                                    // If reading the status throws, the response is still closed;
                                    // an error thrown while closing replaces the original one.
                                    CloseableUtils.closeFinally(headResponse, error);
                                    headError = error;
                                } catch (Throwable closeError) {
                                    headError = closeError;
                                }
                                break l3;
                            }
                            try {
                                if (success) {
                                    headResponse.close();
                                    matched = true;
                                    break l1;
                                }
                                if (status != 405 && status != 501) {
                                    headResponse.close();
                                    break l1;
                                }
                                headResponse.close();
                                headOutcome = Unit.INSTANCE;
                                break l2;
                            } catch (Throwable error) {
                                headError = error;
                            }
                        }
                        CrashLogger failureCompanion = CrashLoggerHolder.companion;
                        headOutcome = new ResultFailure(headError);
                    }
                    Throwable headFailure = CrashLoggerHolder.exceptionOf(headOutcome);
                    if (headFailure != null) {
                        Log.w("PreLoaderActivity", "HEAD apk check failed for '" + url + "': " + headFailure.getMessage());
                    }
                    HttpRequestBuilder getBuilder = new HttpRequestBuilder((byte) 7);
                    getBuilder.url(url);
                    getBuilder.method("GET");
                    // Asks for the first byte only, so a server that honours ranges answers 206
                    // instead of sending the whole file.
                    getBuilder.header("Range", "bytes=0-0");
                    HttpRequest getRequest = getBuilder.build();
                    Object getOutcome;
                    l4:
                    {
                        Throwable getError;
                        l5:
                        {
                            HttpResponse getResponse;
                            try {
                                HttpClient client = (HttpClient) lazy.getValue();
                                getResponse = new HttpStatement(client, getRequest).execute();
                            } catch (Throwable error) {
                                getError = error;
                                break l5;
                            }
                            int status;
                            boolean success;
                            try {
                                status = getResponse.code;
                                success = 200 <= status && status < 300;
                            } catch (Throwable error) {
                                try {
                                    CloseableUtils.closeFinally(getResponse, error);
                                    getError = error;
                                } catch (Throwable closeError) {
                                    getError = closeError;
                                }
                                break l5;
                            }
                            try {
                                if (success || status == 206) {
                                    matched = true;
                                }
                                getResponse.close();
                                getOutcome = matched;
                                break l4;
                            } catch (Throwable error) {
                                getError = error;
                            }
                        }
                        CrashLogger failureCompanion = CrashLoggerHolder.companion;
                        getOutcome = new ResultFailure(getError);
                    }
                    Throwable getFailure = CrashLoggerHolder.exceptionOf(getOutcome);
                    if (getFailure != null) {
                        Log.w("PreLoaderActivity", "GET apk check failed for '" + url + "': " + getFailure.getMessage());
                    }
                    Boolean fallback = Boolean.FALSE;
                    // A GET that threw yields false; a HEAD failure is only logged and never
                    // decides the result.
                    matched = (Boolean) (getOutcome instanceof ResultFailure ? fallback : getOutcome);
                }
                return Boolean.valueOf(matched);
            case 4:
                ResultUtils.throwOnFailure(result);
                RemoteConfigClient remoteConfigClient = (RemoteConfigClient) this.target;
                FetchHandler fetchHandler = remoteConfigClient.fetchHandler;
                MetadataClient metadataClient = (MetadataClient) fetchHandler.metadataClient;
                // 43200 seconds is 12 hours, used when no interval has been stored.
                long interval = metadataClient.preferences.getLong("minimum_fetch_interval_in_seconds", 43200L);
                // The fetch-type header goes into a copy, so fetchHandler.customHeaders is left
                // unchanged.
                HashMap headers = new HashMap((HashMap) fetchHandler.customHeaders);
                headers.put("X-Firebase-RC-Fetch-Type", "BASE/1");
                Task task = ((CacheClient) fetchHandler.cacheClient).get().g((Executor) fetchHandler.executor, new FetchTaskContinuation(fetchHandler, interval, headers));
                ActivityCallback activityCallback = new ActivityCallback((byte) 4);
                Task chainedTask = task.k(DirectExecutor.INSTANCE, activityCallback).k(remoteConfigClient.executor, new ConfigTaskContinuation(remoteConfigClient));
                LambdaDispatcher lambdaDispatcher = new LambdaDispatcher(remoteConfigClient, (PreLoaderActivity) capturedValue, (byte) 3);
                TaskImpl completion = chainedTask.d(new InsetsListener(lambdaDispatcher, (byte) 6));
                InsetsListener insetsListener = new InsetsListener((PreLoaderActivity) capturedValue, (byte) 7);
                // The activity listener runs on UiExecutors.main; the earlier steps run on
                // fetchHandler.executor, DirectExecutor and remoteConfigClient.executor.
                completion.c(UiExecutors.main, insetsListener);
                // Returns before the fetch completes; its outcome reaches the activity only
                // through the listeners above.
                return Unit.INSTANCE;
            case 5:
                ResultUtils.throwOnFailure(result);
                // getClass() throws NullPointerException when the scope's context has no element
                // under kotlin.coroutines.d.b.
                CoroutineContext.Element element = ((LifecycleScope) this.target).getContext().f(kotlin.coroutines.d.b);
                element.getClass();
                kotlin.coroutines.d interceptor = (kotlin.coroutines.d) element;
                Object outcome = interceptor;
                Unconfined deferred = SessionFactory.create();
                CoroutineStartMode undispatched = CoroutineStartMode.UNDISPATCHED;
                ScopedBlock block = new ScopedBlock(deferred, (Function2) capturedValue, null, (byte) 4);
                CoroutineContext acceptedContext = ContextUtils.combine(kotlin.coroutines.g.d, interceptor, true);
                CoroutineContextHolder defaultContext = MainDispatcherHolder.dispatcher;
                // When the combined context is not the default one and lacks that key,
                // MainDispatcherHolder.dispatcher is added to it.
                if (acceptedContext != defaultContext && acceptedContext.f(kotlin.coroutines.d.b) == null) {
                    acceptedContext = acceptedContext.i(defaultContext);
                }
                CoroutineStartMode defaultStart = CoroutineStartMode.DEFAULT;
                CoroutineBase dispatchedCoroutine = new LaunchedCoroutine(acceptedContext, true);
                dispatchedCoroutine.start(undispatched, dispatchedCoroutine, block);
                // If the block already finished during start, the loop is skipped and the
                // completed value is returned directly.
                while (!deferred.isDone()) {
                    try {
                        // lets the compiler accept the InterruptedException handler below
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        // An interrupt restarts the wait instead of propagating; the first wait
                        // that returns normally ends the loop with its value.
                        outcome = BlockingRunner.runBlocking(interceptor, new AwaitBlock(deferred, null, (byte) 5));
                    } catch (InterruptedException interrupted) {
                        continue;
                    }
                    return outcome;
                }
                outcome = deferred.getCompletedValue();
                return outcome;
            default:
                ResultUtils.throwOnFailure(result);
                JobHandle job = (JobHandle) this.target;
                JobHandle expected = (JobHandle) capturedValue;
                // Identity comparison: true only when target is the very same object as the
                // captured job and that job is neither TerminalState nor FinalState.
                if (!(expected instanceof TerminalState) && !(expected instanceof FinalState) && job == expected) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
        }
    }
}
