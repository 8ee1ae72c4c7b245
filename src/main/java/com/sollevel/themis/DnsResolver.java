package com.sollevel.themis;

import com.sollevel.device.Logger2;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

public class DnsResolver
{
    private static final String TAG = "OM.DNSUtil";
    /** Boolean to indicate if DNS parameters have been initialized */
    private boolean initialized = false;

    /**
    * Set the parameters the DNS provider will be using.
    */
    private synchronized void initializeDnsParams()
    {
        try
        {
            if (initialized)
                return;

            Resolver defaultResolver = Lookup.getDefaultResolver();

            // Exact class match, so a subclass of ExtendedResolver is left with its own retry
            // count.
            if (defaultResolver.getClass() == ExtendedResolver.class)
            {
                ExtendedResolver extendedResolver = (ExtendedResolver)defaultResolver;
                extendedResolver.setRetries(1);
            }
            // Set initialized to true so we won't have to reinitialize the
            // DNS parameters again
            initialized = true;
        }
        catch (Exception ee)
        {
            Logger2.error(TAG, "initializeDnsParams: exception:", ee.getMessage());
        }
    }

    /**
     * Sends a DNS query of type ANY for the specified name and appends the data
     * of the first answer record to the given builder.
     *
     * @param endpoint
     *            The name to query.
     * @param timeout
     *            The resolver timeout in milliseconds.
     * @param dnsResponse
     *            Receives the data of the first answer record, if any.
     * @return
     *        true if the lookup ran without an exception, false otherwise
     */
    public Boolean sendDNSRequest(String endpoint, int timeout, StringBuilder dnsResponse)
    {
        Boolean status = false;
        Logger2.info(TAG, "Start sendDNSRequest: query=", endpoint);

        try
        {
            // Initialize DNS parameters if they have not been initialized yet
            if (!initialized)
                initializeDnsParams();

            Name hostname = Name.fromString(endpoint);

            Record[] records = null;
            Lookup lookup = new Lookup(hostname, Type.ANY);
            // No cache, so every call goes to the network.
            lookup.setCache(null);

            Resolver resolver = Lookup.getDefaultResolver();
            // A timeout of 100 or less is used as given; for example 500 becomes 400, but 80 stays
            // 80.
            int correctedTimeout = timeout - 100; // reduce timeout by 100ms when that leaves a positive value
            // Changes the process-wide default resolver, so the timeout also applies to other
            // lookups that share it.
            resolver.setTimeout(0, correctedTimeout > 0 ? correctedTimeout : timeout);


            lookup.run();

            records = lookup.getAnswers();
            if (records != null)
            {
                int numRecords = records.length;
                for (int j = 0; j < numRecords; j++)
                {
                    // Only the first answer goes into the builder; the rest are only logged.
                    if(j == 0)
                        dnsResponse.append(records[j].rdataToString());
                    Logger2.info(TAG, "DNS RESPONSE :" + records[j].rdataToString());
                }
            }
            else
                Logger2.info(TAG, "DNS RESPONSE : <empty>, DNS Error:", lookup.getErrorString());

            // True even when there were no answers, since only an exception leaves it false.
            status = true;
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage());
        }
        Logger2.info(TAG, "End sendDNSRequest: query=", endpoint);

        return status;
    }
}
