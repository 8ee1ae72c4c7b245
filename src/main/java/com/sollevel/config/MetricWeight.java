/*
 * Holds one metric's type, weight and list of threshold grades; only the type and weight are fixed
 * at construction.
 */
package com.sollevel.config;

import java.util.ArrayList;

/**
 * A metric type with its weight and its grade list.
 */
public class MetricWeight {

    public enum MetricType {
        NONE,
        LATENCY,
        PACKETLOSS,
        UPLOAD,
        DOWNLOAD
    }

    private MetricType type;
    private float weight;
    /**
     * Callers fill grades through getGradeList, which hands out this same live list.
     */
    private ArrayList<ThresholdRule> grades;

    MetricWeight(MetricType id, float weight) {
        this.grades = new ArrayList<ThresholdRule>();
        this.type = id;
        this.weight = weight;
    }

    public ArrayList<ThresholdRule> getGradeList() {
        return grades;
    }

    public MetricType getType() {
        return type;
    }

    public float getWeight() {
        return weight;
    }
}
