/*
 * Stand-in for the Cauly ad SDK's com.fsn.cauly.CaulySquareAd: one ad of an offer list. No offer list
 * is ever received here, so it carries nothing.
 */
package com.fsn.cauly;

public class CaulySquareAd {
}
