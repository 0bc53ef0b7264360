/*
 * Picks the first address that passes the verifier. Local addresses are checked first, in parallel
 * and within a shared time limit; relay addresses are tried one by one only if none of the local
 * ones passes. The call throws, with the last failure message added, when none passes.
 */
package cn.valtafen.verify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class RouteSelector {
    interface Verifier {
        void verify(String address) throws Exception;
    }

    static String choose(List<String> addresses, Verifier verifier, long localMillis)
            throws Exception {
        Exception last = null;
        List<String> local = new ArrayList<>();
        List<String> internet = new ArrayList<>();
        for (String address : addresses) {
            (RelayEndpoint.internet(address) ? internet : local).add(address);
        }
        if (!local.isEmpty()) {
            // At most three checks run at once; with five local addresses, two wait in the queue.
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(3, local.size()));
            CompletionService<String> completion = new ExecutorCompletionService<>(executor);
            List<Future<String>> futures = new ArrayList<>();
            try {
                for (String address : local) {
                    futures.add(completion.submit(() -> {
                        verifier.verify(address);
                        return address;
                    }));
                }
                // One deadline covers all polls: with 2000 ms, a failure after 500 ms leaves 1500
                // ms for the rest.
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(localMillis);
                for (int index = 0; index < local.size(); index++) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) break;
                    // Results arrive in completion order, so the fastest address that passes wins,
                    // not the first one in the list.
                    Future<String> result = completion.poll(remaining, TimeUnit.NANOSECONDS);
                    if (result == null) break;
                    try {
                        return result.get();
                    } catch (ExecutionException error) {
                        // A failed check is recorded and the loop keeps waiting for the others.
                        last = new Exception(error.getCause());
                    }
                }
            } finally {
                // Interrupts checks that are still running, whether the loop returned, timed out
                // or threw.
                for (Future<String> future : futures) future.cancel(true);
                executor.shutdownNow();
            }
        }
        // Relay addresses are tried in list order, with no time limit beyond what the verifier
        // itself applies.
        for (String address : internet) {
            try {
                verifier.verify(address);
                return address;
            } catch (Exception error) {
                last = error;
            }
        }
        throw new Exception("局域网和互联网连接均未通过验证。"
                + (last == null ? "" : last.getMessage()));
    }
}
