/*
 * Rate-limits recovery: one attempt at a time, at most every 60 s, or every 5 s when urgent.
 */
package cn.valtafen.verify;

final class RecoveryPolicy {
    private long last = -60_000L;
    private boolean busy;

    synchronized boolean reserve(long now, boolean priority) {
        if (busy || now - last < (priority ? 5_000 : 60_000)) return false;
        last = now;
        busy = true;
        return true;
    }

    synchronized void release() {
        busy = false;
    }

    synchronized void networkChanged() {
        if (!busy) last = -60_000L;
    }
}
