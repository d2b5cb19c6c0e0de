/*
 * Holds the settings and file paths for one media processing job. One of many constructors fills
 * it, and setters adjust it before the job runs. Most members only store and return a field, but a
 * few derive values. setOriginalAudioBitrate and setOriginalScale fill bitrate and videoScale from
 * the source values when no explicit choice was made. getInputFileName and getOutputFormat cut
 * parts out of the stored paths, and toString prints a short summary. Those derivations read
 * bitrate, the audio percentage, videoScale and outputFilePath, so the constructor or setters that
 * supply these have to run before the setOriginal calls or toString.
 */
package com.draranor.audio_video_manager.model;

import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fields the chosen constructor leaves out keep Java defaults (null for strings, codecs, enums and
 * lists, zero for numbers, false for flags), apart from the few initialized below.
 */
public class ProcessingInfo {
    /**
     * Starts true, unlike most flags here; only setGetstreaminfo changes it.
     */
    private boolean getstreaminfo = true;
    private boolean forceReencodeVideo = false;
    private boolean forceReencodeAudio = false;
    private boolean needAvParser = false;
    private boolean isRetrying = false;
    /**
     * Starts true; setEnableMapping is the only way to turn it off.
     */
    private boolean enableMapping = true;
    /**
     * No initializer, so both flags are false unless the full constructor (highQualityEnable), the
     * state-carrying constructor (isFastMode) or their setters set them.
     */
    private boolean highQualityEnable;
    private boolean isFastMode;


    /**
     * These display strings are filled only through their setters; no constructor touches them.
     */
    private String audioCodecName;
    private String audioCodecSubscript;
    private String videoBitrateInfo;
    private String videoCodecName;
    private String videoCodecSubscript;
    private String quality;
    /**
     * Kept as text; besides the constructors, setOriginalAudioBitrate may overwrite it with a
     * whole-number string, and toString prints it when non-null.
     */
    private String bitrate;
    /**
     * When it is still null or "Original" (any case), setOriginalScale replaces it with an
     * even-rounded copy of the source scale.
     */
    private String videoScale;
    private String originalAudioBitrate;
    private String conversionPreset;
    private String originalScale;
    private String commandExtra;
    private String inputFilePath;
    private String outputFormat;
    private String endTime;
    private String startTime;
    private String cutDuration;
    private String totalDuration;
    private String inputFormat;
    /**
     * getOutputFormat and toString both dereference this, so it must be non-null before either is
     * called.
     */
    private String outputFilePath;
    private String fileInfoMsg;
    /**
     * Only setOriginalVideoBitrate writes this, and, unlike the audio counterpart, setting it
     * derives nothing else.
     */
    private int originalVideoBitrate;

    private int videoQuality;
    /**
     * Whole-number percentages of the source bitrates. Only the full constructor sets the audio
     * one, so on every other path it stays 0 and setOriginalAudioBitrate then yields "0".
     */
    private int oVideoBitratePercentage;
    private int oAudioBitratePercentage;

    private boolean deleteAudio = false;
    /**
     * Public, but also reachable through accessors: the audio list is created on its first get,
     * while the subtitle list can come back null.
     */
    public ArrayList<StringSelectionModel> SelectedAudiolist;
    public ArrayList<StringSelectionModel> SelectedSublist;
    /**
     * Filled by the two list constructors or setInputFilePaths, which store the caller's list
     * object itself.
     */
    private ArrayList<String> inputFilePaths;

    private ArrayList<String> outputFilePaths;
    private Codec videoCodec;
    private Codec audioCodec;

    /**
     * Both stream modes start at DEFAULT_STREAM and change only through their setters.
     */
    private StreamOperationType audioencodeType = StreamOperationType.DEFAULT_STREAM;

    private StreamOperationType subTitleencodeType = StreamOperationType.DEFAULT_STREAM;

    /**
     * Filled from the splitDurationSec argument of the split-style constructor or from
     * setSplitDuration.
     */
    private int splitDuration;
    private long duration;

    private ProcessorsFactory.ProcessorType processorType;
    private EncodingType encodingType;
    private ProcessingState.State processingState;

    /**
     * Each constructor sets only the fields it takes. Callers pick the overload that matches their
     * job and must use setters for anything else they later read.
     */
    public ProcessingInfo(String inputFilePath, long duration) {
        this.inputFilePath = inputFilePath;
        this.duration = duration;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath, String inputFormat,
                          int splitDurationSec, ProcessorsFactory.ProcessorType processorType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.inputFormat = inputFormat;
        this.splitDuration = splitDurationSec;
        this.processorType = processorType;
    }

