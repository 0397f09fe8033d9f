package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.SyncConstants;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveQuickListsAPI;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.UnZip;
import com.elvobex.util.ZipArchiver;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.SaxXmlParser;
import com.elvobex.xml.XMLNode;
import com.elvobex.analytics.Analytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Quick lists, stored either as legacy XML files or as Titan JSON files.
public class QuickList
{
   private static final TaggedLogger log = TaggedLogger.forTag("QuickList");

   /**
    * Created on first openCached. Only lists whose base name ends in "_DROP" are stored, keyed by
    * base name, and a later open replaces the entry.
    */
   private static Map<String, QuickList> instances;

   /**
    * Guards the shared dirty directory and delta zip across all QuickList workers.
    */
   private static final Object DELTA_LOCK = new Object();

   /**
    * Index 0 is the main list and index 1 is the "_SUB" file. Higher indexes are saved as
    * "_SUB_<i+1>", so index 2 is written to "_SUB_3".
    */
   private List<List<QuickListItem>> lists;
   /**
    * save writes nothing while this is false. Every mutating method sets it.
    */
   private boolean dirty;
   private SortMode sortMode;
   private String formName;
   private String fileBaseName;

   /**
    * Selects XML (Legacy) or JSON (Titan) for both load and save.
    */
   private QuickListType listType = QuickListType.Legacy;
   private File legacyDir;
   /**
    * Must be non-null whenever listType is Titan, because loadTitan and save dereference it. It is
    * only set from a non-empty Drive token or from the four-argument constructor.
    */
   private File titanDir;

   /**
    * The worker drains pendingTasks in order and ends when the queue is empty.
    */
   private Thread worker;
   private Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

   public QuickList(String formName, String fileBaseName, File legacyDir) throws ParserException, JSONException
   {
      if (log.isLoggable(Log.VERBOSE))
         log.debug(fileBaseName);

      this.formName = formName;
      this.fileBaseName = fileBaseName;
      this.legacyDir = legacyDir;
      this.sortMode = SortMode.SORT_NONE;
      this.listType = QuickListType.Legacy;

      load();
   }

   /**
    * The directory argument becomes legacyDir or titanDir according to listType; the other
    * directory stays null.
    */
   public QuickList(String formName, String fileBaseName, File legacyDir, QuickListType listType) throws ParserException,
         JSONException
   {
      if (log.isLoggable(Log.VERBOSE))
         log.debug(fileBaseName);

      this.formName = formName;
      this.fileBaseName = fileBaseName;
      this.sortMode = SortMode.SORT_NONE;

      this.listType = listType;
      if (listType == QuickListType.Legacy)
      {
         this.legacyDir = legacyDir;
      }
      else if (listType == QuickListType.Titan)
      {
         titanDir = legacyDir;
      }

      load();
   }

   public QuickList(String formName, String fileBaseName) throws ParserException, JSONException
   {
      if (log.isLoggable(Log.VERBOSE))
         log.debug(fileBaseName);

      this.formName = formName;
      this.fileBaseName = fileBaseName;
      this.legacyDir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
      if (!LangUtils.isEmpty(DriveQuickListsAPI.getToken()))
      {
         titanDir = new File(DriveQuickListsAPI.getQuickListsDirectory(true));
      }
      this.sortMode = SortMode.SORT_NONE;

      // Titan is used only when it is enabled and the sync method is TitanDrive; otherwise the
      // default Legacy stays.
      if (TOTALMobileConstants.TITAN_ENABLED)
      {
         listType = DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive ? QuickListType.Titan
               : QuickListType.Legacy;
      }

      load();
   }

   public QuickList(String formName, String fileBaseName, boolean legacyOnly) throws ParserException, JSONException
   {
      if (log.isLoggable(Log.VERBOSE))
         log.debug(fileBaseName);

      this.formName = formName;
      this.fileBaseName = fileBaseName;
      this.legacyDir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
      if (!LangUtils.isEmpty(DriveQuickListsAPI.getToken()))
      {
         titanDir = new File(DriveQuickListsAPI.getQuickListsDirectory(true));
      }
      this.sortMode = SortMode.SORT_NONE;

      // legacyOnly takes priority over the Titan selection.
      if (legacyOnly)
      {
         listType = QuickListType.Legacy;
      }
      else if (TOTALMobileConstants.TITAN_ENABLED)
      {
         listType = DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive ? QuickListType.Titan
               : QuickListType.Legacy;
      }

      load();
   }

   /**
    * Merge a QuickLists JSON object into the list, saving the result to a local file
    *
    * @param quickList The quick list to merge into
    * @param json      QuickList data to merge into the list
    * @return True on success, false on failure
    */
   public static boolean mergeJson(QuickList quickList, JSONObject json)
   {
      if (quickList == null || json == null)
         return false;

      try
      {
         if (!json.has("Quicklists") || json.getJSONArray("Quicklists") == null)
            return false;

         // Only list 0 takes part in the merge. Any sub lists are dropped when lists is replaced
         // below.
         List<QuickListItem> server = quickList.getList(0);

         List<QuickListItem> toSave = server == null ? new ArrayList<>() : new ArrayList<>(server);

         // Add the JSON items to the front of the list
         int count = 0;
         List<QuickListItem> items = new ArrayList<>();

         if (!json.has("Quicklists") || json.getJSONArray("Quicklists") == null)
            return false;

         JSONArray qlArray = json.getJSONArray("Quicklists");
         if (qlArray == null || qlArray.length() == 0)
            return false;

         // count ends as the highest "Order" among the JSON items, and the existing items are
         // renumbered after it. For example, JSON orders 1, 2 and 3 followed by two existing items
         // give those items keys 4 and 5.
         int len = qlArray.length();
         for (int i = 0; i < len; i++)
         {
            JSONObject obj = qlArray.getJSONObject(i);
            int key = obj.getInt("Order");
            String shortName = obj.getString("Name");
            // Only the first entry of "Fields" is read. A missing key throws JSONException.
            String value = obj.getJSONArray("Fields").getJSONObject(0).getString("Value");

            items.add(new QuickListItem(key, shortName, value));

            if (key > count)
               count = key;
            quickList.setDirty(true);
         }

         if (!toSave.isEmpty())
         {
            // Append the existing items after the JSON items, renumbering them
            for (QuickListItem item : toSave)
            {
               int key = ++count;
               item.setKey(key);

               items.add(item);
               quickList.setDirty(true);
            }
         }

         // Replace the lists with the single merged list
         quickList.lists = new ArrayList<>();
         quickList.lists.add(items);
      }
      catch (JSONException e)
      {
         log.errorWithThrowable("merge", "", e);
      }

      // A JSONException can only come from the JSON loop, before lists is replaced. In that case
      // the exception is just logged, and save still writes the unchanged lists if an item was
      // already marked dirty. No sync mark is set and keys are not renumbered, so the keys
      // computed above are written as "Order".
      return quickList.save(false, false);
   }

