/*
 * Runs batches of Themis DNS queries off the caller's thread and hands the results to an
 * ApQueryResponseProcessor. sendDnsQuery posts a QueryEvent to the singleton's event thread.
 * onEvent then wraps each QueryRequest in a QueryTask and submits all of them to a shared fixed
 * pool. It polls until they finish or about eight seconds pass, then calls processResponses with
 * every task, finished or not. Each task retries its DNS request and records the outcome in its
 * own fields for the processor to read.
 */
package com.sollevel.themis.dns;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.DnsResolver;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class handles the runner for the server queries.
 */
public class ApQueryRunner extends EventHandlerThread {
    private static String TAG = "OM.ThemisDns.APQueryRunner";
    private static ApQueryRunner instance;
    /**
     * Read once, when executor is built during class initialisation, so changing it later does not
     * resize the pool.
     */
    public static int threadPoolSize = 3;
    /**
     * Split evenly across attempts by integer division: 6000 / 3 gives 2000 ms for the first
     * attempt.
     */
    public static int queryTimeoutMs = 6000;
    public static int retryCount = 3;
    /**
     * Shared by every batch. At most threadPoolSize queries run at once, and extra tasks wait in
     * the pool's queue.
     */
    private final static ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);

    private ApQueryRunner() {
        super(TAG);
        // The handler thread starts in the constructor, so getInstance always returns a runner
        // that can accept posted events.
        super.start();
    }

    private void submitTask(QueryTask runnable) {
        try {
            // The returned Future is ignored; completion is tracked through QueryTask.isDone. If
            // submission throws, that task never runs, done stays false, and the batch waits the
            // full eight seconds.
            executor.submit(runnable);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
    }
    
    private void waitForWorkers(List<ApQueryRunner.QueryTask> list){
        
        try {
            // Polls once a second up to 8 times. The first check comes after the first sleep, so a
            // batch waits at least one second and at most about eight before processing.
            int maxSleepCount = 8;
            for (int count = 0; count < maxSleepCount; count++) {
                Thread.sleep(1000);
                if (allDone(list)) break;
                Logger2.verbose(TAG,"waitForWorkers sleepCount:", count);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and processing goes on with whatever tasks have
            // finished.
            Logger2.error(TAG, e.getMessage());
        }
    }

    /*
     * Runs the queries and hands the results to the response processor.
     */
    private void runQueries(List<QueryRequest> queries, ApQueryResponseProcessor responseProcessor) {
        List<QueryTask> list = new LinkedList<QueryTask>();
        long startTime = System.currentTimeMillis();
        for (QueryRequest request : queries) {
            QueryTask task = new QueryTask(request);
            list.add(task);
            submitTask(task);
        }
        waitForWorkers(list);
        Logger2.verbose(TAG, "Wait over for all queries, initiating response processing...");
        // Runs even if some tasks are still in flight. Those tasks count as failed unless they
        // have already stored a non-empty response.
        responseProcessor.processResponses(list, startTime);
    }

    /**
     * An empty list counts as all done; the loop stops at the first unfinished task.
     */
    private boolean allDone(List<QueryTask> list) {
        boolean result = true;
        for (QueryTask t : list) {
            result &= t.isDone();
            if (!result) break;
        }
        return result;
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one runner and one
     * handler thread.
     */
    public synchronized static ApQueryRunner getInstance() {
        if (instance == null) {
            instance =  new ApQueryRunner();
        }
        return instance;
    }

    @Override
    protected void onEvent(Event event) {
        try {
            // The exact class match means a subclass of QueryEvent would be ignored. Exceptions
            // are logged so the handler thread keeps running.
            if ((event != null) && event.getClass().equals(QueryEvent.class)) {
                QueryEvent queryEvent = (QueryEvent)event;
                runQueries(queryEvent.requests, queryEvent.processor);
            }
        }catch(Exception ex) {
            Logger2.error(TAG, "raised exception while processing event:",ex.getMessage());
        }
    }

    /**
     * Returns true once the event is posted, not when the queries finish; results arrive later
     * through the processor's listener.
     */
    public boolean sendDnsQuery(List<QueryRequest> queries, ApQueryResponseProcessor responseProcessor) {
        boolean eventPosted = false;
        try {
            postEvent(new QueryEvent(queries, responseProcessor));
            eventPosted = true;
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        }
        return eventPosted;
    }

    /**
     * This class handles the details for sending the DNS request.
     */
    static class QueryTask implements Callable<QueryRequest> {
        QueryRequest request;
        private boolean successful = false;
        private boolean done = false;
        private String response = new String();

        private QueryTask(QueryRequest request) {
            this.request = request;
        }

        private void executeQuery() {
            if( this.request== null || this.request.query==null || 
                    StringUtils.isNullOrEmpty(this.request.query.query) ) {
                successful = false;
                Logger2.info(TAG, "Query data not proper..." );
                return;
            }
            

            JniHelper.PreparedQuery query = request.query;
            Logger2.info(TAG, "accessPoints = ", Arrays.toString(request.accessPoints));
            StringBuilder responseBuilder = new StringBuilder();
            DnsResolver dnsResolver = new DnsResolver();

            // With the defaults, the attempts get 2000 ms, then 2000+(0-500)=1500 ms, then
            // 2000+(1000-500)=2500 ms. A 500 ms sleep follows each failure, so a fully failing
            // task takes about 7500 ms, inside the eight-second wait.
            int attemptTime = queryTimeoutMs/retryCount;
            for (int retryAttempt = 0; retryAttempt < retryCount; ++retryAttempt) {
                successful = dnsResolver.sendDNSRequest(query.query, attemptTime, responseBuilder);
                if (successful) {
                    // The response is copied from the builder only on a successful attempt.
                    response = responseBuilder.toString();
                    break;
                }
                try {
                    Thread.sleep(500); // 500ms sleep time in case of failure
                    attemptTime = queryTimeoutMs/retryCount+((retryAttempt*1000)-500);
                } catch (InterruptedException e) {
                    Logger2.error(TAG, e.getMessage());
                }
            }
        }

        public QueryRequest call() {
            try {
                executeQuery();
            } catch (Exception e) {
               Logger2.error(TAG, e.getMessage());
            } finally {
               // done is set even when executeQuery throws, so allDone can complete without
               // waiting for the timeout.
               done = true;
            }
            return request;
        }

        public ArrayList<NetworkEntry> getAPRequestList(){
            return request.apRequests;
        }

        public ArrayList<CellularNetworkHolder> getCNRequestList(){
            return request.cnRequests;
        }

        public JniHelper.ThemisMessageHeader getHeader() {
            return request.header;
        }

        public String getResponse() { return response; }

        public boolean isDone() { return done; }
        
        /**
         * A true flag with an empty response still counts as a failure.
         */
        public boolean isSuccessful() { return successful && !StringUtils.isNullOrEmpty(response); }

    }

    /**
     * Consolidates the access address and the prepared query into a single query request.
     */
    static class QueryRequest {
        private final JniHelper.ThemisMessageHeader header;
        private final JniHelper.PreparedQuery query;
        private final JniHelper.AccessPoint[] accessPoints;
        /**
         * These are the lists the processor later matches against answer entries by position.
         */
        ArrayList<NetworkEntry> apRequests;
        private final JniHelper.CellularNetwork[] cellularNetworks;
        ArrayList<CellularNetworkHolder> cnRequests;

        QueryRequest(JniHelper.ThemisMessageHeader header, 
                    JniHelper.PreparedQuery query,
                    JniHelper.AccessPoint[] accessPoints, 
                    ArrayList<NetworkEntry> apRequests, 
                    JniHelper.CellularNetwork[] cellularNetworks, 
                    ArrayList<CellularNetworkHolder> cnRequests) {
            this.header = header;
            this.query = query;
            this.accessPoints = accessPoints;
            this.apRequests = apRequests;
            this.cnRequests = cnRequests;
            this.cellularNetworks  = cellularNetworks;
        }


    }

    /**
     * A non-static inner class, so each event holds a reference to the runner instance.
     */
    class QueryEvent extends EventHandlerThread.Event {
        public final List<QueryRequest> requests;
        public final ApQueryResponseProcessor processor;
        public QueryEvent(List<QueryRequest> requests, ApQueryResponseProcessor processor) {
            super("APQueryEvent");
            this.requests = requests;
            this.processor = processor;
        }
    }
}
