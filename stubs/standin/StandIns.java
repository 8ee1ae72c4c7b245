/*
 * Starts the local stand-in servers (this folder) on 127.0.0.1, each at the port the program's own
 * settings point at (res/values/app_screens.xml backend_base_url, res/raw/serverconfig.xml and
 * profileconfig.xml), and stops them again. Used by the start command and by the tests; each server
 * answers from the data its caller gives it.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;

public class StandIns implements Closeable {

    public static final int BACKEND_PORT = 18080;

    public final AppBackendServer backend;

    private StandIns() throws IOException {
        backend = new AppBackendServer(BACKEND_PORT);
    }

    /** Starts every stand-in server. */
    public static StandIns start() throws IOException {
        StandIns standIns = new StandIns();
        standIns.backend.start();
        return standIns;
    }

    @Override
    public void close() {
        backend.stop();
    }
}
