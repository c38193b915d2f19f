/*
 * Runs a side menu whose items are MenuButtonView children of contentLayout, with one item marked
 * active at a time. onScreenSet activates the first item and appends a hidden close hint.
 * showCloseHint reveals that hint and focuses the first item, but only while a voice assistant is
 * on. Taps on menu buttons are tracked by title, and their action is posted to the UI handler
 * instead of running at once.
 */
package app.screens;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButtonView;

import app.chat.BaseScreen;

public final class SideMenuScreen extends BaseScreen {
	private TextView closeHint;

	/**
	 * Marks only the first MenuButtonView active and leaves the others as they are.
	 */
	private void activateFirstItem() {
		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			View v = contentLayout.getChildAt(i);
			if (v instanceof MenuButtonView) {
				((MenuButtonView) v).setActive(true);
				break;
			}
		}
	}

	public void showCloseHint() {
		if (!SdkCore.isVoiceAssistantActive()) return;

		if (closeHint != null) closeHint.setVisibility(View.VISIBLE);

		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			View v = contentLayout.getChildAt(i);
			if (v instanceof MenuButtonView) {
				((MenuButtonView) v).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				break;
			}
		}
	}

	public void setActiveItem(View sender) {
		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			View v = contentLayout.getChildAt(i);
			if (v instanceof MenuButtonView) {
				// Only the sender ends up active; if the sender is not a menu button, every item
				// is set inactive.
				if (v == sender) {
					((MenuButtonView) v).setActive(true);
				} else {
					((MenuButtonView) v).setActive(false);
				}
			}
		}
	}

	@Override
	public void onAction(final Action action, final Field2 caller) {
		if (caller != null && caller.view != null && caller.view instanceof MenuButtonView) {
			// Buttons with an empty title are not tracked.
			if (SdkCore.listener != null && !caller.title.isEmpty())
				SdkCore.listener.trackEvent(caller.title, "Menu", "");
			// The base action runs later from the UI handler's queue, after this call returns.
			activity.uiHandler.post(new MainActivity.Task() {
				@Override
				public void run() {
					// SideMenuScreen.super reaches BaseScreen.onAction from inside the anonymous
					// task.
					SideMenuScreen.super.onAction(action, caller);
				}
			});
		} else {
			super.onAction(action, caller);
		}
	}

	@Override
	public void onScreenSet(Screen a) {
		super.onScreenSet(a);


		// Activation runs before the hint is added, and the hint is not a MenuButtonView, so the
		// item loops skip it.
		activateFirstItem();

		closeHint = new TextView(context);
		closeHint.setText(SdkCore.listener.getLocalizedString("Close Menu button."));
		closeHint.setTextColor(Color.WHITE);
		closeHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.uiHandler.post(new MainActivity.Task() {
					@Override
					public void run() {
					}
				});
			}
		});
		// Readable by screen readers but hidden until showCloseHint.
		closeHint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		closeHint.setVisibility(View.GONE);
		contentLayout.addView(closeHint);
	}
}
