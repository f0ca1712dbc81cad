// Stand-in for the foundation library: an import plug-in that checks row by row.
package kd.tmc.fbp.opplugin.sysimport;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public abstract class AbstractTmcBatchImportPlugin extends BatchImportPlugin {
    private String errMessage;

    /** Checks one row; addErrMessage refuses it. */
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) {
    }

    /** The saved rows, each with id and success. */
    protected void afterImportOp(List<Map<String, Object>> datas) {
    }

    protected void addErrMessage(String message) {
        errMessage = message;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData row = it.next();
            errMessage = null;
            beforeImportOp(row.getData(), ctx.getOption());
            if (errMessage != null) {
                logger.log(row.getStartIndex(), errMessage).fail();
                it.remove();
            }
        }
    }

    @Override
    protected void afterSave(List<Map<String, Object>> results, ImportLogger logger) {
        afterImportOp(results);
    }
}
