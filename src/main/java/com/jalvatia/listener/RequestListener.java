/*
 * Callback pair that reports either a parsed AdResponse or a PBException.
 */
package com.jalvatia.listener;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

public interface RequestListener {

	public void onSuccess(AdResponse resp);

	public void onFailure(PBException e);
}
