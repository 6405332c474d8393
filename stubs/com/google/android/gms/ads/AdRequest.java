// Stand-in for the Google Mobile Ads AdRequest: a request with the test device ids it names.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest
{
    final List<String> testDevices;

    private AdRequest(List<String> testDevices)
    {
        this.testDevices = testDevices;
    }

    public static final class Builder
    {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId)
        {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
