/*
 * Probes a media file by running ffmpeg with an input and no output, which makes ffmpeg print the
 * input's stream details and exit with an error, so all parsing happens in the failure callback
 * that the constructor installs. That callback keeps the raw message and feeds it to the
 * extraction helpers, which fill the fields for extension, duration, audio and subtitle stream
 * lists, resolution, audio and video bitrates and audio presence. Only then does it pass the
 * message on to the caller's handler. Callers read the results through the getters after that
 * forwarded callback; process must run first, and it also records the file size and the fallback
 * duration.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.model.StringSelectionModel;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFormatExtractor extends SharedMethods implements Processor{
    private ExecuteBinaryResponseHandler responseHandler;
    /**
     * Keys are lower-case codec names as printed after "Audio: " in the probe text; values are the
     * extensions returned by getFileFormat.
     */
    private HashMap<String, String> codecToAudioExtensionMap;
    private String fileFormat = null;
    private long fileDuration, fileSize;
    /**
     * Duration given to process; getFileDuration(String) returns it when the Duration text cannot
     * be parsed.
     */
    private long oDuration;
    private boolean containsAudio;
    private int audioBitRate;
    private String videoResolution;
    private int videoBitrate;

    /*IT CONTAINS INFORMATION ABOUT AUDIO STREAM INDEXES*/
    public ArrayList<StringSelectionModel> audioStreamindex = null;
    public ArrayList<StringSelectionModel> subStreamindex = null;
    private String infoMsg;

    /**
     * The base class gets no handler here; setResponseListener installs the parsing handler, which
     * forwards to the one passed in.
     */
    public FileFormatExtractor(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, null);
        this.responseHandler = responseHandler;
        initCodecToAudioExtensionMap();
        setResponseListener();
    }
    private void extractFileSize(String inputFilePath){
        if(isValidFile(inputFilePath)) {
            fileSize = new File(inputFilePath).length();
            IssueTracker.getInstance().addFileSize(fileSize);
        }
    }
    /**
     * Returns the first space-separated token after the first "Audio: ", so "Stream #0:1(eng):
     * Audio: aac (LC), 44100 Hz" gives "aac"; a trailing comma as in "mp3," is kept, and null
     * comes back when "Audio:" is absent.
     */
    public static String getAudioCodec(String input) {

        if (input.contains("Audio:")) {
            String audioSt = "Audio: ";
            int startIndex = input.indexOf(audioSt) + audioSt.length();
            input = input.substring(startIndex);
            String[] inputs = input.split(" ");
            return inputs[0];
        } else return null;
    }

    private String getAudioFileExtension(String info) {
        String audioCodec = getAudioCodec(info);
        if (audioCodec == null) return null;

        // Stripping the comma left on tokens like "mp3," lets the lookup find the key; a codec
        // with no entry yields a null format.
        audioCodec = audioCodec.toLowerCase().trim().replace(",", "");
        return codecToAudioExtensionMap.get(audioCodec.toLowerCase());
    }

    /**
     * Commas and newlines become spaces, then tokens are scanned while tracking whether the latest
     * header was "Audio:" or "Video:"; the token just before the first "kb/s" inside an audio
     * section is the result. For "Audio: aac (LC), 44100 Hz, stereo, fltp, 128 kb/s" that is 128;
     * with no such token the default of 128 is returned.
     */
    private int getBitrate(String input) {
        String kbSt = "kb/s";
        input = input.replaceAll(",", " ");
        input = input.replaceAll("\n", " ");
        String[] inputs = input.split(" ");
        boolean isAudio = false;
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].equals("Audio:")) {
                isAudio = true;
            } else if (inputs[i].equals("Video:")) {
                isAudio = false;
            }

            if (inputs[i].equalsIgnoreCase(kbSt) && isAudio) {
                int prevIndex = i - 1;
                return Integer.parseInt(inputs[prevIndex]);
            }
        }
        return getDefaultBitrate();
    }

    private int getDefaultBitrate() {
        return 128;
    }

    /**
     * Maps an output extension to an ffmpeg encoder name, with "aac" for anything not listed.
     */
    private String getFfmpegAudioCodecName(String audioCodec) {
        switch (audioCodec) {
            case "mp3":
                return "libmp3lame";
            case "mp2":
                return "mp2";
            case "ogg":
                return "libvorbis";
        }
        return "aac";
    }

    /**
     * Cuts from just after the first "Duration: " up to the first comma after the last "Duration:
     * ", so "Duration: 00:01:30.50, start: 0.000000" passes "00:01:30.50" to
     * Utilities.getDuration; any exception falls back to the duration given to process.
     */
    private long getFileDuration(String input) {
        //Assuming that input contains stream information
        long duration = 0;
        try {
            String durationSt = "Duration: ";
            int startIndex = input.indexOf(durationSt) + durationSt.length();
            int nextIndex = input.lastIndexOf(durationSt);
            int lastIndex = input.indexOf(',', (nextIndex + 1));
            input = input.substring(startIndex, lastIndex);
            duration = Utilities.getDuration(input);
        } catch (Exception e) {
            e.printStackTrace();
            duration = oDuration;
        }
        return duration;
    }


    /*
     * THIS METHOD WILL RETURN LIST OF STREAM INDEX THAT MEETS THE COMMON FORMAT
     * THOSE NOT MEETING THE FORMAT WILL BE NEGLECTED
     *
     * ALSO KNOWN AS NATURAL STREAM
     * */
    public static ArrayList<StringSelectionModel> getStreamIndexes(String format, String input) {

        // Group 1 is the "file:stream" pair after "Stream #", an optional bracketed id of up to 15
        // characters may follow, group 2 is the last parenthesised tag and group 3 the codec after
        // the requested type; "Stream #0:1(eng): Audio: aac (LC)" with "Audio" gives "0:1",
        // "(eng)" and "aac". The format is inserted as regex text.
        String regex = "(?<=Stream #)(\\d+:\\d+)[\\[0-9A-Za-z\\]]{0,15}(\\([a-zA-z]*\\))*\\s*:\\s*"+format+":\\s*([a-zA-Z_0-9]+)";

        ArrayList<StringSelectionModel> selectionModels = new ArrayList<>();
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        try {
            while (m.find()) {
                StringSelectionModel stringModel = new StringSelectionModel(m.group(1), format, true);

                stringModel.setCodec(m.group(3));

                if (m.group(2) != null) {
                    stringModel.setAppendText(m.group(2));
                }
                selectionModels.add(stringModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectionModels;
    }

    /**
     * Reads the number between the first "bitrate:" and the first "kb/s" and keeps 85% of it,
     * truncated, so "bitrate: 1500 kb/s" stores 1275; if "kb/s" comes first or the text is not a
     * number, the field is left as it was.
     */
    private void getVideoBitrate(String input) {
        String kbSt = "kb/s";
        String bitRateSt = "bitrate:";
        try {
            if (input.contains(bitRateSt)) {
                int startIndex = input.indexOf(bitRateSt) + bitRateSt.length() ;
                int endIndex = input.indexOf(kbSt);
                if(endIndex > startIndex){
                    String bitRate = input.substring(startIndex, endIndex).trim();
                    videoBitrate = Integer.parseInt(bitRate);
                    videoBitrate = (int) (videoBitrate - (videoBitrate * 0.15));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Searches only after the first "Video: " and keeps the first digits-x-digits token, so
     * "Video: h264 (High), yuv420p, 1920x1080 [SAR 1:1 DAR 16:9]" stores "1920x1080"; commas
     * become spaces first so "1920x1080," still matches.
     */
    private void getVideoResolution(String input) {
        if (input.contains("Video:")) {
            String videoSt = "Video: ";



            int startIndex = input.indexOf(videoSt) + videoSt.length();
            String inStream = input.substring(startIndex);
            inStream = inStream.replaceAll(",", " ");
            String[] inputs = inStream.split(" ");
            for(int i=0;i<inputs.length;i++) {
                if(inputs[i].matches("\\d+x\\d+")){
                    videoResolution = inputs[i];
                    return;
                }
            }
        }
    }

    private void initCodecToAudioExtensionMap() {
        codecToAudioExtensionMap = new HashMap<>();
        codecToAudioExtensionMap.put("aac", "aac");
        codecToAudioExtensionMap.put("mp3", "mp3");
        codecToAudioExtensionMap.put("mp2", "mp2");
        codecToAudioExtensionMap.put("vorbis", "ogg");
        codecToAudioExtensionMap.put("opus", "ogg");
        codecToAudioExtensionMap.put("wmav2", "wma");
        codecToAudioExtensionMap.put("wmav1", "wma");
        codecToAudioExtensionMap.put("amr_wb", "amr");
        codecToAudioExtensionMap.put("pcm_s16le", "wav");
        codecToAudioExtensionMap.put("alac", "alac");
    }
    private void isItContainAudio(String input){
        if (input.contains("Audio:")){
            containsAudio =true;
        }
    }
    private void setResponseListener() {
        /*initializing response listener*/

        updateResponseListener(new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String message) {
                super.onFailure(message);


                // Every parse below finishes before the caller's onFailure runs, so the caller can
                // read the getters from inside that callback.
                FileFormatExtractor.this.infoMsg = message;
                fileFormat = getAudioFileExtension(message);
                fileDuration = getFileDuration(message);


                audioStreamindex = getStreamIndexes("Audio", message);
                subStreamindex = getStreamIndexes("Subtitle", message);
                getVideoResolution(message);
                getAudioBitrate(message);
                getVideoBitrate(message);
                isItContainAudio(message);
                /*SEND MESSAGE*/
                if (responseHandler != null)
                    responseHandler.onFailure(message);

            }

            @Override
            public void onFinish() {
                super.onFinish();

                if (responseHandler != null)
                    responseHandler.onFinish();
            }
        });
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /*TO GET THE INFORMATION YOU HAVE TO PROVIDE
     * INPUT FILE PATH*/
    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        // With no output given ffmpeg only reports on the input; the path is substituted after the
        // split on spaces, so a path with spaces stays one argument.
        String command = "-hide_banner -y -i INPUT_FILE_PATH";
        String[] commands = command.split(" ");
        replaceSubstring(commands, "INPUT_FILE_PATH", processingInfo.getInputFilePath());
        return commands;
    }

    /**
     * A bitrate that was never parsed, still 0, reads as the 128 default.
     */
    public int getAudioBitRate() {
        if (audioBitRate == 0)
            return getDefaultBitrate();
        return audioBitRate;
    }

    /**
     * Takes the text from the last "Audio:" through the end of the last "kb/s", so parsing starts
     * at the final audio stream; when that "kb/s" comes before it, the earlier bitrate stays.
     */
    public void getAudioBitrate(String info) {
        String audioInfo = "";
        String kbSt = "kb/s";
        if (info.contains("Audio:")) {
            int startIndex = info.lastIndexOf("Audio:");
            int endIndex = info.lastIndexOf(kbSt) + kbSt.length();
            if (endIndex > startIndex) {
                audioInfo = info.substring(startIndex, endIndex);
                audioBitRate = getBitrate(audioInfo);
            }
        }
    }

    public ArrayList<StringSelectionModel> getAudioStreamindex() {
        if (audioStreamindex == null)
            audioStreamindex = new ArrayList<>();
        return audioStreamindex;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getInfoMsg() {
        return infoMsg;
    }

    public ArrayList<StringSelectionModel> getSubStreamindex() {
        if (subStreamindex == null) {
            subStreamindex = new ArrayList<>();
        }
        return subStreamindex;
    }

    /**
     * -1 signals that no video bitrate was parsed.
     */
    public int getVideoBitrate() {
        if(videoBitrate == 0)
            return -1;
        return videoBitrate;
    }

    /**
     * Returns width and height as strings, "1920x1080" giving {"1920", "1080"}, and 640 by 480
     * when none was found.
     */
    public String[] getVideoResolution() {
        if (videoResolution == null)
            return new String[]{"640", "480"};
        return videoResolution.split("x");
    }

    public boolean hasAudio(){
        return containsAudio;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command = generateProcessingCommand(processingInfo);
        // Set before executeCommand because the failure callback falls back to it; an invalid path
        // skips ffmpeg, and extractFileSize checks validity itself.
        oDuration = processingInfo.getDuration();
        if (isValidFile(processingInfo.getInputFilePath()))
            executeCommand(command);
        extractFileSize(processingInfo.getInputFilePath());
    }

    public void setAudioStreamindex(ArrayList<StringSelectionModel> audioStreamindex) {
        this.audioStreamindex = audioStreamindex;
    }

    public void setSubStreamindex(ArrayList<StringSelectionModel> subStreamindex) {
        this.subStreamindex = subStreamindex;
    }
}
