// Stand-in for the host platform: a form on screen; the stand-in has none to show, so it only keeps what was hidden.
package kd.bos.form;

import java.util.HashSet;
import java.util.Set;

public class IFormView {
    private final Set<String> hidden = new HashSet<>();

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }
}
