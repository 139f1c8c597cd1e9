package com.meldelix.sdk.mobileads.video;

/**
 * Receives the load, completion, click-through and progress events of a {@link ZAPVideoView}.
 */
public interface ZAPVideoViewDelegate {
  void onVideoDidLoad(ZAPVideoView view);

  void onVideoFailedToLoad(ZAPVideoView view);

  void onVideoDidComplete(ZAPVideoView view);

  void onRedirectRequested(ZAPVideoView view);

  void videoReportQuartile(int quartile);

  /**
   * Both are whole seconds: where playback stopped and how much was left to play.
   */
  void videoReportStop(long stoppedAtSeconds, long remainingSeconds);
}