   /**
    * Merges the items of one quick list into another and saves the result.
    *
    * @param toQuickList   The quick list that receives the items and is saved
    * @param fromQuickList The quick list whose items are merged. Items also found in toQuickList are removed from it.
    * @return True on success, false on failure
    */
   public static boolean mergeInto(QuickList toQuickList, QuickList fromQuickList)
   {
      // Loops over fromQuickList's list count. getList returns null for an index the target lacks,
      // so such lists are skipped.
      for (int i = 0; i < fromQuickList.getListCount(); i++)
      {
         List<QuickListItem> left = toQuickList.getList(i);
         List<QuickListItem> right = fromQuickList.getList(i);

         if (left != null && right != null)
         {
            for (QuickListItem leftItem : left)
            {
               if (right.contains(leftItem))
                  fromQuickList.removeItem(i, fromQuickList.indexOfItemIn(i, leftItem.getShortName()));
            }

            for (QuickListItem rightItem : right)
            {
               // Position -1 appends. insertItem refuses a short name already on the target list.
               toQuickList.insertItem(i, -1, rightItem.getShortName(), rightItem.getValue());
            }
         }
      }

      // saveAll marks the files for sync and renumbers the keys.
      return toQuickList.saveAll();
   }

   /**
    * Extracts a clean, plaintext version of a string containing RTF. The
    * encapsulated text is expected to be preceded by "fsXX tag" where "XX" is a
    * two-digit number and the tag is a word written continuously with no
    * whitespace. The main RTF font tag ends with the sequence "\cf0".
    * <p>
    * This method uses Regular Expressions to extract the RTF tags and text from
    * the RTF string.
    *
    * @param input The RTF string
    * @return a String containing the clean text
    */
   public static String extractRtfText(String input)
   {
      if (input == null)
         return input;

      StringBuilder buffer = new StringBuilder();

      Pattern rtfTagAndTextPattern = Pattern.compile("fs[0-9]{2}" + "\\s+" + "(\\w+)[\\\\\\w]+\\s"); // example of what this matches
                                                                                                     // to: "fs23 Arial\fs18 some
                                                                                                     // text" matches to:
                                                                                                     // "fs23 Arial\fs18 "

      Pattern firstFontTagEnd = Pattern.compile("(\\w+)\\\\cf0"); // example of what this matches to:
                                                                  // "{\\colortbl;\\red0\\green0\\blue0;}\r\n\\f0\\fs18 some text\\cf0\r}"
                                                                  // matches to: text\cf0

      // State variables used while searching for all the text
      String firstFontTag = null;
      int lookupRegionStart = 0;
      String lastTextMatch = null;

      // For each RTF tag and some text, append the text to the return buffer
      Matcher matcher = rtfTagAndTextPattern.matcher(input);
      if (matcher.find())
      {
         // Found the first tag and text?
         Matcher firstFontTagEndMatcher = firstFontTagEnd.matcher(input);
         if (firstFontTagEndMatcher.find())
         {
            // Found the first tag text?
            firstFontTag = firstFontTagEndMatcher.group(1);
         }

         // Append the first text, grab ending offset region, and switch regex pattern
         // to search inside the tag pattern.
         String matchedTag = matcher.group(1);
         buffer.append(matchedTag);
         lookupRegionStart = matcher.end();
         // After the first tag, the pattern captures the run of words and spaces before each
         // following tag. The search is limited to the text after the first match.
         matcher.usePattern(Pattern.compile("([\\w\\s]+)[\\\\\\w]+\\s"));
         matcher.region(lookupRegionStart, input.length());

         // Continue searching and appending the text that follows a tag until no more
         // exists.
         while (matcher.find())
         {
            lastTextMatch = matcher.group(1);
            buffer.append(lastTextMatch);
         }
      }
      else
      {
         // No tag and text found.
         // Look for something like "\f0\fs18 some text"
         matcher.reset();
         // The leading ".*" is greedy and does not cross a line break. On a line with several
         // "fsNN word" runs, the last one is captured.
         matcher.usePattern(Pattern.compile(".*fs[0-9]{2}\\s+(\\w+)(\\\\cf0)?"));
         if (matcher.find())
         {
            // Found the first tag and text?
            String matchedTag = matcher.group(1);
            buffer.append(matchedTag);
         }
         else
         {
            // Returned the input string because there was no match
            return input;
         }
      }

      String cleanText = buffer.toString();

      // Test if we found anything
      if (firstFontTag != null && lastTextMatch != null)
         // Yes: Move the closing font tag off the end and return the buffer
         cleanText = cleanText.substring(0, cleanText.length() - lastTextMatch.length()) + firstFontTag;

      return cleanText;
   }

   /**
    * Undoes encodeText: XML unescaping comes first, then the markers are replaced. Both "-BSLASH-"
    * and every backslash become "/", so the result never contains a backslash. The "\\$"
    * replacement is escaped because "$" marks a group reference in a replacement string.
    */
   public static String decodeText(String text)
   {
      if (text == null || text.length() == 0)
         return text;

      return com.elvobex.xml.XmlUtil.unescapeXml(text).replaceAll("-NEWLINE-", "\n").replaceAll("-SPACE-", " ")
            .replaceAll("-APOST-", "'").replaceAll("-QUOTE-", "\"").replaceAll("-GREATERTHAN-", ">")
            .replaceAll("-LESSTHAN-", "<").replaceAll("-DLR-", "\\$").replaceAll("-BSLASH-", "/")
            .replaceAll("-PERCENT-", "%").replaceAll("-AND-", "&").replaceAll("-POUND-", "#").replaceAll("\\\\", "/");
   }

