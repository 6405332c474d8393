// Stand-in for the Audience Network Ad type: what the ad listener is told about.
package com.facebook.ads;

public interface Ad
{
}
