package com.zalletia.belnenex.tvremote;

import android.view.MotionEvent;
import android.view.View;

/**
 * 主触摸板触摸监听器。
 *
 * <p>以主触摸板的宽高设置触摸区域，再把事件按路线 0 分发，
 * 最后交给 Activity 自身处理。</p>
 */
class TouchPadTouchListener implements View.OnTouchListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    TouchPadTouchListener(NewRemoteMainActivity activity) {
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
        int width = activity.primaryPad.getWidth();
        int height = activity.primaryPad.getHeight();

        activity.controller.setViewport(1.0f, 1.0f, width, height);

        // 0 = 主触摸板
        activity.controller.handleTouch(event, 0);
        // controller handles the event before the activity does.
        activity.onPrimaryPadTouch(event);

        // Returning true consumes the event, so the rest of the gesture keeps coming here.
        return true;
    }
}
