/*
 * Decides whether a running cast should stop once its deadline passes or a new invite should
 * prompt, only for a different candidate.
 */
package cn.valtafen.verify;

final class CastInvitePolicy {
    static boolean shouldStop(String active, String candidate, long now, long deadline) {
        return active != null && !active.isEmpty() && now >= deadline && !active.equals(candidate);
    }

    static boolean shouldPrompt(String active, String candidate, String activity) {
        return active != null && !active.isEmpty() && !active.equals(candidate)
            && ("invited".equals(activity) || "authorizing".equals(activity));
    }
}
