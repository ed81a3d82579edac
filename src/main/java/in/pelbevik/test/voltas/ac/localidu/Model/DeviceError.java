/*
 * Describes an error reported for a named device. Setting an error code fills in a readable
 * description and a suggested action; all three stay null until setErrorCode is called.
 */
package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Model class for Device Error
 */
public class DeviceError implements Cloneable {

    private String deviceName;
    private String errorCode;
    private String errorDesc;
    private String suggestedAction;

    public DeviceError(String deviceName) {
        this.deviceName = deviceName;
        this.errorCode = null;
        this.errorDesc = null;
        this.suggestedAction = null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        // Both derived fields are recomputed on every call, so they always match the latest code.
        this.errorDesc = generateErrorDesc(errorCode);
        this.suggestedAction = generateSuggestedAction();
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getSuggestedAction() {
        return suggestedAction;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here because every field is an immutable String.
        return super.clone();
    }

    private String generateErrorDesc(String errorCode) {
        String errorDesc = null;

        // Only E1 to E6 have a description; null or any other code, such as 'E7', gives null.
        if(errorCode != null) {
            if (errorCode.equals("E1")) {
                errorDesc = "Room Temperature Sensor Error";
            } else if (errorCode.equals("E2")) {
                errorDesc = "Coil Temperature Sensor Error";
            } else if (errorCode.equals("E3")) {
                errorDesc = "Memory Error";
            } else if (errorCode.equals("E4")) {
                errorDesc = "Communication Error";
            } else if (errorCode.equals("E5")) {
                errorDesc = "Fan Operation Error";
            } else if (errorCode.equals("E6")) {
                errorDesc = "Zero Crossing Error";
            }
        }

        return errorDesc;
    }

    /**
     * Returns the same fixed advice for every code, including null and unknown codes.
     */
    private String generateSuggestedAction() {
        return "Please Call Customer support for assistance";
    }
}
