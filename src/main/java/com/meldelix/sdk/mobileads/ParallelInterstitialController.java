/*
 * Runs a client-side auction across several interstitial controllers, one per ad slot name.
 * precache asks the remote service to select ads for every controller not already in flight. The
 * response hands each of those controllers its own slot result. Controllers that report loaded
 * join a queue ordered by revenue descending, then priority ascending. show pops the best loaded
 * controller and displays it; if display fails, the next loaded one is tried until the queue is
 * empty. A wrapper listener on each controller updates the shared tracker and reports auction
 * results before forwarding each event to the caller's delegate.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Loads several interstitial controllers in parallel and shows the best loaded one,
 * ordered by revenue first and priority second.
 */
class ParallelInterstitialController implements InterstitialAd {

    /**
     * Building blocks for the winning reason sent with an auction result, joined as load state,
     * underscore, metric, for example FULL_CPM or PARTIAL_OTHER.
     */
    interface WINNING_REASON {
        String CPM = "CPM";
        String PRIORITY = "PRIORITY";
        String FULLY_LOADED = "FULL";
        String PARTIALLY_LOADED = "PARTIAL";
        String OTHER = "OTHER";
    }

    /**
     * Orders controllers so the best one comes first: higher revenue wins, and on equal revenue
     * the lower priority value wins. Example: revenues 2.0 and 1.5 give -1, putting the 2.0
     * controller ahead; two at 1.0 with priorities 1 and 3 put priority 1 ahead.
     */
    static class InterstitialControllerComparator implements Comparator<InterstitialController> {
        @Override public int compare(InterstitialController left, InterstitialController right) {
            int compareRevenue = compareRevenueDescending(left, right);
            return compareRevenue == 0 ? comparePriorityAscending(left, right) : compareRevenue;
        }

        private static int compareRevenueDescending(InterstitialController left,
                                                    InterstitialController right) {
            // The arguments are swapped relative to left and right so that larger revenue sorts
            // earlier.
            return Double.compare(right.getRevenue(), left.getRevenue());
        }

        private static int comparePriorityAscending(InterstitialController left,
                                                    InterstitialController right) {
            return Double.compare(left.getPriority(), right.getPriority());
        }
    }

    /**
     * Shared state for one parallel controller. The attempted set holds controllers that were
     * requested or loaded and have not since failed, been skipped or been dismissed. The loaded
     * queue holds controllers ready to show, best first. Both are thread-safe collections.
     */
    static class PALInterstitialControllersTracker {
        private Set<InterstitialController> attemptedControllers;
        private PriorityBlockingQueue<InterstitialController> loadedControllers;

        PALInterstitialControllersTracker(final int numberOfControllers) {
            // The capacity is only an initial size, and the queue grows as needed;
            // PriorityBlockingQueue rejects a capacity below one, so at least one controller is
            // required.
            loadedControllers = new PriorityBlockingQueue<>(numberOfControllers, new InterstitialControllerComparator());
            attemptedControllers = Collections.synchronizedSet(new HashSet<InterstitialController>());
        }

        int loadedControllersSize() {
            return loadedControllers.size();
        }

        boolean containsLoadedControllers() {
            return !loadedControllers.isEmpty();
        }

        boolean isBeingAttempted(final InterstitialController controller) {
            return attemptedControllers.contains(controller);
        }

        void removeFromAttempted(final InterstitialController controller) {
            attemptedControllers.remove(controller);
        }

        /**
         * Stamps the request ID and marks the controller attempted; it is usually already marked
         * when the request was sent. Then hands the controller its single slot result.
         */
        void load(final InterstitialController controller, final String requestId, final AdSlotResult adSlotResult) {
            controller.setRequestId(requestId);
            attemptedControllers.add(controller);
            prepareAndLoadCreative(controller, requestId, adSlotResult);
        }

        void addToAttempted(final Collection<InterstitialController> controllers) {
            attemptedControllers.addAll(controllers);
        }

        void addLoaded(final InterstitialController interstitialController) {
            loadedControllers.add(interstitialController);
        }

        /**
         * Removes and returns the head, so a shown controller leaves the queue; returns null when
         * nothing is loaded.
         */
        InterstitialController popBestLoaded() {
            return loadedControllers.poll();
        }

        /**
         * Reads the head without removing it; after a pop this is the runner-up.
         */
        InterstitialController peekBestLoaded() {
            return loadedControllers.peek();
        }

        /**
         * Computes a set difference on a copy, so neither the argument nor the attempted set
         * changes; duplicates in the input collapse.
         */
        Set<InterstitialController> getUnattempted(final Collection<InterstitialController> checkControllers) {
            Set<InterstitialController> unattempted = new HashSet<InterstitialController>(checkControllers);
            unattempted.removeAll(attemptedControllers);
            return unattempted;
        }

