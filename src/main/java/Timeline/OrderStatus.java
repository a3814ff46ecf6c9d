package Timeline;

/**
 * Enum class for TimeLineView marker.
 */
public enum OrderStatus {
    /**
     * Marker states a timeline entry can show: completed, active or inactive.
     */
    COMPLETED,
    ACTIVE,
    INACTIVE
}
