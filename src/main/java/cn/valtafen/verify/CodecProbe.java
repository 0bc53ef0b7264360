package cn.valtafen.verify;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Reports which H.264 and HEVC encoders the device has and whether they take the capture size,
 * as one short line for the teacher. It never throws; a failure is reported in the text.
 */
final class CodecProbe {
    private CodecProbe() {}

    static String run(int width, int height) {
        try {
            StringBuilder report = new StringBuilder();
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    String label = "video/avc".equalsIgnoreCase(type) ? "H.264"
                            : "video/hevc".equalsIgnoreCase(type) ? "HEVC" : null;
                    if (label == null) continue;
                    MediaCodecInfo.VideoCapabilities video =
                            info.getCapabilitiesForType(type).getVideoCapabilities();
                    boolean fits = video != null && video.isSizeSupported(width, height);
                    if (report.length() > 0) report.append("；");
                    report.append(label).append(' ').append(info.getName()).append(' ')
                            .append(width).append('x').append(height).append(fits ? " 支持" : " 不支持");
                }
            }
            return report.length() == 0 ? "无 H.264/HEVC 编码器" : report.toString();
        } catch (Exception | LinkageError error) {
            return "编码器检测失败：" + error.getClass().getSimpleName();
        }
    }
}
