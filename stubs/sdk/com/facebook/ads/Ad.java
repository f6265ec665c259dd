// Stand-in for Facebook Audience Network. Common type of all ads, passed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}
