// Stand-in for the RecyclerView tree-view library (RecyclerTreeView): shows the expanded part of a tree as a list.
package tellh.com.recyclertreeview_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told of a tap on a row; a tap it does not consume toggles a node that has children. */
    public interface OnTreeNodeListener {
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private final List<? extends TreeViewBinder> binders;
    private final List<TreeNode> displayNodes = new ArrayList<>();
    private int padding = 30;
    private OnTreeNodeListener listener;

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> binders) {
        this.binders = binders;
        refresh(nodes);
    }

    /** Indentation per tree level, in pixels. */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setOnTreeNodeListener(OnTreeNodeListener listener) {
        this.listener = listener;
    }

    /** Shows the given roots and the children of every expanded node. */
    public void refresh(List<TreeNode> roots) {
        displayNodes.clear();
        for (TreeNode node : roots)
            addVisible(node);
        notifyDataSetChanged();
    }

    private void addVisible(TreeNode node) {
        displayNodes.add(node);
        if (node.isExpand()) {
            for (Object child : node.getChildList())
                addVisible((TreeNode) child);
        }
    }

    private List<TreeNode> roots() {
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : displayNodes) {
            if (node.getParent() == null)
                roots.add(node);
        }
        return roots;
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : binders) {
            if (binder.getLayoutId() == layoutId)
                return binder;
        }
        throw new IllegalStateException("No binder for layout " + layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TreeNode node = displayNodes.get(position);
        holder.itemView.setPadding(node.getHeight() * padding, 0, 0, 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && listener.onClick(node, holder))
                    return;
                if (!node.isLeaf()) {
                    // Here onToggle is never called, and the whole list is rebuilt through refresh
                    // and notifyDataSetChanged. The library calls onToggle with the new state and
                    // inserts or removes only the child rows.
                    node.toggle();
                    refresh(roots());
                }
            }
        });
        binderFor(node.getContent().getLayoutId()).bindView(holder, position, node);
    }
}
