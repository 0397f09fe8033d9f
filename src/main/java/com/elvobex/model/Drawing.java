package com.elvobex.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.SaxXmlParser;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages of a drawing, read from and written to its plist XML file. Sizes and points are multiplied
 * by a scale on load and divided by the same scale on save. Subclasses supply the streams and the
 * page image files.
 */
public abstract class Drawing implements Serializable {
    private static final long serialVersionUID = 1L;

	private static final TaggedLogger LOG = TaggedLogger.forTag("Drawing");

	/**
	 * One stroke. The raw points are kept for saving and the Path for drawing, and every add
	 * method updates both.
	 */
	public static class Line {
		public static class Point2 {
			public float x;
			public float y;
			public Point2(float x, float y) {
				this.x = x;
				this.y = y;
			}
		}
		
		/**
		 * Used as the width when a Line element has no Width attribute. The no-argument
		 * constructor passes the literal 3 instead of this field.
		 */
		public static int DEFAULT_WIDTH = 3;

		private int _color;
		private int _width;
		private List<Point2> _points = new ArrayList<Point2>();
    	private Path _path = new Path();
    	/**
    	 * The previous point given to moveTo or quadTo. quadTo uses it as the control point;
    	 * lineTo leaves it unchanged.
    	 */
    	private float lastX, lastY;
    	
    	public Line() {
			this(Color.BLACK, 3);
		}

    	public Line(int color, int width) {
    		_color = color;
    		_width = width;
		}

		/**
		 * Leaves the shared paint with this line's color and width, and resets its xfermode to
		 * null afterwards.
		 */
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(_color);
			paint.setStrokeWidth(_width);
			canvas.drawPath(_path, paint);
			paint.setXfermode(null);
		}

		public int getColor() {
			return _color;
		}

		public List<Point2> getPoints() {
			return _points;
		}

		public int getWidth() {
			return _width;
		}

		/**
		 * This does not update lastX/lastY, so a following quadTo curves from the point before
		 * this one.
		 */
		public final void lineTo(float x, float y) {
			_points.add(new Point2(x, y));
			_path.lineTo(x, y);
		}

		// Smooths the path by curving through the midpoint between the last point and this one.
		public final void quadTo(float x, float y) {
			_points.add(new Point2(x, y));
			// Example: last point (0,0), new point (10,4) gives a curve with control (0,0) that
			// ends at (5,2). The path ends half a segment short of the newest point, but the
			// stored points hold every raw point.
			_path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
    		lastX = x;
    		lastY = y;    			
		}
		
		/**
		 * Must start each stroke so that lastX/lastY hold a real point before the first quadTo.
		 */
		public final void moveTo(float x, float y) {
			lastX = x;
			lastY = y;
			_points.add(new Point2(x, y));
			_path.moveTo(x, y);
		}

		public void setColor(int color) {
			_color = color;
		}

