/*
 * Keeps an in-memory record of which app events the server settings mark as deprecated, and strips
 * those events from outgoing batches. loadDeprecatedEvents reads the app's event settings JSON and
 * rebuilds two collections: a set of fully deprecated event names and a list of per-event
 * deprecated parameters. removeDeprecatedEvents then deletes matching events in place, but only
 * while enabled is true. Both methods return early when ErrorGuard reports this object as
 * crashing.
 */
package app.analytics

import appevents.AppEvent

import core.SdkConfig

import errorguard.ErrorGuard

import platform.AppSettingsManager
import platform.Utility

import java.util.ArrayList
import java.util.HashSet

import org.json.JSONObject

object DeprecatedEventFilter {

    /**
     * Gates removeDeprecatedEvents only; loadDeprecatedEvents never sets it, so it must be
     * switched on separately.
     */
    @JvmField
    var enabled: Boolean = false

    @JvmField
    val deprecatedEvents = ArrayList<DeprecatedParam>()

    @JvmField
    val deprecatedEventNames = HashSet<String>()

    @JvmStatic
    fun removeDeprecatedEvents(events: ArrayList<AppEvent>) {
        if (ErrorGuard.isObjectCrashing(DeprecatedEventFilter::class.java)) {
            return
        }
        try {
            if (!enabled) {
                return
            }
            // Removal goes through the iterator so the caller's list is shrunk in place without a
            // concurrent-modification failure.
            val iter = events.iterator()
            while (iter.hasNext()) {
                // Matching is by exact event name against deprecatedEventNames alone, so an event
                // that only has deprecated parameters stays in the list.
                if (deprecatedEventNames.contains(iter.next().name)) {
                    iter.remove()
                }
            }
        } catch (e: Throwable) {
            ErrorGuard.handleThrowable(e, DeprecatedEventFilter::class.java)
        }
    }

    @Synchronized
    fun loadDeprecatedEvents() {
        if (ErrorGuard.isObjectCrashing(this)) {
            return
        }
        try {
            val applicationId = SdkConfig.getApplicationId()
            // When no settings are returned, or the settings JSON is null or empty, the method
            // returns before clearing, so earlier loaded data stays in effect.
            val settings =
                AppSettingsManager.queryAppSettings(
                    applicationId,
                    false,
                )
                    ?: return
            val eventsJson = settings.eventSettingsJson
            if (eventsJson == null || eventsJson.isEmpty()) {
                return
            }
            // Parsing runs before the clears, so a malformed settings string throws here and keeps
            // the previous contents.
            val eventsJsonObject = JSONObject(eventsJson)
            // Both are cleared together, so a reload drops events the new settings no longer
            // deprecate.
            deprecatedEvents.clear()
            deprecatedEventNames.clear()
            for (key in eventsJsonObject.keys()) {
                val eventJsonObject = eventsJsonObject.getJSONObject(key) ?: continue
                // A fully deprecated event is recorded by name only and gets no DeprecatedParam
                // entry.
                if (eventJsonObject.optBoolean("is_deprecated_event")) {
                    deprecatedEventNames.add(key)
                    continue
                }
                val deprecatedParamsJson = eventJsonObject.optJSONArray("deprecated_param")
                val deprecateParams = arrayListOf<String>()
                val param = DeprecatedParam()
                param.eventName = key
                param.deprecateParams = deprecateParams
                // Without a deprecated_param array the entry keeps the empty list; for example
                // {"x":{}} yields eventName x with no params.
                if (deprecatedParamsJson != null) {
                    param.deprecateParams = Utility.jsonArrayToStringList(deprecatedParamsJson)
                }
                deprecatedEvents.add(param)
            }
        } catch (e: Exception) {
        } catch (e: Throwable) {
            ErrorGuard.handleThrowable(e, this)
        }
    }
}
