/*
 * Describes one selectable list entry (name, type, checked state, optional texts, codec and hints)
 * together with the stream mode it stands for. ProcessingInfo keeps lists of these entries for the
 * chosen audio and subtitle streams. Being Serializable, the whole entry, enum field included, can
 * be written out and read back.
 */
package com.draranor.audio_video_manager.model;

import java.io.Serializable;

/**
 * Fields are package-private, so classes in this package can also read them directly besides
 * through the accessors.
 */
public class StringSelectionModel implements Serializable {
    String name;
    /**
     * Text fields default to empty strings, except extraText, codec and itemHint, which stay null
     * unless a constructor or setter fills them.
     */
    String type = "";
    boolean checked = false;
    String extraText = null;
    boolean selectable = true;
    String appendText = "";
    String videoCodecHint = "";
    boolean isPro = false;
    String codec;
    String itemHint;
    /**
     * Entries start in DEFAULT_STREAM mode unless one of the two selectionType constructors or
     * setSelectionType says otherwise.
     */
    ProcessingInfo.StreamOperationType selectionType = ProcessingInfo.StreamOperationType.DEFAULT_STREAM;

    /**
     * Argument order picks the overload: here the fourth argument is extraText and the fifth is
     * codec, while the overload taking a boolean fourth stores its last string as videoCodecHint.
     */
    public StringSelectionModel(String name, String type, boolean checked, String extratext, String codec) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extratext;
        this.codec = codec;
    }
    public StringSelectionModel(String name, String type, String extratext, boolean checked) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extratext;
    }

    public StringSelectionModel(String name, String type, String extratext, boolean checked, ProcessingInfo.StreamOperationType selectionType) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extratext;
        this.selectionType = selectionType;
    }

    public StringSelectionModel(String name, String type, String extratext, boolean checked, String videoCodecHint) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extratext;
        this.videoCodecHint = videoCodecHint;
    }
    /**
     * The only constructor that sets itemHint; everywhere else it comes from setItemHint.
     */
    public StringSelectionModel(String name, String type, String extratext, boolean checked, String videoCodecHint, String hint) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.extraText = extratext;
        this.videoCodecHint = videoCodecHint;
        this.itemHint = hint;
    }

    public StringSelectionModel(String name, String type, boolean checked) {
        this.name = name;
        this.type = type;
        this.checked = checked;
    }

    public StringSelectionModel(String name, String type, boolean checked, ProcessingInfo.StreamOperationType selectionType) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.selectionType = selectionType;
    }

    /**
     * Leaves type at its "" default rather than null.
     */
    public StringSelectionModel(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    /**
     * The only constructor that sets isPro.
     */
    public StringSelectionModel(String name, String type, boolean checked, boolean isPro) {
        this.name = name;
        this.type = type;
        this.checked = checked;
        this.isPro = isPro;
    }

    public String getAppendText() {
        return appendText;
    }

    public String getName() {
        return name;
    }

    /**
     * The accessor names use "Extratext" while the field is extraText; both refer to the same
     * value.
     */
    public String getExtratext() {
        return extraText;
    }

    public String getCodec() {
        return codec;
    }

    public ProcessingInfo.StreamOperationType getSelectionType() {
        return selectionType;
    }

    public String getItemHint() {
        return itemHint;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getType() {
        return type;
    }

    /**
     * appendText is set only here; no constructor takes it.
     */
    public void setAppendText(String appendText) {
        this.appendText = appendText;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setExtratext(String extratext) {
        this.extraText = extratext;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setType(String mtype) {
        this.type = mtype;
    }

    public void setIsPro(boolean isPro) {
        this.isPro = isPro;
    }

    public boolean getIsPro() {
        return isPro;
    }

    /**
     * No setter exists, so videoCodecHint can only come from the two constructors that take it.
     */
    public String getVideoCodecHint() {
        return videoCodecHint;
    }

    public void setSelectionType(ProcessingInfo.StreamOperationType selectionType) {
        this.selectionType = selectionType;
    }

    public void setItemHint(String itemHint) {
        this.itemHint = itemHint;
    }
}
