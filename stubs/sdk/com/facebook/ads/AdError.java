// Stand-in for Facebook Audience Network. An ad error; the app reads nothing from it.
package com.facebook.ads;

/**
 * Has no error code or message, unlike the SDK's AdError, which gives both.
 */
public class AdError {
}
