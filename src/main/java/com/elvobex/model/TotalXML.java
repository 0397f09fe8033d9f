/*
 * Manages a report on disk and in memory. A XAP is unpacked into a per-name working folder, and
 * its report.xml is parsed and attached as this node's only child. Models for groups, forms,
 * comps, notes and work files are then built over that tree. Edits reach the tree through the
 * models or setValue. flush writes the serialized tree through a temp file, and only when the text
 * differs from savedXml. save then zips the working folder into a temp XAP and renames it over the
 * old one. A static current field holds the editor's report, and static helpers find, create, read
 * and delete reports by name.
 */
package com.elvobex.model;

import android.content.Context;
import android.os.Bundle;

import com.elvobex.log.TaggedLogger;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.dvXML;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.fileeditor.FieldDataWriter;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;
import com.elvobex.util.UnZip;
import com.elvobex.util.ZipArchiver;
import com.elvobex.xml.SaxXmlParser;
import com.elvobex.xml.XMLNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The open report. A report is a .XAP (a zip of one report folder) in the Documents directory. It
 * is unpacked into a working copy (Documents/.working/name), whose report.xml is held here as the
 * only child (REPORT) of this TOTALXML node, with the models built on it. flush writes report.xml
 * back to the working copy; save packs the working copy into the XAP again.
 */
public class TotalXML extends XMLNode implements FileResolver {

    private static final long serialVersionUID = 1L;
    private static final TaggedLogger LOG = TaggedLogger.forTag("TotalXML");
    private static final String REPORT_FILE = "report.xml";
    /**
     * Bundle key for the XAP path. saveState and restoreState must use the same key, or a
     * recreated process cannot find its report.
     */
    private static final String STATE_KEY = "totalxml.report";
    /**
     * Project id written into P2ID of every newly created report; assignNewProjectId overwrites it
     * with a random UUID.
     */
    private static final String UNASSIGNED_PROJECT_ID = "9999999999";

    /** One current document, returned by getActiveInstance, getInstance and getCurrent. */
    private static TotalXML current;

    /**
     * Callbacks from the report's models to the editor.
     */
    public interface TotalXMLListener {
        void onCompAdded(Comps.CompFormType type, int compNumber);

        void onCompRemoved(Comps.CompFormType type, int compNumber);

        void onCompsCleared(Comps.CompFormType type);

        void onCompFieldChanged(Comps.CompFormType type, int number, String fieldName, String fieldValue);

        void onFieldChanged(String fieldName, String fieldValue);

        void onRoomRemoved(int roomNumber);

        void onRoomChanged(int roomNumber, IDefinition room);

        void onRoomFieldChanged(int number, String fieldName, String fieldValue);
    }

    /**
     * Settings of the report's layout (Settings.xml) that change how the editor shows it.
     */
    public static class Properties {
        private final boolean hideRoomsMenu;

        Properties(boolean hideRoomsMenu) {
            this.hideRoomsMenu = hideRoomsMenu;
        }

        public boolean hidesRoomsMenu() {
            return hideRoomsMenu;
        }
    }

    /**
     * xapPath, description and workingDir belong together: description is the XAP's base name, and
     * workingDir is Documents/.working/description. Only saveCopyWithAddress reassigns them after
     * construction, and it reassigns all three together.
     */
    private String xapPath;
    private String description;
    private File workingDir;
    /**
     * False until load or createWithAddress attaches the report, and false again after clear.
     * While it is false, setValue, flush and isModified do nothing.
     */
    private boolean open;
    /**
     * Text of report.xml as last loaded or written. flush compares against it to skip unchanged
     * writes, and saveCopyWithAddress nulls it to force the next write.
     */
    private String savedXml;
    private Layout layout;
    /**
     * Set by findLayout when no layout matched by id, by path or by form. layout then falls back
     * to the first loaded layout, so layout can be non-null while this is true.
     */
    private boolean unsupported;
    private TotalXMLListener listener;
    private FormManager forms;
    private Groups groups;
    private SalesComps salesComps;
    private RentalComps rentalComps;
    private ListingComps listingComps;
    private FieldNotes fieldNotes;
    private VoiceNotes voiceNotes;
    private WorkFiles workFiles;
    /**
     * Cached by readSketch after its first successful read. Neither refresh nor a save-as resets
     * it.
     */
    private DocumentManager sketchDocuments;

    /**
     * Opens the report packed at xapPath, or its working copy when one is left from an earlier
     * session. With buildModels the models (forms, comps, groups, notes, workfile) are built.
     */
    public TotalXML(String xapPath, boolean buildModels) throws TotalXMLException {
        super("TOTALXML");
        this.xapPath = xapPath;
        this.description = baseName(xapPath);
        this.workingDir = workingDirFor(description);
        // An existing working copy is preferred over the XAP, so edits flushed but never packed in
        // an earlier session survive. The XAP is unpacked only when there is no working copy.
        if (!new File(workingDir, REPORT_FILE).exists()) {
            if (!new File(xapPath).exists())
                throw new TotalXMLException("No report " + xapPath);
            unpack(new File(xapPath), workingDir);
        }
        load(buildModels);
    }

