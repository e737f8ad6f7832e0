/*
 * Builds a dark vertical menu of text rows, one per added QuickActionItem, and shows it at the
 * anchor's left edge. The constructor hands mTrack to the base setContentView, so the base preShow
 * check passes. show() then rebuilds every row from mActionItems, measures the menu and places it
 * below the anchor, or above when it would overflow the screen bottom and fits above. A row click
 * passes the row view, the item's id and the row's index to the item's listener.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Small action menu below (or, without room, above) its anchor view: one row per
 * QuickActionItem. A click on a row calls the item's listener with the row view, the item's id
 * and the row's position; the listener closes the menu itself.
 */
public class QuickActionPopupWindow extends QuickPopupWindow {

    /**
     * The third argument is the row's index in the order items were added, not an item id.
     */
    public interface OnQuickItemClickListener {
        public void onClick(View quickActionItem, int quickActionId, int actionItemId);
    }

    /** Animation styles for setAnimStyle. */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_NONE = 5;
    public static final int ANIM_AUTO = 6;

    private final Context mContext;
    private final LinearLayout mTrack;
    private final ArrayList<QuickActionItem> mActionItems = new ArrayList<QuickActionItem>();
    /**
     * show() treats only ANIM_NONE apart; any other value, including this default, uses the dialog
     * animation.
     */
    private int mAnimStyle = ANIM_AUTO;

    public QuickActionPopupWindow(View anchor) {
        super(anchor);
        mContext = anchor.getContext();

        mTrack = new LinearLayout(mContext);
        mTrack.setOrientation(LinearLayout.VERTICAL);
        mTrack.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        setContentView(mTrack);
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void addActionItem(QuickActionItem item) {
        // Null items are dropped here, so show() never reads a null entry.
        if (item != null) {
            mActionItems.add(item);
        }
    }

    public void show() {
        preShow();

        // Rows are rebuilt on every show, so showing twice does not duplicate them, and items
        // added since the last show appear.
        mTrack.removeAllViews();
        float density = mContext.getResources().getDisplayMetrics().density;
        // Padding is in dp; at density 2.0 this gives 32 px horizontal and 24 px vertical.
        int padH = (int) (16 * density);
        int padV = (int) (12 * density);
        for (int i = 0; i < mActionItems.size(); i++) {
            final QuickActionItem item = mActionItems.get(i);
            final int position = i;
            TextView row = new TextView(mContext);
            row.setText(item.getTitle());
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setPadding(padH, padV, padH, padV);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set on the item after show still
                    // applies.
                    OnQuickItemClickListener listener = item.getOnClickListener();
                    if (listener != null) {
                        listener.onClick(v, item.getId(), position);
                    }
                }
            });
            mTrack.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchorView.getWidth(),
                location[1] + mAnchorView.getHeight());

        // The menu is measured before it is shown, because the placement below needs its height.
        mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int rootHeight = mTrack.getMeasuredHeight();
        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // Below the anchor when it fits, otherwise above it.
        int yPos = anchorRect.bottom;
        // Example: screen 1920, menu 300, anchor spanning 1640 to 1700; 2000 > 1920 and 1340 >= 0,
        // so y becomes 1340. If the menu fits neither way, it stays below.
        if (yPos + rootHeight > screenHeight && anchorRect.top - rootHeight >= 0) {
            yPos = anchorRect.top - rootHeight;
        }

        if (mAnimStyle == ANIM_NONE) {
            mWindow.setAnimationStyle(0);
        } else {
            mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, anchorRect.left, yPos);
    }
}
