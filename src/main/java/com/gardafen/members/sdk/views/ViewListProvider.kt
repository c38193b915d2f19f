/*
 * Declares one method that returns a mutable list of views.
 */
package com.gardafen.members.sdk.views

import android.view.View

interface ViewListProvider {
  fun getViews(): ArrayList<View>
}
