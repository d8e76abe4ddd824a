/*
 * Reads an audio file's playback length and muxes one file's video track with another file's sound
 * track into a new MP4. getAudioLength opens the file through Android MediaPlayer. mixingAudio
 * parses both inputs with mp4parser, crops the audio track and writes the result with
 * DefaultMp4Builder. A target path equal to the video path goes through a temporary file and a
 * rename. Both methods report failure by return value (-1 or false) and print exceptions instead
 * of throwing them.
 */
package com.jalvetec.framework.utils.audio;

import android.media.MediaPlayer;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.jalvetec.framework.utils.file.FileTools;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class AudioMixingUtils {

    private final String TAG = AudioMixingUtils.class.getSimpleName();

    /**
     * Returns the duration MediaPlayer reports after a synchronous prepare, which is in
     * milliseconds. Returns -1 when the file does not exist or any step throws.
     */
    public long getAudioLength(File mixingFile) {
        if (mixingFile.exists()) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            FileInputStream mixFis = null;
            try {
                mixFis = new FileInputStream(mixingFile);
                //audio file data source
                FileDescriptor fd = mixFis.getFD();
                mediaPlayer.setDataSource(fd);
                mediaPlayer.prepare();
                //get audio file length
                int audioLength = mediaPlayer.getDuration();
                // The finally block still runs after this return, so the stream is closed and the
                // player released on success as well as on failure.
                return audioLength;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (mixFis != null) {
                        mixFis.close();
                    }
                    mediaPlayer.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        return -1;
    }

    /**
     * Wraps the three paths in File objects and delegates; audioLength is passed through
     * unchanged.
     */
    public boolean mixingAudio(String videoPath, String audioPath, String targetPath, long audioLength) {
        File videoFile = new File(videoPath);
        File audioFile = new File(audioPath);
        File targetFile = new File(targetPath);
        return mixingAudio(videoFile, audioFile, targetFile, audioLength);
    }

    /**
     * 合并音频
     */
    public boolean mixingAudio(File videoFile, File audioFile, File targetFile, long audioLength) {
        // A missing input ends the call before any directory is created or file is parsed.
        if (!videoFile.exists() || !audioFile.exists()) {
            return false;
        }

        //生成的文件（视频文件）的目录
        File parentDir = targetFile.getParentFile();
        if (!parentDir.exists()) {
            //目录不存在时，创建目录
            boolean dirResult = parentDir.mkdirs();
            if (!dirResult) {
                return false;
            }
        }

        FileOutputStream fos = null;

        try {

            //audio line
            Iterator<Track> audioTrackIt = MovieCreator.build(audioFile.getAbsolutePath()).getTracks().iterator();
            Track audioTrack = null;
            // If the file has several sound tracks, the last one found wins; with none, audioTrack
            // stays null and the method later returns false.
            while (audioTrackIt.hasNext()) {
                Track t = audioTrackIt.next();
                if ("soun".equals(t.getHandler())) {
                    audioTrack = t;
                }
            }

            Iterator<Track> videoTrackIt = MovieCreator.build(videoFile.getAbsolutePath()).getTracks().iterator();
            Track videoTrack = null;
            // Same scan for the "vide" handler; only one video track ends up in the result.
            while (videoTrackIt.hasNext()) {
                Track t = videoTrackIt.next();
                if ("vide".equals(t.getHandler())) {
                    videoTrack = t;
                }
            }
            //生成 视频文件
            Movie result = new Movie();

            if (videoTrack != null && audioTrack != null) {
                Logger.t(TAG).d("截取音频长度 => %d", audioLength);
                // mp4parser's CroppedTrack takes sample indices, so this keeps the audio track's
                // samples from index 0 up to audioLength, read as a sample count.
                CroppedTrack croppedTrack = new CroppedTrack(audioTrack, 0, audioLength);
                result.addTrack(videoTrack);
                result.addTrack(croppedTrack);

                Container out = new DefaultMp4Builder().build(result);

                File newVideoFile = targetFile;
                // The tracks still read their samples from the source files while the container is
                // written. Opening the video path itself for output would truncate it first, so
                // the output goes to "<path>_temp" and is renamed over the original afterwards.
                boolean targetFileEqualsVideoFile = targetFile.getAbsolutePath().equals(videoFile.getAbsolutePath());
                if (targetFileEqualsVideoFile) {
                    String newPath = videoFile.getAbsolutePath() + "_temp";
                    Logger.t(TAG).d("需要重命名文件:" + newPath);
                    newVideoFile = new File(newPath);
                }
                fos = new FileOutputStream(newVideoFile);

                out.writeContainer(fos.getChannel());

                // Closing here flushes the file before the rename. The finally block closes the
                // stream again, which a FileOutputStream allows.
                fos.close();

                if (targetFileEqualsVideoFile) {
                    // The method's result is whatever the rename reports, so a failed rename
                    // yields false even though the mixed file was written.
                    return FileTools.Companion.rename(videoFile.getAbsolutePath() + "_temp", videoFile.getAbsolutePath());
                }

                return true;

            } else {
                Logger.t(TAG).e("视频轨或者音频轨为空");
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException; any other exception type propagates to the caller.
        return false;
    }
}
