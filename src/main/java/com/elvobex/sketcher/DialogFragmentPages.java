/*
 * A dialog fragment that lists the document's pages and reports the user's choice to its caller.
 * The user can open a page, ask for a new one, delete pages or drag them into a new order.
 * setupViews builds one PageItem per document from DocumentManager with a formatted title and the
 * document id, then wires the buttons. The adapter binds a PageRowView per row and highlights the
 * row whose id matches currentPageId. Choosing a page, Done or add ends the dialog through
 * setResultAndDismiss with a result code, the current page id and, after deletes or moves, the new
 * id order. onStop sends RESULT_SET_PAGE when nothing was sent. The layout is inflated in
 * onCreateView, or inside an AlertDialog in onCreateDialog when shouldResize is set.
 */
package com.elvobex.sketcher;

import com.elvobex.totalmobile.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.mobeta.android.dslv.DragSortListView;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.totalmobile.fileeditor.view.VoiceNoteDragSortItemView;

import com.elvobex.analytics.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class DialogFragmentPages extends BaseSketchFragment
        implements DragSortListView.DropListener {

    /**
     * Row model holding the display title and the id of the page's document; toString returns the
     * title.
     */
    private static class PageItem {
        public String title;
        public UUID id;
        public PageItem (String title1, UUID id1) {
            title = title1;
            id = id1;
        }
        public String toString() {
            return title;
        }
    }

    /**
     * Row view that the adapter reuses. page is rebound on every setDeleteState call, so the click
     * handlers act on whichever page the row currently shows.
     */
    private class PageRowView extends VoiceNoteDragSortItemView {
        private PageItem page;
        public PageRowView (Context context, LayoutInflater inflater,
                            SelectableAdapter adapter) {
            super(context, inflater, adapter, true);
        }
        public void setDeleteState(int position, boolean enableReorder) {
            super.setDeleteState(position, enableReorder);
            // Looks the page up by list position, so position must index into pages. The tag is
            // the id's string form.
            page = pages.get(position);
            setTag(page.id.toString());

            // A null or empty title is replaced in the model itself, so the replacement stays for
            // later binds.
            if (page.title == null || page.title.length() == 0)
                page.title = "Page";
            setText(page.title);

            // Give the current page a colored background
            View background = findViewById(R.id.item_image);
            // No row is highlighted while reordering; otherwise only the row of the current page
            // shows its item_image background.
            if (enableReorder) {
                background.setVisibility(View.GONE);
            }
            else if (page.id.equals(currentPageId)) {
                background.setVisibility(View.VISIBLE);
            }
            else {
                background.setVisibility(View.GONE);
            }
        }

        public void onConfirmDeleteClick(View v) {
            super.onConfirmDeleteClick(v);
            // After the base class handles the click, deletion proceeds only while deleteMode is
            // set. With a single page nothing is removed here; the dialog closes with
            // RESULT_DELETED_LAST_PAGE instead.
            if (!deleteMode)
                return;

            if (pages.size() > 1)
                deletePage(page);
            else
                dismissWithPosition(RESULT_DELETED_LAST_PAGE);
        }

        public void onNameClick(View v) {
            super.onNameClick(v);
            // Outside delete mode, tapping a name makes that page current and closes with
            // RESULT_SET_PAGE, which carries the new id.
            if (!deleteMode) {
                currentPageId = page.id;
                dismissWithPosition(RESULT_SET_PAGE);
            }
        }
    }

    /**
     * Adapter over the outer pages list. getItem returns null and item ids are positions, so rows
     * are identified only by index.
     */
    private class PageAdapter extends SelectableAdapter {
        private LayoutInflater inflater;
        public PageAdapter (Context context) {
            inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            return pages.size();
        }
        public Object getItem (int position) {
            return null;
        }
        public long getItemId (int position) {
            return position;
        }
        public View getView (int position, View convertView, ViewGroup parent) {
            PageRowView v;
            if (convertView == null)
                v = new PageRowView(inflater.getContext(), inflater, this);
            else
                v = (PageRowView) convertView;
            // Rebinds each row with the current reorderMode, so the highlight follows mode
            // changes.
            v.setDeleteState(position, reorderMode);
            return v;
        }
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Result codes passed to sendResultMaybeDismiss.
     */
    private static final int RESULT_SET_PAGE = 1;
    private static final int RESULT_NEW_PAGE = 2;
    private static final int RESULT_DELETED_LAST_PAGE = 3;

    private enum Mode {SELECT, DELETE}

    private UUID currentPageId;     // Unique identifier for the current page,
    // as provided by the caller.

    private ArrayList<PageItem> pages;   // List of pages; the page with currentPageId is the
    // current page of the plan.  It has a different
    // color background than the others.

    private DragSortListView pageList;   // Displays the page list
    private Button editButton;      // Shown in select mode
    private Button deleteButton;    // Shown in delete mode
    private boolean reorderMode = false;    // True when the user can reorder pages
    private boolean pagesChanged = false;   // True when pages are deleted or reordered;
    // the new page list is then returned to the caller
    private boolean resultSent = false;     // Result already sent

    /* Convenience method; call after the page list changes */
    private void renumberPages() {
        // Overwrites each title with "Page N" in list order starting at 1, replacing the titles
        // formatted by setupViews.
        int pageNum = 1;
        Iterator<PageItem> i = pages.iterator();
        while (i.hasNext()) {
            i.next().title = "Page " + pageNum++;
        }
    }

    /**
     * Removes the page and sets pagesChanged so the new list is returned. When one page remains it
     * switches to select mode and leaves reorder mode. refreshPageList installs a fresh adapter
     * and, if the deleted page was current, makes the first page current.
     */
    private void deletePage (PageItem page) {
        if (pages.size() < 2)
            return;

        pagesChanged = true;
        pages.remove(page);
        if (pages.size() <= 1)  {
            showSelectMode(null);
        }
        refreshPageList();
        PageAdapter adapter = (PageAdapter) pageList.getInputAdapter();
        adapter.notifyDataSetChanged();
        if (pages.size() < 2)
            setReorderMode(false);

        Analytics.logEvent("sketch_page_delete", null);
    }

    private void dismissWithPosition (int result) {
        setResultAndDismiss(result, true);
    }

    /**
     * The pageCurrent extra always carries currentPageId. pageList is added only when pagesChanged
     * is set, holding the ids in current list order. Setting resultSent keeps onStop from sending
     * a second result.
     */
    private void setResultAndDismiss (int result, boolean dismiss) {
        Intent data = new Intent();

        // The current page id is always passed back
        data.putExtra("pageCurrent",
                new ParcelUuid(currentPageId));

        // Return the list of (current) page ids only if it was changed
        if (pagesChanged) {
            ParcelUuid[] pageIds = new ParcelUuid[pages.size()];
            for (int i = 0; i < pages.size(); i++)
                pageIds[i] = new ParcelUuid(pages.get(i).id);
            data.putExtra("pageList", pageIds);
        }
        resultSent = true;
        sendResultMaybeDismiss(2, result, data, dismiss);
    }

    /**
     * Does nothing when the requested mode is already active. Entering reorder mode hides the
     * reorder and add buttons, shows the done button and registers this fragment as the drop
     * listener so drags reach drop; leaving reverses each step. The adapter is then refreshed so
     * rows rebind, and the header handlers are attached again.
     */
    private void setReorderMode (boolean reorder) {
        if (reorderMode == reorder)
            return;
        reorderMode = reorder;
        View buttonReorderEnd = view.findViewById(ResourceIds.buttonReorderDone);
        View buttonReorder = view.findViewById(ResourceIds.buttonReorder);
        View buttonAdd = view.findViewById(ResourceIds.buttonAddPage);
        if (reorder) {
            buttonReorder.setVisibility(View.GONE);
            buttonAdd.setVisibility(View.GONE);
            buttonReorderEnd.setVisibility(View.VISIBLE);
            pageList.setDropListener(this);
        }
        else {
            buttonReorderEnd.setVisibility(View.GONE);
            buttonReorder.setVisibility(View.VISIBLE);
            buttonAdd.setVisibility(View.VISIBLE);
            pageList.setDropListener(null);
        }
        PageAdapter adapter = (PageAdapter) pageList.getInputAdapter();
        adapter.notifyDataSetChanged();
        setupHeaderButtons();
    }

    /**
     * Convenience method; returns null if not available
     */
    private PageAdapter getPageListAdapter() {
        return (pageList == null || !(pageList.getInputAdapter()
                instanceof PageAdapter))
                ? null
                : (PageAdapter) pageList.getInputAdapter();
    }

    private void setupViews (final View v) {
        // Builds one PageItem per document in manager order, titled with the pageTitleFormat
        // string and the 1-based index.
        pages = new ArrayList<PageItem>();

        DocumentManager manager = DocumentManager.getInstance();
        int count = manager.getCount();
        UUID[] ids = new UUID[count];
        for (int i = 0; i < manager.getCount(); i++)
            ids[i] = manager.getDocument(i).getDocumentId();

        for (int i = 0; i < count; i++) {
            String title = String.format(getResources().
                    getString(StringIds.pageTitleFormat), i + 1);
            PageItem page = new PageItem(title, ids[i]);
            pages.add(page);
        }

        Mode mode = Mode.SELECT;
        pageList = v.findViewById(ResourceIds.pageList);
        // setupHeaderButtons reads the field view, not the parameter v, so view must already be
        // assigned; both callers assign it before calling setupViews.
        setupHeaderButtons();

        View b = v.findViewById(ResourceIds.buttonDone);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithPosition(RESULT_SET_PAGE);
                }
            });
        }

        b = v.findViewById(ResourceIds.buttonReorderDone);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!dispatchKey("sketch.multipage", true))
                        return;
                    showSelectMode(v);
                }
            });
        }

        b = v.findViewById(ResourceIds.buttonReorder);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteMode(v);
                }
            });
        }

        // The add button leads to onClickNewPage, which closes the dialog with RESULT_NEW_PAGE.
        b = v.findViewById(ResourceIds.buttonAddPage);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNewPage(v);
                }
            });
        }

        createAdapter();
        // refreshPageList settles a valid currentPageId and installs the adapter the rows are
        // bound from.
        refreshPageList();
    }

    /**
     * Creates an adapter for the list of pages.
     */
    private void createAdapter() {
        PageAdapter pageListAdapter = new PageAdapter(view.getContext());
        pageList.setAdapter(pageListAdapter);
    }

    /**
     * Attaches handlers to the reorder and reorder-done buttons in the field view, replacing any
     * earlier handlers. It runs after each adapter refresh and mode change. Reordering starts only
     * when dispatchKey allows it and the list shows at least one row.
     */
    private void setupHeaderButtons() {
        View buttonReorderEnd = view.findViewById(ResourceIds.buttonReorderDone);
        View buttonReorder = view.findViewById(ResourceIds.buttonReorder);

        buttonReorderEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                setReorderMode(false);
            }
        });

        buttonReorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (!dispatchKey("sketch.multipage", true))
                    return;
                if (pageList.getChildCount() > 0)
                    setReorderMode(true);
            }
        });
    }

    // ==================================================
    // Fragment Overloads
    // ==================================================

    @Override
    public void onStop() {
        // If the dialog stops before any result was sent, the current selection goes out as
        // RESULT_SET_PAGE without dismissing, so deletions and reorders still reach the caller.
        if (!resultSent)
            setResultAndDismiss(RESULT_SET_PAGE, false /*dismiss*/);
        super.onStop();
    }

    @Override
    public void drop (int from, int to) {
        // DragSortListView drop callback, registered only in reorder mode. remove shifts the later
        // items first, so to is an index into the list after removal: A B C with drop(0, 2) gives
        // B C A. Titles are not renumbered here.
        pagesChanged = true;
        pages.add(to, pages.remove(from));
        PageAdapter adapter = getPageListAdapter();
        if (adapter != null) {
            // Clears the adapter's selected position and rebinds the rows in their new order.
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    protected void invalidateHeader() {
        // Redraws the pageHeader view only when both the root view and the header exist.
        if (view == null)
            return;
        View v = view.findViewById(ResourceIds.pageHeader);
        if (v == null)
            return;
        v.invalidate();
    }

    public void showSelectMode (View v) {
        // Shows the edit button, hides the delete button and renumbers titles to match the current
        // order.
        if (editButton != null)
            editButton.setVisibility(View.VISIBLE);
        if (deleteButton != null)
            deleteButton.setVisibility(View.INVISIBLE);
        renumberPages();
        Mode mode = Mode.SELECT;
        invalidateHeader();
    }

    public void showDeleteMode (View v) {
        // Switches buttons only when dispatchKey allows it and more than one page exists;
        // otherwise nothing changes.
        if (!dispatchKey("sketch.multipage", true))
            return;

        if (pages.size() > 1) {
            if (deleteButton != null)
                deleteButton.setVisibility(View.VISIBLE);
            if (editButton != null)
                editButton.setVisibility(View.INVISIBLE);
            Mode mode = Mode.DELETE;
            invalidateHeader();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without shouldResize the fragment uses a frameless Holo Light style; with it, the
        // AlertDialog from onCreateDialog provides the frame.
        if (!shouldResize)
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    public void setCurrentPageId (UUID currentPageId) {
        this.currentPageId = currentPageId;
    }

    /**
     * Searches for currentPageId. If it is missing, the first page becomes current, or
     * currentPageId becomes null when the list is empty. currentPageIndex serves only for that
     * fallback.
     */
    protected void refreshPageList() {
        Iterator<PageItem> it = pages.iterator();
        int i = 0;
        int currentPageIndex = -1;
        while (it.hasNext()) {
            if (it.next().id.equals(currentPageId)) {
                currentPageIndex = i;
                break;  // Found the current page id
            }
            ++i;
        }
        if (currentPageIndex < 0) {
            // The selected page was not found: select the first page
            // as a reasonable default
            if (pages.size() > 0) {
                currentPageIndex = 0;
                currentPageId = pages.get(currentPageIndex).id;
            } else {
                // Empty page list
                currentPageId = null;
            }
        }

        // A fresh adapter rebinds every row against the updated currentPageId.
        PageAdapter pageListAdapter = new PageAdapter(getActivity());
        // Replacing the adapter rather than notifying the old one rebinds every row; the header
        // handlers are then attached again.
        pageList.setAdapter(pageListAdapter);
        setupHeaderButtons();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shouldResize is set, onCreateDialog builds an AlertDialog around the same layout instead.
        // Otherwise the layout is inflated here.
        if (shouldResize) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        view = inflater.inflate(LayoutIds.dialogPages, null);
        setupViews(view);
        return view;
    }

    public void onClickNewPage (View view) {
        // No page is created here. Once dispatchKey allows it and the event is logged, the dialog
        // closes with RESULT_NEW_PAGE, plus the current id and any changed order.
        if (!dispatchKey("sketch.multipage", true))
            return;
        Analytics.logEvent("sketch_page_add", null);

        PageAdapter adapter = (PageAdapter) pageList.getInputAdapter();
        adapter.notifyDataSetChanged();
        dismissWithPosition(RESULT_NEW_PAGE);
    }

    @Override
    public void onResume() {
        // Resizes the dialog on every resume, before the base class resumes.
        updateSize(getDialog());
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        if (shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            view = getActivity().getLayoutInflater().inflate(LayoutIds.dialogPages, null);
            setupViews(view);
            builder.setView(view);
            // The dialog cannot be cancelled by back or an outside touch, so it closes only
            // through its own buttons and rows. requestFeature has to come before the dialog
            // installs its content, so it is called right after create and before the dialog is
            // shown.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