   /**
    * Rebuilds the shared delta zip so it holds every file written since the last sync, with this
    * file's newest copy. The work runs on the background worker, so the caller returns before the
    * zip is updated.
    */
   private void queueDeltaUpdate(final File fileName)
   {
      if (log.isLoggable(Log.DEBUG))
      {
         log.debug("updateDirtyQuickListsWithFileName: fileName=" + fileName);
      }

      Runnable task = new Runnable()
      {
         @Override
         public void run()
         {
            File deltaFile = getDeltaFile();
            final File dirtyDir = new File(FilePaths.getDirectory(PathType.TempDirectory), "DirtyQuickLists");
            dirtyDir.mkdirs();

            // The dirty directory is emptied first so that files left from an earlier run are not
            // packed into the new archive.
            File[] dirtyFiles = dirtyDir.listFiles();
            if (dirtyFiles != null && dirtyFiles.length > 0)
            {
               for (File file : dirtyFiles)
               {
                  file.delete();
               }
            }

            if (deltaFile.exists())
            {
               // Unzip the existing delta file to our dirty directory
               BufferedInputStream stream = null;
               try
               {
                  stream = new BufferedInputStream(new FileInputStream(deltaFile), 8192);

                  UnZip unZip = new UnZip(stream, dirtyDir.getAbsolutePath());
                  unZip.extract();
               }
               catch (Throwable e)
               {
                  log.errorWithThrowable("updateDirtyQuickListsWithFileName", fileBaseName, e);
                  // If the existing delta cannot be unpacked, the task stops and leaves the delta
                  // file as it was.
                  return;
               }
               finally
               {
                  if (stream != null)
                  {
                     try
                     {
                        stream.close();
                     }
                     catch (Throwable e)
                     {
                     }
                  }
               }
            }

            // Copy the new quick list to the dirty directory
            File toFile = new File(dirtyDir.getAbsolutePath(), fileName.getName());
            // This replaces any older copy of the same file that came out of the delta, so the
            // archive keeps only the latest version.
            if (toFile.exists())
               toFile.delete();

            FileUtil.copyFile(fileName, toFile);

            // Zip up the dirty directory and save to the delta file.
            final File tempZip = new File(deltaFile.getAbsolutePath() + ".tmp");
            try
            {
               ZipArchiver archiver = new ZipArchiver(tempZip.getAbsolutePath(), dirtyDir.getAbsolutePath());
               archiver.createArchive();

               File[] allFiles = dirtyDir.listFiles();
               if (allFiles != null && allFiles.length > 0)
               {
                  for (File file : allFiles)
                  {
                     file.delete();
                  }
               }

               // Between this delete and the rename, no delta file exists.
               deltaFile.delete();
               tempZip.renameTo(deltaFile);
            }
            catch (Throwable e)
            {
               // On failure only the temporary zip is removed. Files left in the dirty directory
               // are cleared at the start of the next task.
               if (tempZip.exists())
                  tempZip.delete();
            }
         }
      };

      pendingTasks.add(task);

      // A new worker starts only when none is running. The worker exits as soon as the queue is
      // empty, and tasks run one at a time in the order they were queued.
      if (worker == null || !worker.isAlive())
      {
         worker = new Thread()
         {
            @Override
            public void run()
            {
               while (!pendingTasks.isEmpty())
               {
                  Runnable runnable = pendingTasks.remove();
                  synchronized (DELTA_LOCK)
                  {
                     runnable.run();
                  }
               }
            }
         };

         worker.start();
      }
   }

   /**
    * Writes the Titan layout: a root with "ModifiedTime" and a "Quicklists" array whose entries
    * each hold "Order", "Name", "FieldName" and a one-element "Fields" array. loadJsonFile reads
    * back "Order", "Name" and the first "Value".
    */
   private boolean writeJsonFile(File file, List<QuickListItem> list, boolean renumber)
   {
      JSONObject root = new JSONObject();
      JSONArray array = new JSONArray();

      try
      {
         int order = 0;
         for (QuickListItem item : list)
         {
            JSONObject obj = new JSONObject();

            // With renumber, Order runs 1..n in list order. Otherwise each item's own key is kept.
            if (renumber)
               obj.put("Order", ++order);
            else
               obj.put("Order", item.getKey());

            obj.put("Name", item.getShortName());
            obj.put("FieldName", fileBaseName);

            JSONArray fields = new JSONArray();
            JSONObject jsonItem = new JSONObject();

            jsonItem.put("Field", fileBaseName);
            jsonItem.put("Value", item.getValue());

            fields.put(jsonItem);

            obj.put("Fields", fields);

            array.put(obj);
         }

         root.put("ModifiedTime", DriveApi.formatHttpDate(System.currentTimeMillis()));
         root.put("Quicklists", array);
      }
      catch (JSONException e)
      {
         log.error("writeQuickListFileJSON: filePath=" + file.getAbsolutePath());
      }

      return FileUtil.writeTextFile(root.toString(), file);
   }

