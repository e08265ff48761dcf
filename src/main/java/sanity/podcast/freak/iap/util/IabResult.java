package sanity.podcast.freak.iap.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a message (String).
 */
public class IabResult
{
    int response;
    String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        // A null, empty or whitespace-only message is replaced by the response description.
        // Otherwise the description is appended, e.g. "Timeout" with code 6 becomes "Timeout
        // (response: <description of 6>)".
        if (message == null || message.trim().length() == 0)
            this.message = IabHelper.getResponseDesc(response);
        else
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        // Only code 0 counts as success. Every other value, negative ones included, is a failure.
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String toString()
    {
        return "IabResult: " + getMessage();
    }
}
