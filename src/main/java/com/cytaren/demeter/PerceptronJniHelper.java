/*
 * Declares native methods that train or predict from PerceptronParams and report whether a given
 * version is trained, plus static counters.
 */
package com.cytaren.demeter;

public class PerceptronJniHelper
{

    private static String logTag = "OM.PerceptronJniHelper";

    public static int version = 1;

    public static int sampleCount = 0;

    private static boolean initialized = false;

    public native int train(PerceptronParams params);

    public native double[] predict(PerceptronParams params);

    public native int isTrained(int version);
}