   /**
    * Rewrites an XML quick list file while keeping every other QLForm in it. Only the chosen
    * form's entries are replaced, and the "Field" children of an old entry carry over to the new
    * entry with the same value.
    */
   private boolean writeXmlFile(File file, List<QuickListItem> list)
   {
      boolean result = false;

      try
      {
         Map<String, String> tokens;

         XMLNode qlRootNode = null;
         if (file.exists())
         {
            SaxXmlParser parser = new SaxXmlParser();
            qlRootNode = parser.parseFile(file);
         }

         if (qlRootNode == null)
         {
            // If the root node does not exist, it will create it and add the version
            // attribute
            Map<String, String> qlRootAttrs = new HashMap<>();
            qlRootAttrs.put("version", "2.0");
            qlRootAttrs.put("QuickListType", "AllForms");

            qlRootNode = new XMLNode();
            qlRootNode.setAttributes(qlRootAttrs);
            qlRootNode.setName("QLForms");
         }

         XMLNode qlRootToEdit = qlRootNode.findNode("/QLForms", null, false);
         String version = qlRootNode.getAttribute("version");
         // The version attribute is forced to "2.0" unless it already ends with it.
         if (version == null || !version.endsWith("2.0"))
            qlRootNode.setAttribute("version", "2.0");

         XMLNode formToEdit = null;
         String editFormName = qlRootToEdit.getAttribute("QuickListType");

         // "Local" files store one QLForm per form, named formName plus ".1". Any other type edits
         // the shared "AllForms" form.
         if (editFormName != null && editFormName.equals("Local"))
         {
            // Editing by form is set and we can search for node by form name
            tokens = new HashMap<>();
            tokens.put("Name", formName + ".1");

            formToEdit = qlRootNode.findNode("/QLForms/QLForm", tokens, true);
         }
         else
         {
            tokens = new HashMap<>();
            tokens.put("Name", "AllForms");

            // Editing by form is not selected. Find form with name="AllForms"
            formToEdit = qlRootNode.findNode("/QLForms/QLForm", tokens, false);

            // If there is no "AllForms" node, get the first QLForm node on the tree.
            if (formToEdit == null)
            {
               formToEdit = qlRootNode.findNode("/QLForms/QLForm", null, true); // get first node

               // If the form has no name, set it to AllForms
               if (LangUtils.isEmpty(formToEdit.getAttribute("Name")))
               {
                  formToEdit.setAttribute("Name", "AllForms");
               }
            }
         }

         Map<String, Object> formMap;

         // Collect the attributes and child nodes of each of formToEdit's current
         // children so the child nodes can be carried over to the new entries.
         List<Map<String, Object>> childrenOfOldForm = new ArrayList<>();

         Iterator<XMLNode> nodeIter = formToEdit.getChildren().iterator();
         while (nodeIter.hasNext())
         {
            List<XMLNode> subChildren = new ArrayList<>();

            XMLNode formChild = nodeIter.next();
            Iterator<XMLNode> childIter = formChild.getChildren().iterator();
            while (childIter.hasNext())
            {
               XMLNode subChild = childIter.next();
               subChildren.add(subChild);
            }

            // The old entry's value is decoded once here, for the matching against every item below.
            String oldValue = formChild.getAttributes().get("value");
            if (oldValue == null)
               oldValue = "";

            formMap = new HashMap<>();
            formMap.put("decodedValue", decodeText(oldValue));
            formMap.put("path", "/Entry");
            formMap.put("subNodes", subChildren);

            childrenOfOldForm.add(formMap);
         }

         // Remove all existing children from formToEdit. They are rebuilt from the
         // quick list items below.
         formToEdit.getChildren().clear();

         // Entry keys are written 1..n in list order, whatever keys the items carry.
         int key = 0;
         for (QuickListItem item : list)
         {
            key++;

            boolean copySubItems = false;
            List<XMLNode> children = null;
            Iterator<Map<String, Object>> oldKids = childrenOfOldForm.iterator();
            while (oldKids.hasNext())
            {
               Map<String, Object> oldMap = oldKids.next();

               // No break follows a match, so when several old entries share a value, the last one
               // supplies the children.
               if (oldMap.get("decodedValue").equals(item.getValue()))
               {
                  List<XMLNode> subNodes = (List<XMLNode>) oldMap.get("subNodes");
                  if (subNodes.size() > 0)
                  {
                     children = subNodes;
                     copySubItems = true;
                  }
               }
            }

            // Insert a new "Entry" for the quick list
            Map<String, String> attrs = new HashMap<>();
            // Names and values are encoded with encodeText, and loadXmlFile decodes them with
            // decodeText.
            attrs.put("key", Integer.toString(key));
            attrs.put("shortName", encodeText(item.getShortName()));
            attrs.put("value", encodeText(item.getValue()));

            XMLNode entry = formToEdit.findNode("/Entry", attrs, true);

            // If the old entry with the same value had child nodes, add them to the
            // new entry using their original attributes.
            if (copySubItems)
            {
               Iterator<XMLNode> childIter = children.iterator();
               while (childIter.hasNext())
               {
                  XMLNode field = childIter.next();

                  formToEdit.findChildByAttributes("Field", entry, field.getAttributes(), true);
               }
            }
         }

         String flush = qlRootNode.toXmlString(false, false);
         // flushToFile also queues the delta update.
         result = flushToFile(file, flush);
      }
      catch (Throwable e)
      {
         log.errorWithThrowable("writeQuickListFile", "", e);
         result = false;
      }

      return result;
   }

   public static void clearInstances()
   {
      if (instances != null)
      {
         instances.clear();
      }
   }

   /**
    * Replaces # % / $ and newline with markers before XML escaping; decodeText reverses them.
    * "\\$" escapes the regex end anchor so that a literal dollar sign is matched.
    */
   public static String encodeText(String text)
   {
      if (text == null || text.length() == 0)
         return text;

      text = text.replaceAll("#", "-POUND-").replaceAll("%", "-PERCENT-").replaceAll("/", "-BSLASH-")
            .replaceAll("\\$", "-DLR-").replaceAll("\n", "-NEWLINE-");

      text = com.elvobex.xml.XmlUtil.escapeXml(text);

      return text;
   }

