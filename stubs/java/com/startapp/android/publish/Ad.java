// Stand-in for the StartApp ad SDK: no ad service here. The ad handed to an AdEventListener.
package com.startapp.android.publish;

public class Ad {
}
