// Stand-in for the host platform: base of validators; a bill with an error is refused.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        String billNo = dataEntity.getBillNo();
        String shown = billNo == null || billNo.isEmpty() ? String.valueOf(dataEntity.getBillPkId()) : billNo;
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(shown + ": " + message);
    }

    /** The errors added, by bill. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
