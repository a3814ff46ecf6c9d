/*
 * Lists the layout arrangements a RecyclerView can be configured with: vertical, horizontal or
 * grid.
 */
package extra;

public enum RecyclerViewType {
    LINEAR_VERTICAL,
    LINEAR_HORIZONTAL,
    GRID
}
