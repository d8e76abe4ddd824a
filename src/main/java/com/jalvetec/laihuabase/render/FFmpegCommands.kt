/*
 * Builds FFmpeg argument arrays, without the program name, for the audio steps of a render; each
 * one writes an mp4 container and overwrites the output because of -y.
 */
package com.jalvetec.laihuabase.render

import com.orhanobut.logger.Logger

/**
 * Both inputs become 44.1 kHz stereo float planar audio, each scaled by its own volume and trimmed
 * to duration integer-divided by 1000, so 12500 becomes 12, before amix joins them.
 */
fun mixAudioCommand(src1Path: String, volume1: Float, src2Path: String, volume2: Float, outPath: String, duration: Int): Array<String> {
    Logger.d("duration = $duration")
    return arrayOf(
        "-i", src1Path,
        "-i", src2Path,
        "-filter_complex", "[0:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$volume1,atrim=end=${duration / 1000}[a0];[1:a]aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo,volume=$volume2,atrim=end=${duration / 1000}[a1];[a0][a1]amix=inputs=2:duration=longest:dropout_transition=0[aout]",
        "-map", "[aout]",
        "-ac","2",
        "-f", "mp4",
        "-y", outPath
    )
}

/**
 * -t takes endTime as a length counted from the 00:00:00 start given by -ss, not as an absolute
 * end.
 */
fun setAudioVolumeCommand(srcPath: String, volume: Float, outPath: String, endTime: String) =
    arrayOf(
        "-i", srcPath,
        "-af", "volume=$volume",
        "-ss", "00:00:00",
        "-t", endTime,
        "-f", "mp4",
        "-y", outPath
    )
