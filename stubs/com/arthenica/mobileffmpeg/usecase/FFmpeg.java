/*
 * Stand-in for the mobile ffmpeg engine, whose native build cannot run here: each execute runs
 * Debian's ffmpeg program with the given arguments (no shell), several at once, and reports on the
 * main looper: onStart, onProgress ("<output ms> <size> <bitrate> <speed>"), then onSuccess or
 * onFailure with the whole log, then onFinish. cancelTask ends every run with onFailure.
 */
package com.arthenica.mobileffmpeg.usecase;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final Pattern PROGRESS = Pattern.compile(
            "size=\\s*(\\S+)\\s+time=(\\d+):(\\d+):(\\d+)\\.(\\d+)\\s+bitrate=\\s*(\\S+)(?:.*speed=\\s*(\\S+))?");
    private final Set<Process> running = ConcurrentHashMap.newKeySet();
    private final Set<Process> cancelled = ConcurrentHashMap.newKeySet();

    public void execute(String[] args, ExecuteBinaryResponseHandler handler) {
        final ExecuteBinaryResponseHandler callback = handler != null ? handler : new ExecuteBinaryResponseHandler();
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        for (String arg : args) command.add(arg);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(callback::onStart);
        new Thread(() -> run(command, callback, main), "ffmpeg").start();
    }

    public void cancelTask() {
        for (Process process : running) {
            cancelled.add(process);
            process.destroyForcibly();
        }
    }

    private void run(List<String> command, ExecuteBinaryResponseHandler callback, Handler main) {
        StringBuilder log = new StringBuilder();
        boolean success = false;
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
            running.add(process);
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                if (c == '\n') log.append(text).append('\n');
                reportProgress(text, callback, main);
            }
            log.append(line);
            success = process.waitFor() == 0 && !cancelled.contains(process);
        } catch (Exception e) {
            log.append(e);
        } finally {
            if (process != null) {
                running.remove(process);
                cancelled.remove(process);
            }
        }
        String message = log.toString();
        boolean ok = success;
        main.post(() -> {
            if (ok) callback.onSuccess(message);
            else callback.onFailure(message);
            callback.onFinish();
        });
    }

    private void reportProgress(String line, ExecuteBinaryResponseHandler callback, Handler main) {
        Matcher m = PROGRESS.matcher(line);
        if (!m.find()) return;
        String fraction = (m.group(5) + "00").substring(0, 3);
        long ms = ((Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 60
                + Long.parseLong(m.group(4))) * 1000 + Long.parseLong(fraction);
        String progress = ms + " " + m.group(1) + " " + m.group(6) + " " + m.group(7);
        main.post(() -> callback.onProgress(progress));
    }
}
