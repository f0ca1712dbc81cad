// Stand-in for the host platform: the options and form of an import.
package kd.bos.form.plugin.impt;

import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {
    private final Map<String, Object> option;
    private final IFormView view = new IFormView();

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
