// Stand-in for the Audience Network SDK's Ad interface (com.facebook.ads), which no package
// registry serves.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();
}
