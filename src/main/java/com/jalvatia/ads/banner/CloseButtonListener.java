/*
 * For ad types other than 3 and 6, posts 10010 with the owner's preDownloadData; otherwise sends
 * 10008. In both cases it then sends 10009.
 */
package com.jalvatia.ads.banner;

import android.os.Message;
import android.view.View;

class CloseButtonListener implements View.OnClickListener {
	final BannerView owner;

	CloseButtonListener(BannerView owenr) {
		this.owner = owenr;
	}

	@Override
	public void onClick(View v) {
		if (owner.adType != 3 && owner.adType != 6) {
			Message.obtain(owner.handler, 10010,
					owner.preDownloadData).sendToTarget();
		} else {
			owner.handler.sendEmptyMessage(10008);

		}
		owner.handler.sendEmptyMessage(10009);

	}

}
