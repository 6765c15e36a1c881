/*
 * Test helper: the MIDlet, started with records that an earlier run would have left in the
 * record store.
 */
import java.util.Hashtable;
import java.util.Map;

public class SeededStart extends Init {

    static final Map<String, byte[]> records = new Hashtable<>();

    public void startApp() {
        for (Map.Entry<String, byte[]> record : records.entrySet()) {
            ResourceUtil.saveRecord(record.getKey(), record.getValue());
        }
        super.startApp();
    }
}