        private void prepareAndLoadCreative(final InterstitialController interstitialController,
                                            final String requestId,
                                            final AdSlotResult adSlotResult) {
            interstitialController.setInternalStatesToLoading();
            // The raw List lets one result reach the list-based callback. A slot missing from the
            // response map arrives as a list holding one null.
            List adSlotResults = Collections.singletonList(adSlotResult);
            interstitialController.onSelectAdsComplete(requestId, adSlotResults);
        }
    }

    /**
     * Installed as each controller's delegate. On each lifecycle event it updates the tracker
     * first, then forwards to the caller's delegate when one is set. As an inner class it reaches
     * the outer tracker, show and reporting methods.
     */
    class PALInterstitialListener implements InterstitialAdDelegate {
        private InterstitialController controller;
        private InterstitialAdDelegate delegate;

        PALInterstitialListener(final InterstitialController controller) {
            this.controller = controller;
        }

        public void setDelegate(InterstitialAdDelegate interstitialListener) {
            delegate = interstitialListener;
        }

        public InterstitialAdDelegate getDelegate() {
            return delegate;
        }

        @Override public void onLoadedAd(String adSlotName) {
            // Loaded controllers stay in the attempted set, so a later precache does not request
            // them again while they wait to be shown.
            interstitialControllersTracker.addLoaded(controller);

            if (delegate != null) {
                delegate.onLoadedAd(adSlotName);
            }
        }

        @Override public void onFailedToLoadAd(final String adSlotName) {
            // Leaving the attempted set makes the controller eligible for the next precache; the
            // same holds for skip, dismissal, display failure and memory threshold.
            interstitialControllersTracker.removeFromAttempted(controller);

            if (delegate != null) {
                delegate.onFailedToLoadAd(adSlotName);
            }
        }

        @Override public void onDisplayedAd(final String adSlotName, final String surface) {
            // show has already popped this controller from the queue, so the queue head is now the
            // runner-up used in the report.
            reportClientAuctionResultTaxonomy(controller);

            if (delegate != null) {
                delegate.onDisplayedAd(adSlotName, surface);
            }
        }

        @Override public void onSkippedAd(final String adSlotName) {
            interstitialControllersTracker.removeFromAttempted(controller);

            if (delegate != null) {
                delegate.onSkippedAd(adSlotName);
            }
        }

        @Override public void onFailedToDisplayAd(String adSlotName, boolean continueLoading, String surface) {
            interstitialControllersTracker.removeFromAttempted(controller);
            // Rather than forwarding the failure at once, falls back to the next loaded
            // controller.
            showNextIfLoadedOtherWiseNotifyWithError(adSlotName, continueLoading, surface);
        }

        @Override public void onDismissedAd(String adSlotName, boolean creditGranted, String surface) {
            interstitialControllersTracker.removeFromAttempted(controller);

            if (delegate != null) {
                delegate.onDismissedAd(adSlotName, creditGranted, surface);
            }
        }

        @Override public float getVolumeForAd(final String adSlotName) {
            if (delegate != null) {
                return delegate.getVolumeForAd(adSlotName);
            } else {
                return 0.0f;
            }
        }

        @Override public void onClickedAd(final String adSlotName, final String surface) {
            if (delegate != null) {
                delegate.onClickedAd(adSlotName, surface);
            }
        }

        @Override public void onFailedMemoryThreshold(final String stage, final String adSlotName, final String surface) {
            interstitialControllersTracker.removeFromAttempted(controller);

            if (delegate != null) {
                delegate.onFailedMemoryThreshold(stage, adSlotName, surface);
            }
        }

        /**
         * A display failure cascades. show pops the next best controller and displays it, and that
         * controller's own failure lands here again, until the queue is empty. Only then is the
         * caller told, with the last failing slot's name and its continueLoading flag.
         */
        private void showNextIfLoadedOtherWiseNotifyWithError(final String adSlotName,
                                                              final boolean continueLoading,
                                                              final String surface) {
            if (interstitialControllersTracker.loadedControllersSize() == 0) {
                if (delegate != null) {
                    delegate.onFailedToDisplayAd(adSlotName, continueLoading, surface);
                }
            } else {
                show(surface);
            }
        }
    }

    /**
     * Receives the remote ad selection for the slot names sent by
     * loadUnattemptedAdsWithCallbackToListener.
     */
    class PALSelectAdsListener implements SelectAdsListener {

