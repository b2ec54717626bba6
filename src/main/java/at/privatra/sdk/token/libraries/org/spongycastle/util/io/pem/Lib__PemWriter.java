/*
 * Writes PEM text from a PemObject. The output is the BEGIN boundary, then any header lines
 * followed by one blank line, then the Base64 content in lines of at most 64 characters, then the
 * END boundary. getOutputSize predicts the character count of that same layout, using the
 * line-separator length fixed in the constructor. Output goes through BufferedWriter, so it
 * reaches the wrapped Writer only on flush or close.
 */
package at.privatra.sdk.token.libraries.org.spongycastle.util.io.pem;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * RFC 1421 PEM encapsulation boundary writer.
 */
public class Lib__PemWriter
    extends BufferedWriter
{
    private char[] buffer = new char[64];
    private final int newlineLength;

    /**
     * Base constructor.
     *
     * @param out output stream to use.
     */
    public Lib__PemWriter(Writer out)
    {
        super(out);
        String nl = Strings.lineSeparator();
        if (nl != null)
        {
            newlineLength = nl.length();
        }
        else
        {
            // With no known separator, each newline is counted as two characters.
            newlineLength = 2;
        }
    }

    /**
     * The boundaries cost "-----BEGIN " (11) plus "-----END " (9) plus two "-----" (10), which
     * makes 30 plus twice the type length plus two newlines. The expression 2*(type+10+nl)+10
     * gives the same total. For example, "CERTIFICATE" with a one-character newline gives 22 + 30
     * + 2 = 54.
     */
    public int getOutputSize(PemObject obj)
    {
        // BEGIN and END boundaries.
        int size = (2 * (obj.getType().length() + 10 + newlineLength)) + 6 + 4;

        if (!obj.getHeaders().isEmpty())
        {
            for (Iterator it = obj.getHeaders().iterator(); it.hasNext();)
            {
                PemHeader hdr = (PemHeader)it.next();

                size += hdr.getName().length() + ": ".length() + hdr.getValue().length() + newlineLength;
            }

            // This accounts for the blank line that writeObject adds after the headers, and only
            // when headers exist.
            size += newlineLength;
        }

        // base64 encoding
        int dataLen = ((obj.getContent().length + 2) / 3) * 4;

        // Content of 100 bytes encodes to (102/3)*4 = 136 padded characters. That makes
        // ceil(136/64) = 3 lines, each followed by a newline. Empty content adds nothing, matching
        // writeObject, which writes no body lines for empty content.
        size += dataLen + (((dataLen + 64 - 1) / 64) * newlineLength);

        return size;
    }

    /**
     * Write the full contents of the PemObjectGenerator passed in.
     * 
     * @param objGen the generator containing the object to write.
     * @throws IOException
     */
    public void writeObject(PemObjectGenerator objGen)
        throws IOException
    {
        PemObject obj = objGen.generate();

        this.write("-----BEGIN " + obj.getType() + "-----");
        this.newLine();

        if (!obj.getHeaders().isEmpty())
        {
            for (Iterator it = obj.getHeaders().iterator(); it.hasNext();)
            {
                PemHeader               hdr = (PemHeader)it.next();

                this.write(hdr.getName());
                this.write(": ");
                this.write(hdr.getValue());
                this.newLine();
            }

            // The blank line separates the headers from the encoded body. It is omitted when there
            // are no headers.
            this.newLine();
        }

        byte[] data = Base64.encode(obj.getContent());

        for (int i = 0; i < data.length; i += this.buffer.length)
        {
            int index = 0;

            // This fills the reused 64-char buffer from the current offset. The break stops the
            // copy at the end of the data, so only the last line can be shorter.
            while (index != this.buffer.length)
            {
                if (i + index >= data.length)
                {
                    break;
                }
                this.buffer[index] = (char)data[i + index];
                index++;
            }

            // Only index characters are written, so leftovers from the previous chunk still in the
            // buffer are never output.
            this.write(this.buffer, 0, index);
            this.newLine();
        }

        this.write("-----END " + obj.getType() + "-----");
        this.newLine();
    }
}
