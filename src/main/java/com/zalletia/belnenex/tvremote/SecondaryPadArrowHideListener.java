/*
 * Hides the given ImageView once its animation ends, ignoring start and repeat events; it behaves
 * the same as ImageHideAnimationListener, and the stored activity is not read.
 */
package com.zalletia.belnenex.tvremote;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 图片退场动画监听器（第二份）。
 *
 * <p>动画结束后将 {@link #imageView} 设为 GONE。
 * 与 {@link ImageHideAnimationListener} 功能相同，但作用于不同的 ImageView。</p>
 */
class SecondaryPadArrowHideListener implements Animation.AnimationListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /** 执行退场动画的目标图片视图 */
    final ImageView imageView;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    SecondaryPadArrowHideListener(NewRemoteMainActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    /* ──────────────────────────── 动画回调 ──────────────────────────── */

    @Override
    public void onAnimationStart(Animation animation) {}

    /**
     * Nothing happens per repeat, so the view stays visible until the last cycle ends.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {}

    /** 动画结束后将图片视图设为 GONE。 */
    @Override
    public void onAnimationEnd(Animation animation) {
        // With GONE the view no longer takes layout space; its animation is not cleared here,
        // unlike ViewHideClearAnimationListener.
        imageView.setVisibility(View.GONE);
    }
}
