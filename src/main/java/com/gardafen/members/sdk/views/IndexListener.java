/*
 * Single-method callback that receives a new integer index.
 */
package com.gardafen.members.sdk.views;

public interface IndexListener {
	public void onIndexChanged(int newIndex);
}
