/*
 * Forwards the package name, URL and assets it was built with, unchanged, to the owning banner's
 * onInstallClicked on every click.
 */
package com.jalvatia.ads.banner;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
	final BannerView owner;
	final String packageName;
	final String url;
	final AdAssets assets;

	ActionClickListener(BannerView owner, String packageName, String url, AdAssets assets) {
		this.owner = owner;
		this.packageName = packageName;
		this.url = url;
		this.assets = assets;
	}

	@Override
	public void onClick(View v) {
		owner.onInstallClicked(packageName, url, assets);

	}

}
