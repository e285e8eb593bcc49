package com.jalvatia.ads.banner;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
	final BannerView owner;
	final String url;
	final String name;
	final AdAssets type;

	ActionClickListener(BannerView owner, String url, String name, AdAssets type) {
		this.owner = owner;
		this.url = url;
		this.name = name;
		this.type = type;
	}

	@Override
	public void onClick(View v) {
		owner.onInstallClicked(url, name, type);

	}

}