   /**
    * checkWriteFailed is true on success. It is set only after the stream has closed and the delta
    * update is queued.
    */
   private boolean flushToFile(File output, String text)
   {
      boolean checkWriteFailed = false;
      BufferedOutputStream writer = null;
      try
      {
         if (log.isLoggable(Log.DEBUG))
         {
            log.debug("flushQuickList: file out=" + output);
         }

         writer = new BufferedOutputStream(new FileOutputStream(output), 8192);
         byte[] buf = null;

         // getBytes() with no argument encodes with the platform default charset.
         buf = text.getBytes();
         writer.write(buf);
         writer.close();
         // Nulling the stream after an explicit close keeps the finally block from closing it
         // again.
         writer = null;
         queueDeltaUpdate(output);
         checkWriteFailed = true;
      }
      catch (Throwable e)
      {
         checkWriteFailed = false;
         log.errorWithThrowable("QuickList", "flushQuickList", e);
      }
      finally
      {
         if (writer != null)
         {
            try
            {
               writer.close();
            }
            catch (IOException e)
            {
               log.warnWithThrowable("flushQuickList: Error closing output stream", e);
            }
         }
      }

      return checkWriteFailed;
   }

   /**
    * Load existing quick list for a given form name if it exists. If a quick
    * list does not exist for the given form name, it creates a new empty quick
    * list. Clients of QuickList have the responsibility of saving data to the list
    * and calling save if changes occur and persistence of the quick list is
    * desired.
    *
    * @param formName The name of the form used to create the quick list.
    * @return A QuickList object loaded with the XML quick list data, or an
    * empty QuickList object if one does not exist for the form.
    */
   public static QuickList open(String formName, String fileBaseName) throws ParserException, JSONException
   {
      return openCached(formName, fileBaseName, true);
   }

   /**
    * Load existing quick list for a given form name if it exists. If a quick
    * list does not exist for the given form name, it creates a new empty quick
    * list. Clients of QuickList have the responsibility of saving data to the list
    * and calling save if changes occur and persistence of the quick list is
    * desired. Quick lists whose base name ends with "_DROP" are kept in memory.
    *
    * @param formName The name of the form used to create the quick list.
    * @param cached   Not used.
    * @return A QuickList object loaded with the XML quick list data, or an empty
    * QuickList object if one does not exist for the form.
    */
   public static QuickList openCached(String formName, String fileBaseName, boolean cached) throws ParserException,
         JSONException
   {
      if (instances == null)
      {
         instances = new HashMap<>();
      }

      // Each call constructs and loads a new QuickList from disk. The map only records the latest
      // "_DROP" instance.
      QuickList quickList = new QuickList(formName, fileBaseName);
      if (fileBaseName.endsWith("_DROP"))
         instances.put(fileBaseName, quickList);

      return quickList;
   }

   public static File getDeltaFile()
   {
      File dir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
      // One hidden zip in the quick-lists directory is shared by all quick lists, so it gathers
      // every changed file.
      return new File(dir, ".quicklist-delta.zip");
   }

   // Returns the index of the quick list item if found, otherwise -1
   private int indexOfItem(List<QuickListItem> list, String shortName)
   {
      int index = 0;
      for (QuickListItem item : list)
      {
         // Returns the first item whose short name matches.
         if (item.isShortName(shortName))
            return index;

         index++;
      }

      return -1;
   }

   private void load() throws ParserException, JSONException
   {
      if (listType == QuickListType.Legacy)
      {
         loadLegacy();
      }
      else if (listType == QuickListType.Titan)
      {
         loadTitan();
      }
   }

   private void loadLegacy() throws ParserException
   {
      // lists is reset first. An empty base name or a missing main file therefore leaves zero
      // lists, and getList(0) returns null.
      lists = new ArrayList<>();

      if (LangUtils.isEmpty(fileBaseName))
         return;

      File file = new File(legacyDir, fileBaseName + ".XML");
      List<QuickListItem> list = loadXmlFile(file, formName, false);
      if (list != null)
      {
         lists.add(list);

         // The "_SUB" file is looked for only when the main file exists. At most two lists are
         // loaded here, although save can write more.
         file = new File(legacyDir, this.fileBaseName + "_SUB.XML");
         list = loadXmlFile(file, formName, false);
         if (list != null)
         {
            lists.add(list);
         }
      }
   }

   private void loadTitan() throws JSONException
   {
      lists = new ArrayList<>();

      if (LangUtils.isEmpty(fileBaseName))
         return;

      // Titan directory doesn't exist
      if (!titanDir.exists())
         return;

      // This local shadows the field. It is true when the main file came from the defaults
      // directory or when a sub list was loaded, and it triggers a save into titanDir.
      boolean dirty = false;
      File file = new File(titanDir, fileBaseName + ".json");
      if (!file.exists())
      {
         // Check in the defaults directory as the fallback
         file = new File(DriveQuickListsAPI.getDefaultsFilePath(fileBaseName));
         dirty = true;
      }

      List<QuickListItem> list = null;

      if (file.exists())
         list = loadJsonFile(file, formName, false);

      if (list != null)
      {
         lists.add(list);

         file = new File(titanDir, this.fileBaseName + "_SUB.json");
         if (!file.exists())
         {
            // Check in the defaults directory as the fallback
            file = new File(DriveQuickListsAPI.getDefaultsFilePath(this.fileBaseName + "_SUB"));
         }

         if (file.exists())
         {
            list = loadJsonFile(file, formName, false);
            if (list != null)
            {
               lists.add(list);
               dirty = true;
            }
         }

         if (dirty)
         {
            // Save the loaded lists to the Titan directory
            setDirty(true);
            // Saved without a sync mark and without renumbering, so the loaded Order values are
            // kept.
            save(false, false);

            // Mark the quick list for merge with the drive files
            File tempFile = new File(titanDir, fileBaseName + ".json");
            // A merge mark is set only if the save produced the file in titanDir.
            if (tempFile.exists())
            {
               DriveQuickListsAPI.markQuickListForMerge(DriveQuickListsAPI.getToken(), this.fileBaseName);
            }
         }
      }
   }

