/*
 * Keeps one provider's UCB state: the prior, its power and the eCPM are fixed at construction, the
 * rest is mutable. Nothing here computes the averages or score; they arrive through the setters,
 * the counts change here only in resetStats, and compareScoreTo orders providers by the stored
 * score.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * A provider's request and impression counts, its prior and eCPM, and the confidence bound state
 * that UCB keeps for it.
 */
public class AdProviderUCB {
    private final double prior;
    private final double priorPower;
    private final double ucbEcpm;
    private int numberOfRequests;
    private int numberOfImpressions;
    private double upperCumulativeAverage;
    private double lowerCumulativeAverage;
    private double ucbScore;

    public AdProviderUCB(double prior, double priorPower, double ucbEcpm) {
        this.prior = prior;
        this.priorPower = priorPower;
        this.ucbEcpm = ucbEcpm;
    }

    public int getNumberOfRequests() {
        return numberOfRequests;
    }

    public int getNumberOfImpressions() {
        return numberOfImpressions;
    }

    public double getPrior() {
        return prior;
    }

    public double getPriorPower() {
        return priorPower;
    }

    public double getUcbEcpm() {
        return ucbEcpm;
    }

    public double getUpperCumulativeAverage() {
        return upperCumulativeAverage;
    }

    public void setUpperCumulativeAverage(double upperCumulativeAverage) {
        this.upperCumulativeAverage = upperCumulativeAverage;
    }

    public double getLowerCumulativeAverage() {
        return lowerCumulativeAverage;
    }

    public void setLowerCumulativeAverage(double lowerCumulativeAverage) {
        this.lowerCumulativeAverage = lowerCumulativeAverage;
    }

    public double getUcbScore() {
        return ucbScore;
    }

    public void setUcbScore(double ucbScore) {
        this.ucbScore = ucbScore;
    }

    /** Starts the counts afresh, the cumulative averages at the given bounds. */
    public void resetStats(double upperConfidenceBound, double lowerConfidenceBound) {
        // The averages restart from the given bounds rather than zero, and ucbScore keeps its old
        // value until set again.
        numberOfRequests = 0;
        numberOfImpressions = 0;
        upperCumulativeAverage = upperConfidenceBound;
        lowerCumulativeAverage = lowerConfidenceBound;
    }

    /** The higher score first. */
    public int compareScoreTo(AdProviderUCB other) {
        // The arguments are swapped so sorting puts the highest score first: with scores 2.0 and
        // 1.5, Double.compare(1.5, 2.0) gives -1, placing the 2.0 provider ahead; NaN counts as
        // highest.
        return Double.compare(other.ucbScore, ucbScore);
    }
}
