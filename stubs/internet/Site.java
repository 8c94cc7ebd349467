/* Internet stand-in: part of the local HTTPS server that answers in place of the real sites. */
package internet;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

/** One web site of the stand-in internet. Listed in {@link Internet#SITES}; the first that handles a request answers it. */
public interface Site {
    /** Answers the request and returns true, or returns false (sending nothing) when the host or path is not this site's. */
    boolean handle(HttpExchange ex, String host) throws IOException;
}
