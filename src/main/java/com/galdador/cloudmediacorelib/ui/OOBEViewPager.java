package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the welcome wizard (OOBEFrag, view id viewpager). Its pages are the wizard's
 * image-and-text screens; OOBEFrag sets the adapter and the page listener.
 */
public class OOBEViewPager extends ViewPager {

    public OOBEViewPager(Context context) {
        super(context);
    }

    public OOBEViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
