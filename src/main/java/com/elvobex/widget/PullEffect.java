/*
 * Draws a two-layer edge glow for over-scroll pulls: onPull sets alpha and scale directly, release
 * or an idle pull fades them to zero, and draw advances the animation before painting. update
 * interpolates each value from its From to its To field over duration milliseconds on a decelerate
 * curve, and steps the state from PULL to PULL_DECAY to RELEASE to IDLE as each timer runs out.
 * setSize gives draw the view's width and height; draw returns true while redrawing should
 * continue.
 */
package com.elvobex.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class PullEffect {
	
	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int FADE = 2;
	private static final int PULL_DECAY = 4;
	private static final int RELEASE = 3;
	
	private float topScale;
	private float topAlphaFrom, topAlphaTo;
	private float topScaleFrom, topScaleTo;

	private float bottomScale;
	private float bottomAlphaFrom, bottomAlphaTo;
	private float bottomScaleFrom, bottomScaleTo;
	
	private float bottomAlpha;
	private float topAlpha;
	private float duration;
	private long startTime;

	private float pullDistance;
	
	private int state = IDLE;

	private final Interpolator interpolator;

	private int width;
	private int height;
	
	private final Drawable topDrawable;
	private final Drawable bottomDrawable;

	public PullEffect(Drawable top, Drawable bottom) {
		topDrawable = top;
		bottomDrawable = bottom;		
		interpolator = new DecelerateInterpolator();
	}
	
	private void update() {
		// Elapsed fraction capped at 1; e.g. 500 ms into a 1000 ms fade gives t 0.5, which the
		// curve maps to 1-(1-0.5)^2 = 0.75, so an alpha fading from 0.8 reaches 0.2.
		float t = Math.min((AnimationUtils.currentAnimationTimeMillis() - startTime) / duration, 1f);
		float interpolated = interpolator.getInterpolation(t);
		
		topAlpha = topAlphaFrom + (topAlphaTo - topAlphaFrom) * interpolated;
		topScale = topScaleFrom + (topScaleTo - topScaleFrom) * interpolated;

		bottomAlpha = bottomAlphaFrom + (bottomAlphaTo - bottomAlphaFrom) * interpolated;
		bottomScale = bottomScaleFrom + (bottomScaleTo - bottomScaleFrom) * interpolated;
		
		// state changes are driven by elapsed time, not by the interpolated value
		if (t >= 0.999f) {
			switch (state) {			
			case RELEASE:
				state = IDLE;
				break;
			case PULL_DECAY:
				topScale = topScaleFrom + (topScaleTo - topScaleFrom) * interpolated * (bottomScaleTo != 0 ? (1 / (bottomScaleTo * bottomScaleTo)) : Float.MAX_VALUE);
				state = RELEASE;
				break;
			case FADE:
				state = RELEASE;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = 1000;
				
				topAlphaFrom = topAlpha;
				topScaleFrom = topScale;
				bottomAlphaFrom = bottomAlpha;
				bottomScaleFrom = bottomScale;
				
				topAlphaTo = 0;
				topScaleTo = 0;
				bottomAlphaTo = 0;
				bottomScaleTo = 0;
				break;
			case PULL:
				// A pull with no further onPull for 167 ms starts a one-second fade to zero.
				state = PULL_DECAY;
				startTime = AnimationUtils.currentAnimationTimeMillis();
				duration = 1000;
				
				topAlphaFrom = topAlpha;
				topScaleFrom = topScale;
				bottomAlphaFrom = bottomAlpha;
				bottomScaleFrom = bottomScale;
				
				topAlphaTo = 0;
				topScaleTo = 0;
				bottomAlphaTo = 0;
				bottomScaleTo = 0;
				break;
			}
		}
	}
	
	public boolean draw(Canvas canvas) {
		update();
		
		int top = topDrawable.getIntrinsicHeight();
		int bottom = bottomDrawable.getIntrinsicHeight();
		
		float aspect = (float)height/width;
		
		bottomDrawable.setAlpha((int)(Math.max(0, Math.min(bottomAlpha, 1f)) * 255));
		// The bottom layer spans three widths centred on the view; e.g. height 800, width 400,
		// intrinsic 100 and scale 1.5 give 100*1.5*2*0.6 = 180 pixels, capped at three view
		// heights.
		bottomDrawable.setBounds(-width, 0, 2 * width, (int)Math.min((bottom * bottomScale * aspect) * 0.60f, height * 3f));
		bottomDrawable.draw(canvas);
		
		topDrawable.setAlpha((int)(Math.max(0, Math.min(topAlpha, 1f)) * 255));
		topDrawable.setBounds(0, 0, width, (int)(top * topScale));
		topDrawable.draw(canvas);		
			
		return state != IDLE;
	}
	
	public boolean isFinished() {
		return state == IDLE;
	}
	
	public void onPull(float deltaDistance) {
		long t = AnimationUtils.currentAnimationTimeMillis();
		// Further pulls are ignored while the decay fade is still running.
		if (state == PULL_DECAY && t - startTime < duration)
			return;
			
		if (state != PULL)
			bottomScale = 1f;
		
		state = PULL;
		startTime = t;
		duration = 167;
		
		pullDistance += deltaDistance;
		float distance = Math.abs(pullDistance);
		
		// Top alpha is the total pull clamped to 0.6..0.8 and top scale five times it clamped to
		// 0.5..1; e.g. a total of 0.3 gives alpha 0.6 and scale 1.
		topAlphaFrom = topAlphaTo = topAlpha = Math.max(0.6f, Math.min(distance, 0.8f));
		topScaleFrom = topScaleTo = topScale = Math.max(0.5f, Math.min(distance * 5, 1.f));
		
		float bd = Math.min(0.8f, bottomAlpha + Math.abs(deltaDistance) * 0.8f);
		bottomAlphaFrom = bd;
		bottomAlphaTo = bd;
		bottomAlpha = bd;
		
		float bs = Math.abs(deltaDistance);
		if (deltaDistance > 0 && pullDistance < 0)
			bs = -bs;			
		
		if (pullDistance == 0)
			bottomScale = 0;
		
		// Bottom scale grows by five times each step from 1 on a fresh pull, clamped to 0..3; e.g.
		// a first step of 0.1 gives 1.5, and a positive step while the total is negative shrinks
		// it.
		bs = Math.min(3f, Math.max(0, bottomScale + bs * 5));

		bottomScaleFrom = bs;
		bottomScaleTo = bs;
		bottomScale = bs;
	}
	
	public void release() {
		pullDistance = 0;
		
		// Only an active pull or decay fades out; otherwise just the accumulated distance is
		// reset.
		if (state != PULL && state != PULL_DECAY)
			return;
		
		state = RELEASE;
		
		topAlphaFrom = topAlpha;
		topScaleFrom = topScale;
		bottomAlphaFrom = bottomAlpha;
		bottomScaleFrom = bottomScale;
		
		topAlphaTo = 0;
		topScaleTo = 0;
		bottomAlphaTo = 0;
		bottomScaleTo = 0;
		
		startTime = AnimationUtils.currentAnimationTimeMillis();
		duration = 1000;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
