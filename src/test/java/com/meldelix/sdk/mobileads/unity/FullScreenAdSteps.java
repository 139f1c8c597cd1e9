package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.meldelix.adserver.AdServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the full-screen ad tests share: the close button of a shown ad, how many times Unity received a method, and the
 * events the server got for a slot.
 */
final class FullScreenAdSteps {

    private FullScreenAdSteps() {
    }

    /** The close button of the ad container an InterstitialActivity shows. */
    static View closeButton(Activity container) {
        return findImageButton(container.findViewById(android.R.id.content));
    }

    /**
     * Searches depth-first in child order and returns the first ImageButton, or null if there is
     * none. The close button must be the first one found.
     */
    private static View findImageButton(View view) {
        if (view instanceof ImageButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findImageButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many messages of the method Unity received. */
    static long received(String method) {
        // The count runs under the list's own lock, so additions from other threads cannot change
        // it mid-stream.
        synchronized (UnityPlayer.messages) {
            // The trailing space keeps a method name from also matching longer names it is a
            // prefix of.
            return UnityPlayer.messages.stream().filter(m -> m.startsWith("MeldelixMobileAdsObject." + method + " ")).count();
        }
    }

    /** The types of the events the server received for the slot, in order. */
    static List<String> eventTypes(AdServer server, String slot) {
        List<String> types = new ArrayList<>();
        for (JsonNode event : server.getEvents()) {
            // path() never returns null, so events missing a field are skipped rather than
            // throwing.
            if (slot.equals(event.path("adSlotName").asText())) {
                types.add(event.path("type").asText());
            }
        }
        return types;
    }

    /**
     * Runs the host until the server has received an event of the type for the slot: some events are sent at once,
     * the others with the next batch, at most the configured eventRetryInterval (30 s) later.
     */
    static List<String> waitForEvent(UnityHost host, String slot, String type) {
        host.waitUntil(() -> eventTypes(host.server, slot).contains(type));
        // The list is read again after the wait so every event of the slot is returned, not only
        // the awaited one.
        return eventTypes(host.server, slot);
    }
}
