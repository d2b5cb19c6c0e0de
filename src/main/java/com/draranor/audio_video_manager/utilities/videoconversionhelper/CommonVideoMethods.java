/*
 * Decides, from ffmpeg-style stream description text, whether an audio or video stream can be
 * copied into a target container or has to be re-encoded, and builds pieces of the ffmpeg command
 * line: stream maps, the subtitle codec, video codec options and a padding filter. The copy checks
 * look up the codec names listed per format in ConstantsValues in the stream text through
 * containsAnyCodec. They then refuse the copy on mjpeg, renamed streams, rotation, padding or a
 * low sample rate. resolveAudioCodec and resolveVideoCodec turn the RECOMMENDED and FAST choices
 * into concrete codecs. setPaddingFilter writes the static videoFilter that buildVideoCodecOptions
 * later appends, so it has to run first for the current input, and every instance shares that
 * value.
 */
package com.draranor.audio_video_manager.utilities.videoconversionhelper;

import com.arthenica.mobileffmpeg.util.Pair;
import com.google.android.gms.common.util.ArrayUtils;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StringSelectionModel;
import com.draranor.audio_video_manager.processorFactory.SharedMethods;

import java.util.ArrayList;
import java.util.Locale;

public class CommonVideoMethods extends ConstantsValues {
    /**
     * Scales outSize by the resolution ratio target/original and by percentage/100, then rounds
     * up. The ratio is clamped to at most 1 and is used only when isRatioReduced is true. Example:
     * outSize 1000, original "1080", target "720" and percentage 50 give 1000 × 0.667 × 0.5 =
     * 333.3, returned as 334. The size strings are parsed only when isRatioReduced is true, and a
     * non-numeric one then throws NumberFormatException. An original of "0" with a positive target
     * gives an infinite ratio, which the clamp turns into 1.
     */
    protected int getEstimatedOutputSize(String originalSize, String targetSize, int outSize, int percentage, boolean isRatioReduced) {
        int estimatedSize = (int) Math.ceil(
                    outSize * (
                            isRatioReduced ? (Math.min(1.0,
                                    (double) Integer.parseInt(targetSize.trim()) /
                                            Integer.parseInt(originalSize.trim()))) : 1.0) *
                            (((double) percentage) / 100.0)
            );
        return estimatedSize;
    }

