package com.dalritra.promotion;

import android.app.Activity;
import android.content.res.Resources;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.MyLog;

import java.util.ArrayList;

/**
 * Builds the promotion partners for the main activity from the app's settings and hands every
 * call to each of them.
 *
 * Settings (res/values/promotion.xml), looked up by name:
 *  array  promotion_partners             partners to build: adlatte, apppoint, cashslide, tnk
 *  array  promotion_[partner]_actions    actions the partner acts on (Action_* values)
 *  string promotion_[partner]_api_key, promotion_[partner]_service_id,
 *         promotion_[partner]_promotion_id, promotion_[partner]_user_key   (each may be left out)
 */
public class promotionManager
{
	public static final String TAG = "PROMOTION";

	public static final String Action_AppCreated = "AppCreated";
	public static final String Action_FirstStart = "FirstStart";
	public static final String Action_OnResume = "OnResume";

	private static promotionManager mInstance = null;

	private Activity mActivity;
	private ArrayList<promotionAdapter> mPartners = new ArrayList<promotionAdapter>();

	public static promotionManager getInstance()
	{
		// Built on first use with the main activity of that moment. Later calls keep that activity
		// and partner list even if the main activity changes.
		if ( null == mInstance )
			mInstance = new promotionManager(FunteroMain.getMainActivity());
		return mInstance;
	}

	private promotionManager(Activity inActivity)
	{
		mActivity = inActivity;

		String[] partnerNames = getSettingArray("promotion_partners");
		// Names are matched exactly and case-sensitively. An unknown name is logged and skipped,
		// and a repeated name builds that partner twice.
		for (String partnerName : partnerNames) {
			promotionAdapter partner = createPartner(partnerName);
			if (partner == null) {
				MyLog.d(TAG, "unknown promotion partner : " + partnerName);
				continue;
			}
			// For example, for "tnk" the names are promotion_tnk_actions, promotion_tnk_api_key,
			// and so on.
			String prefix = "promotion_" + partnerName + "_";
			partner.valid_actions = getSettingArray(prefix + "actions");
			partner.api_key = getSettingString(prefix + "api_key");
			partner.service_id = getSettingString(prefix + "service_id");
			partner.promotion_id = getSettingString(prefix + "promotion_id");
			partner.user_key = getSettingString(prefix + "user_key");
			mPartners.add(partner);
		}
	}

	private promotionAdapter createPartner(String partnerName)
	{
		if ( partnerName.equals("adlatte") )
			return new promotion_adLatte(mActivity);
		else if ( partnerName.equals("apppoint") )
			return new promotion_appPoint(mActivity);
		else if ( partnerName.equals("cashslide") )
			return new promotion_cashSlide(mActivity);
		else if ( partnerName.equals("tnk") )
			return new promotion_tnk(mActivity);
		return null;
	}

	/** String setting by name, or null when the app does not define it. */
	private String getSettingString(String resName)
	{
		Resources res = mActivity.getResources();
		// getIdentifier returns 0 when no resource has that name and type.
		int rid = res.getIdentifier(resName, "string", mActivity.getPackageName());
		if (rid == 0)
			return null;
		return res.getString(rid);
	}

	/** String array setting by name, or an empty array when the app does not define it. */
	private String[] getSettingArray(String resName)
	{
		Resources res = mActivity.getResources();
		int rid = res.getIdentifier(resName, "array", mActivity.getPackageName());
		if (rid == 0)
			return new String[0];
		return res.getStringArray(rid);
	}

	public void startSession() {
		// Partners are called in the order of promotion_partners. A partner that throws stops the
		// loop for the partners after it.
		for (promotionAdapter partner : mPartners) {
			partner.startSession();
		}
	}

	public void endSession() {
		for (promotionAdapter partner : mPartners) {
			partner.endSession();
		}
	}

	public void reportForAction(String in_action) {
		// Every partner gets every action. Checking isValidAction is left to each partner.
		for (promotionAdapter partner : mPartners) {
			partner.reportForAction(in_action);
		}
	}
}
