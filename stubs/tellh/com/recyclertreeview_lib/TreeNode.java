// Stand-in for the RecyclerView tree-view library (RecyclerTreeView): one node of the tree.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends LayoutItemType> {
    private final T content;
    private TreeNode parent;
    private final List<TreeNode> childList = new ArrayList<>();
    private boolean isExpand;
    private int height;

    public TreeNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildList() {
        return childList;
    }

    /** Depth below the root nodes: 0 for a root. */
    public int getHeight() {
        return height;
    }

    public TreeNode addChild(TreeNode child) {
        childList.add(child);
        child.parent = this;
        child.setHeight(height + 1);
        return this;
    }

    private void setHeight(int height) {
        this.height = height;
        for (TreeNode child : childList)
            child.setHeight(height + 1);
    }

    public boolean isLeaf() {
        return childList.isEmpty();
    }

    public boolean isExpand() {
        return isExpand;
    }

    public TreeNode expand() {
        isExpand = true;
        return this;
    }

    public boolean toggle() {
        isExpand = !isExpand;
        return isExpand;
    }
}
