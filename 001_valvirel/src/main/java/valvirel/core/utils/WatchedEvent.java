package valvirel.core.utils;

/**
 * Watched event types.
 *
 */
enum WatchedEvent {
   /**
    * Constant order fixes each ordinal; reordering changes ordinal() and compareTo results.
    */
   CREATED, DELETED, MODIFIED
}
