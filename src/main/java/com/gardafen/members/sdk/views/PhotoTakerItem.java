package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import app.db.Dimens;
import app.db.DrawableIds;
import app.ui.ColorUtils;

/**
 * This is the layout class for a single member of {@link PhotoTakerView}.
 */
public final class PhotoTakerItem extends RelativeLayout {

    /**
     * State machine for one item. Exactly one child view is visible in each state.
     */
    public enum ItemState {
        FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT,
        FORM_PHOTO_TAKER_ITEM_STATE_LOADING,
        FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE
    }

    ImageView placeholderView;
    ImageView previewView;
    /**
     * Touches change the state only when this is true, and it starts false.
     */
    boolean interactive = false;
    Field2 card;
    MainActivity activity;
    Object previewCard;
    ProgressSpinner spinner;
    PhotoTakerView photoTakerHost;

    ItemState itemState;

    public PhotoTakerItem(Activity activity, Field2 cardData, PhotoTakerView host) {
        super(activity);

        // Preserve the data that we're going to need.
        card = cardData;
        // The activity must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) activity;
        this.photoTakerHost = host;

        // Register the current object as the one that's "active" in the photo taker host, so that the host can
        // later apply items such as a preview image to it.
        registerActive();

        // The same colour name tints the background and the spinner.
        String colorName = cardData.color;
        int color = ColorUtils.colorFromName(activity, colorName);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(lp);
        this.setBackgroundColor(color);

        placeholderView = new ImageView(activity);
        LayoutParams phicvlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        phicvlp.addRule(PhotoTakerItem.CENTER_IN_PARENT);
        placeholderView.setImageDrawable(activity.getResources().getDrawable(DrawableIds.ic_photo_placeholder));
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(placeholderView, phicvlp);

        spinner = new ProgressSpinner(activity);
        int spinnerSizePx = activity.getResources().getDimensionPixelSize(Dimens.progress_spinner_size);
        LayoutParams splp = new LayoutParams(spinnerSizePx, spinnerSizePx);
        splp.addRule(CENTER_IN_PARENT);
        // Children start hidden. setItemState at the end of the constructor decides which one
        // shows.
        spinner.setVisibility(View.GONE);
        addView(spinner, splp);
        spinner.setColorByFieldColor(colorName);

        previewView = new ImageView(activity);
        LayoutParams pvlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pvlp.addRule(CENTER_IN_PARENT);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setVisibility(View.GONE);
        // Added last, so the preview draws above the placeholder and the spinner.
        addView(previewView, pvlp);

        // Initialize the item state to the default one.
        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT);
    }

    private void hideAllViews() {
        placeholderView.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
    }

    private void registerActive() {
        // If we have passed the reference to the photo taker host, then use it to register as the "active" object.
        if (photoTakerHost != null) {
            photoTakerHost.setActivePhotoTakerItem(this);
        }
    }

    /**
     * Hides everything first, so that after this call only the child matching newState is visible.
     */
    private void setItemState(ItemState newState) {
        // Hide all the views to start.
        hideAllViews();

        // Now, based on the new state, we show the correct view. The automatic state transitions
        // should not be occurring here but in the touch listener.
        if (newState == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING) {
            // If we're in a loading state, then we want to show the spinner AND we also want to make sure that we don't ever show the
            // previewImageView at the same time.
            spinner.setVisibility(View.VISIBLE);

            // Do this as an added safety check.
            if (previewView.getVisibility() == View.VISIBLE) {
                previewView.setVisibility(View.GONE);
            }
        } else if (newState == ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT) {
            // If we're in a default state, then we should show the placeholder view.
            placeholderView.setVisibility(View.VISIBLE);

            // We don't want to show the spinnerView and the previewImageView at the same time as the placeholder view.
        } else {
            // If this is something else, then we assume it's FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE.
            previewView.setVisibility(View.VISIBLE);
        }

        // Finally, update the item state.
        itemState = newState;
    }

    /**
     * Returning false on ACTION_DOWN means the rest of the gesture is not delivered here, so one
     * tap causes at most one transition.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (interactive) {
            // Touching the item anywhere should always cause the current object to be marked as the "active" one. Since this is a member
            // of the photo taker group, we need to always do it on any touch event.
            registerActive();

            // Switch depending on what the item state is and we will move along the state machine accordingly.
            switch (getItemState()) {
                case FORM_PHOTO_TAKER_ITEM_STATE_DEFAULT:
                    // Transition to the loading state. This will also show us the loading spinner.
                    setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_LOADING:
                    // We don't respond to user touches in this state.
                    break;
                case FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE:
                    // Transition to the loading state. This will also show the loading spinner. The image itself
                    // is not changed here.
                    setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_LOADING);
                    break;
            }
        }

        // We didn't handle the touch.
        return false;
    }

    /**
     * Works from any state, including LOADING. A null bitmap still switches to DISPLAYING_IMAGE,
     * with an empty preview.
     */
    public void setPreviewImage(Bitmap bitmap) {
        // Place the image on the display and make sure that the image view is visible. This will
        // hide the placeholder or the spinner at the same time.
        previewView.setImageBitmap(bitmap);
        setItemState(ItemState.FORM_PHOTO_TAKER_ITEM_STATE_DISPLAYING_IMAGE);
    }

    public ItemState getItemState() {
        return itemState;
    }

    public Object getPreviewCard() {
        return previewCard;
    }
}
