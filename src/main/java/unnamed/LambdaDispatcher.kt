/*
 * Runs one of twelve behaviours chosen by the kind byte, casting the stored target and arg and the
 * call's argument to the types that branch expects. Kinds 0, 4, 5, 6, 7 and 10, and every other
 * value, pass a StatementPreparer and a request to a handler's processor. Kinds 8 and 9 run
 * workspec updates directly, kind 1 removes a posted Runnable, and kind 2 cancels a job and then
 * resumes a continuation. Kind 3 turns remote config values into an update request, may save a
 * decorated start URL, and then fetches config, opens an update check or finishes the activity.
 * The object keeps no state beyond its three constructor values, and a value of the wrong type for
 * its kind fails at the cast.
 */
package unnamed

import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.talvovex.app.views.PreLoaderActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Instances act as a single-argument function, so the same class can serve wherever a `(Any?) ->
 * Any?` callback is expected, with kind fixing how target, arg and the invoke argument are read.
 */
class LambdaDispatcher(
    val target: Any,
    val arg: Any,
    val kind: Byte
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? {
        // Masking with 0xFF makes the byte unsigned, so a negative kind becomes 128 to 255 and
        // always lands in the final else branch; for example, -1 becomes 255.
        when (kind.toInt() and 0xFF) {
            0 -> {
                val handler = target as WorkHandler
                val job = arg as WorkRequest
                val statement = argument as StatementPreparer
                // The processor does the work, and this branch always returns Unit whatever the
                // processor does.
                handler.processor.process(statement, job)
                return Unit
            }
            1 -> {
                val holder = target as HandlerHolder
                val delayed = arg as Runnable
                // Removing the callback keeps the delayed Runnable from running later on the
                // holder's handler.
                val throwable = argument as Throwable?
                holder.handler.removeCallbacks(delayed)
                return Unit
            }
            2 -> {
                val eventLoop = target as Job
                val continuation = arg as Continuation<Any?>
                val result = argument as Result<Any?>
                // The job is cancelled before the continuation resumes, so the continuation's code
                // runs after the job has been told to stop.
                eventLoop.cancel(null)
                continuation.resumeWith(result)
                return Unit
            }
            3 -> {
                // Every ApkRequest field below is read from remote config by key, and numeric
                // values are truncated with toInt.
                val rc = target as RemoteConfigClient
                val activity = arg as PreLoaderActivity
                val force = argument as Boolean?
                val request = ApkRequest(
                    latestVersionCode = rc.getNumber("talvovex_latest_version_code").toInt(),
                    apkUrl = rc.getString("talvovex_apk_url"),
                    force = rc.getBoolean("talvovex_force_update"),
                    remindAfterDays = rc.getNumber("talvovex_remind_after_days").toInt(),
                    mainUrl = rc.getString("talvovex_main_url"),
                    resetDomains = rc.getBoolean("talvovex_reset_domains"),
                    showCloseButton = rc.getBoolean("talvovex_show_close_button"),
                    showSkipButton = rc.getBoolean("talvovex_show_skip_button"),
                    titleText = rc.getString("talvovex_update_title"),
                    descriptionText = rc.getString("talvovex_update_description"),
                    primaryBtnText = rc.getString("talvovex_update_primary_button"),
                    secondaryBtnText = rc.getString("talvovex_update_secondary_button")
                )
                Log.d("PreLoaderActivity", "RC loaded → $request")
                val manager = activity.updateManager
                val initialBase = activity.buildUrl
                val prefs = manager.updatePrefs.prefs
                // The empty default plus the elvis operator mean storedInit is never null, only
                // empty or set.
                val storedInit = prefs.getString("saved_url", "") ?: ""
                UpdateManager.log("initStoredUrl | saved='" + storedInit + "' mainUrl='" + request.mainUrl + "' reset=" + request.resetDomains + " buildUrl='" + initialBase + "'")
                // Clearing saved_url here makes the blank check below succeed, so the URL is
                // rebuilt from buildUrl in the same pass.
                if (request.resetDomains) {
                    prefs.edit().remove("saved_url").apply()
                    UpdateManager.log("domains reset → cleared saved url (will rebuild from main/build/AF)")
                } else {
                    UpdateManager.log("url unchanged | savedPresent=" + storedInit.isNotBlank() + " buildPresent=" + initialBase.isNotBlank())
                }
                // Prefs are read again rather than reusing storedInit, because the reset above may
                // have just removed the value. A blank or whitespace-only saved URL counts as
                // missing.
                if (activity.buildUrl.isNotBlank() && (activity.updatePrefs.prefs.getString("saved_url", "") ?: "").trim().isBlank()) {
                    val decorated = activity.decorateUrl(activity.buildUrl, null)
                    // Only a non-blank http(s) result is saved. Otherwise the saved URL stays
                    // blank.
                    if (!decorated.isNullOrBlank() && PreLoaderActivity.isHttpUrl(decorated)) {
                        activity.updatePrefs.saveUrl(decorated)
                        Log.d("PreLoaderActivity", "Pre-update persist branded url='${PreLoaderActivity.redactUrl(decorated)}'")
                    }
                }
                // Compares the installed version with the latest one. Forced updates always show,
                // and an optional update shows unless the user skipped this exact version and the
                // remind delay has not passed yet.
                fun decide(updateManager: UpdateManager, current: Int, cfg: ApkRequest): UpdateDecision {
                    val decisionPrefs = updateManager.updatePrefs.prefs
                    UpdateManager.log("decide | current=" + current + " latest=" + cfg.latestVersionCode + " force=" + cfg.force + " remindAfterDays=" + cfg.remindAfterDays)
                    return when {
                        current < cfg.latestVersionCode -> {
                            if (cfg.force) { UpdateManager.log("force update → ShowUpdate(force=true)"); ShowUpdate(true) }
                            else {
                                val skipped = decisionPrefs.getInt("skipped_version", -1)
                                val lastSkip = decisionPrefs.getLong("last_skip_time", 0L)
                                UpdateManager.log("skip state | skippedVersion=" + skipped + " lastSkipTime=" + lastSkip)
                                // Skipping an older version does not suppress a newer one: if
                                // skipped_version differs from the latest, the user is reminded.
                                val remind = if (skipped != cfg.latestVersionCode) true
                                    else {
                                        // A lastSkip of zero, or a remind delay of zero or less,
                                        // means remind at once. Otherwise, with 3 days the elapsed
                                        // time must reach 3 × 86,400,000 = 259,200,000 ms.
                                        val shouldRemind = if (lastSkip == 0L) true
                                            else if (cfg.remindAfterDays <= 0) true
                                            else System.currentTimeMillis() - lastSkip >= cfg.remindAfterDays * 86_400_000L
                                        UpdateManager.log("skipped latest → shouldRemind=" + shouldRemind)
                                        shouldRemind
                                    }
                                if (remind) { UpdateManager.log("optional update → ShowUpdate(force=false)"); ShowUpdate(false) }
                                else { UpdateManager.log("no remind yet → Proceed"); Proceed }
                            }
                        }
                        else -> {
                            UpdateManager.log("app up-to-date → clearSkip + Proceed")
                            // Once current is at or above latest, the skip state is cleared, so a
                            // later release starts with no skip history.
                            decisionPrefs.edit().remove("skipped_version").remove("last_skip_time").apply()
                            Proceed
                        }
                    }
                }
                val decision = decide(activity.updateManager, activity.getVersionCode(), request)
                when (decision) {
                    Proceed -> {
                        Log.d("PreLoaderActivity", "Decision → PROCEED")
                        // The proceed path continues straight to the config fetch and shows no
                        // update screen.
                        activity.fetchConfigAsync(rc, request)
                    }
                    is ShowUpdate -> {
                        Log.d("PreLoaderActivity", "Decision → SHOW_UPDATE force=" + decision.force)
                        // Only http(s) APK links are accepted.
                        val apkUrlValid = request.apkUrl.isNotBlank() && try {
                            val uri = Uri.parse(request.apkUrl)
                            uri.scheme == "http" || uri.scheme == "https"
                        } catch (e: Exception) {
                            false
                        }
                        // A blank, non-http(s) or unparseable apk URL falls back to the proceed
                        // path instead of opening an update.
                        if (!apkUrlValid) {
                            Log.e("PreLoaderActivity", "Invalid apk_url='" + request.apkUrl + "' → proceed")
                            activity.fetchConfigAsync(rc, request)
                        } else {
                            // The check is launched in the activity's lifecycleScope, so it is
                            // cancelled when the activity is destroyed.
                            activity.lifecycleScope.launch {
                                checkApkAndOpenUpdate(this, activity, request, rc, decision)
                            }
                        }
                    }
                    // The activity finishes without fetching config.
                    Blocked -> { Log.e("PreLoaderActivity", "Decision → BLOCKED"); activity.finish() }
                }
                return Unit
            }
            4 -> {
                val handler = target as StepHandler
                val job = arg as StepRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
            5 -> {
                val handler = target as ChainHandler
                val job = arg as ChainRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
            6 -> {
                val handler = target as QueueHandler
                val job = arg as QueueRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
            7 -> {
                val handler = target as RetryHandler
                val job = arg as RetryRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
            8 -> {
                val state = target as WorkState
                val workId = arg as String
                val statement = argument as StatementPreparer
                // Kind 8 writes the state's integer form for one workspec id. It returns whatever
                // CoroutineLauncher.updatedRowCount reports for this statement.
                val stmt = statement.prepare("UPDATE workspec SET state=? WHERE id=?")
                try {
                    stmt.bindLong(1, WorkConverters.stateToInt(state).toLong())
                    stmt.bindString(2, workId)
                    stmt.execute()
                    return CoroutineLauncher.updatedRowCount(statement)
                } finally {
                    // The finally block closes the statement even if binding or execution throws.
                    stmt.close()
                }
            }
            9 -> {
                val data = target as Data
                val workId = arg as String
                val statement = argument as StatementPreparer
                val stmt = statement.prepare("UPDATE workspec SET output=? WHERE id=?")
                try {
                    // Kind 9 stores the Data as its byte form in the output column. Unlike kind 8,
                    // it returns Unit.
                    stmt.bindBlob(1, WorkConverters.dataToBytes(data))
                    stmt.bindString(2, workId)
                    stmt.execute()
                } finally {
                    stmt.close()
                }
                return Unit
            }
            10 -> {
                val handler = target as CancelHandler
                val job = arg as CancelRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
            else -> {
                // Any kind above 10, including masked negative bytes, reaches this reset branch.
                val handler = target as ResetHandler
                val job = arg as ResetRequest
                val statement = argument as StatementPreparer
                handler.processor.process(statement, job)
                return Unit
            }
        }
    }
}
