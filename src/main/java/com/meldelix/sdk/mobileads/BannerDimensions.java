package com.meldelix.sdk.mobileads;

/**
 * Position and size, in pixels, of a banner before it was resized.
 */
class BannerDimensions {
  final float x;
  final float y;
  final float w;
  final float h;

  BannerDimensions(int left, int top, int width, int height) {
    x = left;
    y = top;
    w = width;
    h = height;
  }
}
