// Stand-in for the RecyclerView tree-view library (RecyclerTreeView): a node content's row layout.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
    int getLayoutId();
}
