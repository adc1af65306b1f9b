/*
 * A single check in a pipeline, pairing a required target name with a required action. run hands
 * the input to the action only when shouldApplyAction holds; otherwise the input passes through
 * untouched.
 */
package valvirel.core.armr.pipeline;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class PipelineStage<T> implements Comparable<PipelineStage<T>> {
    protected final PipelineAction<T> action;
    protected final String target;

    public PipelineStage(String target, PipelineAction<T> action) {
        if (action == null) {
            throw new IllegalArgumentException("A valid PipelineAction instance is required");
        }
        if (target == null) {
            throw new IllegalArgumentException("Target is required");
        }
        this.action = action;
        this.target = target;
    }

    protected T run(T input) {
        return shouldApplyAction(input) ? action.apply(input, this) : input;
    }

    protected abstract boolean isValid(T value);

    public abstract T correct(T input);

    public abstract String getValidationDescription();

    public final boolean shouldApplyAction(T input) {
        // With the default applyWhenValid of false the action fires on invalid input. An action
        // returning true fires on valid input instead.
        return action.applyWhenValid() == isValid(input);
    }

    public final PipelineAction<T> getPipelineAction() {
        return action;
    }

    public final String getTarget() {
        return target;
    }

    @Override
    public int compareTo(PipelineStage<T> o) {
        int ranking = action.getRanking() - o.action.getRanking();
        if (ranking == 0) {
            // Equal rankings fall back to reverse target order. For targets "a" and "b",
            // "b".compareTo("a") is positive, so the "b" stage sorts first.
            return o.target.compareTo(target);
        }
        return ranking;
    }
}
