/*
 * Builds a full-screen, semi-transparent overlay with a centred white message taken from a
 * rewarded ad's localisation map. A tap anywhere removes the overlay from its parent and then
 * tells the delegate. The view lays itself out in code, so it can be added to any ViewGroup
 * without a layout file.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Overlay showing the congratulation message of a completed rewarded video; a tap dismisses it.
 */
class IncentivizedCongratsView extends RelativeLayout {

  /**
   * Called after the overlay has removed itself, on each dismissal.
   */
  interface CongratsViewDelegate {
    void onViewDismissed();
  }

  private static final String CONGRATS_MESSAGE_KEY = "congratsMsg";

  private final CongratsViewDelegate mDelegate;
  private final TextView mMessageView;

  IncentivizedCongratsView(Context context, CongratsViewDelegate delegate) {
    super(context);
    mDelegate = delegate;

    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Alpha 0xCC is 204 of 255, about 80 % opaque black, so the ad stays faintly visible behind
    // the message.
    setBackgroundColor(Color.argb(0xCC, 0, 0, 0));

    mMessageView = new TextView(context);
    mMessageView.setTextColor(Color.WHITE);
    mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    mMessageView.setGravity(Gravity.CENTER);
    // 24 dp turned into pixels for the current screen; at density 2.0 it gives 48 px.
    final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    mMessageView.setPadding(padding, padding, padding, padding);
    final RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    messageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(mMessageView, messageParams);

    // The listener is on the whole full-size layout, so a tap anywhere, not only on the text,
    // dismisses it.
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
  }

  /**
   * Shows the congratulation message of the rewarded ad's localisation map.
   */
  void loadData(Map<String, String> localizationMap) {
    // A null map or a missing congratsMsg key sets null text, which a TextView shows as empty.
    mMessageView.setText(localizationMap != null ? localizationMap.get(CONGRATS_MESSAGE_KEY) : null);
  }

  private void dismiss() {
    final ViewGroup parent = (ViewGroup) getParent();
    // A view that was never attached, or is already detached, still notifies the delegate.
    if (parent != null) {
      parent.removeView(this);
    }
    if (mDelegate != null) {
      mDelegate.onViewDismissed();
    }
  }
}
