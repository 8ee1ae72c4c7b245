/*
 * Starts the local stand-in servers (this folder) on 127.0.0.1, each at the port the program's own
 * settings point at (res/values/app_screens.xml backend_base_url, res/raw/serverconfig.xml and
 * profileconfig.xml; the map's fixed https host through the JVM's hosts file, stubs/standin/hosts),
 * and stops them again. Used by the start command and by the tests; each server
 * answers from the data its caller gives it.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;

public class StandIns implements Closeable {

    public static final int BACKEND_PORT = 18080;

    public final AppBackendServer backend;
    /** Speed-test server (profile ConnectionsProfiler.xml download/upload servers). */
    public static final int SPEED_TEST_PORT = 18307;
    public final SpeedTestServer speedTest;
    /** Profile (provisioning) server: serverconfig ProfileServer. */
    public static final int PROVISIONING_PORT = 18301;
    public final ProvisioningServer provisioning;
    /** Activation server: serverconfig ActivationServer. */
    public static final int ACTIVATION_PORT = 18302;
    public final ActivationServer activation;
    /** Data collector (SQM, Demeter): serverconfig DataCollectorServer. */
    public static final int DATA_COLLECTOR_PORT = 18303;
    public final DataCollectorServer dataCollector;
    /** Network ranking (Kronos REST, key exchange): serverconfig KronosServer. */
    public static final int KRONOS_PORT = 18304;
    public final KronosServer kronos;
    /** Log service (tickets, zipped log upload): serverconfig LogServiceServer. */
    public static final int LOG_SERVICE_PORT = 18305;
    public final LogServiceServer logService;
    /** Internet check: res/values/engine.xml am_i_on_url. */
    public static final int AMION_PORT = 18306;
    public final AmIOnServer amIOn;
    /** Captive-portal gateway (http and https); reached through the internet check it intercepts. */
    public static final int PORTAL_PORT = 18310;
    public static final int PORTAL_TLS_PORT = 18311;
    public final PortalServer portal;
    /** Hotspot directory: the map requests' https host (uldb-hs.fendatro.com, hosts file), port 443. */
    public static final int HOTSPOT_DIRECTORY_PORT = 443;
    public final HotspotDirectoryServer hotspotDirectory;

    private StandIns() throws IOException {
        backend = new AppBackendServer(BACKEND_PORT);
        speedTest = new SpeedTestServer(SPEED_TEST_PORT);
        provisioning = new ProvisioningServer(PROVISIONING_PORT);
        activation = new ActivationServer(ACTIVATION_PORT, provisioning);
        dataCollector = new DataCollectorServer(DATA_COLLECTOR_PORT);
        kronos = new KronosServer(KRONOS_PORT);
        logService = new LogServiceServer(LOG_SERVICE_PORT);
        amIOn = new AmIOnServer(AMION_PORT);
        portal = new PortalServer(PORTAL_PORT, PORTAL_TLS_PORT);
        hotspotDirectory = new HotspotDirectoryServer(HOTSPOT_DIRECTORY_PORT);
    }

    /** Starts every stand-in server. */
    public static StandIns start() throws IOException {
        StandIns standIns = new StandIns();
        standIns.backend.start();
        standIns.speedTest.start();
        standIns.provisioning.start();
        standIns.activation.start();
        standIns.dataCollector.start();
        standIns.kronos.start();
        standIns.logService.start();
        standIns.amIOn.start();
        standIns.portal.start();
        standIns.hotspotDirectory.start();
        return standIns;
    }

    @Override
    public void close() {
        backend.stop();
        speedTest.stop();
        provisioning.stop();
        activation.stop();
        dataCollector.stop();
        kronos.stop();
        logService.stop();
        amIOn.stop();
        portal.stop();
        hotspotDirectory.stop();
    }
}
