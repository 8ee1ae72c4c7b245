package com.sollevel.conn.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Provides a common interface for accessing an in-flight service
 * Each provider must implement an instance of this interface
 */
public abstract class InflightService
{
    ServiceStatusCallback callback;
    /**
     * Shared client with 20-second connect and read timeouts; subclasses may use their own HTTP
     * stack.
     */
    OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Checks the availability of the in-flight service for the client
     */
    public abstract void checkInFlightServiceStatus();

    /**
     * @return the in-flight service check retry interval
     */
    public abstract int getRetryInterval();

    /**
     * Requests the flight information and logs it
     */
    public abstract void logFlightInformation();

    /**
     * Subclasses may override this and keep the callback in their own field, leaving this one
     * unset.
     */
    public void setServiceStatusCallback(ServiceStatusCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Callback to communicate the result of checking the airline in-flight service.
     */
    public interface ServiceStatusCallback
    {
        /**
         * Called when the result from the service status check cannot be parsed
         */
        void onParseException();

        /**
         * Called when the service status check has completed
         *
         * @param isServiceAvailable true if the in-flight service is available, false otherwise
         */
        void onServiceStatus(boolean isServiceAvailable);
    }

    /**
     * Represents the availability of in-flight service
     */
    public enum InflightAvailability
    {
        /**
         * availability is not known
         */
        UNKNOWN,

        /**
         * service is known to be available
         */
        AVAILABLE,

        /**
         * service is known to be unavailable
         */
        UNAVAILABLE
    }
}
