// Stand-in for the Zendesk support SDK's resource class: its app_name is the app's own app_name.
package com.zendesk.sdk;

public final class R
{
    public static final class string
    {
        public static final int app_name = com.funeasylearn.croatian.R.string.app_name;
    }
}
