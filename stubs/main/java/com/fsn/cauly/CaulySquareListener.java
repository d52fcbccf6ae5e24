/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulySquareListener: the offerwall's callbacks.
 */
package com.fsn.cauly;

import java.util.ArrayList;

public interface CaulySquareListener {
	void onOpenOfferwall();

	void onCloseOfferwall(int retCode, String retMsg);

	void onOpenOfferDetails();

	void onCloseOfferDetails(int retCode, String retMsg);

	void onOfferStatusReceived(int returnCode, String options);

	void onOfferListReceived(int returnCode, String options, ArrayList<CaulySquareAd> adArray);
}
