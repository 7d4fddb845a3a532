// Stand-in for the Google AdWords conversion tracking SDK (not served on Maven Central): keeps
// the reported conversions in memory instead of sending them.
package com.google.ads.conversiontracking

import android.content.Context

object AdWordsConversionReporter {
    class Conversion(val conversionId: String, val label: String, val value: String, val repeatable: Boolean)

    val reported = ArrayList<Conversion>()

    @JvmStatic
    fun reportWithConversionId(context: Context, conversionId: String, label: String, value: String, isRepeatable: Boolean) {
        reported.add(Conversion(conversionId, label, value, isRepeatable))
    }
}
