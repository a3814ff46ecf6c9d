package Timeline;

/**
 * Enum class for TimeLineView layout.
 */
public enum Orientation {
    /**
     * Axis along which TimeLineView entries are laid out.
     */
    VERTICAL,
    HORIZONTAL
}
