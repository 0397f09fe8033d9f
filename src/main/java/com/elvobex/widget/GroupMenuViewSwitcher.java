/*
 * Shows rooms from an IGroups model in a two-page ViewSwitcher: page 0 is a RecyclerView tree of
 * rooms and page 1 is a ListView of one level's child groups. reloadFromDelegate pulls the groups
 * and the read-only flag from a weakly held GroupsSource. buildRoomsList then clones and reshapes
 * the rooms, buildTreeNodes turns them into TreeNodes, and updateTree hands those to the tree
 * adapter, where RoomAdapter.bindView renders each row from editMode, selectLevelMode,
 * expandedPosition and selectedGroupId. Row taps go through shared click listeners to selectLevel,
 * onGroupPicked, onRoomTapped, toggleExpanded and deleteGroup, which report to weakly held
 * listeners and update the PopupToolbarView buttons. The tree adapter only exists after the first
 * updateTree, so a tree must be loaded before setEditing or toggleExpanded is called.
 */
package com.elvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.IDefinition;
import com.elvobex.model.IGroups;
import com.elvobex.model.ModelItem;
import com.elvobex.util.LangUtils;

import com.elvobex.totalmobile.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;
import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupMenuViewSwitcher extends ViewSwitcher implements PopupToolbarView.IExtendedToolbar {

	/**
	 * Records failures from buildRoomsList at error level and from createTreeNode at debug level.
	 */
	private static final TaggedLogger log = TaggedLogger.forTag("GroupMenuViewSwitcher");

	/**
	 * Orders group definitions with String.compareTo on their names, which is case-sensitive:
	 * "Zeta" sorts before "alpha".
	 */
	private class GroupNameComparator implements Comparator<IDefinition> {

		public int compare(final IDefinition m_lhs, final IDefinition m_rhs) {

			return m_lhs.getName().compareTo(m_rhs.getName());
		}
	}

	/**
	 * Tree-node content wrapping one ModelItem; it reports the same layout id, group_menu_row, as
	 * RoomAdapter, which is how the tree library pairs nodes with that binder.
	 */
	private class RoomItem implements LayoutItemType {

		public RoomItem(ModelItem m_room) {

			room = m_room;
		}

		public int getLayoutId() {

			return R.layout.group_menu_row;
		}

		public ModelItem room;
	}

	/**
	 * Looks up the row's child views once per inflated row; rows are recycled, so bindView resets
	 * their state on every bind.
	 */
	private class RoomViewHolder extends TreeViewBinder.ViewHolder {

		public RoomViewHolder(final View m_itemView) {

			super(m_itemView);
			rowView = m_itemView.findViewById(R.id.row);
			expandIcon = (ImageView)m_itemView.findViewById(R.id.expand_icon);
			divider = m_itemView.findViewById(R.id.divider);
			arrowIcon = (ImageView)m_itemView.findViewById(R.id.arrow_icon);
			nameText = (TextView)m_itemView.findViewById(R.id.name_text);
			actionSwitcher = (ViewSwitcher)m_itemView.findViewById(R.id.action_switcher);
			addChildText = (TextView)m_itemView.findViewById(R.id.add_child_text);
			deleteIcon = (ImageView)m_itemView.findViewById(R.id.delete_icon);
			selectedMarker = m_itemView.findViewById(R.id.selected_marker);
		}

		ViewSwitcher actionSwitcher;

		TextView addChildText;

		View rowView;

		ImageView arrowIcon;

		ImageView expandIcon;

		View divider;

		TextView nameText;

		ImageView deleteIcon;

		View selectedMarker;
	}

	private class RoomAdapter extends TreeViewBinder<RoomViewHolder> {

		@Override
		public int getLayoutId() {

			return R.layout.group_menu_row;
		}

		@Override
		public RoomViewHolder provideViewHolder(final View m_view) {

			return new RoomViewHolder(m_view);
		}

		/**
		 * Fills one row from its ModelItem: edit mode offers expand and delete controls, normal
		 * mode an add-child action, select-level mode colours rows by whether they may be chosen,
		 * and leaf rows are indented.
		 */
		@Override
		public void bindView(final RoomViewHolder m_holder, final int m_flatPosition, final TreeNode m_node) {

			final RoomItem room = (RoomItem)m_node.getContent();

			m_holder.arrowIcon.setRotation(0);
			// 90 degrees marks an expanded node, matching the plus or minus 90 degree rotation
			// that onToggle animates.
			m_holder.arrowIcon.setRotation((m_node.isExpand()) ? 90 : 0);

			m_holder.nameText.setText(room.room.getName());
			// The tag carries the ModelItem itself so onRoomClick can hand it to onRoomTapped.
			m_holder.nameText.setTag(room.room);
			m_holder.nameText.setOnClickListener(onRoomClick);

			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)m_holder.nameText.getLayoutParams();

			if (editMode) {
				// Tags hold the room's number string, which onExpandClick and onDeleteClick parse
				// back with Integer.parseInt, so the number must be numeric.
				m_holder.expandIcon.setTag(room.room.getNumber());
				m_holder.expandIcon.setOnClickListener(onExpandClick);

				m_holder.deleteIcon.setVisibility(View.VISIBLE);
				m_holder.deleteIcon.setTag(room.room.getNumber());
				m_holder.deleteIcon.setOnClickListener(onDeleteClick);

				m_holder.addChildText.setVisibility(View.GONE);
				m_holder.addChildText.setTag(null);
				m_holder.addChildText.setOnClickListener(null);

				// A hidden definition named "Accessory", compared case-insensitively, is exempt
				// from the prohibit-delete test below.
				boolean isAccessory = room.room.getDefinition().isHidden() &&
					LangUtils.stringsEqualIgnoreCase(room.room.getName(), "Accessory");

				// The expand icon is hidden for prohibit-delete rooms, a hidden "Primary" room,
				// the row already expanded (for example expandedPosition 3 and number "3"), and
				// rooms for which hasNoUnits(true) holds.
				if (!isAccessory && (room.room.getDefinition().isProhibitDelete()) ||
					(room.room.getDefinition().isHidden() && LangUtils.stringsEqualIgnoreCase(room.room.getName(), "Primary")) ||
					(expandedPosition > 0 && (expandedPosition == Integer.parseInt(room.room.getNumber()))) ||
					(room.room.hasNoUnits(true))) {

					m_holder.expandIcon.setVisibility(View.GONE);
				} else {
					m_holder.expandIcon.setVisibility(View.VISIBLE);
				}

				if (expandedPosition == Integer.parseInt(room.room.getNumber())) {
					m_holder.actionSwitcher.setVisibility(View.VISIBLE);
				} else {
					m_holder.actionSwitcher.setVisibility(View.GONE);
				}

				// Edit mode shows the action switcher's second child and normal mode its first;
				// animateExpansion flips between the two.
				m_holder.actionSwitcher.setDisplayedChild(1);

			} else {
				// Binding any row outside edit mode clears the open row.
				expandedPosition = -1;

				m_holder.expandIcon.setVisibility(View.GONE);
				m_holder.expandIcon.setTag(null);
				m_holder.expandIcon.setOnClickListener(null);

				m_holder.deleteIcon.setVisibility(View.GONE);
				m_holder.deleteIcon.setTag(null);
				m_holder.deleteIcon.setOnClickListener(null);

				// The add-child action needs a top-level child definition; in select-level mode,
				// category-two rooms never get it.
				if (room.room.getDefinition().hasTopLevelChild(true)) {
					if (selectLevelMode && room.room.isCategoryTwo()) {
						m_holder.actionSwitcher.setVisibility(View.GONE);
						m_holder.addChildText.setTag(null);

					} else {
						m_holder.actionSwitcher.setVisibility(View.VISIBLE);

						m_holder.addChildText.setTag(room.room.getNumber());
						m_holder.addChildText.setOnClickListener(onAddChildClick);

						// When hidden items are not shown and the room has no units, the caption
						// comes from the NoUnitsAddChildCaption attribute instead.
						if (!showHidden && room.room.hasNoUnits(false)) {
							m_holder.addChildText.setText(room.room.getDefinition().getAttribute("NoUnitsAddChildCaption"));
						} else {
							m_holder.addChildText.setText(room.room.getDefinition().getAttribute("AddChildCaption"));
						}
					}
				} else {
					m_holder.actionSwitcher.setVisibility(View.GONE);
					m_holder.addChildText.setTag(null);
				}

				// Clearing the in-animation makes a recycled row switch to child 0 without
				// animating.
				m_holder.actionSwitcher.setInAnimation(null);
				m_holder.actionSwitcher.setDisplayedChild(0);
			}

			// A room is selectable only if it is category two with an empty LABELGUID; once the
			// selected group already lists ids, the room must also not be an accessory group and
			// must list no ids of its own. For example, a category-two room whose own listIds
			// returns one id is greyed out.
			if (selectLevelMode) {
				List<String> myGroups = groups.listIds(room.room.getInstanceGuid(), IGroups.GroupIdType.GUID);
				List<String> selGroups = groups.listIds(selectedGroupId, IGroups.GroupIdType.GUID);
				boolean hasGroups = myGroups != null && !myGroups.isEmpty();
				boolean accessoryGroup = groups.isAccessoryGroup(room.room.getInstanceGuid());
				boolean selGroupAlreadySet = selGroups != null && !selGroups.isEmpty();
				boolean allowSelect = (room.room.isCategoryTwo() && LangUtils.isEmpty(room.room.getXmlValue("LABELGUID")));
				boolean selected = LangUtils.stringsEqualIgnoreCase(room.room.getInstanceGuid(), selectedGroupId);

				if (selGroupAlreadySet) {
					allowSelect &= (!accessoryGroup && !hasGroups);
				}

				if (selected) {
					m_holder.nameText.setTextColor(getResources().getColor(android.R.color.white));
					m_holder.rowView.setBackgroundColor(getResources().getColor(R.color.selected_row));
					m_holder.selectedMarker.setVisibility(View.GONE);

				} else {
					m_holder.rowView.setBackgroundColor(getResources().getColor(android.R.color.white));
					m_holder.selectedMarker.setVisibility(View.VISIBLE);

					if (allowSelect) {
						m_holder.nameText.setTextColor(getResources().getColor(android.R.color.black));
					} else {
						m_holder.nameText.setTextColor(getResources().getColor(R.color.disabled_text));
					}
				}
			}

			// Leaf rows drop the divider and indent the name by indentPadding; requestLayout below
			// applies the changed margins.
			if (m_node.isLeaf()) {
				m_holder.divider.setVisibility(View.GONE);
				p.setMargins(indentPadding, 0, 0, 0);
			} else {
				m_holder.divider.setVisibility(View.VISIBLE);
				p.setMargins(0, 0, 0, 0);
			}

			// The room with this fixed instance GUID never shows the add-child text, in any mode.
			if (LangUtils.stringsEqualIgnoreCase(room.room.getInstanceGuid(), "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00")) {
				m_holder.addChildText.setVisibility(View.GONE);
			}

			m_holder.nameText.requestLayout();
		}
	}

	/**
	 * onGroupAssigned is fired by onRoomTapped, onGroupIndexChanged by onGroupPicked and
	 * onGroupRemoved by deleteGroup.
	 */
	public interface GroupsMenuListener {

		void onGroupAssigned(int m_level, IDefinition m_group);

		void onGroupIndexChanged(int m_index);

		void onSelectedGroupChanged(String m_groupId);

		void onGroupRemoved(int m_index);
	}

	/**
	 * onGroupLinked receives category-three picks in select-level mode; chooseGroupForRoom returns
	 * the new selected group id, and an empty result keeps the current one.
	 */
	public interface GroupAssignListener {

		void onGroupLinked(int m_level, IDefinition m_group);

		String chooseGroupForRoom(String m_assignedToGroupId, ModelItem m_room);
	}

	public GroupMenuViewSwitcher(Context m_context, AttributeSet m_attrs) {

		this(m_context, m_attrs, 0);
	}

	/**
	 * Both pages and the shared click listeners are built here; no data is shown until
	 * reloadFromDelegate or refreshTree runs.
	 */
	public GroupMenuViewSwitcher(Context m_context, AttributeSet m_attrs, int m_defStyle) {

		super(m_context, m_attrs);

		context = m_context;

		initViews();
	}

	/**
	 * Takes effect at the next bind or reload; nothing is redrawn here.
	 */
	public void setSelectedGroupForArea(final String m_selectedGroup) {

		selectedGroupId = m_selectedGroup;
	}

	public String getSelectedGroupInstance() {

		return selectedGroupId;
	}

	@Override
	public void onCloseClicked() {
	}

	@Override
	public void onAddClicked() {

	}

	/**
	 * Edit mode is entered even with no live toolbar; the toolbar starts from its default state
	 * and swaps Edit for Done.
	 */
	@Override
	public void onEditClicked() {

		setEditing(true);

		if (!LangUtils.isReferenceAlive(toolbarView)) {
			return;
		}

		int[] buttons = PopupToolbarView.getDefaultMenuButtonState();
		buttons[PopupToolbarView.MenuButtonDef.Edit.getIndex()] = View.GONE;
		buttons[PopupToolbarView.MenuButtonDef.Done.getIndex()] = View.VISIBLE;

		toolbarView.get().setButtonStates(buttons);
	}

	/**
	 * Mirrors onEditClicked; deleteGroup also calls this to leave edit mode after a removal.
	 */
	@Override
	public void onDoneClicked() {

		setEditing(false);

		if (!LangUtils.isReferenceAlive(toolbarView)) {
			return;
		}

		int[] buttons = PopupToolbarView.getDefaultMenuButtonState();
		buttons[PopupToolbarView.MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
		buttons[PopupToolbarView.MenuButtonDef.Done.getIndex()] = View.GONE;

		toolbarView.get().setButtonStates(buttons);
	}

	@Override
	public void onBackClicked() {

		// Level -1 with showNext false reloads from the delegate and slides back to the tree page.
		selectLevel(-1, false);
	}

	/**
	 * Records the level, then either fills the child-group list (m_showNext) or reloads the tree,
	 * and slides the switcher to match.
	 */
	public void selectLevel(final int m_level, final boolean m_showNext) {

		selectedLevel = m_level;
		IDefinition group = groups.getGroup(m_level);

		// A level with a single child group is picked directly instead of showing the list
		if (m_showNext && m_level > 0) {
			if (group != null && group.getTopLevelChildren(true) != null && group.getTopLevelChildren(true).size() == 1) {
				// A category-three group, with hidden items not shown, is resolved to its first
				// category-one child and then that child's first category-two child; "first"
				// follows the maps' iteration order.
				if (!showHidden && group.isCategoryThree()) {
					IDefinition catOne = null;

					for (IDefinition one : group.getTopLevelChildren(true).values()) {
						if (one.isCategoryOne()) {
							catOne = one;
							break;
						}
					}

					if (catOne != null) {
						IDefinition catTwo = null;

						for (IDefinition two : catOne.getTopLevelChildren(true).values()) {
							if (two.isCategoryTwo()) {
								catTwo = two;
								break;
							}
						}

						// selectedLevel becomes the level's NUM value, so onGroupPicked reports
						// against that group number rather than the level index.
						selectedLevel = groupNumberOf(m_level);

						if (catTwo != null) {
							onGroupPicked(catTwo);
						}
					}

				} else {
					Iterator<Map.Entry<String, IDefinition>> iterator;
					iterator = groups.getGroup(m_level).getTopLevelChildren(true).entrySet().iterator();

					// The only child is picked.
					final Map.Entry<String, IDefinition> lastEntry = iterator.next();
					if (lastEntry != null) {
						onGroupPicked(lastEntry.getValue());
					}
				}

				// The switcher is not moved here; any navigation back is left to onGroupPicked.
				return;
			}

		}

		if (m_showNext) {
			showGroupList();
		} else {
			// Reloading also refreshes groups and showHidden from the delegate.
			reloadFromDelegate();
		}

		showChildLevel(m_showNext, true);
	}

	/**
	 * Moves only when not already on the target page, so repeated calls do nothing and the toolbar
	 * updates only on a real move; animations are cleared when m_animate is false so earlier ones
	 * are not replayed.
	 */
	public void showChildLevel(boolean m_toNextLevel, boolean m_animate) {

		if (m_toNextLevel) {
			if (getDisplayedChild() < 1) {
				if (m_animate) {
					Animation in = AnimationUtils.loadAnimation(context, R.anim.pullin);
					Animation out = AnimationUtils.loadAnimation(context, R.anim.pulloutr);

					setInAnimation(in);
					setOutAnimation(out);
				} else {
					setInAnimation(null);
					setOutAnimation(null);
				}

				showNext();

				updateToolbarButtons(true);
			}

		} else {
			if (getDisplayedChild() > 0) {
				if (m_animate) {
					Animation in = AnimationUtils.loadAnimation(context, R.anim.pullinl);
					Animation out = AnimationUtils.loadAnimation(context, R.anim.flatterl);

					setInAnimation(in);
					setOutAnimation(out);
				} else {
					setInAnimation(null);
					setOutAnimation(null);
				}

				showPrevious();

				updateToolbarButtons(false);
			}
		}
	}

	/**
	 * Rebuilds the tree from the current groups without querying the delegate again.
	 */
	public void refreshTree() {

		reloadTree();
	}

	/**
	 * Applied at the next reload, where buildRoomsList prunes the tree and bindView changes the
	 * row colours.
	 */
	public void setSelectLevelMode(boolean m_selectLevelMode) {

		selectLevelMode = m_selectLevelMode;
	}

	/**
	 * Weak references throughout mean this view does not keep its listeners, toolbar or delegate
	 * alive; each use first checks isReferenceAlive.
	 */
	public void setGroupAssignListener(final GroupAssignListener m_l) {

		assignListener = new WeakReference<GroupAssignListener>(m_l);
	}

	public void setToolbarView(final PopupToolbarView m_toolbarView) {

		toolbarView = new WeakReference<PopupToolbarView>(m_toolbarView);
	}

	public void setGroupMenuDelegate(final GroupsSource m_delegate) {

		menuDelegate = new WeakReference<GroupsSource>(m_delegate);
	}

	/**
	 * Does nothing once the delegate is gone; a read-only delegate turns on showHidden, so hidden
	 * definitions stay in the tree unflattened.
	 */
	public void reloadFromDelegate() {

		if (!LangUtils.isReferenceAlive(menuDelegate)) {
			return;
		}

		showHidden = menuDelegate.get().isReadOnly();
		groups = menuDelegate.get().getGroups();
		reloadTree();
	}

	public void setGroupsMenuListener(final GroupsMenuListener m_l) {

		groupsMenuListener = new WeakReference<GroupsMenuListener>(m_l);
	}

	/**
	 * Lists the top-level children of selectedLevel sorted by name; a null map yields an empty
	 * list.
	 */
	private void showGroupList() {

		Map<String, IDefinition> children = groups.getGroup(selectedLevel).getTopLevelChildren(true);
		if (children == null) {
			children = new HashMap<String, IDefinition>();
		}

		final ArrayList<IDefinition> values = new ArrayList<IDefinition>(children.values());

		Collections.sort(values, new GroupNameComparator());

		ArrayAdapter<IDefinition> adapter = new ArrayAdapter<IDefinition>(context,
			android.R.layout.simple_list_item_1, android.R.id.text1, values) {

			@Override
			public View getView(final int m_position, final View m_convertView, final ViewGroup m_parent) {

				// A recycled row is reused; otherwise simple_list_item_1 is inflated and only its
				// text1 is set.
				View v = m_convertView;

				if (v == null) {
					LayoutInflater vi = LayoutInflater.from(context);
					v = vi.inflate(android.R.layout.simple_list_item_1, null);
				}

				final IDefinition group = getItem(m_position);
				if (group != null) {
					TextView tt1 = (TextView)v.findViewById(android.R.id.text1);

					if (tt1 != null) {
						tt1.setText(group.getName());
					}
				}

				return v;
			}

			@Override
			public boolean isEnabled(final int m_position) {

				return true;
			}
		};

		groupListView.setAdapter(adapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> m_parent, final View m_view, final int m_position, final long id) {

				onGroupPicked(adapter.getItem(m_position));
			}
		});
	}

	/**
	 * In select-level mode a category-three pick only goes to the assign listener and nothing
	 * navigates; otherwise the index is computed before the tree is rebuilt and the view returns
	 * to the tree.
	 */
	private void onGroupPicked(final IDefinition m_group) {

		if (selectLevelMode && m_group.isCategoryThree()) {
			if (LangUtils.isReferenceAlive(assignListener)) {
				assignListener.get().onGroupLinked(selectedLevel, m_group);
			}
		} else {
			int index = groups.childIndexOf(m_group, selectedLevel);

			refreshTree();
			selectLevel(-1, false);

			if (LangUtils.isReferenceAlive(groupsMenuListener)) {
				groupsMenuListener.get().onGroupIndexChanged(index);
			}
		}
	}

	/**
	 * Null rooms and rooms without a definition are ignored; in select-level mode only
	 * category-two rooms with an empty LABELGUID go on, and a non-empty choice from the assign
	 * listener becomes selectedGroupId and rebuilds the tree to recolour rows.
	 */
	private void onRoomTapped(final ModelItem m_room) {

		if (m_room == null || m_room.getDefinition() == null) {
			return;
		}

		if (selectLevelMode) {
			if (!m_room.isCategoryTwo() || !LangUtils.isEmpty(m_room.getXmlValue("LABELGUID"))) {
				return;
			}

			if (LangUtils.isReferenceAlive(assignListener)) {
				String assignedGroup = assignListener.get().chooseGroupForRoom(selectedGroupId, m_room);
				if (!LangUtils.isEmpty(assignedGroup)) {
					selectedGroupId = assignedGroup;
					reloadTree();
				}
			}
		}

		if (LangUtils.isReferenceAlive(groupsMenuListener)) {
			// The room number goes through parseIntOrDefault with 0 as the default.
			groupsMenuListener.get().onGroupAssigned(LangUtils.parseIntOrDefault(m_room.getNumber(), 0), m_room.getDefinition());
		}
	}

	/**
	 * Post-order walk that empties the child list of every category-two item, so in select-level
	 * mode the tree ends at category-two rooms.
	 */
	private ModelItem pruneChildren(final ModelItem m_parent) {

		List<ModelItem> children = m_parent.getChildren();
		if (children != null && !children.isEmpty()) {
			for (final ModelItem child : children) {
				pruneChildren(child);
			}
		}

		if (m_parent.isCategoryTwo()) {
			m_parent.getChildren().clear();
		}

		return m_parent;
	}

	/**
	 * Post-order walk that splices each hidden item's children into its parent and removes the
	 * item: parent children [A(hidden: X, Y), B] become [B, X, Y]. The loop iterates over a copy
	 * because the recursive calls change this list.
	 */
	private ModelItem flattenChildren(final ModelItem m_parent) {

		List<ModelItem> children = m_parent.getChildren();
		if (children != null && !children.isEmpty()) {
			for (final ModelItem child : new ArrayList<ModelItem>(children)) {
				flattenChildren(child);
			}
		}

		if (m_parent.getDefinition().isHidden()) {
			m_parent.getParent().getChildren().addAll(m_parent.getChildren());
			m_parent.getParent().getChildren().remove(m_parent);
		}

		return m_parent;
	}

	/**
	 * Returns the NUM value of the group id at that level as an int, or -1 if any step throws.
	 */
	private int groupNumberOf(int m_level) {

		int i = -1;

		try {
			String id = groups.getIdAt(m_level);
			i = Integer.parseInt(groups.getValueOr("NUM", id));

		} catch (Throwable ex) {
		}

		return i;
	}

	/**
	 * Shows the row's action switcher and flips it to child 1 to expand or child 0 to collapse,
	 * only if it is not already on that child.
	 */
	private void animateExpansion(final View m_dataItemView, boolean m_expand, boolean m_animate) {

		final ViewSwitcher actionSwitcher = (ViewSwitcher)m_dataItemView.findViewById(R.id.action_switcher);
		actionSwitcher.setVisibility(View.VISIBLE);

		int currentView = actionSwitcher.getDisplayedChild();

		if (m_expand) {
			if (currentView < 1) {
				if (m_animate) {
					actionSwitcher.setInAnimation(context, R.anim.pullin);
					actionSwitcher.setOutAnimation(context, R.anim.pulloutr);
				} else {
					actionSwitcher.setInAnimation(null);
					actionSwitcher.setOutAnimation(null);
				}

				actionSwitcher.showNext();
			}
		} else {
			if (currentView > 0) {
				if (m_animate) {
					actionSwitcher.setInAnimation(context, R.anim.pullinl);
					actionSwitcher.setOutAnimation(context, R.anim.flatterl);
				} else {
					actionSwitcher.setInAnimation(null);
					actionSwitcher.setOutAnimation(null);
				}

				actionSwitcher.showPrevious();
			}
		}
	}

	/**
	 * Back is shown only on the list page; Done is always hidden here.
	 */
	private void updateToolbarButtons(boolean m_backVisible) {

		if (!LangUtils.isReferenceAlive(toolbarView)) {
			return;
		}

		int[] buttons = PopupToolbarView.getDefaultMenuButtonState();

		if (m_backVisible) {
			buttons[PopupToolbarView.MenuButtonDef.Back.getIndex()] = View.VISIBLE;
			buttons[PopupToolbarView.MenuButtonDef.Edit.getIndex()] = View.GONE;
			buttons[PopupToolbarView.MenuButtonDef.Done.getIndex()] = View.GONE;
		} else {
			buttons[PopupToolbarView.MenuButtonDef.Back.getIndex()] = View.GONE;
			buttons[PopupToolbarView.MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
			buttons[PopupToolbarView.MenuButtonDef.Done.getIndex()] = View.GONE;
		}

		toolbarView.get().setButtonStates(buttons);
	}

	/**
	 * Rebuilds rooms from clones of all groups: hidden items are flattened when not shown, and in
	 * select-level mode the first item with the fixed GUID is removed and the rest pruned. rooms
	 * stays null on failure, so the tree comes out empty.
	 */
	private boolean buildRoomsList() {

		List<ModelItem> newRooms;

		rooms = null;
		newRooms = new ArrayList<ModelItem>();

		try {
			for (ModelItem mi : groups.getAllGroups()) {
				newRooms.add(mi.clone());
			}

			if (!showHidden) {
				for (ModelItem mi : newRooms) {
					flattenChildren(mi);
				}
			}

			// The accessory room cannot be selected as a level
			if (selectLevelMode) {
				Iterator<ModelItem> it = newRooms.iterator();
				while (it.hasNext()) {
					ModelItem mi = it.next();
					if (LangUtils.stringsEqualIgnoreCase("h4e5e11f-9ee0-4b66-9596-c0e5547c6e00", mi.getInstanceGuid())) {
						it.remove();
						break;
					}
				}
			}

			if (selectLevelMode) {
				for (ModelItem mi : newRooms) {
					pruneChildren(mi);
				}
			}

			rooms = newRooms.toArray(new ModelItem[0]);
			return true;

		} catch (Throwable ex) {
			log.errorWithThrowable("buildRoomsList", "RoomAnalysis.roomsList() failed", ex);
			return false;
		}
	}

	/**
	 * Page 0 is the tree and page 1 the list; findViewById finds both views only because the
	 * layouts are added first. The four listeners are shared by all rows and read their data from
	 * view tags.
	 */
	private void initViews() {

		indentPadding = context.getResources().getDimensionPixelSize(R.dimen.indent_padding);

		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View i0 = vi.inflate(R.layout.group_menu_tree, null);
		View i1 = vi.inflate(R.layout.group_menu_list, null);

		addView(i0);
		addView(i1);

		setDisplayedChild(0);

		recyclerView = (RecyclerView)findViewById(R.id.tree_view);
		groupListView = (ListView)findViewById(R.id.group_list);

		onRoomClick = new View.OnClickListener() {

			public void onClick(View v) {

				onRoomTapped((ModelItem)v.getTag());
			}
		};

		onExpandClick = new View.OnClickListener() {

			public void onClick(final View m_v) {

				// The icon's parent row is passed so animateExpansion can find that row's
				// action_switcher.
				toggleExpanded((ViewGroup)m_v.getParent(), Integer.parseInt((String)m_v.getTag()));
			}
		};

		onDeleteClick = new View.OnClickListener() {

			public void onClick(final View m_v) {

				deleteGroup(Integer.parseInt((String)m_v.getTag()));
			}
		};

		onAddChildClick = new View.OnClickListener() {

			public void onClick(final View m_v) {

				selectLevel(Integer.parseInt((String)m_v.getTag()), true);
			}
		};
	}

	/**
	 * Removes the group by number, reloads, reports it, then leaves edit mode, which also resets
	 * the toolbar.
	 */
	private void deleteGroup(final int m_index) {

		groups.removeByNum(m_index);
		reloadFromDelegate();

		if (LangUtils.isReferenceAlive(groupsMenuListener)) {
			groupsMenuListener.get().onGroupRemoved(m_index);
		}

		onDoneClicked();
	}

	/**
	 * Top-level hidden items are dropped unless showHidden; a null or empty array gives an empty
	 * list.
	 */
	private List<TreeNode> buildTreeNodes(final ModelItem[] m_items) {

		List<TreeNode> nodes = new ArrayList<TreeNode>();

		if (m_items == null || m_items.length == 0) {
			return nodes;
		}

		for (final ModelItem mi : m_items) {
			if (showHidden || !mi.getDefinition().isHidden()) {
				nodes.add(createTreeNode(mi));
			}
		}

		return nodes;
	}

	/**
	 * Recursive; nodes with children start expanded. Children are sorted in place by ascending
	 * numeric number, and hidden children are skipped at every depth. If an exception is thrown,
	 * for example a non-numeric number while sorting, it is logged and the node keeps the children
	 * added so far.
	 */
	private TreeNode<RoomItem> createTreeNode(final ModelItem m_item) {

		TreeNode<RoomItem> n = new TreeNode<RoomItem>(new RoomItem(m_item));

		if (m_item.getChildren() != null && !m_item.getChildren().isEmpty()) {
			n.expand();

			try {
				Collections.sort(m_item.getChildren(), new Comparator<ModelItem>() {

					@Override
					public int compare(ModelItem m_modelItem1, ModelItem m_modelItem2) {

						return (Integer.parseInt(m_modelItem1.getNumber()) > Integer.parseInt(m_modelItem2.getNumber())) ? 1 : -1;
					}
				});

				final ModelItem[] arr = new ModelItem[m_item.getChildren().size()];
				m_item.getChildren().toArray(arr);

				for (int i = 0; i < arr.length; i++) {
					final ModelItem child = arr[i];
					if (!child.getDefinition().isHidden()) {
						n.addChild(createTreeNode(child));
					}
				}

			} catch (final Throwable ex) {
				log.debug("createTreeNode: caught exception: " + ex.toString());
			}
		}

		return n;
	}

	/**
	 * The result of buildRoomsList is not checked; a failed build shows an empty tree because
	 * rooms is null.
	 */
	private void reloadTree() {

		buildRoomsList();
		updateTree();
	}

	/**
	 * The first call creates the adapter and attaches it with a linear layout manager; later calls
	 * only refresh the nodes. The node listener is set again on every call.
	 */
	private void updateTree() {

		List<TreeNode> nodes = buildTreeNodes(rooms);

		if (treeAdapter == null) {
			treeAdapter = new TreeViewAdapter(nodes, Arrays.asList(new RoomAdapter()));
			treeAdapter.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.tree_padding));
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			recyclerView.setAdapter(treeAdapter);

		} else {
			treeAdapter.refresh(nodes);
		}

		treeAdapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {

			public void onToggle(final boolean m_expanded, final RecyclerView.ViewHolder m_holder) {

				final RoomViewHolder holder = (RoomViewHolder)m_holder;
				((ImageView)holder.arrowIcon).animate().rotationBy((m_expanded) ? 90 : -90).start();
			}

			// Returning false here is the only outcome; the arrow is animated only when isLeaf() is
			// false for the node.
			public boolean onClick(final TreeNode m_node, final RecyclerView.ViewHolder m_holder) {

				if (!m_node.isLeaf()) {
					onToggle(!m_node.isExpand(), m_holder);
				}

				return false;
			}
		});
	}

	/**
	 * Does nothing if the mode is unchanged; leaving edit mode clears the open row, and every
	 * visible row is rebound.
	 */
	public void setEditing(boolean m_editing) {

		if (editMode == m_editing) {
			return;
		}

		editMode = m_editing;

		if (!m_editing) {
			expandedPosition = -1;
		}

		treeAdapter.notifyDataSetChanged();
	}

	/**
	 * m_position is a room number, not an adapter position: tapping the open row closes it, and
	 * tapping another row opens that one instead.
	 */
	private void toggleExpanded(final View m_dataItemView, int m_position) {

		if (expandedPosition == m_position) {
			animateExpansion(m_dataItemView, false, true);
			expandedPosition = -1;

		} else {
			expandedPosition = m_position;
			animateExpansion(m_dataItemView, true, true);
		}

		treeAdapter.notifyDataSetChanged();
	}

	private Context context;

	/**
	 * Room number of the row whose action switcher is open in edit mode; -1 means none.
	 */
	private int expandedPosition = -1;

	private View.OnClickListener onDeleteClick;

	private View.OnClickListener onExpandClick;

	private View.OnClickListener onAddChildClick;

	private View.OnClickListener onRoomClick;

	/**
	 * Instance GUID of the selected group, compared case-insensitively with each room's GUID in
	 * bindView.
	 */
	private String selectedGroupId;

	private TreeViewAdapter treeAdapter;

	private RecyclerView recyclerView;

	private ListView groupListView;

	private WeakReference<GroupAssignListener> assignListener;

	private WeakReference<PopupToolbarView> toolbarView;

	/**
	 * Output of buildRoomsList; null before the first build and after a failed one.
	 */
	private ModelItem[] rooms;

	/**
	 * Left margin in pixels applied to leaf rows' names.
	 */
	private int indentPadding;

	private IGroups groups;

	private WeakReference<GroupsSource> menuDelegate;

	private WeakReference<GroupsMenuListener> groupsMenuListener;

	private boolean selectLevelMode;

	private boolean editMode = false;

	/**
	 * Level whose children the list page shows; -1 after going back, and possibly replaced by a
	 * group number in selectLevel.
	 */
	private int selectedLevel;

	/**
	 * Copies the delegate's read-only flag; when true, hidden definitions are kept and not
	 * flattened.
	 */
	boolean showHidden;
}
