/*
 * Starts an EOS assignment fetch by building a FetchAssignmentsCall from the request values and
 * running it; the result reaches the caller only through the completion block.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.List;
import java.util.Map;

/**
 * Calls the EOS (optimize) service.
 */
public class EOSService {

    /**
     * Fetches the player's assignments for the given experiments.
     */
    public void fetchAssignments(ApiToken token, String appId, String playerId, int clientId,
                                 Map<String, String> gameAttributes, Map<String, String> zadeAttributes,
                                 List<String> experiments, CompletionBlock<FetchAssignmentsResult> completionBlock) {
        // Each fetch builds its own call object; this service keeps nothing between fetches.
        new FetchAssignmentsCall(token, appId, playerId, clientId, gameAttributes, zadeAttributes, experiments)
                .execute(completionBlock);
    }
}
