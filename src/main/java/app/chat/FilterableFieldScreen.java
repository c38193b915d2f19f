/*
 * Turns one form field into a search box with a drop-down list of options. Typing opens the list,
 * hides the fields below the box, scrolls the box to the top and stretches the list down to the
 * bottom of the root view. Choosing an option writes its text into the field, keeps the option's
 * JSON for the next server request and animates the hidden fields back into view. These steps
 * share the animating flag, lastHeight and the scroll view's layout listener, and onScreenSet must
 * run before any of them; subclasses fill options and supply the text for each option.
 */
package app.chat;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormFieldView;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.LayoutIds;
import app.db.ViewIds;

import app.network.ServerRequest;

import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FilterableFieldScreen extends BaseScreen {

    /**
     * True only while the collapse animation in expandResults runs. While it is set, expandResults
     * only detaches the listener, and setSearchField does not post showResults.
     */
    private boolean animating;
    private LinearLayout fieldContainer;
    /**
     * Scroll view height at the last handled layout pass. The layout listener skips passes with
     * the same height, and expandResults sets it to 0 so the next showing runs again.
     */
    private int lastHeight;
    public ArrayAdapter optionAdapter;
    /**
     * Backing list of the adapter. Indexes into it match list positions and the argument of
     * getOptionText.
     */
    protected ArrayList<JSONObject> options = new ArrayList<>();
    private ListView resultList;
    protected FormFieldView searchField;
    /**
     * Option picked from the list and sent with the request. Any later edit by the user sets it
     * back to null.
     */
    protected JSONObject selectedOption;

    /**
     * Every user edit reopens the results if they are hidden, drops the earlier choice and passes
     * the new text on. Programmatic writes detach this watcher first, so they never reach here.
     */
    protected TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            if (!isResultListVisible()) {
                // setSearchField first runs onQueryChanged with an empty string; the typed text
                // follows two lines below.
                setSearchField(searchField);
            }
            selectedOption = null;
            onQueryChanged(editable.toString());
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    };
    /**
     * Attached by showResults and removed by expandResults, onFieldDeactivated and onQueryChanged,
     * so it rearranges the screen only while the results are open.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        private void resizeResultList() {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) resultList.getLayoutParams();
            layoutParams.height = computeResultHeight();
            resultList.setLayoutParams(layoutParams);
        }

        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layout passes that keep the same scroll view height are ignored.
            if (lastHeight == view.getHeight()) {
                return;
            }
            lastHeight = view.getHeight();
            int indexOfChild = fieldContainer.indexOfChild(searchField);
            // Hide everything below the search field while results are shown
            for (int i = indexOfChild + 1; i < fieldContainer.getChildCount(); i++) {
                View childAt = fieldContainer.getChildAt(i);
                if (!(childAt instanceof AccessibleListView)) {
                    childAt.setVisibility(View.GONE);
                }
            }
            scrollView.scrollTo(0, computeScrollOffset());
            // Posted, so the list height is measured after the hiding and scrolling above have
            // been laid out and the search field's screen position is current.
            activity.getMainView().post(new Runnable() {
                public void run() {
                    resizeResultList();
                }
            });
            scrollView.lockScroll();
            // The list was created at alpha 0 and stays invisible until this first sizing pass.
            resultList.setAlpha(1.0f);
        }
    };

    /**
     * Binds each option's text into a recycled row and makes a tap on a row select that position.
     */
    private class OptionAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        ArrayList<JSONObject> items;
        int layoutResId;

        class ViewHolder {
            TextView label;
        }

        public OptionAdapter(Context context, int layoutResId, ArrayList<JSONObject> items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = items;
        }

        private void onOptionClicked(int i, View view) {
            AppUtils.hideKeyboard(activity);
            selectOption(i);
        }

        public View getView(final int i, View view, ViewGroup viewGroup) {
            View itemView;
            ViewHolder viewHolder;
            if (view == null) {
                itemView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResId, viewGroup, false);
                // Rows and labels are not focusable, so key focus stays on the list itself, where
                // onResultKey reads the selected position.
                itemView.setFocusable(false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) itemView.findViewById(ViewIds.optionLabel);
                viewHolder.label.setFocusable(false);
                itemView.setTag(viewHolder);
            } else {
                itemView = view;
                viewHolder = (ViewHolder) view.getTag();
            }
            String optionText = FilterableFieldScreen.this.getOptionText(i);
            viewHolder.label.setText(optionText);
            // matches treats the localized string as a regular expression over the whole text; a
            // matching row is drawn in the highlight color.
            if (optionText == null || !optionText.matches(SdkCore.listener.getLocalizedString("Current Location"))) {
                viewHolder.label.setTextColor(activity.getResources().getColor(ColorIds.optionText));
            } else {
                viewHolder.label.setTextColor(activity.getResources().getColor(ColorIds.optionHighlight));
            }
            // A new listener is set on every bind, because a recycled row now stands for position
            // i.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onOptionClicked(i, view);
                }
            });
            return itemView;
        }
    }

    /**
     * Wires the field's text watcher, an action callback that opens the results for this field,
     * and a deactivation callback that collapses them.
     */
    private void attachSearchField(final FormFieldView formFieldView) {
        if (formFieldView.getEditText() != null) {
            // The field is attached on setup and again when its view is created: one watcher a field.
            formFieldView.getEditText().removeTextChangedListener(this.searchWatcher);
            formFieldView.getEditText().addTextChangedListener(this.searchWatcher);
        }
        formFieldView.setEditTextActionListener(() -> onSearchFieldActivated(formFieldView));
        formFieldView.setOnDeactivatedListener(this::onFieldDeactivated);
    }

    /**
     * Gives the scroll position that puts the search field at the top: the height and both margins
     * of each child above it, plus the field's own top margin, skipping the result list and
     * children without margin params. Two 100-high fields with 8 top and bottom margins, above a
     * field with top margin 8, give 116 + 116 + 8 = 240. Gives 0 when the field is not in the
     * container.
     */
    private int computeScrollOffset() {
        int indexOfChild = this.fieldContainer.indexOfChild(this.searchField);
        if (indexOfChild == -1) {
            return 0;
        }
        int offset = 0;
        for (int i = indexOfChild; i >= 0; i--) {
            View childAt = this.fieldContainer.getChildAt(i);
            if (childAt != null && (childAt.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) && !(childAt instanceof AccessibleListView)) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) childAt.getLayoutParams();
                offset = i == indexOfChild ? offset + marginLayoutParams.topMargin : offset + childAt.getMeasuredHeight() + marginLayoutParams.bottomMargin + marginLayoutParams.topMargin;
            }
        }
        return offset;
    }

    /**
     * Space between the bottom of the search field and the bottom of the root view, both in screen
     * coordinates. With the root from 0 to 1800 and the field at 400 with height 120, this is 1800
     * - 520 = 1280.
     */
    private int computeResultHeight() {
        int[] iArr = new int[2];
        this.searchField.getLocationOnScreen(iArr);
        int height = this.searchField.getHeight() + iArr[1];
        this.rootView.getLocationOnScreen(iArr);
        return (iArr[1] + this.rootView.getHeight()) - height;
    }

    private boolean onResultKey(View view, int i, KeyEvent keyEvent) {
        // Handles only KeyEvent codes 62 and 66 (space and enter) with no modifiers; other keys
        // fall through to the list.
        if (!keyEvent.hasNoModifiers() || !(i == 62 || i == 66)) {
            return false;
        }
        // Both the down and up events are consumed, but the option is chosen once, on the up
        // event.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            AppUtils.hideKeyboard(activity);
            selectOption(this.resultList.getSelectedItemPosition());
        }
        return true;
    }

    private void showResults() {
        this.resultList.setVisibility(View.VISIBLE);
        // From now on each height change of the scroll view rearranges the screen around the list.
        this.scrollView.addOnLayoutChangeListener(this.layoutChangeListener);
        this.resultList.announceForAccessibility(SdkCore.listener.getLocalizedString("Results shown. Type to filter by text. Swipe right to select option."));
    }

    private boolean isResultListVisible() {
        // 0 is View.VISIBLE.
        return this.resultList.getVisibility() == 0;
    }

    private void createResultList() {
        this.resultList = new AccessibleListView(this.activity);
        // Full width and zero height; the layout listener sets the real height later. The negative
        // top margin makes the list overlap the child laid out just above it by the listTopOffset
        // dimension.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, 0);
        int sideMargin = this.activity.getDimensionPx(Dimens.listSideMargin);
        layoutParams.topMargin = -this.activity.getDimensionPx(Dimens.listTopOffset);
        layoutParams.leftMargin = sideMargin;
        layoutParams.rightMargin = sideMargin;
        this.resultList.setLayoutParams(layoutParams);
        this.resultList.setAlpha(0.0f);
        this.resultList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.resultList.setDividerHeight(0);
        this.resultList.setVisibility(View.GONE);
        this.resultList.setBackgroundColor(-1);
        // Added after every field. Once the layout listener hides the fields below the search
        // field, the list shows directly beneath it.
        this.fieldContainer.addView(this.resultList);
        this.resultList.setAdapter(this.optionAdapter);
        this.resultList.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return onResultKey(view, i, keyEvent);
            }
        });
    }

    /**
     * Makes the given field the active one and resets the query to empty. It posts showResults to
     * the next frame unless a collapse is still animating; in that case the list stays hidden.
     */
    private void setSearchField(FormFieldView formFieldView) {
        this.searchField = formFieldView;
        onQueryChanged("");
        if (!this.animating) {
            this.activity.getMainView().post(new Runnable() {
                public void run() {
                    showResults();
                }
            });
        }
    }

    /**
     * Collapses the results. Unless a collapse is already running, it clears focus, unlocks
     * scrolling, shows the hidden fields again and fades the list out over 250 ms.
     */
    protected void expandResults() {
        // Reset so the same-height guard does not skip the next showing.
        this.lastHeight = 0;
        this.scrollView.removeOnLayoutChangeListener(this.layoutChangeListener);
        if (!this.animating) {
            resetSearchField();
            this.scrollView.unlockScroll();
            int fieldsAboveHeight = 0;
            for (int i = 0; i < this.fieldContainer.indexOfChild(this.searchField); i++) {
                fieldsAboveHeight += this.fieldContainer.getChildAt(i).getHeight();
            }
            boolean focused = false;
            for (int indexOfChild = this.fieldContainer.indexOfChild(this.searchField) + 1; indexOfChild < this.fieldContainer.getChildCount(); indexOfChild++) {
                View childAt = this.fieldContainer.getChildAt(indexOfChild);
                if (childAt != null && !(childAt instanceof AccessibleListView)) {
                    childAt.setVisibility(View.VISIBLE);
                    // Focus goes to the first revealed child that accepts it.
                    if (!focused) {
                        focused = childAt.requestFocus();
                    }
                }
            }
            // The animator runs from 100 to 0, so the scroll moves from fieldsAboveHeight minus
            // scrollInset down to 0. With 480 above and an inset of 80, the step is 4.0, and at
            // value 50 the scroll is 200.
            final float scrollStep = ((float) (fieldsAboveHeight - this.activity.getDimensionPx(Dimens.scrollInset))) / 100.0f;
            ValueAnimator transitionAnimator = ValueAnimator.ofFloat(100.0f, 0.0f);
            transitionAnimator.setDuration(250);
            transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                    scrollView.scrollTo(0, Math.round(scrollStep * floatValue));
                    // The list fades from 1 to 0 while any children after it fade in from 0 to 1.
                    resultList.setAlpha(floatValue / 100.0f);
                    for (int indexOfChild = fieldContainer.indexOfChild(resultList) + 1; indexOfChild < fieldContainer.getChildCount(); indexOfChild++) {
                        fieldContainer.getChildAt(indexOfChild).setAlpha(1.0f - (floatValue / 100.0f));
                    }
                }
            });
            transitionAnimator.start();
            // Set after start; the end listener below clears it.
            this.animating = true;
            transitionAnimator.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                }

                // The list becomes GONE only here, so isResultListVisible stays true until the
                // fade finishes.
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                    resultList.setVisibility(View.GONE);
                }
            });
        }
    }

    private void onSearchFieldActivated(FormFieldView formFieldView) {
        setSearchField(formFieldView);
    }

    /**
     * Writes the option's text into the field without firing the watcher, clears focus, stores the
     * option and collapses the list. i must be a valid index into options.
     */
    public void selectOption(int i) {
        // Taken before the field changes, which may refill the options (a search screen clears
        // them on a new query).
        JSONObject option = this.options.get(i);
        setSearchText(getOptionText(i));
        resetSearchField();
        this.selectedOption = option;
        expandResults();
    }

    /**
     * Replaces the field's text with styled text while the watcher is detached, so the change
     * neither clears selectedOption nor reopens the list. Does nothing when there is no search
     * field or edit text.
     */
    protected void applyDecoratedText(SpannableStringBuilder spannableStringBuilder) {
        if (this.searchField != null && this.searchField.getEditText() != null) {
            this.searchField.getEditText().removeTextChangedListener(this.searchWatcher);
            this.searchField.setDecoratedText(spannableStringBuilder);
            this.searchField.getEditText().addTextChangedListener(this.searchWatcher);
        }
    }

    /**
     * Same detach, write, reattach order as applyDecoratedText, for plain text.
     */
    protected void setSearchText(String str) {
        if (this.searchField != null && this.searchField.getEditText() != null) {
            this.searchField.getEditText().removeTextChangedListener(this.searchWatcher);
            this.searchField.setTextValue(str);
            this.searchField.getEditText().addTextChangedListener(this.searchWatcher);
        }
    }

    protected void resetSearchField() {
        // Focus is cleared only in touch mode; when navigating by keys, the field keeps focus.
        if (this.resultList.isInTouchMode()) {
            this.searchField.clearFieldFocus();
        }
    }

    /**
     * The cast relies on onFieldsCreated having checked that the view is a FormFieldView.
     */
    private void attachFieldView(Field2 field) {
        attachSearchField((FormFieldView) field.view);
    }

    // Subclasses supply the text shown for each option.
    public String getOptionText(int i) {
        // throw null raises a NullPointerException, so any subclass used with this screen must
        // override this method.
        throw null;
    }

    /**
     * Creates the adapter over options. The first field tagged TDFieldOptionSearch whose view is a
     * FormFieldView becomes the search field, and only then are the container looked up, the field
     * wired and the list built. Without such a field none of this happens, and resultList and
     * fieldContainer stay null.
     */
    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);
        this.optionAdapter = new OptionAdapter(this.activity, LayoutIds.optionItem, this.options);
        Iterator it = screen.fields.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Field2 field = (Field2) it.next();
            if (field.params.contains("TDFieldOptionSearch") && (field.view instanceof FormFieldView)) {
                this.searchField = (FormFieldView) field.view;
                break;
            }
        }
        if (this.searchField != null) {
            this.fieldContainer = (LinearLayout) this.scrollView.findViewById(ViewIds.fieldContainer);
            attachSearchField(this.searchField);
            createResultList();
        }
    }

    /**
     * Adds the keys of the chosen option to the request. Nothing is added if the user has typed
     * since choosing.
     */
    @Override
    public void prepareRequest(ServerRequest serverRequest) {
        super.prepareRequest(serverRequest);
        if (this.selectedOption != null) {
            serverRequest.addParams(this.selectedOption);
        }
    }

    /**
     * Search fields created later get their listeners on the next frame, once their views exist.
     * attachSearchField keeps this from adding a second watcher.
     */
    @Override
    public void onFieldsCreated(List<Field2> list) {
        super.onFieldsCreated(list);
        for (final Field2 field : list) {
            if (field.params.contains("TDFieldOptionSearch") && (field.view instanceof FormFieldView)) {
                this.activity.getMainView().post(new Runnable() {
                    public void run() {
                        attachFieldView(field);
                    }
                });
            }
        }
    }

    /**
     * Runs when the field is deactivated and collapses the results.
     */
    @Override
    public void onFieldDeactivated() {
        this.scrollView.removeOnLayoutChangeListener(this.layoutChangeListener);
        expandResults();
    }

    /**
     * The base version only detaches the layout listener, so later height changes stop rearranging
     * the screen until showResults attaches it again.
     */
    public void onQueryChanged(String str) {
        this.scrollView.removeOnLayoutChangeListener(this.layoutChangeListener);
    }
}
