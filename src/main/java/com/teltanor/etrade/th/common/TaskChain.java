package com.teltanor.etrade.th.common;

import java.util.Iterator;
import java.util.List;

/**
 * Runs an ordered list of steps one after another.  {@link #runNext()} advances
 * to the next step and calls its {@link ChainStep#execute}.  A step that returns
 * {@code true} is expected to call {@link #runNext()} itself when it is done; a
 * step that returns {@code false} is passed over at once.  Once the last step
 * has been reached, {@code onFinish} runs.
 */
public final class TaskChain {
    private List<ChainStep> steps;
    private Runnable onFinish;
    /**
     * -1 means no step has started yet, so the first runNext() runs step 0.
     */
    private int index = -1;

    public TaskChain(List<ChainStep> steps, Runnable onFinish) {
        this.steps = steps;
        this.onFinish = onFinish;

        // Each step gets a back-reference so it can call owner.runNext() when its async work ends.
        Iterator<ChainStep> iterator = steps.iterator();
        while (iterator.hasNext()) {
            iterator.next().owner = this;
        }
    }

    /**
     * Rewinds and runs from step 0 again, which also runs onFinish again at the end.
     */
    public void restart() {
        index = -1;
        runNext();
    }

    public void runNext() {
        do {
            // Once the last index is reached, every later call only re-runs onFinish.
            if (index >= (steps.size() - 1)) {
                if (onFinish != null) {
                    onFinish.run();
                }
                return;
            }
            ++index;
        } while (!steps.get(index).execute());
    }

    public abstract static class ChainStep {
        public TaskChain owner;

        public abstract boolean execute();
    }
}
