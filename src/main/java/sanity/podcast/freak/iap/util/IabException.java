/*
 * Wraps an IabResult as a checked exception. The first three constructors delegate to the last
 * one, which uses the result's message as the exception message and keeps the result for
 * getResult.
 */
package sanity.podcast.freak.iap.util;

@SuppressWarnings("serial")
public class IabException extends Exception
{
    IabResult result;

    public IabException(int response, String message)
    {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause)
    {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r)
    {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause)
    {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResult getResult()
    {
        return result;
    }
}