		public void setWidth(int width) {
			_width = width;
		}
	}

	/**
	 * Inner (non-static) class so that setDirty marks the enclosing Drawing dirty.
	 */
	public class Page  {
		private boolean 	_grid = false;
		private File 		_imageFile;
		private List<Line> 	_lines = new ArrayList<Line>();
		private File 		_pageFile;
		private float 		_width;
		private float 		_height;
		
		public void addLine(Line line) {
			_lines.add(line);
			setDirty(true);
		}

		/**
		 * Removes the files from disk. File.delete reports failure only through its return value,
		 * which is ignored here.
		 */
		protected void delete() {
			if (_pageFile != null) {
				_pageFile.delete();
			}
			if (_imageFile != null) {
				_imageFile.delete();
			}
			setDirty(true);
		}
		
		public File getImageFile() {
			return _imageFile;
		}

		public float getHeight() {
			return _height;
		}

		public List<Line> getLines() {
			return _lines;
		}

		public File getPageFile() {
			return _pageFile;
		}

		public float getWidth() {
			return _width;
		}

		public boolean isGrid() {
			return _grid;
		}
		
		public void setGrid(boolean grid) {
			_grid = grid;
			setDirty(true);
		}

		/**
		 * Marks dirty only on a real change, whereas setGrid and addLine always mark dirty.
		 */
		public void setHeight(float height) {
			if (_height != height) {
				_height = height;
				setDirty(true);
			}
		}

		/**
		 * Null becomes an empty list. A non-null list is kept by reference, so later changes to
		 * the caller's list show here.
		 */
		public void setLines(List<Line> lines) {
			if (lines == null) {
				_lines = new ArrayList<Line>();
			} else {
				_lines = lines;
			}
			setDirty(true);
		}

		protected void setPageFile(File file) {
			_pageFile = file;
		}

		public void setWidth(float width) {
			if (_width != width) {
				_width = width;
				setDirty(true);
			}
		}

		/**
		 * Changes only the directory of the page file, keeping its name. Nothing is moved on disk
		 * and the image file is left as is.
		 */
		public void setFolder(String folder) {
			if (_pageFile != null) {
				String filename = _pageFile.getName();
				_pageFile = new File(folder, filename);
			}
		}
	}

	protected String 		_description;
	
	private boolean 		_dirty;
	
	protected String 		_name;
	
	protected List<Page> 	_pages = new ArrayList<Page>();

	private boolean 		_loaded = false;

	private float 			_loadedScale;
	
	private boolean _oldVersion = false;
	
	private List<Page> loadPages(float scale) throws IOException {
		List<Page> pages = new ArrayList<Drawing.Page>();

		InputStream stream = null;
		int pageNum = 1;

		// A missing file ends up in the empty FileNotFoundException handler, so it loads as zero
		// pages rather than failing.
		try {
			stream = openInputStream();
			
            SaxXmlParser xmlParser = new SaxXmlParser();
            XMLNode rootNode = xmlParser.parseStream(stream);
			
			// Only a root element named FieldPad sets this. save always writes a Drawing root.
			_oldVersion = rootNode.getName().equalsIgnoreCase("FieldPad");
            
			List<XMLNode> children = rootNode.getChildren();
			for (XMLNode pageNode : children) {
	            String name1 = pageNode.getName();
	            if (!name1.equalsIgnoreCase("Page")) {continue;}

	            Page page = new Page();
	            // Page numbers are 1-based and count only Page elements. This lookup sees the
	            // pages held before this load, because _pages is replaced only after this method
	            // returns.
	            page.setPageFile(getPageFile(pageNum++));
	            page.setGrid(XmlUtil.parseBoolean(pageNode.getAttribute("Grid"), false));
	            // A missing Width gives 0. Example: Width="320" at scale 2 gives 640.
	            page.setWidth(XmlUtil.parseFloat(pageNode.getAttribute("Width"), 0f) * scale);
	            page.setHeight(XmlUtil.parseFloat(pageNode.getAttribute("Height"), 0f) * scale);
	            
	            for (XMLNode lineNode : pageNode.getChildren()) {
	            	String name2 = lineNode.getName();
	            	if (!name2.equalsIgnoreCase("Line")) {continue;}
	
	                Line line = new Line();
	                line.setColor(XmlUtil.parseArgb(lineNode.getAttribute("Color"), Color.BLACK));
	                // Rounded after scaling: Width 3 at scale 1.5 gives 4.5, stored as 5.
	                line.setWidth(Math.round(XmlUtil.parseFloat(lineNode.getAttribute("Width"), Line.DEFAULT_WIDTH) * scale));
	
	                boolean isFirst = true;
	                for (XMLNode pointNode : lineNode.getChildren()) {
	                	String name3 = pointNode.getName();
	                	if (!name3.equalsIgnoreCase("Point")) {continue;}
	
	                	String coords = pointNode.getAttribute("Coords");
	                	if (coords == null) {continue;}
	                    coords = coords.trim();
	                    // "{1,2}" is exactly 5 characters and is kept, while "1,2" is skipped.
	                    if (coords.length() < 5) {continue;}
	
	                    // Strip off surrounding braces {x,y}.
	                    if (coords.charAt(0) == '{') {
	                        coords = coords.substring(1);
	                    }
	                    if (coords.charAt(coords.length() - 1) == '}') {
	                        coords = coords.substring(0, coords.length() - 1);
	                    }
	                    // "{1.5,2}" becomes "1.5,2" and then ["1.5","2"]. Any other token count
	                    // skips the point.
	                    String[] tokens = coords.split(",");
	                    if (tokens.length != 2) {continue;}
	
	                    float x = Float.parseFloat(tokens[0]) * scale;
	                    float y = Float.parseFloat(tokens[1]) * scale;
	                    // The first usable point starts the path and every later one is smoothed
	                    // through quadTo.
	                    if (isFirst) {
	                        line.moveTo(x, y);
	                        isFirst = false;
	                    } else {
		                    line.quadTo(x, y);
	                    }
	                } 
                    // A line is added even when none of its points were usable.
                    page.addLine(line);
	            }
	            pages.add(page);
	        }
		} catch (FileNotFoundException e) {
		} catch (Throwable e) {
			// Any other failure fails the whole load, including a non-numeric coordinate from
			// parseFloat.
			throw new IOException("Drawing.loadPages", e);
		} finally {
			if (stream != null) {
				try {stream.close();} catch (Throwable e) {}
			}
		}
		return pages;
	}
	
	/**
	 * Adds a new page. The drawing is marked dirty, and the page file of the new page is set.
	 */
	public Page addPage() {
		// Returns null only when _pages is null.
		if (_pages == null) {
			return null;
		}
		Page page = new Page();
		// createImageFile runs before the page joins _pages, so anything it does with the page
		// list sees the old count.
		page.setPageFile(createImageFile());
		_pages.add(page);
		_dirty = true;
		return page;
	}
	
	/**
	 * Creates the file for a new page in the folder containing the drawing.
	 * @return the new page file
	 */
	protected abstract File createImageFile();
	
	/**
	 * Opens an input stream on the plist file of the drawing. The caller is responsible of closing
	 * the input stream.
	 */
	protected abstract InputStream openInputStream() throws FileNotFoundException;
	
	/**
	 * Opens an output stream on the plist file of the drawing. The caller is responsible of closing
	 * the output stream.
	 */
	protected abstract OutputStream openOutputStream() throws FileNotFoundException;

	/**
	 * Takes a 1-based number and returns the file of an existing page, or null.
	 */
	protected File getPageFile(int pageNum) {
		if (_pages != null && pageNum <= _pages.size() && pageNum >= 1) {
			return _pages.get(pageNum - 1).getPageFile();
		}
		return null;
	}

	public String getName() {
		return _name;
	}

	public Page getPage(int pageNum) {
		if (_pages == null) {
			return null;
		}
		if (pageNum - 1 >= 0 && pageNum - 1 < _pages.size()) {
			return _pages.get(pageNum - 1);
		}
		return null;
	}

	public int getPageCount() {
		if (_pages == null) {
			return 0;
		}
		return _pages.size();
	}

	/**
	 * Returns the pages in the drawing. If they haven't been loaded yet, this will return an empty list.
	 */
	public List<Page> getPages() {
		return _pages;
	}

	public boolean isDirty() {
		return _dirty;
	}

	public boolean isLoaded() {
		return _loaded;
	}

	/**
	 * Loads the pages and their lines from the drawing's plist file.
	 * @param scale A scale to multiply by when reading in the sizes and points.
	 */
	public void load(float scale) throws IOException {
		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("load:" + _name);
		}
		// save divides by this value.
		_loadedScale = scale;
		_pages = loadPages(scale);
		// Cleared after loadPages because building the pages calls setGrid and addLine, which set
		// it.
		_dirty = false;
		_loaded = true;
	}
	
	public Page removePage(int pageNum) {
		if (_pages == null) {
			return null;
		}

		pageNum--;
		if (pageNum < 0 || pageNum >= _pages.size()) {
			return null;
		}

		Page page = _pages.remove(pageNum);
		// Deleting first frees the removed page's file name for the rename below.
		page.delete();
		
		// Shift the page files of all following pages down by one, renaming the files on disk.
		File pageFile = page.getPageFile();
		File nextPageFile;
		// Example: files f1,f2,f3 and page 1 removed. f1 is deleted, f2 is renamed to f1 and f3 to
		// f2, so the names stay contiguous.
		for (int i = pageNum; i < _pages.size(); i++) {
			Page nextPage = _pages.get(i);
			nextPageFile = nextPage.getPageFile();
			if (nextPageFile != null) {
				nextPageFile.renameTo(pageFile);
			}
			nextPage.setPageFile(pageFile);
			pageFile = nextPageFile;
		}
		// Now sync the number of image files (however stored, by the descendant class) with the number of pages.
		deleteImage(pageNum + 1); // 1-based
		_dirty = true;

		return page;
	}

	/**
	 * Saves the drawing to file (if necessary). Sizes and points are divided by the scale the drawing was loaded with.
	 */
	public void save() throws IOException {
		if (! _dirty || _pages == null) {
			return;
		}

		if (LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("save");
		}
		
		// Example: a width of 640 loaded at scale 2 is written as 320.000000.
		final float s = _loadedScale;

		OutputStream stream = null;
		try {
			stream = openOutputStream();

			stream.write("<?xml version=\"1.0\"?>\n<Drawing Platform=\"android\" Version=\"2\">\n".getBytes("UTF-8"));
			
			int pageI = 1;
			for (Page page : _pages) {
				// Locale.US keeps '.' as the decimal separator so that parseFloat in load reads
				// the numbers back on any device. Background stays empty when no image file
				// exists.
				String buf = String.format(Locale.US, "\t<Page Number=\"%1$s\" Grid=\"%2$s\" Width=\"%3$f\" Height=\"%4$f\" Background=\"%5$s\">\n",
						pageI++, 
						page.isGrid() ? "Yes" : "No",
						page.getWidth() / s,
						page.getHeight() / s,
						page.getImageFile() != null && page.getImageFile().exists() ? page.getImageFile().getName() : ""
				);
				stream.write(buf.getBytes("UTF-8"));

				List<Line> lines = page.getLines();
				for (Line line : lines) {
					// Width is rounded back: 3 loads at scale 1.5 as 5, then saves as 5/1.5 =
					// 3.33, written as 3.
					stream.write(("\t\t<Line Color=\"" + XmlUtil.toArgbString(line.getColor()) + "\" Width=\"" + Math.round(line.getWidth() / s) + "\">\n").getBytes("UTF-8"));
					
					List<Line.Point2> pts = line.getPoints();
					for (Line.Point2 pt: pts) {
						// The "{x,y}" form matches the parsing in loadPages. Every stored raw
						// point is written.
						stream.write(
								String.format(Locale.US, "\t\t\t<Point Coords=\"{%1$f,%2$f}\"/>\n", pt.x / s, pt.y / s)
								.getBytes("UTF-8"));
					}
					
					stream.write("\t\t</Line>\n".getBytes("UTF-8"));
				}
				
				stream.write("\t</Page>\n".getBytes("UTF-8"));
			}
			stream.write("</Drawing>\n".getBytes("UTF-8"));
			
			// Cleared only after the whole file is written, so a failed save leaves the drawing
			// dirty.
			_dirty = false;
		} catch (Throwable e) {
			throw new IOException("Drawing.save", e);
		} finally {
			if (stream != null) {
				try {stream.close();} catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * Removes the image of the given page from the list kept by the underlying data structure, to stay in step with the list of pages.
	 * @param pageNum the 1-based page number
	 */
	protected abstract void deleteImage(int pageNum);

	public abstract void setDataFile(File file);

	public void setDescription(String description) {
		_description = description;
	}

	public void setDirty(boolean dirty) {
		_dirty = dirty;
	}

	/**
	 * Set the name of the drawing. Empty names are ignored.
	 */
	public void setName(String name) {
		// The current name is kept when the new one is empty.
		if (LangUtils.isEmpty(name)) {return;}
		_name = name;
	}

	public abstract void moveToFolder(String folder);

}