    /**
     * Differs from the five-string overload below only by lacking totalDuration, which stays null
     * here.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String startTime,
                          String endtime) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.endTime = endtime;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate,
                          String quality, EncodingType encodingType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate,
                          String quality, EncodingType encodingType,
                          ProcessorsFactory.ProcessorType processorType, long duration) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath, String startTime,
                          String endTime, String totalDuration) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDuration = totalDuration;
    }

    /**
     * The chosen audio bitrate goes into bitrate, the field setOriginalAudioBitrate checks. This
     * is the only constructor that takes processingState, cutDuration and isFastMode.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String startTime, String cutDuration,
                          String endTime, long duration, ProcessingState.State processingState,
                          String fileInfoMsg, boolean isFastMode, String originalAudioBitrate,
                          String selectedAudioBitrate, String conversionPreset) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.cutDuration = cutDuration;
        this.endTime = endTime;
        this.duration = duration;
        this.processingState = processingState;
        this.fileInfoMsg = fileInfoMsg;
        this.isFastMode = isFastMode;
        this.originalAudioBitrate = originalAudioBitrate;
        this.bitrate = selectedAudioBitrate;
        this.conversionPreset = conversionPreset;
    }

    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate,
                          String quality, String videoScale, EncodingType encodingType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.videoScale = videoScale;
        this.encodingType = encodingType;
    }

    /**
     * The only constructor that sets the two percentages, highQualityEnable, both codecs and
     * videoQuality; isDeletingAudio is stored as deleteAudio.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String originalAudioBitrate, String bitrate, String quality, String originalScale,
                          String videoScale, EncodingType encodingType, ProcessorsFactory.ProcessorType processorType, long duration, String fileInfoMsg,
                          String conversionPreset, int oVideoBitratePercentage, int oAudioBitratePercentage, boolean isDeletingAudio,
                          boolean highQualityEnable, Codec videoCodec, Codec audioCodec, int videoQuality) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.originalAudioBitrate = originalAudioBitrate;
        this.quality = quality;
        this.originalScale = originalScale;
        this.videoScale = videoScale;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
        this.fileInfoMsg = fileInfoMsg;
        this.conversionPreset = conversionPreset;
        this.oVideoBitratePercentage = oVideoBitratePercentage;
        this.oAudioBitratePercentage = oAudioBitratePercentage;
        this.deleteAudio = isDeletingAudio;
        this.highQualityEnable = highQualityEnable;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.videoQuality = videoQuality;
    }

    /**
     * Leaves inputFilePath null, so getInputFileName throws NullPointerException until
     * setInputFilePath is called.
     */
    public ProcessingInfo(ArrayList<String> inputFilePaths, String output) {
        this.inputFilePaths = inputFilePaths;
        this.outputFilePath = output;
    }

    public ProcessingInfo(ArrayList<String> inputFilePaths, String output,
                          ProcessorsFactory.ProcessorType processorType, long duration) {
        this.inputFilePaths = inputFilePaths;
        // Holds the list's toString text, for example "[/a/x.mp4, /b/y.mp4]", not a single path; a
        // null list throws NullPointerException here.
        this.inputFilePath = inputFilePaths.toString();
        this.outputFilePath = output;
        this.processorType = processorType;
        this.duration = duration;
    }

    /**
     * Builds one "name: value" line ending in a newline; Locale.US keeps the output the same on
     * any device locale. For example ("Bitrate", "128") gives "Bitrate: 128\n", and a null value
     * prints as "null".
     */
    private String getFormattedString(String attribute, String value) {
        return String.format(Locale.US, "%s: %s\n", attribute, value);
    }

    public String getAudioCodecName() {
        return audioCodecName;
    }

    public String getAudioCodecSubscript() {
        return audioCodecSubscript;
    }

    /**
     * This is the value the audio-bitrate derivation multiplies by; it is 0 unless the full
     * constructor supplied it.
     */
    public int getAudioBitratePercentage() {
        return oAudioBitratePercentage;
    }

    public StreamOperationType getAudioencodeType() {
        return audioencodeType;
    }

    public boolean getNeedAvParser() {
        return needAvParser;
    }

    public void setAudioencodeType(StreamOperationType audioencodeType) {
        this.audioencodeType = audioencodeType;
    }

    public String getVideoBitrateInfo() {
        return videoBitrateInfo;
    }

    public String getVideoCodecName() {
        return videoCodecName;
    }

