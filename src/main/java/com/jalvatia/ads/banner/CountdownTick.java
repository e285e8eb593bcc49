/*
 * One countdown step: while seconds remain it shows, for example, 12 followed by unitText, then
 * decrements. At zero it calls onTimeout on every later run.
 */
package com.jalvatia.ads.banner;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

class CountdownTick implements Runnable {
	final CountdownTextView tv;

	CountdownTick(CountdownTextView tv) {
		this.tv = tv;
	}

	@Override
	public void run() {
		if (tv.remainingSeconds > 0) {
			//倒计时显示剩余秒数
			SpannableString ss = new SpannableString(tv.remainingSeconds
					+ tv.unitText);
			// The span length is the digit count (2 for 12), so only the number is tinted, not the
			// unit.
			ss.setSpan(new ForegroundColorSpan(Color.rgb(255, 136, 136)),
					0,
					String.valueOf(tv.remainingSeconds).length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			tv.setText(ss);

			tv.remainingSeconds--;
		} else {
			// 倒计时结束,通知监听
			if (tv.listener != null) {
				tv.listener.onTimeout();
			}
		}
	}

}
