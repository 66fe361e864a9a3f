package com.landaza.generic.manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Prints the URL, or the error, that DnsManager gives for each key of -Dkeys=key1,key2,... */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    @Test
    public void printUrls() throws InterruptedException {
        for (String urlKey : System.getProperty("keys", DnsManager.SERVER_API_URL).split(",")) {
            UrlResult result = UrlResult.find(RuntimeEnvironment.getApplication(), urlKey).await();
            System.out.println(result.url != null ? urlKey + " " + result.url : urlKey + " " + result.errorCode + " " + result.message);
        }
    }
}
