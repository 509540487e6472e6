/*
 * Frame layout that refuses touches arriving while another window covers it, and asks the hosting
 * exam screen to log out.
 */
package com.jalrinia.cbtapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.jalrinia.cbtapp.siswa.ExamActivity;

public class SecureFrameLayout extends FrameLayout {

    public SecureFrameLayout(Context context) {
        super(context);
    }

    public SecureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        int flags = event.getFlags();

        // FLAG_WINDOW_IS_OBSCURED (1) atau FLAG_WINDOW_IS_PARTIALLY_OBSCURED (2)
        if ((flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0
                || (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {

            // The logout runs only when the view's context is ExamActivity itself; in either case
            // returning false drops the touch, so children never receive it.
            if (getContext() instanceof ExamActivity) {
                ((ExamActivity) getContext()).forceLogoutOverlay();
            }

            return false; // block event
        }

        return super.onFilterTouchEventForSecurity(event);
    }
}
