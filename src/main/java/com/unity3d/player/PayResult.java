/*
 * Wraps a payment answer map, such as PayTask.payV2 returns, keeping its resultStatus and result
 * strings; an absent key leaves that field null.
 */
package com.unity3d.player;

import java.util.Map;

public class PayResult {
	private final String resultStatus;
	private final String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
