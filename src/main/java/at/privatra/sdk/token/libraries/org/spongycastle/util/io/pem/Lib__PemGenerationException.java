/*
 * An IOException for failed PEM generation. It holds its optional underlying cause in its own
 * field and returns that field from getCause.
 */
package at.privatra.sdk.token.libraries.org.spongycastle.util.io.pem;

import java.io.IOException;

public class Lib__PemGenerationException
    extends IOException
{
    private Throwable cause;

    public Lib__PemGenerationException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }

    /**
     * With this constructor the cause field is never set, so getCause returns null.
     */
    public Lib__PemGenerationException(String message)
    {
        super(message);
    }

    public Throwable getCause()
    {
        return cause;
    }
}
