package com.dalritra.promotion;

import android.app.Activity;

/**
 * Base of the promotion partners. promotionManager builds each partner for the main activity and
 * fills its settings (api_key, service_id, promotion_id, user_key and the actions it acts on) from
 * res/values/promotion.xml; a setting the partner does not have stays null.
 */
public abstract class promotionAdapter
{
	protected Activity mActivity;
	protected String name;
	protected String api_key;
	protected String service_id;
	protected String promotion_id;
	protected String user_key;
	/** Actions named by the partner's settings; any other action is ignored. */
	protected String[] valid_actions = new String[0];

	public promotionAdapter(Activity inActivity)
	{
		mActivity = inActivity;
	}

	/** True when the partner's settings name the action. */
	public boolean isValidAction(String in_action)
	{
		// An empty valid_actions accepts no action. A null in_action also returns false, because
		// equals(null) is false.
		for (String action : valid_actions) {
			if (action.equals(in_action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing unless a partner overrides it.
	 */
	public void startApplication() {
	}

	public abstract void startSession();

	public abstract void endSession();

	public abstract void reportForBuy(int inBuyType, String inSellingName);

	public abstract void reportForAction(String in_action);

	public abstract void ShowOfferWall();

	public abstract void SetUserId(String inId);
}
