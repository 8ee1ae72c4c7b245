/*
 * Immutable QoEParams implementation holding four values that only the constructor sets. The
 * interface getters expose three of them, and packet loss appears only in toString.
 */
package com.fendatro.smartconnect;

/**
 * QoE thresholds read from the QoE element of a preference profile.
 */
public class SMCQoEParams implements QoEParams {

    private final int latency;
    private final int packetLoss;
    private final int downloadSpeed;
    private final int uploadSpeed;

    public SMCQoEParams(int latency, int packetLoss, int downloadSpeed, int uploadSpeed) {
        this.latency = latency;
        this.packetLoss = packetLoss;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
    }

    @Override
    public int getLatencyThreshold() {
        return latency;
    }

    @Override
    public int getDownloadSpeedThreshold() {
        return downloadSpeed;
    }

    @Override
    public int getUploadSpeedThreshold() {
        return uploadSpeed;
    }

    @Override
    public String toString() {
        // Values appear in constructor order. For the arguments (50, 2, 1000, 500) this gives
        // "Latency=50, PacketLoss=2, DownloadSpeed=1000, UploadSpeed=500".
        return String.format("Latency=%d, PacketLoss=%d, DownloadSpeed=%d, UploadSpeed=%d",
                latency, packetLoss, downloadSpeed, uploadSpeed);
    }
}
