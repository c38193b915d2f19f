package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.db.ViewIds;
import com.gardafen.members.sdk.views.DateFieldView;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.MultiEntryFieldView;

/**
 * Moves focus between form fields, stepping into children of views tagged with
 * ViewIds.CONTAINER_TAG. Each search returns true as soon as one view accepts focus, so the first
 * match in walk order wins.
 */
public class FocusHelper {
  private static boolean focusAdjacent(int _idx, ViewGroup _container, boolean _forward) {
    return (_forward && focusAfter(_idx, _container)) || (!_forward && focusBefore(_idx, _container));
  }

  /**
   * An _idx of 0 or less returns false at once, so the child at index 0 is never tried from here.
   */
  private static boolean focusBefore(int _idx, ViewGroup _container) {
    // Start at _idx and work our way back until
    // we find someplace for the focus to go.

    if (_idx <= 0) {
      return false;
    }

    // The field at _idx itself is tried first, because focus may sit on the field's frame rather
    // than on its input. An input that already has focus is skipped so the search goes on to
    // earlier children.
    View child = _container.getChildAt(_idx);

    if (child instanceof FormFieldView) {
      View input = child.findViewById(ViewIds.INPUT);
      if ((input != null) && !input.isFocused() && input.requestFocus(View.FOCUS_UP)) {
        return true;
      }
    }

    // Hmm.. we need to iterate backwards through our children.
    for (int i = _idx - 1; i >= 0; i--) {
      View child_i = _container.getChildAt(i);
      // A tagged container is walked last child first so that moving backwards lands on the
      // nearest field. If none of its children takes focus, the container itself is tried below.
      if ((child_i.getTag(ViewIds.CONTAINER_TAG) != null) && (child_i instanceof ViewGroup)) {
        // This child is a container...
        ViewGroup container = (ViewGroup) child_i;
        if (container.getChildCount() > 0) {
          for (int j = container.getChildCount() - 1; j >= 0; j--) {
            View frmItem = container.getChildAt(j);
            // This is a section header, lets try
            // assigning focus to the items in the section...
            if (focusChild(frmItem, false)) {
              return true;
            }
          }
        }
      }

      // Either the child is not a container
      // or the container did not have any best children.
      if (focusChild(child_i, false)) {
        return true;
      }
    }


    return false;
  }

