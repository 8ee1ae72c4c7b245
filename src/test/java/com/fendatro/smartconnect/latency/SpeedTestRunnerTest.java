/*
 * Drives SpeedTestRunner end to end under Robolectric against the local servers that
 * StandIns.start opens, using a profile whose ConnectionsProfiler.xml comes from
 * connectionsProfilerXml. Each test stores that file on the provisioning server, builds
 * MainActivity, and then calls Activation.activate before taking the context from SolleVel, so the
 * runner sees the activated profile. A Collector gets every stats callback, keeps the state
 * strings in order and holds the last stats object, and the test thread polls it with Wait.until.
 * Byte counts from the runner are compared with the counters kept by the StandIns speed-test
 * server, so both sides must agree exactly.
 */
package com.fendatro.smartconnect.latency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Speed test: with the activated profile's ConnectionsProfiler naming the stand-in speed-test
 * server, a full test pings the server's host, downloads from and uploads to the server, rates the
 * link and broadcasts the result; a latency-only test stops after the ping.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest
{
    /**
     * Bytes asked for by each download, written as the size query into both MiniTest and FullTest.
     * The assertions use multiples of it: 8 downloads mean at least 8 * 262144 = 2097152 bytes.
     */
    private static final int DOWNLOAD_SIZE = 262144;

    /** Quality profile and the stand-in server (StandIns.SPEED_TEST_PORT) as download/upload server. */
    public static String connectionsProfilerXml()
    {
        // Loopback base URL. The download and upload servers add /speedtest and /upload to it, and
        // the latency check later expects the host 127.0.0.1.
        String server = "http://127.0.0.1:" + StandIns.SPEED_TEST_PORT;
        // Every Param has weight 1 and the Range starts at MinScore 0, so any score from the
        // grades falls into Excellent, Good or Fair. Downloads are limited to 3 s in the mini test
        // and 5 s in the full test, and uploads to 1 s in both.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ConnectionsProfiler><MonitorQuality EnableManualTest=\"no\"/><ProfilerProperties>"
                + "<Quality>"
                + "<Range><Value Type=\"Excellent\" MinScore=\"80\"/><Value Type=\"Good\" MinScore=\"50\"/>"
                + "<Value Type=\"Fair\" MinScore=\"0\"/></Range>"
                + "<Params>"
                + param("Download", "MEGABITSPERSECOND", 1, 0)
                + param("Upload", "MEGABITSPERSECOND", 1, 0)
                + param("Latency", "ms", 1000, 0)
                + param("PacketLoss", "PERCENT", 50, 0)
                + "</Params></Quality>"
                + "<SpeedTestConfig><Providers><HTTP>"
                + "<DownloadServers><Server URL=\"" + server + "/speedtest\"/></DownloadServers>"
                + "<UploadServers><Server URL=\"" + server + "/upload\"/></UploadServers>"
                + "<MiniTest MaxDownloadTime=\"00:00:03\" MaxUploadTime=\"00:00:01\">download?size=" + DOWNLOAD_SIZE + "</MiniTest>"
                + "<FullTest MaxDownloadTime=\"00:00:05\" MaxUploadTime=\"00:00:01\">download?size=" + DOWNLOAD_SIZE + "</FullTest>"
                + "</HTTP></Providers></SpeedTestConfig>"
                + "</ProfilerProperties></ConnectionsProfiler>";
    }

    /** Two grades: reaching the upper threshold scores 100, else 10. */
    private static String param(String type, String unit, int upper, int lower)
    {
        // The higher grade comes first. For example, param("Latency", "ms", 1000, 0) gives a 1000
        // ms grade scoring 100, followed by a 0 ms grade scoring 10.
        return "<Param Type=\"" + type + "\" Weight=\"1\"><Grades>"
                + "<Grade MinThreshold=\"" + upper + "\" Score=\"100\" Unit=\"" + unit + "\"/>"
                + "<Grade MinThreshold=\"" + lower + "\" Score=\"10\" Unit=\"" + unit + "\"/>"
                + "</Grades></Param>";
    }

    /**
     * Implements both listener interfaces so one instance can go to either startTest or
     * startLatencyTest. Both callbacks write into the same list and field.
     */
    private static class Collector implements SpeedTestRunner.TestStatsListener, SpeedTestRunner.TestEventListener
    {
        /**
         * Written from the runner's callback threads and read by the polling test thread, which is
         * why a copy-on-write list is used. Repeated states are kept each time they arrive.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        /**
         * Typed as LatencyTestStats so it can hold either callback's argument. The SpeedTestStats
         * assignment compiles, so the full test can cast it back.
         */
        volatile LatencyTestStats last;

        @Override
        public void onNotify(SpeedTestStats stats)
        {
            states.add(stats.getState());
            last = stats;
        }

        @Override
        public void onNotify(LatencyTestStats stats)
        {
            states.add(stats.getState());
            last = stats;
        }

        /**
         * Becomes true once the expected completion state or the shared failure state has been
         * seen, so Wait.until stops on either outcome. The callers then assert the completion
         * state on its own, so a failure shows the recorded states.
         */
        boolean ended(String completedState)
        {
            return states.contains(completedState) || states.contains("com.iPass.OpenMobile.CONNECTION_TEST_FAILED");
        }
    }

    @Test
    public void fullAndLatencyTestsAgainstTheProfilesServers() throws Exception
    {
        // try-with-resources closes the servers even when an assertion fails, so the next test can
        // start them again.
        try ( StandIns standIns = StandIns.start() )
        {
            ProvisioningServer.Profile profile = Activation.install( standIns );
            // Stored after install but before MainActivity and activation run, so the activated
            // profile carries these servers.
            profile.put( ProvisioningServer.Kind.Profile, "ConnectionsProfiler.xml", connectionsProfilerXml() );
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );
            Context context = SolleVel.getApplicationContext();

            // Subscribed before either run so no broadcast is missed. The list gathers events from
            // both runs: index 0 for the full test and index 1 for the latency test.
            final List<OMSpeedTestCompleteEvent> events = new CopyOnWriteArrayList<>();
            EventCenter.getInstance().subscribe( OMSpeedTestCompleteEvent.class, new EventReceiver<OMSpeedTestCompleteEvent>()
            {
                @Override
                public void onEvent( OMSpeedTestCompleteEvent event )
                {
                    events.add( event );
                }
            } );

            final Collector full = new Collector();
            // FULL_TEST pings the host, then downloads and uploads. Every runner in these tests is
            // built with false as its second argument.
            new SpeedTestRunner( context, false ).startTest( full, SmartConnectConfig.SpeedTestMode.FULL_TEST );
            assertTrue( "full test ended: " + full.states,
                    Wait.until( 40000, () -> full.ended( "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED" ) ) );
            assertTrue( full.states.toString(), full.states.contains( "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED" ) );

            SpeedTestStats stats = (SpeedTestStats) full.last;
            assertTrue( stats.getLatency() > 0 );
            assertEquals( "127.0.0.1", stats.getLatencyServer().getHost() );
            // eight parallel downloads at least, all of them counted by the server
            assertTrue( stats.getDownloadDataBytes() >= 8L * DOWNLOAD_SIZE );
            // Equality, not >=, means the runner counted exactly the bytes the server sent.
            assertEquals( standIns.speedTest.getDownloadedBytes(), stats.getDownloadDataBytes() );
            assertTrue( stats.getAverageDownloadRate() > 0 );
            assertTrue( stats.getUploadDataBytes() > 0 && standIns.speedTest.getUploadedBytes() > 0 );
            assertNotNull( stats.quality );

            // Waiting for a size of exactly 1 here, and for 2 after the latency run, shows that
            // each run broadcasts once.
            assertTrue( Wait.until( 5000, () -> events.size() == 1 ) );
            assertEquals( 1, events.get( 0 ).getStatusCode() );
            assertEquals( SmartConnectConfig.SpeedTestMode.FULL_TEST, events.get( 0 ).getTestMode() );

            // latency only: no download, broadcast as LATENCY_ONLY
            long downloaded = standIns.speedTest.getDownloadedBytes();
            final Collector latency = new Collector();
            new SpeedTestRunner( context, false ).startLatencyTest( latency );
            // Latency runs report their own completion state, so ended is given that state. The
            // failure state still ends the wait.
            assertTrue( Wait.until( 30000, () -> latency.ended( "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED" ) ) );
            assertTrue( latency.states.toString(), latency.states.contains( "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED" ) );
            assertTrue( latency.last.getLatency() > 0 );
            assertTrue( Wait.until( 5000, () -> events.size() == 2 ) );
            assertEquals( SmartConnectConfig.SpeedTestMode.LATENCY_ONLY, events.get( 1 ).getTestMode() );
            // The server's download counter is unchanged, which shows the latency run made no
            // download request.
            assertEquals( downloaded, standIns.speedTest.getDownloadedBytes() );
        }
    }

    @Test
    public void fullTestWithoutUploadServersEndsAfterTheDownload() throws Exception
    {
        try ( StandIns standIns = StandIns.start() )
        {
            ProvisioningServer.Profile profile = Activation.install( standIns );
            // replaceAll takes a regex, and . does not match newlines. The only newline in the
            // generated XML follows the declaration, so the greedy match removes the single
            // UploadServers element.
            profile.put( ProvisioningServer.Kind.Profile, "ConnectionsProfiler.xml",
                    connectionsProfilerXml().replaceAll( "<UploadServers>.*</UploadServers>", "" ) );
            Robolectric.buildActivity( MainActivity.class ).setup();
            Activation.activate( standIns );
            Context context = SolleVel.getApplicationContext();

            final Collector full = new Collector();
            new SpeedTestRunner( context, false ).startTest( full, SmartConnectConfig.SpeedTestMode.FULL_TEST );
            assertTrue( "full test ended: " + full.states,
                    Wait.until( 40000, () -> full.ended( "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED" ) ) );
            assertTrue( full.states.toString(), full.states.contains( "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED" ) );
            assertTrue( ( (SpeedTestStats) full.last ).getDownloadDataBytes() >= 8L * DOWNLOAD_SIZE );
            // A server upload counter of zero shows no upload reached it.
            assertEquals( 0, standIns.speedTest.getUploadedBytes() );
        }
    }
}
