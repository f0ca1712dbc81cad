// Stand-in for the host platform: the log of an import, one line a refused row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();
    private int failed;
    private String pending;

    /** Notes a message for a row; fail() records it as that row's failure. */
    public ImportLogger log(Integer rowIndex, String message) {
        pending = "row " + rowIndex + ": " + message;
        return this;
    }

    public ImportLogger fail() {
        if (pending != null) {
            lines.add(pending);
            pending = null;
        }
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public List<String> getLines() {
        return lines;
    }
}
