/*
 * Shows an update prompt only for a non-empty id when server and connected hold, remoteUpdate and
 * manualPrefix don't, and handled(id) hasn't been called.
 */
package cn.valtafen.verify;

import java.util.HashSet;
import java.util.Set;

final class UpdatePromptPolicy {
    private final Set<String> handled = new HashSet<>();
    boolean shouldShow(String id, boolean server, boolean connected, boolean remoteUpdate, boolean manualPrefix) {
        return id != null && !id.isEmpty() && server && connected && !remoteUpdate && !manualPrefix && !handled.contains(id);
    }
    void handled(String id) { handled.add(id); }
}
