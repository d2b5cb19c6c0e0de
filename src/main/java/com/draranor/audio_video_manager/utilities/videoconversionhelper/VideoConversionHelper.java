/*
 * Builds the ffmpeg option string for converting a video file from the media info text and the
 * user's choices held in a ProcessingInfo. getCodecs pulls the "Video:" and "Audio:" lines out of
 * that text and decides whether each stream can be copied or must be re-encoded. It also works out
 * scale, bitrate and channel settings and passes them to generateProcessingCommand, which writes
 * container-specific video and audio options. getCodecs then joins the two parts, puts stream
 * mappings in front for the video converter, and appends any extra user options.
 */
package com.draranor.audio_video_manager.utilities.videoconversionhelper;

import com.arthenica.mobileffmpeg.util.Pair;
import com.draranor.audio_video_manager._enum.Codec;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StringSelectionModel;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.Log;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.util.Locale;

public class VideoConversionHelper extends CommonVideoMethods {

    /**
     * Shared instance, created lazily by getInstance on its first call and handed back on every
     * later call.
     */
    private static VideoConversionHelper mInstance = null;

    public static VideoConversionHelper getInstance() {
        if (mInstance == null) {
            mInstance = new VideoConversionHelper();
        }

        return mInstance;
    }

    /**
     * Returns one option string: stream maps (only for the video converter), then video options,
     * then audio options, then any extra command text. processingInfo is written to along the way:
     * video quality, and the delete-audio flag when the audio codec is NONE.
     */
    public String getCodecs(ProcessingInfo processingInfo, FileFormat originalFormat,
                            FileFormat outputFormat, int stillReGenBitrate, boolean stillReGenVideo) {

        String message = processingInfo.getFileInfoMsg();
        String audioBitrate = processingInfo.getBitrate();
        String existingAudioBitrate = processingInfo.getOriginalAudioBitrate();
        String existingScale = processingInfo.getOriginalScale();
        String newScale = processingInfo.getVideoScale();
        int existingVideoBitrate = processingInfo.getOriginalVideoBitrate();
        int videoBitratePercentage = processingInfo.getVideoBitratePercentage();
        Codec selectedVideoCodec = processingInfo.getVideoCodec();
        Codec selectedAudioCodec = processingInfo.getAudioCodec();

        // With no video codec chosen, the recommended codec is used and video quality is set to 4,
        // which later becomes the -qscale:v value when the bitrate path is off.
        if (selectedVideoCodec == null) {
            selectedVideoCodec = Codec.RECOMMENDED;
            processingInfo.setVideoQuality(4);
        }
        if (selectedAudioCodec == null) {
            selectedAudioCodec = Codec.RECOMMENDED;
        }

        // The high-quality option always forces the bitrate/quality path, even when the caller
        // passed false.
        boolean changeVideoBasedOnBitrate = stillReGenVideo;
        if (processingInfo.isHighQualityEnabled()) {
            changeVideoBasedOnBitrate = true;
        }

        //region preprocess message string

        String text = "";
        // Keeps the text after "Video:" up to the end of that line, e.g. "Video: h264, 1280x720\n"
        // gives " h264, 1280x720". If no newline follows, indexOf returns -1, substring throws,
        // and text stays empty.
        try {
            if (message.contains("Video:"))
                text = message.substring(message.indexOf("Video:") + 6, message.indexOf("\n", message.indexOf("Video:")));

        } catch (Exception ex) {

        }
        // Called with the whole info text, not just the video line, before any codec decision is
        // made.
        setPaddingFilter(message);
        //endregion

        boolean fastCopyVideo = canCopyVideoFast(processingInfo.isForceReencodeVideo(), text, outputFormat, stillReGenBitrate, changeVideoBasedOnBitrate, existingScale, newScale, selectedVideoCodec);

        // The input's own video codec; its name becomes the -vcodec value whenever the video is
        // copied.
        Codec selectedMapCodec = getInputVideoCodec(text, outputFormat);

        // Can replace the chosen codec and also turn fast copy on or off, so both values are read
        // back from the pair.
        Pair<Codec, Boolean> videoResult = resolveVideoCodec(processingInfo, outputFormat, selectedVideoCodec, fastCopyVideo, selectedMapCodec);
        selectedVideoCodec = videoResult.getFirst();
        fastCopyVideo = videoResult.getSecond();

        boolean addBitstreamFilter = isAviH264Compatible(outputFormat, message);

        // when re-encoding, limit the output to the maximum supported resolution
        if (!fastCopyVideo && newScale != null && Integer.parseInt(newScale) > MetaData.MAX_RESOLUTION) {
            newScale = String.valueOf(MetaData.MAX_RESOLUTION);
        }

        // A missing original or new scale never counts as a change, so no scale filter is added. A
        // different new scale turns on the bitrate path on the next line.
        boolean changeVideo = (existingScale != null && newScale != null && !existingScale.equalsIgnoreCase(newScale));
        // Set only when both bitrates are known and differ as text, e.g. "128" against "192"; a
        // missing value never adds -b:a.
        boolean changeAudio = (existingAudioBitrate != null && audioBitrate != null && !existingAudioBitrate.equalsIgnoreCase(audioBitrate));
        changeVideoBasedOnBitrate = changeVideoBasedOnBitrate || changeVideo;
        // The estimate only shows up in the output as -b:v, and only on the WEBM and VOB paths,
        // when it is above zero.
        int videoBitrate = getEstimatedOutputSize(existingScale, newScale, existingVideoBitrate, videoBitratePercentage, changeVideo);

        // text is reused for the audio line, so everything after this point that reads text (input
        // audio codec, channel count) sees audio data only.
        text = "";
        try {
            if (message.contains("Audio:"))
                text = message.substring(message.indexOf("Audio:") + 6, message.indexOf("\n", message.indexOf("Audio:")));
        } catch (Exception ex) {
        }

        // NONE means no audio track is wanted, so the audio is marked for removal instead of being
        // given a codec.
        if (selectedAudioCodec == Codec.NONE) {
            processingInfo.setDeleteAudio(true);
        }

        boolean isForceReencodeAudio = processingInfo.isForceReencodeAudio();
        // Another name for the same object, not a copy.
        ProcessingInfo conversionInfo = processingInfo;
        boolean isAudioExtractable = canCopyAudioIfNotForced(isForceReencodeAudio, conversionInfo.getSelectedAudiolist(), message, outputFormat,
                existingAudioBitrate, audioBitrate);

        // The Boolean in the result is passed on as reEncodeAudio; when it is true, the builder
        // writes "copy" for the audio codec.
        Pair<Codec, Boolean> audioCodecResult = resolveAudioCodec(processingInfo, selectedAudioCodec, outputFormat, isAudioExtractable, getInputAudioCodec(text, outputFormat));
        selectedAudioCodec = audioCodecResult.getFirst();
        boolean reEncodeAudio = audioCodecResult.getSecond();

        String videoCodec, audioCodec;
        String subtitleCodecSetting = getSubtitleCodecOption(outputFormat);

        // Each mapping helper returns its -map text and a flag telling whether that text should be
        // used.
        Pair<String, Boolean> audioMapResult = getAudioStreamMapping(processingInfo.getAudioencodeType(), processingInfo.getSelectedAudiolist(), false);
        String audioStreamMapSettings = audioMapResult.getFirst();
        boolean audioMapSetting = audioMapResult.getSecond();
        Pair<String, Boolean> subtitleMapResult = getSubtitleStreamMapping(processingInfo.getSubTitleencodeType(), processingInfo.getSelectedSublist(), false);
        String subtitleStreamMapSettings = subtitleMapResult.getFirst();
        boolean subtitleMapSetting = subtitleMapResult.getSecond();

        // When copying, an unknown input codec gives an empty name, so the option ends in "
        // -vcodec copy" for most containers.
        videoCodec = fastCopyVideo ? (selectedMapCodec != null ? selectedMapCodec.toString() : "") : selectedVideoCodec.toString();
        audioCodec = selectedAudioCodec.toString();

        if (reEncodeAudio && (processingInfo.getSelectedAudiolist() != null && processingInfo.getSelectedAudiolist().size() >= 1)) {
            ((StringSelectionModel) processingInfo.getSelectedAudiolist().get(0)).getCodec();
        }
        // Read from the audio line; more than two channels usually adds " -ac 2" to downmix to
        // stereo.
        int channels = parseChannelCount(text);

        // An mp2 target never gets a -b:a option, even when the bitrate changed. The last argument
        // is the subtitle mapping flag, which decides whether the subtitle codec option is
        // written.
        String[] commands = generateProcessingCommand(processingInfo, subtitleCodecSetting, fastCopyVideo, reEncodeAudio, originalFormat, outputFormat, selectedAudioCodec == Codec.mp2 ? false : changeAudio, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, addBitstreamFilter, selectedVideoCodec, selectedAudioCodec, channels, message, subtitleMapSetting);
        // Video options always come before audio options.
        String command = commands[0] + commands[1];
        Log.d("COMMON_METHODS"," type "+processingInfo.getProcessorType());
        if (processingInfo.getProcessorType() != null
                && processingInfo.getProcessorType() == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            // The "?" in "0:v:0?" lets ffmpeg go on when the input has no video stream. Audio maps
            // are always added here, but subtitle maps only when their own flag is set.
            if (audioMapSetting || subtitleMapSetting) {
                command = " -map 0:v:0?" + audioStreamMapSettings + (subtitleMapSetting ? subtitleStreamMapSettings : "") + command;
            }
        }

        // Extra user options go last so they can override the generated ones, with a trailing
        // space as a separator.
        if (processingInfo.getCommandExtra() != null) {
            command += processingInfo.getCommandExtra() + " ";
        }

        return command;

    }

