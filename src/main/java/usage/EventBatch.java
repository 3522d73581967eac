package usage;

import java.util.HashMap;

/**
 * A batch of video events, each a map of its fields, handed to VideoLogger.logAll.
 */
public interface EventBatch {
    Iterable<HashMap<String, Object>> getEvents();
}
