/*
 * Wraps an Android Context so it can be handed around as one value.
 */
package app.advertising

import android.content.Context

internal class ContextHolder(val context: Context)
