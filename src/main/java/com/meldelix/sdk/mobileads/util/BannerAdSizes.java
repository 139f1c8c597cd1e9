package com.meldelix.sdk.mobileads.util;

/**
 *  <p>
 *  Indicates the desired size of an ad.
 *  <ul>
 *    <li> STANDARD(320, 50)</li>
 *    <li> MEDIUM(300, 250)</li>
 *    <li> LEADERBOARD(728, 90)</li>
 *  </ul>
 */
public class BannerAdSizes {
  /**
   * @hide.
   */
  public static int STANDARD_HEIGHT       = 50;
  /**
   * @hide.
   */
  public static int STANDARD_WIDTH        = 320;
  /**
   * @hide.
   */
  public static int MEDIUM_HEIGHT         = 250;
  /**
   * @hide.
   */
  public static int MEDIUM_WIDTH          = 300;
  /**
   * @hide.
   */
  public static int LEADERBOARD_HEIGHT    = 90;
  /**
   * @hide.
   */
  public static int LEADERBOARD_WIDTH     = 728;
  /**
   * @hide
   */
  public static Long convertAdSizeToLong(int width, int height) {
        // Packs width and height into one number, using two digits for heights under 100 and three
        // otherwise. For example, 320x50 gives 32050, 300x250 gives 300250 and 728x90 gives 72890.
        return (long)((height >= 100 ? width * 1000 : width * 100) + height);
  }
}
