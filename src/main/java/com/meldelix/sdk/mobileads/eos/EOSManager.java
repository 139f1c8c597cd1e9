/*
 * Fetches experiment assignments for a player in two asynchronous steps: it first asks the auth
 * provider for an anonymous session, then passes that session's API token to the service to fetch
 * the assignments. The resulting map is kept in a field and handed to the single registered
 * listener. Lookups read that field afterwards, so they return null until a fetch has succeeded.
 * The listener is notified on both the success path and the auth error path.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

public class EOSManager {
    private final static String LOG_TAG = EOSManager.class.getSimpleName();

    private EOSService service = new EOSService();
    /**
     * Null until a fetch completes, and it can stay null when the response could not be parsed
     * into assignments.
     */
    private Map<String, EOSAssignment> assignments;
    private FetchAssignmentsListener fetchAssignmentsListener;

    /**
     * Returns null both when assignments have not been loaded and when the key is absent, so
     * callers cannot tell the two cases apart.
     */
    public EOSAssignment getAssignment(String assignmentKey) {
        EOSAssignment result = null;
        if (assignments != null && assignments.containsKey(assignmentKey))
            result = assignments.get(assignmentKey);
        return result;
    }

    private void raiseEvent() {
        if(fetchAssignmentsListener!=null) {
            fetchAssignmentsListener.onFetchAssignmentsComplete(assignments);
        }
    }

    /**
     * Replaces any earlier listener. Each call starts a fresh session and fetch, and the last
     * completion to arrive overwrites the stored map.
     */
    public void start(AuthProvider authProvider, final String appId, final String playerId, final int clientId,
                      final Map<String, String> gameAttributes, final Map<String, String> zadeAttributes,
                      final List<String> experiments, FetchAssignmentsListener fetchAssignmentsCompleteListener) {
        fetchAssignmentsListener = fetchAssignmentsCompleteListener;
        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, String.format("Fetching initializing auth session"));
        }
        authProvider.initializeUserSession(new AbstractAuthCallback(false) {
            @Override
            public void onSuccess(AnonymousSession session) {
                service.fetchAssignments(session.getApiToken(), appId, playerId, clientId,
                        gameAttributes, zadeAttributes, experiments,
                        new CompletionBlock<FetchAssignmentsResult>() {
                            @Override
                            public void onComplete(FetchAssignmentsResult fetchAssignmentsResult) {
                                if(AdLog.isEnabled()) {
                                    AdLog.i(LOG_TAG, String.format("Fetching assignment list"));
                                }
                                assignments = fetchAssignmentsResult.getAssignments();
                                raiseEvent();
                            }
                        });
            }

            @Override
            public void onError(String error) {
                if(AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Auth initialize session Error: %s", error));
                }
                // Still notifies the listener so it is not left waiting. It receives whatever map
                // is already stored, which is null if no fetch has succeeded.
                raiseEvent();
            }
        });
    }

    public Map<String, EOSAssignment> getAssignments() {
        return assignments;
    }
}
