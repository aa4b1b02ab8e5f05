package ISSearch;

import java.net.URL;

/** A queued link and the crawl level it was found at. */
public class QueueElement
{
    URL url;
    /**
     * No constructor: whoever queues a link sets both fields directly.
     */
    int crawl_level;
}
