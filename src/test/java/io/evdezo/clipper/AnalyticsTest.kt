/*
 * Checks under Robolectric that Analytics.event strips links from string values before they reach
 * FirebaseAnalytics. The test initialises Analytics on the application, logs one event, and then
 * reads back the last recorded event with that name.
 */
package io.evdezo.clipper

import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /** A string value leaves without its link, also when a "[tag] " stands before it. */
    @Test fun eventValuesAreSentWithoutLinks() {
        val app = RuntimeEnvironment.getApplication()
        Analytics.init(app)
        Analytics.event("watch_stop", mapOf("why" to "[generic] https://cdn.example/live/raptor.m3u8: HTTP Error 403"))
        val sent = FirebaseAnalytics.getInstance(app).events.last { it.first == "watch_stop" }.second
        // The URL and the colon after it become <link>, while the tag before it and the text after
        // it are kept.
        assertEquals("[generic] <link> HTTP Error 403", sent.getString("why"))
    }
}
