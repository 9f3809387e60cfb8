/*
 * Shows AdMob ads for an activity: a banner that is added to a given LinearLayout once it has
 * loaded, and an interstitial that shows itself as soon as it loads. The class is its own banner
 * listener, so onAdLoaded here attaches the banner, while the interstitial gets a separate
 * anonymous listener. loadAds can be called again to swap in a fresh banner. The isAdViewAttached
 * flag keeps one banner from being added twice.
 */
package com.ds.shinefilemanager;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class CustomAdManager extends AdListener{

    Context context;
    private LinearLayout layout = null;
    public AdView mAdView= null;
    private InterstitialAd mInterstitial = null;
    private boolean isAdViewAttached = false;


    public CustomAdManager(Context context, LinearLayout layout) {
        this.context = context;
        this.layout = layout;
        isAdViewAttached = false;
    }




    private boolean isNetworkConnected(){
    	return true;
    }

    public void loadAds(){

        if(isNetworkConnected()){
            Constants.Logger("in loadads");
            // The previous banner is taken out of the layout and the flag cleared; otherwise the
            // new view would never be attached, because onAdLoaded checks the flag.
            if(mAdView!=null){
                layout.removeView(mAdView);
                mAdView = null;
                isAdViewAttached = false;
            }

            // Create the adView
            mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            mAdView.setAdSize(AdSize.BANNER);


            // Routes banner events to this object's overrides below.
            mAdView.setAdListener(this);



            // Initiate a generic request to load it with an ad
            mAdView.loadAd(new AdRequest.Builder().build());


        }
    }


    public void showInterstitialAd() {
        if (mInterstitial != null) {
            mInterstitial.show();
        }
    }

    public void loadInterstitialAd() {

        // Create an ad.
        if (isNetworkConnected() || mInterstitial == null) {

            mInterstitial = new InterstitialAd(context);
            mInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            // set the ad listener
            mInterstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    Constants.Logger("ad loaded");
                    // The ad is shown right when it loads, so this path needs no call to
                    // showInterstitialAd.
                    mInterstitial.show();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Constants.Logger("ad closed");
                    if (mInterstitial != null) {
                        mInterstitial = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Constants.Logger("ad failed");
                    if (mInterstitial != null) {
                        mInterstitial = null;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Constants.Logger("ad opened");
                    if (mInterstitial != null) {
                        mInterstitial = null;
                    }

                }
            });


            mInterstitial.loadAd(new AdRequest.Builder().build());
        }


    }

    /**
     * When the banner has loaded, it is attached at full width with wrapped height, at most once
     * per banner because of the flag.
     */
    public void onAdLoaded(){
        Constants.Logger("value is "+ isAdViewAttached);
        if(!isAdViewAttached){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(mAdView, params);
            isAdViewAttached = true;
        }
    }

    /**
     * These empty overrides make banner failures, opens, closes and leaving the app no-ops.
     */
    public void onAdFailedToLoad(int result){
    }

    public void onAdOpened(){
    }

    public void onAdClosed(){
    }

    public void onAdLeftApplication(){

    }


}