    /**
     * Sets only the names. createWithAddress fills the working folder itself before anything is
     * parsed.
     */
    private TotalXML(String xapPath) {
        super("TOTALXML");
        this.xapPath = xapPath;
        this.description = baseName(xapPath);
        this.workingDir = workingDirFor(description);
    }

    // ---- current document ----

    public static TotalXML getActiveInstance() {
        // getInstance and getCurrent return the same field. It holds whatever setCurrent,
        // deleteReport or buildModels last stored there.
        return current;
    }

    public static TotalXML getInstance() {
        return current;
    }

    public static TotalXML getCurrent() {
        return current;
    }

    public static void setCurrent(TotalXML xml) {
        current = xml;
    }

    /**
     * Keeps the current report's name, so that a recreated process can open it again.
     */
    public static void saveState(Bundle state) {
        // Only the path is stored. restoreState reopens the report from the working copy, which
        // holds whatever was last flushed.
        if (state != null && current != null)
            state.putString(STATE_KEY, current.xapPath);
    }

    /**
     * True when a report is current afterwards: either it still was, or the one named in state was
     * opened again from its working copy.
     */
    public static boolean restoreState(Bundle state) {
        if (state == null)
            return false;
        String path = state.getString(STATE_KEY);
        if (path == null)
            return false;
        // The same report, still open in this process, is kept as it is, without rereading the
        // disk.
        if (current != null && current.xapPath.equals(path))
            return true;
        try {
            // On failure the error is logged, false is returned and current is left unchanged.
            setCurrent(openFromPath(path, true));
            return true;
        } catch (TotalXMLException e) {
            LOG.errorWithThrowable("restoreState", path, e);
            return false;
        }
    }

    public static void saveInstanceState(Bundle state) {
        saveState(state);
    }

    public static boolean restoreInstanceState(Bundle state) {
        return restoreState(state);
    }

    // ---- files ----

    private static File documentsDir() {
        return new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
    }

    private static File workingDirFor(String name) {
        return new File(new File(documentsDir(), ".working"), name);
    }

    private static boolean isPath(String name) {
        // Only '/' counts as a separator, so any name containing one is treated as a path.
        return name.indexOf('/') != -1;
    }

    /** The report name of a name, a XAP file name or a XAP path. */
    private static String baseName(String name) {
        // A name with neither a slash nor a .XAP ending, such as "a.b", is returned whole. The
        // ending check ignores case, so ".xap" counts too.
        if (isPath(name) || name.toUpperCase().endsWith(".XAP"))
            return FileUtil.removeExtension(FileUtil.getFileName(name));
        return name;
    }

    /**
     * A report name gives Documents/name.XAP; a path gives itself with the XAP extension.
     */
    public static String getXapPath(String name) {
        if (isPath(name)) {
            // A path already ending in XAP, in any case, is returned unchanged; any other path
            // gets an upper-case .XAP after its extension is removed.
            if (FileUtil.getExtension(name).equalsIgnoreCase("XAP"))
                return name;
            return FileUtil.removeExtension(name) + ".XAP";
        }
        // For a plain name, an existing lower-case .xap file wins. Otherwise the upper-case path
        // is returned even when no such file exists, so callers must check for existence
        // themselves.
        File lower = new File(documentsDir(), name + ".xap");
        if (lower.exists())
            return lower.getAbsolutePath();
        return new File(documentsDir(), name + ".XAP").getAbsolutePath();
    }

    public static File[] listXapFiles() {
        File[] files = documentsDir().listFiles((dir, fileName) -> fileName.toUpperCase().endsWith(".XAP"));
        // listFiles gives null when the folder is missing or unreadable, so that case becomes an
        // empty array.
        return files == null ? new File[0] : files;
    }

    /** The report of this XAP is open: a working copy of it is unpacked. */
    public static boolean xapExists(File xap) {
        return xap != null && documentExists(xap.getName());
    }

    public static boolean reportExists(String name) {
        // isFile rules out a folder that happens to carry a XAP name.
        return !LangUtils.isEmpty(name) && new File(getXapPath(name)).isFile();
    }

    /** The packed report or a working copy of it exists. */
    public static boolean exists(String name) {
        if (LangUtils.isEmpty(name))
            return false;
        return reportExists(name) || documentExists(name);
    }

    /** The report is open: a working copy of it is unpacked. */
    public static boolean documentExists(String name) {
        return !LangUtils.isEmpty(name) && new File(workingDirFor(baseName(name)), REPORT_FILE).exists();
    }

    public static boolean fileExists(String name) {
        return exists(name);
    }

