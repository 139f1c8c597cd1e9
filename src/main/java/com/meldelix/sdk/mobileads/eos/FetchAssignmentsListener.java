package com.meldelix.sdk.mobileads.eos;

import java.util.Map;

/**
 * Told when the EOS assignments have been fetched (null when the fetch failed).
 */
public interface FetchAssignmentsListener {

    void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignments);
}
