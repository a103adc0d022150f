/* Stand-in for ironSource's banner sizes: see IronSource. */
package com.ironsource.mediationsdk;

public enum EBannerSize {
    BANNER(320, 50),
    LARGE(320, 90),
    RECTANGLE(300, 250),
    SMART(320, 50);

    final int width;
    final int height;

    EBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
