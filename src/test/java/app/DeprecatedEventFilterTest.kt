/*
 * Checks DeprecatedEventFilter against event settings fed in through SdkConfig and
 * AppSettingsManager: what loading keeps, how removal follows the enabled flag, and how a class
 * marked by ErrorGuard is passed over. The filter and the guard are shared objects, so each test
 * sets what it relies on.
 */
package app

import app.analytics.DeprecatedEventFilter
import appevents.AppEvent
import core.SdkConfig
import errorguard.ErrorGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.AppSettingsManager

@RunWith(RobolectricTestRunner::class)
class DeprecatedEventFilterTest {
    private fun load(eventsJson: String?) {
        SdkConfig.setApplicationId("app-1")
        AppSettingsManager.setAppSettings("app-1", AppSettingsManager.AppSettings(eventsJson))
        DeprecatedEventFilter.loadDeprecatedEvents()
    }

    private fun names(events: List<AppEvent>) = events.map { it.name }

    @Test
    fun loadsDeprecatedEventsAndParamsAndReloads() {
        // Only "old" carries is_deprecated_event, so it is the one deprecated name; "buy" and
        // "view" become entries, and "view" has no params.
        load("""{"old":{"is_deprecated_event":true},"buy":{"deprecated_param":["coupon"]},"view":{}}""")
        assertEquals(setOf("old"), DeprecatedEventFilter.deprecatedEventNames)
        assertEquals(
            listOf("buy" to listOf("coupon"), "view" to emptyList<String>()),
            DeprecatedEventFilter.deprecatedEvents.map { it.eventName to it.deprecateParams },
        )
        // An empty settings string leaves what was loaded before in place.
        load("")
        assertEquals(setOf("old"), DeprecatedEventFilter.deprecatedEventNames)
        // A new load replaces both, leaving no deprecated names, and "buy" stays an entry even
        // though its param list is empty.
        load("""{"buy":{"deprecated_param":[]}}""")
        assertTrue(DeprecatedEventFilter.deprecatedEventNames.isEmpty())
        assertEquals(listOf("buy"), DeprecatedEventFilter.deprecatedEvents.map { it.eventName })
    }

    @Test
    fun removesDeprecatedEventsOnlyWhileEnabled() {
        load("""{"old":{"is_deprecated_event":true}}""")
        val events = arrayListOf(AppEvent("old"), AppEvent("buy"))
        DeprecatedEventFilter.enabled = false
        DeprecatedEventFilter.removeDeprecatedEvents(events)
        assertEquals(listOf("old", "buy"), names(events))
        DeprecatedEventFilter.enabled = true
        DeprecatedEventFilter.removeDeprecatedEvents(events)
        assertEquals(listOf("buy"), names(events))
    }

    @Test
    fun aThrowableHandledForTheObjectLetsEventsPassThrough() {
        load("""{"old":{"is_deprecated_event":true}}""")
        DeprecatedEventFilter.enabled = true
        // Marking the filter object's class makes removal leave the list alone and a later load
        // keep the old names.
        ErrorGuard.handleThrowable(AssertionError(), DeprecatedEventFilter)
        try {
            val events = arrayListOf(AppEvent("old"))
            DeprecatedEventFilter.removeDeprecatedEvents(events)
            assertEquals(listOf("old"), names(events))
            load("""{"new":{"is_deprecated_event":true}}""")
            assertEquals(setOf("old"), DeprecatedEventFilter.deprecatedEventNames)
        } finally {
            // ErrorGuard only adds to its private set, so the test empties it by reflection to
            // keep the mark from reaching other tests.
            val field = ErrorGuard::class.java.getDeclaredField("crashingClasses").apply { isAccessible = true }
            (field.get(null) as MutableSet<*>).clear()
        }
    }
}
