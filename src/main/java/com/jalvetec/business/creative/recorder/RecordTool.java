/*
 * Records microphone audio on a background thread, which appends raw 16-bit mono 44.1 kHz samples
 * to a temporary PCM file named after the uuid. Each start opens a new AudioRecord, so a pause
 * closes the recorder but keeps the file, and the next start appends to it. stopRecord joins the
 * thread, copies the file behind a WAV header to CacheMgr's record path and deletes the temporary
 * file. The public methods are synchronized, and the thread reads only the volatile state and its
 * own AudioRecord.
 */
package com.jalvetec.business.creative.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalvetec.laihuabase.cache.CacheMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 16-bit mono PCM into a temporary file, across pauses, and on stop writes
 * the WAV file CacheMgr names for the uuid.
 */
public class RecordTool {
    public enum Status {STATUS_READY, STATUS_START, STATUS_PAUSE}

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final String uuid;
    /**
     * Volatile because the write thread polls it to know when to stop.
     */
    private volatile Status state = Status.STATUS_READY;
    private volatile boolean complete = false;
    private AudioRecord audioRecord;
    private Thread recordThread;

    public RecordTool(String uuid) {
        this.uuid = uuid;
    }

    public Status getState() {
        return state;
    }

    public void setState(Status state) {
        this.state = state;
    }

    public boolean isAudioRecording() {
        return state == Status.STATUS_START;
    }

    public boolean isPause() {
        return state == Status.STATUS_PAUSE;
    }

    public boolean isComplete() {
        return complete;
    }

    /** Starts a new recording from ready, or goes on after a pause. */
    public synchronized void startRecord() {
        if (state == Status.STATUS_START) {
            return;
        }
        // Only a fresh start drops the old temp file; after a pause the file is kept and appended
        // to.
        if (state == Status.STATUS_READY) {
            tempFile().delete();
            complete = false;
        }
        stopAudioRecord();
        // getMinBufferSize returns a negative error code when it fails, and the floor keeps the
        // size at 4096 bytes in that case.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        audioRecord.startRecording();
        // Set before the thread starts; otherwise its loop would see the old state and exit at
        // once.
        state = Status.STATUS_START;
        // Handed to the thread directly because stopAudioRecord clears the field.
        final AudioRecord record = audioRecord;
        recordThread = new Thread(() -> writePcm(record, bufferSize), "RecordTool");
        recordThread.start();
    }

    public synchronized void pauseRecord() {
        if (state == Status.STATUS_START) {
            state = Status.STATUS_PAUSE;
            stopAudioRecord();
        }
    }

    /** Discards what was recorded and records again from the start. */
    public synchronized void resetRecord() {
        reset();
        startRecord();
    }

    /** Stops recording and writes the WAV file; the tool is ready for a new recording afterwards. */
    public synchronized void stopRecord() throws IOException {
        // READY is set first so the write loop ends, and stopAudioRecord then waits for it, so the
        // PCM file is complete before it is copied.
        state = Status.STATUS_READY;
        stopAudioRecord();
        File pcm = tempFile();
        File wav = new File(CacheMgr.INSTANCE.getRecordFileAbsolutePath(uuid));
        wav.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wav)) {
            // If nothing was recorded, the PCM file is absent and opening it above throws
            // FileNotFoundException.
            out.write(wavHeader(pcm.length()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        pcm.delete();
        complete = true;
    }

    /** Stops without keeping anything and goes back to ready. */
    public synchronized void reset() {
        state = Status.STATUS_READY;
        stopAudioRecord();
        tempFile().delete();
        complete = false;
    }

    /**
     * stop makes a blocked read return, join lets the thread finish with the recorder, and only
     * then is the recorder released.
     */
    private void stopAudioRecord() {
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            record.stop();
        }
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordThread = null;
        }
        if (record != null) {
            record.release();
        }
    }

    private void writePcm(AudioRecord record, int bufferSize) {
        File pcm = tempFile();
        pcm.getParentFile().mkdirs();
        byte[] buffer = new byte[bufferSize];
        try (OutputStream out = new FileOutputStream(pcm, true)) {
            // Ends when state leaves START or the recorder stops, whichever the loop sees first.
            while (state == Status.STATUS_START && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            // A write failure sets PAUSE, so the next startRecord opens a new recorder and appends
            // again.
            state = Status.STATUS_PAUSE;
        }
    }

    private File tempFile() {
        return new File(CacheMgr.INSTANCE.getRecordTempFileDir(), CacheMgr.INSTANCE.getRecordFileName(uuid) + ".pcm");
    }

    /**
     * The 44-byte WAV header, with every field little-endian. riffLength is pcmLength plus 36, and
     * byteRate is 44100 x 2 = 88,200 bytes per second. Ten seconds of audio gives 882,000 PCM
     * bytes and 882,036 in the RIFF field. Lengths keep only their low 32 bits.
     */
    private static byte[] wavHeader(long pcmLength) {
        int byteRate = SAMPLE_RATE * 2;
        long riffLength = pcmLength + 36;
        return new byte[]{
                'R', 'I', 'F', 'F', (byte) riffLength, (byte) (riffLength >> 8), (byte) (riffLength >> 16), (byte) (riffLength >> 24),
                'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) SAMPLE_RATE, (byte) (SAMPLE_RATE >> 8), (byte) (SAMPLE_RATE >> 16), (byte) (SAMPLE_RATE >> 24),
                (byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24),
                2, 0, 16, 0, 'd', 'a', 't', 'a',
                (byte) pcmLength, (byte) (pcmLength >> 8), (byte) (pcmLength >> 16), (byte) (pcmLength >> 24)
        };
    }
}
