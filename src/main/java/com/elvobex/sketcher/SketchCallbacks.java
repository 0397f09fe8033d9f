/*
 * The interface a sketch host implements so sketch components can query its state (undo, changes,
 * read-only mode), act on areas and labels, look up and translate text, save, attach files, and
 * reach the canvas view and symbol references.
 */
package com.elvobex.sketcher;

import com.elvobex.model.ModelItem;
import com.elvobex.widget.GroupsSource;

import java.io.File;
import java.util.List;

public interface SketchCallbacks {

    boolean canUndo();
    boolean hasChanges();
    boolean isModified();
    String getTitle();
    void clearSelection();
    void editLabel(dvLabel label, dvArea area);
    void onAreaRemoved(dvArea area);
    boolean isAreaVisible(dvArea area);
    void selectArea(dvArea area);
    void onAreaSelected(dvArea area);
    boolean isLabelVisible(dvLabel label);
    String getSketchName();
    void save();
    String getAreaText(dvArea area, String defaultValue);

    boolean canEditLabel(dvLabel label);
    boolean isReadOnly();
    boolean isStructureTypeOptional();
    void lockArea(dvArea area);
    void renameArea(dvArea area, String key, String defaultValue);
    void removeLabel(dvLabel label);
    void moveLabel(dvLabel label, dvArea area);
    void attachLabel(dvLabel label, dvArea area);
    boolean canDeleteArea(dvArea area);

    String lookupText(String name);
    String buildAreaLabel(dvArea area, String key, ModelItem item);
    String resolveName(String s);
    String translateKey(String key);

    void onFragmentItems(SketcherFragment fragment, List<SketchElement> items);
    void attachFiles(DocumentManager manager, List<File> targets);
    GroupsSource getCanvasView();
    List<SymbolRef> listSymbolRefs();
    SymbolRef findSymbolRef(String name);

    /**
     * Plain holder for a symbol's category and name. It has public mutable fields and no
     * constructor, so both fields start as null.
     */
    class SymbolRef {
        public String category;
        public String name;
    }

}
