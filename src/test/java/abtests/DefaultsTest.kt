/*
 * Starts the A/B module with an empty defaults map and checks that it stops without a config. The
 * listener sees suitable and then refused, a log notes the empty defaults, and both the config and
 * the suitable experiment list stay empty.
 */
package abtests

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Sdk

@RunWith(RobolectricTestRunner::class)
class DefaultsTest {
    @After fun end() { Ab.stop() }

    @Test
    fun emptyDefaultsCompleteWithoutConfig() {
        Ab.start(defaults = emptyMap())
        Ab.waitFor("refused")
        assertEquals(listOf("suitable", "refused"), Ab.calls)
        assertTrue(Ab.log("Default parameters is empty"))
        assertEquals(emptyMap<String, Any>(), Sdk.onIncoming { Ab.manager.config })
        assertEquals(emptyList<Long>(), Sdk.onIncoming { Ab.manager.getSuitableExperiments() })
    }
}
