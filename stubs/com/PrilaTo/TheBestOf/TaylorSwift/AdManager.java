/*
 * Both static methods have empty bodies and return at once.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads. The screens
 * call it where the ad layout would be filled and refreshed.
 */
final class AdManager {
    private AdManager() {
    }

    /** The ad service would fill the screen's contentAdLayout here. */
    static void initContentAd() {
    }

    /** The ad service would reload the shown ads here. */
    static void refreshAds() {
    }
}
