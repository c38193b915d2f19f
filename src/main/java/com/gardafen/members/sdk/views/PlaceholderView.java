/*
 * Empty View subclass with no drawing, sizing or behaviour of its own.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;

public final class PlaceholderView extends View {
  public PlaceholderView(Context context) {
    super(context);
  }
}