    public String getVideoCodecSubscript() {
        return videoCodecSubscript;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getCutDuration() {
        return cutDuration;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public long getDuration() {
        return duration;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    /**
     * On the first call with no list set, it creates and stores an empty list, so items a caller
     * adds to the returned list stay on this object.
     */
    public ArrayList<StringSelectionModel> getSelectedAudiolist() {
        if (SelectedAudiolist == null) {
            SelectedAudiolist = new ArrayList<>();
        }
        return SelectedAudiolist;
    }

    /**
     * Unlike the audio list getter, this returns null when no list was ever set.
     */
    public ArrayList<StringSelectionModel> getSelectedSublist() {
        return SelectedSublist;
    }

    /**
     * Returns the text after the last '/', or the whole path when there is none. For example,
     * "/storage/v.mp4" has its last slash at index 8, so the result is "v.mp4".
     */
    public String getInputFileName() {
        int start = inputFilePath.lastIndexOf('/');
        if (start < 0) start = 0;
        else start++;
        return inputFilePath.substring(start);
    }

    public ArrayList<String> getInputFilePaths() {
        return inputFilePaths;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public String getOutputFormat() {
        // Returns the text after the last '.' of outputFilePath: "/out/movie.mp4" gives "mp4".
        // With no dot, lastIndexOf returns -1 and the start becomes 0, so the whole path comes
        // back.
        return outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());

    }

    public ProcessorsFactory.ProcessorType getProcessorType() {
        return processorType;
    }

    public int getSplitDuration() {
        return splitDuration;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getQuality() {
        return quality;
    }

    public ProcessingState.State getProcessingState() {
        return processingState;
    }

    public String getFileInfoMsg() {
        return fileInfoMsg;
    }

    public boolean isFastMode() {
        return isFastMode;
    }

    public boolean isGetstreaminfo() {
        return getstreaminfo;
    }

    public String getOriginalAudioBitrate() {
        return originalAudioBitrate;
    }

    public StreamOperationType getSubTitleencodeType() {
        return subTitleencodeType;
    }

    public String getConversionPreset() {
        return conversionPreset;
    }

    public String getVideoScale() {
        return videoScale;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    /**
     * Returns the same field as getVideoBitratePercentage below.
     */
    public int getoVideoBitratePercentage() {
        return oVideoBitratePercentage;
    }

    public int getVideoBitratePercentage() {
        return oVideoBitratePercentage;
    }

    public String getOriginalScale() {
        return originalScale;
    }

    public String getCommandExtra() {
        return commandExtra;
    }

    public Codec getVideoCodec() {
        return videoCodec;
    }

    public boolean isForceReencodeAudio() {
        return forceReencodeAudio;
    }

    public boolean isForceReencodeVideo() {
        return forceReencodeVideo;
    }

    public Codec getAudioCodec() {
        return audioCodec;
    }

    public boolean isDeletingAudio() {
        return deleteAudio;
    }

    public boolean isHighQualityEnabled() {
        return highQualityEnable;
    }

    public boolean isRetrying() {
        return isRetrying;
    }

    public boolean isMappingEnabled() {
        return enableMapping;
    }

    public int getOriginalVideoBitrate() {
        return originalVideoBitrate;
    }

    public void setGetstreaminfo(boolean getstreaminfo) {
        this.getstreaminfo = getstreaminfo;
    }

    public void setVideoCodec(Codec videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setAudioCodec(Codec audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInputFilePaths(ArrayList<String> inputFilePaths) {
        this.inputFilePaths = inputFilePaths;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public void setSelectedAudiolist(ArrayList<StringSelectionModel> selectedAudiolist) {
        if (SelectedSublist == null) {
            SelectedSublist = new ArrayList<>();
        }
        this.SelectedAudiolist = selectedAudiolist;
    }

    public void setSelectedSublist(ArrayList<StringSelectionModel> selectedSublist) {
        this.SelectedSublist = selectedSublist;
    }

    public void setCommandExtra(String commandExtra) {
        this.commandExtra = commandExtra;
    }

    public void setSubTitleencodeType(StreamOperationType subTitleencodeType) {
        this.subTitleencodeType = subTitleencodeType;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public void setConversionPreset(String conversionPreset) {
        this.conversionPreset = conversionPreset;
    }

    /**
     * Stores the value as text and then, unless a bitrate was chosen, sets bitrate to original ×
     * audio percentage ÷ 100, cut toward zero. For example 128 at 75 gives "96" and 130 at 33
     * gives "42". A chosen bitrate other than "original" is kept.
     */
    public void setOriginalAudioBitrate(int originalAudioBitrate) {
        this.originalAudioBitrate = String.valueOf(originalAudioBitrate);
        // Dividing by 100.0 keeps the fraction until the final int cast; integer division would
        // make 75/100 zero and every result "0".
        if (bitrate == null || bitrate.equals(MetaData.ORIGINAL_BITRATE))
            setBitrate(String.valueOf((int) (Integer.parseInt(this.originalAudioBitrate) * (getAudioBitratePercentage() / 100.0))));

    }

    /**
     * Records the source scale. Then, only when no scale was chosen (null or "Original", any
     * case), copies it into videoScale, first lowering an odd integer by one so the copy is even:
     * "721" gives "720" and "720" stays.
     */
    public void setOriginalScale(String originalScale) {
        // Assigned before rounding, so the field keeps the unrounded text while only videoScale
        // gets the even value.
        this.originalScale = originalScale;
        if (getVideoScale() == null || getVideoScale().equalsIgnoreCase("Original")) {
            try {
                int value = Integer.parseInt(originalScale);
                // For odd negatives the remainder is -1, so they also drop by one, -3 becoming -4.
                if (value % 2 != 0) {
                    value--;
                    originalScale = String.valueOf(value);
                }
            } catch (Exception ignored) {
            }
            this.setVideoScale(originalScale);
        }
    }

    public void setOriginalVideoBitrate(int originalVideoBitrate) {
        this.originalVideoBitrate = originalVideoBitrate;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public void setSplitDuration(int splitDuration) {
        this.splitDuration = splitDuration;
    }


    public void setEncodingType(EncodingType encodingType) {
        this.encodingType = encodingType;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setProcessingState(ProcessingState.State processingState) {
        this.processingState = processingState;
    }

    public void setFileInfoMsg(String fileInfoMsg) {
        this.fileInfoMsg = fileInfoMsg;
    }

    public void setVideoScale(String videoScale) {
        this.videoScale = videoScale;
    }

    public void setProcessorType(ProcessorsFactory.ProcessorType processorType) {
        this.processorType = processorType;
    }

    public void setoVideoBitratePercentage(int oVideoBitratePercentage) {
        this.oVideoBitratePercentage = oVideoBitratePercentage;
    }

    public void setDeleteAudio(boolean deleteAudio) {
        this.deleteAudio = deleteAudio;
    }

    public void setHighQualityEnable(boolean highQualityEnable) {
        this.highQualityEnable = highQualityEnable;
    }

    public void setForceReencodeVideo(boolean forceReencodeVideo) {
        this.forceReencodeVideo = forceReencodeVideo;
    }

    public void setForceReencodeAudio(boolean forceReencodeAudio) {
        this.forceReencodeAudio = forceReencodeAudio;
    }

    public void setNeedAvParser(boolean needAvParser) {
        this.needAvParser = needAvParser;
    }

    public void setRetrying(boolean retrying) {
        this.isRetrying = retrying;
    }

    public void setEnableMapping(boolean enableMapping) {
        this.enableMapping = enableMapping;
    }

    public void setVideoCodecName(String videoCodecName) {
        this.videoCodecName = videoCodecName;
    }

    public void setFastMode(boolean fastMode) {
        isFastMode = fastMode;
    }

    public void setVideoCodecSubscript(String videoCodecSubscript) {
        this.videoCodecSubscript = videoCodecSubscript;
    }

    public void setAudioCodecName(String audioCodecName) {
        this.audioCodecName = audioCodecName;
    }

    public void setAudioCodecSubscript(String audioCodecSubscript) {
        this.audioCodecSubscript = audioCodecSubscript;
    }

    public void setVideoBitrateInfo(String videoBitrateInfo) {
        this.videoBitrateInfo = videoBitrateInfo;
    }

    /**
     * The mode shared by the audio and subtitle settings here and by each StringSelectionModel
     * entry; this class only stores and returns the values.
     */
    public enum StreamOperationType {
        DEFAULT_STREAM,
        ADDALL_STREAM,
        MAPPING_STREAM,
        NO_STREAM
    }

    @Override
    public String toString() {
        // Always prints the output format and location; encoding, bitrate and quality appear only
        // when non-null. For example, with a null encodingType and quality, bitrate "128" and
        // output "/o/a.mp3", the result is "Output Format: mp3\nBitrate: 128\nOutput Loc:
        // /o/a.mp3\n".
        StringBuilder builder = new StringBuilder();
        builder.append(getFormattedString("Output Format", getOutputFormat()));
        if (encodingType != null) {
            builder.append(getFormattedString("Encoding", getEncodingType().name()));
        }
        if (bitrate != null) {
            builder.append(getFormattedString("Bitrate", getBitrate()));
        }
        if (quality != null) {
            builder.append(getFormattedString("Quality", getQuality()));
        }
        builder.append(getFormattedString("Output Loc", getOutputFilePath()));
        return builder.toString();
    }
}
