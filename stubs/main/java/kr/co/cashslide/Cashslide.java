/*
 * Stand-in for the Cashslide SDK's kr.co.cashslide.Cashslide: no server is called; a first launch
 * reported with an api key is kept in firstLaunches.
 */
package kr.co.cashslide;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cashslide {
	public static final List<String> firstLaunches = Collections.synchronizedList(new ArrayList<String>());

	private final String apiKey;

	public Cashslide(Context context, String apiKey) {
		this.apiKey = apiKey;
	}

	public void appFirstLaunched() {
		firstLaunches.add(apiKey);
	}
}
