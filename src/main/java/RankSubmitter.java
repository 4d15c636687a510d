/**
 * Sends a score table to the results server on its own thread.
 */
public final class RankSubmitter {

    /**
     * 0 while sending; 1 or 2 when the server took the scores, 3 or 4 when it refused them or
     * could not be reached.
     */
    public volatile int status;

    public RankSubmitter(String url, String table, String player, String[] values) {
        status = 4;
    }
}
