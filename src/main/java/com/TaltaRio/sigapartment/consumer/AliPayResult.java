/*
 * Copies the three result strings out of the payment result map once, at construction, and exposes
 * two of them plus a log string.
 */
package com.TaltaRio.sigapartment.consumer;

import java.util.Map;

/**
 * The map that Alipay's PayTask.payV2 returns: resultStatus (9000 is paid), result and memo.
 */
public class AliPayResult {
	private final String resultStatus;
	private final String result;
	private final String memo;

	/**
	 * A missing key leaves its field null, and later changes to the map are not seen.
	 */
	public AliPayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
