package com.sollevel.themis.probe;

/**
 * This class computes the retry interval using the Fibonacci Sequence.
 */
class ProbeBackoff {

    /**
     * State is static, so every probe in the process shares one backoff sequence.
     */
    private static int lastFibonacci = 5; // minutes
    private static int fibonacciIndex = 5;

    static int nextBackoffMinutes() {
        // Indices 5 to 9 give 5, 8, 13, 21 and 34 minutes; the next call after 34 returns 5 again.
        if (fibonacciIndex <= 9) lastFibonacci = fibonacci(fibonacciIndex);
        else {
            // The index is past 9, so the sequence starts over at 5
            lastFibonacci = 5;
            fibonacciIndex = 5;
        }

        // Incremented after the wrap too, so the call that wraps returns 5 and leaves the index at
        // 6.
        fibonacciIndex++;
        return lastFibonacci;
    }

    /**
     * Recursive call to find the nth Fibonacci number.
     */
    static int fibonacci(int n) {
        // Exponential-time recursion, which is only fine for the small indices used here.
        if (n <= 1) return n;
        return fibonacci(n - 1) + fibonacci(n - 2);
    }

    /**
     * Reset backoff to start again at 5.
     */
    static void resetBackoff() {
        fibonacciIndex = 5;
        lastFibonacci = 5;
    }

    public static int getProbeDelay(boolean probeQuickly) {
        // A quick probe always waits 5 minutes and does not advance the backoff.
        if (probeQuickly) return (5 * 60 * 1000);
        return (nextBackoffMinutes() * 60 * 1000);
    }

}
