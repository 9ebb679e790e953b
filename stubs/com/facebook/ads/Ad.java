// Stand-in for Audience Network's ad type (com.facebook.ads.Ad), which is not available here.
package com.facebook.ads;

public interface Ad {
}
