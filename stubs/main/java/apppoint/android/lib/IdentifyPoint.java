/*
 * Stand-in for the AppPoint SDK's apppoint.android.lib.IdentifyPoint: no AppPoint server is called, so
 * a service check finds no point to give and answers the result callback with NO_SERVICE. The checks
 * asked for are kept in checks (service id, promotion id, user key).
 */
package apppoint.android.lib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IdentifyPoint {
	public static final int NO_SERVICE = -1;
	public static final List<String[]> checks = Collections.synchronizedList(new ArrayList<String[]>());

	public interface OnResultCb {
		void OnResult(int code, String msg);
	}

	private String openApiLocale;
	private OnResultCb onResultCb;

	public IdentifyPoint(Activity activity) {
	}

	public void setOpenAPI_LOCALE(String openApiLocale) {
		this.openApiLocale = openApiLocale;
	}

	public void setOnResultCb(OnResultCb onResultCb) {
		this.onResultCb = onResultCb;
	}

	public void SVCCheck(String serviceId, String promotionId, String userKey) {
		checks.add(new String[] { serviceId, promotionId, userKey });
		if (onResultCb != null) {
			onResultCb.OnResult(NO_SERVICE, "no AppPoint service (locale " + openApiLocale + ")");
		}
	}
}
