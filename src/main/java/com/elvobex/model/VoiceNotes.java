/*
 * Lists and edits the voice-note entries kept as VOICENOTE children under
 * /REPORT/FIELDDATA/VOICENOTES of the wrapped node, each with DESCRIPTION and FILENAME attributes.
 * The audio files live in folder, and each full path is built as folder + "/" + filename. Entries
 * are matched by FILENAME; deleting also removes the file from disk, while updating only rewrites
 * the XML attributes and the VoiceNote object's path.
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceNotes {
    private static final TaggedLogger LOG = TaggedLogger.forTag("VoiceNotes");

    private XMLNode node;
    private String folder;

    protected VoiceNotes(XMLNode node, String folder) {
        this.node = node;
        this.folder = folder;
    }

    public final void deleteVoiceNote(VoiceNote voiceNote) {
        // A null note is ignored.
        if (voiceNote != null) {
            deleteVoiceNoteByFilename(voiceNote.getFilename());
        }
    }

    public final void deleteVoiceNoteByFilename(String filename) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("deleteVoiceNoteWithFilename: " + filename);
        }
        Map<String,String> criteria = new HashMap<String,String>();
        criteria.put("FILENAME", filename);
        // When no entry has this FILENAME, neither the XML nor the file on disk is touched.
        XMLNode node = this.node.findNode("/REPORT/FIELDDATA/VOICENOTES/VOICENOTE", criteria, false);
        if (node != null) {
            XMLNode parent = node.getParent();
            parent.removeChild(node);
            // The parent is marked dirty because its child list is what changed.
            parent.setDirty(true);
            File file = new File(folder + "/" + filename);
            // A file that is already gone is skipped, and the XML entry is still removed.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public final List<VoiceNote> getVoiceNotes() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("voiceNotes");
        }
        List<VoiceNote> result = new ArrayList<VoiceNote>();
        XMLNode voiceNotes = node.findNode("/REPORT/FIELDDATA/VOICENOTES", null, false);
        if (voiceNotes != null) {
            for (int i = 0; i < voiceNotes.getChildren().size(); i++) {
                XMLNode child = voiceNotes.getChildren().get(i);
                // Only children named VOICENOTE, in any letter case, are read; a missing
                // VOICENOTES node gives an empty list.
                if (child.getName().equalsIgnoreCase("VOICENOTE")) {
                    VoiceNote note = new VoiceNote();
                    note.setDescription(child.getAttribute("DESCRIPTION"));
                    note.setFilename(child.getAttribute("FILENAME"));
                    note.setFullPath(folder + "/" + note.getFilename());
                    result.add(note);
                }
            }
        }
        return result;
    }

    public final void setVoiceNote(VoiceNote voiceNote, String filename) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("setVoiceNote: " + filename);
        }
        Map<String,String> criteria = new HashMap<String,String>();
        criteria.put("FILENAME", filename);
        // The entry is matched by the given filename and gets the note's description; the caller's
        // VoiceNote then takes that filename and its full path in folder.
        XMLNode node = this.node.findNode("/REPORT/FIELDDATA/VOICENOTES/VOICENOTE",
                                          criteria, true);
        node.setAttribute("DESCRIPTION", voiceNote.getDescription());
        node.setDirty(true);
        voiceNote.setFilename(filename);
        voiceNote.setFullPath(folder + "/" + voiceNote.getFilename());
    }

    /**
     * Affects only later calls; paths already set on VoiceNote objects keep the old folder.
     */
    protected void setFolderPath(String path) {
        folder = path;
    }

    public final void updateVoiceNote(VoiceNote voiceNote,
                                      String oldFilename) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("updateVoiceNote: oldFilename=" + oldFilename);
        }
        Map<String, String> criteria = new HashMap<String, String>();
        criteria.put("FILENAME", oldFilename);
        // The entry found by its old filename takes the note's current description and filename;
        // the audio file on disk is not renamed here.
        XMLNode updNode = node.findNode("/REPORT/FIELDDATA/VOICENOTES/VOICENOTE",
                                        criteria, true);
        updNode.setAttribute("DESCRIPTION", voiceNote.getDescription());
        updNode.setAttribute("FILENAME", voiceNote.getFilename());
        updNode.setDirty(true);
        voiceNote.setFullPath(folder + "/" + voiceNote.getFilename());
    }

}
