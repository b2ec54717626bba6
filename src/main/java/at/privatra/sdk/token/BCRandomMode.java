package at.privatra.sdk.token;

import kotlin.NoWhenBranchMatchedException;

/**
 * Defines the file paths for the random.
 */
public enum BCRandomMode {

    /**
     * Uses {@code /dev/urandom}.
     */
    URANDOM,
    /**
     * Uses {@code /dev/random}.
     */
    RANDOM;

    /**
     * Gets the filePath targeted use for desired random on unix machines.
     *
     * @return The file path on unix systems.
     */
    public final String getFilePath() {
        String filePath = null;

        switch (this) {
            case URANDOM:
                filePath = "/dev/urandom";
                break;
            case RANDOM:
                filePath = "/dev/random";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return filePath;
    }
}
