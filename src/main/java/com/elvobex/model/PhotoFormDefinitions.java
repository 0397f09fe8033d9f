/*
 * Loads the photo form definitions for the current region, US or Canada, from XML into FormDef and
 * Section models and answers lookups on them. getInstance keeps one instance per region code and
 * rebuilds it when the region preference changes. installDefaultForms copies the bundled asset
 * files into the forms directory when they are absent. FORMS are parsed before SECTIONS because
 * each Section resolves its forms by number through getFormByNumber.
 */
package com.elvobex.model;

import android.content.Context;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.SaxXmlParser;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoFormDefinitions
{
	private static final TaggedLogger log = TaggedLogger.forTag("PhotoFormDefinitions");

	/**
	 * -1 matches neither region code, so the first getInstance call always loads. 1000 stands for
	 * the US and 1001 for Canada.
	 */
	private static int cachedRegionCode = -1;
	private static PhotoFormDefinitions instance = null;

	private List<Section> sections;
	private List<FormDef> forms;
	
	/**
	 * Any failure, such as a missing file or a form without NUM, is logged and keeps only what was
	 * parsed before it. If the third form is invalid, two forms and no sections remain.
	 */
	private PhotoFormDefinitions(File xmlFile)
	{
		this.sections = new ArrayList<Section>();
		this.forms = new ArrayList<FormDef>();
		
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(xmlFile), 8192);
			SaxXmlParser parser = new SaxXmlParser();
			XMLNode root = parser.parseStream(in);

			XMLNode formsNode = root.findNode("/FORMINFO/FORMS", null, false);
			for(XMLNode node : formsNode.getChildren())
			{
				this.forms.add(new FormDef(node));
			}

			// Must follow the forms loop; otherwise getFormByNumber finds nothing and every
			// section ends up empty.
			XMLNode sectionsNode = root.findNode("/FORMINFO/SECTIONS", null, false);
			for(XMLNode node : sectionsNode.getChildren())
			{
				this.sections.add(new Section(this, node));
			}
		}
		catch(Throwable t)
		{
			log.warnWithThrowable("Load Photo Form Definitions", t);
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
					in = null;
				}
			}
			catch(Throwable ignore)
			{ }
		}
	}

	public static class Section
	{
		public static enum SectionType
		{
			Common,
			Favorite,
			Residential,
			Income,
			Other
		};
		
		private String name;
		private SectionType type;
		private List<FormDef> forms;
		
		public Section(PhotoFormDefinitions definitions, XMLNode node) throws ParserException
		{
			this.forms = new ArrayList<FormDef>();
			
			this.name = node.getAttribute("SECTIONNAME");
			if(LangUtils.isEmpty(this.name))
			{
				throw new ParserException("Missing Section attr SECTIONNAME");
			}
			
			for(XMLNode n : node.getChildren())
			{
				// Form references sit two levels below the section. Numbers that match no loaded
				// form are silently dropped.
				for(XMLNode f : n.getChildren())
				{
					FormDef formDef = definitions.getFormByNumber(f.getAttribute("NUM"));
					if(formDef != null)
					{
						this.forms.add(formDef);
					}
				}
			}
			
			// The checks run in this order, so "Favorite Common" becomes Favorite and "Common
			// Residential" becomes Common.
			if(this.name.contains("Favorite"))
			{
				this.type = SectionType.Favorite;
			}
			else if(this.name.contains("Common"))
			{
				this.type = SectionType.Common;
			}
			else if(this.name.contains("Residential"))
			{
				this.type = SectionType.Residential;
			}
			else if(this.name.contains("Income"))
			{
				this.type = SectionType.Income;
			}
			else
			{
				this.type = SectionType.Other;
			}
		}

		public List<FormDef> getForms()
		{
			// A read-only view; changes to the list inside are still visible through it.
			return Collections.unmodifiableList(this.forms);
		}

		public String getName()
		{
			return this.name;
		}

		public SectionType getType()
		{
			return this.type;
		}
		
		@Override
		public String toString()
		{
			return getName();
		}
	}
	
	public static class FormDef
	{
		public static enum FormType
		{
			Subject,
			SubjectInterior,
			SubjectOther,
			Comparables,
			Listings,
			Rentals,
			Additional,
			Adhoc;
			
			public static boolean isComparableLike(FormType ft)
			{
				return (ft==Comparables || ft==Rentals || ft==Listings);
			}

			public static boolean isAdhoc(FormType ft)
			{
				return ft==Adhoc;
			}

			/**
			 * The subject photos belong to the report's major form.
			 */
			public static boolean isMajor(FormType ft)
			{
				return ft==Subject;
			}
		}
		
		public static class PhotoSlot
		{
			private List<FieldDef> fields;
			private String fieldName;
			private int num;

			public PhotoSlot(XMLNode node)
			{
				this.fieldName = node.getAttribute("FIELDNAME");
				// A missing or non-numeric NUM gives 0.
				this.num = XmlUtil.parseInt(node.getAttribute("NUM"), 0);
				this.fields = new ArrayList<FieldDef>();
				
				// Only FIELD children become fields; other child elements are ignored.
				for(XMLNode f : node.getChildren())
				{
					if(f.getName().equals("FIELD"))
					{
						this.fields.add(new FieldDef(f));
					}
				}
			}
			
			protected PhotoSlot()
			{
			}
			
			protected void addField(FieldDef field)
			{
				// Slots built with the no-argument constructor get their list here, on the first
				// field added.
				if(this.fields == null)
				{
					this.fields = new ArrayList<FieldDef>();
				}
				this.fields.add(field);
			}
			
			public List<FieldDef> getFields()
			{
				return Collections.unmodifiableList(this.fields);
			}

			public String getFieldName()
			{
				return this.fieldName;
			}

			public int getNum()
			{
				return this.num;
			}
			
			protected void setFieldName(String fieldName)
			{
				this.fieldName = fieldName;
			}
			
			protected void setNum(int num)
			{
				this.num = num;
			}
		}
		
		public static class FieldDef
		{
			public static enum FieldType
			{
				SingleLine,
				MultiLine,
				QuickNote
			}

			private String fieldName;
			private FieldType type;
			private String label;
			private String defaultValue;

			public FieldDef(XMLNode node)
			{
				this.fieldName = node.getAttribute("FIELDNAME");

				String s = node.getAttribute("TYPE");
				// The match is case-sensitive: "MULTI" gives MultiLine and "QUICKNOTE" gives
				// QuickNote. An absent or any other TYPE, such as "multi", gives SingleLine.
				if(s == null)
				{
					this.type = FieldType.SingleLine;
				}
				else if(s.equals("MULTI"))
				{
					this.type = FieldType.MultiLine;
				}
				else if(s.equals("QUICKNOTE"))
				{
					this.type = FieldType.QuickNote;
				}
				else
				{
					this.type = FieldType.SingleLine;
				}
				
				this.label = node.getAttribute("LABEL");
				this.defaultValue = node.getAttribute("DEFAULT");
			}
			
			protected FieldDef()
			{
			}

			public String getDefaultValue()
			{
				return this.defaultValue;
			}

			public String getLabel()
			{
				return this.label;
			}

			public String getFieldName()
			{
				return this.fieldName;
			}

			public FieldType getType()
			{
				return this.type;
			}
			
			protected void setLabel(String label)
			{
				this.label = label;
			}
			
			protected void setFieldName(String fieldName)
			{
				this.fieldName = fieldName;
			}
			
			protected void setType(FieldType type)
			{
				this.type = type;
			}
		}

		private FormType formType;
		private String num;
		private String formName;
		/**
		 * Two elements each, primary code and alternate code; the alternate is null when no '?'
		 * was given.
		 */
		private String[] formCodes;
		private String[] sectionCodes;
		private List<PhotoSlot> photos;
		private String header;
		private boolean enabled = true;
		
		public FormDef(XMLNode node) throws ParserException
		{
			this.num = node.getAttribute("NUM");
			
			// NUM, FORMNAME, FORMCODE and SECCODE are required, and a missing one aborts the whole
			// load through ParserException.
			if(LangUtils.isEmpty(this.num))
			{
				throw new ParserException("Missing form NUM");
			}
			
			this.formName = node.getAttribute("FORMNAME");
			if(LangUtils.isEmpty(this.formName))
			{
				throw new ParserException("Missing form FORMNAME");
			}
			
			this.formCodes = splitCodes(node.getAttribute("FORMCODE"));
			if(this.formCodes == null)
			{
				throw new ParserException("Missing form FORMCODE");
			}
			
			this.sectionCodes = splitCodes(node.getAttribute("SECCODE"));
			if(this.sectionCodes == null)
			{
				throw new ParserException("Missing form SECCODE");
			}
			
			this.header = node.getAttribute("HEADER");
			if(LangUtils.isEmpty(this.header))
			{
				this.header = this.formName;
			}
			
			this.photos = new ArrayList<FormDef.PhotoSlot>();
			// Only children of PHOTOS elements become slots, in document order.
			for(XMLNode n : node.getChildren())
			{
				if(n.getName().equals("PHOTOS"))
				{
					for(XMLNode p : n.getChildren())
					{
						this.photos.add(new FormDef.PhotoSlot(p));
					}
				}
			}
			
			try
			{
				// valueOf needs an exact constant name. A missing attribute or an unknown name,
				// such as "subject", falls back to Additional.
				this.formType = FormType.valueOf(node.getAttribute("FORMTYPE"));
			}
			catch(Throwable ignore)
			{
				this.formType = FormType.Additional;
			}
			
			// Runs last because it needs both formType and the slot list.
			assignDefaultLabels();
		}
		
		protected FormDef()
		{
		}
		
		private FieldDef findTextField(PhotoSlot slot)
		{
			for(FieldDef fd : slot.getFields())
			{
				if(fd.getType() == FieldDef.FieldType.SingleLine
				|| fd.getType() == FieldDef.FieldType.MultiLine)
				{
					return fd;
				}
			}

			return null;
		}
		
		private void assignDefaultLabels()
		{
			if(this.formType == FormType.Subject)
			{
				// Subject forms label only their first three slots, and only when at least three
				// exist. A default already given in the XML is never overwritten.
				if(this.photos.size() >= 3)
				{
					FieldDef fd;

					fd = findTextField(this.photos.get(0));
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Subject Front";
					}

					fd = findTextField(this.photos.get(1));
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Subject Rear";
					}
					
					fd = findTextField(this.photos.get(2));
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Subject Street";
					}
				}
			}
			else if(this.formType == FormType.Comparables)
			{
				// Each slot whose first text field has no default gets the same label.
				for(PhotoSlot slot : this.photos)
				{
					FieldDef fd = findTextField(slot);
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Comparable";
					}
				}
			}
			else if(this.formType == FormType.Rentals)
			{
				for(PhotoSlot slot : this.photos)
				{
					FieldDef fd = findTextField(slot);
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Rental";
					}
				}
			}
			else if(this.formType == FormType.Listings)
			{
				for(PhotoSlot slot : this.photos)
				{
					FieldDef fd = findTextField(slot);
					if(fd != null && LangUtils.isEmpty(fd.defaultValue))
					{
						fd.defaultValue = "Listing";
					}
				}
			}
		}
		
		// A code may carry an alternate after '?': "primary?alternate"
		private String[] splitCodes(String codes)
		{
			if(LangUtils.isEmpty(codes)) return null;
			
			// "ABC?XYZ" gives {"ABC","XYZ"}, "ABC" gives {"ABC",null}, and "ABC?" gives
			// {"ABC",""}. Null or empty input gives null, which the constructor rejects.
			String ret[] = {null, null};
			
			int index = codes.indexOf('?');
			if(index == -1)
			{
				ret[0] = codes;
			}
			else
			{
				ret[0] = codes.substring(0, index);
				ret[1] = codes.substring(index + 1);
			}
			
			return ret;
		}

		protected void addPhoto(PhotoSlot photo)
		{
			if(this.photos == null)
			{
				this.photos = new ArrayList<PhotoSlot>();
			}
			this.photos.add(photo);
		}

		public Set<String> getFieldNames()
		{
			Set<String> result = new HashSet<String>();
			
			for(PhotoSlot slot : this.photos)
			{
				// Slot field names are added as they are; non-QuickNote field names are
				// upper-cased. The set drops duplicates.
				result.add(slot.getFieldName());
				
				for(FieldDef field : slot.getFields())
				{
					if(field.getType() != FormDef.FieldDef.FieldType.QuickNote)
					{
						result.add(field.getFieldName().toUpperCase());
					}
				}
			}

			return result;
		}

		public String getFormCode()
		{
			return getFormCodeVariant(false);
		}

		public String getFormCodeVariant(boolean preferAlternate)
		{
			// The alternate is used only when requested and non-empty. For {"ABC",null} with
			// preferAlternate true, the result is "ABC".
			return (LangUtils.isEmpty(this.formCodes[1]) || !preferAlternate)
				? this.formCodes[0] : this.formCodes[1];
		}

		public String getFormName()
		{
			return this.formName;
		}

		public String getNum()
		{
			return this.num;
		}

		public int getPhotoCount()
		{
			return this.photos.size();
		}

		public List<PhotoSlot> getPhotos()
		{
			return Collections.unmodifiableList(this.photos);
		}

		public String getSectionCode()
		{
			return getSectionCodeVariant(false);
		}

		public String getSectionCodeVariant(boolean preferAlternate)
		{
			return (LangUtils.isEmpty(this.sectionCodes[1]) || !preferAlternate)
				? this.sectionCodes[0] : this.sectionCodes[1];
		}
		
		public boolean isEnabled()
		{
			return this.enabled;
		}
		
		public FormType getFormType()
		{
			return this.formType;
		}
		
		protected void setFormCodes(String codes)
		{
			this.formCodes = splitCodes(codes);
		}
		
		protected void setFormName(String formName)
		{
			this.formName = formName;
		}
		
		protected void setNum(String num)
		{
			this.num = num;
		}
		
		protected void setSectionCodes(String codes)
		{
			this.sectionCodes = splitCodes(codes);
		}
		
		protected void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}
		
		protected void setFormType(FormType type)
		{
			this.formType = type;
		}
		
		@Override
		public String toString()
		{
			return getFormName();
		}
	}
	
	/**
	 * Failures are logged and the partly written file is deleted, so installDefaultForms copies
	 * it again on a later call because it only checks existence.
	 */
	private static void copyAsset(Context context, String assetFileName, File outputFile)
	{
		BufferedOutputStream out = null;
		InputStream in = null;
		boolean failed = false;
		try
		{
			in = context.getAssets().open(assetFileName);

			out = new BufferedOutputStream(new FileOutputStream(outputFile), 8192);

			byte[] bytes = new byte[4092];
			int nRead = 0;
			while((nRead = in.read(bytes)) > 0)
			{
				out.write(bytes, 0, nRead);
			}
		}
		catch(Throwable t)
		{
			failed = true;
			log.warnWithThrowable("Copy form asset " + assetFileName, t);
		}
		finally
		{
			try
			{
				if(in != null) in.close();
			}
			catch(Throwable ignore)
			{
			}

			try
			{
				if(out != null) out.close();
			}
			catch(Throwable t)
			{
				failed = true;
				log.warnWithThrowable("Close form file " + outputFile, t);
			}

			in = null;
			out = null;

			if(failed)
			{
				outputFile.delete();
			}
		}
	}

	public static void installDefaultForms(Context context)
	{
		// An existing file is never overwritten, so a changed asset does not replace an installed
		// copy.
		File outputFile = PhotoFormDefinitions.getFormFile("photoforms_us.xml");
		if(!outputFile.exists())
		{
			copyAsset(context, "photoforms_us.xml", outputFile);
		}

		outputFile = PhotoFormDefinitions.getFormFile("photoforms_can.xml");
		if(!outputFile.exists())
		{
			copyAsset(context, "photoforms_can.xml", outputFile);
		}
	}

	public static File getFormFile(String fileName)
	{
		return new File(FilePaths.getDirectory(PathType.FormsDirectory), fileName);
	}

	public static synchronized PhotoFormDefinitions getInstance()
	{
		// The region is read on every call. Switching it replaces the shared instance, and callers
		// holding the old one keep the old definitions.
		int curRegionCode = TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada ? 1001 : 1000;
		if(curRegionCode != cachedRegionCode || instance == null)
		{
			File forms = null;

			if(curRegionCode == 1001)
			{
				forms = new File(FilePaths.getDirectory(PathType.FormsDirectory), "photoforms_can.xml");
				// A missing file still yields an instance, with empty lists and a logged warning.
				instance = new PhotoFormDefinitions(forms);
				cachedRegionCode = 1001;
			}
			else
			{
				forms = new File(FilePaths.getDirectory(PathType.FormsDirectory), "photoforms_us.xml");
				instance = new PhotoFormDefinitions(forms);
				cachedRegionCode = 1000;
			}
		}

		return instance;
	}

	public List<FormDef> getEnabledForms()
	{
		// A new list in file order on each call, so later changes to enabled are not reflected in
		// it.
		List<FormDef> tmp = new ArrayList<PhotoFormDefinitions.FormDef>();
		for(FormDef fd : this.forms)
		{
			if(fd.isEnabled()) tmp.add(fd);
		}
		return Collections.unmodifiableList(tmp);
	}
	
	public FormDef getFormByType(FormDef.FormType ft)
	{
		for(FormDef fd : this.forms)
		{
			if(fd.getFormType() == ft)
			{
				return fd;
			}
		}

		return null;
	}
	
	public FormDef findFormByCodes(String formCode, String sectionCode)
	{
		if(LangUtils.isEmpty(formCode) || LangUtils.isEmpty(sectionCode)) return null;
		
		// Each form is tried first with its primary pair, then with its alternate pair, and the
		// first form in file order wins. Comparison ignores case. A missing alternate falls back
		// to the primary, so forms {"F1","F2"} with sections {"S1",null} also match ("F2","S1").
		for(FormDef fd : forms)
		{
			if(LangUtils.stringsEqualIgnoreCase(fd.getFormCodeVariant(false), formCode)
			&& LangUtils.stringsEqualIgnoreCase(fd.getSectionCodeVariant(false), sectionCode))
			{
				return fd;
			}
			else if(LangUtils.stringsEqualIgnoreCase(fd.getFormCodeVariant(true), formCode)
			     && LangUtils.stringsEqualIgnoreCase(fd.getSectionCodeVariant(true), sectionCode))
			{
				return fd;
			}
		}
		
		return null;
	}

	public FormDef getFormByNumber(String num)
	{
		if(LangUtils.isEmpty(num)) return null;
		
		for(FormDef fd : this.forms)
		{
			// Exact, case-sensitive match against the NUM attribute.
			if(fd.getNum().equals(num)) 
			{
				return fd;
			}
		}
		
		return null;
	}
	
	public Section getSection(Section.SectionType type)
	{
		// Several sections can share the Other type, and only the first is returned.
		for(Section sec : this.sections)
		{
			if(sec.getType() == type)
			{
				return sec;
			}
		}
		
		return null;
	}
}