    /**
     * True only for AVI output whose input codec text contains h264 as a separate word. Any
     * exception, such as a null inFormat reaching toLowerCase, yields false.
     */
    protected boolean isAviH264Compatible(FileFormat outFormat, String inFormat) {
        try {
            return outFormat == FileFormat.AVI && containsAnyCodec(new String[]{"h264"}, inFormat);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the shared videoFilter from the first WIDTHxHEIGHT token after "Video: ", with commas
     * turned into spaces before splitting on single spaces. If either side is odd, each side grows
     * by 3 when odd and by 2 when even, so 1279x720 becomes 1282x722 and both sides end up even.
     * If both are already even, the filter is cleared. Text without "Video:" leaves videoFilter as
     * it was, and any parsing failure clears it.
     */
    protected void setPaddingFilter(String videoStreamInfo) {
        try {
            if (videoStreamInfo.contains("Video:")) {
                int startIndex = videoStreamInfo.indexOf("Video: ") + "Video: ".length();
                String videoCodecInfo = videoStreamInfo.substring(startIndex).replaceAll(",", " ");
                String[] videoCodecInfoPart = videoCodecInfo.split(" ");
                for (int i = 0; i < videoCodecInfoPart.length; ++i) {
                    if (videoCodecInfoPart[i].matches("\\d+x\\d+")) {
                        String[] resArr = videoCodecInfoPart[i].split("x");
                        int modWidth = Integer.parseInt(resArr[0]);
                        int modHeight = Integer.parseInt(resArr[1]);
                        boolean isModulusFoundWidth = (modWidth % 2 == 0);
                        boolean isModulusFoundHeight = (modHeight % 2 == 0);
                        if (!isModulusFoundHeight || !isModulusFoundWidth) {
                            modWidth = isModulusFoundWidth ? modWidth + 2 : modWidth + 3;
                            modHeight = isModulusFoundHeight ? modHeight + 2 : modHeight + 3;
                            videoFilter = String.format(Locale.US, " -vf pad='width=%s:height=%s'", modWidth, modHeight);
                            return;
                        } else {
                            videoFilter = "";
                            return;
                        }
                    }
                }
                // With no size token, an ffmpeg expression rounds each side up to even and adds 2.
                // For a width of 1279, ceil(1279/2) is 640 and (640+1)*2 gives 1282, the same as
                // the explicit case above.
                videoFilter = " -vf pad='width=(ceil(iw/2)+1)*2:height=(ceil(ih/2)+1)*2'";
            }
        } catch (Exception e) {
            videoFilter = "";
        }
    }

    /**
     * For video files(output), if the audio stream can be encoded with copy than that can be done.
     * For audio files(output), if the audio stream can be encoded with copy than that can be done.
     * Some of the audio streams can't be inserted to mp4 container with just copying buffer
     * So before copying them, good to check if the copy can be done
     *
     * @param audioCodecInfo     if a input audio stream, empty otherwise.
     * @param newFormat          format of the output audio if the operation is conversion or compression.
     * @param oldStreamFName     in case of modification new filename
     * @param streamNewFileNames in case of modification new filename
     * @return boolean value indicating can copy is possible of not
     */
    public boolean checkIfCanCopyAudioStream(ArrayList<StringSelectionModel> streamNewFileNames, String audioCodecInfo, FileFormat newFormat, String oldStreamFName, String newStreamFName) {
        String inCodec = "";
        try {
            // The codec text is the part between "Audio:" and the next newline. Without a newline
            // after it, substring throws and inCodec stays empty, and an empty string matches no
            // codec, so the copy is refused.
            inCodec = audioCodecInfo.substring(audioCodecInfo.indexOf("Audio:") + 6, audioCodecInfo.indexOf('\n', audioCodecInfo.indexOf("Audio:")));
        } catch (Exception e) {
        }
        // getAudioCodecsRequiredFor returns null for formats it does not list, and
        // containsAnyCodec treats that as no match.
        boolean canCopy = containsAnyCodec(getAudioCodecsRequiredFor(newFormat), inCodec);
        if (inCodec.toLowerCase().contains("mjpeg")) {
            canCopy = false;
        }
        // When both names are given, a copy is kept only if they are exactly equal. The comparison
        // is case-sensitive here, unlike in the video check.
        if (oldStreamFName != null && newStreamFName != null) {
            if (canCopy && oldStreamFName.contentEquals(newStreamFName))
                canCopy = true;
            else
                canCopy = false;
        }

        // MP4 also needs a sample rate of at least 16000 Hz, or one that cannot be read. The
        // non-short-circuit & means the rate is always parsed for MP4.
        if (newFormat == FileFormat.MP4) {
            canCopy = canCopy & isSampleRateSupported(audioCodecInfo);
        }

        // Every checked entry that carries a codec must name one of the format's codecs exactly,
        // after trimming and lowercasing. Here it is list membership, not a word search, and one
        // mismatch is enough to refuse the copy.
        if (canCopy && streamNewFileNames != null) {
            for (StringSelectionModel selectionModel : streamNewFileNames) {
                if (canCopy && selectionModel.isChecked() && selectionModel.getCodec() != null &&
                        !ArrayUtils.contains(getAudioCodecsRequiredFor(newFormat), selectionModel.getCodec().trim().toLowerCase())) {
                    canCopy = false;
                }
            }
        }
        return canCopy;
    }

    /**
     * For video files(output), if the video stream can be encoded with copy than that can be done.
     * Some of the audio streams can't be inserted to mp4 container with just copying buffer
     * So before copying them, good to check if the copy can be done
     *
     * @param videoCodecInfo name of the video codec. Empty in case of audio.
     * @param newFormat      value of the new format of the media file
     * @return boolean value indicating can copy is possible of not
     */
    public boolean checkIfCanCopyVideoStream(String videoCodecInfo, FileFormat newFormat, int rotationValue, boolean addPaddingFilter, String oldStreamFName, String newStreamFName) {
        // A copy needs no rotation, a codec listed for the target format and no padding. Because &
        // does not short-circuit, containsAnyCodec always runs, so videoCodecInfo must not be
        // null; it is also lowercased below.
        boolean canCopy = rotationValue == 0 &
                containsAnyCodec(getVideoCodecsRequiredFor(newFormat), videoCodecInfo) & !addPaddingFilter;
        if (oldStreamFName != null && newStreamFName != null) {
            if (canCopy && oldStreamFName.equalsIgnoreCase(newStreamFName)) {
                canCopy = true;
            } else {
                canCopy = false;
            }
        }

        if (videoCodecInfo.toLowerCase().contains("mjpeg")) {
            canCopy = false;
        }

        // For TS and MTS the first name from the TS/MTS list found in the text decides the input
        // codec. If that maps to Codec.mpeg4, the stream is always re-encoded.
        if (newFormat == FileFormat.MTS || newFormat == FileFormat.TS) {
            Codec inputCodec = getInputVideoCodec(videoCodecInfo, newFormat);

            if (inputCodec == Codec.mpeg4) {
                canCopy = false;
            }
        }
        return canCopy;
    }

    /**
     * Returns the concrete audio codec and whether the stream is still copied. RECOMMENDED always
     * re-encodes with the format's best codec. FAST keeps a possible copy and returns FAST itself;
     * otherwise it falls back to the best codec. An explicit codec keeps a copy only if it equals
     * defaultAudioCodec, and any re-encode of input that needs the AV parser is forced to aac.
     * Example: codec mp3, default aac and copy true give (mp3, false), and with getNeedAvParser
     * true that becomes (aac, false).
     */
    protected Pair<Codec, Boolean> resolveAudioCodec(ProcessingInfo processingInfo, Codec outAudioCodec, FileFormat outFormat, boolean audioStreamOperationWithCopy, Codec defaultAudioCodec) {
        if (outAudioCodec == Codec.RECOMMENDED) {
            outAudioCodec = getBestAudioCodecFor(outFormat);
            audioStreamOperationWithCopy = false;
        } else if (outAudioCodec == Codec.FAST && !audioStreamOperationWithCopy) {
            outAudioCodec = getBestAudioCodecFor(outFormat);
        }

        if ((audioStreamOperationWithCopy && outAudioCodec != Codec.FAST) &&
                outAudioCodec != defaultAudioCodec) {
            audioStreamOperationWithCopy = false;
        }

        if (!audioStreamOperationWithCopy && processingInfo.getNeedAvParser()) {
            outAudioCodec = Codec.aac;
        }

        return new Pair<>(outAudioCodec, audioStreamOperationWithCopy);
    }

    /**
     * Handles RECOMMENDED and FAST as the audio version does, except that a FAST fallback also
     * sets the video quality of videoProcessingInfo to 4. An explicit codec never cancels the copy
     * here.
     */
    protected Pair<Codec, Boolean> resolveVideoCodec(ProcessingInfo videoProcessingInfo, FileFormat outFormat, Codec outVideoCodec, boolean videoStreamOperationWithCopy, Codec defaultVideoCodec) {
        if (outVideoCodec == Codec.RECOMMENDED) {
            outVideoCodec = getBestVideoCodecFor(outFormat);
            videoStreamOperationWithCopy = false;
        } else if (outVideoCodec == Codec.FAST && !videoStreamOperationWithCopy) {
            outVideoCodec = getBestVideoCodecFor(outFormat);
            videoProcessingInfo.setVideoQuality(4);
        }

        return new Pair<>(outVideoCodec, videoStreamOperationWithCopy);
    }

    /**
     * Checks whether one of the given codec names occurs in the codec info as a separate word.
     * The first occurrence found decides the result.
     */
    protected boolean containsAnyCodec(String[] codecs, String codecInfo) {
        // codecInfo is lowercased but the codec names are not, so they must already be lowercase;
        // a null codecInfo throws.
        String lowerCodecInfo = codecInfo.toLowerCase();
        boolean found = false;
        if (codecs != null) {
            for (String codec : codecs) {
                // An "any" entry accepts every text, but only when it is reached before a codec
                // that occurs in the text.
                if (codec.equals("any")) {
                    return true;
                }
                // The first codec found at all returns its verdict at once, so later codecs are
                // never tried. Example: for {"ac3", "aac"} and the text "eac3 aac", ac3 is found
                // inside eac3, the letter e before it fails, and the result is false although aac
                // appears. Digits and punctuation count as boundaries, so "h264," matches h264.
                if (lowerCodecInfo.contains(codec)) {
                    int index = lowerCodecInfo.indexOf(codec);
                    int beforeIndex = index - 1;
                    // A match at index 0 or at the very end has a space standing in for the
                    // missing neighbour.
                    try {
                        char before = beforeIndex >= 0 ? lowerCodecInfo.charAt(beforeIndex) : ' ';
                        int afterIndex = index + codec.length();
                        char after = afterIndex < lowerCodecInfo.length() ? lowerCodecInfo.charAt(afterIndex) : ' ';
                        if (!Character.isLetter(before) && !Character.isLetter(after)) {
                            found = true;
                        }
                        return found;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }

    public String getUnsupportedCodecForReencode() {
        return "mp1 speex amr_nb amr_wb wma" +
                " pcm" +
                " h266 h261 h262 h263 hevc h265 av1 wmv vp6 vp6f";
    }

    /**
     * Returns the first codec from inFormat's list that occurs in the text as a plain,
     * case-sensitive substring, mapped through SharedMethods. It returns null if the format is
     * unlisted, the text is null or nothing matches. There is no word check, so MKV text naming
     * eac3 already matches ac3, and list order decides between several matches.
     */
    public Codec getInputAudioCodec(String audioCodecInfo, FileFormat inFormat) {
        String[] inCodecsForTheFormat = getAudioCodecsRequiredFor(inFormat);
        Codec foundAudioCodec = null;
        if (inCodecsForTheFormat != null && audioCodecInfo != null) {
            for (String codec : inCodecsForTheFormat) {
                if (audioCodecInfo.contains(codec)) {
                    foundAudioCodec = SharedMethods.getAudioCodecFromString(codec);
                    break;
                }
            }
        }
        return foundAudioCodec;
    }


    /**
     * Same lookup over the video list. checkIfCanCopyVideoStream passes the output format here, so
     * the TS/MTS list is the one searched.
     */
    public Codec getInputVideoCodec(String videoCodecInfo, FileFormat inFormat) {
        String[] inCodecsForTheFormat = getVideoCodecsRequiredFor(inFormat);
        Codec foundVideoCodec = null;
        if (inCodecsForTheFormat != null && videoCodecInfo != null) {
            for (String codec : inCodecsForTheFormat) {
                if (videoCodecInfo.contains(codec)) {
                    foundVideoCodec = SharedMethods.getVideoCodecFromString(codec);
                    break;
                }
            }
        }
        return foundVideoCodec;
    }

    /**
     * The audio stream is copied only if encoding is not forced and the copy is possible.
     */
    protected boolean canCopyAudioIfNotForced(boolean forceEncode, ArrayList<StringSelectionModel> streamFileNames, String audioStreamInfo, FileFormat newFormat,
                                              String audioStreamNewFileName,
                                              String oldFileName
    ) {
        // The copy check runs even when encoding is forced. Only the equality of the two names
        // matters inside it, so the order they are passed in does not change the result.
        boolean canCopy = checkIfCanCopyAudioStream(streamFileNames, audioStreamInfo, newFormat, audioStreamNewFileName, oldFileName);
        return !forceEncode && canCopy;
    }

    protected boolean canCopyVideoFast(boolean isSpeedModifiedWithMap, String videoCodecInfo, FileFormat outFormat, int km, boolean isPaddingFilter,
                                       String videoStreamFileName, String oldFileName, Codec outVideoCodec) {
        // km is passed as the rotation value, so any nonzero value prevents the copy. A copy also
        // needs the FAST codec choice and no speed change by map.
        boolean canCopy = checkIfCanCopyVideoStream(videoCodecInfo, outFormat, km, isPaddingFilter, videoStreamFileName, oldFileName)
                && outVideoCodec == Codec.FAST;
        return !isSpeedModifiedWithMap && canCopy;
    }

    protected boolean isSampleRateSupported(String audioCodecInfo) {
        int sampleRate = parseSampleRate(audioCodecInfo);

        // An unreadable rate (-1) counts as supported; otherwise 16000 Hz is the floor, so 8000 Hz
        // fails and 44100 Hz passes.
        return sampleRate == -1 || sampleRate >= 16000;
    }

    public boolean isMultipleSupported(String extension) {
        // Matching is case-insensitive after trimming. "3GP" is renamed to "GP3" to match the list
        // entry, "original" is always accepted, and a null extension throws.
        extension = extension.trim();
        if (extension.equalsIgnoreCase("3GP")) {
            extension = "GP3";
        } else if (extension.equalsIgnoreCase("original")) {
            return true;
        }
        for (String ext : multiSupportedFormats) {
            if (ext.equalsIgnoreCase(extension))
                return true;
        }
        return false;
    }


    protected Pair<String, Boolean> getAudioStreamMapping(ProcessingInfo.StreamOperationType audioStreamOperationType, ArrayList<StringSelectionModel> audioStreamFileNames, boolean add) {
        // Starts by mapping every audio stream optionally, where ? lets ffmpeg skip a missing
        // stream. DEFAULT_STREAM keeps only the first stream, NO_STREAM drops audio, and any other
        // type starts from an empty string.
        String mapvalue = " -map 0:a?";

        switch (audioStreamOperationType) {
            case MAPPING_STREAM:
                break;
            case ADDALL_STREAM:
                add = true;
                break;
            case DEFAULT_STREAM:
                mapvalue = " -map 0:a:0?";
                break;
            case NO_STREAM:
                mapvalue = " -an";
                break;
            default:
                mapvalue = "";
                break;
        }
        // Each unchecked entry is excluded with a negative map on its name, and any checked entry
        // after the first sets add. add is never cleared here, so a true passed in comes back
        // true. Example: MAPPING_STREAM with entries [checked, unchecked named 0:a:1, checked]
        // gives " -map 0:a? -map -0:a:1" and add true.
        if (audioStreamFileNames != null) {
            for (int i = 0; i < audioStreamFileNames.size(); i++) {
                StringSelectionModel selectionModel = audioStreamFileNames.get(i);
                if (!selectionModel.isChecked()) {
                    mapvalue += " -map -" + selectionModel.getName();
                } else if (selectionModel.isChecked() && i > 0) {
                    add = true;
                }
            }
        }


        return new Pair<>(mapvalue, add);
    }

    protected Pair<String, Boolean> getSubtitleStreamMapping(ProcessingInfo.StreamOperationType subtitleStreamOperationType, ArrayList<StringSelectionModel> subtitleStreamFileNames, boolean add) {
        String mapvalue = " -map 0:s?";


        // Unlike audio, DEFAULT_STREAM sets add and NO_STREAM clears it, though a later checked
        // entry with a supported codec sets it again.
        switch (subtitleStreamOperationType) {
            case MAPPING_STREAM:
                break;
            case ADDALL_STREAM:
                add = true;
                break;
            case DEFAULT_STREAM:
                mapvalue = " -map 0:s:0?";
                add = true;
                break;
            case NO_STREAM:
                add = false;
                mapvalue = " -sn";
                break;
            default:
                mapvalue = "";
        }

        // An entry is kept only if it is checked and its codec is in supportedSubtitleCodecs,
        // compared exactly without trimming or lowercasing. Every other entry, checked or not, is
        // excluded with a negative map on its name.
        if (subtitleStreamFileNames != null) {
            for (StringSelectionModel selectionModel : subtitleStreamFileNames) {
                if (selectionModel.isChecked() && ArrayUtils.contains(supportedSubtitleCodecs, selectionModel.getCodec())) {
                    if (selectionModel.isChecked()) {
                        add = true;
                    }
                } else {
                    mapvalue += " -map -" + selectionModel.getName();
                }
            }
        }
        return new Pair<>(mapvalue, add);
    }

    protected int parseChannelCount(String streamInfo) {
        // Returns 1 for text containing mono and 2 for stereo, with mono winning if both appear.
        // Otherwise it reads a number before "channel", and returns 0 when nothing is found or the
        // number is not all digits.
        int channels = 0;
        if (streamInfo != null) {
            streamInfo = streamInfo.toLowerCase();

            if (streamInfo.contains("mono")) {
                channels = 1;
            }
            else if (streamInfo.contains("stereo")) {
                channels = 2;
            }
            else if(streamInfo.contains("channel")){
                // Starts two characters before "channel", skipping the space in "6 channels", and
                // collects characters backwards up to the previous space or the start. Example:
                // "10 channels" collects "01", which is reversed below and prefixed with 0 to give
                // "010", parsed as 10.
                int startIndex = streamInfo.indexOf("channel") - 2;
                String digit = "";
                while(startIndex >= 0 && streamInfo.charAt(startIndex) != ' '){
                    digit += streamInfo.charAt(startIndex);
                    startIndex--;
                }

                if(digit.matches("[0-9]+")){
                    String channel = "0";
//                    Reverse the digit
                    for(int i = digit.length() - 1; i >= 0; i--){
                        channel += digit.charAt(i);
                    }
                    channels = Integer.parseInt(channel);

                }
            }

        }

        return channels;
    }

    /**
     * Get the audio sample rate from the stream information of the audio file.
     * @param streamInfo stream info of the audio
     * @return sample rate of the audio file. -1 otherwise.
     */
    protected int parseSampleRate(String streamInfo){
        try {
            if (streamInfo.contains("Audio:")) {
                // The text after "Audio: " is split on commas, and the first part ending exactly
                // in "Hz" is parsed, so " 44100 Hz" gives 44100. A part with anything after Hz,
                // such as a newline, is not matched. Null input or a non-numeric rate is caught
                // and yields -1.
                int startIndex = streamInfo.indexOf("Audio: ") + "Audio: ".length();

                String audioCodecInfo = streamInfo.substring(startIndex);
                String[] audioCodecInfoPart = audioCodecInfo.split(",");

                for (int i = 0; i < audioCodecInfoPart.length; ++i) {
                    if (audioCodecInfoPart[i].endsWith("Hz")) {
                        return Integer.parseInt(audioCodecInfoPart[i].replace("Hz",  "").trim());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    protected String getSubtitleCodecOption(FileFormat outFormat) {
        if (outFormat == null)
            return "";
        // MP4, F4V, MOV, GP3 and M4V get mov_text; every other format, listed or not, gets srt.
        switch (outFormat) {
            case MP4:
            case F4V:
            case MOV:
            case GP3:
            case M4V:
                return " -scodec mov_text";
            case VOB:
            case AVI:
            case FLV:
            case MKV:
            case TS:
            case MTS:
            case WEBM:
            case MPG:
            case MPEG:
            default:
                return " -scodec srt";
        }
    }

    protected String buildVideoCodecOptions(Codec outVideoCodec, boolean needNotCopy, String speed, boolean needScale, String scaleH,
                                            int maxvalue, boolean isFixedHeight, int qscale) {
        // With needNotCopy the result is always libx264 at CRF 25, and the codec, bitrate, speed
        // and qscale arguments are ignored. A scale to the requested height replaces videoFilter
        // in both branches, so the padding filter is dropped when scaling; width -2 keeps the
        // aspect ratio with an even width.
        if (needNotCopy) {
            return "libx264 -crf 25" + (needScale ? (" -vf scale=-2:" + scaleH) : (videoFilter));
        } else {
            // Starts with the codec's string form. h264 adds baseline profile flags and a preset
            // when speed is set. A fixed height adds a bitrate of maxvalue kbit/s when it is
            // positive; without a fixed height, non-h264 codecs get qscale. Example: h264 with a
            // fixed height, maxvalue 1500, speed "fast", no scale and an empty videoFilter yields
            // the codec string followed by " -profile:v baseline -level 3.0 -pix_fmt yuv420p
            // -color_range 2 -b:v 1500k -preset fast".
            return outVideoCodec + ((outVideoCodec == Codec.h264) ? " -profile:v baseline -level 3.0 -pix_fmt yuv420p -color_range 2" : "")
                    + (isFixedHeight ? (maxvalue > 0 ? (String.format(Locale.US, " -b:v %dk", maxvalue)) : "") : ((outVideoCodec != Codec.h264) ? (" -qscale:v " + qscale) : ""))
                    + (outVideoCodec == Codec.h264 && speed != null ? (" -preset " + speed) : "")
                    + (needScale ? (" -vf scale=-2:" + scaleH) : (videoFilter));
        }
    }

}