   private List<QuickListItem> loadJsonFile(File file, String formName, boolean loadDefault) throws JSONException
   {
      if (!file.exists())
      {
         if (loadDefault)
         {
            if (log.isLoggable(Log.DEBUG))
            {
               log.debug("loadQuickListFromFileAtPathJSON: create empty list");
            }

            List<QuickListItem> list = new ArrayList<>();

            return list;
         }

         return null;
      }
      else
      {
         if (log.isLoggable(Log.DEBUG))
            log.debug("loadQuickListFromFileAtPath: " + file.getAbsolutePath());
      }

      String mapName = formName + ".1";
      JSONObject obj = new JSONObject(FileUtil.readTextFile(file));
      JSONArray array = obj.getJSONArray("Quicklists");
      List<QuickListItem> items = new ArrayList<>();

      int len = array.length();
      for (int i = 0; i < len; i++)
      {
         JSONObject json = array.getJSONObject(i);
         int key = json.getInt("Order");
         String shortName = json.getString("Name");
         String value = json.getJSONArray("Fields").getJSONObject(0).getString("Value");

         items.add(new QuickListItem(key, shortName, value));
      }

      // Every constructor sets sortMode to SORT_NONE before load, so a freshly loaded list is
      // ordered by key.
      Collections.sort(items, new ItemComparator(this.sortMode));

      return items;
   }

   private List<QuickListItem> loadXmlFile(File file, String formName, boolean loadDefault) throws ParserException
   {
      if (!file.exists())
      {
         if (loadDefault)
         {
            if (log.isLoggable(Log.DEBUG))
            {
               log.debug("loadQuickListFromFileAtPath: create empty list");
            }

            List<QuickListItem> list = new ArrayList<>();

            return list;
         }

         return null;
      }
      else
      {
         if (log.isLoggable(Log.DEBUG))
            log.debug("loadQuickListFromFileAtPath: " + file.getAbsolutePath());
      }

      BufferedInputStream reader = null;
      List<QuickListItem> list = null;
      String mapName = formName + ".1";

      try
      {
         // Up to three attempts, with 50 ms between them. The third IOException is rethrown and
         // then wrapped in ParserException by the outer catch.
         for (int i = 0; i < 3 && reader == null; i++)
         {
            try
            {
               // Retry opening the file a few times before giving up
               reader = new BufferedInputStream(new FileInputStream(file), 16 * 1024);
            }
            catch (IOException e)
            {
               if (i == 2)
                  throw e;
               else
                  Thread.sleep(50);
            }
         }

         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         // Do not resolve external entities
         builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

         Document document = builder.parse(reader);
         Element element = document.getDocumentElement();

         NamedNodeMap attributes = element.getAttributes();
         String quickListType = com.elvobex.xml.XmlUtil.getAttribute(attributes, "QuickListType");

         ALMQuickListScope scope = null;

         // The match ignores case. A missing or other QuickListType is treated as all forms and
         // looks for a form named "AllForms"; Local looks for formName plus ".1".
         if ("Local".equalsIgnoreCase(quickListType))
            scope = ALMQuickListScope.ALMQuickListTypeLocal;
         else
            scope = ALMQuickListScope.ALMQuickListTypeAllForms;

         if (scope == ALMQuickListScope.ALMQuickListTypeAllForms)
            mapName = "AllForms";

         list = new ArrayList<>();

         NodeList qlForms = element.getChildNodes();

         // An empty root gives an empty list rather than null, so the caller still adds it and
         // goes on to look for the "_SUB" file.
         if (qlForms.getLength() == 0)
            return list;

         Node formToEdit = null, firstQLForm = null;

         for (int i = 0; i < qlForms.getLength(); i++)
         {
            Node child = qlForms.item(i);
            String nodeName = child.getNodeName();

            if (nodeName.equalsIgnoreCase("QLForm"))
            {
               if (firstQLForm == null)
                  firstQLForm = child;

               attributes = child.getAttributes();

               String name = com.elvobex.xml.XmlUtil.getAttribute(attributes, "Name");
               if (mapName.equalsIgnoreCase(name))
               {
                  formToEdit = child;
                  break;
               }
               else
               {
                  continue;
               }
            }
         }

         // Fall back to the first QLForm for all-forms quick lists.
         if (scope == ALMQuickListScope.ALMQuickListTypeAllForms && formToEdit == null)
            formToEdit = firstQLForm;

         // A Local list with no matching QLForm loads as empty.
         if (formToEdit == null)
            return list;

         NodeList entries = formToEdit.getChildNodes();

         for (int i = 0; i < entries.getLength(); i++)
         {
            Node entry = entries.item(i);
            String nodeName = entry.getNodeName();

            if (nodeName.equalsIgnoreCase("Entry"))
            {
               attributes = entry.getAttributes();
               // A missing or non-numeric key makes parseInt throw, and the whole load then fails
               // as a ParserException.
               int key = Integer.parseInt(com.elvobex.xml.XmlUtil.getAttribute(attributes, "key"));
               String shortName = com.elvobex.xml.XmlUtil.getAttribute(attributes, "shortName");
               String value = com.elvobex.xml.XmlUtil.getAttribute(attributes, "value");

               QuickListItem item = new QuickListItem(key, decodeText(shortName), decodeText(value));

               ArrayList<QuickListItem.Field> fields = new ArrayList<QuickListItem.Field>();

               NodeList fieldList = entry.getChildNodes();
               for (int j = 0; j < fieldList.getLength(); j++)
               {
                  Node field = fieldList.item(j);
                  nodeName = field.getNodeName();

                  // Both "Field" and nested "Entry" nodes become fields. Their name is read from
                  // the "Fieldname" attribute.
                  if (nodeName.equalsIgnoreCase("Field") || nodeName.equalsIgnoreCase("Entry"))
                  {
                     attributes = field.getAttributes();
                     int fieldKey = Integer.parseInt(com.elvobex.xml.XmlUtil.getAttribute(attributes, "key"));
                     String fieldName = com.elvobex.xml.XmlUtil.getAttribute(attributes, "Fieldname");
                     String fieldValue = com.elvobex.xml.XmlUtil.getAttribute(attributes, "value");

                     QuickListItem.Field itemField = new QuickListItem.Field(fieldKey, decodeText(fieldName),
                           decodeText(fieldValue));

                     fields.add(itemField);
                  }
               }

               item.setFields(fields);
               list.add(item);
            }
         }

         // Sorted by QuickListItem's natural order, not by sortMode.
         Collections.sort(list);
      }
      catch (Throwable e)
      {
         throw new ParserException("QuickListXmlParser.parse", e);
      }
      finally
      {
         if (reader != null)
         {
            try
            {
               reader.close();
            }
            catch (Throwable e)
            {
            }
         }
      }

      return list;
   }

