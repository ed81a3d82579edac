package in.pelbevik.test.voltas.ac.localidu.Model;

/**
 * Enum class for device config modes
 */
public enum ConfigMode {

    /**
     * The two ways a device can be configured.
     */
    SMARTCONFIG,
    SOFTAP
}