        /* Only present to satisfy the interface; the parallel flow
         * uses the overload that receives results keyed by slot name.
         */
        @Override
        public void onSelectAdsComplete(String requestId, List<AdSlotResult> list) {
            throw new UnsupportedOperationException("This method should never be called, and will go away in a future release");
        }

        public void onSelectAdsComplete(final List<String> requestedAdSlotNames,
                                        final String requestId,
                                        final Map<String, AdSlotResult> results) {
            // A missing results map is treated as empty
            Map<String, AdSlotResult> safeResults = results == null ?
                  Collections.<String, AdSlotResult>emptyMap() : results;
            // The report reads the requestId and previousRequestId fields and the loaded count at
            // this moment. That is before any controller from this response has been given its
            // result.
            reportClientAuctionTaxonomy();
            loadLineItemsByInterstitialControllers(requestedAdSlotNames, requestId, safeResults);
        }
    }

    private static final String LOG_TAG = ParallelInterstitialController.class.getSimpleName();

    /**
     * A new value is made by each precache that sends a request. previousRequestId keeps the one
     * before it for the client auction report and is null until the second request.
     */
    private String requestId;
    private String previousRequestId;
    private AdConfiguration adConfiguration;
    private AdRemoteService adRemoteService;
    private AdReportService adReportService;
    private InterstitialAdDelegate delegate;
    private Map<String, InterstitialController> interstitialControllersMap;
    private AdTargetingParameters adTargetingParameters;
    private PALSelectAdsListener selectAdsListener = new PALSelectAdsListener();
    private PALInterstitialControllersTracker interstitialControllersTracker;

    /**
     * Uses fresh targeting parameters and a tracker whose initial capacity is the controller
     * count.
     */
    ParallelInterstitialController(final List<InterstitialController> interstitialControllers, final AdRemoteService adRemoteService,
                                   final AdReportService adReportService, final AdConfiguration adConfiguration) {
        this(interstitialControllers, adRemoteService, adReportService, adConfiguration,
              new AdTargetingParameters(),
              new PALInterstitialControllersTracker(interstitialControllers.size()));
    }

    ParallelInterstitialController(final List<InterstitialController> interstitialControllers, final AdRemoteService adRemoteService,
                                   final AdReportService adReportService, final AdConfiguration adConfiguration,
                                   final AdTargetingParameters adTargetingParameters, final PALInterstitialControllersTracker interstitialControllersTracker) {
        this.adRemoteService = adRemoteService;
        this.adReportService = adReportService;
        this.adConfiguration = adConfiguration;
        // Installs a wrapper listener on each controller before any caller delegate exists;
        // setDelegate later fills in the wrappers.
        this.interstitialControllersMap = createMapForControllersAndAddListeners(interstitialControllers);
        this.adTargetingParameters = adTargetingParameters;
        this.interstitialControllersTracker = interstitialControllersTracker;
    }

    public String getName() {
        // Sorting makes the name independent of HashMap order: slots b and a give a:b. Used as the
        // aggregate slot name in reports and in the no-ad failure callback.
        Set<String> adSlotNames = new TreeSet<>(interstitialControllersMap.keySet());
        return TextUtils.join(":", adSlotNames);
    }

    @Override
    public void precache() {
        // Passes the single shared listener, so every response is routed through
        // PALSelectAdsListener.
        loadUnattemptedAdsWithCallbackToListener(selectAdsListener);
    }

    @Override
    public void show(String surface) {
        // Takes the best loaded controller by revenue, then priority. Once popped it is not
        // offered again, even if its display fails.
        InterstitialController interstitialController = interstitialControllersTracker.popBestLoaded();

        if (interstitialController == null) {
            AdLog.w(LOG_TAG, "Failed to display ads because no ads have been loaded");

            if (delegate != null) {
                // Uses the aggregate name, since no single slot is involved, and continueLoading
                // false.
                delegate.onFailedToDisplayAd(getName(), false, surface);
            }
        } else {
            showFromInterstitialController(interstitialController, surface);
        }
    }

    @Override
    public void show(boolean precachedOnly, String surface) {
        if (!precachedOnly) {
            // Always behaves as precached-only, because show draws solely from loaded controllers.
            AdLog.w(LOG_TAG, "Argument 'preachedOnly' is ignored, PAL interstitial ads are only shown after precaching");
        }

        if (TextUtils.isEmpty(surface)) {
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }

        show(surface);
    }

    @Override
    public boolean isAvailable() {
        // True once any controller has reported loaded and has not yet been popped by show.
        return interstitialControllersTracker.containsLoadedControllers();
    }

    @Override
    public void destroy() {
        destroyInterstitialControllers();
    }

