// Stand-in for the host platform: base of import plug-ins; the host calls setContext, then beforeSave, saves the rows left, then afterSave.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.ctx = ctx;
        return this;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The saved rows: id, success and the row's index for each. */
    protected void afterSave(List<Map<String, Object>> results, ImportLogger logger) {
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "";
    }

    /** Lets the host run the protected events. */
    public static void beforeSave(BatchImportPlugin plugin, List<ImportBillData> billdatas, ImportLogger logger) {
        plugin.beforeSave(billdatas, logger);
    }

    public static void afterSave(BatchImportPlugin plugin, List<Map<String, Object>> results, ImportLogger logger) {
        plugin.afterSave(results, logger);
    }
}
