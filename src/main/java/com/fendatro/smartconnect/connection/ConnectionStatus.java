package com.fendatro.smartconnect.connection;

/**
 * Provides current network connection status.
 *
 */
public class ConnectionStatus extends ActiveNetworkHolder {

    private final int statusCode;
    private final int connectionMode;
    private final int errorCode;
    /**
     * Payload is kept as a bare Object; no getter exposes it, so only this class can use it.
     */
    private final Object payload;

    /**
     * The status code, mode and error code are stored as given and never checked; the getters
     * return them unchanged, so callers must read them against the ConnectionCodes constants
     * rather than any enum.
     */
    protected ConnectionStatus(Network2 network, int statusCode, int connectionMode, int errorCode, Object payload) {
        super(network);
        this.statusCode = statusCode;
        this.connectionMode = connectionMode;
        this.errorCode = errorCode;
        this.payload = payload;
    }

    /**
     * returns connection error code if connection error occurred.
     *
     * @return returns {@value ConnectionCodes#NO_ERROR} if no error occurred.
     */
    public int getConnectionErrorCode() {
        return errorCode;
    }

    /**
     * returns mode of connection behind last status.
     *
     * @return one of {@value ConnectionCodes#F_CONNECTION} {@value ConnectionCodes#USER_CONNECTION}
     * {@value ConnectionCodes#AUTO_CONNECTION} {@value ConnectionCodes#OS_CONNTECTION}
     */
    public int getConnectionMode() {
        return connectionMode;
    }

    /**
     * returns current connection status
     *
     * @return one of {@value ConnectionCodes#DISCONNECTED} {@value ConnectionCodes#CONNECTED}
     * {@value ConnectionCodes#CONNECTING} andbetween.
     */
    public int getConnectionStatusCode() {
        return statusCode;
    }
}
