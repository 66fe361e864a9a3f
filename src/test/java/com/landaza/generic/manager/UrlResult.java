package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What DnsManager hands to the callback of one findUrlFromDns call. */
class UrlResult implements GetUrlCallback {
    private final CountDownLatch called = new CountDownLatch(1);
    String url;
    String message;
    int errorCode;

    static UrlResult find(Context context, String urlKey) {
        UrlResult result = new UrlResult();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, result);
        return result;
    }

    /** Runs the main looper, where the DNS refresh ends, until the callback is called. */
    UrlResult await() throws InterruptedException {
        while (!called.await(100, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    @Override
    public void onUrlFound(String url) {
        this.url = url;
        called.countDown();
    }

    @Override
    public void onError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
        called.countDown();
    }
}
