package com.galdador.cloudbaselib.ui;

/**
 * One entry of a QuickActionPopupWindow: its title, its id (the callers use the title's string
 * resource id) and the listener told when it is clicked.
 */
public class QuickActionItem {

    private String mTitle = null;
    private int mId = -1;
    private QuickActionPopupWindow.OnQuickItemClickListener mListener = null;

    public QuickActionItem() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setOnClickListener(QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mListener = listener;
    }

    public QuickActionPopupWindow.OnQuickItemClickListener getOnClickListener() {
        return mListener;
    }
}
