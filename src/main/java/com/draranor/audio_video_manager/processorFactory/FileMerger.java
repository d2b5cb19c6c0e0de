/*
 * Builds and runs ffmpeg commands that join several inputs into one output. The stream-copy path
 * writes a concat list into MetaData.TEMP_DIR and points ffmpeg's concat demuxer at
 * Constants.tempFilePath. The audio path instead gives each input its own -i and joins their audio
 * with the concat filter into a two-channel file. Each list-based builder writes its list before
 * returning the command.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FileMerger extends SharedMethods implements Processor {


    public FileMerger(Context context, ExecuteBinaryResponseHandler responseHandler) {
        super(context, responseHandler);
    }

    /**
     * The codec is chosen from the text after the last '.' of the output path, so "/music/all.mp3"
     * gives "mp3"; a path with no dot passes the whole path.
     */
    private String[] generateAudioMergeCommand(ArrayList<String> inputPaths, String outputPath) {
        String audioCodecSt;
        int index= outputPath.lastIndexOf('.');

        String outputFormat = outputPath.substring(index+1);
        audioCodecSt = getCommand(inputPaths.size(),outputFormat);
        String[] audioCodecSts = audioCodecSt.split(" ");
        replaceInputPathWithOriginalPath(audioCodecSts, inputPaths);
        replaceSubstring(audioCodecSts,"INPUT_FILTER",getGeneratedInputFilter(inputPaths));
        replaceSubstring(audioCodecSts,"OUTPUT_FILE_PATH",outputPath);
        visualizeCommandInLog("AUDIO_MERGE_COMMAND: ",audioCodecSts);
        return audioCodecSts;
    }
    /**
     * For two inputs this yields "-y -hide_banner -threads N -i INPUT_FILE_PATH_1 -i
     * INPUT_FILE_PATH_2 -filter_complex INPUT_FILTER -map [out] ...", with N the processor count;
     * placeholders are filled only after the string is split on spaces.
     */
    private String getCommand(int noOfFiles,String outputFormat){
        StringBuilder st = new StringBuilder();
        int numberOfProcessors = Runtime.getRuntime().availableProcessors();
        st.append("-y -hide_banner");
        st.append(String.format(Locale.US," -threads %d",numberOfProcessors));
        for(int i=0;i<noOfFiles;i++){
            st.append(String.format(Locale.US," -i INPUT_FILE_PATH_%d",(i+1)));
        }
        st.append(String.format(Locale.US," -filter_complex INPUT_FILTER -map [out] -vn %s-ac 2 -strict experimental OUTPUT_FILE_PATH",getaCodec(outputFormat)));
        return st.toString();
    }

    private String getFilter(ArrayList<String> inputPaths){
        StringBuilder st = new StringBuilder();
        for(int i=0;i<inputPaths.size();i++){
            st.append(getFormattedString(i, 0));
        }
        return st.toString();
    }
    private String getFormattedString(int value, int format){
        return String.format(Locale.US, "[%d:a]", value);
    }
    /**
     * Three inputs give "[0:a][1:a][2:a]concat=n=3:v=0:a=1[out]", audio only, whose [out] label
     * matches the -map in getCommand.
     */
    private String getGeneratedInputFilter(ArrayList<String> inputPaths){
        return String.format(Locale.US,"%sconcat=n=%d:v=0:a=1[out]",getFilter(inputPaths),inputPaths.size());
    }
    /**
     * Placeholders are numbered from 1 while the list is indexed from 0.
     */
    private void replaceInputPathWithOriginalPath(String[] commands, ArrayList<String> inputPaths){
        for(int i =1; i<=inputPaths.size(); i++){
            replaceSubstring(commands,String.format(Locale.US,"INPUT_FILE_PATH_%d",i),inputPaths.get(i-1));
        }
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    public String[] generateMergeCommand(ArrayList<String> inputFilePaths, String outputFilePath) {
        // "-safe 0" lets the concat demuxer accept absolute paths in the list, and "-c copy" joins
        // without re-encoding, so the inputs need matching stream formats.
        String command = "-y -hide_banner -f concat -safe 0 -i INPUT_FILE_PATH -c copy OUTPUT_FILE_PATH";
        generateNoteOnSD(context,Constants.tempFileName,getConcatList(inputFilePaths));
        String[] commands = command.split(" ");

        replaceSubstring(commands, "INPUT_FILE_PATH", Constants.tempFilePath);
        replaceSubstring(commands, "OUTPUT_FILE_PATH", outputFilePath);
        visualizeCommandInLog("", commands);
        return commands;
    }

    /**
     * One "file '...'" line per input, as ffmpeg's concat demuxer reads them.
     */
    private String getConcatList(ArrayList<String> inputFilePaths) {
        // Inputs "/a/x.mp3" and "/a/it's.mp3" give the lines file '/a/x.mp3' and file
        // '/a/it'\''s.mp3', each ending in a newline.
        String listText = "";
        for (int i = 0; i < inputFilePaths.size(); i++) {
            // A single quote in a path is written as '\'' so the "file '...'" list line holds.
            listText +="file '";
            listText += inputFilePaths.get(i).replace("'", "'\\''");
            listText += "'\n";
        }
        return listText;
    }

    public void generateNoteOnSD(Context context, String sFileName, String sBody) {
        File root = new File(MetaData.TEMP_DIR);
        if (!root.exists()) {
            root.mkdirs();
        }
        // FileWriter opens without append, so an earlier list's content is replaced rather than
        // extended.
        File listFile = new File(root, sFileName);

        try {
            FileWriter writer = new FileWriter(listFile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No list is left behind, so ffmpeg fails instead of merging an earlier list's inputs.
            listFile.delete();
        }
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        String command = "-y -hide_banner -f concat -safe 0 -i INPUT_FILE_PATH -c copy OUTPUT_FILE_PATH";
        ArrayList<String> inputFilePaths = processingInfo.getInputFilePaths();
        String outputFilePath = processingInfo.getOutputFilePath();
        generateNoteOnSD(context,Constants.tempFileName,getConcatList(inputFilePaths));
        String[] commands = command.split(" ");

        int lastIndex = inputFilePaths.get(0).lastIndexOf('/');
        String outputDir = inputFilePaths.get(0).substring(0, lastIndex);
        replaceSubstring(commands, "INPUT_FILE_PATH", Constants.tempFilePath);
        replaceSubstring(commands, "OUTPUT_FILE_PATH", outputFilePath);
        visualizeCommandInLog("", commands);


        return commands;
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        String[] command = generateProcessingCommand(processingInfo);
        // Write permission is requested before ffmpeg runs so it can create the output.
        getWritePermission(this.context);
        executeCommand(command);
    }

    public void process(ArrayList<String> inputPaths, String outputPath){
        String[] command = generateMergeCommand(inputPaths, outputPath);
        getWritePermission(this.context);
        executeCommand(command);
    }

    /**
     * Only AUDIO_MERGER is handled; any other type runs nothing, and no list file is written on
     * this path.
     */
    public void process(ArrayList<String> inputPaths, String outputPath, ProcessorsFactory.ProcessorType processorType){
        switch (processorType){
            case AUDIO_MERGER:
                executeCommand(generateAudioMergeCommand(inputPaths,outputPath));
                break;
        }
    }
}