    @Override
    public void setDelegate(InterstitialAdDelegate interstitialListener) {
        delegate = interstitialListener;
        // Each wrapper must receive the new delegate, because the controllers hold only their
        // wrappers.
        addDelegateToInterstitialControllerListeners();
    }

    @Override
    public void addTargetingParameter(final String name, final AdTargetingValue adTargetingValue) {
        adTargetingParameters.add(name, adTargetingValue);
    }

    @Override
    public void removeTargetingParameter(final String name) {
        adTargetingParameters.remove(name);
    }

    @Override
    public void removeAllTargetingParameters() {
        adTargetingParameters.removeAll();
    }

    @Override
    public void onResumeActivity() {
        AdLog.w(LOG_TAG, "Method onResumeActivity is unsupported");
    }

    @Override
    public void onPauseActivity() {
        AdLog.w(LOG_TAG, "Method onPauseActivity is unsupported");
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public BrandedHudIcon getBrandedHudIcon() {
        return null;
    }

    @Override
    public void setFacebookDelegate(final FacebookDelegate facebookDelegate) {
        setFacebookDelegateInInterstitialControllers(facebookDelegate);
    }

    @Override
    public String offerImageUrl() {
        // Null when no controller has a URL; otherwise the non-null URLs joined with commas, e.g.
        // u1,u2, in map iteration order.
        String offerImageUrl = null;
        List<String> imageURLs = getOfferImageUrlFromInterstitialControllers();

        if (!imageURLs.isEmpty()) {
            offerImageUrl = TextUtils.join(",", imageURLs);
        }

        return offerImageUrl;
    }

    PALSelectAdsListener getSelectAdsListener() {
        return selectAdsListener;
    }

    AdRemoteService getAdRemoteService() {
        return adRemoteService;
    }

    AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    Collection<InterstitialController> getInterstitialControllers() {
        // Returns the map's live values view, which the bulk operations below iterate.
        return interstitialControllersMap.values();
    }

    InterstitialAdDelegate getDelegate() {
        return delegate;
    }

    /**
     * Keyed by ad slot name. With duplicate slot names the later controller replaces the earlier
     * one in the map, though both get a listener.
     */
    private Map<String, InterstitialController> createMapForControllersAndAddListeners(List<InterstitialController> interstitialControllers) {
        Map<String, InterstitialController> controllers = new HashMap<>();

        for (InterstitialController controller : interstitialControllers) {
            addLifeCycleListenersToController(controller);
            String lineItemName = controller.getAdSlotName();
            controllers.put(lineItemName, controller);
        }

        return controllers;
    }

    private void addLifeCycleListenersToController(final InterstitialController controller) {
        controller.setDelegate(new PALInterstitialListener(controller));
    }

    private void addDelegateToInterstitialControllerListeners() {
        for (InterstitialController controller : getInterstitialControllers()) {
            // Restores the wrapper if the controller's delegate was replaced, so the cast below
            // cannot throw ClassCastException.
            updateBadControllerListenerJustInCase(controller);
            PALInterstitialListener listener = (PALInterstitialListener) controller.getDelegate();
            listener.setDelegate(delegate);
        }
    }

    private void updateBadControllerListenerJustInCase(final InterstitialController controller) {
        InterstitialAdDelegate currentListener = controller.getDelegate();

        if (currentListener == null || delegateIsNotPALInterstitialListener(currentListener)) {
            controller.setDelegate(new PALInterstitialListener(controller));
        }
    }

    private boolean delegateIsNotPALInterstitialListener(final InterstitialAdDelegate listener) {
        return !(listener instanceof PALInterstitialListener);
    }

    private void destroyInterstitialControllers() {
        for (InterstitialController interstitialController : getInterstitialControllers()) {
            interstitialController.destroy();
        }
    }

    private void setFacebookDelegateInInterstitialControllers(final FacebookDelegate facebookDelegate) {
        for (InterstitialController interstitialController : getInterstitialControllers()) {
            interstitialController.setFacebookDelegate(facebookDelegate);
        }
    }

    private List<String> getOfferImageUrlFromInterstitialControllers() {
        List<String> imageURLs = new ArrayList<>();

        for (InterstitialController controller : getInterstitialControllers()) {
            if (controller.offerImageUrl() != null) {
                imageURLs.add(controller.offerImageUrl());
            }
        }

        return imageURLs;
    }

    private void loadUnattemptedAdsWithCallbackToListener(PALSelectAdsListener selectAdsListener) {
        // Requests only controllers that are not in flight, loaded or awaiting dismissal.
        final Set<InterstitialController> notAttempted = interstitialControllersTracker.getUnattempted(getInterstitialControllers());

        if (notAttempted.isEmpty()) {
            AdLog.i(LOG_TAG, "Skipping precache since all ads are still being attempted");
        } else {
            // Marks them attempted before the remote call, so a second precache before the
            // response does not request them twice.
            interstitialControllersTracker.addToAttempted(notAttempted);
            updateCurrentAndPreviousRequestId();
            reportLoadAdTaxonomy();
            List<String> adSlotNames = getControllerNames(notAttempted);
            // adConfiguration caps the line items returned. The response reaches selectAdsListener
            // together with these same slot names.
            adRemoteService.selectAds(adSlotNames, requestId, adTargetingParameters, adConfiguration.getMaxInterstitialLineItems(), selectAdsListener);
        }
    }

    private void updateCurrentAndPreviousRequestId() {
        previousRequestId = requestId;
        // A random UUID per request; the outgoing value is kept as previousRequestId.
        requestId = UUID.randomUUID().toString();
    }

    private List<String> getControllerNames(Collection<InterstitialController> controllers) {
        List<String> lineItemNames = new ArrayList<>();
        for (InterstitialController controller : controllers) {
            lineItemNames.add(controller.getAdSlotName());
        }
        return lineItemNames;
    }

    private void reportLoadAdTaxonomy() {
        adReportService.reportLoadAd(getName(), LineItem.AdSlotType.Interstitial, requestId, true, null);
    }

    private void reportClientAuctionTaxonomy() {
        // Sends the total controller count and how many were loaded when the response arrived,
        // e.g. 3 and 1.
        adReportService.reportClientAuction(getName(), requestId, interstitialControllersMap.size(),
              interstitialControllersTracker.loadedControllersSize(), previousRequestId);
    }

    private void reportClientAuctionResultTaxonomy(final InterstitialController winningController) {
        // show already polled the winner, so the queue head is the next best loaded controller, or
        // null when the winner was the only one.
        InterstitialController runnerUp = interstitialControllersTracker.peekBestLoaded();
        boolean isLoneWorker = runnerUp == null;

        // Adds the winner back into the count. Example: with three controllers all loaded, show
        // leaves two queued, so loadedCount is 3, which equals the map size and gives FULL; with
        // one queued it is 2 and gives PARTIAL.
        int loadedCount = interstitialControllersTracker.loadedControllersSize() + 1;
        String winningReason = (loadedCount == interstitialControllersMap.size() ? WINNING_REASON.FULLY_LOADED : WINNING_REASON.PARTIALLY_LOADED)
              + "_" + getWinningMetric(winningController, runnerUp);

        // The runner-up name and revenue are sent as null when there is no runner-up.
        adReportService.reportClientAuctionResult(winningController.getAdSlotName(), requestId, isLoneWorker ? null : runnerUp.getAdSlotName(),
              winningReason, loadedCount, isLoneWorker ? null : Double.valueOf(runnerUp.getRevenue()));
    }

    private String getWinningMetric(final InterstitialController winningController,
                                    final InterstitialController runnerUp) {
        // OTHER covers a missing runner-up and a tie on both revenue and priority.
        String winningMetric = WINNING_REASON.OTHER;

        if (runnerUp != null) {
            // Reuses the queue ordering, where -1 means the winner ranks ahead on that key.
            // Example: revenues 2.0 and 1.5 give CPM; both at 1.0 with priorities 1 and 3 give
            // PRIORITY.
            if (InterstitialControllerComparator.compareRevenueDescending(winningController, runnerUp) == -1) {
                winningMetric = WINNING_REASON.CPM;
            } else if (InterstitialControllerComparator.comparePriorityAscending(winningController, runnerUp) == -1) {
                winningMetric = WINNING_REASON.PRIORITY;
            }
        }

        return winningMetric;
    }

    private void loadLineItemsByInterstitialControllers(final List<String> requestedAdSlotNames,
                                                        final String requestId,
                                                        final Map<String, AdSlotResult> adSlotResults) {
        // Iterates the requested names rather than the results map. Every requested controller
        // gets a load call, with a null result when the response lacks its slot. Names with no
        // controller are skipped.
        for (String lineItemName : requestedAdSlotNames) {
            InterstitialController controller = interstitialControllersMap.get(lineItemName);

            if (controller != null) {
                interstitialControllersTracker.load(controller, requestId, adSlotResults.get(lineItemName));
            }
        }
    }

    private void showFromInterstitialController(final InterstitialController loadedController, final String surface) {
        // Resets the display state to IDLE before showing. Passes precachedOnly true because this
        // controller came from the loaded queue.
        loadedController.mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
        loadedController.show(true, surface);
    }
}
