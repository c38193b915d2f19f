/*
 * Returns the application package name of the given Context, unchanged.
 */
package app.ui

import android.content.Context

object PackageNameHelper {

    fun packageNameOf(context: Context): String = context.packageName
}
