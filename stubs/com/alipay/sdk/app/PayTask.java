// Stand-in for the Alipay SDK's PayTask, a billing client that is not rebuilt: every payment answers unpaid,
// with the result status of a payment the user cancelled.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * orderInfo is ignored; Alipay's payV2 blocks while paying.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		return result;
	}
}
