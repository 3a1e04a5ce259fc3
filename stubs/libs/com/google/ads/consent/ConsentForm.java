// Stand-in for the Consent SDK's ConsentForm (com.google.android.ads.consent): it loads,
// and when shown opens and closes at once, reporting the consent status kept on the device
// and no preference for the ad-free option. Each report is posted to the main thread.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context mContext;
    private final ConsentFormListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mLoaded;

    private ConsentForm(Context context, ConsentFormListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        if (!mLoaded) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onConsentFormError("Consent form is not ready to be displayed.");
                }
            });
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onConsentFormOpened();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConsentStatus status = ConsentInformation.getInstance(mContext).getConsentStatus();
                        mListener.onConsentFormClosed(status, false);
                    }
                });
            }
        });
    }

    public static class Builder {
        private final Context mContext;
        private ConsentFormListener mListener;

        /**
         * privacyUrl is ignored, while the SDK's form links to it.
         */
        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The option calls are ignored, since this form offers no choices; the SDK puts each
         * requested option on its form.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(mContext, mListener);
        }
    }
}
