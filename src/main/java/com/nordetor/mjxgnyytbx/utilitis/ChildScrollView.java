/*
 * Scroll view for nesting inside another scrolling parent: each time its intercept check runs, it
 * asks the whole parent chain not to intercept, so drags stay with this view, then applies the
 * normal ScrollView interception.
 */
package com.nordetor.mjxgnyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ChildScrollView extends ScrollView {
    public ChildScrollView(Context context) {
        this(context,null);
    }

    public ChildScrollView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ChildScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //当产生滑动事件时，让父view不能拦截当前view的滑动事件
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
