// Stand-in for the Branch deep-link SDK (io.branch.referral): there is no Branch server here.
package io.branch.referral;

/**
 * Stand-in for a failed Branch call. The stand-in's calls do not fail.
 */
public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
