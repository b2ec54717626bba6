/*
 * A name/value pair compared by value. Both equals and hashCode go through the null-safe helpers
 * below, so headers with a null name or value can be compared and hashed without throwing.
 */
package at.privatra.sdk.token.libraries.org.spongycastle.util.io.pem;

/**
 * A single name/value header line of a PEM object.
 */
public class Lib__PemHeader
{
    private String name;
    private String value;

    public Lib__PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object o)
    {
        // The instanceof test also rejects null, so the cast below cannot fail.
        if (!(o instanceof Lib__PemHeader))
        {
            return false;
        }

        Lib__PemHeader other = (Lib__PemHeader)o;

        if (other == this)
        {
            return true;
        }

        return isEqual(this.name, other.name) && isEqual(this.value, other.value);
    }

    public int hashCode()
    {
        // Example: with a null name and the value "a", the hash is 1 + 31 * 97 = 3008.
        return getHashCode(this.name) + 31 * getHashCode(this.value);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    // null-safe hash, a missing string counts as 1
    private int getHashCode(String s)
    {
        if (s == null)
        {
            return 1;
        }

        return s.hashCode();
    }

    // null-safe comparison, two missing strings are equal
    private boolean isEqual(String s1, String s2)
    {
        if (s1 == s2)
        {
            return true;
        }

        if (s1 == null || s2 == null)
        {
            return false;
        }

        return s1.equals(s2);
    }
}