  /**
   * An _idx of -1 (not found by indexOfChild) or equal to the child count has nothing after it.
   * Any larger index simply skips the loop.
   */
  private static boolean focusAfter(int _idx, ViewGroup _container) {
    // Start at _idx and work our way forward until
    // we find someplace for the focus to go.

    if ((_idx == -1) || (_idx == _container.getChildCount()))
      // There is no idx, so nothing after it... (invalid index)
      return false;

    for (int i = _idx + 1; i < _container.getChildCount(); i++) {
      View child_i = _container.getChildAt(i);
      if (child_i.getTag(ViewIds.CONTAINER_TAG) != null) {
        // If it is a container, we'll need to check
        // the items in the container...
        ViewGroup container = (ViewGroup) child_i;
        for (int j = 0; j < container.getChildCount(); j++) {
          View child_j = container.getChildAt(j);
          if (focusChild(child_j, true)) {
            return true;
          }
        }
      }

      if (focusChild(child_i, true)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Same walk as focusAfter, but it calls setFocusedStatus on the first FormFieldView whose params
   * lack "TDFieldOptionLocked" instead of requesting Android focus. Locked fields and views of
   * other types are passed over.
   */
  private static boolean activateAfter(int _idx, ViewGroup _container) {
    // Start at _idx and work our way forward until
    // we find something to activate in.

    if ((_idx == -1) || (_idx == _container.getChildCount()))
      // There is no idx, so nothing after it... (invalid index)
      return false;

    for (int i = _idx + 1; i < _container.getChildCount(); i++) {
      View child_i = _container.getChildAt(i);
      if (child_i.getTag(ViewIds.CONTAINER_TAG) != null) {
        // If it is a container, we'll need to check
        // the items in the container...
        ViewGroup container = (ViewGroup) child_i;
        for (int j = 0; j < container.getChildCount(); j++) {
          View child_j = container.getChildAt(j);
          if (child_j instanceof FormFieldView) {
            FormFieldView activity = (FormFieldView) child_j;
            if (!activity.getField().params.contains("TDFieldOptionLocked")) {
              activity.showFocusedStatus();
              return true;
            }
          }
        }
      }

      if (child_i instanceof FormFieldView) {
        FormFieldView activity = (FormFieldView) child_i;
        if (!activity.getField().params.contains("TDFieldOptionLocked")) {
          activity.showFocusedStatus();
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Tries a sideways search first, then a vertical one. If both find nothing, it retries from each
   * ancestor ViewGroup in turn. The recursion ends at the first parent that is not a ViewGroup and
   * returns null there.
   */
  private static View findNextFocus(View child, boolean forward) {
    int direction = forward ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
    View next = child.focusSearch(direction);
    if (next == null) {
      direction = forward ? View.FOCUS_DOWN : View.FOCUS_UP;
      next = child.focusSearch(direction);
    }

    if (next == null) {
      ViewParent parent = child.getParent();
      if (parent instanceof ViewGroup) {
        return findNextFocus((View) parent, forward);
      }
    }
    return next;
  }

  /**
   * Returns true for every unlocked FormFieldView, even when only setFocusedStatus ran and no view
   * took Android focus. That stops the caller's search at that field.
   */
  private static boolean focusChild(View child, boolean _forward) {
    int direction;

    if (child instanceof FormFieldView) {
      FormFieldView view = (FormFieldView) child;
      // A locked field only gets the plain focus request below.
      if (!view.getField().params.contains("TDFieldOptionLocked")) {
        if (_forward) {
          View input = view.findViewById(ViewIds.INPUT);
          if ((input != null) && !input.isFocused() && input.requestFocus()) {
            return true;
          }
        }
        view.showFocusedStatus();
        return true;
      }
    }

    direction = _forward ? View.FOCUS_DOWN : View.FOCUS_UP;
    return child.requestFocus(direction);
  }

  /**
   * Precondition: _view must have a parent that is a ViewGroup, or the cast fails. The search
   * first looks among _view's siblings, then among _container's children around that parent or
   * around _view itself, then falls back to a general focus search.
   */
  public static boolean moveFocusFrom(ViewGroup _container, FormFieldView _view, boolean _forward) {
    ViewGroup parent = (ViewGroup) _view.getParent();

    int child_idx;
    if ((parent.getTag(ViewIds.CONTAINER_TAG) != null) || parent instanceof MultiEntryFieldView
            || parent instanceof DateFieldView) {
      // The parent of our FormFieldView is a container,
      // meaning the focus needs to be moved inside
      // the container.  First we need to move the focus
      // from one FormFieldView to another within the container,
      // then if that doesn't work out we'll move the focus
      // to the next or before container.

      // Find the index of the FormFieldView within the container.
      int idx = parent.indexOfChild(_view);

      if (focusAdjacent(idx, parent, _forward)) {
        return true;
      }

      // Returns -1 when the parent is not a direct child of _container. focusAfter then gives up,
      // and focusBefore also returns false because -1 is at most 0.
      child_idx = _container.indexOfChild(parent);
    } else {
      // Did not find a container, so let's just attempt to move the focus
      // away from this view.
      child_idx = _container.indexOfChild(_view);
    }

    // handle stuff before/after us...
    if (focusAdjacent(child_idx, _container, _forward)) {
      return true;
    }

    // if we couldn't do it in this view, let's try another view
    // below or above us as necessary...
    View next = findNextFocus(_view, _forward);
    if ((next != null) && next.requestFocus()) {
      return true;
    }

    return false;
  }

  /**
   * Follows the same two steps as moveFocusFrom, forward only and without the final focusSearch
   * fallback. MultiEntryFieldView and DateFieldView parents are not treated as containers here.
   */
  public static void activateNext(ViewGroup _container, FormFieldView _view) {
    ViewGroup parent = (ViewGroup) _view.getParent();
    int idx;
    if (parent.getTag(ViewIds.CONTAINER_TAG) != null) {
      idx = parent.indexOfChild(_view);
      if (activateAfter(idx, parent)) {
        return;
      }
      idx = _container.indexOfChild(parent);
    } else {
      idx = _container.indexOfChild(_view);
    }
    activateAfter(idx, _container);
  }
}
