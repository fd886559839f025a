/*
 * Hides an ImageView at the end of its animation and then drops that animation from the view;
 * start and repeat events do nothing and the activity field is not read.
 */
package com.zalletia.belnenex.tvremote;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 图标退场动画监听器——动画结束后隐藏 ImageView 并清除动画。
 *
 * <p>与 {@link ImageHideAnimationListener} 的区别在于 {@code onAnimationEnd()} 中
 * 额外调用了 {@code clearAnimation()}。</p>
 */
class ViewHideClearAnimationListener implements Animation.AnimationListener {

    /* ──────────────────────────── 字段 ──────────────────────────────── */

    final NewRemoteMainActivity activity;

    /** 执行退场动画的目标图片视图 */
    final ImageView imageView;

    /* ──────────────────────────── 构造 ──────────────────────────────── */

    ViewHideClearAnimationListener(NewRemoteMainActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    /* ──────────────────────────── 动画回调 ──────────────────────────── */

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * 动画结束后隐藏图片视图并清除动画状态。
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        imageView.setVisibility(View.GONE);
        // clearAnimation removes the finished animation from the view, so it no longer holds it or
        // applies its transformation; the visibility set above is kept.
        imageView.clearAnimation();
    }
}
