/*
 * Holds the per-tick limits for a gate build job: how many blueprint cells it may evaluate, how
 * many blocks it may change, and how many conflict samples it keeps. The constructor rejects any
 * value below 1 or above the matching HARD_MAX constant.
 */
package br.com.zalrerix.tog.tower.gate;

public record GateBuildBudget(int maxEvaluationsPerTick, int maxMutationsPerTick, int maxConflictSamples) {
    public static final int HARD_MAX_EVALUATIONS = 65_536;
    public static final int HARD_MAX_MUTATIONS = 2_048;
    public static final int HARD_MAX_CONFLICT_SAMPLES = 256;

    public GateBuildBudget {
        if (maxEvaluationsPerTick < 1 || maxEvaluationsPerTick > HARD_MAX_EVALUATIONS) {
            throw new IllegalArgumentException("maxEvaluationsPerTick must be between 1 and "
                    + HARD_MAX_EVALUATIONS);
        }
        if (maxMutationsPerTick < 1 || maxMutationsPerTick > HARD_MAX_MUTATIONS) {
            throw new IllegalArgumentException("maxMutationsPerTick must be between 1 and "
                    + HARD_MAX_MUTATIONS);
        }
        if (maxConflictSamples < 1 || maxConflictSamples > HARD_MAX_CONFLICT_SAMPLES) {
            throw new IllegalArgumentException("maxConflictSamples must be between 1 and "
                    + HARD_MAX_CONFLICT_SAMPLES);
        }
    }

    /**
     * 8,192 evaluations, 256 mutations and 64 samples, each inside its hard cap.
     */
    public static GateBuildBudget conservativeDefaults() {
        return new GateBuildBudget(8_192, 256, 64);
    }
}