   /**
    * Moves a {@link QuickListItem} from one position to another positon in the
    * list.
    */
   public void moveItem(int listIndex, int fromIndex, int toIndex)
   {
      if (fromIndex == toIndex)
         return;

      List<QuickListItem> list = getList(listIndex);
      if (list == null)
         return;

      if (fromIndex < 0 || toIndex < 0 || fromIndex >= list.size() || toIndex >= list.size())
         return;

      // toIndex was checked against the size before the removal, so it is still valid for add.
      // Moving index 0 to 2 in [A,B,C] gives [B,C,A].
      list.add(toIndex, list.remove(fromIndex));
      setDirty(true);
   }

   public QuickListItem removeItem(int listIndex, int itemIndex)
   {
      if (log.isLoggable(Log.DEBUG))
      {
         log.debug("removeItem: " + listIndex + ", " + itemIndex);
      }

      List<QuickListItem> list = getList(listIndex);
      if (list == null)
         return null;

      // Only the upper bound is checked. A negative index reaches list.remove, which throws
      // IndexOutOfBoundsException.
      if (itemIndex >= list.size())
         return null;

      setDirty(true);
      return list.remove(itemIndex);
   }

   /**
    * Convenience method that performs a quick list update operation, either
    * updating the quick list entry or adding it if necessary.
    *
    * @param listIndex The index of the list to update
    * @param shortName The short name of the quick list entry to check
    * @param value     The value of the quick list entry to add
    * @return True if successful, false otherwise
    */
   public boolean upsertItem(int listIndex, String shortName, String value)
   {
      return addItem(listIndex, -1, shortName, value, true);
   }

   /**
    * Convenience method to call save() marking the quick list for sync and
    * renumbering the list
    */
   public boolean saveAll()
   {
      return save(true, true);
   }

   /**
    * Returns true without writing when nothing is dirty. rv is false when an exception occurs or
    * any individual file write fails.
    */
   private boolean save(boolean markForSync, boolean renumber)
   {
      // Nothing to save if the lists are unchanged
      if (!isDirty())
         return true;

      if (log.isLoggable(Log.VERBOSE))
         log.debug("save");

      boolean rv = true;

      try
      {

         File file = null;

         if (listType == QuickListType.Legacy)
         {
            file = new File(legacyDir, fileBaseName + ".XML");
         }
         else if (listType == QuickListType.Titan)
         {
            file = new File(titanDir, fileBaseName + ".json");
         }

         if (log.isLoggable(Log.DEBUG))
         {
            log.debug("save: " + file.getAbsolutePath());
         }

         if (listType == QuickListType.Legacy)
         {
            rv &= writeXmlFile(file, lists.get(0));
         }
         else if (listType == QuickListType.Titan)
         {
            rv &= writeJsonFile(file, lists.get(0), renumber);
         }

         // Mark the quick list for sync
         if (markForSync)
         {
            DriveQuickListsAPI.markQuickListForSync(DriveQuickListsAPI.getToken(), this.fileBaseName);
         }

         // Save the sub lists
         for (int i = 1; i < lists.size(); i++)
         {
            // Index 1 maps to the "_SUB" name. Later indexes append "_SUB_" and i+1.
            if (i == 1)
            {
               if (listType == QuickListType.Legacy)
               {
                  file = new File(legacyDir, fileBaseName + "_SUB.XML");
               }
               else if (listType == QuickListType.Titan)
               {
                  file = new File(titanDir, fileBaseName + "_SUB.json");
               }

               if (markForSync)
                  DriveQuickListsAPI.markQuickListForSync(DriveQuickListsAPI.getToken(), this.fileBaseName + "_SUB");
            }
            else
            {
               if (listType == QuickListType.Legacy)
               {
                  file = new File(legacyDir, fileBaseName + "_SUB_" + (i + 1) + ".XML");
               }
               else if (listType == QuickListType.Titan)
               {
                  file = new File(titanDir, fileBaseName + "_SUB_" + (i + 1) + ".json");
               }

               if (markForSync)
                  DriveQuickListsAPI.markQuickListForSync(DriveQuickListsAPI.getToken(),
                        this.fileBaseName + "_SUB_" + (i + 1));
            }

            if (log.isLoggable(Log.DEBUG))
            {
               log.debug("save: " + file.getAbsolutePath());
            }

            if (listType == QuickListType.Legacy)
            {
               rv &= writeXmlFile(file, lists.get(i));
            }
            else if (listType == QuickListType.Titan)
            {
               rv &= writeJsonFile(file, lists.get(i), renumber);
            }
         }

         // dirty is cleared only when every step completed without throwing and every file was
         // written.
         if (rv)
            setDirty(false);
      }
      catch (Throwable e)
      {
         rv = false;
         log.errorWithThrowable("save", "", e);
      }

      return rv;
   }

   public void setDirty(boolean state)
   {
      this.dirty = state;
   }

   /**
    * Sorts every list in place and records the mode. SORT_DESC logs no analytics event.
    */
   private void sortLists(SortMode mode)
   {
      ItemComparator comparator = new ItemComparator(mode);

      for (List<QuickListItem> list : this.lists)
      {
         Collections.sort(list, comparator);
      }

      if (mode == SortMode.SORT_ASC)
         Analytics.logEvent("quicklist_sort_asc", null);
      else if (mode == SortMode.SORT_NONE)
         Analytics.logEvent("quicklist_sort_normal", null);

      this.sortMode = mode;
   }

   public void toggleSort()
   {
      // Cycles SORT_NONE to SORT_ASC and back. SORT_DESC and anything else go to SORT_ASC.
      switch (this.sortMode)
      {

         case SORT_NONE:
            sortLists(SortMode.SORT_ASC);
            break;
         case SORT_ASC:
            sortLists(SortMode.SORT_NONE);
            break;
         case SORT_DESC:
            sortLists(SortMode.SORT_ASC);
            break;
         default:
            sortLists(SortMode.SORT_ASC);
            break;
      }
   }

