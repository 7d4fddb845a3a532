/*
 * Checks that the 을/를, 은/는 and 이/가 formatters choose the particle by whether the word's last
 * syllable has a final consonant, and add nothing outside a Korean locale.
 */
package com.qualavik.appframework.data.formatter

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class KoreanParticleFormatterTest {
    @Test
    fun particleFollowsTheLastSyllablesFinalConsonant() {
        // The default locale is global to the JVM, so it is restored in finally even when an
        // assertion fails.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.KOREA)
            // 밥 ends with a final consonant, 사과 without one
            assertEquals("밥을", EulRulFormatter().format("밥"))
            assertEquals("사과를", EulRulFormatter().format("사과"))
            assertEquals("밥은", EunNunFormatter().format("밥"))
            assertEquals("사과는", EunNunFormatter().format("사과"))
            assertEquals("밥이", IGaFormatter().format("밥"))
            assertEquals("사과가", IGaFormatter().format("사과"))

            // outside a Korean locale no particle is added
            Locale.setDefault(Locale.US)
            assertEquals("Mimi", IGaFormatter().format("Mimi"))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
