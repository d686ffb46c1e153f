/**
 * Pairs a JSON string with the millisecond time it was created; getSurviveTime gives its current
 * age, which pushOut compares with a 50 ms limit.
 */
public class JsonWithTimestamp {
    private long born = System.currentTimeMillis();
    private String json;

    public JsonWithTimestamp(String json) {
        this.json = json;
    }

    public long getBorn() {
        return born;
    }

    public void setBorn(long born) {
        this.born = born;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public long getSurviveTime() {
        return System.currentTimeMillis() - born;
    }
}
