/*
 * Animation listener that hides one ImageView when its animation finishes; start and repeat are
 * ignored, and the activity reference is stored but not used.
 */
package com.zalletia.belnenex.tvremote;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 图片退场动画监听器。
 *
 * <p>动画结束后将 {@link #imageView} 设为 GONE。</p>
 */
class ImageHideAnimationListener implements Animation.AnimationListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /** 执行退场动画的目标图片视图 */
    final ImageView imageView;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    ImageHideAnimationListener(NewRemoteMainActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    /* ──────────────────────────── 动画回调 ──────────────────────────── */

    @Override
    public void onAnimationStart(Animation animation) {}

    /**
     * Repeats leave the view visible; only the final end hides it.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {}

    /** 动画结束后将图片视图设为 GONE。 */
    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, not INVISIBLE, so the view also stops taking layout space once the exit animation
        // ends.
        imageView.setVisibility(View.GONE);
    }
}
