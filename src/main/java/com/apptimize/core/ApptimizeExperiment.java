package com.apptimize.core;

/**
 * A set of experiment variation implementations; see
 * {@link Apptimize#experiment(long, ApptimizeExperiment)}. Variations that
 * are not overridden throw a {@link VariationStub}.
 * 
 */
public abstract class ApptimizeExperiment {

    /**
     * Only baseline must be implemented. Each variationN defaults to throwing VariationStub.
     */
    public abstract void baseline();

    public void variation1() {
        throw new VariationStub();
    }

    public void variation2() {
        throw new VariationStub();
    }

    public void variation3() {
        throw new VariationStub();
    }

    public void variation4() {
        throw new VariationStub();
    }

    public void variation5() {
        throw new VariationStub();
    }

    public void variation6() {
        throw new VariationStub();
    }

    public void variation7() {
        throw new VariationStub();
    }

    public void variation8() {
        throw new VariationStub();
    }

    public void variation9() {
        throw new VariationStub();
    }

    /**
     * Unchecked, so the default variation methods can throw it without declaring it. It marks a
     * variation that the subclass did not override.
     */
    static final class VariationStub extends RuntimeException {

    }

}
