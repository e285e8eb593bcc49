/*
 * Before each draw, resizes the owner's container from the parent's measured size times scale,
 * centres it, and sends the new size to the page. setParent and setScale have to be called before
 * the first draw with an activity present. The owner keeps the last applied size, so work is done
 * only when the computed size changes.
 */
package com.jalvatia.ads.banner;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.jalvatia.util.Logger;

import java.io.IOException;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final BannerView owner;
	private ViewGroup parent;
	private double scale;

	PreDrawListener(BannerView owner) {
		this.owner = owner;
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	@Override
	public boolean onPreDraw() {
		// Returning true lets the draw go ahead even when nothing is done.
		if (owner.activity == null) {
			return true;
		}
		// Example: a parent measuring 640 by 100 with scale 0.5 gives 320 by 50 before
		// computeSize.
		int width = (int) (parent.getMeasuredWidth() * scale);
		int height = (int) (parent.getMeasuredHeight() * scale);
		float density = owner.activity.getResources().getDisplayMetrics().density;
		int[] sizes = owner.computeSize(width, height, density);
		int x = sizes[0];
		int y = sizes[1];
		// Type 8 ignores computeSize and fills the scaled parent exactly.
		if (owner.adType == 8) {
			x = width;
			y = height;
		}
		// An unchanged size returns here, so the container, the page and the bitmap are updated
		// only when the size changes.
		if (x == owner.lastWidth && y == owner.lastHeight) {
			return true;
		}

		owner.lastWidth = x;
		owner.lastHeight = y;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				x, y);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		owner.container.setLayoutParams(layoutParams);
		if (owner.webView != null) {
			owner.webView.loadUrl("javascript:SDKsetSize(" + x + "," + y + ","
					+ density + ");");
		}
		if (owner.adType == 6 || owner.adType == 7) {
			try {
				// x < y, meaning taller than wide, is passed as the flag; a load failure is only
				// logged.
				owner.loadBitmap(x < y);
			} catch (IOException e) {
				Logger.log(BannerView.TAG, "load local bitmap error.");
			}
		}
		return true;
	}

}
