package com.fendatro.smartconnect.latency;

import com.sollevel.device.NamedThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Simple class to test the network latency to a server.
 */
class LatencyTester
{
    static int httpPort = 80; // For connection.
    /**
     * The probe only times a TCP connect to port 80, not an ICMP ping.
     */
    static int probePort = httpPort; // Change to echo port for ping.

    public LatencyTester()
    {
    }
    
    /**
     * Get the ping latency to a server
     * @param server the server to ping
     * @return a string indicating the response time, the error, or "Timed out"
     * @throws IOException if there was a problem creating the connector
     * @throws InterruptedException if interrupted while waiting for the probe
     */
    public String getLatency(String server) throws IOException, InterruptedException
    {
        LatencyConnector connector = new LatencyConnector();
        connector.start();
        LatencyProbe testProbe = new LatencyProbe(server);
        connector.startProbe(testProbe);

        // The result is read after a fixed 2 seconds; a connect that has not finished by then is
        // reported as "Timed out".
        Thread.sleep(2000);
        connector.requestStop();
        connector.join();

        return testProbe.getLatency();
    }

    // Simple Non Blocking connector. A new instance is typically created and
    // run on a latency test.
    static class LatencyConnector extends NamedThread
    {
        /**
         * The list is locked by both startProbe and the selector thread, because channels are
         * registered only on the selector thread after wakeup.
         */
        LinkedList pendingProbes = new LinkedList();

        volatile boolean stopRequested = false;
        Selector selector;

        LatencyConnector() throws IOException
        {
            super("OM.Connector");
            selector = Selector.open();
        }

        void registerPendingProbes() throws IOException
        {
            synchronized (pendingProbes)
            {
                while (pendingProbes.size() > 0)
                {
                    LatencyProbe probe = (LatencyProbe) pendingProbes.removeFirst();
                    try
                    {
                        // The probe is attached to the key so that handleReadyKeys can stamp its
                        // end time.
                        probe.channel.register(selector, SelectionKey.OP_CONNECT, probe);
                    } catch (IOException ioe)
                    {
                        probe.channel.close();
                        probe.error = ioe;
                    }
                }
            }
        }

        void startProbe(LatencyProbe latencyProbe)
        {
            if (latencyProbe.address == null)
                return;
            SocketChannel sc = null;
            try
            {
                sc = SocketChannel.open();
                sc.configureBlocking(false);
                boolean immediateConnection = sc.connect(latencyProbe.address);
                latencyProbe.channel = sc;
                latencyProbe.startTime = System.currentTimeMillis();

                // An immediate connect records zero latency and is never registered.
                if (immediateConnection)
                {
                    // We were able to connect immediately, usually happens on a local connection
                    latencyProbe.endTime = latencyProbe.startTime;
                    sc.close();
                    return;
                }
                synchronized (pendingProbes)
                {
                    pendingProbes.add(latencyProbe);
                }
                // wakeup selector to register pending sockets.
                selector.wakeup();
            } catch (IOException ioe)
            {
                if (sc != null)
                    try
                    {
                        sc.close();
                    } catch (IOException cioe)
                    {
                        //  Ignore io exception if we are already handling another IOException
                    }
                latencyProbe.error = ioe;
            }
        }

        void handleReadyKeys() throws IOException
        {
            Set selectedKeys = selector.selectedKeys();
            for (Iterator iterator = selectedKeys.iterator(); iterator.hasNext(); )
            {
                SelectionKey key = (SelectionKey) iterator.next();
                // The key must be removed from the selected set, or it would be handled again on
                // the next select.
                iterator.remove();
                LatencyProbe probe = (LatencyProbe) key.attachment();
                SocketChannel channel = (SocketChannel) key.channel();
                try
                {
                    boolean connected = channel.finishConnect();
                    if (connected)
                    {
                        key.cancel();
                        probe.endTime = System.currentTimeMillis();
                        channel.close();
                    }
                } catch (IOException ioe)
                {
                    channel.close();
                    probe.error = ioe;
                }
            }
        }

        void requestStop()
        {
            stopRequested = true;
            selector.wakeup();
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    do
                    {
                        // select() blocks until a key is ready or wakeup is called, and both
                        // startProbe and requestStop call wakeup.
                        if (selector.select() > 0)
                            handleReadyKeys();
                        registerPendingProbes();
                    } while (!stopRequested);
                    selector.close();
                    return;
                } catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
    }

    static class LatencyProbe
    {
        InetSocketAddress address;
        SocketChannel channel;
        long startTime;
        long endTime = 0;
        boolean finished = false;
        Exception error;

        LatencyProbe(String server)
        {
            try
            {
                // A resolve failure leaves address null and stores the error, so getLatency
                // reports that error.
                address = new InetSocketAddress(InetAddress.getByName(server), probePort);
            } catch (IOException ioe)
            {
                error = ioe;
            }
        }

        /** 
         * Get the latency
         * @return String indicating the result of the latency test
         */
        public String getLatency()
        {
            // An endTime of 0 means no connect finished, so an error takes priority over "Timed
            // out".
            if (endTime != 0)
                return Long.toString(endTime - startTime) + "ms";
            else if (error != null)
                return error.toString();
            else
                return "Timed out";
        }
    }
}
