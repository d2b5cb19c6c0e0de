/*
 * Stand-in for the Audience Network SDK, whose served build cannot run on a JVM (its code is a
 * DEX asset). Constructs like the SDK; every load is answered with a no-fill error.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
