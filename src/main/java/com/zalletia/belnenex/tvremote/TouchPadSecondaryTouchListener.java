package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;
import android.view.View;

/**
 * 第二触摸板触摸监听器。
 *
 * <p>以第二触摸板的宽高设置触摸区域，再把事件按路线 1 分发，
 * 最后交给 Activity 自身处理。</p>
 */
class TouchPadSecondaryTouchListener implements View.OnTouchListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    TouchPadSecondaryTouchListener(NewRemoteMainActivity activity) {
        this.activity = activity;
    }

    /* ──────────────────────────── 接口实现 ──────────────────────────── */

    /**
     * @param v     触摸目标视图
     * @param event 触摸事件
     * @return 始终返回 true
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The size is read on every event, so a resized view is picked up without setting the
        // listener again.
        int width = activity.secondaryPad.getWidth();
        int height = activity.secondaryPad.getHeight();

        activity.controller.setViewport(1.0f, 1.0f, width, height);

        // 1 = 第二触摸板
        activity.controller.handleTouch(event, 1);
        // controller handles the event before the activity does.
        activity.onSecondaryPadTouch(event);

        // Returning true consumes the event, so the rest of the gesture keeps coming here.
        return true;
    }
}
