// Stand-in for the Audience Network AdError: why an ad failed to load.
package com.facebook.ads;

public class AdError
{
    private final String errorMessage;

    public AdError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