   public boolean updateItem(int listIndex, int itemIndex, String shortName, String value)
   {
      List<QuickListItem> list = getList(listIndex);

      // An index outside the list appends the item instead of updating one.
      if (itemIndex < 0 || itemIndex >= list.size())
         return appendItem(listIndex, shortName, value);

      int index = indexOfItem(list, shortName);
      // A rename is refused when another item already holds the new short name.
      if (index != -1 && index != itemIndex)
         return false;

      QuickListItem item = list.get(itemIndex);
      item.setShortName(shortName);
      item.setValue(value);

      setDirty(true);

      return true;
   }

   public boolean insertItem(int listIndex, int position, String shortName, String value)
   {
      return addItem(listIndex, position, shortName, value, false);
   }

   public boolean addItem(int listIndex, int index, String shortName, String value, boolean replace)
   {
      if (log.isLoggable(Log.DEBUG))
      {
         log.debug("addItem: " + shortName);
      }

      List<QuickListItem> list = getList(listIndex);
      if (list == null)
         return false;

      int indexOfItem = indexOfItem(list, shortName);
      if (indexOfItem != -1 && !replace)
      {
         if (log.isLoggable(Log.DEBUG))
         {
            log.debug("addItem: '" + shortName + "' already exists on list " + listIndex);
         }

         return false;
      }

      if (indexOfItem != -1)
      {
         QuickListItem item = list.get(indexOfItem);
         item.setShortName(shortName);
         item.setValue(value);

         // An index of -1, or one at or beyond the size, updates the item in place without moving
         // it.
         if (index != -1 && index < list.size())
         {
            if (index != indexOfItem)
            {
               if (log.isLoggable(Log.DEBUG))
               {
                  log.debug("addItem: Move '" + shortName + "' on list " + listIndex + " to position " + index);
               }

               item = list.remove(indexOfItem);
               // Removing the item shrinks the list by one, so an index equal to the new size
               // appends. For example, moving A to index 2 in [A,B,C] leaves [B,C] after the
               // removal and then appends A, giving [B,C,A].
               if (index >= list.size())
                  list.add(item);
               else
                  list.add(index, item);
            }
         }
      }
      else
      {
         // A new item gets key size+1, so a list of three items gives key 4.
         QuickListItem item = new QuickListItem(list.size() + 1, shortName, value);
         // An index equal to the size appends, as does -1 or any larger index.
         if (index != -1 && index <= list.size())
            list.add(index, item);
         else
            list.add(item);
      }

      setDirty(true);

      return true;
   }

   public boolean appendItem(int listIndex, String shortName, String value)
   {
      return insertItem(listIndex, -1, shortName, value);
   }

   public void createEmptyLists(int numberOfLists)
   {
      // Does nothing if lists are already loaded. Otherwise it marks the quick list dirty so a
      // save writes the new lists.
      if (getListCount() > 0)
      {
         log.warn("createNewWithNumberOfLists: size already set");
         return;
      }

      if (log.isLoggable(Log.DEBUG))
      {
         log.debug("createNewWithNumberOfLists: " + numberOfLists);
      }

      this.lists = new ArrayList<>();

      for (int i = 0; i < numberOfLists; i++)
      {
         List<QuickListItem> list = new ArrayList<>();
         this.lists.add(list);
      }

      setDirty(true);
   }

   public QuickListItem findItemByFields(int listIndex, List<String> fields, String del)
   {
      if (listIndex >= this.lists.size())
         return null;

      QuickListItem item = null;

      for (int k = 0; k < this.lists.get(listIndex).size(); k++)
      {
         item = this.lists.get(listIndex).get(k);
         // del is a regular expression passed to String.split, and trailing empty tokens are
         // dropped. For example, "a;b;" split on ";" gives two tokens and only matches a two-field
         // query.
         String[] tokens = item.getValue().split(del);

         if (fields.size() == tokens.length)
         {
            boolean match = true;
            for (int i = 0; i < fields.size(); i++)
            {
               // Both sides are trimmed before they are compared.
               String value = fields.get(i).trim();
               String name = tokens[i].trim();

               if (!LangUtils.stringsEqual(value, name))
               {
                  match = false;
                  break;
               }
            }

            if (match)
            {
               return item;
            }
         }
      }

      return null;
   }

   public int getListCount()
   {
      return lists == null ? 0 : lists.size();
   }

   public SortMode getSortMode()
   {
      return sortMode;
   }

   public int indexOfItemIn(int listIndex, String shortName)
   {
      return indexOfItem(getList(listIndex), shortName);
   }

   public boolean isDirty()
   {
      return dirty;
   }

   public List<QuickListItem> getList(int lineNumber)
   {
      if (lists == null || lineNumber < 0 || lineNumber >= lists.size())
         return null;

      return lists.get(lineNumber);
   }

   public int getItemCount(int listIndex)
   {
      if (lists == null)
         return 0;

      if (listIndex >= lists.size())
         return 0;

      return lists.get(listIndex).size();
   }

   class ItemComparator implements Comparator<QuickListItem>
   {
      private SortMode sortMode;

      public ItemComparator(SortMode mode)
      {
         this.sortMode = mode;
      }

      @Override
      public int compare(QuickListItem item1, QuickListItem item2)
      {
         int rc = 0;

         switch (this.sortMode)
         {

            case SORT_NONE:
               // SORT_NONE orders by key ascending. SORT_ASC and SORT_DESC both order by short
               // name ascending.
               rc = item1.getKey() < item2.getKey() ? -1 : 1;
               break;
            case SORT_ASC:
            case SORT_DESC:
               rc = item1.getShortName().compareTo(item2.getShortName());
               break;
            default:
               rc = 0;
         }

         return rc;
      }
   }

   public enum QuickListType
   {
      Titan, Legacy
   }

   public enum SortMode
   {
      SORT_NONE, SORT_ASC, SORT_DESC
   }

   public enum ALMQuickListScope
   {
      ALMQuickListTypeLocal, ALMQuickListTypeAllForms, ALMQuickListTypeOther
   }
}
