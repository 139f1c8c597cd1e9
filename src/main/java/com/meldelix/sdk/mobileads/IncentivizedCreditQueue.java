package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * Queue of the reward credits earned from ads, handed to {@link AdsDelegate#processCredit} until the app
 * reports them processed.
 */
public interface IncentivizedCreditQueue extends AdService {

    void addCredit(IncentivizedCredit credit);

    void onCreditProcessed(IncentivizedCredit credit);

    List<IncentivizedCredit> getCredits();
}