    // returns the video options followed by the audio options
    public String[] generateProcessingCommand(ProcessingInfo processingInfo, String subtitleCodecSetting, boolean fastCopyVideo, boolean reEncodeAudio, FileFormat originalFormat, FileFormat outputFormat, boolean changeAudio, boolean changeVideo, String newScale, int videoBitrate, boolean changeVideoBasedOnBitrate, boolean addBitstreamFilter, Codec selectedVideoCodec, Codec selectedAudioCodec, int channels, String text, boolean audioMapSetting) {
        // Without both formats nothing is built: the caller gets " " plus an empty string, so
        // getCodecs returns just " " plus any extra options.
        if (originalFormat == null || outputFormat == null) {
            String command[] = {" ", ""};
            return command;
        }
        String videoCommand = "";
        String command = "";
        boolean useQuality = processingInfo.isHighQualityEnabled();
        String audioBitrate = processingInfo.getBitrate();
        String qualityCompressedScale = processingInfo.getConversionPreset();
        int videoBitrateQuality = processingInfo.getVideoQuality();
        boolean deleteAudio = processingInfo.isDeletingAudio();


        // Each case fills videoCommand and command, the audio part. A deleted audio track always
        // becomes " -an", and every audio part ends with a space so the pieces can be joined.
        switch (outputFormat) {
            case MP4:
            case F4V:
                // The -f value is the lower-cased format name, e.g. MP4 gives " -f mp4".
                videoCommand = " -f " + outputFormat.toString().toLowerCase() +
                        " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // When encoding, "-ar 48000" is added unless the codec is aac or
                // isSampleRateSupported accepts the full info text. E.g. a six-channel source with
                // bitrate "128" changed gives the codec name followed by " -ac 2 -b:a 128k".
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" :
                                selectedAudioCodec + (channels > 2 ? " -ac 2" : "")
                                        + (selectedAudioCodec == Codec.aac || isSampleRateSupported(text) ? "" : " -ar 48000")

                        ) + (changeAudio ? " -b:a " + audioBitrate + "k" : "")) : " -an") + (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;
            case MKV:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // MKV downmixes vorbis at all times and opus never. Vorbis and opus both get
                // "-strict -2". The bitrate is added only when encoding.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec +
                                ((channels > 2 && selectedAudioCodec != Codec.opus) || selectedAudioCodec == Codec.vorbis ?
                                        " -ac 2" : "") + ((selectedAudioCodec == Codec.vorbis || selectedAudioCodec == Codec.opus) ?
                                " -strict -2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") +
                        (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;

            case TS:
            case MTS:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // Transport streams force a 48 kHz sample rate whenever audio is re-encoded; "-ar"
                // comes after any bitrate option.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : "") + " -ar 48000")) : " -an") + " ";
                break;
            case WEBM:
                // Builds the video option inline. High quality gives "libvpx-vp9 -crf 25" with no
                // bitrate. Otherwise the bitrate path gives " -b:v Nk" when the estimate is
                // positive, and the quality path gives -qscale:v. Locale.US keeps the digits
                // ASCII. E.g. estimate 1500 and new scale "720" give " -b:v 1500k -vf
                // scale=-2:720". The scale or default filter is added even when copying.
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : (useQuality ? "libvpx-vp9 -crf 25" : selectedVideoCodec) + (changeVideoBasedOnBitrate && !useQuality ? ((videoBitrate > 0) ? String.format(Locale.US, " -b:v %dk", videoBitrate) : "") : (useQuality ? "" : " -qscale:v " + videoBitrateQuality)))
                        + (changeVideo ? " -vf scale=-2:" + newScale : ConstantsValues.DEFAULT_VIDEO_FILTER);
                // WEBM audio always gets "-strict -2" when encoding. Vorbis is forced to stereo
                // whenever the channel count is not exactly 2, which includes mono and an unparsed
                // count.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + " -strict -2" + ((channels != 2 && selectedAudioCodec == Codec.vorbis) ? (" -ac 2") : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + " ";
                break;
            case MOV:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;
            case M4V:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // Only ac3 is forced to 48 kHz in M4V.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (selectedAudioCodec == Codec.ac3 ? " -ar 48000" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;
            case GP3:
                // The container is given as "3gp" because the enum name cannot start with a digit.
                videoCommand = " -f 3gp -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;
            case VOB:
                // Same structure as WEBM, but high quality here means "libx264 -crf 25".
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : (useQuality ? "libx264 -crf 25" : selectedVideoCodec) + (changeVideoBasedOnBitrate && !useQuality ? ((videoBitrate > 0) ? String.format(Locale.US, " -b:v %dk", videoBitrate) : "") : (useQuality ? "" : " -qscale:v " + videoBitrateQuality)))
                        + (changeVideo ? " -vf scale=-2:" + newScale : ConstantsValues.DEFAULT_VIDEO_FILTER);
                // "-ar 48000" sits outside the copy/encode choice, so VOB output gets it even when
                // the audio is copied.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) + " -ar 48000" : " -an") + (audioMapSetting ? subtitleCodecSetting : "") + " ";
                break;
            case AVI:
                // "-bsf:v h264_mp4toannexb" is added only when copying video and the earlier AVI
                // check on the info text passed; re-encoding never adds it.
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" + (addBitstreamFilter ? " -bsf:v h264_mp4toannexb" : "") : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + ((channels > 2 && selectedAudioCodec != Codec.opus) ?
                                " -ac 2" : "") + (selectedAudioCodec == Codec.opus ? " -strict -2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + " ";
                break;
            case FLV:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // FLV sets 44.1 kHz for both copied and re-encoded audio.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : "")) + " -ar 44100") : " -an") + " ";
                break;
            case MPG:
            case MPEG:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + " ";
                break;
            case WMV:
                videoCommand = " -vcodec " + (fastCopyVideo ? "copy" : buildVideoCodecOptions(selectedVideoCodec, useQuality, qualityCompressedScale, changeVideo, newScale, videoBitrate, changeVideoBasedOnBitrate, videoBitrateQuality));
                // WMV places "-ar 48000" before the optional bitrate; only encoded audio gets
                // these options.
                command = (!deleteAudio ? (" -acodec " + (reEncodeAudio ? "copy" : selectedAudioCodec + (channels > 2 ? " -ac 2" : "") + " -ar 48000" + (changeAudio ? " -b:a " + audioBitrate + "k" : ""))) : " -an") + " ";
                break;
            default:
                Log.d("video_c", "executing here");
                // Formats with no case of their own get no -vcodec or -acodec options: only a
                // scale or default filter, plus -an when audio is removed.
                videoCommand = changeVideo ? " -vf scale=-2:" + newScale : ConstantsValues.DEFAULT_VIDEO_FILTER;
                command = (deleteAudio ? " -an" : "") + " ";
                break;
        }

        // Index 0 holds the video options and index 1 the audio options; getCodecs joins them in
        // that order.
        String results[] = {videoCommand, command};

        return results;
    }

}
