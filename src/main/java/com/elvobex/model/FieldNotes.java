/*
 * Keeps the FIELDNOTES section of a report's XML tree in step with one field-note drawing and an
 * optional fieldnotes.txt in a folder. The constructor reads the FIELDNOTES node and builds a
 * FormDrawing from its SOURCEFILE and FIELDNOTE children. The inner FormDrawing calls back into
 * syncImages or resetPages when its page images are created, deleted or recounted, so the numbered
 * FIELDNOTE entries are rebuilt from the pages. The text note uses NUM -2, the drawing note NUM
 * -1, and page images NUM 1 upward; save stamps a new Mod value when anything changed and then
 * saves the drawing.
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FieldNotes {
	private static final TaggedLogger LOG = TaggedLogger.forTag("FieldNotes");

	/**
	 * Folder holding fieldnotes.txt; setFolder also moves the drawing's paths here.
	 */
	private String folder;
	/**
	 * Set by addDrawing and cleared by save when a drawing exists, so isModified stays true for a
	 * new drawing even before it is dirty.
	 */
	private boolean added;
	private XMLNode root;
	private Drawing drawing;
	/**
	 * Mod timestamp of the FIELDNOTES node; falls back to a fixed default when missing or empty.
	 */
	private String modified;

	/**
	 * The parser is handed on as the FileResolver the drawing uses to locate its data and image
	 * files.
	 */
	protected FieldNotes(TotalXML xmlParser, XMLNode root, String folder) {
		this.root = root;
		this.folder = folder;
		
		load(xmlParser);
	}
	
	/**
	 * Removes only the text note (NUM -2); the removed node is marked dirty when one was found.
	 */
	private void deleteNote() {
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("NUM", "-2");
		XMLNode node = root.removeAt("/REPORT/FIELDDATA/FIELDNOTES/FIELDNOTE", criteria);
		if (node != null) {
			node.setDirty(true);
		}
	}
	
	/**
	 * Page numbers start at 1, so i = 2 gives fieldnote2.png, the same pattern getImageFile and
	 * createImageFile use.
	 */
	private String fieldNoteFileName(int i) {
		return "fieldnote" + i + ".png";
	}

	/**
	 * Matches the FIELDNOTES node whose SOURCEFILE is fieldnote.plist, creating it when create is
	 * true.
	 */
	private XMLNode getNotesNode(boolean create) {
		Map<String, String> critera = new HashMap<String, String>();
		critera.put("SOURCEFILE", "fieldnote.plist");
		return root.findNode("/REPORT/FIELDDATA/FIELDNOTES", critera, create);
	}

	/**
	 * The drawing is built only when the node is found; otherwise modified takes the default and
	 * drawing stays null.
	 */
	private void load(TotalXML xmlParser) {
		XMLNode litNode = root.findNode("/REPORT/FIELDDATA/FIELDNOTES", null, true);
		if (litNode == null) {
			modified = "20010101010101";
		} else {
			modified = litNode.getAttribute("Mod");
			if (LangUtils.isEmpty(modified)) {
				modified = "20010101010101";
			}
			drawing = createDrawing(xmlParser, litNode);
		}
	}

	/**
	 * Returns the appropriate drawing object for the drawing editor exposed by this class.
	 */
	private FormDrawing createDrawing(FileResolver resolver, XMLNode drawingNode) {
		return new FormDrawing(resolver, drawingNode);
	}

	/**
	 * Finds or creates the NUM -1 entry, so repeated calls overwrite the same FILENAME and
	 * DESCRIPTION.
	 */
	private void writeDrawingNote(String sourceFile) {
		getNotesNode(true); // just to make sure the field data../FIELDNOTES item exists.
		
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("NUM", "-1");
		XMLNode node = root.findNode("/REPORT/FIELDDATA/FIELDNOTES/FIELDNOTE", criteria, true);
		node.setDirty(true);
		
		// FILENAME descendant node
		XMLNode node2 = root.findChild("FILENAME", node, true);
		if (node2 != null) {
			node2.setValue(sourceFile);
			node2.setDirty(true);
		}
		
		// DESCRIPTION descendant node
		node2 = root.findChild("DESCRIPTION", node, true);
		if (node2 != null) {
			node2.setValue("Field Data");
			node2.setDirty(true);
		}
	}

	/**
	 * Needed after syncImages or resetPages, which remove the whole FIELDNOTES subtree including
	 * this NUM -2 entry.
	 */
	private void writeTextNote() {
		getNotesNode(true); // just to make sure the field data../FIELDNOTES item exists.
		
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("NUM", "-2");
		XMLNode node = root.findNode("/REPORT/FIELDDATA/FIELDNOTES/FIELDNOTE", criteria, true);
		node.setDirty(true);
		
		// FILENAME descendant node
		XMLNode node2 = root.findChild("FILENAME", node, true);
		if (node2 != null) {
			node2.setValue("fieldnotes.txt");
			node2.setDirty(true);
		}
		
		// DESCRIPTION descendant node
		node2 = root.findChild("DESCRIPTION", node, true);
		if (node2 != null) {
			node2.setValue("Field Notes");
			node2.setDirty(true);
		}
	}

	/**
	 * Because getDrawing ignores its argument, any drawing already held is returned and no new one
	 * is made.
	 */
	public Drawing addDrawing(String name, String description) {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("addDrawing(" + name + ")");
		}

		// Try to load the drawing.
		if (LangUtils.isEmpty(name)) {
			// An empty name becomes a random lower-case UUID, which also names the data file.
			name = UUID.randomUUID().toString().toLowerCase();
		}
		Drawing drawing = getDrawing(name);
		if (drawing != null) {
			return drawing;
		}
		
		// The data file is the lower-cased name plus .plist, resolved through the shared TotalXML
		// instance.
		drawing = new FormDrawing(TotalXML.getInstance().resolveFile(name.toLowerCase() + ".plist"));
		drawing.setName(name);
		drawing.setDescription(description);
		this.drawing = drawing;
		added = true;
		
		return drawing;
	}
	
	/**
	 * One drawing per instance; the name argument is not consulted.
	 */
	public Drawing getDrawing(String name) {
		return drawing;
	}

	public final File getTextFile() {
		return new File(folder, "fieldnotes.txt");
	}
	
	public final File getImageFile(int i) {
		return new File(folder, "fieldnote" + i + ".png");
	}
	
	/**
	 * Returns null when the file is absent; otherwise the trimmed text plus two CRLFs, so an empty
	 * file yields just the two CRLFs. On a read error the text gathered so far is returned without
	 * the suffix.
	 */
	public final String readText() {
		String text = null;
		File textFile = getTextFile();
		if (!textFile.exists()) {
			return text;
		}
		
		BufferedInputStream stream = null;
		try {
			text = "";
			stream = new BufferedInputStream(new FileInputStream(textFile), 8192);
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[4096];
			int nchars;
			while ((nchars = reader.read(buffer)) > 0) {
				text += new String(buffer, 0, nchars);
			}
			text = text.trim() + "\r\n\r\n";
		} catch (Throwable e) {
		} finally {
			if (stream != null) {
				try {stream.close();} catch (Throwable e) {}
			}
		}
		return text;
	}
	
	public boolean isModified() {
		if (added) {
			return true;
		}
		return drawing != null ? drawing.isDirty() : false;
	}


	/**
	 * The field gets a fresh timestamp, while the argument is what is passed to saveNotes. Drawing
	 * save errors are logged and not thrown; with no drawing only Mod is written and added stays
	 * set.
	 */
	public void save(String modified) {
		if (isModified()) {
			this.modified = XmlUtil.currentTimestamp();
		}
		XMLNode litNode = root.findNode("REPORT/FIELDDATA/FIELDNOTES", null, true);
		Drawing drawing = getDrawing(null);
		if (drawing == null) {
			litNode.setAttribute("Mod", this.modified);
			return;
		}
		try {
			((FormDrawing) drawing).saveNotes(litNode, modified);
		} catch (Throwable e) {
			LOG.errorIn("saveDrawings", e.getMessage());
		}
		added = false;
		return;
	}

	public final void addDrawingNote(final String imageFile) {
		writeDrawingNote(imageFile);
	}
	
	/**
	 * Drawing whose page images are listed in the FIELDNOTES node of the report. Changes to its pages are written
	 * back to that node through the enclosing class.
	 */
	private class FormDrawing extends Drawing {
	    private static final long serialVersionUID = 1L;
		private final TaggedLogger _log = TaggedLogger.forTag("FormDrawing");

		private File _data; // is null in case of failure to resolve to a source file
		/**
		 * One file per page, index 0 being page 1; entries may be null when the constructor cannot
		 * resolve a FILENAME.
		 */
		private List<File> _images = new ArrayList<File>();
		private String _mod;

		/**
		 * Used by addDrawing: only the data file is set, so _images starts empty.
		 */
		public FormDrawing(File dataFile) {
			_data = dataFile;
		}

		@Override
		protected File createImageFile() {
			// Named from the current count: with two images the new file is fieldnote3.png. _data
			// must be non-null here.
			File file = new File(_data.getParentFile(), "fieldnote" + (_images.size() + 1) + ".png");
			_images.add(file);
			FieldNotes.this.syncImages(_pages);
			return file;
		}

		@Override
		protected InputStream openInputStream() throws FileNotFoundException {
			return new BufferedInputStream(new FileInputStream(_data), 8192);
		}
		
		@Override
		protected OutputStream openOutputStream() throws FileNotFoundException {
			return new BufferedOutputStream(new FileOutputStream(_data), 8192);
		}
		
		@Override
		protected File getPageFile(int pageNum) {
			pageNum--;
			if (pageNum < 0 || pageNum >= _images.size()) {
				return new File(_data.getParentFile(), fieldNoteFileName(pageNum + 1));
			}
			File result = _images.get(pageNum);
			return result == null ? new File(_data.getParentFile(), fieldNoteFileName(pageNum + 1)) : result;
		}

		@Override
		public void load(float scale) throws IOException {
			super.load(scale);
			if (isLoaded()) {
				List<Page> pages = getPages();
				// When the counts differ, _images is refilled from each page's file and the entries
				// are rebuilt as 1..count.
				if (getPageCount() != _images.size()) {
					_images.clear();
					for (Page page : pages) {
						_images.add(page.getPageFile());
					}

					// Rewrites the XML entries as fieldnote1.png up to the page count, matching
					// the rebuilt list.
					FieldNotes.this.resetPages(getPageCount());
				}
			}
		}
		
		@Override
		protected void deleteImage(int pageNum) {
			pageNum--;
			if (pageNum < 0 || pageNum >= _images.size()) {
				return;
			}
			_images.remove(pageNum);
			FieldNotes.this.syncImages(_pages);
		}

		@Override
		public void setDataFile(File file) {
			_data = file;
		}

		@Override
		public void moveToFolder(String folder) {
			if (_data == null) {return;}
			String filename = _data.getName();
			_data = new File(folder, filename);

			if (_pages != null) {
				for (Page page : _pages) {
					page.setFolder(folder);
				}
			}
		}

		/**
		 * When SOURCEFILE cannot be resolved the constructor stops early, leaving no name and no
		 * images.
		 */
		public FormDrawing(FileResolver resolver, XMLNode drawingNode) {
			_data = resolver.resolveFile(drawingNode.getAttribute("SOURCEFILE"));
			if (_data == null) {
				return;
			}

			setName(drawingNode.getAttribute("Name"));
			if (LangUtils.isEmpty(getName())) {
				setName("fieldnote");
			}
			setDescription(drawingNode.getAttribute("Description"));
			_mod = drawingNode.getAttribute("Mod");
			if (LangUtils.isEmpty(_mod)) {
				_mod = "20010101010101";
			}

			// Load all placed images into preliminary structure.
			List<XMLNode> pageNodes = drawingNode.getChildren();
			for (XMLNode pageNode : pageNodes) {
				String name = pageNode.getName();
				String num = pageNode.getAttribute("NUM");
				// NUM below 1 marks the drawing and text notes, so only page images are collected.
				if (!LangUtils.stringsEqualIgnoreCase(name, "FIELDNOTE") || Integer.parseInt(num) < 1) {continue;}

				if (_log.isLoggable(Log.VERBOSE)) {_log.verbose("FormDrawing: load image for page " + (_images.size() + 1));}
				XMLNode childNode = pageNode.findChild("FILENAME", pageNode, false);
				if (childNode != null) {
					File imageFile = resolver.resolveFile(childNode.getValue());
					if (imageFile == null || !imageFile.exists()) {
						_log.warn("FormDrawing: page " + pageNode.getAttribute("Page") + " missing image " + pageNode.getAttribute("InstanceGUID"));
					}
					// Missing files are still added, keeping list positions aligned with page
					// numbers.
					_images.add(imageFile);
				}
			}
		}

		/**
		 * Writes through Drawing.save, which returns at once when the drawing is not dirty.
		 */
		public void saveNotes(XMLNode litNode, String litNodeMod) throws IOException {
			super.save();
		}
	}
	
    /**
     * Drops the whole FIELDNOTES subtree and recreates entries 1..count with default file names;
     * the NUM -1 drawing note is not rebuilt here, while the text note is restored when its file
     * exists.
     */
    public final void resetPages(int count) {
    	root.removeAt("/REPORT/FIELDDATA/FIELDNOTES", null);
		getNotesNode(true).setDirty(true);
    	
    	int i;
    	XMLNode node;
    	for (i = 0; i < count; i++) {
    		Map<String, String> criteria = new HashMap<String, String>();
    		criteria.put("NUM", Integer.toString(i + 1));
    		node = root.findNode("/REPORT/FIELDDATA/FIELDNOTES/FIELDNOTE", criteria, true);
    		node.setDirty(true);

			XMLNode.createChild("DESCRIPTION", "Field Note " + (i + 1), null, node);
			XMLNode.createChild("FILENAME", fieldNoteFileName(i + 1), null, node);
    	}
    	
    	// If the text file exists, then re-add the text note.
		File file = new File(folder, "fieldnotes.txt");
		if (file.exists()) {
			writeTextNote();
		}
    }
    
    /**
     * Removes all images from the xml file, and re-adds them in the passed in list order.  This will typically be called to reflect exactly
     * what is the list of pages of the field notes.
     */
	public final void syncImages(List<Drawing.Page> pages) {
		if (pages == null) {return;}
		
    	root.removeAt("/REPORT/FIELDDATA/FIELDNOTES", null);
		getNotesNode(true).setDirty(true);

		for (int i = 0; i < pages.size(); i++) {
			Drawing.Page page = pages.get(i);
    		Map<String, String> criteria = new HashMap<String, String>();
    		criteria.put("NUM", Integer.toString(i + 1));
    		XMLNode node = root.findNode("/REPORT/FIELDDATA/FIELDNOTES/FIELDNOTE", criteria, true);
    		node.setDirty(true);

			XMLNode.createChild("DESCRIPTION", "Field Note " + (i + 1), null, node);
			XMLNode.createChild("FILENAME", page.getPageFile().getName(), null, node);
		}
		
		// If the text file exists, then re-add the text note.
		File file = new File(folder, "fieldnotes.txt");
		if (file.exists()) {
			writeTextNote();
		}
	}

	public final void saveText(String text) throws IOException {
		File textFile = new File(folder, "fieldnotes.txt");
		
		// An empty or null text removes both the file and its NUM -2 note.
		if (text == null || text.length() == 0) {
			textFile.delete();
			deleteNote();
			return;
		}
		
		FileOutputStream stream = null;
		try {
			String crLfText = text.replace("\r\n", "\n").replace("\n", "\r\n"); // make Windows-friendly.
			stream = new FileOutputStream(textFile);
			stream.write(crLfText.getBytes("UTF-8"));
			// The note is written only after the text has been written without error. Errors
			// reach the caller.
			writeTextNote();
		} finally {
			if (stream != null) {
				try {stream.close();} catch (Throwable e) {}
			}
		}
	}

	/**
	 * Keeps the drawing's data and page paths under the same folder as the text file.
	 */
	protected void setFolder(String folder) {
		this.folder = folder;
		
		if (drawing != null) {
			drawing.moveToFolder(folder);
		}
	}

}
