/*
 * Holds a validated frame description: variable indices, each non-negative and distinct, and a
 * non-negative stack count. The constructor throws IllegalArgumentException for invalid input.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

@Inaccessible
public final class FrameInfo {
    private int[] variables;
    private int stackCount;

    public FrameInfo(int[] variables,int stackCount) {
        if (variables != null) {
            // Each index is counted against the whole array, so {1, 1} fails because 1 occurs
            // twice.
            for(int i:variables)
                checkValidVariable(variables,i);
        }
        this.variables=variables;
        if (stackCount < 0)
            throw new IllegalArgumentException();
        this.stackCount=stackCount;
    }

    private static void checkValidVariable(int[] variables, int i) {
        if (i < 0)
            throw new IllegalArgumentException();
        int equals=0;
        for(int j:variables)
            if (j == i)
                equals++;
        if (equals > 1)
            throw new IllegalArgumentException();
    }

    public int getStackCount() {
        return stackCount;
    }

    public int getVariablesCount() {
        // A null array is allowed and reported as zero variables.
        return variables != null ? variables.length : 0;
    }

    public int getVariable(int i) {
        return variables[i];
    }
}