    /** True when file is the current report's XAP. */
    public static boolean isOpen(File file) {
        // Paths are compared ignoring case, so "R.XAP" and "r.xap" in one folder count as the same
        // file. A report that has been cleared never counts as open.
        return current != null && current.open && file != null
                && new File(current.xapPath).getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath());
    }

    public static String cleanFilename(String name) {
        if (name == null)
            return null;
        return FileUtil.sanitizeFileName(name).trim();
    }

    public static String sanitizeFileName(String name) {
        return cleanFilename(name);
    }

    public static String toFileName(String name) {
        return cleanFilename(name);
    }

    public static void discardWorkingCopy(String name) {
        FileUtil.deleteRecursively(workingDirFor(baseName(name)));
    }

    /**
     * Moves a working copy, with its load/save error flag, out of the way into the recovery
     * support folder, so that the report opens again from its XAP.
     */
    public static void removeReportPackage(String name) {
        // The error flag is cleared even when there is no working copy to move.
        RecoveryFiles.clearLoadSaveError(name);
        File dir = workingDirFor(name);
        if (!dir.exists())
            return;
        // The folder is packaged before it is deleted, because the deletion removes the files the
        // package is made from.
        RecoveryFiles.packageSupportXap(dir);
        FileUtil.deleteRecursively(dir);
    }

    /** Deletes the XAP and the working copy. */
    public static boolean deleteReport(String name) {
        // current is dropped before the files go, so getCurrent never returns a report whose
        // folder is gone. The comparison is case-sensitive, so a differently cased name leaves
        // current set.
        if (current != null && current.description.equals(name))
            setCurrent(null);
        discardWorkingCopy(name);
        File xap = new File(getXapPath(name));
        // A XAP that is already absent counts as deleted.
        return !xap.exists() || xap.delete();
    }

    public static boolean delete(String name) {
        return deleteReport(name);
    }

    public static boolean deleteReportAndInfo(String name, boolean deleteInfo) {
        boolean deleted = deleteReport(name);
        // With &=, a failed deleteReport keeps the result false, but the info is still deleted.
        if (deleteInfo)
            deleted &= ReportSyncInfo.deleteInfo(name);
        return deleted;
    }

    /**
     * Reads the project id from the report's XAP (or working copy) without opening it. Null if
     * there is none.
     */
    public static String readProjectId(String name) {
        XMLNode report = readReportNode(name);
        return report == null ? null : report.getAttribute("P2ID");
    }

    private static XMLNode readReportNode(String name) {
        try {
            // The working copy is read first, because it may hold flushed edits that were never
            // packed.
            File working = new File(workingDirFor(name), REPORT_FILE);
            if (working.exists())
                return new SaxXmlParser().parseFile(working);
            File xap = new File(getXapPath(name));
            if (!xap.isFile())
                return null;
            // Inside the XAP, only the entry named exactly report.xml at the top level is read.
            // Any failure, including a parse error, is logged and gives null.
            try (ZipFile zip = new ZipFile(xap)) {
                ZipEntry entry = zip.getEntry(REPORT_FILE);
                return entry == null ? null : new SaxXmlParser().parseStream(zip.getInputStream(entry));
            }
        } catch (Throwable t) {
            LOG.errorWithThrowable("readReportNode", name, t);
            return null;
        }
    }

    /**
     * Writes the report's .info from its report.xml (project id, form) and returns it; null when
     * the report can't be read.
     */
    public static ReportSyncInfo updateReportInfo(String name) {
        XMLNode report = readReportNode(name);
        if (report == null)
            return null;
        ReportSyncInfo info = new ReportSyncInfo(new File(getXapPath(name)), null);
        String p2Id = report.getAttribute("P2ID");
        // P2ID is copied only when it is present and non-empty; otherwise the info keeps the id
        // its constructor gave it.
        if (!LangUtils.isEmpty(p2Id))
            info.setP2Id(p2Id);
        XMLNode major = findMajorForm(report);
        if (major != null) {
            info.setFormCode(FormItem.readFormCode(major));
            info.setFormDescription(major.getAttribute("DESC"));
        }
        // Only the text "True", in any case, counts; a missing attribute gives false.
        info.setInspection(LangUtils.stringsEqualIgnoreCase(report.getAttribute("INSPECTION"), "True"));
        info.save();
        return info;
    }

    private static XMLNode findMajorForm(XMLNode report) {
        XMLNode formsNode = report.findNode("/REPORT/FORMS", null, false);
        if (formsNode == null)
            return null;
        // The first FORM whose MAJOR is "True", in any case, wins; any later ones are ignored.
        for (XMLNode form : formsNode.getChildren()) {
            if (LangUtils.stringsEqualIgnoreCase(form.getAttribute("MAJOR"), "True"))
                return form;
        }
        return null;
    }

    // ---- open and create ----

    public static TotalXML open(String name, boolean buildModels) throws TotalXMLException {
        return openFromPath(getXapPath(name), buildModels);
    }

    public static TotalXML openFromPath(String path, boolean buildModels) throws TotalXMLException {
        // Opening the report that is already current returns the same object, so edits held in
        // memory are not replaced by a reread.
        if (isOpen(new File(path)))
            return current;
        return new TotalXML(path, buildModels);
    }

    /**
     * A new report named name from the layout: the layout's blank report (or the library's), with
     * the layout's major form, packed into its XAP.
     */
    public static TotalXML create(String name, Layout layout) throws TotalXMLException {
        return createWithAddress(name, layout, null, null, null, null);
    }

    public static TotalXML createWithAddress(String name, Layout layout, String street, String city, String state, String zip) throws TotalXMLException {
        if (layout == null)
            throw new TotalXMLException("No layout for " + name);
        TotalXML xml = new TotalXML(getXapPath(name));
        // A leftover working copy under this name is wiped first, so creating a report over an
        // existing one discards that report's unpacked edits. The save at the end overwrites its
        // XAP.
        FileUtil.deleteRecursively(xml.workingDir);
        xml.workingDir.mkdirs();
        // The layout's own BlankReport.xml is preferred and the library template is the fallback.
        // A failed copy of either aborts the creation.
        File blank = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout.getLayout() + "/BlankReport.xml");
        if (!blank.exists())
            blank = new File(FilePaths.getDirectory(PathType.BlankReportTemplate));
        if (!FileUtil.copyFile(blank, new File(xml.workingDir, REPORT_FILE)))
            throw new TotalXMLException("No blank report " + blank);

        XMLNode report = xml.parseReport();
        report.setAttribute("SOURCE", "android");
        report.setAttribute("LAYOUT", layout.getLayout());
        report.setAttribute("LAYOUTID", layout.getId());
        report.setAttribute("P2ID", UNASSIGNED_PROJECT_ID);
        if (layout.isInspection())
            report.setAttribute("INSPECTION", "True");
        // A major form is added only when the blank report has none and the layout names a form
        // code. NUM is the new form's index: with two forms present, the size becomes 3 after
        // adding, so NUM is 2.
        if (findMajorForm(report) == null && !LangUtils.isEmpty(layout.getFormCode())) {
            XMLNode formsNode = report.findNode("/REPORT/FORMS", null, true);
            XMLNode form = formsNode.addNewChild("FORM");
            form.setAttribute("NUM", Integer.toString(formsNode.getChildren().size() - 1));
            form.setAttribute("DESC", layout.getName());
            form.setAttribute("FORMCODE", layout.getFormCode());
            form.setAttribute("SECCODE", layout.getFormCode());
            form.setAttribute("MAJOR", "True");
            form.addNewChild("FIELDS");
        }
        report.setDirtyAll(true);
        // The report is attached only here, and buildModels below reads it through getReport, so
        // this order is required.
        xml.insertChild(report, false);
        xml.layout = layout;
        xml.open = true;
        xml.buildModels();
        // Models must exist before the address is set, because setSubjectValue reads groups.
        xml.setSubjectValue(street, "SUBPROPADDRESS");
        xml.setSubjectValue(city, "SUBCITY");
        xml.setSubjectValue(state, "SUBSTATE");
        xml.setSubjectValue(zip, "SUBZIP");
        // save(true) flushes report.xml and packs the new XAP. A failure throws, so a caller never
        // receives a report whose XAP was not written.
        if (!xml.save(true))
            throw new TotalXMLException("Unable to save " + name);
        return xml;
    }

    /**
     * A subject address field goes to the Property group, which mirrors it into the report's field
     * of the same name (and the order's JSON reads it there); without that group, to the field.
     */
    public void setSubjectValue(String value, String field) {
        // Requires built models: groups is null until buildModels has run.
        List<String> property = groups.getGuidsByType(Groups.JOB_GUID);
        // An empty value goes to setValue even when a Property group exists. That clears the
        // report's field, or adds nothing when the field is absent.
        if (property.isEmpty() || LangUtils.isEmpty(value))
            setValue(value, field);
        else
            groups.setFieldByGuid(value, field, property.get(0));
    }

    private XMLNode parseReport() throws TotalXMLException {
        try {
            XMLNode report = new SaxXmlParser().parseFile(new File(workingDir, REPORT_FILE));
            // The root must be REPORT, in any case. A null parse result or any other root is
            // refused.
            if (report == null || !"REPORT".equalsIgnoreCase(report.getName()))
                throw new TotalXMLException("Not a report: " + xapPath);
            return report;
        } catch (com.elvobex.xml.ParserException e) {
            throw new TotalXMLException("Unable to read " + xapPath, e);
        }
    }

    private void load(boolean buildModels) throws TotalXMLException {
        // The parsed tree becomes this node's only child, which getReport reads at index 0.
        insertChild(parseReport(), false);
        layout = findLayout();
        open = true;
        if (buildModels) {
            buildModels();
            // a report from before photo forms keeps its photos in /REPORT/PHOTOS only
            if (forms.getPhotoForms().isEmpty())
                forms.importPhotos();
        }
        // Captured after the models are built and photos imported, so the tree as it stands now is
        // the baseline that isModified and flush compare against.
        savedXml = reportXml();
    }

    private Layout findLayout() {
        XMLNode report = getReport();
        String id = report.getAttribute("LAYOUTID");
        String path = report.getAttribute("LAYOUT");
        List<Layout> all = LayoutManager.loadLayouts();
        Layout found = null;
        // Lookup order is LAYOUTID first (skipped when empty), then the LAYOUT path, then the
        // major form code; each loop stops at its first match.
        for (int i = 0; found == null && !LangUtils.isEmpty(id) && i < all.size(); i++) {
            if (LangUtils.stringsEqualIgnoreCase(id, all.get(i).getId()))
                found = all.get(i);
        }
        for (int i = 0; found == null && i < all.size(); i++) {
            if (LangUtils.stringsEqualIgnoreCase(path, all.get(i).getLayout()))
                found = all.get(i);
        }
        if (found == null && getMajorForm() != null) {
            try {
                found = LayoutManager.findLayoutByForm(getMajorForm());
            } catch (Throwable t) {
                LOG.errorWithThrowable("findLayout", getMajorForm(), t);
            }
        }
        unsupported = found == null;
        // Example: a report whose layout is gone gets unsupported set to true but opens with the
        // first layout in the list. Only an empty list leaves layout null.
        if (found == null && !all.isEmpty())
            found = all.get(0);
        return found;
    }

    private void buildModels() {
        // groups first: an Interior Photos form takes its photos' rooms from them. Converting legacy
        // level groups deletes the empty ones, which clears their photos through the forms and reads
        // the room's label through this report's groups and the active report's: when the groups
        // find legacy levels, they are handed out, with forms over them and this report active if
        // none is; the forms are built again over the finished groups
        TotalXML active = current;
        // Nulling groups before construction means any hasRoomOfType call made during the Groups
        // constructor sees groups == null, even on a rebuild where the old groups were set.
        groups = null;
        groups = new Groups(this, listener) {
            @Override
            public boolean hasRoomOfType(String typeGuid) {
                boolean has = super.hasRoomOfType(typeGuid);
                // groups == null holds only while the constructor is still running, so this early
                // hand-out happens at most once per build. Afterwards groups is the finished
                // object and the test is false.
                if (has && groups == null && BUILDING_GRADE_GUID.equals(typeGuid)) {
                    groups = this;
                    forms = new FormManager(TotalXML.this, TotalXML.this);
                    if (current == null)
                        current = TotalXML.this;
                }
                return has;
            }
        };
        // The current report is reset only when this build set it. A report that was already
        // active beforehand stays current.
        if (active == null && current == this)
            current = null;
        // Forms are always rebuilt here, replacing any early FormManager with one over the
        // finished groups.
        forms = new FormManager(this, this);
        buildComps();
        fieldNotes = new FieldNotes(this, this, workingDir.getAbsolutePath());
        voiceNotes = new VoiceNotes(this, workingDir.getAbsolutePath());
        workFiles = new WorkFiles(this, this);
    }

    private void buildComps() {
        // The comps get only a weak reference to the listener, so they lose the editor once
        // nothing else holds it.
        WeakReference<TotalXMLListener> ref = new WeakReference<>(listener);
        salesComps = new SalesComps(this, ref, this);
        rentalComps = new RentalComps(this, ref, this);
        listingComps = new ListingComps(this, ref, this);
    }

    private static void unpack(File xap, File dir) throws TotalXMLException {
        // Any old working folder is removed first, so no files from an earlier unpack survive into
        // this one.
        FileUtil.deleteRecursively(dir);
        dir.mkdirs();
        try {
            UnZip unzip = new UnZip(new FileInputStream(xap), dir.getAbsolutePath());
            // top-level names in lower case, as the photo readers look them up; entries in folders
            // (Workfile) keep their case
            unzip.setEntryCase(UnZip.EntryCase.Lower);
            // Applies the lower-casing to top-level entry names only, leaving entries inside
            // folders in their original case.
            unzip.setApplyCaseToAll(false);
            unzip.extract();
        } catch (Throwable t) {
            throw new TotalXMLException("Unable to unpack " + xap, t);
        }
        // An archive with no top-level report.xml is refused after extraction.
        if (!new File(dir, REPORT_FILE).exists())
            throw new TotalXMLException("No report.xml in " + xap);
    }

    // ---- the document ----

    private XMLNode getReport() {
        // Null until load or createWithAddress attaches the report.
        return getChildren().isEmpty() ? null : getChildren().get(0);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * FIELDS of the field-data form and of the major form, where the report's own fields live.
     */
    private List<XMLNode> fieldNodes(boolean create) {
        List<XMLNode> result = new ArrayList<>();
        XMLNode formsNode = findNode("/REPORT/FORMS", null, create);
        if (formsNode == null)
            return result;
        for (XMLNode form : formsNode.getChildren()) {
            // FORMCODE is matched exactly, but MAJOR ignoring case. A form that is both
            // contributes its FIELDS only once.
            if (LangUtils.stringsEqual(form.getAttribute("FORMCODE"), "FieldData")
                    || LangUtils.stringsEqualIgnoreCase(form.getAttribute("MAJOR"), "True"))
                result.add(form.childNamed("FIELDS", create));
        }
        // With create set and no matching form, a non-major FieldData form is appended. Its NUM is
        // its index, for example 0 when FORMS was empty.
        if (result.isEmpty() && create) {
            XMLNode form = formsNode.addNewChild("FORM");
            form.setAttribute("NUM", Integer.toString(formsNode.getChildren().size() - 1));
            form.setAttribute("FORMCODE", "FieldData");
            form.setAttribute("MAJOR", "False");
            result.add(form.addNewChild("FIELDS"));
        }
        // Removes any null entries childNamed returned, so callers iterate only over real FIELDS
        // nodes.
        result.removeAll(Collections.singleton(null));
        return result;
    }

    private XMLNode findField(String name) {
        // The FIELDS nodes are searched in FORMS document order, and the first one containing the
        // name wins.
        for (XMLNode fields : fieldNodes(false)) {
            XMLNode field = fields.childNamed(name, false);
            if (field != null)
                return field;
        }
        return null;
    }

    public String getFieldValue(String name) {
        if (LangUtils.isEmpty(name))
            return null;
        XMLNode field = findField(name);
        return field == null ? null : field.getValue();
    }

    /**
     * Sets a report field; true when its value changed. A null value on a field not in the report
     * adds nothing.
     */
    public boolean setValue(String value, String name) {
        if (!open || LangUtils.isEmpty(name))
            return false;
        XMLNode field = findField(name);
        if (field == null) {
            if (LangUtils.isEmpty(value))
                return false;
            // A new field goes into the first FIELDS node in document order. If there is none, a
            // FieldData form is created to hold it.
            field = fieldNodes(true).get(0).addNewChild(name);
        }
        // Null and empty compare as equal on both sides. Setting "" on a field whose value is null
        // is not a change and fires no event.
        if (LangUtils.stringsEqual(LangUtils.isEmpty(field.getValue()) ? "" : field.getValue(), value == null ? "" : value))
            return false;
        field.setValue(value);
        field.setDirty(true);
        // The listener hears only real changes, and only after the tree has been updated.
        if (listener != null)
            listener.onFieldChanged(name, value);
        return true;
    }

    public boolean hasFieldValue(String name) {
        return !LangUtils.isEmpty(getFieldValue(name));
    }

    public boolean isFieldSet(String name) {
        return hasFieldValue(name);
    }

    public boolean hasGroupValue(int index, String name) {
        // Reads the room's field through groups, so models must already be built.
        return !LangUtils.isEmpty(groups.getRoomFieldValue(index, name));
    }

    public boolean hasRoomField(int index, String name) {
        return !LangUtils.isEmpty(groups.getRoomFieldValue(index, name));
    }

    public String getMajorForm() {
        XMLNode major = getReport() == null ? null : findMajorForm(getReport());
        return major == null ? null : FormItem.readFormCode(major);
    }

    /** The report's own major form, kept even when no layout supports it. */
    public String getOriginalForm() {
        return getMajorForm();
    }

    public boolean isUnsupportedForm() {
        return unsupported;
    }

    public boolean isSpecialForm() {
        return layout != null && Comps.isSpecialFormId(layout.getId());
    }

    public boolean hasRentalSlots() {
        // False before the models are built, because forms is then null.
        return forms != null && forms.countPhotos(PhotoFormDefinitions.FormDef.FormType.Rentals) > 0;
    }

    public boolean hasListingSlots() {
        return forms != null && forms.countPhotos(PhotoFormDefinitions.FormDef.FormType.Listings) > 0;
    }

    public String getProjectId() {
        return getReport().getAttribute("P2ID");
    }

    /** Gives the report a new project id and records it in its sync info. */
    public void assignNewProjectId(ReportSyncInfo info) {
        // A random UUID replaces whatever id the report had, including the one set at creation.
        // The info file is saved only when info is given.
        String id = UUID.randomUUID().toString();
        getReport().setAttribute("P2ID", id);
        getReport().setDirty(true);
        if (info != null) {
            info.setP2Id(id);
            info.save();
        }
    }

    public Properties getProperties() {
        boolean hide = false;
        if (layout != null) {
            try {
                // Settings.xml is reread on every call. Any failure, such as a missing file or a
                // parse error, is swallowed and leaves the rooms menu shown.
                File settings = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout.getLayout() + "/Settings.xml");
                Map<String, String> match = new HashMap<>();
                match.put("Name", "HideRoomsMenu");
                // Matches the first Setting element whose Name is HideRoomsMenu. Only a Value of
                // "True", in any case, hides the menu.
                XMLNode node = new SaxXmlParser().parseFile(settings).findNode("/Settings/Setting", match, false);
                hide = node != null && LangUtils.stringsEqualIgnoreCase(node.getAttribute("Value"), "True");
            } catch (Throwable ignore) {
            }
        }
        return new Properties(hide);
    }

    // ---- models ----

    public Layout getLayout() {
        return layout;
    }

    public FormManager getForms() {
        return forms;
    }

    public FormManager getPhotoForms() {
        return forms;
    }

    public Groups getGroups() {
        return groups;
    }

    public Comps getComps(Comps.CompFormType type) {
        // Any other type, including null, gives the sales comps.
        if (type == Comps.CompFormType.Rentals)
            return rentalComps;
        if (type == Comps.CompFormType.Listings)
            return listingComps;
        return salesComps;
    }

    public SalesComps getSalesComps() {
        return salesComps;
    }

    public RentalComps getRentalComps() {
        return rentalComps;
    }

    public ListingComps getListingComps() {
        return listingComps;
    }

    public FieldNotes getFieldNotes() {
        return fieldNotes;
    }

    public VoiceNotes getVoiceNotes() {
        return voiceNotes;
    }

    public WorkFiles getWorkfile() {
        return workFiles;
    }

    public void setListener(TotalXMLListener listener) {
        // The comps are rebuilt rather than updated, because they hold the listener only through
        // the weak reference made in buildComps. They are rebuilt only if they already exist.
        this.listener = listener;
        if (salesComps != null)
            buildComps();
        if (groups != null)
            groups.setListener(listener);
    }

    /** Hands the report to the editor screen: it listens to the report's changes. */
    public void attach(Context context, boolean refresh) {
        // A context that is not a listener leaves the previous listener in place.
        if (context instanceof TotalXMLListener)
            setListener((TotalXMLListener) context);
        if (refresh)
            refresh();
    }

    /** Rebuilds the models from the document. */
    public void refresh() {
        // New model objects replace the old ones, so any references callers kept to the old models
        // no longer follow the report.
        buildModels();
    }

    // ---- files of the report ----

    public String getReportDescription() {
        return description;
    }

    public String getFilePath() {
        return xapPath;
    }

    public String getReportPath() {
        return xapPath;
    }

    public String getWorkingPath() {
        return workingDir.getAbsolutePath();
    }

    public String getSketchPath() {
        return new File(workingDir, "sketch.xml").getAbsolutePath();
    }

    public File getLowerCaseFile(String name) {
        if (LangUtils.isEmpty(name))
            return null;
        // The name is lower-cased to match how unpack wrote top-level entries; resolveFile keeps
        // the case it is given.
        return new File(workingDir, name.toLowerCase());
    }

    public boolean hasWorkingFile(String name) {
        File file = getLowerCaseFile(name);
        return file != null && file.exists();
    }

    @Override
    public File resolveFile(String fileName) {
        return LangUtils.isEmpty(fileName) ? null : new File(workingDir, fileName);
    }

    public File getAttachmentFile(BasePhotoItem item) {
        return item == null ? null : getLowerCaseFile(item.getName());
    }

    /** Deletes the item's photo file unless another photo slot still shows it. */
    public void removePhoto(BasePhotoItem item) {
        // Null when item is null or its name is empty.
        File file = getAttachmentFile(item);
        if (file == null || forms == null)
            return;
        // Any slot other than item that names the same file keeps the file. The item itself is
        // expected among the matches and is skipped.
        for (BasePhotoItem other : forms.findPhotosByFile(item.getName())) {
            if (other != item)
                return;
        }
        file.delete();
    }

    /** Clears every photo slot showing the file, and the file. */
    public void removePhotoInstances(String fileName) {
        // Every slot is cleared before the file goes. The name is lower-cased for the file on disk
        // but passed as given to findPhotosByFile.
        for (BasePhotoItem item : forms.findPhotosByFile(fileName))
            item.clear();
        File file = getLowerCaseFile(fileName);
        if (file != null)
            file.delete();
    }

    public DocumentManager readSketch() {
        // Once read, the cached manager is returned. A missing sketch.xml or a read error leaves
        // the cache null, so the next call tries again.
        if (sketchDocuments != null)
            return sketchDocuments;
        File sketch = new File(getSketchPath());
        if (!sketch.exists())
            return null;
        try (FileReader reader = new FileReader(sketch)) {
            sketchDocuments = dvXML.readDocument(reader, TOTALMobileApplication.getAppContext());
        } catch (Throwable t) {
            LOG.errorWithThrowable("readSketch", sketch.getPath(), t);
        }
        return sketchDocuments;
    }

    public void setSketchDocuments(DocumentManager documents) {
        sketchDocuments = documents;
    }

    // ---- saving ----

    public boolean isModified() {
        // The serialized text is compared, so an edit that is undone back to the saved text does
        // not count as a modification.
        return open && !reportXml().equals(savedXml);
    }

    /** report.xml as flush writes it, or null when it can't be written. */
    private String reportXml() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The declaration is written first and the tree after it, so the result matches
            // exactly what flush writes.
            out.write("<?xml version=\"1.0\"?>\n".getBytes("UTF-8"));
            getReport().writeTo(out, "UTF-8", false, true);
            return out.toString("UTF-8");
        } catch (Throwable t) {
            LOG.errorWithThrowable("reportXml", xapPath, t);
            return null;
        }
    }

    /** Writes report.xml into the working copy when the document changed. */
    public boolean flush() {
        if (!open)
            return false;
        // Field notes are saved before the tree is serialized.
        if (fieldNotes != null)
            fieldNotes.save(null);
        String xml = reportXml();
        if (xml == null)
            return false;
        // The write is skipped when nothing changed since the last load or write. It still happens
        // if report.xml has gone from the working folder.
        if (xml.equals(savedXml) && new File(workingDir, REPORT_FILE).exists())
            return true;
        File target = new File(workingDir, REPORT_FILE);
        File temp = new File(workingDir, REPORT_FILE + ".tmp");
        // Writing to report.xml.tmp and renaming means a failed write never truncates the existing
        // report.xml.
        try (OutputStream os = new FileOutputStream(temp)) {
            os.write(xml.getBytes("UTF-8"));
        } catch (Throwable t) {
            LOG.errorWithThrowable("flush", xapPath, t);
            temp.delete();
            return false;
        }
        // If the rename fails, the old report.xml stays and savedXml is not advanced, so the next
        // flush tries again.
        if (!temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        savedXml = xml;
        return true;
    }

    public boolean autoSave() {
        return flush();
    }

    /** Flushes, and with pack writes the working copy into the XAP. */
    public boolean save(boolean pack) {
        if (!flush())
            return false;
        if (!pack)
            return true;
        File xap = new File(xapPath);
        File temp = new File(xapPath + ".tmp");
        try {
            ZipArchiver archiver = new ZipArchiver(temp.getAbsolutePath(), workingDir.getAbsolutePath());
            // A flush temp file that still exists is kept out of the archive.
            archiver.addExclusion(REPORT_FILE + ".tmp");
            archiver.createArchive();
        } catch (Throwable t) {
            LOG.errorWithThrowable("save", xapPath, t);
            temp.delete();
            return false;
        }
        // The zip is built beside the XAP first. The old XAP is deleted only after that succeeds,
        // and then the temp file takes its name.
        xap.delete();
        return temp.renameTo(xap);
    }

    public boolean saveReport() {
        return save(true);
    }

    /** Writes the models' pending state into the document, then saves. */
    public boolean fullFlushAndSave(boolean pack) {
        // Photos are written into the document before saving, so the flush includes them.
        if (forms != null)
            forms.writePhotos();
        return save(pack);
    }

    /** Saves the entered data and writes fielddata.txt beside it in the working copy. */
    public boolean applyFileEditor() {
        boolean ok = flush();
        // The walk runs even when the flush failed; the result is true only if both succeeded.
        return new FieldDataWriter().walk(TOTALMobileApplication.getAppContext(), this) && ok;
    }

    /**
     * Saves under a new name, and with another layout: a rename, so the old report goes.
     */
    public boolean saveAs(String name, Layout newLayout) {
        String oldName = description;
        boolean saved = saveCopy(name, newLayout);
        // Names are compared ignoring case, so saving under the same name in different case keeps
        // the report.
        if (saved && !oldName.equalsIgnoreCase(description))
            deleteReport(oldName);
        return saved;
    }

    /**
     * Saves the report under name (a new XAP), then goes on as that report; the old XAP stays as
     * it was last saved.
     */
    public boolean saveCopy(String name, Layout newLayout) {
        return saveCopyWithAddress(name, newLayout, null, null, null, null);
    }

    public boolean saveCopyWithAddress(String name, Layout newLayout, String street, String city, String state, String zip) {
        if (!flush())
            return false;
        String newXap = getXapPath(name);
        // The new folder comes from the XAP path, so a name and a path to the same XAP share one
        // working folder.
        File newWorking = workingDirFor(baseName(newXap));
        // Copy first, then delete the old folder. If the copy fails, the old working copy is
        // untouched and no names change.
        if (!newWorking.equals(workingDir)) {
            FileUtil.deleteRecursively(newWorking);
            if (!FileUtil.copyRecursively(workingDir, newWorking))
                return false;
            FileUtil.deleteRecursively(workingDir);
        }
        xapPath = newXap;
        description = baseName(newXap);
        workingDir = newWorking;
        // The layout attributes change only when a different layout is given, with matches
        // deciding what counts as the same layout.
        if (newLayout != null && (layout == null || !layout.matches(newLayout))) {
            layout = newLayout;
            getReport().setAttribute("LAYOUT", newLayout.getLayout());
            getReport().setAttribute("LAYOUTID", newLayout.getId());
            getReport().setDirty(true);
        }
        if (!LangUtils.isEmpty(street))
            setSubjectValue(street, "SUBPROPADDRESS");
        if (!LangUtils.isEmpty(city))
            setSubjectValue(city, "SUBCITY");
        if (!LangUtils.isEmpty(state))
            setSubjectValue(state, "SUBSTATE");
        if (!LangUtils.isEmpty(zip))
            setSubjectValue(zip, "SUBZIP");
        // The models are rebuilt because field and voice notes were made over the old working
        // folder path.
        buildModels();
        // Clearing savedXml forces the next flush to write even when the text is unchanged, so the
        // new folder gets a fresh report.xml.
        savedXml = null;
        return save(true);
    }

    /**
     * Saves into the XAP and drops the working copy. The current report (the editor's) is only
     * saved: the editor closes it.
     */
    public boolean close() {
        // A report that is not open counts as saved. The working copy is dropped only after a
        // successful save, so a failed close keeps unsaved edits.
        boolean saved = !open || save(true);
        if (saved && current != this)
            clear();
        return saved;
    }

    /**
     * Drops the working copy and the document without saving; the XAP stays as last saved.
     */
    public void clear() {
        open = false;
        // The document tree stays attached; only the open flag stops setValue, flush and
        // isModified from using it.
        FileUtil.deleteRecursively(workingDir);
    }
}
