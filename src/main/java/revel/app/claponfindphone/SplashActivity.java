/*
 * Shows the splash layout while an interstitial ad loads, then opens StartActivity once: either
 * after a timeout, or underneath the ad when it loads. adPending is the shared guard. It is set
 * after the load request and cleared by whichever path navigates first, and also by onDestroy.
 * Every delayed task and the load callback check it first, so any that arrive later do nothing.
 */
package revel.app.claponfindphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends Activity {

    boolean adPending=false;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView();
    }

    private void setView() {
        setContentView(R.layout.activity_splash);

        // If the ad has not loaded within 3 s, this task goes home and finishes the splash.
        new Handler().postDelayed(new HomeTimeoutTask(), 3000);
        LoadAd();

    }

    private void LoadAd() {

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getApplicationContext().getString(R.string.admob_inter));
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);
        adPending=true;


        interstitialAd.setAdListener(new SplashAdListener());
    }

    /**
     * Leaves the splash alive under StartActivity while the ad shows; onAdClosed finishes it.
     */
    private void HomeScreenWithoutFinish()
    {
        adPending=false;
        Intent i = new Intent(this, StartActivity.class);
        startActivity(i);
    }

    private void HomeScreen()
    {
        adPending=false;
        Intent i = new Intent(this, StartActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Left before the timeout, e.g. with back: nothing may open StartActivity any more.
        adPending=false;
        super.onDestroy();
    }

    class HomeTimeoutTask implements Runnable {

        public void run() {

            if(adPending) {

                HomeScreen();
            }
        }
    }


    class SplashAdListener extends AdListener {

        @Override
        public void onAdLoaded() {

            if(interstitialAd.isLoaded()&&adPending) {

                // StartActivity starts before the ad shows, so it is what remains when the ad
                // closes.
                HomeScreenWithoutFinish();
                adPending=false;
                interstitialAd.show();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // A failed load waits 3 s more, but the first timeout usually wins, and whichever runs
            // second sees adPending false.
            new Handler().postDelayed(new DelayedHomeTask(), 3000);

        }

        @Override
        public void onAdOpened() {

            super.onAdOpened();
        }

        @Override
        public void onAdClosed() {

            finish();
        }

        @Override
        public void onAdLeftApplication() {

            super.onAdLeftApplication();
        }

        class DelayedHomeTask implements Runnable {

            public void run() {

                if(adPending) {
                    HomeScreen();
                }
            }
        }


    }

}
